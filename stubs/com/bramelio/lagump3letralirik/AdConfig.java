// Stand-in for the ad network's configuration: ads are not part of this build.
package com.bramelio.lagump3letralirik;

public final class AdConfig {
	private AdConfig() {
	}

	public enum AdPosition {
		DEFAULT
	}
}
