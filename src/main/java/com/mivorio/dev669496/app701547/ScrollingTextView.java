/*
 * TextView that always reports itself focused, because TextView runs marquee scrolling only while
 * focused. Focus losses are swallowed, so the text keeps scrolling when another view takes focus.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

        public ScrollingTextView(Context context) { 
        	super(context); 
        }

        public ScrollingTextView(Context context, AttributeSet attrs) { 
        	super (context, attrs); 
        }

        public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        	super(context, attrs, defStyle);
        }

        @Override 
        public boolean isFocused() {
        	return true;
        }

        @Override 
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
        	// Only a gain reaches the superclass, so a loss never stops the marquee.
        	if(focused) super.onFocusChanged(focused, direction,previouslyFocusedRect);
        }

        @Override 
        public void onWindowFocusChanged(boolean focused) { 
        	// A window focus loss is ignored in the same way.
        	if(focused) super.onWindowFocusChanged(focused);
        }
}
