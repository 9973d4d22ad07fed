package com.mivorio.dev669496.app701547;

/**
 * Shows only the item's title and description, blanking the other fields. Here
 * refreshTrackInfoState runs before showingTrackInfo is set.
 */
final class Radio196424$17 implements Runnable
{
	final Radio196424 radio;
	final AudioItem item;

	Radio196424$17(Radio196424 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.endTrackInfoLookup();
		radio.refreshTrackInfoState();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
