package com.mivorio.dev669496.app701547;

/** Stand-in holding only the state enum that Playlist needs; the playback service replaces it. */
public class AudioService extends android.app.Service {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public android.os.IBinder onBind(android.content.Intent i) {
		return null;
	}
}
