/*
 * Checks the app's custom views and its item decoration under Robolectric. Attributes come from
 * built attribute sets. Drawing is checked with Canvas subclasses that record the rectangles
 * passed to the calls of interest instead of rendering.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void tintableImageViewTintsByState() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.tint, "@android:color/primary_text_dark").build();
		TintableImageView view = new TintableImageView(context, attrs);
		int enabled = context.getColorStateList(android.R.color.primary_text_dark).getDefaultColor();
		int disabled = context.getColorStateList(android.R.color.primary_text_dark)
				.getColorForState(new int[] { -android.R.attr.state_enabled }, 0);
		// The filter is SRC_IN with the list's color for the current state; disabling swaps in the
		// disabled color.
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setEnabled(false);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}

	@Test
	public void scrimIsDrawnIntoTheInsets() throws Exception {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.insetForeground, "#80FF0000").build();
		for (Class<?> type : new Class<?>[] { ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
				ScrimInsetsRelativeLayout.class }) {
			ViewGroup view = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class)
					.newInstance(context, attrs);
			// Nothing is drawn until insets arrive.
			assertTrue(view.willNotDraw());
			// Insets: left 0, top 24, right 10, bottom 48.
			view.dispatchApplyWindowInsets(new WindowInsets(new Rect(0, 24, 10, 48)));
			assertFalse(view.willNotDraw());
			view.layout(0, 0, 100, 200);
			final List<Rect> drawn = new ArrayList<Rect>();
			view.draw(new Canvas() {
				@Override
				public void drawRect(Rect r, Paint paint) {
					if (paint.getColor() == 0x80FF0000 && !r.isEmpty()) {
						drawn.add(new Rect(r));
					}
				}
			});
			// For a 100 x 200 view, the top band runs to y 24 and the bottom band starts at 200 -
			// 48 = 152. The right band runs from x 90 to 100 between them. The left inset of 0
			// gives an empty rect, which the recorder skips.
			assertEquals(type.getSimpleName(), List.of(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200),
					new Rect(90, 24, 100, 152)), drawn);
		}
	}

	@Test
	public void scrollingTextViewKeepsReportingFocus() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.ellipsize, "marquee").build();
		ScrollingTextView view = new ScrollingTextView(context, attrs);
		// hasFocus is false while isFocused is true, and losing view and window focus does not
		// change that.
		assertFalse(view.hasFocus());
		assertTrue(view.isFocused());
		view.onFocusChanged(false, View.FOCUS_DOWN, null);
		view.onWindowFocusChanged(false);
		assertTrue(view.isFocused());
	}

	@Test
	public void maxTextureSizeLayoutRecordsLimitsFromAcceleratedCanvas() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.orientation, "vertical").build();
		MaxTextureSizeLinearLayout view = new MaxTextureSizeLinearLayout(context, attrs);
		// The limits are static, so the width is preset to keep the plain-canvas check independent
		// of earlier tests.
		TextureLimits.maxBitmapWidth = 2048;
		// A canvas that is not hardware accelerated leaves the limits as they were.
		view.draw(new Canvas());
		assertEquals(2048, TextureLimits.maxBitmapWidth);
		view.draw(new Canvas() {
			@Override
			public boolean isHardwareAccelerated() {
				return true;
			}

			@Override
			public int getMaximumBitmapWidth() {
				return 4096;
			}

			@Override
			public int getMaximumBitmapHeight() {
				return 8192;
			}
		});
		// The accelerated canvas's maxima are stored.
		assertEquals(4096, TextureLimits.maxBitmapWidth);
		assertEquals(8192, TextureLimits.maxBitmapHeight);
		// The layout still skips drawing its own content.
		assertTrue(view.willNotDraw());
	}

	@Test
	public void webViewOffersNestedScrollWithConsumedDistance() {
		final int[] seen = new int[2];
		FrameLayout parent = new FrameLayout(context) {
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes) {
				return true;
			}

			@Override
			public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
				// Records the consumed and unconsumed vertical distances the view passes up.
				seen[0] = dyConsumed;
				seen[1] = dyUnconsumed;
			}
		};
		NestedScrollWebView view = new NestedScrollWebView(context, Robolectric.buildAttributeSet().build());
		parent.addView(view);
		view.scrollTo(0, 5);
		// The arguments are downTime, eventTime, action, x, y and metaState; the down at y 500
		// starts the nested scroll.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
		assertTrue(view.hasNestedScrollingParent());
		// The finger moves down 20: the view scrolls back by its 5, the parent is offered the other 15.
		view.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 520, 0));
		assertEquals(-5, seen[0]);
		assertEquals(-15, seen[1]);
	}

	@Test
	public void dividerOffsetsItemsByPosition() {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.listDivider, "@android:drawable/divider_horizontal_dark").build();
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, attrs,
				RecyclerView.VERTICAL);
		RecyclerView list = new RecyclerView(context);
		LinearLayoutManager layout = new LinearLayoutManager(context);
		list.setLayoutManager(layout);
		list.addItemDecoration(decoration);
		list.setAdapter(new RecyclerView.Adapter<Row>() {
			@Override
			public Row onCreateViewHolder(ViewGroup group, int viewType) {
				View row = new View(context);
				row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
				return new Row(row);
			}

			@Override
			public void onBindViewHolder(Row row, int position) {
				// Row 2 alone has no divider.
				row.divider = position != 2;
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 400);

		int line = context.getDrawable(android.R.drawable.divider_horizontal_dark).getIntrinsicHeight();
		int pad = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Offsets per row as {top, bottom}. Row 0 gets none although its flag is set, and row 1 a
		// top of line plus two paddings. Row 2 gets none. Row 3, the last, gets line plus one
		// padding on top and one padding below.
		int[][] expected = { { 0, 0 }, { line + pad + pad, 0 }, { 0, 0 }, { line + pad, pad } };
		assertEquals(4, list.getChildCount());
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			assertEquals("top " + i, expected[i][0], layout.getTopDecorationHeight(row));
			assertEquals("bottom " + i, expected[i][1], layout.getBottomDecorationHeight(row));
		}
		// Rows 1 and 3 have dividers, drawn in the gap above each row, not over the row.
		final List<Rect> drawn = new ArrayList<Rect>();
		decoration.onDraw(new Canvas() {
			@Override
			public void drawPatch(NinePatch patch, Rect dst, Paint paint) {
				drawn.add(new Rect(dst));
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(new Rect(dst));
			}
		}, list, null);
		int top1 = list.getChildAt(1).getTop();
		int top3 = list.getChildAt(3).getTop();
		// Each divider fills the line height just above its row's top.
		assertEquals(List.of(new Rect(0, top1 - line, 100, top1), new Rect(0, top3 - line, 100, top3)), drawn);
	}

	/**
	 * The decoration asks each row's holder through DividerCallback whether it takes a divider.
	 */
	static class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerCallback {
		boolean divider;

		Row(View itemView) {
			super(itemView);
		}

		@Override
		public boolean hasDivider() {
			return divider;
		}
	}
}
