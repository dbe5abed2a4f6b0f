/*
 * Runs the inherited AudioScreenTest checks on Audio447169, passing "Tones 5".
 */
package com.bramelio.lagump3letralirik;

public class Audio447169Test extends AudioScreenTest {
	public Audio447169Test() {
		super(Audio447169.class, "Tones 5");
	}
}
