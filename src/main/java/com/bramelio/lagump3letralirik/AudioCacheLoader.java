package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file (FILENAME) into a new map, one request at a time, registers the map
 * under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.bramelio.lagump3letralirik.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		File file = getFileStreamPath(fileName);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			try {
				map.readFrom(file);
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).putExtras(intent.getExtras()));
	}
}
