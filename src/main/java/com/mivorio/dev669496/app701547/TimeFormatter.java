/*
 * Formats a millisecond position as a clock string for display, dropping leftover milliseconds.
 */
package com.mivorio.dev669496.app701547;

import java.util.Locale;

public final class TimeFormatter {
	/**
	 * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on; "0:00" for 0 or less.
	 */
	public static String format(int positionMs) {
		if (positionMs <= 0) {
			return "0:00";
		}

		// Truncates to whole seconds; for 3725000 ms that is 3725 s, hours 1, minutes 62 % 60 = 2,
		// giving "1:02:05".
		int seconds = positionMs / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}

		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
