/*
 * Reads the player type from private preferences and falls back to STREAM when none is stored.
 */
package com.bramelio.lagump3letralirik;

import android.content.Context;

/**
 * The audio screens' stored settings.
 */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * valueOf throws IllegalArgumentException when the stored name matches no PlayerType.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
	}
}
