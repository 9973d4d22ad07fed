/*
 * Returns 0 as the only theme index, and the application label from the package manager as the app
 * name, whatever index is passed.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;

public final class AppInfo {
	/** The app has one theme, index 0. */
	public static int getThemeIndex(Context context) {
		return 0;
	}

	/** The application label (the one theme has no name of its own). */
	public static String getAppName(Context context, int themeIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
