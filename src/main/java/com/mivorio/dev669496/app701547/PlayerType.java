/*
 * Two constants; values() lists STREAM first, then DOWNLOAD.
 */
package com.mivorio.dev669496.app701547;

/**
 * How a track is played by default; the names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM, DOWNLOAD
}
