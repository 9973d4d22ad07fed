/*
 * Holds an ordered list of AudioItem entries with a current index and play-order settings, plus
 * two nested helpers. PlaylistExpander either fills items from four parallel string-array
 * resources or, on a worker thread, downloads PLS and M3U entries and replaces each with the
 * streams it lists; build then copies the items and settings into a new Playlist. PlaylistLoader
 * writes a Playlist as JSON to the app's files directory and reads it back. Both helpers keep a
 * volatile state that the main thread sets to CANCELLED, and the worker checks it between items,
 * so a cancel takes effect at the next item rather than at once.
 */
package com.mivorio.dev669496.app701547;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of stations. The same instance is shared by the activity and the playback
 * service; the playlist managers build it (PlaylistExpander) and store it (PlaylistLoader).
 */
public class Playlist {

	public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum AdvanceReason { MANUAL, COMPLETED }

	public String id;
	public String name;
	/** Asset folder: the part of the id before its last '/'. */
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String category;
	public String cacheDir;
	public String mimeType;
	public String baseName;
	public String playlistTag;
	public String activityClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * Set once by the constructor; build passes a copy of the expander's list, so later changes to
	 * the expander do not reach a built Playlist.
	 */
	private final List<AudioItem> items;
	/**
	 * setCurrentIndex does no range check, but getItem and getCurrentItem turn any out-of-range
	 * index into null.
	 */
	private int currentIndex = -1;
	/**
	 * Used only by shuffle in advance.
	 */
	private final Random random = new Random();

	Playlist(List<AudioItem> items) {
		this.items = items;
	}

	/** True if any entry of the types array is a PLS or M3U file, which needs the manager. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// The loop runs to files.length but reads types[i], so types must be at least as long as
		// files; TrackType.valueOf throws IllegalArgumentException for a name that is not a
		// constant.
		final String[] types = context.getResources().getStringArray(typesRes);
		final String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.TrackType.valueOf(types[i]).isPlaylist()) {
				return true;
			}
		}
		return false;
	}

	public static boolean isLoggingEnabled() {
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Returns null for an invalid index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** -1 when no item is selected. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		// Compares with AudioItem.isSameItem rather than equals and returns the first match.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
			// uri is null.
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean canPlay(int index) {
		final AudioItem item = getItem(index);
		// An item with a null or empty uri stays in the list but is never playable.
		return item != null && !TextUtils.isEmpty(item.uri);
	}

	/** The uri at the index (the cache key), "" if the index is invalid. */
	public String getUriAt(int index) {
		final AudioItem item = getItem(index);
		// This can also return null, when the item itself has a null uri.
		return item != null ? item.uri : "";
	}

	/** Steps back one item; before the first, wraps to the last only when repeating all tracks. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// Example with 3 items: index 2 goes to 1; index 0 goes to 2 when repeating all tracks and
		// otherwise stays 0. An index of -1 also lands on the last item or on 0.
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.size() - 1;
		} else {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the next item for the play order and repeat mode. Returns false, leaving the index
	 * alone, at the end of a sequential list that does not repeat.
	 */
	public boolean advance(AdvanceReason reason) {
		final int size = items.size();
		if (size == 0) {
			return false;
		}
		// Repeat-one replays only on natural completion: a MANUAL advance still moves on, and with
		// no valid current index it falls through so that a real item is chosen.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED
				&& isValidIndex(currentIndex)) {
			return true;
		}
		// Draws until the result differs from the current index, so no track plays twice in a row;
		// shuffle never reaches an end, whatever the repeat mode. With one item it uses the
		// sequential path below.
		if (order == PlaybackOrder.SHUFFLE && size > 1) {
			int next;
			do {
				next = random.nextInt(size);
			} while (next == currentIndex);
			currentIndex = next;
			return true;
		}
		// From -1 this gives 0, the first item. Example with 3 items at index 2: next is 3, which
		// wraps to 0 under ALL_TRACKS and otherwise returns false with the index still 2.
		int next = currentIndex + 1;
		if (next >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** Describes the same list (same id); false for null. */
	public boolean matches(Playlist other) {
		// Two playlists whose ids are both null also match.
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * An identity check, unlike matches, which compares ids.
	 */
	public boolean isSameObject(Object other) {
		return this == other;
	}

	/**
	 * Builds a Playlist from the screens' four parallel arrays (the builder), or downloads the PLS
	 * and M3U entries of those arrays and lists their streams (the expander, run by the managers on
	 * their worker thread and cancellable from the main thread).
	 */
	public static class PlaylistExpander {
		private static final int CONNECT_TIMEOUT_MS = 10000;
		private static final int READ_TIMEOUT_MS = 15000;

		/** Becomes the id; the part before its last '/' is the folder, the part after it the name. */
		public String path;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String category;
		public String cacheDir;
		public String mimeType;
		public String baseName;
		public String playlistTag;

		private final String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Written by expand on the worker and by cancel on the main thread; volatile, so each side
		 * sees the other's writes. It goes from PENDING to RUNNING to DONE, or to CANCELLED.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** Builder for a screen's list. */
		public PlaylistExpander(Context context) {
			// Starts with null id and name, so build gives a null id, folder and name unless path
			// is set first.
			this(null, null);
		}

		/** Expander for the list with this id and name. */
		public PlaylistExpander(String id, String name) {
			this.path = id;
			this.name = name;
		}

		/** Adds one item per index of the four parallel arrays. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions,
				int types) {
			final String[] fileArray = context.getResources().getStringArray(files);
			final String[] titleArray = context.getResources().getStringArray(titles);
			final String[] descriptionArray = context.getResources().getStringArray(descriptions);
			final String[] typeArray = context.getResources().getStringArray(types);
			// The other three arrays must be at least as long as the files array, or the read
			// throws ArrayIndexOutOfBoundsException; an unknown type name throws
			// IllegalArgumentException.
			for (int i = 0; i < fileArray.length; i++) {
				items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i],
						AudioItem.TrackType.valueOf(typeArray[i])));
			}
			// The state stays PENDING, so build returns the playlist even when no item was added.
			return this;
		}

		/**
		 * Runs on a worker thread. PLS and M3U entries are downloaded and give one STREAM item per
		 * listed address; an entry that cannot be fetched is skipped. Other entries are kept as
		 * they are.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// A cancel before start leaves the state CANCELLED, so build returns null.
			if (isCancelled()) {
				return this;
			}
			state = PlaylistLoader.LoaderState.RUNNING;
			// The cancel flag is read once per entry, so a cancel during a download takes effect
			// only after that download returns or times out (up to 10 s to connect plus 15 s per
			// read).
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				final AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
				if (!type.isPlaylist()) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					continue;
				}
				final String body;
				try {
					// Any IOException, including a non-200 answer or a timeout, drops the whole
					// entry; the other entries still load.
					body = download(files[i]);
				} catch (IOException e) {
					continue;
				}
				// Every playlist-type entry that is not PLS is parsed as M3U.
				final Map<Integer, String[]> entries = type == AudioItem.TrackType.PLS
						? parsePls(body) : parseM3u(body);
				for (String[] entry : entries.values()) {
					if (TextUtils.isEmpty(entry[0])) {
						continue; // a TitleN without its FileN
					}
					// A stream without its own title takes the resource title: a PLS with File1
					// but no Title1 gets titles[i]. The resource description is copied to every
					// stream.
					final String title = TextUtils.isEmpty(entry[1]) ? titles[i] : entry[1];
					items.add(new AudioItem(entry[0], title, descriptions[i],
							AudioItem.TrackType.STREAM));
				}
			}
			// DONE is set only if no cancel came in; build treats any state other than PENDING or
			// DONE as failure.
			if (!isCancelled()) {
				state = PlaylistLoader.LoaderState.DONE;
			}
			return this;
		}

		/**
		 * The built list, current index -1. After expand: null if it was cancelled or produced no
		 * item.
		 */
		public Playlist build() {
			// PENDING (builder use) always builds, and DONE builds when it has at least one item;
			// RUNNING, CANCELLED and an empty DONE give null. An expand in which every download
			// failed therefore returns null.
			if (state != PlaylistLoader.LoaderState.PENDING
					&& (state != PlaylistLoader.LoaderState.DONE || items.isEmpty())) {
				return null;
			}
			// The copy keeps a later expand on this expander from changing playlists already
			// built.
			final Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = path;
			// Example: path "radio/jazz" gives folder "radio" and, with no explicit name, name
			// "jazz"; a path without '/' gives folder null and the whole path as the name.
			final int slash = path != null ? path.lastIndexOf('/') : -1;
			playlist.folder = slash >= 0 ? path.substring(0, slash) : null;
			playlist.name = name != null ? name : (path != null ? path.substring(slash + 1) : null);
			playlist.source = source;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.cacheDir = cacheDir;
			playlist.mimeType = mimeType;
			playlist.baseName = baseName;
			playlist.playlistTag = playlistTag;
			return playlist;
		}

		/** Called from the main thread while expand runs. */
		public void cancel() {
			// No thread is interrupted; expand notices the flag at its next per-entry check.
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		private static String download(String address) throws IOException {
			// Unlike DownloadHelper.openConnection, this relies on HttpURLConnection's own
			// redirect following, which does not switch between http and https.
			final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			try {
				// Only 200 is accepted; any other code, other 2xx answers included, becomes an
				// IOException, which expand treats as a skipped entry.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode()); //$NON-NLS-1$
				}
				// The body is decoded as UTF-8 whatever charset the server declares.
				return readAll(connection.getInputStream());
			} finally {
				connection.disconnect();
			}
		}

		/** PLS: FileN=address, TitleN=title; entries in the order of N. */
		private static Map<Integer, String[]> parsePls(String body) {
			// A TreeMap keyed by N keeps entries in numeric order, so File10 comes after File2. It
			// also merges a FileN and a TitleN, in either order, into one pair of address and
			// title.
			final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			for (String line : body.split("\r?\n")) { //$NON-NLS-1$
				// Keys are matched on a lowercased copy, so FILE1 and file1 both count; the value
				// is cut from the original trimmed line at the same position, so it keeps its
				// case.
				final String lower = line.trim().toLowerCase(Locale.US);
				final int equals = lower.indexOf('=');
				final boolean isFile = lower.startsWith("file"); //$NON-NLS-1$
				// Lines such as [playlist], NumberOfEntries or Version fail this test and are
				// skipped.
				if (equals < 0 || !(isFile || lower.startsWith("title"))) { //$NON-NLS-1$
					continue;
				}
				final int number;
				try {
					// The number sits between the key word and '=': "file3=x" gives 3, while
					// "filename=x" and "File=x" fail to parse and are skipped.
					number = Integer.parseInt(lower.substring(isFile ? 4 : 5, equals));
				} catch (NumberFormatException e) {
					continue;
				}
				String[] entry = entries.get(number);
				if (entry == null) {
					entry = new String[2];
					entries.put(number, entry);
				}
				// A repeated FileN or TitleN overwrites the earlier value.
				entry[isFile ? 0 : 1] = line.trim().substring(equals + 1).trim();
			}
			return entries;
		}

		/** M3U: every line not starting with '#'; the title from the #EXTINF line before it. */
		private static Map<Integer, String[]> parseM3u(String body) {
			// The keys are 0, 1, 2 and so on in file order, so the map keeps the addresses in the
			// order they were read.
			final Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			String title = null;
			for (String line : body.split("\r?\n")) { //$NON-NLS-1$
				line = line.trim();
				if (line.startsWith("#EXTINF:")) { //$NON-NLS-1$
					final int comma = line.indexOf(',');
					// The title is the text after the first comma: "#EXTINF:-1,Station One" gives
					// "Station One". An #EXTINF line without a comma clears the pending title.
					title = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) { //$NON-NLS-1$
					entries.put(entries.size(), new String[] { line, title });
					// A title applies only to the next address, so an address without its own
					// #EXTINF gets null here and later the resource title.
					title = null;
				}
			}
			return entries;
		}
	}

	/**
	 * Reads or writes a Playlist as JSON in app-private storage, with the time it was saved.
	 * Cancelled from the main thread by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from the main thread; load and save read it between items.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved (epoch ms). */
		public long timestamp;
		/**
		 * The playlist to write, or after a load the one read; toPlaylist hands it out only in
		 * DONE.
		 */
		private Playlist playlist;

		/** Reader. */
		public PlaylistLoader() {
		}

		/** Writer of this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A malformed file sets FAILED;
		 * a cancel stops the reading at the next item.
		 */
		public void load(Context context, String file) throws IOException {
			// openFileInput runs before the state changes, so a missing file throws while the
			// state is still PENDING.
			final FileInputStream in = context.openFileInput(file);
			state = LoaderState.RUNNING;
			final String text;
			try {
				// readAll closes the stream in every case.
				text = readAll(in);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				final JSONObject json = new JSONObject(text);
				// timestamp, items, each item's streamType, and the top-level source, order,
				// repeatMode and currentIndex are required. A missing one throws JSONException,
				// which sets FAILED instead of propagating.
				timestamp = json.getLong("timestamp"); //$NON-NLS-1$
				final JSONArray array = json.getJSONArray("items"); //$NON-NLS-1$
				final List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					// A cancel returns with the state CANCELLED and playlist unchanged, so
					// toPlaylist gives null.
					if (isCancelled()) {
						return;
					}
					final JSONObject o = array.getJSONObject(i);
					// With a null fallback, optString returns null for an absent key.
					final AudioItem item = new AudioItem(o.optString("uri", null), //$NON-NLS-1$
							o.optString("title", null), o.optString("description", null), //$NON-NLS-1$ //$NON-NLS-2$
							AudioItem.TrackType.valueOf(o.getString("streamType"))); //$NON-NLS-1$
					item.artist = o.optString("artist", null); //$NON-NLS-1$
					item.album = o.optString("album", null); //$NON-NLS-1$
					item.year = o.optString("year", null); //$NON-NLS-1$
					items.add(item);
				}
				final Playlist loaded = new Playlist(items);
				loaded.id = json.optString("id", null); //$NON-NLS-1$
				loaded.name = json.optString("name", null); //$NON-NLS-1$
				loaded.folder = json.optString("folder", null); //$NON-NLS-1$
				loaded.description = json.optString("description", null); //$NON-NLS-1$
				loaded.author = json.optString("author", null); //$NON-NLS-1$
				loaded.imageUrl = json.optString("imageUrl", null); //$NON-NLS-1$
				loaded.link = json.optString("link", null); //$NON-NLS-1$
				loaded.category = json.optString("category", null); //$NON-NLS-1$
				loaded.cacheDir = json.optString("cacheDir", null); //$NON-NLS-1$
				loaded.mimeType = json.optString("mimeType", null); //$NON-NLS-1$
				loaded.baseName = json.optString("baseName", null); //$NON-NLS-1$
				loaded.playlistTag = json.optString("playlistTag", null); //$NON-NLS-1$
				loaded.activityClassName = json.optString("activityClassName", null); //$NON-NLS-1$
				// valueOf throws IllegalArgumentException for an unknown name; it is caught below
				// and handled like a JSON error.
				loaded.source = PlaylistSource.valueOf(json.getString("source")); //$NON-NLS-1$
				loaded.order = PlaybackOrder.valueOf(json.getString("order")); //$NON-NLS-1$
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode")); //$NON-NLS-1$
				// Restored without a range check; getCurrentItem still returns null if the index
				// is out of range.
				loaded.currentIndex = json.getInt("currentIndex"); //$NON-NLS-1$
				// playlist is set before the cancel check, but toPlaylist ignores it unless the
				// state is DONE.
				playlist = loaded;
				if (!isCancelled()) {
					state = LoaderState.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The loaded playlist; null if loading failed or was cancelled. */
		public Playlist toPlaylist(Context context) {
			return state == LoaderState.DONE ? playlist : null;
		}

		/**
		 * Writes a temporary file and renames it over the target, so a reader never sees half a
		 * file. A cancel stops it at the next item with an InterruptedIOException, nothing written.
		 */
		public void save(Context context, String file) throws IOException {
			// Requires the playlist given to the writer constructor; the timestamp is taken before
			// serialising.
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			final String text;
			try {
				final JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					if (isCancelled()) {
						// A cancel throws before anything is written, leaving any existing file
						// untouched; the state stays CANCELLED.
						throw new InterruptedIOException("cancelled"); //$NON-NLS-1$
					}
					// Null fields are put as null, which Android's JSONObject treats as removing
					// the key, so load's optString reads them back as null.
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title) //$NON-NLS-1$ //$NON-NLS-2$
							.put("description", item.description) //$NON-NLS-1$
							.put("streamType", item.streamType.name()) //$NON-NLS-1$
							.put("artist", item.artist).put("album", item.album) //$NON-NLS-1$ //$NON-NLS-2$
							.put("year", item.year)); //$NON-NLS-1$
				}
				text = new JSONObject().put("timestamp", timestamp) //$NON-NLS-1$
						.put("id", playlist.id).put("name", playlist.name) //$NON-NLS-1$ //$NON-NLS-2$
						.put("folder", playlist.folder) //$NON-NLS-1$
						.put("description", playlist.description) //$NON-NLS-1$
						.put("author", playlist.author).put("imageUrl", playlist.imageUrl) //$NON-NLS-1$ //$NON-NLS-2$
						.put("link", playlist.link).put("category", playlist.category) //$NON-NLS-1$ //$NON-NLS-2$
						.put("cacheDir", playlist.cacheDir).put("mimeType", playlist.mimeType) //$NON-NLS-1$ //$NON-NLS-2$
						.put("baseName", playlist.baseName) //$NON-NLS-1$
						.put("playlistTag", playlist.playlistTag) //$NON-NLS-1$
						.put("activityClassName", playlist.activityClassName) //$NON-NLS-1$
						.put("source", playlist.source.name()) //$NON-NLS-1$
						.put("order", playlist.order.name()) //$NON-NLS-1$
						.put("repeatMode", playlist.repeatMode.name()) //$NON-NLS-1$
						.put("currentIndex", playlist.currentIndex) //$NON-NLS-1$
						.put("items", array).toString(); //$NON-NLS-1$
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// The temp file sits next to the target in getFilesDir, where openFileOutput writes,
			// so the rename stays within one directory.
			final String tempName = file + ".tmp"; //$NON-NLS-1$
			final FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
			try {
				out.write(text.getBytes(StandardCharsets.UTF_8));
			} finally {
				// The stream is closed before the rename, so the temp file is complete when it
				// takes the target's name.
				out.close();
			}
			if (!new File(context.getFilesDir(), tempName).renameTo(new File(context.getFilesDir(), file))) {
				state = LoaderState.FAILED;
				throw new IOException("cannot rename " + tempName); //$NON-NLS-1$
			}
			state = LoaderState.DONE;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8. The expander's download and the
	 * loader both use it, and it always closes the stream, even on error.
	 */
	private static String readAll(InputStream in) throws IOException {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
