/*
 * Robolectric tests for AudioService on its own: the service is created directly, given the tone
 * playlist and driven by start intents built from its own action getters. A local receiver records
 * each broadcast by its action suffix, records STATE_CHANGED by its state extra instead, and keeps
 * the last ERROR and POSITION_CHANGED intents for their extras. Every media source reports a
 * length of 1000 ms, so idling the main looper for 1100 ms plays a track to its end.
 * registerMediaInfo and toneList are shared with AudioScreenTest.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Common prefix of the service's broadcast actions, extras and start actions.
	 */
	static final String P = "com.bramelio.lagump3letralirik.";

	private final List<String> received = new ArrayList<>();
	private Intent lastError;
	private Intent lastPosition;
	private AudioService service;
	private Playlist playlist;

	/** Every track the tests play lasts one second and is ready at once. */
	static void registerMediaInfo() {
		// The provider ignores its source, so assets and URLs all get the same length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	static Playlist toneList(Context context) {
		// Name and owner are set before fromResources, which reads four parallel arrays: files,
		// titles, descriptions and types.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.name = "Audio447107/playlist_5";
		builder.ownerClassName = "com.bramelio.lagump3letralirik.Audio447107";
		return builder.fromResources(context, R.array.Audio447107_track_files, R.array.Audio447107_track_titles,
				R.array.Audio447107_track_descriptions, R.array.Audio447107_track_types).build();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		registerMediaInfo();
		Application app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// Registered before the service is created, so broadcasts sent while it starts are
		// recorded too.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = toneList(app);
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// E.g. P + "broadcast.TRACK_CHANGED" is recorded as "TRACK_CHANGED".
			String name = intent.getAction().substring((P + "broadcast.").length());
			if (name.equals("STATE_CHANGED")) {
				// State broadcasts are recorded by their state name, such as "Preparing" or
				// "Playing".
				name = intent.getStringExtra(P + "extra.STATE");
			} else if (name.equals("ERROR")) {
				lastError = intent;
			} else if (name.equals("POSITION_CHANGED")) {
				lastPosition = intent;
			}
			received.add(name);
		}
	};

	private void command(String action, int trackIndex) {
		// A track index of -1 is passed where the command needs none; idling runs the posted work
		// and broadcasts before the caller asserts.
		service.onStartCommand(new Intent(action, null, service, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex), 0, 1);
		idle();
	}

	@Test
	public void playsPausesSkipsAndRewindsThroughIntents() {
		command(service.getPlayAction(), 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("A4 tone", service.getNowPlayingText());
		// containsAll ignores order and repeats of the recorded names.
		assertTrue(received.containsAll(List.of("NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "Preparing", "Playing")));
		assertEquals(1000, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		command(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A skip while paused loads the next track and stays paused.
		command(service.getSkipAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("tone_660.wav", service.getCurrentItem().uri);
		assertTrue(service.isPaused());
		assertTrue(service.hasTrack());

		command(service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		command(service.getRewindAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("A4 tone", service.getNowPlayingText());

		command(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After stop the service reports position -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void boundClientSeesTheServiceAndSeeks() {
		ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"));
		AudioService bound = (AudioService) binder.serviceReference.get();
		// The binder's reference leads back to the created service itself.
		assertSame(service, bound);
		bound.startPosition = 0;
		bound.setAutoResume(false);
		command(bound.getPlayAction(), 1);
		bound.seekTo(400);
		idle();
		// The position broadcast carries the requested seek target.
		assertEquals(400, lastPosition.getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertTrue(bound.getCurrentPosition() >= 400);
	}

	@Test
	public void completionMovesOnByTheRepeatMode() {
		command(service.getPlayAction(), 0);
		// 1100 ms passes the 1000 ms end, so the completion moves from track 0 to 1 and keeps
		// playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Repeat off: the end of the last track stops playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Track 1 with ONE_TRACK: its end replays index 1.
		command(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of the last track wraps to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void unplayableTrackStopsAndBroadcastsError() {
		// No media info and an IOException for this address make the player fail to take the
		// source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("https://example.com/missing.mp3"), new java.io.IOException("gone"));
		service.onStartCommand(new Intent(P + "audio.action.URL", android.net.Uri.parse("https://example.com/missing.mp3"), service, AudioService.class), 0, 1);
		idle();
		assertTrue(service.isStopped());
		assertEquals("Unable to play https://example.com/missing.mp3", lastError.getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void listOfAnotherIdIsLoadedThenHandedOverAndPlayed() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent load = new Intent("load-it");
		// The play request names a playlist id other than the loaded one, a title and a
		// PendingIntent for loading that list.
		Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audio447107/playlist_other")
				.putExtra(P + "extra.TITLE", "Second")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getBroadcast(app, 0, load, android.app.PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		idle();
		assertEquals("Second", service.getNowPlayingText());
		// The service shows the requested title at once and sends the load broadcast before the
		// list exists.
		assertEquals("load-it", shadowOf((Application) app).getBroadcastIntents().get(0).getAction());

		Playlist other = toneList(app);
		other.id = "Audio447107/playlist_other";
		// A list arriving with the requested id replaces the current one and plays the requested
		// index 1.
		AudioService.onPlaylistLoaded(other);
		idle();
		assertSame(other, service.getPlaylist());
		assertEquals(1, other.getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
