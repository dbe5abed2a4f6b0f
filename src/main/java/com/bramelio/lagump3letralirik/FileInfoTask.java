/*
 * Reads the artist, album and year tags of a local path or an http(s) URL with
 * MediaMetadataRetriever in doInBackground, then hands the resulting TrackDetails, or null when
 * reading failed, to the listener in onPostExecute.
 */
package com.bramelio.lagump3letralirik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given as its path or URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// URLs take the two-argument setDataSource with an empty header map; anything else is
			// opened as a file path.
			if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			} else {
				retriever.setDataSource(uris[0]);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			close(retriever);
		}
	}

	static TrackDetails readTags(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return details;
	}

	/**
	 * Any error from release(), checked or not, is swallowed so that cleanup never replaces the
	 * tags already read or the null result.
	 */
	static void close(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException | RuntimeException e) {
			// nothing held
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		listener.onTrackInfo((TrackDetails) result);
	}
}
