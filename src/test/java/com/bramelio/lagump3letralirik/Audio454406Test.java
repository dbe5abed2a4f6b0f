/*
 * Runs the inherited AudioScreenTest checks on Audio454406, passing "Tones 9".
 */
package com.bramelio.lagump3letralirik;

public class Audio454406Test extends AudioScreenTest {
	public Audio454406Test() {
		super(Audio454406.class, "Tones 9");
	}
}
