/*
 * Handles each request on the IntentService worker thread. It fills the MediaStore columns for the
 * chosen kind, creates the media entry and an output (a content URI on API 29 and later, a file in
 * the public directory before that), and copies the track in through open(). It then makes the new
 * URI the system default for that kind. The result goes out twice: as a local broadcast for the
 * app's screens and as a toast posted to the main looper.
 */
package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it (an asset under AUDIO_FOLDER, a file or a URL) into the media store, in the public folder of
 * that kind, and sets it as the default, then broadcasts RINGTONE_SET or ERROR and says so.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.bramelio.lagump3letralirik.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.bramelio.lagump3letralirik.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.bramelio.lagump3letralirik.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is a ringtone; any value other than notification or alarm
		// also gets the ringtone label and folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
		boolean done = false;
		Uri uri = null;
		File target = null;
		boolean copied = false;
		try {
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The last path segment of the item's URI becomes the media name and the basis for the
			// guessed MIME type; for example, "audio/song.mp3" gives "song.mp3".
			String name = new File(Uri.parse(item.uri).getPath()).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			OutputStream out;
			// From API 29 the media store places the file under RELATIVE_PATH and supplies the
			// stream itself. Before that, the file is written straight into the public directory
			// and the DATA column points the entry at it.
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(uri);
			} else {
				target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				out = new FileOutputStream(target);
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
			}
			try (InputStream in = open(item, folder)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
			copied = true;
			// Without a media URI no default can be set, so done stays false and an error is
			// reported.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				done = true;
			}
		} catch (IOException | RuntimeException e) {
			// Cleanup runs only while the copy is unfinished, removing the media row and the file
			// so no partial sound is left. A failure after copying keeps the copy.
			done = false;
			if (!copied) {
				if (uri != null) {
					getContentResolver().delete(uri, null, null);
				}
				if (target != null) {
					target.delete();
				}
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
		final String message = getString(done ? R.string.ringtone_set : R.string.unable_to_set_ringtone, typeName);
		// onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The source depends on the item: a URL is streamed over the network, an asset is read from
	 * the given folder in the app's assets, and anything else is read as a local file at the URI's
	 * path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isUrl()) {
			return new URL(item.uri).openStream();
		}
		if (item.isAsset()) {
			return getAssets().open(item.assetPath(folder));
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}
}
