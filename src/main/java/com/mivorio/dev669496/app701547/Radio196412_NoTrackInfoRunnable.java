package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196412_NoTrackInfoRunnable implements java.lang.Runnable {
	final Radio196412 this$0;

	Radio196412_NoTrackInfoRunnable(Radio196412 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Length 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
