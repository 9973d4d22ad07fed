/*
 * Result handler for one item's tag lookup on the Radio196404 screen: it copies the item's title
 * and description plus the result's artist, album and year into the radio's track-info fields,
 * then opens dialog 2.
 */
package com.mivorio.dev669496.app701547;

final class Radio196404_TrackMetadataCallback implements InfoCallback {
   final Radio196404 radio;
   final AudioItem item;

   Radio196404_TrackMetadataCallback(Radio196404 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the track fields are filled and the info dialog is shown.
      this.radio.removeDialog(3);
      // The task is dropped for every result, null or not, so the lookup is over.
      this.radio.trackInfoTask = null;
      this.radio.trackInfoTitle = this.item.title;
      // Missing info still shows the dialog, with empty artist, album and year.
      if (info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.radio.trackInfoShoutcast = "";
      // The description always comes from the item, never from the lookup result.
      this.radio.trackInfoDescription = this.item.description;
      this.radio.trackInfoScrollY = 0;
      this.radio.showingTrackInfo = true;
      // pendingTrack is cleared last, just before the dialog opens.
      this.radio.pendingTrack = null;
      this.radio.showDialog(2);
   }
}
