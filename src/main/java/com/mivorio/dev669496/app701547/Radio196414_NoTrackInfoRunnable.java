package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196414_NoTrackInfoRunnable implements Runnable {
    final Radio196414 radio;

    Radio196414_NoTrackInfoRunnable(final Radio196414 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The progress dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
