/*
 * Runs the inherited AudioScreenTest checks on Audio447137, passing "Tones 4".
 */
package com.bramelio.lagump3letralirik;

public class Audio447137Test extends AudioScreenTest {
	public Audio447137Test() {
		super(Audio447137.class, "Tones 4");
	}
}
