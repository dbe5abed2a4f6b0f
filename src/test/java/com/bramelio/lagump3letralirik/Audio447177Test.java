/*
 * Runs the inherited AudioScreenTest checks on Audio447177, passing "Tones 7".
 */
package com.bramelio.lagump3letralirik;

public class Audio447177Test extends AudioScreenTest {
	public Audio447177Test() {
		super(Audio447177.class, "Tones 7");
	}
}
