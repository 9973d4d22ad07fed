/*
 * Applies the FrameLayout scrim behaviour to a LinearLayout. A drawable taken from the
 * insetForeground attribute is painted over the inset edges after the children are drawn, once
 * fitSystemWindows has supplied insets. Drawing is off until then, or for good if no drawable is
 * set. The drawable's callback points at this view only while the view is attached.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim in the insets areas when the
 * {@link #setFitsSystemWindows(boolean)} method is called
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    /**
     * One Rect is shared by the four strips and reused on every frame.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Stays null, and no scrim is drawn, until the first fitSystemWindows call.
     */
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyle) {
        // Reads the styleable declared for ScrimInsetsFrameLayout, so the same insetForeground
        // attribute works on both layouts.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if ( a != null ) {
            scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            // Drawing stays off until fitSystemWindows finds a drawable present.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after super.draw, so it covers the children.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ( insets != null && scrimDrawable != null ) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges. The saved count
            // restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The left and right strips span from insets.top to height minus insets.bottom, so
            // they do not overlap the top and bottom strips. A zero side inset gives an empty
            // strip.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are kept as a copy. Returning true consumes them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Schedules a redraw on the next animation frame.
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ( scrimDrawable != null ) {
            // Attaching registers this view for the drawable's invalidation requests, and
            // detaching removes it.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( scrimDrawable != null ) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
    }
}
