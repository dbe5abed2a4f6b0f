/*
 * Tests the Audio447107 playlist manager service, the playlist expander and file loader, the
 * stream status loader and the time formatter under Robolectric. Each manager request is an intent
 * that carries the playlist file name. It is passed straight to onHandleIntent on a freshly built
 * service, and the main looper is then idled so the local broadcasts reach the receiver registered
 * in setUp. The manager keeps a shared playlist and a status behind static calls, which the tests
 * set before requests and check afterwards. LocalHttpServer serves fixed feed, playlist and status
 * bodies on the loopback address.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio447107PlaylistManagerTest {
	/**
	 * Prefix of the manager's actions and broadcasts, joined with suffixes such as "action.LOAD"
	 * or "broadcast.ERROR"; E, the prefix of its extras, uses a different package path.
	 */
	private static final String M = "com.bramelio.lagump3letralirik.Audio447107.PlaylistManager.";
	private static final String E = "com.bramelio.lagump3letralirik.PlaylistManager.extra.";
	/**
	 * Playlist file name that every request carries; the expand test also checks that this file
	 * exists in the app's file directory.
	 */
	private static final String FILE = "Audio447107_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver gets, in arrival order; run returns the newest one.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		// Listens for the five manager broadcasts; the filter also holds the default category so
		// broadcasts sent with that category still match.
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(M + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// Removing the receiver stops this instance's list from collecting broadcasts once the
		// test ends.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Runs one request on a manager as the system starts it, and returns its broadcast. */
	private Intent run(Intent request) {
		// The service is built and created through Robolectric, but onHandleIntent runs on the
		// test thread, so the request finishes before idle() delivers its queued broadcasts;
		// get(size - 1) throws if none came.
		Robolectric.buildIntentService(Audio447107_PlaylistManager.class, request).create().get().onHandleIntent(request);
		shadowOf(Looper.getMainLooper()).idle();
		return received.get(received.size() - 1);
	}

	private Intent request(String action) {
		// Explicit intent to the manager class with the action under M and the FILENAME extra;
		// callers chain further extras onto it.
		return new Intent(M + "action." + action, null, app, Audio447107_PlaylistManager.class).putExtra(E + "FILENAME", FILE);
	}

	@Test
	public void saveThenLoadFreshOrStale() throws Exception {
		// Before any save the status is UNKNOWN, and a LOAD finds no file, so it answers
		// PLAYLIST_NOT_LOADED with status NOT_FOUND.
		assertEquals(PlaylistStatus.UNKNOWN, Audio447107_PlaylistManager.getStatus(app));
		Intent missing = run(request("LOAD"));
		assertEquals(M + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(E + "STATUS"));

		Playlist tones = AudioServiceTest.toneList(app);
		// SAVE writes whatever shared playlist is set here; afterwards the status is SAVED and the
		// saving flag is cleared.
		Audio447107_PlaylistManager.setSharedPlaylist(tones);
		assertEquals(M + "broadcast.PLAYLIST_SAVED", run(request("SAVE")).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio447107_PlaylistManager.getStatus(app));
		assertFalse(Audio447107_PlaylistManager.isSaving(app));

		// A LOAD right after the save is FRESH and yields a new object, equal in content to the
		// saved list, with playlist id "Audio447107/playlist_5".
		Intent loaded = run(request("LOAD"));
		assertEquals(M + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("Audio447107/playlist_5", loaded.getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio447107_PlaylistManager.getStatus(app));
		assertNotSame(tones, Audio447107_PlaylistManager.getSharedPlaylist());
		assertTrue(tones.isEqualTo(Audio447107_PlaylistManager.getSharedPlaylist()));

		// The 20 ms sleep makes the file older than the 5 ms max age, so that LOAD reports STALE;
		// with a max age of 0 the file still loads with PLAYLIST_LOADED.
		Thread.sleep(20);
		Intent stale = run(request("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 5L));
		assertEquals("STALE", stale.getStringExtra(E + "STATUS"));
		assertEquals(M + "broadcast.PLAYLIST_LOADED", run(request("LOAD").putExtra(E + "MAX_AGE_MILLISECS", 0L)).getAction());
	}

	@Test
	public void expandRebuildsTheListFromTheArraysSavesItAndHandsItToTheService() {
		// The service and the manager share an empty playlist that has the same name the arrays
		// expand into; with SAVE_AFTER_EXPANDING, the last two broadcasts are PLAYLIST_EXPANDED
		// and then PLAYLIST_SAVED.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		template.name = "Audio447107/playlist_5";
		Playlist empty = template.build();
		service.setPlaylist(empty);
		Audio447107_PlaylistManager.setSharedPlaylist(empty);

		run(request("EXPAND").putExtra(E + "FILES_RES_ID", R.array.Audio447107_track_files)
				.putExtra(E + "TITLES_RES_ID", R.array.Audio447107_track_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.Audio447107_track_descriptions)
				.putExtra(E + "TRACK_TYPES_RES_ID", R.array.Audio447107_track_types)
				.putExtra(E + "SAVE_AFTER_EXPANDING", true));
		assertEquals(M + "broadcast.PLAYLIST_EXPANDED", received.get(received.size() - 2).getAction());
		assertEquals(M + "broadcast.PLAYLIST_SAVED", received.get(received.size() - 1).getAction());
		// The expanded list holds the two tracks from the resource arrays and counts as the same
		// playlist as the empty template. It is also the same object the service now holds, and
		// the save wrote FILE.
		Playlist expanded = Audio447107_PlaylistManager.getSharedPlaylist();
		assertEquals(2, expanded.size());
		assertTrue(expanded.isSamePlaylist(empty));
		assertSame(expanded, service.getPlaylist());
		assertTrue(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		// CANCEL arrives through onStartCommand, as a system start would. It stays in effect on
		// this instance, so the later LOAD is answered with ERROR and CANCELLED_LOADING.
		Audio447107_PlaylistManager manager = Robolectric.buildIntentService(Audio447107_PlaylistManager.class).create().get();
		manager.onStartCommand(request("CANCEL"), 0, 1);
		manager.onHandleIntent(request("LOAD"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(M + "broadcast.ERROR", received.get(received.size() - 1).getAction());
		assertEquals("CANCELLED_LOADING", received.get(received.size() - 1).getStringExtra(E + "STATUS"));

		// An EXPAND on the same cancelled manager adds exactly one broadcast, so two arrive in
		// all, and it also sets the static status.
		Audio447107_PlaylistManager.setSharedPlaylist(AudioServiceTest.toneList(app));
		manager.onHandleIntent(request("EXPAND"));
		shadowOf(Looper.getMainLooper()).idle();
		// A cancelled EXPAND reports CANCELLED_EXPANDING once.
		assertEquals(2, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(E + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio447107_PlaylistManager.getStatus(app));
	}

	@Test
	public void expanderReplacesFeedsAndRemotePlaylistsByTheirTracks() throws Exception {
		// The feed has two items, only the first with a description; the m3u names its first entry
		// with an EXTINF title and leaves the second untitled.
		String rss = "<rss><channel><title>Show</title><item><title>Episode 1</title><description>First</description>"
				+ "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item></channel></rss>";
		String m3u = "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\nhttp://127.0.0.1/two\n";
		try (LocalHttpServer server = new LocalHttpServer()
				.serve("/feed.xml", 200, "application/rss+xml", rss.getBytes())
				.serve("/list.m3u", 200, "audio/x-mpegurl", m3u.getBytes())) {
			// The constructor takes the playlist id and name; the expander is pending until
			// addTracks and build run.
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio447107/playlist_5", "Tones");
			expander.author = "Someone";
			assertTrue(expander.isPending());
			// Parallel arrays give each entry's file, title, description and type. The tone stays
			// one track, the feed becomes its two episodes and the m3u its two entries, so 1 + 2 +
			// 2 = 5. The author set on the expander carries into the built playlist.
			Playlist built = expander.addTracks(new String[]{"tone_440.wav", server.url("/feed.xml"), server.url("/list.m3u")},
					new String[]{"A4 tone", "Podcast", "Radio"}, new String[]{"Tone", "", ""}, new String[]{"audio", "feed", "playlist"}).build();
			assertEquals(5, built.size());
			assertEquals("A4 tone", built.getItem(0).title);
			assertEquals("Episode 1", built.getItem(1).title);
			assertEquals("First", built.getItem(1).description);
			assertEquals("http://127.0.0.1/e2.mp3", built.getItem(2).uri);
			assertEquals("Radio One", built.getItem(3).title);
			assertEquals("http://127.0.0.1/two", built.getItem(4).uri);
			assertEquals("Someone", built.author);
			assertEquals("Audio447107/playlist_5", built.id);

			// A feed path the server was not given makes build return null, and so does a
			// cancelled expander.
			Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("x", "x");
			assertNull(failing.addTracks(new String[]{server.url("/missing.xml")}, new String[]{""}, new String[]{""}, new String[]{"feed"}).build());

			Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", "x");
			cancelled.cancel();
			assertTrue(cancelled.isCancelled());
			assertNull(cancelled.addTracks(new String[]{server.url("/feed.xml")}, new String[]{""}, new String[]{""}, new String[]{"feed"}).build());
		}
	}

	@Test
	public void playlistFileRoundTripWithItsTimestamp() throws Exception {
		// Index, modes, category and tags are set so that the round trip checks each of them, not
		// only the track list.
		Playlist tones = AudioServiceTest.toneList(app);
		tones.setCurrentIndex(1);
		tones.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		tones.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		tones.category = "Tests";
		tones.getItem(0).artist = "Band";
		tones.getItem(0).year = "2001";
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(tones).save(app, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.open(app, "round.json");
		// The stored timestamp lies between the moment before the save and now, so it is taken
		// when the file is written.
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		Playlist back = loader.toPlaylist(app);
		assertTrue(back.isEqualTo(tones));
		assertEquals(1, back.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, back.shuffleMode);
		assertEquals("Tests", back.category);
		assertEquals("audio", back.folder);
		assertEquals(tones.ownerClassName, back.ownerClassName);
		assertEquals("Band", back.getItem(0).artist);
		assertEquals("2001", back.getItem(0).year);
		assertEquals("One second at 660 Hz", back.getItem(1).description);

		// Invalid JSON makes open throw IOException and sets hasFailed. A missing file throws
		// FileNotFoundException, a subclass of IOException.
		try (OutputStream out = app.openFileOutput("broken.json", 0)) {
			out.write("{not json".getBytes());
		}
		Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
		try {
			broken.open(app, "broken.json");
			throw new AssertionError("a broken file must not open");
		} catch (IOException expected) {
			assertTrue(broken.hasFailed());
		}
		try {
			new Playlist.PlaylistLoader().open(app, "absent.json");
			throw new AssertionError("an absent file must not open");
		} catch (FileNotFoundException expected) {
			// the manager's NOT_FOUND
		}
	}

	@Test
	public void streamStatusIsParsedOrReportedAsFailed() throws Exception {
		// After the tags are stripped, the body is split into at most seven fields, so the title
		// "A, B and C" keeps its commas: 3 current, 1 status, 7 peak, 50 max, 2 unique, 64 kbps.
		try (LocalHttpServer good = new LocalHttpServer().serve("/7.html", 200, "text/html", "<html><body>3,1,7,50,2,64,A, B and C</body></html>".getBytes());
				LocalHttpServer bad = new LocalHttpServer().serve("/7.html", 200, "text/html", "<html>Not here</html>".getBytes())) {
			// The "/;stream" path is dropped because the loader resolves "/7.html" against the
			// host.
			Object[] result = load(good.url("/;stream"));
			TrackInfo info = (TrackInfo) result[0];
			assertEquals(3, info.currentListeners);
			assertEquals(1, info.status);
			assertEquals(7, info.peakListeners);
			assertEquals(50, info.maxListeners);
			assertEquals(2, info.uniqueListeners);
			assertEquals(64, info.bitrate);
			assertEquals("A, B and C", info.getTitle());
			// A successful read never calls onLoadFailed, so the failed url stays null.
			assertNull(result[1]);

			// "Not here" has no commas, so parse returns null and the loader reports -3 together
			// with the requested url, then the empty info.
			result = load(bad.url("/"));
			assertSame(TrackInfo.empty(), result[0]);
			assertEquals(-3, result[2]);
			assertEquals(bad.url("/"), result[1]);

			// A connection to port 1 on loopback is expected to be refused, which gives -1.
			result = load("http://127.0.0.1:1/");
			assertSame(TrackInfo.empty(), result[0]);
			assertEquals(-1, result[2]);
		}
	}

	/** Runs a loader and waits for its callbacks: info, failed url, failure code. */
	private static Object[] load(String url) throws InterruptedException {
		// onLoadFailed runs before onTrackInfoLoaded, so once result[0] is set, slots 1 and 2 are
		// final. Polling runs up to 500 times at 10 ms, about 5 s, and idles the main looper each
		// time because onPostExecute runs there.
		final Object[] result = new Object[3];
		new TrackInfoLoader(new TrackInfoLoader.LoadCallback() {
			@Override
			public void onTrackInfoLoaded(TrackInfo info) {
				result[0] = info;
			}

			@Override
			public void onLoadFailed(String failedUrl, int code) {
				result[1] = failedUrl;
				result[2] = code;
			}
		}).execute(url);
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return result;
	}

	@Test
	public void timeFormat() {
		// -5 clamps to 0. 59,999 ms truncates to 59 s, giving "0:59". 3,599,000 ms is the largest
		// value shown without hours. 3,605,000 ms = 3605 s = 1 h 0 min 5 s, giving "1:00:05".
		assertEquals("0:00", TimeFormat.format(-5));
		assertEquals("0:59", TimeFormat.format(59_999));
		assertEquals("1:01", TimeFormat.format(61_000));
		assertEquals("59:59", TimeFormat.format(3_599_000));
		assertEquals("1:00:05", TimeFormat.format(3_605_000));
	}
}
