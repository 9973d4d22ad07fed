/*
 * Static switches and the external-storage location of the audio cache. Both switches always
 * return true, and the writability check may create the cache directory as a side effect.
 */
package com.mivorio.dev669496.app701547;

import android.os.Environment;

import java.io.File;

/**
 * Settings and location of the audio cache.
 */
public final class CacheSettings {

    /** A downloaded entry keeps its downloaded mark while its file exists. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** Entries left QUEUED are downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** External storage is mounted and the cache directory exists or could be created. */
    public static boolean isStorageWritable() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
        final File dir = new File(getCacheDirPath());
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev669496.app701547/cache/audio").getPath();
    }
}
