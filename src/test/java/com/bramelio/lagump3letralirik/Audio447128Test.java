/*
 * Runs the inherited AudioScreenTest checks on Audio447128, passing "Tones 3".
 */
package com.bramelio.lagump3letralirik;

public class Audio447128Test extends AudioScreenTest {
	public Audio447128Test() {
		super(Audio447128.class, "Tones 3");
	}
}
