package com.bramelio.lagump3letralirik;

/**
 * Something that keeps an audio cache; its maps tell it of every change to be saved.
 */
public interface CacheLoader {
	interface StatusListener {
		void onStateChanged(String key, CacheItem.CacheState state);
	}
}
