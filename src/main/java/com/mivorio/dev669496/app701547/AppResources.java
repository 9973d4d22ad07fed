package com.mivorio.dev669496.app701547;

/**
 * The app's own resource tables that the custom views read.
 */
public final class AppResources {

	/** Attribute arrays of res/values/attrs.xml; each view reads index 0. */
	public static final class Styleable {
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
		static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
