/*
 * Runs the inherited AudioScreenTest checks on Audio447114, passing "Tones 2".
 */
package com.bramelio.lagump3letralirik;

public class Audio447114Test extends AudioScreenTest {
	public Audio447114Test() {
		super(Audio447114.class, "Tones 2");
	}
}
