/*
 * Runnable for the Radio196424 screen; the screen is both the owner of the dialog it removes and
 * the context of the toast it shows.
 */
package com.mivorio.dev669496.app701547;

import android.widget.Toast;

/**
 * Closes DIALOG_GETTING_INFO and shows a long failure toast, not DIALOG_TRACKINFO.
 */
final class Radio196424_NoTrackInfoRunnable implements Runnable
{
	/**
	 * The message text is the unable_to_get_track_info string resource.
	 */
	final Radio196424 radio;

	Radio196424_NoTrackInfoRunnable(Radio196424 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio196424.DIALOG_GETTING_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
