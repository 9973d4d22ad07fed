package com.mivorio.dev669496.app701547;

final class Radio196412_TrackMetadataCallback implements InfoCallback {
	final Radio196412 this$0;
	final AudioItem val$audioItem;

	Radio196412_TrackMetadataCallback(Radio196412 radio, AudioItem audioItem) {
		this$0 = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.currentInfoTask = null;
		this$0.trackInfoTitle = val$audioItem.title;
		// A null trackInfo clears year, artist and album, so no values from an earlier item
		// remain.
		if (trackInfo != null) {
			this$0.trackInfoYear = trackInfo.year;
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
		} else {
			this$0.trackInfoYear = "";
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		// All info fields are set before showDialog(2) runs, and dialog 3 is removed first.
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
