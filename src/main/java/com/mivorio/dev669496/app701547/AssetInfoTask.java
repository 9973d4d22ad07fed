/*
 * Reads an asset's tags with a MediaMetadataRetriever limited to the descriptor's offset and
 * length, then passes the result to reportTags with the callback. The callback is null when the
 * task was built with a listener instead.
 */
package com.mivorio.dev669496.app701547;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file in the app's assets; the descriptor is closed afterwards.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		super(null);
		this.callback = callback;
	}

	public AssetInfoTask(TrackInfoTask.TrackInfoTaskInterface listener) {
		super(listener);
		this.callback = null;
	}

	@Override
	TrackInfo getTrackInfo(AssetFileDescriptor fd) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			fd.close();
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		reportTags(callback, info);
	}
}
