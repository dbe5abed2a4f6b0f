/*
 * Runs the inherited AudioScreenTest checks on Audio458082, passing "Tones 10".
 */
package com.bramelio.lagump3letralirik;

public class Audio458082Test extends AudioScreenTest {
	public Audio458082Test() {
		super(Audio458082.class, "Tones 10");
	}
}
