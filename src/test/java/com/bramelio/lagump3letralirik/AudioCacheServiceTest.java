/*
 * Tests AudioCacheService together with the services it starts by intent (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) under Robolectric, against a local HTTP
 * server. The cache only records those starts. runStartedServices takes each recorded intent, runs
 * it synchronously on a new instance of the matching service and idles the main looper so local
 * broadcasts reach the receiver. Tests then read item state from the cache and the newest matching
 * broadcast from the received list. tearDown destroys every cache service created and registers
 * null for "audio_cache.dat", so the next startCache reads that index from its file.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix of the app's action and extra names.
	 */
	private static final String P = "com.bramelio.lagump3letralirik.";
	/**
	 * The content is never played; tests compare its bytes and its length.
	 */
	private static final byte[] SONG = "ID3 not really an mp3, but bytes all the same".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * Every cache controller created, so that tearDown can destroy each one, including restarted
	 * ones.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	private LocalHttpServer server;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// One audio reply, one HTML content type and one 404; the failure test expects error
		// messages that mention "text/html" and "404".
		server = new LocalHttpServer()
				.serve("/song.mp3", 200, "audio/mpeg", SONG)
				.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
				.serve("/gone.mp3", 404, "text/plain", "not here".getBytes());
		IntentFilter filter = new IntentFilter();
		// Covers the cache's own broadcasts plus the downloader's progress and cancel broadcasts;
		// the default category lets broadcasts sent with it still match.
		for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "LOADED", "SAVED", "ERROR"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		cache = startCache();
	}

	/**
	 * The index file is set before the started services run, so whatever setCurrentFile or create
	 * started works on "audio_cache.dat".
	 */
	private AudioCacheService startCache() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		controller.get().setCurrentFile("audio_cache.dat");
		runStartedServices();
		return controller.get();
	}

	/** The local broadcast manager outlives a test: its receivers go with the test. */
	@After
	public void tearDown() {
		server.close();
		for (ServiceController<AudioCacheService> controller : services) {
			controller.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/**
	 * Searches from the newest broadcast backwards and matches by suffix, so short names such as
	 * "DELETED" are enough; returns null when nothing matches.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().endsWith(action)) {
				return received.get(i);
			}
		}
		return null;
	}

	/** Runs the services the cache started, as the system would, and delivers their broadcasts. */
	private void runStartedServices() {
		// getNextStartedService is called on each round, so services started while another one
		// runs are picked up too; intents for other classes are skipped without running.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			String name = started.getComponent().getClassName();
			if (name.equals(FileDownloader.class.getName())) {
				Robolectric.buildIntentService(FileDownloader.class, started).create().get().onHandleIntent(started);
			} else if (name.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildIntentService(AudioCacheLoader.class, started).create().get().onHandleIntent(started);
			} else if (name.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildIntentService(AudioCacheSaver.class, started).create().get().onHandleIntent(started);
			} else if (name.equals(AudioCacheUpdater.class.getName())) {
				Robolectric.buildIntentService(AudioCacheUpdater.class, started).create().get().onHandleIntent(started);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * For work that ends off the main thread: polls up to 500 times at 10 ms, idling the looper
	 * each time, then asserts so that a timeout fails the test.
	 */
	private static void awaitMainLooper(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadEndToEnd() throws Exception {
		String url = server.url("/song.mp3");
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay-it"), PendingIntent.FLAG_IMMUTABLE);
		// download returns true and queues the item, and the service goes to the foreground before
		// any downloader has run.
		assertTrue(cache.download(url, false, true, autoplay));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
		assertNotNull(shadowOf(cache).getLastForegroundNotification());

		// After the run the item shows DOWNLOADING, progress equal to SONG.length and DOWNLOADED.
		// The file at TO_PATH holds SONG's bytes, the foreground has stopped, and the autoplay
		// pending intent was the first app broadcast.
		runStartedServices();
		assertNotNull(last("AudioCache.broadcast.DOWNLOADING"));
		assertEquals(SONG.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		String path = downloaded.getStringExtra(P + "extra.TO_PATH");
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertEquals(path, cache.getFilePath(url));
		assertEquals(path, cache.getCacheFilePath(cache.getFileName(url)));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals("autoplay-it", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Already there: nothing is fetched again.
		assertTrue(cache.queueDownload(url));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(last("ALREADY_IN_CACHE"));
		// A request for an item that is already cached leaves it READY rather than DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
	}

	@Test
	public void failedDownloadsBroadcastTheirMessage() {
		// A body served as text/html counts as a failure. ERROR carries the url and a message
		// naming the type, and the item is left in state ERROR and not cached.
		String page = server.url("/page.mp3");
		cache.queueDownload(page);
		runStartedServices();
		Intent error = last("AudioCache.broadcast.ERROR");
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
		assertFalse(cache.isCached(page));

		String gone = server.url("/gone.mp3");
		cache.queueDownload(gone);
		runStartedServices();
		// A 404 also ends the foreground state, so it is stopped after failures as well as after
		// success.
		assertTrue(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		// The handler sends half of a 2 × SONG body, then blocks for up to 5 s on cancelSent, so
		// the download is mid-transfer when the cancel arrives.
		final CountDownLatch firstHalfSent = new CountDownLatch(1);
		final CountDownLatch cancelSent = new CountDownLatch(1);
		server.handle("/long.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			OutputStream out = exchange.getResponseBody();
			out.write(SONG);
			out.flush();
			firstHalfSent.countDown();
			try {
				cancelSent.await(5, TimeUnit.SECONDS);
				out.write(SONG);
				out.close();
			} catch (InterruptedException | java.io.IOException e) {
				// the client went away
			}
		});
		String url = server.url("/long.mp3");
		cache.queueDownload(url);
		// The first started service is the downloader for this url; it runs on a worker thread
		// because onHandleIntent would block until the body ends.
		final Intent request = shadowOf(app).getNextStartedService();
		final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(request));
		worker.start();
		assertTrue(firstHalfSent.await(5, TimeUnit.SECONDS));
		// Gives the worker time to read the first half before the cancel.
		Thread.sleep(100);
		// cancelDownload only records an ACTION_CANCEL start. Passing it to onStartCommand of the
		// same instance reaches the download that is running, and cancelSent then lets the server
		// finish so the worker's read returns.
		cache.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.onStartCommand(cancel, 0, 2);
		cancelSent.countDown();
		worker.join(5000);
		awaitMainLooper(() -> last("FileDownloader.broadcast.CANCELLED") != null);

		// The extra wait lets late broadcasts arrive, so the counts below would catch duplicates:
		// exactly one CANCELLED, no ERROR for this url, no DOWNLOADED, and neither the file nor
		// its ".part" file left.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
		assertEquals(1, received.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count());
		assertEquals(0, received.stream().filter(i -> i.getAction().endsWith("AudioCache.broadcast.ERROR") && url.equals(i.getStringExtra(P + "extra.FILE"))).count());
		assertNull(last("AudioCache.broadcast.DOWNLOADED"));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertFalse(new File(cache.getFilePath(url) + ".part").exists());

		// The same downloader takes the next request as a new one.
		String song = server.url("/song.mp3");
		cache.queueDownload(song);
		Intent next;
		// Skips any other services that queueDownload started; the same downloader instance then
		// completes the new url, so a handled cancel does not affect later requests.
		do {
			next = shadowOf(app).getNextStartedService();
		} while (!next.getComponent().getClassName().equals(FileDownloader.class.getName()));
		downloader.onHandleIntent(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cache.isCached(song));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheFileAndTheMark() throws Exception {
		String url = server.url("/song.mp3");
		cache.queueDownload(url);
		runStartedServices();
		final String path = cache.getFilePath(url);
		// DELETED arrives later, off the test thread, so it is awaited before the file and the
		// mark are checked.
		assertTrue(cache.deleteItem(url));
		awaitMainLooper(() -> last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
		assertEquals(path, last("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void saveThenLoadAndMergeTheIndex() throws Exception {
		// A screen's own index file, written by another cache instance.
		AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		// The file path "/cache/b.mp3" is later read back as just the name "b.mp3".
		screenMap.setFilePath("https://example.com/b.mp3", "/cache/b.mp3");
		screenMap.setComplete("https://example.com/b.mp3", true);
		screenMap.setProgressState("https://example.com/b.mp3", 1500, CacheItem.CacheState.PAUSED);
		// The map is registered under the screen's file name so the saver, given that name, writes
		// it; it is unregistered afterwards, so only the file remains.
		AudioCacheService.registerCache("Audio447107_cache.dat", screenMap);
		Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
				.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "Audio447107_cache.dat"));
		AudioCacheService.registerCache("Audio447107_cache.dat", null);

		cache.setItemState("https://example.com/a.mp3", CacheItem.CacheState.STOPPED);
		// ACTION_SAVE_CACHE arrives through onStartCommand and saves the shared index, which
		// includes the STOPPED item.
		cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
		runStartedServices();
		assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// Merging broadcasts LOADED, and the screen's file is then deleted, so that is awaited.
		// The merged item keeps its complete flag, PAUSED state and progress 1500, and a.mp3 is
		// kept.
		cache.loadAndMerge("Audio447107_cache.dat");
		runStartedServices();
		assertEquals("Audio447107_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		final File screenFile = app.getFileStreamPath("Audio447107_cache.dat");
		awaitMainLooper(() -> !screenFile.exists());
		CacheItem merged = cache.getItem("https://example.com/b.mp3");
		assertTrue(merged.complete);
		assertEquals("b.mp3", merged.fileName);
		assertEquals(CacheItem.CacheState.PAUSED, merged.state);
		assertEquals(1500, merged.progress);
		assertTrue(cache.containsItem("https://example.com/a.mp3"));

		// A new service reads the saved shared index back.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The cache was unregistered, so the new service must read the STOPPED item back from
		// "audio_cache.dat".
		AudioCacheService restarted = startCache();
		assertEquals(CacheItem.CacheState.STOPPED, restarted.getItem("https://example.com/a.mp3").state);
	}

	@Test
	public void boundApiChangesItemsAndBroadcastsEachChange() {
		// The binder's serviceReference gives the service. An unknown key yields an item equal to
		// CacheItem.empty(), and containsItem stays false until a setter adds the key.
		AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) cache.onBind(new Intent())).serviceReference.get();
		String key = "https://example.com/c.mp3";
		assertFalse(bound.containsItem(key));
		assertEquals(CacheItem.empty(), bound.getItem(key));
		bound.setItemState(key, CacheItem.CacheState.PLAYING);
		shadowOf(Looper.getMainLooper()).idle();
		// Each state change broadcasts STATUS_CHANGE carrying the state's name and the key.
		assertEquals("PLAYING", last("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
		assertEquals(key, last("STATUS_CHANGE").getStringExtra(P + "extra.FILE"));
		bound.setItemProgress(key, 42000);
		bound.setItemComplete(key, true);
		assertTrue(bound.containsItem(key));
		assertTrue(bound.isCached(key));
		assertEquals(42000, bound.getItem(key).progress);
		// Once the complete flag is cleared, deleteItem returns false for the key.
		bound.setItemComplete(key, false);
		assertFalse(bound.deleteItem(key));
	}
}
