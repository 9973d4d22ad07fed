/*
 * Callback bound to one item of the Radio196424 screen: the lookup result supplies artist, album
 * and year, the item supplies title and description, and infoTask and trackInfoItem are both
 * cleared before the dialog opens.
 */
package com.mivorio.dev669496.app701547;

/**
 * Result of one item's track-info lookup: closes DIALOG_GETTING_INFO, fills the info fields, then
 * shows DIALOG_TRACKINFO.
 */
final class Radio196424_TrackMetadataCallback implements InfoCallback
{
	final Radio196424 radio;
	final AudioItem item;

	Radio196424_TrackMetadataCallback(Radio196424 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(Radio196424.DIALOG_GETTING_INFO);
		// infoTask is cleared for every result, including null.
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			// Fields are blanked rather than left alone, so values from an earlier track never
			// show with this item's title.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always blanked on this path, so stream details from an earlier lookup never show with
		// this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// trackInfoScrollY is reset before showingTrackInfo is set, and trackInfoItem is cleared
		// after.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(Radio196424.DIALOG_TRACKINFO);
	}
}
