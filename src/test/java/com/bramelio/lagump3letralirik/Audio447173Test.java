/*
 * Runs the inherited AudioScreenTest checks on Audio447173, passing "Tones 6".
 */
package com.bramelio.lagump3letralirik;

public class Audio447173Test extends AudioScreenTest {
	public Audio447173Test() {
		super(Audio447173.class, "Tones 6");
	}
}
