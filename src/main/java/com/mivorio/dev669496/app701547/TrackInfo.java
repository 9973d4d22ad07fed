/*
 * Plain holder for the three tags that TrackInfoTask.readTags fills.
 */
package com.mivorio.dev669496.app701547;

/**
 * Tags of an audio file. Any of them may be null when the file does not carry it.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
