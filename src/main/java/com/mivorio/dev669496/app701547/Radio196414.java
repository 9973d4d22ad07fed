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

import com.mivorio.dev669496.app701547.Playlist.PlaybackOrder;
import com.mivorio.dev669496.app701547.Playlist.PlaylistExpander;
import com.mivorio.dev669496.app701547.Playlist.PlaylistSource;
import com.mivorio.dev669496.app701547.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the listener objects handed to
 * AudioListAdapter in refreshPlaylistView, so row clicks arrive at onItemClick and row context
 * menus at onCreateItemContextMenu.
 */
public class Radio196414 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * One helper shared by every instance of this activity; isActivityEnabled asks it with the key
     * "none".
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected final void applyColors(final int toolbarColor, final int accentColor) {
        // A toolbarColor of -1 leaves the stored toolbar color untouched; any other value is
        // stored and painted on the controls container. accentColor goes straight to
        // applyThemeColors, where -1 again means the color is taken from the toolbar theme.
        if (toolbarColor != -1) {
            // apply custom toolbar color
            this.toolbarColor = toolbarColor;
            // Looked up by the id the ViewStub carried, so it finds a LinearLayout only if the
            // inflated controls themselves use that id; a null result is tolerated.
            final LinearLayout view = this.findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Radio196414_activity_title);
    }

    @Override
    protected final boolean isActivityEnabled() {
        return Radio196414.activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored; otherwise playTrack marks the row current and asks the
        // service to play it.
        if (index >= 0) {
            playTrack(index);
            final String eventName = getEventName();
            final String eventValue = getString(R.string.Radio196414_activity_title);
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        // Each entry's group id picks the action and its item id carries the track index, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. An invalid index or a missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A null item still gets the option entries under a generic header; only the
            // track-info entry needs the item itself.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, because setRingtone refuses
            // TYPE_RINGTONE when hasTelephony is false.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * -1 means not yet chosen; onCreate fills it from AppInfo.getThemeIndex, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Inflated in onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog, saved while the dialog shows and reapplied
     * after the description is laid out; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These dialog texts are written by showTrackInfo and kept in the saved state, so a recreated
     * activity can refill dialog 2; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is
     * pending, and it is parcelled into the saved state under "GettingTrackInfo".
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True from showTrackInfo until dialog 2 is confirmed or cancelled. It makes
     * onSaveInstanceState capture the scroll offset and makes onCreate load the cached playlist
     * with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it survives
     * recreation; the Stopped and now-playing handling compare it with the no_track string.
     */
    private String statusText;
    /**
     * -1 means no request is in flight. Otherwise the two fields hold the sound type code (1
     * ringtone, 2 notification, 3 alarm) and the track index, across the system write-settings
     * screen and the runtime permission prompt.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Running track-info task; it is cancelled when progress dialog 3 is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Uri of the last live stream whose info lookup failed; isNewBadHtml compares against it so
     * onPrepareDialog skips refetching that url. It is volatile so a write from the lookup
     * callback is seen by other threads, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint values replaced by applyThemeColors, which onCreate calls; baseColor is the one applied
     * to the controls.
     */
    private int baseColor = -0x20000001;
    private int highlightColor = -0x20000001;
    /**
     * True when the resource track types need expanding. It selects the PlaylistManager load path
     * in onCreate, enables saving the playlist file in onStop and resuming ads in onRestart, and
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, playback restarts at track 0 once both playlist and service are present;
     * refreshPlaylistView and onServiceConnected each clear it after acting, and onCreate resets
     * it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    /**
     * Local playlist shown in the list. After onServiceConnected finds a matching service
     * playlist, this field holds the service's own instance, so index and mode changes reach both.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoader;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * serviceStarted is set once bindService has been called and stays set until onStop unbinds;
     * serviceBound only becomes true in onServiceConnected. Checking both lets onStart avoid a
     * second bind while the first connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled in by cacheServiceConnection; while the service is null, the cache actions in
     * onContextItemSelected send intents to AudioCacheService instead.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Visibility that the next blink tick applies to the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display recorded in onCreate; it stays -1 if no display was
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Refresh menu item while the options menu shows it, null otherwise; it hosts the progress
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction ran before the menu existed, so onCreateOptionsMenu can show the
     * progress view later; saved under "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Each flag gates a context menu entry or the share action, and all of them start false.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Reconciles the activity with the service once bound: first the controls, then blinking if
     * this playlist is paused, then the playlist handover.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below tolerate a null
            // result from it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // onStop stopped the blinking, and the receiver only restarts it on a new Paused
            // broadcast, so a playlist that is already paused restarts it here.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();
                // A service with no tracks takes this playlist with auto-play off, so the handover
                // itself does not start playback.
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(plist)) {
                    // service playlist echoes local playlist
                    playlist = plist;
                    // Adopting the service's instance means both sides share one current index and
                    // playback state, and the adapter is pointed at it so row highlights follow
                    // the service. A service playing some other playlist is left untouched.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(plist);
                    }
                }
                // A restart that refreshPlaylistView deferred because the service was not yet
                // bound happens here, from track 0.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so null checks
            // elsewhere still see a service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Same binder pattern as the audio connection; on connect it asks the cache service for
        // this activity's cache file, and on disconnect it also drops playlistLoader.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCacheFile("Radio196414_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; starting from
     * blinkVisible false, the first tick hides it and the second shows it. The code that stops the
     * timer also forces the text visible, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once and reposts itself every 1000 ms only while the service
     * reports playing, so the chain ends by itself after a pause or stop. It is posted through the
     * seek bar when one exists, otherwise through the time text; updatePlaybackUi removes it from
     * the time text before reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar then gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service is playing this activity's playlist. After a state change the
     * adapter is notified, so the visible rows are rebound with the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED".equals(action)) {
                    String sState = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 0);
                    // sState must be the name of a PlaybackState constant, as Enum.valueOf
                    // requires.
                    switch (AudioService.PlaybackState.valueOf(sState)) {
                        case Paused:
                            // Paused shows the play button and starts blinking the time text.
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Preparing takes the new title from the service, shows the pause button,
                        // stops blinking and resets progress to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the progress poll, whose chain ended when
                            // playback stopped.
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before the reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real track title is blanked on stop while the no_track text is
                            // kept; for example "Song A" becomes "", while the no_track message
                            // stays as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra is formatted with the same TimeFormatter as the poll, and
                    // a missing extra reads as 0.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track. While the service is stopped, any
                    // other text is replaced by "" unless the no_track message is showing. Once
                    // blanked, statusText is "", so later texts stay blank until the state
                    // changes.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev669496.app701547.broadcast.ERROR".equals(action)) {
                    // Errors take over the title line; a missing message changes nothing.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
            if (!"com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev669496.app701547.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles replies from Radio196414_PlaylistManager; a loaded or expanded playlist is read from
     * the manager's static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the service follows the new list
                // only when it has none or is playing the old local one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded playlist starts with repeat off and keeps the shuffle order that
                // getPlaylistMode reads from the playlist being replaced.
                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder order = getPlaylistMode();
                Playlist loaded = Radio196414_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    // playlist already refers to the new list here, so syncServicePlaylist treats
                    // a service still holding the old object as a different playlist and carries
                    // its position over only if the two lists match.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list back through savePlaylistFile, which also puts it
                    // into the manager's current slot.
                    savePlaylistFile();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no cached playlist file
                startPlaylistExpand();
            } else if ("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as a load but without saving, because startPlaylistExpand
                // asked the manager to save after expanding.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeat = RepeatMode.OFF;
                PlaybackOrder order = getPlaylistMode();
                Playlist expanded = Radio196414_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.order = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress view is removed whether or not an expanded playlist
                // arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING needs the
                // refresh progress view removed.
                String sStatus = intent.getStringExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles the cache entry of each playlist item with the files
     * on disk and with what the service is playing. owner must be assigned before execute. The
     * task returns whether any entry changed, and onPostExecute then rebinds the list.
     */
    final class CacheStatusTask extends AsyncTask {

        Radio196414 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean statusChanged;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean autoPlayCache = CacheSettings.isCachingEnabled();
                boolean autoQueueDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    statusChanged = false;
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameUri = item.isSameItem(currentItem);
                            if (owner.audioCacheService.contains(uri)) {
                                // The downloaded flag is cleared when caching is off or the file
                                // is gone. With caching disabled, every downloaded entry is
                                // cleared even if its file still exists.
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // verify that the cached file still exists
                                if (cacheItem.downloaded && !(autoPlayCache && owner.isCachedFilePresent(uri))) {
                                    // no longer marked as downloaded
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    statusChanged = true;
                                }
                                // ensure that cache entry reflects actual state
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only for cacheable, non-live items.
                                if (autoQueueDownload && state == CacheItem.CacheState.QUEUED) {
                                    // queue for download
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        owner.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameUri)) {
                                    // A playing or streaming mark on anything other than the
                                    // service's current item of this playlist is reset to STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playingThis && sameUri) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        statusChanged = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        statusChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags can be checked.
                    int size = owner.playlist.size();
                    statusChanged = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).downloaded
                                    && !(autoPlayCache && owner.isCachedFilePresent(uri))) {
                                // no longer marked as downloaded
                                owner.audioCacheService.setDownloaded(uri, false);
                                statusChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                statusChanged = false;
            }
            return new Boolean(statusChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task skips the refresh, so a task cancelled in onStop does not touch the
         * list.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean statusChanged = ((Boolean) result).booleanValue();
                if (statusChanged && owner.trackList != null) {
                    RecyclerView.Adapter adapter = owner.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for a missing cache service or a null or empty uri; otherwise true only if a file
     * exists at the cache service's path for that uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Moves the service onto newPlaylist while keeping its place. When the service holds an object
     * other than the playlist field, it goes on only if that list matches newPlaylist. The index
     * is copied if it still points at the playing item; otherwise it is looked up in newPlaylist
     * by item and then by uri, so old index -1 with item X at position 2 of the new list gives 2.
     * The playback state is copied whenever the service had a playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                // keep the current index pointing at the track the service is playing
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // get index in new playlist of playing track
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            // With no current item there is nothing to locate, and -1 fails
                            // isValidIndex, so newPlaylist keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String text;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return text;
    }

    /**
     * Builds "radio_event" from the lowercased literal.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Composes the share text for one item: the title, then album, artist and year in parentheses
     * using only the present ones, then the uri if hasShareableUrl. For example, title "Song",
     * artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title only the
     * uri is used, and the result is always wrapped in the listening_to string, even for a null
     * item.
     */
    private String buildTrackLabel(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.hasShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message += item.uri;
                }
            }

        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    /**
     * Starts an expansion. The manager's current slot is seeded with a playlist that carries the
     * path, the order, repeat off and this activity's class name, but is built without
     * fromResources; the track arrays go to the service as resource ids instead. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR, with the refresh progress view shown meanwhile.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio196414_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio196414/radio_playlist_701547_669496_196414";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.activityClassName = getClass().getName();
        Radio196414_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID", R.array.Radio196414_track_files);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio196414_track_titles);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio196414_track_descriptions);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio196414_track_types);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196414_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created on the first call and afterwards only given the current playlist. The
     * scroll position that savePlaybackState stored under "listIndex" is restored, defaulting to
     * the top.
     */
    private void refreshPlaylistView() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio196414);
                trackList.setAdapter(adapter);
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (trackLayoutManager != null) {
                    trackLayoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending restart plays from track 0 only when the service has finished or is paused
            // on another playlist. The flag is cleared once both playlist and service exist;
            // otherwise it stays set for onServiceConnected.
            boolean restartWhenPlaylistReady = pendingPlaylistRefresh;
            if (restartWhenPlaylistReady && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isFinished() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // resultCode is not consulted; canWriteSettings queries the current grant instead. If the
        // grant is present, the pending request moves on to the storage check; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    checkStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle(R.string.Radio196414_activity_title);

        // With View.NO_ID the inflated controls keep the id from their own layout. If
        // inflation yields nothing, the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups follow the stub inflation, so controls that come from radio_controls can
        // be found.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // trackList must exist in audio_main, because refreshPlaylistView, playTrack and the
        // receivers use it.
        trackList = findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Keeps an accent that is already set and otherwise takes the theme index.
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeIndex(this);
        }

        boolean restoringTrackInfo = false;
        // Restores the track-info state so an open dialog or a running fetch survives recreation;
        // the keys match those written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the title text; setTrackTitle also writes statusText back.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A restart requested before recreation is not carried over.
        pendingPlaylistRefresh = false;
        // When the manager is idle, this activity starts its own playlist work: an expandable
        // playlist is requested from the cached file, and the PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED reply decides what happens next.
        if (!Radio196414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio196414_track_types, R.array.Radio196414_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead while the track info dialog is open or being restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                Intent progress = new Intent("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.LOAD", null, this, Radio196414_PlaylistManager.class);
                progress.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196414_playlist.json");
                // The maximum-age extra is DateUtils.DAY_IN_MILLIS, one day in milliseconds,
                // unless the track-info case above set it to 0.
                progress.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(progress);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no round trip through the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio196414/radio_playlist_701547_669496_196414";
                PlaylistExpander playlistBuilder = expander.fromResources(this, R.array.Radio196414_track_files, R.array.Radio196414_track_titles, R.array.Radio196414_track_descriptions, R.array.Radio196414_track_types);
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.order = getPlaylistMode();
                playlistBuilder.repeatMode = RepeatMode.OFF;
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, while a
            // restored instance has already read them from the bundle. The refresh progress view
            // is shown if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio196414_track_types, R.array.Radio196414_track_files);
            }
            if (Radio196414_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo so it is not
     * restored. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
     * task and removes the dialog, so the next showDialog(3) builds a fresh one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The item id is the track index and the group id picks the action. An index of -1 and unknown
     * groups go to the superclass; for unknown groups its result is returned directly.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set a sound. Without the write-settings grant, the user is first
                // sent to the system screen; with it, the storage permission is checked next. The
                // group number is reused as the type code.
                case 1:
                    handled = true;
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // The fetch itself starts in onPrepareDialog for progress dialog 3, which reads
                // pendingTrackInfoItem.
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            boolean canGetTrackInfo = !trackItem.streamType.isLive();
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Starts a download with auto-play on: directly when the cache service is bound,
                // otherwise by a DOWNLOAD intent carrying the uri and the auto-play flag. Live and
                // non-cacheable items are skipped.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            final String eventName = getEventName();
                            final String eventValue = getString(R.string.Radio196414_activity_title);
                        }
                    }
                    break;
                // Same as the previous action, but with auto-play off.
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case 13:
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                case 14:
                // Both groups simply play the chosen track.
                case 15:
                    handled = true;
                    playTrack(index);
                    getEventName();
                    getString(R.string.Radio196414_activity_title);
                    break;
                // Shares the item's label as plain text, falling back to the listening_to string
                // with the app name if the label is empty; a missing item or playlist shows a
                // toast instead.
                case 4:
                    handled = true;
                    if (showShareOption) {
                        String textToShare = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                textToShare = buildTrackLabel(trackItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (textToShare != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Pause, stop and reset act only when the service is playing this playlist and the
                // track can play, and each turns auto-play off before sending its command.
                case 16:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean okToPause = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (okToPause) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean okToStop = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (okToStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Reset stops playback and zeroes the cache service's saved progress for that uri;
                // when the service is on another playlist, only the progress is zeroed. The list
                // is rebound afterwards.
                case 18:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean okToReset = playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index);
                        boolean needsUpdate = false;
                        if (okToReset) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * After the superclass runs, cancels any running track-info task and drops the pending item
     * and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * The share item becomes an always-visible action only when showShareAction is set, and is
     * removed otherwise; the refresh item stays only when needRefreshAction is set. A refresh
     * requested before the menu existed is shown now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Shuffle selections leave handled false, so after the mode changes they are also passed to
     * the superclass. Repeat selections count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaybackMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Prefers the service's track title, excluding the no_track text, followed by the
            // current item's shareable url. Without a service track it uses buildTrackLabel for
            // the playlist's current item, and an empty result falls back to the listening_to
            // string with the app name.
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUrl()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    textToShare = buildTrackLabel(audioItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saves the scroll position and state before expanding again, so refreshPlaylistView
            // can restore the position when the new list arrives.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                startPlaylistExpand();
                String eventName = getEventName();
                String eventValue = getString(R.string.Radio196414_activity_title);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saving here stores the list position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each optional section hides its heading,
     * divider line and text when the value is empty, while the title falls back to
     * track_has_no_title. Dialog 3 starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the new text is laid out;
                                // ScrollView.scrollTo clamps to the current content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is looked up at its url unless that url failed last time, in which
                // case the dialog shows without stream data.
                if (item.streamType.isLive()) {
                    // get dynamic track info
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.TrackInfoTaskInterface callback = new TrackInfoTask.TrackInfoTaskInterface() {
                            @Override
                            public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo info) {
                                if (isStream) {
                                    showTrackInfo(item, info);
                                }
                            }

                            // A failure records the url, so the next request for the same stream
                            // skips the lookup, then hands over to onTrackInfoUnavailable.
                            @Override
                            public void onTrackInfoError(String message) {
                                lastBadHtml = item.uri;
                                onTrackInfoUnavailable();
                            }
                        };
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(callback);
                        trackInfoLoader = urlTask;
                        urlTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // get static track info
                    pendingTrackInfoItem = item;
                    // Stored items show only their playlist data, because the callback ignores the
                    // fetched ShoutcastInfo and passes an empty one.
                    TrackInfoTask.TrackInfoTaskInterface callback = new TrackInfoTask.TrackInfoTaskInterface() {
                        @Override
                        public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo info) {
                            if (isStream) {
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        }
                    };

                    // Asset items are opened as a file descriptor under the playlist folder; any
                    // other item goes to RemoteTrackInfoTask with its uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetTask;
                        try {
                            // prefix the playlist folder to the asset path
                            String assetFilePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty or null folder leaves the asset path as it is: "song.mp3"
                            // stays unchanged, while folder "radio" gives "radio/song.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            assetTask.execute(getAssets().openFd(assetFilePath));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows without stream data; the work is posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the progress dialog is dismissed, posted so the dismissal
                // runs after showDialog has finished showing it.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        dismissDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every path, including the superclass case, clears the pending request afterwards, so a
     * denied grant simply drops it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The request code is the type code from checkStoragePermission, and
                // pendingPermissionTrack holds the track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Ads are resumed only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is written only while dialog
     * 2 shows; otherwise the key is omitted and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The bind is skipped while a bind is pending or bound. BIND_AUTO_CREATE creates the service
     * if it is not running, and the result arrives in audioServiceConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarted) {
            // Bind to local service and start it if necessary
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev669496.app701547.audio.action.START", null, Radio196414.this, AudioService.class);
            intent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, which onStop
        // ensures by clearing them, so repeated starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerLocalReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerLocalReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Updates right away if the service is already known; otherwise this does nothing and
        // onServiceConnected updates later.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves, cancels the cache task, unbinds, unregisters and resets the controls.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            if (!Radio196414_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still waiting for its connection is unbound too.
        if (serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing the title view makes the next updatePlaybackUi rewrite the title from the
        // service, and the seek bar is looked up again on the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        // Blinking and the progress ticks start again when the service reconnects after onStart.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * current-playlist slot, which is set before the service is started.
     */
    private void savePlaylistFile() {
        Intent progress = new Intent("com.mivorio.dev669496.app701547.Radio196414.PlaylistManager.action.SAVE", null, this, Radio196414_PlaylistManager.class);
        progress.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196414_playlist.json");
        Radio196414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(progress);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or 0 without a
     * playlist; pause and stop just forward the command. Prev and next move the service when it
     * plays this playlist, and otherwise only move the selection in the local list. The indicators
     * toggle shuffle and cycle repeat through OFF, ONE_TRACK and ALL_TRACKS back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        String eventName = getEventName();
                        String eventValue = getString(R.string.Radio196414_activity_title);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // isPlayingPlaylist being true implies audioService is non-null here.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // move to the previous track in the UI playlist
                            playlist.previous();
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            // move to the next track in the UI playlist
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    PlaybackOrder order = getPlaylistMode();
                    if (order == PlaybackOrder.SEQUENTIAL) {
                        setPlaybackMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    RepeatMode repeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. The poll is removed before being
     * reposted, so repeated calls do not start a second chain of self-reposting ticks on the time
     * view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when the view is not yet cached, which playTrack and
                // onStop arrange by clearing trackTitleView.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * When both buttons exist, exactly one is visible: pause only while playing this playlist,
     * play otherwise.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isOurs = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both sides exist and the local playlist matches the service's.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void setTimeText(String sTime) {
        // The view is looked up lazily, so calls before the controls exist are skipped.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(sTime);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even if no view is found, so the text is still saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks the track current even when nothing else happens. The item comes from the adapter, so
     * an adapter with that row must exist. With a known service, the playlist is handed over with
     * auto-play off and the play intent carries the index; when not yet bound, the same intent is
     * used to bind, and otherwise the UI updates at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces updatePlaybackUi to write the new track's title.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * -1 takes the base color from the toolbar theme, keeping the previous value if the theme
     * attribute is absent; any other value is used as it is. highlightColor blends the base with
     * the toolbar theme. Play, pause, stop, the title and the time text are tinted with the base
     * color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                baseColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            baseColor = accentColor;
        }
        highlightColor = baseColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.blendThemeColor(ThemeUtils.getThemeContext(this, toolbarTheme), baseColor);
        }

        ImageView imageView;
        imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(baseColor);
        }
        TextView timeView = this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(baseColor);
        }

        imageView = this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings page
     * for this app's package with request code 50, answered in onActivityResult; any other button
     * or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev669496.app701547"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Defaults to true when no TelephonyManager is available, and is false only when the phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Records the request first. Without WRITE_EXTERNAL_STORAGE, it either shows an explanation
     * when the system asks for a rationale or requests the permission at once, and
     * onRequestPermissionsResult finishes the job. With the grant already present, the sound is
     * set immediately and the pending request cleared.
     */
    private void checkStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String sRequestMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds the type here, so it serves
                                // as the request code, just as type does below.
                                ActivityCompat.requestPermissions(Radio196414.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(sRequestMessage, onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid index. Live streams, and the ringtone type
     * without telephony, are refused with a toast. The work itself goes to SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.streamType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private PlaybackOrder getPlaylistMode() {
        // The order comes from the local playlist, then from the service, and otherwise is
        // SEQUENTIAL.
        PlaybackOrder order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * "REPEAT_MODE" with commit, which writes synchronously. PlaylistManagerReceiver still resets
     * loaded playlists to OFF.
     */
    private void setRepeatMode(final RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the order on the local playlist and directly on the service's playlist object, which
     * may be the same instance, then stores the name under "PLAYLIST_MODE".
     */
    private void setPlaybackMode(PlaybackOrder order, String toast) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist serviceList = null;

        // Set persistent playlist mode
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = order;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Stores the first fully visible row, with RecyclerView.NO_POSITION (-1) stored as 0, plus the
     * playlist's state name and current index, in this activity's private preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (trackLayoutManager != null) {
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
            if (playerPrefs != null) {
                SharedPreferences.Editor editor = playerPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * When the menu item exists, the progress layout replaces its icon; otherwise refreshPending
     * defers the change to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshPending = false;
        } else {
            // show it once the menu item exists
            refreshPending = true;
        }
    }

    /**
     * Clears the action view when there is a menu item, and cancels any deferred request in either
     * case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    /**
     * True for a non-null url that differs from the last failed one, and false for a null url. For
     * example, with lastBadHtml null, any url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadHtml = false;
        if (url != null && !url.equals(lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    /**
     * Clears the pending fetch at once, then builds the dialog texts and shows dialog 2 on the
     * main thread. Stream data adds the stream title after a blank line, plus a block with online
     * status, listeners, peak, maximum and bitrate. A ShoutcastInfo that is the very object
     * returned by empty() counts as no data. Artist, album and year are blanked so their sections
     * hide, and the scroll offset restarts at 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // show track info dialog on the main thread
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3, so a later request builds a new one.
                    removeDialog(3);
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String lineSpacing = System.getProperty("line.separator");
                        if (shoutcast.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSpacing + lineSpacing + shoutcast.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String online;
                        if (shoutcast.online != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        trackInfoShoutcast = online + lineSpacing + getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners, shoutcast.uniqueListeners) + lineSpacing + getString(
                                R.string.metadata_peak_listeners, shoutcast.peakListeners) + lineSpacing + getString(
                                R.string.metadata_max_listeners, shoutcast.maxListeners) + lineSpacing + getString(
                                R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the toast is created once and its text is replaced
        // each time.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

}
