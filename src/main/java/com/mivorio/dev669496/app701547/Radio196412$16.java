package com.mivorio.dev669496.app701547;

final class Radio196412$16 implements InfoCallback {
	final Radio196412 this$0;
	final AudioItem val$audioItem;

	Radio196412$16(Radio196412 radio, AudioItem audioItem) {
		this$0 = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Radio196412.access$4800(this$0);
		this$0.infoItemName = val$audioItem.name;
		// A null trackInfo clears title, artist and album, so no values from an earlier item
		// remain.
		if (trackInfo != null) {
			this$0.infoTrackTitle = trackInfo.title;
			this$0.infoTrackArtist = trackInfo.artist;
			this$0.infoTrackAlbum = trackInfo.album;
		} else {
			this$0.infoTrackTitle = "";
			this$0.infoTrackArtist = "";
			this$0.infoTrackAlbum = "";
		}
		this$0.infoTrackDetails = "";
		this$0.infoItemDescription = val$audioItem.description;
		Radio196412.access$4500(this$0);
		// All info fields are set before showDialog(2) runs, and dialog 3 is removed first.
		this$0.infoDialogUpdated = true;
		Radio196412.access$5200(this$0);
		this$0.showDialog(2);
	}
}
