/*
 * Drives SoundboardService through onStartCommand with intents whose action is the soundboard
 * prefix plus a command name, idling after each command so player callbacks finish. setUp
 * registers media info through AudioServiceTest, creates the service and gives it the two-track
 * tone playlist. The tests then read the playback state, the current item and the foreground
 * notification.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String ACTION = "com.bramelio.lagump3letralirik.soundboard.action.";

	private SoundboardService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		AudioServiceTest.registerMediaInfo();
		service = Robolectric.buildService(SoundboardService.class).create().get();
		playlist = AudioServiceTest.toneList(service);
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex) {
		// The track index extra is sent with every command, with -1 where no track is meant.
		service.onStartCommand(new Intent(ACTION + action).putExtra("com.bramelio.lagump3letralirik.extra.TRACK_INDEX", trackIndex), 0, 1);
		AudioServiceTest.idle();
	}

	@Test
	public void playPauseStopSkipAndRewind() {
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals("A4 tone (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());

		// PLAY of the playing clip starts it again from the beginning.
		service.seekTo(500);
		send("PLAY", 0);
		assertEquals(0, service.getCurrentPosition());
		assertTrue(service.isPlaying());

		send("PAUSE", -1);
		assertTrue(service.isPaused());
		send("SKIP", -1);
		assertEquals("tone_660.wav", service.getCurrentItem().uri);
		send("REWIND", -1);
		assertEquals("tone_440.wav", service.getCurrentItem().uri);
		send("STOP", -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void urlAndConditionalActions() {
		// A URL command carries the address as intent data and plays it as the current item, in
		// place of a playlist track.
		service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("https://example.com/clip.mp3")), 0, 1);
		AudioServiceTest.idle();
		assertTrue(service.isPlaying());
		assertEquals("https://example.com/clip.mp3", service.getCurrentItem().uri);

		// PLAY_IF_PAUSED does nothing while playing, so the URL item stays current; after a pause
		// the same command plays track 1.
		send("PLAY_IF_PAUSED", 1);
		assertEquals("https://example.com/clip.mp3", service.getCurrentItem().uri);
		send("PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		// A second PAUSE_IF_PLAYING while already paused leaves the service paused.
		send("PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		send("PLAY_IF_PAUSED", 1);
		assertTrue(service.isPlaying());
		assertEquals("tone_660.wav", service.getCurrentItem().uri);
	}

	@Test
	public void becomingNoisyPauses() {
		send("PLAY", 0);
		// The noisy broadcast goes to the application, so the service must hold a receiver for it
		// while playing.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		AudioServiceTest.idle();
		assertTrue(service.isPaused());
	}

	@Test
	public void stopAndAClipsEndLeaveTheForeground() {
		send("PLAY", 0);
		send("STOP", -1);
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());

		// A clip that ends stops there: the next one does not start.
		send("PLAY", 0);
		// Running the main looper for 2000 ms lets the clip reach its end; afterwards the service
		// is stopped and the first clip is still current.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(service.isStopped());
		assertEquals("tone_440.wav", service.getCurrentItem().uri);

		// ShadowMediaPlayer throws this IOException when the data source is set, so the URL
		// command must leave the service stopped, not playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://example.com/gone.mp3"), new IOException("gone"));
		service.onStartCommand(new Intent(ACTION + "URL", Uri.parse("https://example.com/gone.mp3")), 0, 1);
		AudioServiceTest.idle();
		assertTrue(service.isStopped());
		assertFalse(service.isPlaying());
	}
}
