/*
 * Runnable that closes dialog 3 on the Radio196404 screen, then shows the unable_to_get_track_info
 * message as a long toast, using the screen as the toast's context.
 */
package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196404_NoTrackInfoRunnable implements Runnable {
   final Radio196404 radio;

   Radio196404_NoTrackInfoRunnable(Radio196404 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
