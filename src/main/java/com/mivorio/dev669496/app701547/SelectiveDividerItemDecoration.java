/*
 * getItemOffsets reserves room before each qualifying item for the divider plus padding, and adds
 * edge padding before the first counted item and after the last. onDraw then paints the theme's
 * list divider into the gap above, or to the left of, each qualifying child. Both passes decide
 * through shouldDrawDivider, so the reserved space and the painted dividers stay in step.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Item decoration that allows fine-grained control over each item's divider.
 *
 * Dividers are only drawn for items whose ViewHolders implement the
 * SelectiveDividerItemDecoration.DividerCallback interface and return true.
 * Those items are offset to make room for their dividers.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private int orientation;
    private Drawable divider;
    private int dividerPadding;
    private int edgePadding;
    /**
     * Answer for holders that do not implement DividerCallback. While false, those items get no
     * divider.
     */
    private boolean defaultDivide = false;
	/**
	 * When true, the leading edge padding goes to position 1 instead of 0. The constructor always
	 * sets it to true.
	 */
	private boolean skipFirst;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs,
            int orientation) {
        // The divider is the theme's android:listDivider drawable, read at index 0 of the
        // one-entry attribute array.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        if ( orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL ) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirst = true;
        // The gap beside each divider and the outer edge padding both come from the
        // material_padding dimension.
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if ( holder instanceof DividerCallback) {
            return ((DividerCallback) holder).hasDivider();
        }
        return defaultDivide;
    }

    public interface DividerCallback {
        boolean hasDivider();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);

        // Determine padding for this item (leading and trailing edge)
        int pad_top = 0;
        int pad_bottom = 0;

        // Example: 5 items with skipFirst give f_item 1 and l_item 4. With 2 items, position 1
        // matches f_item first, so it gets leading padding but no trailing padding.
        int ic = parent.getAdapter().getItemCount();
        int f_item = skipFirst ? 1 : 0;
        int l_item = ic - 1;
        if ( pos == f_item ) {
        	pad_top = edgePadding;
        } else if ( pos == l_item ) {
        	pad_bottom = edgePadding;
        }


        // Draw divider between items (when appropriate)
        if ( pos > 0 && shouldDrawDivider(view, parent) ) {
            // Example: a 2px divider with a dividerPadding of 16 gives a middle item a leading
            // offset of 18, and the first counted item adds the edge padding on top of that.
            if ( orientation == RecyclerView.VERTICAL ) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + pad_top + dividerPadding, 0, pad_bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + pad_top + dividerPadding, 0, pad_bottom, 0);
            }
        } else {
            if ( orientation == RecyclerView.VERTICAL ) {
                // Items without a divider, including position 0, get only their edge padding.
                outRect.set(0, pad_top, 0, pad_bottom);
            } else {
                outRect.set(pad_top, 0, pad_bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if ( orientation == RecyclerView.VERTICAL ) {
			// In vertical mode each divider spans the parent's width inside its left and right
			// padding.
			final int left = parent.getPaddingLeft();
			final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first attached child never gets a divider
            // painted here.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                        child.getLayoutParams();
                    // The divider is drawn in the offset area just above the child and its
                    // margin. Adding 0.5 rounds the translation, so 3.6 becomes 4.
                    final int top = child.getTop() - params.topMargin - height +
                                     (int)(child.getTranslationY() + 0.5f);
                    final int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
			final int top = parent.getPaddingTop();
			final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                            child.getLayoutParams();
                    // Mirrors the vertical case: the divider sits just left of the child and its
                    // margin, shifted by translationX rounded to the nearest pixel.
                    final int left = child.getLeft() - params.leftMargin - width +
                                     (int)(child.getTranslationX() + 0.5f);
                    final int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
