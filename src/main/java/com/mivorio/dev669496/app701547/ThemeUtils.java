/*
 * Static helpers that read values from a context's theme: each lookup obtains a one-attribute
 * TypedArray, reads index 0 with a default, and recycles the array before returning.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {
	/** The resource id the theme attribute points at, 0 if it is unset. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
		int resourceId = attributes.getResourceId(0, 0);
		// The array is recycled right after reading and is not used afterwards.
		attributes.recycle();
		return resourceId;
	}

	public static Context getThemeContext(Context context, int themeRes) {
		// The wrapper applies themeRes on top of the base context's theme, so lookups through it
		// see that theme's attributes.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The context theme's android:textColorPrimary (white if unset). */
	public static int getThemeColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The context theme's android:textColorSecondary, or fallback if unset. */
	public static int blendThemeColor(Context context, int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	private static int getColor(Context context, int attr, int fallback) {
		TypedArray attributes = context.obtainStyledAttributes(new int[]{attr});
		// When the attribute is absent, the fallback is returned.
		int color = attributes.getColor(0, fallback);
		attributes.recycle();
		return color;
	}
}
