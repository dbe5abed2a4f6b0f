package com.bramelio.lagump3letralirik;

/**
 * A stream server's status: whether it is on air, its listeners, bitrate and current song title.
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo("");

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	private final String title;

	TrackInfo(String title) {
		this.title = title;
	}

	/** The no-result value, compared by reference. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The song on air, never null. */
	public String getTitle() {
		return title;
	}
}
