/*
 * Describes one playlist entry. Its identity is a non-empty uri plus an equal title, and its
 * TrackType decides asset or uri access, caching, sharing and live handling. Items move between
 * components through writeToParcel and CREATOR, which write and read the same fields in the same
 * order.
 */
package com.mivorio.dev669496.app701547;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist. Parcelable only (not Serializable), so Intent.putExtra picks the
 * Parcelable overload.
 */
public class AudioItem implements Parcelable {

	/** The constant names are the values of the *_track_types arrays. */
	public enum TrackType {
		ASSET, FILE, STREAM, PLS, M3U;

		public boolean isLive() {
			return this == STREAM;
		}

		/** A playlist file whose streams are listed only after downloading it. */
		public boolean isPlaylist() {
			return this == PLS || this == M3U;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	/**
	 * artist, album and year start empty and are set after construction; they are parcelled after
	 * the four constructor fields.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	/** Stream URL, remote file URL, or asset path relative to the playlist folder. */
	public String uri;
	public String description;
	public TrackType streamType;

	public AudioItem(String uri, String title, String description, TrackType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/** An item with empty uri and title, which matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Identity is checked first, so two nulls or the same instance, EMPTY included, count as
		// the same; otherwise the result comes from isSameItem.
		return a == b || (a != null && a.isSameItem(b));
	}

	public boolean isSameItem(AudioItem other) {
		// An empty or null uri never matches, so EMPTY and items with no address match nothing;
		// titles are compared null-safely.
		return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public boolean isAsset() {
		return streamType == TrackType.ASSET;
	}

	/** A remote file that may be downloaded to the cache. */
	public boolean isCacheable() {
		return streamType == TrackType.FILE;
	}

	/** The uri is a network address worth showing in shared text. */
	public boolean hasShareableUrl() {
		return streamType == TrackType.FILE || streamType == TrackType.STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(streamType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
