/*
 * A LinearLayout that reads a duration from its layout attributes and loads a fade animation when
 * it is built. Its animation listener sets the panel to GONE once an animation it is attached to
 * ends. SavedState carries a visibility int through a Parcel, after the base view state.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300 when the attribute is not set in the layout.
        duration = ta.getInt(R.styleable.SlidingPanel_android_duration, 300);
        // The TypedArray is shared and pooled, so every attribute must be read before it is
        // recycled.
        ta.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Only the end callback acts: setting GONE takes the panel out of layout once the animation
     * finishes, while the start and repeat callbacks do nothing.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) { setVisibility(GONE); }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };

    static class SavedState extends View.BaseSavedState
    {
        int visibility;

        private SavedState(Parcel in)
        {
            super(in);
            // The read order must match writeToParcel: base view state first, then the visibility
            // int.
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable requires this CREATOR so that a SavedState can be rebuilt from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }

            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };
    }
}
