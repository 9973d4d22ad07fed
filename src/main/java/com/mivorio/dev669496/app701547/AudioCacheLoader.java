/*
 * Runs as an IntentService, so load requests are handled one after another on a worker thread. It
 * opens the named file in the app's files directory, parses it with AudioCacheMap.read and
 * broadcasts the map under LOADED, or ERROR when reading fails. The reply always carries the
 * filename and goes only to this package.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from app-private storage and broadcasts the map (LOADED), or ERROR.
 * A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev669496.app701547.extra.AUDIO_CACHE";
    private static final String BROADCAST_LOADED = "com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoed back so that a receiver can tell which file the reply is about.
        result.putExtra(EXTRA_FILENAME, filename);
        result.setPackage(getPackageName());
        try {
            AudioCacheMap map;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                map = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
            }
            result.setAction(BROADCAST_LOADED);
            result.putExtra(EXTRA_AUDIO_CACHE, map);
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
