/*
 * Listener tied to one item's Shoutcast lookup: resolved info goes, together with that item, to
 * the radio's showTrackInfo, while download statuses may record the failing URL on the radio.
 */
package com.mivorio.dev669496.app701547;

final class Radio196404_ShoutcastInfoCallback implements UrlTrackInfoTask.DownloadListener {
   final Radio196404 radio;
   final AudioItem item;

   Radio196404_ShoutcastInfoCallback(Radio196404 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackResolved(ShoutcastInfo info) {
      this.radio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onDownloadStatus(String url, int status) {
      switch(status) {
      // Only statuses -3 and -1 keep the failing stream URL in lastBadHtml; all others are ignored.
      case -3:
      case -1:
         this.radio.lastBadHtml = url;
      // Any other status leaves lastBadHtml as it was, so an earlier stored URL stays.
      default:
      }
   }
}
