/*
 * Listener tied to one item's Shoutcast lookup: resolved info goes, together with that item, to
 * the radio's showTrackInfo, and some download statuses store the failing URL on the radio.
 */
package com.mivorio.dev669496.app701547;

final class Radio196412_ShoutcastInfoCallback implements UrlTrackInfoTask.DownloadListener {
	final Radio196412 radio;
	final AudioItem item;

	Radio196412_ShoutcastInfoCallback(Radio196412 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackResolved(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onDownloadStatus(String url, int statusCode) {
		// Only status codes -3 and -1 store the failing stream URL in lastBadHtml; every other code is
		// ignored.
		switch (statusCode) {
		case -3:
		case -1:
			// A later -3 or -1 overwrites the stored URL.
			radio.lastBadHtml = url;
			break;
		}
	}
}
