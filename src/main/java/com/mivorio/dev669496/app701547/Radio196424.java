/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while
 * AudioCacheService keeps track of cached downloads. onCreate either builds the Playlist directly
 * from resource arrays or asks Radio196424_PlaylistManager to load or expand it. In the second
 * case the result comes back later as a broadcast, and the receiver reads it from the manager's
 * static current playlist. onStart binds the player service and registers receivers that copy
 * playback state, position and titles into the controls, and onStop saves, unbinds and unregisters
 * in turn. Context-menu choices lead to playback commands, cache operations, a two-dialog
 * track-info flow, and a ringtone flow that first asks for the settings-write and storage
 * permissions.
 */
package com.mivorio.dev669496.app701547;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own adapter click and context-menu listener, so refreshPlaylistView hands it
 * to AudioListAdapter in both roles, and the adapter reports rows by playlist index.
 */
public class Radio196424 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Ids for the managed dialogs. showDialog(DIALOG_GETTING_INFO) shows a progress dialog, and
	 * its onPrepareDialog step starts the fetch. A successful fetch removes that dialog and opens
	 * DIALOG_TRACKINFO with the result.
	 */
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Holds the last background passed to applyColors that was not -1; it is painted onto the
	 * music_controls group.
	 */
	private int toolbarColor;

	/**
	 * Receives the player service's broadcasts. Every action is ignored unless the service's
	 * playlist matches this activity's playlist, so playback started from a different list leaves
	 * these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(isPlayingCurrentPlaylist()) {
				if("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.STATE");
					int playerType = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 0);

					// valueOf throws if the state extra is missing or names no PlaybackState
					// constant, so the service must always send a valid name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					switch(state) {
					// The service may still be buffering here, but the pause button is shown at
					// once. Blinking stops and the time is reset to 0:00, so the last track's
					// position is not left on screen.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						if(blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if(seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if(blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused is the only state that starts the blinker, which flashes the time
					// display until Preparing, Playing or Stopped stops it and makes the display
					// visible again.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// The seek bar may have been cleared in onStop, so it is looked up again
						// before it is reset to zero.
						if(seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if(blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it is not already the no-track text, so
						// that placeholder stays visible after a stop.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;

					default:
						break;
					}

					// Every state change redraws all rows, because each row can show its own
					// playing or paused marker.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra is in the same units that TimeFormatter.format takes. The
					// time text is always updated; the seek bar is moved only while a reference to
					// it is held.
					if(seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						int pos = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(pos));
					}
				}
				else if("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.NOW_PLAYING_TEXT");

					// An empty or missing text falls back to the no-track placeholder. A stopped
					// service with a real title on screen gets an empty title instead, which
					// matches the blank that the Stopped case sets.
					if(text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					}
					else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}

					setTrackTitle(text);
				}
				else if("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.mivorio.dev669496.app701547.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE");
					if(msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results and replaces this activity's playlist with the
	 * manager's static current playlist. Repeat is reset to OFF and the shuffle order is kept.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is worked out before the playlist field is replaced, because it compares
				// against the old list. It is false with no service, true when the service holds
				// no playlist at all, and otherwise true when the service's list matches the old
				// one.
				boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist);
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				// getShuffleMode still reads the old playlist at this point, so the shuffle choice
				// carries over to the new list.
				Playlist.PlaybackOrder order = getShuffleMode();

				Playlist p = Radio196424_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = mode;
					playlist.order = order;
					// restoreCurrentTrack may move the new list's current index to the service's
					// playing item, copy the service state, and hand the list to the service, so
					// it runs before the view is rebuilt.
					restoreCurrentTrack(playlist);

					refreshPlaylistView();
					// After a plain load, the list is written back at once through the manager's
					// SAVE action.
					savePlaylist();

					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the list is rebuilt from resources through the
				// expand path, whose result arrives as PLAYLIST_EXPANDED.
				loadPlaylist();
			}
			else if("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(playlist);
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				Playlist.PlaybackOrder order = getShuffleMode();

				Playlist p = Radio196424_PlaylistManager.getCurrentPlaylist();
				if(p != null) {
					playlist = p;
					playlist.repeatMode = mode;
					playlist.order = order;
					restoreCurrentTrack(playlist);

					refreshPlaylistView();

					if(isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
					// anything: it stops the refresh spinner that loadPlaylist started.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings each playlist item's cache entry in line with the files on disk
	 * and the service's current track. The activity field must be set before execute, because
	 * doInBackground dereferences it. The Boolean result is true when any entry changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio196424 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			if(activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays a different playlist, an empty placeholder item
					// stands in for the current track.
					AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int  count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String path = item.uri;
						boolean isCurrent = item.isSameItem(current);

						if(activity.cacheService.contains(path)) {
							CacheItem cacheItem = activity.cacheService.getItem(path);

							// Clear the downloaded flag if the cached file can no longer be used
							if(cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(path))) {
								activity.cacheService.setDownloaded(path, false);
								result = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;
							// With auto-download on, a QUEUED entry starts downloading only if the
							// item is cacheable and not a live stream. The two false flags are the
							// ones used elsewhere for a download without autoplay.
							if(autoCache && state == CacheItem.CacheState.QUEUED) {
								if(item.isCacheable() && !item.streamType.isLive()) {
									activity.cacheService.startDownload(item.uri, false, false);
								}
							}
							else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// An entry marked PLAYING or STREAMING that is no longer the
								// service's current track is reset to STOPPED. This clears the
								// marker left by a track that has ended or been replaced.
								if(!isPlaying || !isCurrent) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's entry copies the service state: STREAMING or PLAYING
						// while sound is playing, PAUSED while paused. A stopped service leaves
						// the entry as it is.
						if(isPlaying && isCurrent) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									result = true;
								}
								else {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									result = true;
								}
							}
							else if(activity.audioService.isPaused()) {
								activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else {
					// Without a player service, only the downloaded flag is checked against the
					// files that exist on disk.
					int  count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if(item == null) {
							continue;
						}

						String path = item.uri;

						if(activity.cacheService.contains(path) && activity.cacheService.getItem(path).downloaded && !(cachingEnabled && activity.isCachedFileAvailable(path))) {
							activity.cacheService.setDownloaded(path, false);
							result = true;
						}
					}
				}
			}

			// The flag is boxed so that onPostExecute can cast the plain Object result back to
			// Boolean.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;

			// The list is redrawn only when the pass changed an entry and was not cancelled.
			// onStop cancels and drops the task, so a finished pass does not touch a stopped
			// screen.
			if(!isCancelled() && changed) {
				if(activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	// --- Variables

	private static boolean initialized = true;
	/**
	 * Static helper shared by every instance; isActivityEnabled asks it whether this screen is
	 * enabled.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet read. onCreate fills it from AppInfo, and the share fallbacks use it to
	 * look up the app name.
	 */
	int themeIndex = -1;

	// Service stuff
	private boolean cacheBound;
	/**
	 * Set true when the system asks to retain an instance across a configuration change, and reset
	 * in onPause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	private PlaylistLoadTask playlistLoader;
	/**
	 * Holds the chosen ringtone action while permission dialogs or the settings screen are open: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. pendingTrackIndex holds the chosen row, with -1
	 * meaning none.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from preferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Controls tint; these defaults stand until applyThemeColors replaces them with the theme's
	 * colour or a given one.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	// Service connection
	private AudioService audioService;
	/**
	 * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice and onStop unbinds even when the connection has
	 * not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;

	// Flags indicating whether ringtone menu should be shown
	private boolean ringtoneEnabled = false;
	/**
	 * Like ringtoneEnabled, these start false and decide which entries onCreateItemContextMenu
	 * adds and which of those actions onContextItemSelected carries out.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When true, the share action is shown in the toolbar with an icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareIcon = false;

	// Blinking time display to indicate pause state
	private boolean blinkOn = false;

	// --- Receivers

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// --- UI elements
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;	
	private TextView trackTitleView;
	private TextView timeCurrentView;
	/**
	 * Stays null until the options menu exists, and is also null when the refresh action was
	 * removed. While it is null, startRefreshAnimation only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private CacheRefreshTask cacheTask;
	/**
	 * Each tick shows or hides the time text by blinkOn and then flips the flag, so the display
	 * alternates. Starting with blinkOn false, the first tick hides the time and the second shows
	 * it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(timeCurrentView != null) {
				if(blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = blinkOn ? false : true;
			}
		}
	});
	
	/**
	 * Inflated once in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState
	 * to record the scroll position.
	 */
	private View trackInfoView;
	/**
	 * True from showTrackInfo until the dialog is confirmed or cancelled. It is saved with the
	 * instance so the dialog contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;

	// Remember TrackInfo dialog contents
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog, saved while it is showing and restored in a post after
	 * the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched. It is cleared on success, error or cancel, so a non-null
	 * value saved in the bundle marks a fetch that was interrupted.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live item whose info request failed. isNewHtml compares against it so that a
	 * repeat request for that stream skips the network and shows the item's own details.
	 */
	volatile String lastBadHtml;

	// ---

	private boolean playlistExpandable;
	/**
	 * When set, refreshPlaylistView and the service connection start track 0 and then clear it;
	 * onCreate resets it to false.
	 */
	private boolean pendingPlayback;
	/**
	 * startProgressWhenReady records a spinner request made before the refresh menu item existed.
	 * needRefresh decides whether the refresh action stays in the options menu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	
	/**
	 * Mirrors the title text even while the view is absent. It is saved with the instance and
	 * compared against the no-track placeholder in the receivers.
	 */
	private String statusText;

	/**
	 * Created with the activity, so the task callbacks post their dialog and toast work through it
	 * to the activity's thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	
	// --- Listeners

	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			boolean isPlaying = isPlayingCurrentPlaylist();
			// The paused-state blink is resumed here, because onStop stopped it and the Paused
			// broadcast may have been sent while the receiver was not registered.
			if(audioService != null && isPlaying && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
				blinker.start();
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if(playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Any deferred start of the first track happens only after the service holds the
				// playlist.
				if(pendingPlayback) {
					playTrack(0);
					pendingPlayback = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		} 
	};

	/**
	 * On connect, the cache service is pointed at this screen's own cache file. On disconnect, the
	 * playlist loader reference is dropped along with the bound flag.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			cacheService = (AudioCacheService)b.serviceReference.get();
			cacheBound = true;

			cacheService.requestCacheFile("Radio196424_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			playlistLoader = null;
		} 
	};

	// ---

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if(pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onItemClick(int itemIndex) {
		if(itemIndex >= 0) {
			playTrack(itemIndex);

			String event = getEventName();
			String name = getString(R.string.Radio196424_activity_title);
		}
	}

	// ---

	@Override
	protected final void applyColors(int background, int foreground) {
		// A color of -1 keeps the current toolbar color. foreground is passed on, where -1 means take
		// the color from the theme.
		if(background != -1) {
			toolbarColor = background;

			LinearLayout group = findViewById(R.id.music_controls);
			if(group != null) {
				group.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(foreground);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if(playlist == null || !playlist.isValidIndex(itemIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(itemIndex);

		if(item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if(ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		}

		if(notificationEnabled) {
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		}

		if(alarmEnabled) {
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}

		if(shareEnabled) {
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected final boolean isActivityEnabled() {
		// Decided by the shared static helper for this activity and the "none" key.
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Radio196424_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system "modify system settings" screen
		if(requestCode == 50) {
			// The request code 50 matches the startActivityForResult call in
			// requestWriteSettingsPermission. If permission was granted, the stored action
			// continues to the storage-permission step; otherwise the pending request is dropped.
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
					saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();

			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);

					startService(intent);

					String event = getEventName();
					String name = getString(R.string.Radio196424_activity_title);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev) {
				// A true result here also guarantees that audioService is not null.
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if(playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffled order and confirms the new mode with a
				// toast.
				Playlist.PlaybackOrder order = getShuffleMode();
				if(order == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch(mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled;

		if(position != -1) {
			Intent intent = null;

			switch(item.getGroupId()) {
			case 1: // ringtone
				if(ringtoneEnabled) {
					// The system settings-write permission is checked first.
					// saveRingtoneWithPermission then checks storage access before anything is
					// written.
					if(canWriteSettings()) {
						saveRingtoneWithPermission(1, position);
					}
					else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2: // notification sound
				if(notificationEnabled) {
					if(canWriteSettings()) {
						saveRingtoneWithPermission(2, position);
					}
					else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3: // alarm sound
				if(alarmEnabled) {
					if(canWriteSettings()) {
						saveRingtoneWithPermission(3, position);
					}
					else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4: // share
				if(shareEnabled) {
					if(playlist != null) {
						AudioItem shareItem = playlist.getItem(position);

						if(shareItem != null) {
							String msg = getNowPlayingText(shareItem);

							// An empty now-playing message falls back to a listening-to message
							// built from the app's name.
							if(msg.length() == 0) {
								String title = AppInfo.getAppName(this, themeIndex);
								msg = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if(intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // track info
				// Only the item is recorded here. onPrepareDialog for DIALOG_GETTING_INFO picks
				// the fetch task and starts it.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						audioItem.streamType.isLive();
						trackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			case 11: // download to cache and play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live and non-cacheable items are skipped. A bound cache service starts the
					// download directly; otherwise an intent starts AudioCacheService with the uri
					// and the autoplay flag.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if(cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true);
						}
						else {
							intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", true);
							startService(intent);
						}

						String event = getEventName();
						String name = getString(R.string.Radio196424_activity_title);
					}
				}
				break;

			case 12: // download to cache only
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLive()) {
						if(cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false);
						}
						else {
							intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13: // cancel cache download
				if(playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14: // play now
				playTrack(position);

				String event = getEventName();
				String name = getString(R.string.Radio196424_activity_title);
				break;

			case 15: // play now
				playTrack(position);

				String event2 = getEventName();
				String name2 = getString(R.string.Radio196424_activity_title);
				break;

			case 16: // pause
				// Pause, and stop below, act only when the service plays this list and the row can
				// be played, so a command cannot reach unrelated playback.
				if(audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					boolean canPlay = isPlaying && playlist.canPlay(position);
					if(canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17: // stop
				if(audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					boolean canPlay = isPlaying && playlist.canPlay(position);
					if(canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18: // reset progress
				boolean progressReset = false;

				// When the row belongs to the playing list, playback is stopped before its saved
				// progress is set to zero; otherwise only the cache service's progress is cleared.
				// Rows are redrawn only when something was reset.
				if(audioService != null && playlist != null) {
					boolean isPlaying = playlist.matches(audioService.getPlaylist());
					boolean canPlay = isPlaying && playlist.canPlay(position);
					if(canPlay) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if(cacheService != null) {
							cacheService.setProgress(playlist.getUriAt(position), 0);
						}

						progressReset = true;
					}
					else if(cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(position), 0);
						progressReset = true;
					}

					if(progressReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete from cache
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if(audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unknown groups return the superclass result directly, skipping the handled flag.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityTitle(R.string.Radio196424_activity_title);

		// Inflate controls in stub
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);

			View controls = stub.inflate();
			if(controls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set onClick handlers
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Setup list
		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Create data backing list, and get saved index and state  
		boolean wasGettingTrackInfo = false;
		if(themeIndex == -1) {
			themeIndex = AppInfo.getThemeIndex(this);  
		}

		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These bundle keys must match the ones written in onSaveInstanceState, including the
			// spelling of "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html"); 
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was interrupted or the info dialog was open. Either case sets the
			// cache age below to zero.
			wasGettingTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// --- Check if we are loading
		pendingPlayback = false;

		boolean isLoading = Radio196424_PlaylistManager.isLoading(this);
		// While the manager is already loading, no second request is sent and the result arrives
		// by broadcast. The flags are worked out again only on a fresh start, because a restored
		// bundle already holds them.
		if(!isLoading) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio196424_track_types, R.array.Radio196424_track_files);

			if(playlistExpandable) {
				needRefresh = true;

				// The cache age is one day (86,400,000 ms) normally, and 0 while track info was
				// being fetched or shown.
				long maxAgeMs = (showingTrackInfo || wasGettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

				Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.LOAD", null, this, Radio196424_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196424_playlist.json");
				intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
				startService(intent);
			}
			else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays, with repeat off and the current shuffle order.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio196424/radio_playlist_701547_669496_196424";
				builder = builder.fromResources(this, R.array.Radio196424_track_files, R.array.Radio196424_track_titles, R.array.Radio196424_track_descriptions, R.array.Radio196424_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.order = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();

				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio196424_track_types, R.array.Radio196424_track_files);
				needRefresh = playlistExpandable;
			}

			if(Radio196424_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = findViewById(R.id.contentAdLayout);
		AdManager.attach(this, layout);

		// Get rotation constant
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if(display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_TRACKINFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
	            .setTitle(R.string.audio_context_menu_track_info)
	            .setView(trackInfoView)
	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int whichButton) {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                    	showingTrackInfo = false;
                    }
                })
                .create();
			break;
			
		case DIALOG_GETTING_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di) {
					if(infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Set visibility of Share menu icon
		if(showShareIcon) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Set visibility of Refresh menu icon
		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;

		switch(id) {
		case R.id.refresh:
			savePlaybackState();
			loadPlaylist();

			String event = getEventName();
			String name = getString(R.string.Radio196424_activity_title);

			handled = true;
			break;

		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			handled = true;
			break;

		case R.id.share:
			String msg = "";

			// The message is built from the service's track title, with the current item's uri
			// appended when it can be shared. For a title "Song A" and a shareable item, it
			// becomes the listening-to text for "Song A", a space, then the uri.
			if(audioService != null && audioService.hasTrack()) {
				String track = audioService.getTrackTitle();
				if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, track);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUrl()) {
					if(msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				msg = getNowPlayingText(currentItem);
			}

			if(msg.length() == 0) {
				String title = AppInfo.getAppName(this, themeIndex);
				msg = getString(R.string.listening_to, title);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);

			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			// The shuffle items report false, so the superclass also receives them through the
			// final expression.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// This action always shows a toast that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records the scroll row and track so refreshPlaylistView can scroll back on the next
		// build.
		savePlaybackState();

        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if(id == DIALOG_TRACKINFO) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView text;
				View line;
				View heading;
				
				text = trackInfoView.findViewById(R.id.title_text);
				if(text != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so that the scroll happens after the new description has been
							// laid out; scrolling earlier would be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == DIALOG_GETTING_INFO) {
			final AudioItem item = trackInfoItem;
			if(item != null) {
				// Live items are fetched by URL unless their uri matches the last failure; in that
				// case the dialog shows the item's own details. Other items read an asset file
				// descriptor or fetch remotely.
				if(item.streamType.isLive()) {
					if(isNewHtml(item.uri)) {
						trackInfoItem = item;

						TrackInfoTask.TrackInfoTaskInterface listener = new TrackInfoTask.TrackInfoTaskInterface() {
							@Override
							public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onTrackInfoError(String result) {
								// Recording the failed uri makes the next request for this stream
								// go straight to the item's own details.
								lastBadHtml = item.uri;
								infoTask = null;
								trackInfoItem = null;

								final String message = (result == null) ? getString(R.string.error_getting_track_info) : result; 

								if(handler != null) {
									handler.post(new Runnable() {
                                        @Override
                                        public void run() {
											removeDialog(DIALOG_GETTING_INFO);
											// A host-lookup failure is reported with the track's
											// title instead of the raw exception text.
											if(message.startsWith("java.net.UnknownHostException:")) {
												showToast(getString(R.string.audio_track_host_unavailable, item.title));
											}
											else {
												showToast(message);
											}
										}
									});
								}
							}
						};

						UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
						infoTask = urlTask;
						urlTask.execute(item.uri);
					}
					else {
						// Must be reloading
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					trackInfoItem = item;

					TrackInfoTask.TrackInfoTaskInterface listener = new TrackInfoTask.TrackInfoTaskInterface() {
						@Override
						public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo info) {
							showTrackInfo(item, info);
						}

						@Override
						public void onTrackInfoError(String result) {
							infoTask = null;
							trackInfoItem = null;

							final String message = (result == null) ? getString(R.string.error_getting_track_info) : result; 

							if(handler != null) {
								handler.post(new Runnable() {
                                    @Override
                                    public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										if(message.startsWith("java.net.UnknownHostException:")) {
											showToast(getString(R.string.audio_track_host_unavailable, item.title));
										}
										else {
											showToast(message);
										}
									}
								});
							}
						}
					};

					if(item.isAsset()) {
						try {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;

							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String s;

							// The playlist folder is prefixed when set: folder "music" and uri
							// "a.mp3" open the asset "music/a.mp3".
							if(folder == null || folder.equals("") ) {
								s = url;
							}
							else {
								s = folder + "/" + url;
							}

							// openFd throws IOException when the asset cannot be opened, for
							// example when it is absent. The catch below then clears the fetch
							// state and reports the error.
							AssetFileDescriptor fd = getAssets().openFd(s);
							assetTask.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							
							infoTask = null;
							trackInfoItem = null;
							
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										showToast(getString(R.string.error_getting_track_info));
									}
								});
							}
						}
					}
					else {
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						infoTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			}
			else {
				// No item to get info for, show Toast instead
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO); showToast(getString(R.string.unable_to_get_track_info));
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
				
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.resume();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		// Record TrackInfo dialog displaying state
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();  // record current Y scroll position

				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to service
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startTrackIntent = new Intent("com.mivorio.dev669496.app701547.audio.action.START", null, this, AudioService.class);
			startTrackIntent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);

			bindService(startTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev669496.app701547.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerLocalReceiver(audioReceiver, filter);
			}		

		}

		if(ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerLocalReceiver(ringtoneReceiver, ringtoneFilter);
			}		
		}

		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerLocalReceiver(playlistReceiver, playlistFilter);
			}		
		}

		// With a fresh bind, the service is usually still null here, and the connection callback
		// updates the controls once it arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Radio196424_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if(cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service, also while its bind is still waiting for the connection
		if(bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

        trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
		// Blinking and the progress ticks start again when the service reconnects after onStart.
		if(blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ---

	private static String getEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Safe to call from a task callback. It clears the fetch state at once and posts the UI work
	 * to the handler. Existing metadata lines are joined by the platform line separator, and a
	 * stream title goes under the item title after a blank line.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;

		if(handler != null) {

			handler.post(new Runnable() {
                @Override
                public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					
					// The empty value is compared by reference, so only the shared instance from
					// empty() is treated as having no metadata.
					if(info != null && info != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");

						if(info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// An online value of 0 counts as offline, and any other value as online.
						// Listener counts and the bitrate each add a line.
						trackInfoShoutcast = (info.online == 0) ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
						trackInfoShoutcast += nl;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += nl;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
						trackInfoShoutcast += nl;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
						trackInfoShoutcast += nl;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					trackInfoYear = "";
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACKINFO);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isCachedFileAvailable(String url) {
		// False when the cache service is not bound or the url is empty; otherwise the result is
		// whether a file exists at the service's path for that url.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	private boolean isNewHtml(String url) {
		boolean result;

		// A null uri counts as seen before, so it never triggers a fetch.
		if(url != null && !url.equals(lastBadHtml)) {
			result = true;
		}
		else {
			result = false;
		}

		return result;
	}

	// Keeps the current track of a newly loaded playlist in step with the one the service is playing
	private void restoreCurrentTrack(Playlist newPlaylist) {
		// When the service still holds the current playlist object itself, the new list's index is
		// left alone. A list that does not match the service's list returns early, so unrelated
		// playback keeps its own list.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.isLoggingEnabled();

				if(!servicePlaylist.isSameObject(playlist)) {
					if(!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only when it points at the item actually
					// playing. Otherwise the item is searched for in the new list, first as an
					// item and then by uri. If the service was at row 4 but its item now sits at
					// row 2, row 2 becomes current.
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied so the rebuilt rows show the same marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Seeds the manager's static slot with a playlist built from the path and the current modes,
	 * then asks the manager to expand the resource arrays and save the result. The outcome arrives
	 * as PLAYLIST_EXPANDED or ERROR, and either one stops the spinner started here.
	 */
	private void loadPlaylist() {

		Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio196424_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio196424/radio_playlist_701547_669496_196424";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.order = getShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.activityClassName = getClass().getName();

        Playlist p = b.build();
        Radio196424_PlaylistManager.setCurrentPlaylist(p);        

        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID", R.array.Radio196424_track_files);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio196424_track_titles);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio196424_track_descriptions);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio196424_track_types);

        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196424_playlist.json");
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if(playlistView != null) {
			// The adapter is created once; later builds only swap its playlist, which keeps the
			// list's scroll and view state.
			if(playlistView.getAdapter() == null) {
				playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio196424));			
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if(prefs != null) {
				// The row comes from savePlaybackState, with 0 when nothing has been saved yet.
				int index = prefs.getInt("listIndex", 0);

				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if(pendingPlayback && playlist != null && audioService != null) {
				boolean isPlaying = playlist.matches(audioService.getPlaylist());

				// A deferred start runs only when the service has a play request pending, or is
				// paused on a different list.
				if(audioService.isPlayPending() || (audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}

				pendingPlayback = false;
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// False while there is no service or no playlist.
		boolean result = false;

		if(audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and, for the ringtone type, telephony hardware. Each failure shows a toast. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if(item != null) {
					// Live streams cannot be used as ringtones
					if(item.streamType.isLive()) {
						Toast tst = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						tst.show();
					}
					else if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast tst = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						tst.show();
					}
					else {
						Intent intent = new Intent(Radio196424.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);								
					}
				}
				else {
					Toast tst = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					tst.show();
				}
			}
			else {
				Toast tst = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				tst.show();
			}
		}
		else {
			Toast tst = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
			tst.show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		// Any type other than ringtone, notification or alarm throws; the default case is listed
		// first, but switch order does not change matching.
		switch(ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		}

		return name;
	}

	private boolean canWriteSettings() {
		boolean result = false;

		// The settings-write check exists from API level 23 (M) onward; earlier versions always
		// report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  
			result = Settings.System.canWrite(this);  
		}
		else {
			result = true;
		}

		return result;
	}

	/**
	 * Stores the request first so the permission callbacks can finish it later. When storage
	 * access is missing, a rationale dialog or a direct request passes requestCode back to
	 * onRequestPermissionsResult. When it is already granted, the action runs at once and the
	 * pending values are cleared.
	 */
	private void saveRingtoneWithPermission(int requestCode, int menuItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItem;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String title = getString(R.string.file_save_permission_request);
				showMessageDialog(title,
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio196424.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Same as BUTTON_NEGATIVE
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// WRITE_EXTERNAL_STORAGE permission has been granted
			switch(requestCode) {
			case 1:
				setAsRingtone(menuItem, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(menuItem, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(menuItem, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the request, then explains it. OK opens the system write-settings screen for this
	 * package with request code 50, and onActivityResult resumes from there; Cancel or dismissal
	 * clears the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int menuItem) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = menuItem;

		showMessageDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);  
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev669496.app701547"));  
					startActivityForResult(settingsIntent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Same as BUTTON_NEGATIVE
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean isPhoneCapable() {
		// Counts as phone-capable when no TelephonyManager is returned; otherwise any phone type
		// but NONE counts.
		boolean result = true;		
		
		TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telMan != null) {
			result = telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * The mode goes to the service, to the local playlist, and into shared preferences under
	 * REPEAT_MODE. The menu passes a null message, so it changes the mode without a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Update repeat mode used if we create a playlist before the audioService rebinds
		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		// Persist the update in Preferences 
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder order = null;

		// Priority is the local playlist's order, then the service's order, then SEQUENTIAL.
		if(order == null) {
			// Shuffle mode not yet determined. See if we can get it from current Playlist
			if(playlist != null) {
				order = playlist.order;
			}
			else if(audioService != null) {
				order = audioService.getPlaybackOrder();
			}
			else {
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}

		return order;
	}

	/**
	 * Both the local list and the service's list are updated, which may be the same object. The
	 * choice is kept in shared preferences under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String msg) {
		if(playlist != null) {
			playlist.order = order;
		}

		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if(p != null) {
			p.order = order;
		}

		// Persist the update in Preferences 
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if(msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			// One Toast is reused, so a new message replaces the text on screen instead of
			// queueing behind it.
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item, the request is remembered and onCreateOptionsMenu starts the
		// spinner once the item exists.
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_action_view);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}
	
	private void setTrackTitle(String text) {
		// The text is recorded first so it can be saved even while the title view is missing.
		statusText = text;
		
		if(trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null) {                                                
			trackTitleView.setText(text);
		}
	}
	
	private String getNowPlayingText(AudioItem item) {
		String title = "";
		String album = "";
		String artist = "";
		String year = "";

		// An empty title falls back to the uri with no details. Otherwise album, artist and year
		// are added in brackets: "Song", album "LP", no artist and year "1999" give "Song (LP,
		// 1999)". A shareable uri is appended after a space, and the whole is wrapped in the
		// listening-to text.
		if(item != null) {
			title = item.title;
			if(title == null || title.length() == 0) {
				title = item.uri;
				if(title == null || title.length() == 0) {
					title = "";
				}
			}
			else {
				album = item.album;
				artist = item.artist;
				year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasAlbum || hasArtist || hasYear) {
					title += " (";

					if(hasAlbum) {
						title += album;

						if(hasArtist) {
							title += ", " + artist;
						}

						if(hasYear) {
							title += ", " + year;
						}
					}
					else {
						if(hasArtist) {
							title += artist;

							if(hasYear) {
								title += ", " + year;
							}
						}
						else {
							if(hasYear) {
								title += year;
							}
						}
					}

					title += ")";
				}

				if(item.hasShareableUrl()) {
					if(title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}
	
	private void setTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}

		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Sets the current row, then plays only when the adapter returns an item and the service
	 * reference exists. If the service is marked unbound, the same play intent is used to bind
	 * again; otherwise the controls are refreshed now.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track to play
        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the reference makes updatePlaybackUi set the title again from the
                // service.
                trackTitleView = null;

                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

	private void savePlaybackState() {
		if(layoutManager != null) {
			// Saves the first fully visible row, or 0 when none is, together with the playback
			// state name and the current track. commit writes synchronously.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);

					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Acts only when the service plays this list. The title is set only when the view has not been
	 * cached yet. Removing pending progress ticks before posting one keeps a single one-second
	 * chain running.
	 */
	private void updatePlaybackUi() {
		boolean isPlaying;

		if(audioService != null) {
			isPlaying = isPlayingCurrentPlaylist();
			if(isPlaying) {			
				if(audioService.hasTrack()) {
					if(trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying() && timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean showPause) {
		// The pause button is shown only when it was asked for and the service plays this list;
		// exactly one of play and pause stays visible.
		if(showPause && isPlayingCurrentPlaylist()) {
			showPause = true;
		}
		else {
			showPause = false;
		}
		
		if(playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * -1 takes the primary colour from the toolbar theme when that theme attribute resolves, and
     * any other value is used directly. The secondary colour is blended from the same theme. Play,
     * pause, stop and both text views are tinted with the primary colour.
     */
    private void applyThemeColors(int theme_color) {
    	if(theme_color == -1) {
    		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if(theme != 0) {
    			primaryColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeContext(this, theme));
    		}
    	}
    	else {
    		primaryColor = theme_color;
    	}
        secondaryColor = primaryColor;
    	int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(theme != 0) {
            secondaryColor = ThemeUtils.blendThemeColor(ThemeUtils.getThemeContext(this, theme), primaryColor);
		}
    	
        ImageView play = findViewById(R.id.play);
        if(play != null) {
        	play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    	
        TextView text = findViewById(R.id.track_title);
        if(text != null) {
        	text.setTextColor(primaryColor);
        }
    	
        text = findViewById(R.id.time_current);
        if(text != null) {
        	text.setTextColor(primaryColor);
        }
    	
        ImageView stop = findViewById(R.id.stop);
        if(stop != null) {
        	stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

	private void showMessageDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles OK and Cancel, and callers tell them apart by the button value
		// passed as which.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196424.PlaylistManager.action.SAVE", null, this, Radio196424_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196424_playlist.json");

        // The manager reads the list from its static slot, so the slot is filled before the SAVE
        // request starts.
        Radio196424_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
}
