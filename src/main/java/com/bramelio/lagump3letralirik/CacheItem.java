package com.bramelio.lagump3letralirik;

/**
 * The cache record of one source URI: its file inside the cache folder, whether that file is
 * complete, its state and the saved playback position (ms).
 */
public class CacheItem {
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean complete;
	public String fileName;
	public CacheState state = CacheState.NONE;
	int progress;

	public static CacheItem empty() {
		return EMPTY;
	}
}
