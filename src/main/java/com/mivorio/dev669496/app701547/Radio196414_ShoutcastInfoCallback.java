/*
 * Listener for the Shoutcast lookup of one item on the Radio196414 screen: it hands resolved info
 * to showTrackInfo with that item and records in lastBadHtml the URL of downloads that fail with
 * certain codes.
 */
package com.mivorio.dev669496.app701547;

final class Radio196414_ShoutcastInfoCallback implements UrlTrackInfoTask.DownloadListener {
    final Radio196414 radio;
    final AudioItem item;

    Radio196414_ShoutcastInfoCallback(final Radio196414 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackResolved(ShoutcastInfo info) {
        // Passes the loaded info on together with the item this listener was created for.
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onDownloadStatus(String url, int statusCode) {
        // Only codes -3 and -1 keep the failing stream URL in lastBadHtml. Every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                // A later -3 or -1 overwrites the stored URL, so lastBadHtml holds only the most
                // recent one.
                this.radio.lastBadHtml = url;
                return;
            default:
        }
    }
}
