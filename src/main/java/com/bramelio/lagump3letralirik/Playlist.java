package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, repeat and shuffle modes, and the identity the
 * screens, managers and AudioService compare it by.
 */
public class Playlist {
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistSource { AUTOMATIC }

	/** Why the list moves on: a user's skip, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The assets folder that holds the tracks of every list. */
	static final String ASSET_FOLDER = "audio";

	public String id;
	public String name;
	public String folder;
	public String ownerClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private List<Integer> shuffleOrder;
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves back in play order; before the first track comes the last. */
	public void previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return;
		}
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
	}

	/**
	 * Moves on in play order. A completed track repeats under ONE_TRACK; past the last track the
	 * list starts again under ALL_TRACKS or on a user's skip, and otherwise ends (index -1).
	 */
	public void next(AdvanceReason reason) {
		List<Integer> order = playOrder();
		if (order.isEmpty() || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
			return;
		}
		int position = order.indexOf(currentIndex) + 1;
		if (position < order.size()) {
			currentIndex = order.get(position);
		} else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = order.get(0);
		} else {
			currentIndex = -1;
		}
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same object, or the same list: same id and the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && playOrder().equals(other.playOrder());
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** Builds a list from the four parallel string arrays of a screen, one track per entry. */
	public static class PlaylistBuilder {
		public String name;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesResId);
			List<String> titles = Arrays.asList(resources.getStringArray(titlesResId));
			List<String> descriptions = Arrays.asList(resources.getStringArray(descriptionsResId));
			List<String> types = Arrays.asList(resources.getStringArray(typesResId));
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.parse(entry(types, i))));
			}
			return this;
		}

		private static String entry(List<String> entries, int index) {
			return index < entries.size() ? entries.get(index) : null;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = name;
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.folder = ASSET_FOLDER;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
