/*
 * Runs the inherited AudioScreenTest checks on Audio447181, passing "Tones 8".
 */
package com.bramelio.lagump3letralirik;

public class Audio447181Test extends AudioScreenTest {
	public Audio447181Test() {
		super(Audio447181.class, "Tones 8");
	}
}
