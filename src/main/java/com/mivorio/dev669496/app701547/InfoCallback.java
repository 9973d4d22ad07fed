/*
 * Single-method callback, usable as a lambda target.
 */
package com.mivorio.dev669496.app701547;

/**
 * Receives the tags a file task read, or null when there are none or they could not be read.
 */
public interface InfoCallback {
	void onTrackInfo(TrackInfo info);
}
