/*
 * Runnable that closes dialog 3 on the Radio196414 screen and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196414_NoTrackInfoRunnable implements Runnable {
    /**
     * The screen it acts on; it is also the toast's context.
     */
    final Radio196414 radio;

    Radio196414_NoTrackInfoRunnable(final Radio196414 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The progress dialog is removed before the message is shown.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
