/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so each get or put makes its key the
 * most recent. Setters create missing entries through itemFor and report every change to
 * statusListener. Public accessors lock the map instance; merge locks the other map and then this
 * one separately. readFrom and writeTo load and replace the tab-separated index file, and
 * AudioCacheLoader reads one into a fresh map before registering it.
 */
package com.bramelio.lagump3letralirik;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The index of one cache file: a CacheItem per source URI (the key), the least recently used
 * dropped, with its file, once more than maxEntries are held. Saved as one line per entry: key,
 * file name, complete, state and progress, separated by tabs.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/**
	 * With maxEntries 0, any put makes size 1, which is more than 0, so the entry is removed again
	 * at once and this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	CacheLoader.StatusListener statusListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, DeleteListener listener) {
		deleteListener = listener;
		// The third argument, true, selects access order: the head of the map is the least
		// recently used entry.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Called after each insert. Example with maxEntries 2: a third new key makes size
				// 3, so the eldest entry is dropped and its file deleted.
				if (size() <= maxEntries) {
					return false;
				}
				// An entry without a file name has no file to delete, but it is still removed.
				String path = pathOf(eldest.getValue());
				if (path != null) {
					// The entry is removed whether or not the delete succeeded; the listener only
					// learns the result.
					boolean deleted = new File(path).delete();
					if (deleteListener != null) {
						deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * containsKey does not count as an access, so the key's place in the order is unchanged.
	 */
	public synchronized boolean containsItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * Callers hold the lock. Creating an entry here can evict the eldest one through
	 * removeEldestEntry.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Reports the item's state even when only complete, file name or progress changed.
	 */
	private void changed(String key, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStateChanged(key, item.state);
		}
	}

	public synchronized void setState(String key, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		item.state = state;
		changed(key, item);
	}

	/**
	 * A missing key reads as NONE without creating an entry.
	 */
	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized void setComplete(String key, boolean complete) {
		CacheItem item = itemFor(key);
		item.complete = complete;
		changed(key, item);
	}

	/** True when the key's file was downloaded completely. */
	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.complete;
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? pathOf(item) : null;
	}

	/**
	 * A null or empty file name means no file; a name is resolved against the current cache
	 * folder.
	 */
	private String pathOf(CacheItem item) {
		return item.fileName != null && !item.fileName.isEmpty() ? new File(getDirectory(), item.fileName).getAbsolutePath() : null;
	}

	/** A path in the cache folder that no file and no other entry uses, named after the URI. */
	public synchronized String createFilePath(String key) {
		// Example: a key ending in song.mp3 yields song.mp3; if taken, 1_song.mp3, then
		// 2_song.mp3, each built from the base name.
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.isEmpty()) {
			name = "audio";
		}
		String fileName = name;
		// The name counts as used only once setFilePath stores it for a key.
		for (int i = 1; new File(getDirectory(), fileName).exists() || isFileNameUsed(fileName); i++) {
			fileName = i + "_" + name;
		}
		return new File(getDirectory(), fileName).getAbsolutePath();
	}

	private boolean isFileNameUsed(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void setFilePath(String key, String path) {
		CacheItem item = itemFor(key);
		// Only the name is kept; pathOf rebuilds the full path from getDirectory().
		item.fileName = new File(path).getName();
		changed(key, item);
	}

	/**
	 * Needs AppContext.get() to have been set by the application's onCreate.
	 */
	public String getDirectory() {
		return new File(AppContext.get().getCacheDir(), "audio").getAbsolutePath();
	}

	/** The saved playback position (ms). */
	public synchronized void setProgress(String key, int progress) {
		CacheItem item = itemFor(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
		CacheItem item = itemFor(key);
		item.progress = progress;
		item.state = state;
		changed(key, item);
	}

	/**
	 * A missing key gives CacheItem.empty() and is not added.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : null;
	}

	/** Takes in the other map's entries; where both hold a key, the other's entry wins. */
	public void merge(AudioCacheMap other) {
		// The other map is copied under its own lock first, so the two locks are never held
		// together.
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll inserts through put, so merged keys become most recent and any overflow
			// evicts eldest entries and deletes their files.
			items.putAll(entries);
		}
	}

	synchronized void readFrom(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// Limit -1 keeps trailing empty fields. Example: key, empty, false, NONE, 0 gives
				// five fields, with an empty file name stored as null.
				String[] fields = line.split("\t", -1);
				CacheItem item = new CacheItem();
				item.fileName = fields[1].isEmpty() ? null : fields[1];
				// Any text other than true, in any case, reads as false.
				item.complete = Boolean.parseBoolean(fields[2]);
				// A short line, unknown state or bad number throws, and is rethrown below as an
				// IOException; entries read before it stay in the map.
				item.state = CacheItem.CacheState.valueOf(fields[3]);
				item.progress = Integer.parseInt(fields[4]);
				// Lines are put in file order, so the last line becomes most recent and lines past
				// maxEntries evict earlier ones.
				items.put(fields[0], item);
			}
		} catch (RuntimeException e) {
			throw new IOException("Bad cache file " + file.getName(), e);
		}
	}

	/** Writes a temporary file, then puts it in place of the file. */
	synchronized void writeTo(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		try (Writer writer = new FileWriter(temp)) {
			// Iteration runs least recent first, so readFrom rebuilds the same order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + (item.fileName != null ? item.fileName : "") + "\t" + item.complete + "\t" + item.state.name() + "\t" + item.progress + "\n");
			}
		}
		// Runs after try-with-resources has closed the writer; if the rename fails, an IOException
		// is thrown.
		if (!temp.renameTo(file)) {
			throw new IOException("Unable to write " + file.getName());
		}
	}
}
