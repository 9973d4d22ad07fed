/*
 * Runnable that ends one item's info lookup on the Radio196424 screen: it closes
 * DIALOG_GETTING_INFO, drops infoTask, and opens DIALOG_TRACKINFO built from the item alone.
 */
package com.mivorio.dev669496.app701547;

/**
 * Shows only the item's title and description, blanking the other fields. Here
 * trackInfoItem is cleared before showingTrackInfo is set.
 */
final class Radio196424_TrackInfoErrorRunnable implements Runnable
{
	final Radio196424 radio;
	final AudioItem item;

	Radio196424_TrackInfoErrorRunnable(Radio196424 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(Radio196424.DIALOG_GETTING_INFO);
		radio.infoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll offset starts at 0 for the item shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(Radio196424.DIALOG_TRACKINFO);
	}
}
