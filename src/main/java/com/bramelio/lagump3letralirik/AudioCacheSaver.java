/*
 * Saves one in-memory audio cache index to its app-private file on a background thread, then
 * reports the outcome by local broadcast. The FILENAME extra serves both as the key for finding
 * the live AudioCacheMap through AudioCacheService and as the name of the file written. The result
 * goes out as BROADCAST plus SAVED or ERROR, with the same file name attached so receivers can
 * tell which save finished.
 */
package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache index file and answers SAVED or ERROR.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * The outcome word is appended to this prefix to form the broadcast action.
	 */
	private static final String BROADCAST = "com.bramelio.lagump3letralirik.AudioCacheSaver.broadcast.";
	private static final String CHANNEL_ID = "audio_cache";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification a cache service started in the foreground shows while it works. */
	static void startForeground(Service service, int id) {
		// Notification channels exist only from API 26; creating one whose id already exists
		// updates it rather than adding another.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		service.startForeground(id, new NotificationCompat.Builder(service, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(service.getString(R.string.app_name))
				.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Id 2 keeps this notification apart from the player's (1) and the updater's (3).
		startForeground(this, 2);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		// A file name with no registered map ends as ERROR, and no file is touched.
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeTo(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The file name is attached even when it is null or unknown.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
	}
}
