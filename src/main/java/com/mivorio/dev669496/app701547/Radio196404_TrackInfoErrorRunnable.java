/*
 * Runnable that ends one item's track-info lookup on the Radio196404 screen: it closes dialog 3,
 * drops the lookup task, and opens dialog 2 built from the item alone.
 */
package com.mivorio.dev669496.app701547;

final class Radio196404_TrackInfoErrorRunnable implements Runnable {
   final Radio196404 radio;
   final AudioItem item;

   Radio196404_TrackInfoErrorRunnable(Radio196404 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows the same dialog with only title and description set. Here pendingTrack is cleared before
      // the fields are filled.
      this.radio.removeDialog(3);
      this.radio.trackInfoTask = null;
      this.radio.pendingTrack = null;
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      // The scroll offset starts at 0 for each item shown.
      this.radio.trackInfoScrollY = 0;
      // Set before showDialog(2) is called, as in the metadata callback.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
