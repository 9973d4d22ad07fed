/*
 * Result handler for one item's tag lookup on the Radio196414 screen: the item's title and
 * description and the result's artist, album and year are copied into the radio's track-info
 * fields, then dialog 2 opens.
 */
package com.mivorio.dev669496.app701547;

final class Radio196414_TrackMetadataCallback implements InfoCallback {
    final Radio196414 radio;
    final AudioItem item;

    Radio196414_TrackMetadataCallback(final Radio196414 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track fields are filled and the info dialog is shown.
        this.radio.removeDialog(3);
        // trackInfoLoader is dropped for every result, so a null result also ends the lookup.
        this.radio.trackInfoLoader = null;
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // All fields and showingTrackInfo are set before showDialog(2), so the dialog is built
        // from this item.
        this.radio.showingTrackInfo = true;
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
    }
}
