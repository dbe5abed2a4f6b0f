package com.bramelio.lagump3letralirik;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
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
	public String description;
	public String category;
	public String author;
	public String extras;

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

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toString("UTF-8");
	}

	/** Called before a list is synced with the service; nothing to check yet. */
	public static void validate() {
	}

	/** True when any entry of the types array is a feed or a remote playlist to fetch. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		for (String type : context.getResources().getStringArray(typesResId)) {
			AudioItem.TrackType trackType = AudioItem.TrackType.parse(type);
			if (trackType == AudioItem.TrackType.FEED || trackType == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}
		return false;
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

	/**
	 * Reads and writes a list as JSON in the app's private files: a header with the save time,
	 * then the list. Another thread cancels a load by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		/** Save time (ms) of the list read by open(). */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void open(Context context, String fileName) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoadState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				json = new JSONObject(readAll(in));
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				fail();
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				fail();
				throw e;
			}
			if (!isCancelled()) {
				state = LoadState.LOADED;
			}
		}

		private void fail() {
			if (!isCancelled()) {
				state = LoadState.FAILED;
			}
		}

		public Playlist toPlaylist(Context context) throws IOException {
			try {
				JSONObject list = json.getJSONObject("playlist");
				Playlist result = new Playlist();
				result.id = list.optString("id", null);
				result.name = list.optString("name", null);
				result.source = PlaylistSource.valueOf(list.getString("source"));
				result.ownerClassName = list.optString("ownerClassName", null);
				result.folder = list.optString("folder", null);
				result.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
				result.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
				result.description = list.optString("description", null);
				result.category = list.optString("category", null);
				result.author = list.optString("author", null);
				result.extras = list.optString("extras", null);
				JSONArray items = list.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
							entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					result.items.add(item);
				}
				result.currentIndex = list.getInt("index");
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Bad playlist", e);
			}
		}

		/** Writes the list with the time of saving. */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject list = new JSONObject()
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("source", playlist.source.name())
						.put("ownerClassName", playlist.ownerClassName)
						.put("folder", playlist.folder)
						.put("index", playlist.currentIndex)
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("description", playlist.description)
						.put("category", playlist.category)
						.put("author", playlist.author)
						.put("extras", playlist.extras);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					items.put(new JSONObject()
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("type", item.type.name())
							.put("artist", item.artist)
							.put("album", item.album)
							.put("year", item.year));
				}
				list.put("items", items);
				out.write(new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", list).toString().getBytes("UTF-8"));
				state = LoadState.SAVED;
			} catch (JSONException | IOException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a list from a screen's entries on the manager's worker thread: plain entries become
	 * tracks, feed (RSS) and remote playlist (M3U) entries are fetched and replaced by their
	 * tracks. cancel() aborts the network work from another thread.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public String description;
		public String category;
		public String author;
		public String extras;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public void cancel() {
			synchronized (this) {
				state = State.CANCELLED;
			}
			HttpURLConnection running = connection;
			if (running != null) {
				running.disconnect();
			}
		}

		/** Moves to the given state unless the work was cancelled; false when it was. */
		private synchronized boolean advance(State next) {
			if (state == State.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!advance(State.RUNNING)) {
				return this;
			}
			try {
				for (int i = 0; i < files.length && !isCancelled(); i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(i < types.length ? types[i] : null);
					if (type == AudioItem.TrackType.FEED || type == AudioItem.TrackType.PLAYLIST) {
						String body = fetch(files[i]);
						if (type == AudioItem.TrackType.FEED) {
							addFeedItems(body);
						} else {
							addPlaylistItems(body);
						}
					} else {
						items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null, i < descriptions.length ? descriptions[i] : null, type));
					}
				}
				advance(State.DONE);
			} catch (IOException | XmlPullParserException e) {
				advance(State.FAILED);
			}
			return this;
		}

		private String fetch(String url) throws IOException {
			connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				try (InputStream in = connection.getInputStream()) {
					return readAll(in);
				}
			} finally {
				connection.disconnect();
				connection = null;
			}
		}

		/** RSS: each item's enclosure URL with the item's title and description. */
		private void addFeedItems(String rss) throws XmlPullParserException, IOException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(rss));
			String title = null;
			String text = null;
			String url = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
					title = null;
					text = null;
					url = null;
				} else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag)) {
					url = parser.getAttributeValue(null, "url");
				} else if (event == XmlPullParser.START_TAG && "title".equals(tag)) {
					title = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && "description".equals(tag)) {
					text = parser.nextText();
				} else if (event == XmlPullParser.END_TAG && "item".equals(tag) && url != null) {
					items.add(new AudioItem(url, title, text, AudioItem.TrackType.AUDIO));
				}
			}
		}

		/** M3U: every line that is not a comment is a track; #EXTINF gives the next one its title. */
		private void addPlaylistItems(String m3u) {
			String title = null;
			for (String line : m3u.split("\\r?\\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					items.add(new AudioItem(line, title, null, AudioItem.TrackType.AUDIO));
					title = null;
				}
			}
		}

		/** The list, or null when a fetch failed or the work was cancelled. */
		public Playlist build() {
			if (state != State.DONE) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.folder = ASSET_FOLDER;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.extras = extras;
			playlist.items.addAll(items);
			return playlist;
		}
	}
}
