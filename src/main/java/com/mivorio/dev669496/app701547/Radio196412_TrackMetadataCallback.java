/*
 * Result handler for one item's tag lookup on the Radio196412 screen: the item supplies the title
 * and description, the result supplies year, artist and album, and dialog 2 opens once every field
 * is set.
 */
package com.mivorio.dev669496.app701547;

final class Radio196412_TrackMetadataCallback implements InfoCallback {
	final Radio196412 radio;
	final AudioItem item;

	Radio196412_TrackMetadataCallback(Radio196412 radio, AudioItem audioItem) {
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// currentInfoTask is dropped for every result, null or not.
		radio.currentInfoTask = null;
		radio.trackInfoTitle = item.title;
		// A null trackInfo clears year, artist and album, so no values from an earlier item
		// remain.
		if (trackInfo != null) {
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
		} else {
			radio.trackInfoYear = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		// The Shoutcast field is always blanked here, so stream info from an earlier item does not
		// remain.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// All info fields are set before showDialog(2) runs, and dialog 3 is removed first.
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
