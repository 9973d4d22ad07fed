/*
 * A plain mutable record that callers read and write through its public fields. It starts as an
 * empty path, zero progress, not downloaded and state NONE.
 */
package com.mivorio.dev669496.app701547;

/**
 * One entry of the audio cache: where the file is kept, how far its download got and what
 * happens to it now.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /** An entry that stands for no cached file. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
