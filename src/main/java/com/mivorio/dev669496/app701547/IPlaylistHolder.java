/*
 * Per-uri access to cache entries (CacheItem), their paths, progress and states, plus registration
 * of a StatusListener. The uri string is the key of every call, so callers must pass it exactly as
 * stored.
 */
package com.mivorio.dev669496.app701547;

/**
 * Holds the cache entries of playlist items, keyed by the item's uri.
 */
public interface IPlaylistHolder {
    CacheItem getItem(String uri);

    String getCacheDirPath();

    void setListener(StatusListener statusListener);

    void setProgress(String uri, int percProgress);

    void setProgressStatus(String uri, int percProgress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getTempPath(String uri);

    String makeFilePath(String uri);
}
