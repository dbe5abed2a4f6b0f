package com.bramelio.lagump3letralirik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream server's status page (/7.html of the stream's host): the comma-separated
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and song
 * title. An unusable reply is reported as a failure of the requested URL (-1: no reply, -3: not a
 * status line), then as TrackInfo.empty().
 */
public class TrackInfoLoader extends TrackInfoTask<String> {
	public interface LoadCallback {
		void onTrackInfoLoaded(TrackInfo info);

		void onLoadFailed(String url, int code);
	}

	static final int NO_REPLY = -1;
	static final int BAD_REPLY = -3;

	private final LoadCallback callback;
	private String url;
	private int failure;

	public TrackInfoLoader(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server answers with its status page, not the stream, only to a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// A server that sends its stream instead is read no further than a status page.
				for (int count; (count = in.read(buffer)) != -1 && bytes.size() < 8192; ) {
					bytes.write(buffer, 0, count);
				}
				body = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			failure = NO_REPLY;
			return TrackInfo.empty();
		}
		TrackInfo info = parse(body);
		if (info == null) {
			failure = BAD_REPLY;
			return TrackInfo.empty();
		}
		return info;
	}

	/** The status line inside the page's body, or null when the page holds none. */
	static TrackInfo parse(String page) {
		String text = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			TrackInfo info = new TrackInfo(fields[6].trim());
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (failure != 0) {
			callback.onLoadFailed(url, failure);
		}
		callback.onTrackInfoLoaded((TrackInfo) result);
	}
}
