/*
 * Runnable that closes dialog 3, drops the radio's trackInfoLoader, and opens dialog 2 for the
 * item with only its title and description; artist, album, year and Shoutcast are blanked.
 */
package com.mivorio.dev669496.app701547;

final class Radio196414_TrackInfoErrorRunnable implements Runnable {
    final Radio196414 radio;
    final AudioItem item;

    Radio196414_TrackInfoErrorRunnable(final Radio196414 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoLoader = null;
        // Cleared before the fields are filled, whereas the metadata callback clears it last.
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
