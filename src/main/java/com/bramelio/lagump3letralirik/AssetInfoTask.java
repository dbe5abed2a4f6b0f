/*
 * Reads tags from the first asset descriptor given to the task through FileInfoTask.readTags, and
 * passes the TrackDetails, or null when reading throws, to the listener in onPostExecute.
 */
package com.bramelio.lagump3letralirik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as its file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... descriptors) {
		// Only descriptors[0] is read; the retriever and that descriptor are closed in finally on
		// success and failure alike.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return FileInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			FileInfoTask.close(retriever);
			try {
				descriptors[0].close();
			} catch (IOException e) {
				// already read
			}
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// A null result passes straight through the cast to the listener.
		listener.onTrackInfo((TrackDetails) result);
	}
}
