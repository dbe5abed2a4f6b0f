package com.bramelio.lagump3letralirik;

/**
 * The tags of an audio file.
 */
public class TrackDetails {
	public String artist;
	public String album;
	public String year;
}
