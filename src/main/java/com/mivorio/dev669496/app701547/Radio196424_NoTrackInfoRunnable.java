package com.mivorio.dev669496.app701547;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast; dialog 2 is not shown.
 */
final class Radio196424_NoTrackInfoRunnable implements Runnable
{
	final Radio196424 radio;

	Radio196424_NoTrackInfoRunnable(Radio196424 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
