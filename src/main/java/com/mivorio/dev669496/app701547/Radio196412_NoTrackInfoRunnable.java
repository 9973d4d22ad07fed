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
		// Length 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
