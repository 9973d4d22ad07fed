// Stand-in for the ad service: no ad library is present, so no ad is ever shown. attach() hides the ad
// container (no empty strip) and keeps a weak reference to it; the other calls only update that reference.
package com.mivorio.dev669496.app701547;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public final class AdManager {

	/**
	 * Weak so that a remembered container never keeps its activity alive; it starts empty, so
	 * get() is null until attach() runs.
	 */
	private static WeakReference<LinearLayout> container = new WeakReference<LinearLayout>(null);

	/** Hides the activity's ad container; the container may be null. */
	public static void attach(Activity activity, LinearLayout adContainer) {
		// Replaced on every call, so only the last attached container is tracked, and a null
		// container clears it too.
		container = new WeakReference<LinearLayout>(adContainer);
		if (adContainer != null) {
			adContainer.setVisibility(View.GONE);
		}
	}

	/** A screen restarted: there is no ad to reload, the container stays hidden. */
	public static void resume() {
	}

	/** Forgets the container when the screen that shows it stops. */
	public static void onActivityStopped(Activity activity) {
		LinearLayout adContainer = container.get();
		// The view's context is compared by identity, so when some other activity stops, a newer
		// screen's container stays remembered.
		if (adContainer != null && adContainer.getContext() == activity) {
			container.clear();
		}
	}
}
