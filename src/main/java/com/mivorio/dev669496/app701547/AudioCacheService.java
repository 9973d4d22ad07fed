/*
 * Keeps an in-memory audio cache (an IPlaylistHolder, normally an AudioCacheMap) and answers
 * queries and updates by forwarding them to it. Downloading files, saving the cache to a file and
 * loading it from one are each handed to a separate started service. Three receivers registered in
 * onCreate take those services' result broadcasts, update the cache, and re-broadcast the outcome
 * as package-restricted broadcasts. Switching cache files is sequenced: the loaded file is saved
 * first, the requested name waits in pendingFile, and it is loaded once the save reports saved,
 * cancelled or error. The savingFile and loadingFile fields hold the name of the operation in
 * flight and filter out replies for other names.
 */
package com.mivorio.dev669496.app701547;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev669496.app701547.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Can be started with action intents through onStartCommand or bound through onBind, and both
 * paths reach the same cache and state.
 */
public class AudioCacheService extends Service implements IPlaylistHolder {

    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the file whose save is in flight, or "" when idle. saveCache will not start a second
     * save under the same name, and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file whose load is in flight, or "" when idle. It plays the same
     * guard-and-filter role for loads that savingFile plays for saves.
     */
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Extra listener told about every cache status change, after the status broadcast has gone
     * out.
     */
    private StatusListener listener;
    /**
     * Name of the last file whose LOADED reply was accepted, or "" before any. requestCacheFile
     * uses it to choose between a direct load and save-then-load, and onDestroy saves back to it.
     */
    private String loadedFile = "";
    // cache file to load once the current cache has been saved
    private String pendingFile = "";
    /**
     * Replaced wholesale when a load completes and set to null in onDestroy, which is why every
     * delegating method checks it for null.
     */
    private IPlaylistHolder cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU) on, a runtime-registered receiver for non-system broadcasts needs
     * an export flag, so the NOT_EXPORTED variant is used there. Older versions have no such
     * overload and use the two-argument form.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Skips the request when the name is null or empty, the cache is null, or a save under the
     * same name is already running. For example, onDestroy with loadedFile "" sends nothing. The
     * cache must be an AudioCacheMap because it is cast to one to put it in the intent.
     */
    private void saveCache(String filename) {
        if ((filename != null)&&(filename.length() > 0)&&(cache != null)&&(!filename.equals(savingFile))) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.mivorio.dev669496.app701547.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            saveIntent.putExtra("com.mivorio.dev669496.app701547.extra.FILENAME", filename);
            // The flags are set before the saver starts so that its reply can be matched against
            // savingFile.
            saving = true;
            savingFile = filename;
            this.startService(saveIntent);
        }
    }

    /**
     * This override and the ones below forward to the cache. When the cache is null, for example
     * after onDestroy, they fall back to an empty item, "", false or NONE.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        if (cache != null) return cache.getCacheDirPath();
        return "";
    }

    /**
     * The listener is stored here, not on the cache. The listener installed on the cache in
     * onCreate and in the loader receiver forwards to it.
     */
    @Override
    public final void setListener(StatusListener statusListener) {
        this.listener = statusListener;
    }

    @Override
    public final void setProgress(String uri, int percProgress) {
        if (cache != null) cache.setProgress(uri, percProgress);
    }

    @Override
    public final void setProgressStatus(String uri, int percProgress, CacheState status) {
        if (cache != null) cache.setProgressStatus(uri, percProgress, status);
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) cache.setPath(uri, path);
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) cache.setDownloaded(uri, downloaded);
    }

    /**
     * Returns false for a null cache, an empty URI or unwritable storage. If overwrite is off and
     * the entry is cached with its file still on disk, it marks the entry READY, broadcasts
     * ALREADY_IN_CACHE and downloads nothing. Otherwise it queues the entry, records its target
     * path and starts FileDownloader. True means the work was accepted or short-circuited, not
     * that a download finished.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
        if ((cache == null)||(fromUri == null)||(fromUri.length() <= 0)) return false;
        if (!overwrite) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getPath(fromUri);
                // A cached entry whose file has gone from disk falls through to a fresh download.
                final File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheState.READY);

                    final Intent alreadyCached = new Intent();
                    alreadyCached.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCached.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
                    alreadyCached.putExtra("com.mivorio.dev669496.app701547.extra.TO_PATH", filePath);
                    alreadyCached.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", autoPlay);
                    alreadyCached.setPackage(getPackageName());
                    sendBroadcast(alreadyCached);
                    return true;
                }
            }
        }
        if (!CacheSettings.isStorageWritable()) return false;
        // The QUEUED status change goes out through the cache listener as a STATUS_CHANGE
        // broadcast before the downloader is even started.
        cache.setStatus(fromUri, CacheState.QUEUED);
        String filePath = cache.getCacheDirPath();
        final File destination = new File(filePath);
        // The cache directory is created before the downloader writes into it; mkdirs also
        // succeeds silently when it already exists.
        destination.mkdirs();
        filePath = cache.makeFilePath(fromUri);
        // The path is stored before the download starts, so getPath answers at once and the
        // receiver's later status updates refer to a known path.
        cache.setPath(fromUri, filePath);
        final Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.mivorio.dev669496.app701547.extra.TO_PATH", cache.getPath(fromUri));
        downloadIntent.putExtra("com.mivorio.dev669496.app701547.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", autoPlay);
        // The downloader is always told not to overwrite. The overwrite argument of this method
        // only decides whether the already-cached shortcut above is taken.
        downloadIntent.putExtra("com.mivorio.dev669496.app701547.extra.OVERWRITE", false);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.mivorio.dev669496.app701547.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        this.startService(downloadIntent);
        return true;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message. It is used for loader and
     * saver errors and for downloader errors that carry no message.
     */
    final void broadcastError() {
        final Intent message = new Intent();
        message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.ERROR");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev669496.app701547.extra.FILE", "");
        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    /**
     * The status travels as its enum name, for example "READY", so receivers turn it back with
     * CacheState.valueOf.
     */
    final void broadcastStatus(String uri, CacheState status) {
        final Intent message = new Intent();
        message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.STATUS_CHANGE");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev669496.app701547.extra.STATUS", status.name());
        message.putExtra("com.mivorio.dev669496.app701547.extra.FILE", uri);
        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    @Override
    public final boolean contains(String key) {
        if (cache != null) return cache.contains(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null) return cache.isCached(key);
        return false;
    }

    @Override
    public final CacheState getStatus(String key) {
        if (cache != null) return cache.getStatus(key);
        return CacheState.NONE;
    }

    @Override
    public final String getPath(String key) {
        if (cache != null) return cache.getPath(key);
        return "";
    }

    @Override
    public final String getTempPath(String key) {
        if (cache != null) return cache.getTempPath(key);
        return "";
    }

    @Override
    public final String makeFilePath(String key) {
        if (cache != null) return cache.makeFilePath(key);
        return "";
    }

    /**
     * Uses the same guards as saveCache, with loadingFile in place of savingFile. The cache itself
     * is not replaced here; that happens when the loader replies LOADED. Clearing pendingFile when
     * it names this file stops a later save reply from loading it a second time.
     */
    final void loadCache(String filename) {
        if ((filename != null)&&(filename.length() > 0)&&(cache != null)&&(!filename.equals(loadingFile))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev669496.app701547.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            this.startService(loadIntent);
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    // Switching to another cache file saves the current one first; the new one is loaded afterwards.
    public final void requestCacheFile(String filename) {
        if (filename.length() <= 0) return;
        // Nothing loaded yet means nothing to save, so the file is loaded at once. loadedFile
        // changes only on a LOADED reply, so a repeat request before that arrives also lands here,
        // and loadCache's loadingFile check drops it if the name is the same.
        if ((loadedFile == null)||(loadedFile.length() == 0)) {
            loadCache(filename);
        } else if (!filename.equals(loadedFile)) {
            pendingFile = filename;
            saveCache(loadedFile);
        } else {
            // Requesting the file that is already loaded drops any earlier pending switch.
            pendingFile = "";
        }
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sends a cancel request only when the entry is DOWNLOADING. Every other status, QUEUED
     * included, leaves things unchanged here. The status moves to CANCELLED only when the
     * downloader's CANCELLED broadcast reaches the receiver.
     */
    public final void cancelDownload(String fromUri) {
        if ((cache == null)||(fromUri == null)||(fromUri.length() <= 0)) return;
        final CacheState status = cache.getStatus(fromUri);
        if (status == CacheState.QUEUED) {
        } else if (status == CacheState.DOWNLOADING) {
            // The explicit component makes this intent reach FileDownloader, which tells a cancel
            // request apart by its action.
            final Intent cancel = new Intent("com.mivorio.dev669496.app701547.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancel.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
            startService(cancel);
        }
    }

    /**
     * Returns false for bad input, a null cache, unwritable storage or an uncached entry, and true
     * otherwise. Deletion runs in a DeleteFileTask, so true does not mean the file is gone; the
     * real outcome arrives later as a DELETED or ERROR broadcast. The entry stays in the cache,
     * marked not downloaded and READY.
     */
    public final boolean deleteItem(String fromUri) {
        if ((cache == null)||(fromUri == null)||(fromUri.length() <= 0)||(!CacheSettings.isStorageWritable())) return false;
        if (cache.isCached(fromUri)) {
            final String path = cache.getPath(fromUri);
            // A cached entry with an empty path still returns true, with nothing deleted or
            // changed.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                // Checked again inside the callback because the service may have
                                // been destroyed, and the cache set to null, by the time deletion
                                // finishes.
                                if (cache != null) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheState.READY);
                                }
                                final String filePath = path;
                                Intent message = new Intent();
                                message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.DELETED");
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                message.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
                                message.putExtra("com.mivorio.dev669496.app701547.extra.TO_PATH", filePath);
                                message.setPackage(getPackageName());
                                sendBroadcast(message);
                            } else {
                                // The failure message is localized and includes the path, while
                                // FILE carries the URI so listeners can match the entry.
                                String unable = getString(R.string.unable_to_delete_file, path);
                                Intent message = new Intent();
                                message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.ERROR");
                                message.addCategory(Intent.CATEGORY_DEFAULT);
                                message.putExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE", unable);
                                message.putExtra("com.mivorio.dev669496.app701547.extra.FILE", fromUri);
                                message.setPackage(getPackageName());
                                sendBroadcast(message);
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already missing, so the entry is updated at once and no DELETED
                    // broadcast is sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shared by loader and saver cancellations; only the file name tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent message = new Intent();
        message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.CANCELLED");
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.mivorio.dev669496.app701547.extra.FILENAME", filename);
        message.setPackage(getPackageName());
        sendBroadcast(message);
    }

    @Override
    public void onCreate() {
        // A fresh map is created if the field is null or holds the shared EMPTY instance, so
        // listeners and updates never go onto that shared map.
        if ((cache == null)||(cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap();
        // Each status change in the cache becomes a STATUS_CHANGE broadcast and is then passed to
        // the optional external listener.
        cache.setListener(new StatusListener() {
            @Override
            public void onStatusChanged(String uri, CacheState status) {
                broadcastStatus(uri, status);
                if (listener != null) listener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is registered only while its field is null. onDestroy nulls the fields
        // after unregistering, so this pairing avoids registering twice.
        if (null == downloaderReceiver) {
            final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev669496.app701547.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev669496.app701547.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev669496.app701547.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev669496.app701547.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerLocalReceiver(downloaderReceiver, downloadFilter);
        }
        if (null == saverReceiver) {
            final IntentFilter saverFilter = new IntentFilter("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, saverFilter);
                // The in-flight markers are reset when the receiver is registered, so a stale name
                // cannot block the first save or load.
                saving = false;
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            final IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered and savingFile is cleared before the final saveCache. The
        // same-name guard therefore cannot block that save, and its reply is not handled by this
        // instance.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        saveCache(loadedFile);
        // The listener is detached so that late status changes on the old map produce no
        // broadcasts. Nulling the cache afterwards makes every delegated call return its default.
        if (cache != null) cache.setListener(null);
        cache = null;
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing here. START_NOT_STICKY
     * means the system does not restart the service for these commands after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
            // A missing or empty file name falls back to the built-in default cache file. Saving
            // through this action leaves loadedFile unchanged.
            if ((filename == null)||(filename.length() == 0)) filename = "com.mivorio.dev669496.app701547_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
            if ((filename == null)||(filename.length() == 0)) filename = "com.mivorio.dev669496.app701547_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev669496.app701547.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
            startDownload(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev669496.app701547.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Only replies whose file name equals loadingFile are acted on. A reply for an earlier or
     * unknown load returns without touching any state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(loadingFile))) return;
                loadedFile = filename;
                // The whole cache is swapped for the map carried in the reply, so any earlier
                // in-memory entries are discarded, not merged.
                cache = (AudioCacheMap)intent.getParcelableExtra("com.mivorio.dev669496.app701547.extra.AUDIO_CACHE");
                if (filename.equals(pendingFile)) pendingFile = "";
                // The new map comes without the service's listener, so it is attached again here;
                // otherwise status changes would stop reaching broadcasts and the external
                // listener.
                cache.setListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String uri, CacheState status) {
                        broadcastStatus(uri, status);
                        if (listener != null) listener.onStatusChanged(uri, status);
                    }
                });
                Intent message = new Intent();
                message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.LOADED");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra("com.mivorio.dev669496.app701547.extra.FILENAME", filename);
                message.setPackage(getPackageName());
                sendBroadcast(message);
                // The load is marked finished only after LOADED has been re-broadcast.
                loading = false;
                loadingFile = "";
            } else if ("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(loadingFile))) return;
                broadcastCancelled(filename);
                loading = false;
                loadingFile = "";
            } else if ("com.mivorio.dev669496.app701547.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(loadingFile))) return;
                broadcastError();
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * Each outcome (saved, cancelled or error) for the current savingFile clears the save state
     * and then loads any pending file. A failed save therefore still completes a requested switch.
     * loadedFile is not changed here; only a LOADED reply changes it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(savingFile))) return;
                Intent message = new Intent();
                message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.SAVED");
                message.addCategory(Intent.CATEGORY_DEFAULT);
                message.putExtra("com.mivorio.dev669496.app701547.extra.FILENAME", filename);
                message.setPackage(getPackageName());
                sendBroadcast(message);
                saving = false;
                savingFile = "";
                // pendingFile is also cleared here because loadCache clears it only when it
                // actually starts a load, and it skips when the same file is already loading.
                if ((pendingFile != null)&&(pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(savingFile))) return;
                broadcastCancelled(filename);
                saving = false;
                savingFile = "";
                if ((pendingFile != null)&&(pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev669496.app701547.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FILENAME");
                if ((filename == null)||(!filename.equals(savingFile))) return;
                broadcastError();
                saving = false;
                savingFile = "";
                if ((pendingFile != null)&&(pendingFile.length() > 0)) {
                    loadCache(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Acts only on URIs that are present in the current cache. Replies for downloads started
     * before a different map was loaded, and no longer in it, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev669496.app701547.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
                if ((fromUri == null)||(fromUri.length() <= 0)) return;
                if (!cache.contains(fromUri)) return;
                final String filePath = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.TO_PATH");
                cache.setStatus(fromUri, CacheState.DOWNLOADING);
                final Intent downloaded = new Intent();
                downloaded.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.DOWNLOADING");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.mivorio.dev669496.app701547.extra.TO_PATH", filePath);
                downloaded.setPackage(getPackageName());
                sendBroadcast(downloaded);
            }
            if ("com.mivorio.dev669496.app701547.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
                if ((fromUri == null)||(fromUri.length() <= 0)) return;
                if (!cache.contains(fromUri)) return;
                final String filePath = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.TO_PATH");
                // The downloaded flag is set before the status, so a listener woken by the
                // DOWNLOADED status change already sees the entry as downloaded. The autoplay flag
                // from the downloader is passed on unchanged.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheState.DOWNLOADED);
                final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
                final Intent downloaded = new Intent();
                downloaded.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.mivorio.dev669496.app701547.extra.TO_PATH", filePath);
                downloaded.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", autoPlay);
                downloaded.setPackage(getPackageName());
                sendBroadcast(downloaded);
            } else if ("com.mivorio.dev669496.app701547.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
                if ((fromUri == null)||(fromUri.length() <= 0)) return;
                if (!cache.contains(fromUri)) return;
                // Cancellation only updates the status, which reaches listeners through the cache
                // listener's STATUS_CHANGE broadcast.
                cache.setStatus(fromUri, CacheState.CANCELLED);
            } else if ("com.mivorio.dev669496.app701547.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.FROM_URI");
                if ((fromUri == null)||(fromUri.length() <= 0)) return;
                if (!cache.contains(fromUri)) return;
                cache.setStatus(fromUri, CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE");
                // A non-empty downloader message is relayed in the FILE extra. Without one, the
                // generic error with an empty FILE is sent.
                if ((null != errorMessage)&&(errorMessage.length() > 0)) {
                    Intent message = new Intent();
                    message.setAction("com.mivorio.dev669496.app701547.AudioCache.broadcast.ERROR");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.mivorio.dev669496.app701547.extra.FILE", errorMessage);
                    message.setPackage(getPackageName());
                    sendBroadcast(message);
                } else broadcastError();
            }
        }
    }
}
