/*
 * Exposes the SlidingPanel attribute table to views through a holder that cannot be instantiated.
 */
package com.bramelio.lagump3letralirik;

/**
 * Resource tables the views read.
 */
public final class AppResources {
	private AppResources() {
	}

	public static final class Styleable {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;

		private Styleable() {
		}
	}
}
