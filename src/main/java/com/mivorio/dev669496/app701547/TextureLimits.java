/*
 * Plain static fields that any code can read or overwrite; both start at 2048.
 */
package com.mivorio.dev669496.app701547;

/**
 * Largest bitmap size the device can draw, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw.
 */
public final class TextureLimits {
	public static int maxBitmapWidth = 2048;
	public static int maxBitmapHeight = 2048;
}
