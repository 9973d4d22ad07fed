package com.mivorio.dev669496.app701547;

final class Radio196412_TrackInfoErrorRunnable implements java.lang.Runnable {
	final Radio196412 this$0;
	final AudioItem val$audioItem;

	Radio196412_TrackInfoErrorRunnable(Radio196412 radio, AudioItem audioItem) {
		this$0 = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		// This resets the same fields as the null trackInfo case in Radio196412$16, but it clears
		// pendingTrackItem before setting them, not after.
		this$0.removeDialog(3);
		this$0.currentInfoTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$audioItem.title;
		this$0.trackInfoYear = "";
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$audioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
