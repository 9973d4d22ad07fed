/*
 * Runnable that ends one item's track-info lookup on the Radio196412 screen: it closes dialog 3,
 * drops currentInfoTask, and opens dialog 2 showing only the item's title and description.
 */
package com.mivorio.dev669496.app701547;

final class Radio196412_TrackInfoErrorRunnable implements Runnable {
	final Radio196412 radio;
	final AudioItem item;

	Radio196412_TrackInfoErrorRunnable(Radio196412 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// This resets the same fields as the null trackInfo case in Radio196412_TrackMetadataCallback,
		// but it clears pendingTrackItem before setting them, not after.
		radio.removeDialog(3);
		radio.currentInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoYear = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset starts at 0 for the newly shown item.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
