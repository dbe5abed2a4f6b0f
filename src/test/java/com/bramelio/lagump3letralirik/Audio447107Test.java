package com.bramelio.lagump3letralirik;

public class Audio447107Test extends AudioScreenTest {
	public Audio447107Test() {
		super(Audio447107.class, "Tones");
	}

	/** This screen blanks the tags and only closes a fetch that has no track. */
	@Override
	protected boolean hasTrackInfoClasses() {
		return false;
	}
}
