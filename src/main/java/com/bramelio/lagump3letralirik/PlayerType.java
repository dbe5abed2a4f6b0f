package com.bramelio.lagump3letralirik;

/**
 * How the audio screens play a track.
 */
public enum PlayerType {
	STREAM
}
