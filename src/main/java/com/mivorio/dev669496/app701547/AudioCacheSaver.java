/*
 * Handles save requests one at a time on the IntentService worker thread. The map arrives
 * parcelled in the intent, is written with AudioCacheMap.write to a temporary file in the app's
 * files directory, and that file is then renamed to the real name. The result broadcast carries
 * the filename and goes only to this package.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes an audio cache map to a file in app-private storage, through a temporary file that
 * replaces the old one, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev669496.app701547.extra.AUDIO_CACHE";
    private static final String BROADCAST_SAVED = "com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Example: cache.dat is first written as cache.dat.tmp, so a failed write never touches
        // the file the loader reads.
        final String tempName = filename + ".tmp";
        final File temp = getFileStreamPath(tempName);
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.setPackage(getPackageName());
        try {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(tempName, MODE_PRIVATE)))) {
                map.write(out);
            }
            // The try block has already closed the stream, so the buffered bytes are flushed
            // before the temp file takes the real name.
            if (!temp.renameTo(getFileStreamPath(filename))) throw new IOException("Unable to rename " + temp);
            result.setAction(BROADCAST_SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written temp file; the previously saved file is left as it was.
            temp.delete();
            result.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(result);
    }
}
