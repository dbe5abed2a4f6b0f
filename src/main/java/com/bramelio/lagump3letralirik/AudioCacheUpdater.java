/*
 * Records a finished download in an audio cache index file on a background thread. It edits the
 * live map AudioCacheService holds for that file name when one exists; otherwise it works on a
 * fresh map loaded from the file. The key's path, completeness and DOWNLOADED state are all set
 * before the single write.
 */
package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME
 * and saves it, then answers SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.bramelio.lagump3letralirik.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST = "com.bramelio.lagump3letralirik.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this, 3);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions are dropped without any broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.bramelio.lagump3letralirik.extra.KEY");
		File file = getFileStreamPath(fileName);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				// Loading the existing file first keeps its other entries, so only this key
				// changes when the file is rewritten.
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				if (file.exists()) {
					map.readFrom(file);
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.bramelio.lagump3letralirik.extra.PATH"));
			map.setComplete(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.writeTo(file);
		} catch (IOException e) {
			result = "ERROR";
		}
		// putExtras copies every request extra, so KEY and PATH come back for matching.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).putExtras(intent.getExtras()));
	}
}
