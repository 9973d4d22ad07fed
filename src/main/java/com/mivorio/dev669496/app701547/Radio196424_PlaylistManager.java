/*
 * An IntentService that loads, saves and expands playlists on its worker thread, handling one
 * queued intent at a time and reporting each outcome as a broadcast in CATEGORY_DEFAULT. Each step
 * records a PlaylistStatus in a volatile field and also commits it to private SharedPreferences,
 * so other components can ask isLoading, isSaving or isExpanding without binding to the service. A
 * loaded or expanded playlist is kept in a static field shared with the activities, and SAVE and
 * EXPAND work on whatever that field holds, so a LOAD or setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand on the main thread by setting flags that the worker checks
 * after loading or expanding.
 */
package com.mivorio.dev669496.app701547;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio196424_PlaylistManager extends IntentService {
	/**
	 * Last status set by this instance. broadcastError sends it as EXTRA_STATUS, and the EXPAND
	 * branch reads it to tell whether a cancel has already been reported.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Name of the private preferences file. The status is stored there under PREF_STATUS as the
	 * enum constant's name.
	 */
	private static final String PREFS = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	// A static 'currentPlaylist' field makes it available across all activities,
	// without the overhead of passing it and its contents across via bundles
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and change loader and expander on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only in onStartCommand when a CANCEL arrives. Nothing here sets it back to false, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	public static final String ACTION_CANCEL = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_STATUS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS";
	/**
	 * Maximum age in milliseconds for a loaded playlist. A value of zero or less turns the
	 * staleness check off in loadPlaylist.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio196424_PlaylistManager() {
		super("Radio196424_PlaylistManager");
	}
	
	/**
	 * On a null playlist or a null or empty filename, sets ERROR_SAVING and broadcasts an error.
	 * Otherwise it wraps the playlist in a loader and saves it. Success sets SAVED and sends
	 * BROADCAST_PLAYLIST_SAVED with the filename, and an IOException sets ERROR_SAVING with an
	 * error broadcast. The loader is stored in the field, and onDestroy leaves it alone while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			{
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Radio196424_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio196424_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns a playlist only when the load succeeds and is fresh, setting FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING along the way. A cancelled load returns null and leaves the status
	 * unchanged, and the caller detects the cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return null;
		}
	
		try {
			long timeLoadStarted = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long timeLoadReturned = loader.timestamp;
				// Example: the load starts at 100000 and loader.timestamp is 40000, so age is
				// 60000, which is fresh under the 86400000 default. A timestamp later than the
				// start time gives a negative age and is treated as stale.
				long age = timeLoadStarted - timeLoadReturned;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			// This catch must stay before the IOException catch, because FileNotFoundException is
			// a subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND); 
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio196424_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The field is updated first. commit writes synchronously, so a readStatus call made after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor edit = sp.edit();
		if (edit == null) {
			return;
		}
		edit.putString(PREF_STATUS, newStatus.name());
		edit.commit();
	}

	/**
	 * The current status is always included. The filename and playlist id extras are added only
	 * when non-null, so receivers must handle their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio196424_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio196424_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio196424_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio196424_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	// Static/package-private getters (with ContextWrappers as parameters)
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the instance field, so it works from any
		// component that has a ContextWrapper.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus ps = readStatus(contextWrapper);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name is turned back into a
	 * constant with valueOf, so it must match a PlaylistStatus name exactly.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Except while saving, a pending or running load is marked cancelled by setting its state
		// directly. A pending or running expansion is cancelled through its own method.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is validated, so a bad request briefly shows
			// as loading before it shows as ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 24 hours
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				// Any cancel flag is checked after this returns, so a cancel during the load takes
				// priority over a stale, missing or failed result.
				Playlist result = loadPlaylist(filename, maxAge);
				// A cancelled load is reported as an error rather than as 'not loaded'
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())
				) {
					// This is reached if the service-wide flag, the loader or the expander reports
					// a cancel. The last can be left over from an earlier EXPAND.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result == null) {
					// The result can be null without a cancel, and then the status that
					// loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) goes out in
					// EXTRA_STATUS so receivers can tell the cases apart.
					Intent in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra(EXTRA_STATUS, status.name());
					in.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(in);
				} else {
					// On the other hand, if the playlist has been loaded, it can be broadcast back
					// to the main activity/fragment classes:
					if (result != null) {
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast is sent, so a receiver
						// calling getCurrentPlaylist sees the new one.
						setCurrentPlaylist(result);
						in.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(in);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the shared static playlist. If nothing has been loaded yet, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// The working operation will already have been aborted by the onStartCommand()
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot of the shared playlist so the rest of this branch uses one object
			// even if setCurrentPlaylist is called meanwhile.
			final Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Error broadcasts below carry the id of the playlist being expanded, not the id of
			// any new one.
			final String old_playlist_id = pl.id;
			// Each id names a string-array resource and defaults to 0 when the extra is absent.
			final int fileid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typeid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// True when the extra asks for a save and the filename is not the empty string. A null
			// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = 
					(!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
			
			Playlist newPl = null;
			
			// A cancel that arrived before the expansion started is reported here, and the later
			// checks skip it by looking for CANCELLED_EXPANDING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
			} else {
				
				Resources res = getResources();
				if (res != null) {
					// The expander starts from the current playlist's id and name, and its
					// description, author, link and image URL are copied over. The four arrays are
					// then expanded together.
					expander = new Playlist.PlaylistExpander(pl.id, pl.name);
					if (expander != null) {
						String[] files = res.getStringArray(fileid);
						String[] titles = res.getStringArray(titleid);
						String[] descriptions = res.getStringArray(descid);
						String[] trackTypes = res.getStringArray(typeid);
						expander.description = pl.description;
						expander.author = pl.author;
						expander.link = pl.link;
						expander.imageUrl = pl.imageUrl;
						newPl = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			
			// A cancelled expansion is reported as such; any other missing result is an error
			if (status == PlaylistStatus.CANCELLED_EXPANDING) {
				// A cancel found before expanding has been reported already
			} else if ((expander != null && expander.isCancelled())) {
				// This handles a cancel that reached the expander while expand ran, because
				// onStartCommand can cancel it from the main thread.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, old_playlist_id);
			} else if (newPl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, old_playlist_id);
			} else {
				// After EXPANDED is set, an optional save moves the status on to SAVING, then
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				if (newPl != null) {
					Intent in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_EXPANDED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, and the broadcast
					// carries the new playlist's id.
					setCurrentPlaylist(newPl);
					in.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
					sendBroadcast(in);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPl, filename);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a CANCEL can reach a load
		// or expansion that is busy on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();	
			if (ACTION_CANCEL.equals(action)) {
				// Flag the cancellation here, so the running operation can stop before the
				// queued CANCEL intent reaches onHandleIntent
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state field directly, while the
					// expander is stopped through its cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to the superclass for queueing, and
		// onHandleIntent does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

}
