/*
 * Robolectric shadow whose four dialog methods run the Activity's real framework code. Dialogs
 * from onCreateDialog are then shown, dismissed and removed as on a device.
 */
package com.mivorio.dev669496.app701547;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity replaces Android's managed dialogs: its removeDialog does not
 * dismiss, onPrepareDialog runs only when a dialog is created, and nothing is restored after
 * recreation. The radio screens rest on them (progress and track-info dialogs), so this shadow runs
 * Android's own showDialog, dismissDialog and removeDialog. Registered for every test in
 * robolectric.properties (one shadow map for the whole run).
 */
@Implements(Activity.class)
public class AndroidManagedDialogs extends ShadowActivity {
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// reflector with a @Direct method calls the unshadowed Activity body on realActivity.
		// Calling realActivity.showDialog plainly would come straight back into this shadow.
		return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		// The one-argument form is shadowed as well, so it too reaches the framework code instead
		// of Robolectric's.
		reflector(ActivityDialogs.class, realActivity).showDialog(id);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void showDialog(int id);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
