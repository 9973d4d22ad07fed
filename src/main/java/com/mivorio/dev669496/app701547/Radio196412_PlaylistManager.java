/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the last loaded or expanded playlist in a static field that later expand and save
 * requests read back. Each step records a PlaylistStatus that is also written to private shared
 * preferences, so other components can poll it through the static helpers without a service
 * instance. Results go out as broadcasts in the default category, carrying the filename or
 * playlist id, plus the status name when something failed or was cancelled. Cancel requests skip
 * the queue: onStartCommand flags the running loader or expander directly, and onHandleIntent
 * checks those flags once the work returns.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev669496.app701547.Playlist.PlaylistExpander;
import com.mivorio.dev669496.app701547.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio196412_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PROCESSING = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager" +
			".broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager" +
			".broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager" +
			".broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager" +
			".broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. Nothing here
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so the cancel path and onDestroy, which run on the
     * main thread, can reach work in progress; each new load, save or expand replaces them.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Kept in memory for building broadcasts and for the cancellation checks after expanding;
     * setStatus mirrors every change to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance and by the static accessors; written by a successful load or expand
     * and by setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Radio196412_PlaylistManager() {
		super("Radio196412_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, a playlist older than 24*60*60*1000 = 86,400,000 ms counts as
                // stale; passing 0 or less turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000)); // 1 day
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive while loading; the service flag or any cancelled loader
                    // or expander discards the result, leaving currentPlaylist unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent sendIntent = new Intent();
                                sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                sendIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(sendIntent);
                            }
                        } else {
                            // Send intent indicating playlist was not loaded
                            final Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing loaded.
                            sendIntent.putExtra(EXTRA_STATUS, status.name());
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(sendIntent);
                        }
                    } else {
                        // Cancellation goes out on the error broadcast with CANCELLED_LOADING, not
                        // on the not-loaded broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources r;
                String[] filesArray, descriptionsArray, titlesArray, trackTypesArray;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                // Expansion starts from the stored shared playlist; with none stored it fails at
                // once with ERROR_EXPANDING and no playlist id.
                Playlist current = Radio196412_PlaylistManager.currentPlaylist;
                String id = null;
                if (current != null) {
                    id = current.id;
                    // Callers must send all four array resource ids; a missing extra gives 0,
                    // which getStringArray cannot resolve.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty; a null filename passes this
                    // test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filenameToSaveAs)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before starting skips expansion and reports
                    // CANCELLED_EXPANDING with the current id.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    } else if (current != null && (r = getResources()) != null) {
                        // A new expander is made per request and given the current playlist's id,
                        // name and metadata, so the rebuilt playlist keeps them.
                        expander = new PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            filesArray = r.getStringArray(filesResId);
                            titlesArray = r.getStringArray(titlesResId);
                            descriptionsArray = r.getStringArray(descriptionsResId);
                            trackTypesArray = r.getStringArray(trackTypesResId);
                            expander.author = current.author;
                            expander.imageUrl = current.imageUrl;
                            expander.description = current.description;
                            expander.link = current.link;
                            // expand runs here on the worker thread; a cancel arriving meanwhile
                            // reaches it through expander.cancel() in onStartCommand.
                            playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked first, so a cancelled expansion never replaces
                    // currentPlaylist, even if it returned a playlist. A cancel found before
                    // expanding was reported above.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING && expander != null && expander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent sendIntent = new Intent();
                            sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one before the broadcast,
                            // which carries its id.
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(sendIntent);
                        }
                        // The save runs on this same thread after the expanded broadcast, so its
                        // SAVED or error broadcast follows; it uses the local playlist, not the
                        // static field.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filenameToSaveAs);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is shared when this request is handled, which may come
                // from an earlier queued request; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(Radio196412_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL_PROCESSING.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
	}

    /**
     * Returns null until a load, expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Radio196412_PlaylistManager.currentPlaylist;
    }

    /**
     * Converts the saved playlist only if loading was neither cancelled nor failed and the file is
     * not too old; otherwise returns null with the reason in status. A cancel without failure
     * leaves status at LOADING for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // A future timestamp gives a negative age and counts as stale. With the
                    // default 86,400,000 ms, a file saved 90,000,000 ms ago is STALE, while one
                    // saved 3,600,000 ms ago is FRESH.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than a load error; this catch must stay
                // before IOException, its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The next expand or save request will use the playlist set here.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio196412_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes the given playlist through a new loader that wraps it. On success it sets SAVED and
     * sends the saved broadcast; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Make sure filename exists and is valid, and that there is a playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The cancel path can now reach this saving loader, though onDestroy leaves it alone
            // while status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send intent indicating playlist was saved
                final Intent sendIntent = new Intent();
                sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(sendIntent);
                // Returning skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously on this thread, so a component polling getStatus after any
     * broadcast sent from here sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager", MODE_PRIVATE);
		if (appPrefs != null) {
			final SharedPreferences.Editor edit = appPrefs.edit();
			if (edit != null) {
				edit.putString(KEY_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

    /**
     * The status name lets receivers tell cancellation, staleness and failure apart; load errors
     * add the filename, and expand errors add the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(sendIntent);
    }

    /**
     * These helpers read the stored status, not the field, so they work without a service
     * instance; the value may have been written by an earlier instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences appPrefs = context.getSharedPreferences("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager", MODE_PRIVATE);
        if (appPrefs != null && appPrefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(appPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PROCESSING.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly; the expander has a
					// cancel method instead.
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
                if (expander != null) {
                    expander.cancel();
                }
				// Stopping the service leads to onDestroy, and requests still queued behind the
				// current one are dropped with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A saving loader is left alone so a save in progress is not marked cancelled; a running
		// or pending load is.
		if (status != PlaylistStatus.SAVING) {
			// Cancel or set state to cancelled if saving was not in progress
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
        // The expander is cancelled whatever the status, whenever it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}
}
