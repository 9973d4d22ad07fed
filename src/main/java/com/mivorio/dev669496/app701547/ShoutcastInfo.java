/*
 * Holds one snapshot of a stream server's status page: parse turns the page text into an instance
 * with six integer counters and the song title, or null when the text does not fit, and empty()
 * gives a shared instance with an empty title and all counters 0.
 */
package com.mivorio.dev669496.app701547;

/**
 * Status of a live stream as its server's 7.html page gives it: current listeners, stream status
 * (1 online), peak, max and unique listeners, bitrate and the current song title.
 */
public class ShoutcastInfo extends TrackInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String streamTitle;

	private ShoutcastInfo(String streamTitle) {
		this.streamTitle = streamTitle;
	}

	/** The song the stream plays now; empty when the server names none. */
	public String getStreamTitle() {
		return streamTitle;
	}

	/** The one "no server info" value; callers compare it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html page: the text without tags holds seven comma-separated fields, the last
	 * one the song title (which may itself contain commas). Returns null for any other page.
	 */
	public static ShoutcastInfo parse(String html) {
		// Tags are stripped and the text trimmed, and the limit of 7 keeps commas in the title:
		// "12,1,40,100,30,128,Song, Part 2" yields title "Song, Part 2".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the text is not a status page.
		if (fields.length < 7) {
			return null;
		}

		// The title is kept untrimmed, so a space after the sixth comma stays in it.
		ShoutcastInfo info = new ShoutcastInfo(fields[6]);
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// One non-numeric counter rejects the whole page; no partly filled info is returned.
			return null;
		}
		return info;
	}
}
