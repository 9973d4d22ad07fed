package com.mivorio.dev669496.app701547;

final class Radio196404_TrackInfoErrorRunnable implements Runnable {
   final Radio196404 this$0;
   final AudioItem val$a;

   Radio196404_TrackInfoErrorRunnable(Radio196404 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      // Shows the same dialog with only title and description set. Here pendingTrack is cleared before
      // the fields are filled.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrack = null;
      this.this$0.trackInfoTitle = this.val$a.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$a.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
