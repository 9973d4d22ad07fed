package com.mivorio.dev669496.app701547;

import android.widget.Toast;

final class Radio196404_NoTrackInfoRunnable implements Runnable {
   final Radio196404 this$0;

   Radio196404_NoTrackInfoRunnable(Radio196404 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
