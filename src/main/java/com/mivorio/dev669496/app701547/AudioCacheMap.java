/*
 * Keeps per-uri download state in a HashMap of CacheItem. The setters create entries on demand,
 * while getItem falls back to CacheItem.empty() for an unknown uri without adding it. Only
 * setStatus and setProgressStatus call the listener. The entries travel two ways: write/read use a
 * versioned DataOutputStream format for the file that AudioCacheSaver and AudioCacheLoader keep,
 * and writeToParcel/CREATOR pass the map inside intents. Neither form carries the listener.
 */
package com.mivorio.dev669496.app701547;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: uri → CacheItem. Setters create the entry of an unknown uri; status changes
 * go to the listener, which is not parcelled or saved.
 */
public class AudioCacheMap implements IPlaylistHolder, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Version of the stream format written by write()
    private static final int FORMAT_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Gets or inserts the entry, so a setter on a new uri starts from a fresh CacheItem. read()
     * and CREATOR use it too, so when a uri repeats in the input there is still one entry and the
     * last values win.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyStatus(String uri, CacheItem.CacheState status) {
        if (listener != null) listener.onStatusChanged(uri, status);
    }

    @Override
    public CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return CacheSettings.getCacheDirPath();
    }

    @Override
    public void setListener(StatusListener statusListener) {
        listener = statusListener;
    }

    @Override
    public void setProgress(String uri, int percProgress) {
        entry(uri).progress = percProgress;
    }

    @Override
    public void setProgressStatus(String uri, int percProgress, CacheItem.CacheState status) {
        final CacheItem item = entry(uri);
        item.progress = percProgress;
        item.state = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        entry(uri).state = status;
        notifyStatus(uri, status);
    }

    @Override
    public void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        final CacheItem item = items.get(uri);
        // Only an entry marked downloaded counts; an entry that merely exists, for example one
        // still in progress, does not.
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getTempPath(String uri) {
        // Example: a path of /cache/ab.mp3 gives /cache/ab.mp3.part.
        return getPath(uri) + ".part";
    }

    /** A name of its own for every uri (keeping the uri's extension) in the cache directory. */
    @Override
    public String makeFilePath(String uri) {
        // A name-based (MD5) UUID of the uri's UTF-8 bytes, so the same uri always maps to the
        // same file name.
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0) name += "." + extension;
        return new File(getCacheDirPath(), name).getPath();
    }

    /** Writes the entries in the format read(). */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
            // Stored by name rather than by ordinal as the parcel does, so reordering the
            // CacheState constants keeps saved files readable.
            out.writeUTF(item.state.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The version is checked first: any other leading int fails the whole load with an
        // IOException.
        if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache file format");
        final AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            final CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name that is no longer a constant.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            // Written as the ordinal, which createFromParcel uses to index values(), so the field
            // order here must match the reads there.
            dest.writeInt(item.state.ordinal());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                final CacheItem item = map.entry(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.values()[source.readInt()];
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
