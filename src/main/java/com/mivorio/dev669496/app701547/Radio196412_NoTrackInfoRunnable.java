/*
 * Runnable that closes dialog 3 on the Radio196412 screen and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196412_NoTrackInfoRunnable implements Runnable {
	final Radio196412 radio;

	Radio196412_NoTrackInfoRunnable(Radio196412 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
