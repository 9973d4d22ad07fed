package com.mivorio.dev669496.app701547;

final class Radio196412$17 implements java.lang.Runnable {
	final Radio196412 this$0;
	final AudioItem val$audioItem;

	Radio196412$17(Radio196412 radio, AudioItem audioItem) {
		this$0 = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		// This resets the same fields as the null trackInfo case in Radio196412$16, but it calls
		// access$5200 before setting them, not after.
		this$0.removeDialog(3);
		Radio196412.access$4800(this$0);
		Radio196412.access$5200(this$0);
		this$0.infoItemName = val$audioItem.name;
		this$0.infoTrackTitle = "";
		this$0.infoTrackArtist = "";
		this$0.infoTrackAlbum = "";
		this$0.infoTrackDetails = "";
		this$0.infoItemDescription = val$audioItem.description;
		Radio196412.access$4500(this$0);
		this$0.infoDialogUpdated = true;
		this$0.showDialog(2);
	}
}
