/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. onHandleIntent reads the source URI, target path and options
 * from the intent, downloadFile holds a Wi-Fi lock while Downloader.download writes the file, and
 * the inner listener turns each progress callback into a PROGRESS broadcast. Cancellation arrives
 * through onStartCommand on the main thread, before the intent is queued, so it can set the
 * volatile flags of the running download. The fields sourceUri, timestamp and cancelled describe
 * only the download in progress and are reset after each request.
 */
package com.bramelio.lagump3letralirik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	public FileDownloader()
	{
		super("FileDownloader");
	}


	public static final String ACTION_CANCEL = "com.bramelio.lagump3letralirik.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.bramelio.lagump3letralirik.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.bramelio.lagump3letralirik.extra.TO_PATH";
	public static final String EXTRA_TIMESTAMP = "com.bramelio.lagump3letralirik.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "com.bramelio.lagump3letralirik.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.bramelio.lagump3letralirik.extra.TOTAL_BYTES";
	public static final String EXTRA_ERROR_MESSAGE = "com.bramelio.lagump3letralirik.extra.ERROR_MESSAGE";
	public static final String EXTRA_ACCEPT_HEADER = "com.bramelio.lagump3letralirik.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bramelio.lagump3letralirik.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.bramelio.lagump3letralirik.extra.OVERWRITE";

	public static final String BROADCAST_DOWNLOADING = "com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_CANCELLED = "com.bramelio.lagump3letralirik.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.bramelio.lagump3letralirik.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_PROGRESS = "com.bramelio.lagump3letralirik.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.bramelio.lagump3letralirik.FileDownloader.broadcast.DOWNLOADED";

	/**
	 * Identity of the download in progress, read on the main thread by onStartCommand to match
	 * cancel requests; null or zero when idle.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;
	/**
	 * Listener of the current download, kept so a cancel can also flag its progress callbacks;
	 * replaced for each download.
	 */
	DownloadProgressListener progressListener;

	@Override
	public void onDestroy()
	{
		// Destroying the service flags the running download so its next progress callback reports
		// cancellation.
		this.cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents are queued here too after onStartCommand has acted on them, so they are
		// dropped without work.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		this.sourceUri = fromUri;
		// A missing timestamp is stored as 0, which lets any cancel request for this URI match.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		this.timestamp = timestamp;

		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing target file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null)
		{
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
		else
		{
			File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
			                           intent);
			// Cancellation takes precedence over a returned file; a null result means ERROR was
			// already broadcast, so nothing more is sent.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if (result != null)
			{
				broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
			}
		}
		// Reset after every request so a cancel aimed at this download cannot mark the next queued
		// one.
		this.cancelled = false;
		this.sourceUri = null;
		this.timestamp = 0;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (intent != null && (action = intent.getAction()) != null)
		{
			if (action.equals(ACTION_CANCEL))
			{
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// a cancel request older than the running download is ignored
				boolean current =
					(timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A null URI cancels whatever is running; otherwise the URI must be non-empty,
				// equal the running one, and be current. Example: a download started with
				// timestamp 100 ignores a cancel stamped 90 but honours one stamped 100, 120 or 0.
				if ((uri == null) || (uri.length() > 0 && uri.equals(this.sourceUri) && current))
				{
					this.cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					// stopSelf asks the service to stop; onDestroy then sets the same flags again.
					stopSelf();
				}
			}
		}
		// The cancel intent is still passed on, so it reaches onHandleIntent and is skipped there.
		return super.onStartCommand(intent, flags, startId);
	}


	private File downloadFile(String fromUri, String toPath, String acceptHeader,
		Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if (fromUri != null && toPath != null)
		{
			File targetPath = new File(toPath);
			// A directory target takes its file name from the URL, e.g. a directory /sdcard/Music
			// and a URL ending in song.mp3 give /sdcard/Music/song.mp3.
			if (targetPath.isDirectory())
			{
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName != null)
				{
					targetPath = new File(targetPath, fileName);
				}
				else
				{
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// With overwrite off, an existing file counts as done: no DOWNLOADING or PROGRESS
			// broadcast is sent, but onHandleIntent still reports DOWNLOADED.
			if (!overwrite && targetPath.exists())
				return targetPath;

			WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try
			{
				if (wifiLock != null)
				{
					// Not reference counted, so the single release in finally frees the lock; an
					// acquire failure is only logged and the download goes ahead without the lock.
					wifiLock.setReferenceCounted(false);
					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				String to = targetPath.getAbsolutePath();
				// DOWNLOADING is sent before any bytes move and carries the resolved absolute
				// path.
				broadcastDownloading(fromUri, to, intent);

				// Stored in the field before downloading so a concurrent cancel can reach it; the
				// intent copy keeps the request's extras for every progress broadcast.
				progressListener = new DownloadProgressListener(fromUri, new
					Intent(intent));
				Downloader.download(fromUri, targetPath, acceptHeader, unacceptableMimeTypes,
				                    progressListener);
				return targetPath;
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				// I/O failures become an ERROR broadcast and a null result, so onHandleIntent
				// sends no DOWNLOADED.
				broadcastError(fromUri, ioex.getMessage(), intent);
			}
			finally
			{
				// Released only if held, since acquiring may have failed.
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return null;
	}


	/**
	 * Each broadcast helper first copies all extras of the request, then overwrites the keys it
	 * sets, so receivers can match a broadcast to their request by their own extras.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastCancelled(String fromUri, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastError(String fromUri, String errorMessage, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * bytesTotal is whatever setTotalBytes last stored, or 0 if it was never called.
	 */
	private void broadcastProgress(String fromUri, long bytesTransferred, long bytesTotal,
		Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytesTransferred);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
		broadcastManager.sendBroadcast(broadcast);
	}


	private void broadcastDownloaded(String fromUri, String toPath, Intent intent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcast);
	}


	/**
	 * Bridges Downloader callbacks to broadcasts; its cancelled flag is set from the main thread
	 * by onStartCommand or onDestroy.
	 */
	final class DownloadProgressListener implements Downloader.DownloadListener2
	{
		private long totalBytes;
		volatile boolean cancelled;
		private String sourceUri;
		private Intent originalIntent;


		DownloadProgressListener(String fromUri, Intent intent)
		{
			this.sourceUri = fromUri;
			this.originalIntent = intent;
		}


		@Override
		public final boolean
		onProgress(long bytesTransferred)
		{
			if (!cancelled)
			{
				broadcastProgress(sourceUri, bytesTransferred, totalBytes, originalIntent);
			}
			// Hands the cancel flag back to Downloader on each callback; once it is set, progress
			// broadcasts stop.
			return cancelled;
		}


		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}


		/**
		 * Example: a 100 MB total gives 5,242,880 bytes; a 10 MB total gives 524,288, so the floor
		 * of 2,097,152 applies, as it does while totalBytes is still 0.
		 */
		@Override
		public final int getBufferSize()
		{
			// 5% of the total size, but at least 2 MB
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}
	}
}
