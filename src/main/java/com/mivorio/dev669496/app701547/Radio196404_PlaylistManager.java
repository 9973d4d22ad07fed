/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, one request at a time, and broadcasts each outcome. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can answer
 * from any component without a service instance. A loaded or expanded playlist is handed over
 * through the static currentPlaylist rather than inside the broadcast, and ACTION_SAVE writes
 * whatever that field holds. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through the volatile loader, expander and cancelled fields.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run in the order they were queued, so an ACTION_EXPAND queued after an ACTION_LOAD sees
 * the playlist that the load published.
 */
public class Radio196404_PlaylistManager extends IntentService {
	//Actions
	public final static String ACTION_LOAD = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	public final static String ACTION_EXPAND = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	public final static String ACTION_SAVE = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	public final static String ACTION_CANCEL = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	//Broadcasts
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	public final static String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	//Extras
	public final static String EXTRA_STATUS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public final static String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	//Preferences
	public final static String PREFERENCES = "com.mivorio.dev669496.app701547.Radio196404.PlaylistManager"; //$NON-NLS-1$
	public final static String PREFERENCES_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Mirrors the last value passed to saveStatus. broadcastError and the not-loaded broadcast
	 * read it, so saveStatus must run before them. It is volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and by each save. The main thread cancels through it while the worker
	 * is still inside load.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL and never cleared. Once it is set, every later load or expand
	 * handled by this service instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so that it outlives the service, which stops once its queue is empty. The UI reads it
	 * through getCurrentPlaylist after a loaded or expanded broadcast.
	 */
	private static Playlist currentPlaylist;

	public Radio196404_PlaylistManager() {
		super("Radio196404_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier request instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels anything still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent matches none of its branches, so
		// nothing further happens for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save reuses playlistLoader, so during SAVING the loader is not marked cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//Default maximum age is one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING instead.
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation takes priority over a result: even when loadPlaylist returned a
					// playlist, it is dropped and CANCELLED_LOADING is broadcast.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							//Notify app of loaded playlist
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//UI can access playlist directly
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(doneIntent);
						}
					} else {
						//Notify app playlist not loaded
						final Intent doneIntent = new Intent();
						doneIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist stored: STALE, NOT_FOUND or
						// ERROR_LOADING.
						doneIntent.putExtra(EXTRA_STATUS, status.name());
						doneIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(doneIntent);
					}
				} else {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local so that the whole expansion works from one snapshot, even if
				// setCurrentPlaylist replaces the static meanwhile.
				final Playlist primaryPlaylist = currentPlaylist;
				if (primaryPlaylist != null) {
					final String primaryPlaylistId = primaryPlaylist.id;
					// The four array ids default to 0 when absent. Resources.getStringArray throws
					// for an id that names no resource, so callers must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saveAfterExpanding can be true
					// with no filename; savePlaylist then records ERROR_SAVING.
					if (!"".equals(filename) //$NON-NLS-1$
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, primaryPlaylist.id);
					} else if (primaryPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The metadata below is copied from the primary playlist, while the
							// four arrays are handed to expand.
							playlistExpander = new Playlist.PlaylistExpander(
									primaryPlaylist.id, primaryPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								playlistExpander.description = primaryPlaylist.description;
								playlistExpander.imageUrl = primaryPlaylist.imageUrl;
								playlistExpander.author = primaryPlaylist.author;
								playlistExpander.category = primaryPlaylist.category;
								playlist = playlistExpander.expand(files, titles,
										descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancelled expansion is never published, even
					// if it built a playlist. A cancel found before expanding was reported above.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled()) {
						// This path is taken only when the cancel arrived during expansion,
						// because a cancel seen beforehand already set CANCELLED_EXPANDING; a
						// cancel therefore yields one error broadcast, not two.
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, primaryPlaylistId);
					} else if (playlist != null) {
						//Notify app of expanded playlist
						saveStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent doneIntent = new Intent();
							doneIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//UI can access playlist directly
							currentPlaylist = playlist;
							doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(doneIntent);
						}
						// The save runs after the broadcast on the same worker thread, so
						// receivers may act on the expanded playlist before SAVED is recorded.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						// Reached when no playlist was built and nothing was cancelled, for
						// example when getResources returned null.
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, primaryPlaylistId);
					}
				} else {
					// Nothing was loaded or set, so there is nothing to expand, and the error
					// carries neither a filename nor an id.
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist records
				// ERROR_SAVING and broadcasts the error.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components install a playlist that a later ACTION_EXPAND or ACTION_SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than a service field, so callers need no reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		if (currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}

	/**
	 * Returns UNKNOWN when no status was ever saved; otherwise the stored name is turned back into
	 * the enum with valueOf.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(PlaylistStatus statusUpdate) {
		status = statusUpdate;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES,
				MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFERENCES_STATUS,
						statusUpdate.name());
				// commit blocks until the write finishes, which holds up only the worker thread,
				// since saveStatus is called only from onHandleIntent paths.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the file is
	 * fresh. Other paths return null after recording STALE, NOT_FOUND or ERROR_LOADING, except a
	 * cancel, which saves nothing and is reported by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load, so a slow load does not add its own duration to
				// the age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					final long age = now - playlistLoader.timestamp;
					// With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms before
					// now is STALE. A stamp 1,000 ms in the future gives an age of -1,000 and is
					// STALE too. A limit of 0 or less accepts any age.
					if (maxAgeMilliseconds > 0
							&& (age < 0 || age > maxAgeMilliseconds)) {
						saveStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// NOT_FOUND lets the caller tell a missing file from a broken one.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			saveStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field is what the SAVING check in onDestroy
			// relies on.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				saveStatus(PlaylistStatus.SAVED);
				//Notify app of saved playlist
				final Intent doneIntent = new Intent();
				doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
				doneIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(doneIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Carries the current status name so that receivers learn which step failed; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}
}
