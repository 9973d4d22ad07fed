/*
 * Base for background track lookups. A subclass supplies getTrackInfo, and doInBackground runs it
 * on the first argument. Any exception becomes the error text with a null result. The subclass's
 * onPostExecute then reports through reportTags or its own listener.
 */
package com.mivorio.dev669496.app701547;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up the info of one track in the background. Every callback runs on the main thread from
 * onPostExecute, so after cancel(true) none fires.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {

	/** Outcome of a lookup as the screens take it. */
	public interface TrackInfoTaskInterface {
		void onTrackInfoAvailable(boolean isStream, ShoutcastInfo metadata);

		/**
		 * The defaults chain: an error falls back to unavailable, which reports an empty stream.
		 * An implementer that overrides only onTrackInfoAvailable therefore still hears of every
		 * outcome.
		 */
		default void onTrackInfoUnavailable() {
			onTrackInfoAvailable(true, ShoutcastInfo.empty());
		}

		default void onTrackInfoError(String message) {
			onTrackInfoUnavailable();
		}
	}

	/** Null when the task reports to a listener of its own kind. */
	final TrackInfoTaskInterface listener;
	/** Text of the exception that ended the lookup; null when it succeeded. */
	String error;

	TrackInfoTask(TrackInfoTaskInterface listener) {
		this.listener = listener;
	}

	/** Runs on the background thread. */
	abstract TrackInfo getTrackInfo(P source) throws Exception;

	@Override
	@SafeVarargs
	protected final TrackInfo doInBackground(P... sources) {
		try {
			// Only the first argument is looked up; any further ones are ignored.
			return getTrackInfo(sources[0]);
		} catch (Exception e) {
			error = e.toString();
			return null;
		}
	}

	/** Artist, album and year of the retriever's file; null when it has none of them. */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// All three absent counts as no tags, so callers can test the whole result for null.
		if (info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	/** Ends a file lookup: the tags to an InfoCallback, else "unavailable" or the error. */
	void reportTags(InfoCallback callback, TrackInfo info) {
		// A given callback gets the tags even when they are null, and the listener is then
		// skipped.
		if (callback != null) {
			callback.onTrackInfo(info);
		} else if (error != null) {
			listener.onTrackInfoError(error);
		} else {
			listener.onTrackInfoUnavailable();
		}
	}
}
