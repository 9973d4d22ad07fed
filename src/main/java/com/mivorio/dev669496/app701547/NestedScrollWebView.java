/*
 * Lets a WebView act as a nested scrolling child. Every NestedScrollingChild call is forwarded to
 * a NestedScrollingChildHelper. onTouchEvent turns vertical drags into pre-scroll and scroll
 * dispatches, so a nested scrolling parent can take part of each move before and after the WebView
 * scrolls. Offsets the parent applies are summed in nestedOffsetY and added to later events of the
 * same gesture, keeping coordinates consistent while the view moves in the window.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Y of the previous event, reduced by any window offset the parent applied since then.
	 */
	private int lastMotionY;
	/**
	 * Window offset written back by the helper; index 1 is vertical.
	 */
	private final int[] scrollOffset = new int[2];
	private final int[] scrollConsumed = new int[2];
	/**
	 * Total vertical shift applied by the parent since the last ACTION_DOWN.
	 */
	private int nestedOffsetY;
	private NestedScrollingChildHelper childHelper;

	public NestedScrollWebView(Context context) {
		super(context);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initNestedScrolling();
	}

	private void initNestedScrolling() {
		childHelper = new NestedScrollingChildHelper(this);
		// This must run after the helper exists, because the override delegates to childHelper.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		// Type 0 is touch-driven scrolling in the support library's nested scrolling API.
		return childHelper.startNestedScroll(axes, 0);
	}

	@Override
	public void stopNestedScroll() {
		childHelper.stopNestedScroll(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// vtev is a copy that can be shifted by the parent's offsets; only the MOVE branch uses
		// it, and every branch recycles it.
		MotionEvent vtev = MotionEvent.obtain(event);
		int action = event.getActionMasked();
		boolean ret = false;

		if (action == MotionEvent.ACTION_DOWN) {
			nestedOffsetY = 0;
		}

		// y is read before the offset is added, so deltaY and lastMotionY stay in raw view
		// coordinates.
		int y = (int)event.getY();
		event.offsetLocation(0, nestedOffsetY);
		vtev.offsetLocation(0, nestedOffsetY);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = y;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				vtev.recycle();

				return super.onTouchEvent(event);

			case MotionEvent.ACTION_MOVE:
				// deltaY is positive when the finger moves up, e.g. lastMotionY 500 and y 480 give
				// 20.
				int deltaY = lastMotionY - y;
				// The parent may consume part of the move first. If it takes 8 of 20, 12 remain
				// for this view.
				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				int oldY = getScrollY();
				// Subtracting the parent's offset keeps the next delta from counting the view's
				// own movement in the window.
				lastMotionY = y - scrollOffset[1];

				// The scroll is clamped at the top. For example, oldY 5 and deltaY -12 give
				// newScrollY 0 and dyUnconsumed -7, which is offered to the parent.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyUnconsumed = deltaY - (newScrollY - oldY);

				if (dispatchNestedScroll(0, newScrollY - oldY, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					vtev.offsetLocation(0, scrollOffset[1]);
					nestedOffsetY += scrollOffset[1];
				}

				// The WebView receives the shifted copy, so its own scrolling matches what the
				// parent left over.
				boolean handled = super.onTouchEvent(vtev);
				vtev.recycle();

				return handled;

			// Extra pointers going down or up end the nested scroll just as a final lift or cancel
			// does.
			case MotionEvent.ACTION_POINTER_DOWN:	// Multiple touch points
			case MotionEvent.ACTION_POINTER_UP:		// Was lifted
			case MotionEvent.ACTION_UP:				// Final point lifted
			case MotionEvent.ACTION_CANCEL:			// Action cancelled
				stopNestedScroll();
				vtev.recycle();
				return super.onTouchEvent(event);
		}
		// Any other action is reported as unhandled without reaching the WebView.
		vtev.recycle();
		return ret;
	}

}
