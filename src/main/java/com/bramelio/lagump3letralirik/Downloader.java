package com.bramelio.lagump3letralirik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP.
 */
public final class Downloader {
	private static final int MAX_REDIRECTS = 10;

	public interface DownloadListener2 {
		/** Bytes so far; true stops the download. */
		boolean onProgress(long bytesSoFar);

		void setTotalBytes(long total);

		int getBufferSize();
	}

	private Downloader() {
	}

	/**
	 * GETs fromUri, following redirects between http and https too, and writes the body to target
	 * through a temporary file. A status other than 2xx, or a Content-Type in
	 * unacceptableMimeTypes, fails with an IOException whose message can be shown. When the
	 * listener stops the download, the partial file is deleted and the call returns normally.
	 */
	public static Object download(String fromUri, File target, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadListener2 listener) throws IOException {
		HttpURLConnection connection = open(fromUri, acceptHeader);
		try {
			int status = connection.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("Download failed: HTTP " + status + " for " + fromUri);
			}
			String contentType = connection.getContentType();
			String mimeType = contentType != null ? contentType.split(";")[0].trim() : null;
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
				throw new IOException("Download failed: " + fromUri + " is " + mimeType + ", not audio");
			}
			listener.setTotalBytes(connection.getContentLengthLong());
			File temp = new File(target.getPath() + ".part");
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[listener.getBufferSize()];
				long total = 0;
				for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					total += count;
					stopped = listener.onProgress(total);
				}
			}
			if (stopped) {
				temp.delete();
				return null;
			}
			if (!temp.renameTo(target)) {
				temp.delete();
				throw new IOException("Unable to save " + target.getName());
			}
			return target;
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
		for (int redirects = 0; ; redirects++) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setInstanceFollowRedirects(false);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			String location = connection.getHeaderField("Location");
			if (status < 300 || status > 399 || location == null) {
				return connection;
			}
			connection.disconnect();
			if (redirects == MAX_REDIRECTS) {
				throw new IOException("Download failed: too many redirects for " + uri);
			}
			uri = new URL(new URL(uri), location).toString();
		}
	}
}
