/*
 * Task that opens a remote URL with MediaMetadataRetriever, reads its tags through the base
 * class's readTags, and hands the result to reportTags with the callback given at construction.
 */
package com.mivorio.dev669496.app701547;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	private final InfoCallback callback;

	public RemoteTrackInfoTask(InfoCallback callback) {
		super(null);
		this.callback = callback;
	}

	public RemoteTrackInfoTask(TrackInfoTask.TrackInfoTaskInterface listener) {
		super(listener);
		// Built with a listener, callback stays null, and reportTags receives null.
		this.callback = null;
	}

	@Override
	TrackInfo getTrackInfo(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map sends no extra request headers.
			retriever.setDataSource(url, new HashMap<String, String>());
			return readTags(retriever);
		} finally {
			// The retriever is released even when setDataSource or readTags throws.
			retriever.release();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		reportTags(callback, info);
	}
}
