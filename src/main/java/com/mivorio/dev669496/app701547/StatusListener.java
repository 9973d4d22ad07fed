/*
 * Callback interface: implementers receive the entry's uri and its new CacheState.
 */
package com.mivorio.dev669496.app701547;

/**
 * Told about every status change of a cache entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
