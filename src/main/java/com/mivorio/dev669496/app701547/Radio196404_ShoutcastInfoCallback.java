package com.mivorio.dev669496.app701547;

final class Radio196404_ShoutcastInfoCallback implements UrlTrackInfoTask.DownloadListener {
   final Radio196404 this$0;
   final AudioItem val$a;

   Radio196404_ShoutcastInfoCallback(Radio196404 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$a = item;
   }

   @Override
   public final void onTrackResolved(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$a, info);
   }

   @Override
   public final void onDownloadStatus(String html, int status) {
      switch(status) {
      // Only statuses -3 and -1 keep the response html in lastBadHtml; all others are ignored.
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
