package com.bramelio.lagump3letralirik;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset under the playlist's folder, a file path or an http(s) URL.
 */
public class AudioItem implements Parcelable {
	/** The kind of entry, as the *_track_types arrays name it (lower case). */
	public enum TrackType {
		AUDIO, LIVE_STREAM, FEED, PLAYLIST;

		/** An endless radio stream: no duration, no download. */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static TrackType parse(String name) {
			return name == null || name.isEmpty() ? AUDIO : valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isUrl() {
		String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return uri != null && !isUrl() && !uri.startsWith("/") && !uri.startsWith("file:");
	}

	/** The asset's path: its uri inside the playlist's folder (null or empty: the assets root). */
	String assetPath(String folder) {
		return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
	}

	public boolean isDownloadable() {
		return isUrl() && !type.isLiveStream();
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
