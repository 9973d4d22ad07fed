/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The most recent loaded or expanded playlist is kept in
 * a static field, and an expand request works on that playlist, so a load normally has to succeed
 * first. Each step's status is written both to a volatile field and to shared preferences, so
 * other components can query it through the static helpers without a service instance. A cancel
 * request is acted on in onStartCommand on the main thread, where it sets flags and loader or
 * expander state that the worker checks after its current step.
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

public class Radio196414_PlaylistManager extends IntentService
{
	/**
	 * An IntentService must always have a constructor that calls the super constructor.  The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	public Radio196414_PlaylistManager()
	{
		super(Radio196414_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; volatile makes each
	 * write visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for a load and also the loader for a save, so onDestroy looks at status to
	 * tell which job it belongs to.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request; the worker reads it after loading and before expanding.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives a single service instance; it is assigned before each success
	 * broadcast so receivers can read the new playlist with getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    @Override
    public void onCreate()
	{
        // The service is being created
		super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
	{
        // The service is starting, due to a call to startService()
    	if (intent != null)
		{
    		final String action = intent.getAction();
    		// Cancel has to happen here because onHandleIntent processes intents one at a time, so
    		// a queued cancel would wait until the job it should stop had finished.
    		if (ACTION_CANCEL.equals(action))
    		{
    			// Cancel all
    			cancelRequested = true;
    			// The loader is stopped by setting its state directly, while the expander is
    			// stopped with cancel().
    			if (playlistLoader != null)
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			if (playlistExpander != null)
    				playlistExpander.cancel();
    			stopSelf();
    		}
		}
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
	{
        // The service is no longer used and is being destroyed
    	if (status != PlaylistStatus.SAVING)
    	{
	    	// Because playlistLoader also holds the save loader, skipping this during SAVING lets
	    	// a write that is already running finish when the service is destroyed.
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so a rejected request moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age is 1 day by default
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				
				// A null or empty filename is an error; when it is null, the error broadcast has
				// no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// If any of these cancel signals is set, the request reports CANCELLED_LOADING
					// even when a playlist was read. The playlist is dropped and the current
					// playlist keeps its old value.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Status stays FRESH here, as set in loadPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							// The status extra says why there is no playlist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist last published by a load or an earlier
				// expand.
				final Playlist incompletePlaylist = getCurrentPlaylist();
				if (incompletePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String id = incompletePlaylist.id;
					// Each of the four array IDs defaults to 0; res.getStringArray throws
					// Resources.NotFoundException for 0 or any unknown ID, so the caller has to
					// supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename gets past this test, so with the flag set, savePlaylist
					// still runs and then reports ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel received before this point skips the expansion entirely and sends
					// its error here.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist != null ? incompletePlaylist.id : null);
					}
					else if (incompletePlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.name);
							if (playlistExpander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// These values are copied from the incomplete playlist, so the
								// built playlist keeps its cache location, type, base name and
								// tag.
								playlistExpander.cacheDir = incompletePlaylist.cacheDir;
								playlistExpander.mimeType = incompletePlaylist.mimeType;
								playlistExpander.baseName = incompletePlaylist.baseName;
								playlistExpander.playlistTag = incompletePlaylist.playlistTag;
								// This call returns normally even when the expander is cancelled
								// part way through; the check after this block catches that case.
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Expander cancellation wins over a built playlist; nothing is published. A cancel
					// found before expanding was reported above.
					if (status != PlaylistStatus.CANCELLED_EXPANDING && playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (playlist != null)
					{
						// Status becomes EXPANDED before any save, so a save then moves it through
						// SAVING to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Save the expanded playlist?
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING)
					{
						// This branch is reached when there was no cancel but no playlist was
						// built, for example when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is recorded even for bad arguments; with no current playlist, status goes
				// from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		// The loader is stored in the field before loading starts, so a cancel request or
		// onDestroy can change its state while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return playlist;
		try
		{
			// Attempt to read the playlist from the file provided, if any earlier one exists
			final long currentTimeMilliSecs = System.currentTimeMillis();
			// Load failure and cancellation are shown through the loader's state, which the next
			// lines check.
			playlistLoader.load(Radio196414_PlaylistManager.this, filename);
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return playlist;
			// The age is measured from a time taken before loading, so the time the load takes is
			// not counted. With the default max of 86,400,000 ms, a file saved 172,800,000 ms
			// earlier is STALE and null is returned.
			final long msSinceLastSave = currentTimeMilliSecs - playlistLoader.timestamp;
			// A timestamp later than now gives a negative age, which also counts as STALE. A max
			// age of 0 or less turns off the age check.
			if (maxAgeMilliSecs > 0 && (msSinceLastSave < 0 || msSinceLastSave > maxAgeMilliSecs))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// Only a fresh file is turned into a Playlist.
				playlist = playlistLoader.toPlaylist(Radio196414_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
		}
		catch (FileNotFoundException e)
		{
			// Don't consider this an error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			// FileNotFoundException is a subclass of IOException and is caught first, so a missing
			// file is reported as NOT_FOUND through PLAYLIST_NOT_LOADED and not as an error.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename goes directly to the error path below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// While this loader writes, status is SAVING, so onDestroy leaves it running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.save(Radio196414_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast saved status
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// Returning here skips the error reporting below; an IOException falls through to
				// it instead.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// commit() writes synchronously, so the static getters see the new status as soon as this
		// method returns.
		status = newStatus;
		// Cache status in shared prefs
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null)
			{
				spe.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				spe.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers set the status before calling
		// this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * This and the two helpers after it read the status from shared preferences rather than the
	 * field, so they work from any component with a context.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(SHARED_PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
		
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
	/** Action to load */
	static final String ACTION_LOAD = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.LOAD";
	/** Action to cancel */
	static final String ACTION_CANCEL = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.CANCEL";
	/** Action to expand a playlist */
	static final String ACTION_EXPAND = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.EXPAND";
	/** Action to save the currently-loaded playlist */
	static final String ACTION_SAVE = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.SAVE";
	/** Broadcast action for error */
	static final String ACTION_ERROR = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.ERROR";
	/** Broadcast action for playlist loaded */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action for playlist not loaded */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action for playlist expanded */
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action for playlist saved */
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * These keys are used both in incoming requests and in outgoing broadcasts; EXTRA_FILENAME
	 * appears in both directions.
	 */
	static final String EXTRA_STATUS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev669496.app701547.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
