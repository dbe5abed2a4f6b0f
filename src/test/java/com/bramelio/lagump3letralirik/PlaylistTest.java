/*
 * Tests Playlist and AudioItem on the two-track list from AudioServiceTest.toneList. The tests
 * cover how the resource arrays become items, how next and previous move the current index under
 * each repeat mode and under shuffle, how lists and items are compared, and how an item survives a
 * Parcel round trip. JUnit builds a new test instance for each test, so every test starts from a
 * fresh playlist and mode changes made in one test do not reach another.
 */
package com.bramelio.lagump3letralirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Playlist playlist = AudioServiceTest.toneList(RuntimeEnvironment.getApplication());

	@Test
	public void fromResourcesReadsTheFourParallelArrays() {
		assertEquals(2, playlist.size());
		assertEquals("Audio447107/playlist_5", playlist.id);
		assertEquals("audio", playlist.folder);
		AudioItem second = playlist.getItem(1);
		assertEquals("tone_660.wav", second.uri);
		assertEquals("E5 tone", second.title);
		assertEquals("One second at 660 Hz", second.description);
		assertEquals(AudioItem.TrackType.AUDIO, second.type);
		assertTrue(second.isAsset());
		// An index past the end returns null instead of throwing, and a new list has no current
		// track, so its index is -1.
		assertNull(playlist.getItem(2));
		assertEquals(-1, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals("repeat off ends after the last track", -1, playlist.getCurrentIndex());

		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("a skip wraps", 0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals("back from the first is the last", 1, playlist.getCurrentIndex());

		// ONE_TRACK stays on index 1 when a track completes, but a manual skip still advances from
		// 1 to 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(1, playlist.getCurrentIndex());
		playlist.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		// ALL_TRACKS also wraps when the last track completes: 1 goes to 0.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndVisitsEveryTrack() {
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// Shuffling keeps index 1 current. Stepping size() times then visits both tracks, and with
		// repeat off the list ends at -1.
		playlist.shuffle();
		assertEquals(1, playlist.getCurrentIndex());
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < playlist.size(); i++) {
			visited.add(playlist.getCurrentIndex());
			playlist.next(Playlist.AdvanceReason.COMPLETED);
		}
		assertEquals(2, visited.size());
		assertEquals(-1, playlist.getCurrentIndex());

		Playlist copy = AudioServiceTest.toneList(RuntimeEnvironment.getApplication());
		// Two freshly built lists have the same order, and a shuffled list still matches its own
		// order.
		assertTrue(copy.hasSameOrder(AudioServiceTest.toneList(RuntimeEnvironment.getApplication())));
		assertTrue(playlist.hasSameOrder(playlist));
	}

	@Test
	public void identityTests() {
		Playlist copy = AudioServiceTest.toneList(RuntimeEnvironment.getApplication());
		// Separately built lists with equal content count as the same playlist and as equal;
		// changing only id breaks isEqualTo.
		assertTrue(playlist.isSamePlaylist(copy));
		assertFalse(playlist.isSamePlaylist(null));
		assertTrue(playlist.isEqualTo((Object) copy));
		copy.id = "other";
		assertFalse(playlist.isEqualTo((Object) copy));
		assertEquals(1, playlist.indexOfUri("tone_660.wav"));
		assertEquals(1, playlist.indexOf(playlist.getItem(1)));
		// indexOf matches only this list's own item objects, so the equal item taken from the copy
		// gives -1.
		assertEquals(-1, playlist.indexOf(copy.getItem(1)));

		AudioItem item = playlist.getItem(0);
		assertTrue(AudioItem.areSame(item, copy.getItem(0)));
		assertFalse(AudioItem.areSame(null, item));
		// Two empty items are not treated as the same item.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
	}

	@Test
	public void itemKindsAndParcelRoundTrip() {
		// parse turns the text live_stream into LIVE_STREAM. A live stream counts as a URL but is
		// not downloadable.
		AudioItem live = new AudioItem("https://radio.example.com/stream", "Radio", "Live", AudioItem.TrackType.parse("live_stream"));
		assertTrue(live.isUrl());
		assertTrue(live.type.isLiveStream());
		assertFalse(live.isDownloadable());
		assertFalse(live.isAsset());
		// The upper-case HTTPS scheme still makes the item downloadable, while a plain file path
		// is not an asset.
		AudioItem remote = new AudioItem("HTTPS://example.com/a.mp3", "A", null, AudioItem.TrackType.AUDIO);
		assertTrue(remote.isDownloadable());
		assertFalse(new AudioItem("/sdcard/a.mp3", "A", null, AudioItem.TrackType.AUDIO).isAsset());

		live.artist = "Band";
		live.album = "Album";
		live.year = "1999";
		// setDataPosition(0) rewinds the parcel so that CREATOR reads from where writeToParcel
		// began.
		Parcel parcel = Parcel.obtain();
		live.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals("https://radio.example.com/stream", back.uri);
		assertEquals("Radio", back.title);
		assertEquals("Live", back.description);
		assertEquals("Band", back.artist);
		assertEquals("Album", back.album);
		assertEquals("1999", back.year);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, back.type);
	}
}
