/*
 * Drives a screen that shows a playlist of audio items in a RecyclerView through an
 * AudioListAdapter and forwards play, pause, stop, previous and next requests to AudioService as
 * intents. It binds to AudioService in onStart and unbinds in onStop. Once bound, the activity's
 * playlist field is either handed to the service or swapped for the service's matching copy, and
 * local broadcast receivers registered in onStart keep the title, time text, seek bar and
 * play/pause buttons in step with the service. Loading and expanding the playlist run in
 * Radio196412_PlaylistManager, whose broadcasts replace the playlist and stop the refresh
 * animation. Context menu choices drive a track info flow (a progress dialog that starts a
 * metadata task, then the info dialog) and a sound-setting flow that asks for the write-settings
 * grant, then storage permission, then starts SetRingtoneService.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.mivorio.dev669496.app701547.Playlist.AdvanceReason;
import com.mivorio.dev669496.app701547.Playlist.PlaybackOrder;
import com.mivorio.dev669496.app701547.Playlist.PlaylistSource;
import com.mivorio.dev669496.app701547.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item-click and context-menu listener, so the player buttons, list
 * rows and row menus all land in onClick, onItemClick and onCreateItemContextMenu of this one
 * instance, which share the playlist and audioService fields.
 */
public class Radio196412 extends MivorioActivity
    implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /** The default play mode */
    private PlayerType playerType = PlayerType.STREAM;
    /** Theme id, or -1 for default */
    int themeId = -1;
    /** Toast used for showing messages. */
    private Toast toast = null;
    /** Whether the audio service is bound */
    private boolean serviceBound = false;
    /** Whether the audio service is currently being bound */
    private boolean bindingStarted = false;
    /** Whether the cache service is bound */
    private boolean cacheServiceBound = false;
    /** Audio service */
    private AudioService audioService;
    /** Cache service */
    private AudioCacheService audioCacheService;
    /** Handler for posting to the main thread */
    private final Handler mainHandler = new Handler();
    /** Progress display updater */
    private Runnable progressUpdater = new Runnable() {
        // Progress loop run on the UI thread: each tick reads the position from the bound service
        // and queues the next tick one second later, but only while the service reports playing.
        // Once playback pauses or stops the chain ends, and updateNowPlaying starts it again.
        @Override
        public void run() {
            // Nothing happens until the player connection has set audioService, and ticks stop
            // once onDestroy clears it.
            if (audioService != null) {
                if (seekBar != null) {
                    int posn = audioService.getPosition();
                    // A position of -1 is treated as no position: the time text resets to 0:00,
                    // while the bar is still given the raw value.
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        setTimeText(TimeFormatter.format(posn));
                    } else {
                        seekBar.setProgress(posn);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is queued on the seek bar, and only while playing, so a
                        // paused or stopped service ends the loop after this tick.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // This branch runs when no seek bar is held, for example after onStop has
                    // cleared the field. Only the time text changes, and the next tick is queued
                    // on the time view instead.
                    int posn = audioService.getPosition();
                    if (posn != -1) {
                        setTimeText(TimeFormatter.format(posn));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /** True if the ringtone context menu option is enabled */
    private boolean ringtoneEnabled = false;
    /** True if the notification ringtone context menu option is enabled */
    private boolean notificationEnabled = false;
    /** True if the alarm sound context menu option is enabled */
    private boolean alarmEnabled = false;
    /** True if the share context menu option is enabled */
    private boolean shareEnabled = false;
    /** True if the share toolbar item is enabled */
    private boolean shareMenuEnabled = false;

    /** Base color for the theme for text items */
    private int baseColor = 0xDFFFFFFF;
    /** Color for the player buttons */
    private int activeColor = 0xDFFFFFFF;

    /** The title of the URl in the Track Info dialog */
    String trackInfoTitle;
    /** The title of the album in the Track Info dialog */
    String trackInfoAlbum;
    /** The title of the artist in the Track Info dialog */
    String trackInfoArtist;
    /** The year of the album in the Track Info dialog */
    String trackInfoYear;
    /** The stream information in the Track Info dialog */
    String trackInfoShoutcast;
    /** The stream description in the Track Info dialog */
    String trackInfoDescription;
    /** The scroll pos of the description in the Track Info dialog, for orientation changes */
    int trackInfoScrollY;
    /** The current track info task or null */
    TrackInfoTask currentInfoTask;
    /** The current item for which we're getting track info or null */
    AudioItem pendingTrackItem;
    /** The view for the track info dialog */
    private View trackInfoView;
    /** Whether the track info dialog is showing */
    boolean showingTrackInfo;
    /** The most recent bad html we've tried. */
    volatile String lastBadHtml;

    /** Receiver for state change messages from the audio service */
    private AudioServiceReceiver audioServiceReceiver;
    /** Receiver for Set Ringtone messages from the Set Ringtone service */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Receiver for Playlist Manager messages from the Playlist Manager service */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** The status text */
    private String statusText;

    /** The current playlist, may be null */
    private Playlist playlist;
    /** The current PlaylistTask, may be null */
    private PlaylistLoadTask playlistLoadTask;
    /** The cache sync task or null. */
    private CacheSyncTask cacheSyncTask;
    /** Whether the bundled playlist is expandable */
    private boolean playlistExpandable;
    /** Whether we're restoring the instance for reconfiguration */
    private boolean retainingInstance;
    /** The pending request type, or -1 for none. */
    private int pendingRequestType = -1;
    /** The track for the pending request, or -1 for none */
    private int pendingTrackIndex = -1;
    /** Whether there is a pending expand */
    private boolean pendingRefresh;
    /** Helper used to check whether this activity is ready */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /** The "seek" bar used to indicate progress */
    private SeekBar seekBar;
    /** The title text view */
    private TextView trackTitleView;
    /** The "current time" text view */
    private TextView timeCurrentView;
    /** The "play" button */
    private ImageButton playButton;
    /** The "pause" button */
    private ImageButton pauseButton;
    /** The "stop" button */
    private ImageButton stopButton;
    /** The color of the background of the toolbar */
    private int toolbarBackgroundColor;

    /** The recycler view that displays the track list */
    protected RecyclerView recyclerView;
    /** The layout manager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;
    /** The display rotation we had at startup */
    private int displayRotation = -1;
    /** First-run flag */
    private static boolean isFirstRun = true;
    /** The refresh menu item */
    private MenuItem refreshMenuItem;
    /** Whether we know the playlist can be expanded */
    private boolean needRefreshAction;
    /** Whether we need to start the progress animation when we can get the menu item */
    private boolean startProgressWhenReady;

    // -------------------------------------------------------------------------
    // Display updates
    // -------------------------------------------------------------------------

    /** Connection to the audio service (player) */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack succeeds. The binder carries a
        // reference to the service object, so later code calls AudioService methods directly as
        // well as sending it intents.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound becomes true only here, while bindingStarted was already set before
            // bindService and stays set until onStop unbinds.
            serviceBound = true;
            // Refreshes the title, time and buttons now that the service can be queried; this has
            // no visible effect unless the service's playlist matches ours.
            updateNowPlaying();

            // If we're not playing, but our track matches the audio service's track,
            // make sure the pause button (now play) state is correct
            if (audioService != null &&
                    isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A paused service for our list shows up as a blinking time display, the same as
                // the Paused broadcast produces.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the two playlists. An empty service list receives ours. A matching one
            // replaces our field, so both sides share one object and one current index. A
            // different non-empty list is left alone, which keeps this screen in its not-playing
            // state for that list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty, so send it
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 is written on every hand-over in this class and
                    // is sent as PLAYER_TYPE in the bind and play intents.
                    audioService.playerType = 3;
                    // Auto play is switched off on each hand-over. Playback from this screen
                    // starts through explicit play intents from onClick and playTrack.
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // Same, so keep it
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's object as well, so row states read
                    // from the same playlist the service advances.
                    AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // pendingRefresh starts false in onCreate and is cleared after use both here and
                // in refreshList, so the first track is started at most once per set flag.
                if (pendingRefresh) {
                    // We're starting from an expander, play the first track
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /** Connection to the audio cache service (downloader) */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service instance is read from the binder in the same way as the audio
            // service.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // While audioCacheService is null, the cache context menu items fall back to sending
            // intents to AudioCacheService instead of calling it directly.
            cacheServiceBound = true;
            // Once connected, the service is asked for its cache file under the fixed name below.
            audioCacheService.requestCacheFile("Radio196412_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the reference to the playlist load task.
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    // -------------------------------------------------------------------------
    // BlinkTimer callback
    // -------------------------------------------------------------------------

    /** Blink state */
    private boolean blinkVisible = false;

    /** Blinks the current time display by toggling its visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // BlinkTimer tick. The visibility is set from the old flag before the flag flips. From
        // false, the first tick hides the time and the next shows it, and so on. Every stop site
        // forces the view visible again, because the flag is not reset.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Returns a description of an item.
     * @param item The item to describe
     * @return The description.
     */
    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" with absent parts skipped, appends the uri when the
        // item reports a shareable URL, and wraps the result in the listening_to string. For
        // example, title "Song", empty album, artist "Band" and year "1999" give "Song (Band,
        // 1999)" inside that string.
        String currentItem = "";
        // A null item leaves currentItem empty, but the return still passes through listening_to,
        // so the caller gets the bare template text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAt = false;
                if (album != null && album.length() > 0) {
                    hasAt = true;
                }
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                String description = title;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. A title alone stays as "Song", and album plus year gives "Song
                // (Album, 1999)".
                if (hasAt || hasArtist || hasYear) {
                    description += " (";
                    if (hasAt) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The shareable uri follows after one space, e.g. "Song (Band) " followed by the
                // uri.
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
                currentItem = description;
            } else {
                // With no title, the uri alone describes the item. If the uri is empty as well,
                // currentItem stays the empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    currentItem = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, currentItem);
    }

    /** Shows the Track Info dialog for the given item.
     *
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // The task and pending item are cleared before anything is posted, so a cancel of the
        // progress dialog arriving later finds no task and does nothing.
        currentInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            // The dialog work is posted to the main handler, so removeDialog and showDialog run on
            // the UI thread whichever thread calls in.
            mainHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it goes through onCreateDialog again and builds a fresh one.
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    // Without metadata, the dialog shows only the item title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (metadata == null || metadata == ShoutcastInfo.empty()) {
                        // Could not get metadata
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Got metadata
                        String description = metadata.getStreamTitle();
                        if (description.length() > 0) {
                            // A non-empty stream title goes below the item title after a blank
                            // line, because the line separator is added twice.
                            trackInfoTitle = item.title + eol + eol + description;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Assembles five lines separated by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, max
                        // listeners and bitrate, each formatted from a string resource.
                        trackInfoShoutcast =
                                (metadata.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + eol +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are reset to empty on every call, so onPrepareDialog
                    // hides those three sections. Only title, stream info and description can
                    // appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position is reset to the top for a new item; it is restored from
                    // saved state only across recreation.
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    // Inner classes
    // -------------------------------------------------------------------------

    /** Broadcast receiver for messages from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless our playlist matches the service's, so playback of
         * some other list does not change this screen's title, time or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                // The state extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws on any other name and on null.
                if ("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName =
                            intent.getStringExtra("com.mivorio.dev669496.app701547.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the service's title, shows the pause button, stops
                        // blinking and resets the bar and time to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayControls(true);
                            if (blinkTimer != null &&
                                    timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        // Playing goes through updateNowPlaying, which also restarts the
                        // one-second progress loop.
                        case Playing:
                            updateNowPlaying();
                            updatePlayControls(true);
                            if (blinkTimer != null &&
                                    timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts the time display blinking; the
                        // progress loop has already ended because isPlaying is false.
                        case Paused:
                            updatePlayControls(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        // The seek bar is looked up again because onStop clears the field.
                        // Progress, time and blinking are reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayControls(false);
                            if (blinkTimer != null &&
                                    timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already holds the no_track
                            // text, which is kept as shown.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }
                    // Update the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int posn = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(posn);
                        setTimeText(TimeFormatter.format(posn));
                    } else {
                        int posn = intent.getIntExtra("com.mivorio.dev669496.app701547.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(posn));
                    }

                } else if ("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.mivorio.dev669496.app701547.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);

                } else if (!"com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev669496.app701547.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    } // End audio service receiver

    /** Broadcast receiver for messages from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache messages need no handling here
        }
    } // End audio cache service receiver

    /** Broadcast receiver for messages from the Set Ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart and unregistered in onStop; both ringtone actions are received
         * here without changing the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    } // End set ringtone service receiver

    /** Broadcast receiver for messages from the Playlist Manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. A loaded or expanded playlist replaces the local one, a
         * missing saved playlist triggers an expansion, and an expansion error stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hadTrack = false;
            String action = intent.getAction();
            if ("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hadTrack is computed before the field is replaced. It is true when the service
                // has no playlist or its playlist matches the old local one, i.e. when handing the
                // new list over does not displace another list.
                hadTrack = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                // Each newly loaded list starts with repeat off but keeps the current playback
                // order, read before the replacement.
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaybackOrder currentOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio196412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = currentOrder;
                    // Sync the current track with the audio service
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A freshly loaded list is written back to the playlist file at once through
                    // the manager.
                    savePlaylistFile();
                    if (hadTrack) {
                        // Update the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If we're not playing, but our track matches the audio service's track,
                    // make sure the pause button (now play) state is correct
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is built by expanding the bundled
                // resources instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without saving here. The expand intent
                // already asks the manager to save after expanding.
                hadTrack = audioService != null && (
                        audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaybackOrder currentOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio196412_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Playlist updated
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = currentOrder;
                    // Sync the current track with the audio service
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (hadTrack) {
                        // Update the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops after an expansion even when no new playlist was
                // available.
                stopRefreshing();
            } else if ("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.ERROR".equals(action)) {
                String sStatus = intent.getStringExtra(
                        "com.mivorio.dev669496.app701547.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    } // End Playlist Manager receiver

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    /** Click event for the audio list
     * @param position The index of the item
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getString(R.string.Radio196412_activity_title);
        }
    }

    /** Sets the colors for various components.
     * @param color The primary color
     * @param themeId The ID of the theme to use
     */
    @Override
    protected final void applyColors(int color, int themeId) {
        // A color of -1 leaves the controls background as it was; otherwise the color is kept in
        // toolbarBackgroundColor and applied to the controls bar.
        if (color != -1) {
            this.toolbarBackgroundColor = color;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyTheme(themeId);
    }

    /** Sets up context menu for the list item.
     * @param menu The menu for the item
     * @param position Position of the current item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the row position, and onContextItemSelected reads them back as the
        // track index, while group ids select the action: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only add the menu items if it's enabled and the device can handle them
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    // -------------------------------------------------------------------------
    // Overridden methods
    // -------------------------------------------------------------------------

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio196412_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // The layout must contain the music_controls stub and the recycler view that onCreate
        // looks up; the recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses. If the system grant is now present
        // and a request is pending, the flow moves on to the storage permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // Clear the pending request and track
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handles a click event for various subviews */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id. The play, pause and stop buttons are wired in
        // onCreate. Each branch needs the service reference, except prev and next without a
        // matching list.
        if (view == null) return;
        int viewID = view.getId();
        // Play hands the current list to the service first, then sends a play intent carrying the
        // playlist's current index, which is 0 without a playlist and can be -1 when nothing is
        // selected.
        if(viewID == R.id.play) {
            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent =
                        new Intent(audioService.getPlayAction(), null,
                                Radio196412.this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getString(R.string.Radio196412_activity_title);
            }
        } else if (viewID == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                Radio196412.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewID == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                Radio196412.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewID == R.id.prev) {
            // Previous
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent =
                        new Intent(audioService.getPrevAction(), null,
                                Radio196412.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // Change list item only
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            // Next
            if (isCurrentPlaylistPlaying()) {
                // Let the playback handle it
                Intent nextIntent =
                        new Intent(audioService.getNextAction(), null,
                                Radio196412.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Change list item only
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.indicator_shuffle) {
            // Shuffle mode
            if (getPlaybackOrder() == PlaybackOrder.SEQUENTIAL) {
                setPlaybackOrder(
                        PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(
                        PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            // Repeat mode
            RepeatMode currentMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** Handles an audio
     * list context menu selection.
     * @param item The menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the track index set by
        // onCreateItemContextMenu. An id of -1, or a group not listed below, falls through to the
        // base class.
        boolean handled = false;
        int item_id = item.getItemId();
        if (item_id != -1) {
            handled = true;
            Intent intent;
            switch (item.getGroupId()) {
                // The sound-setting groups first need the write-settings grant: with it, the flow
                // goes straight to the storage permission step; without it, the user is asked to
                // open the system settings screen.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, item_id);
                        } else {
                            requestWriteSettings(1, item_id);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, item_id);
                        } else {
                            requestWriteSettings(2, item_id);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, item_id);
                        } else {
                            requestWriteSettings(3, item_id);
                        }
                    }
                    break;

                // Share sends the item's description as plain text through the system chooser. A
                // missing item or playlist shows an error toast instead.
                case 4: // Share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(item_id);
                            if (currentItem != null) {
                                String currentDescription = describeItem(currentItem);
                                // describeItem wraps its text in listening_to, so this fallback to
                                // the app name applies only when that wrapped result comes out
                                // empty.
                                if (currentDescription.length() == 0) {
                                    currentDescription =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentDescription);
                            }  else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info only stores the item and opens the progress dialog. onPrepareDialog
                // for that dialog starts the metadata task that finally shows the info dialog.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(item_id);
                        if (infoItem != null) {
                            infoItem.streamType.isLive();
                            pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download only is allowed for cacheable, non-live items. It calls the bound cache
                // service directly, or otherwise sends a DOWNLOAD intent with AUTOPLAY false.
                case 12: // Download only
                    if (playlist != null) {
                        AudioItem caItem = playlist.getItem(item_id);
                        if (caItem != null && caItem.isCacheable() && !caItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(caItem.uri, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", caItem.uri);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Deletion calls the bound cache service, or otherwise sends a DELETE intent for
                // the item's uri.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem uriItem = playlist.getItem(item_id);
                        if (uriItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(uriItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", uriItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Same as download only, but with autoplay set to true in both the direct call and
                // the intent.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem caItem = playlist.getItem(item_id);
                        if (caItem != null && caItem.isCacheable() && !caItem.streamType.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(caItem.uri, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev669496.app701547.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.FROM_URI", caItem.uri);
                                intent.putExtra("com.mivorio.dev669496.app701547.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Radio196412_activity_title);
                        }
                    }
                    break;

                // Cancelling a download needs a bound cache service; no intent fallback is sent.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem atItem = playlist.getItem(item_id);
                        if (atItem != null) {
                            audioCacheService.cancelDownload(atItem.uri);
                        }
                    }
                    break;

                case 14: // Toggle play
                    playTrack(item_id);
                    getEventName();
                    getString(R.string.Radio196412_activity_title);
                    break;

                case 15: // Play from cache
                    playTrack(item_id);
                    getEventName();
                    getString(R.string.Radio196412_activity_title);
                    break;

                // Pause is sent only when our list is the service's list and the index is playable
                // for that list.
                case 16: // Pause playback
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(item_id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent =
                                    new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop playback
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(item_id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent =
                                    new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Reset sets the stored progress of the item to 0. When our list is active in the
                // service, playback is stopped first. The rows are redrawn only if something was
                // actually reset.
                case 18: // Reset playback
                    if (audioService != null && playlist != null) {
                        boolean updateItem = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(item_id)) {
                            updateItem = true;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(item_id), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(item_id), 0);
                                updateItem = true;
                            }
                        }
                        if (updateItem) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        if (!handled) {
            // Handle item selection
            handled = super.onContextItemSelected(item);
        }
        return  handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, the list and the playlist. It restores dialog and refresh state
        // from the bundle, then either asks the playlist manager to load, builds the list from
        // resources, or waits for a manager operation already in progress.
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Radio196412_activity_title);

        // Inflate the controls handler
        ViewStub handlerStub = findViewById(R.id.music_controls);
        if (handlerStub != null) {
            handlerStub.setLayoutResource(R.layout.radio_controls);
            handlerStub.setInflatedId(View.NO_ID);
            if (handlerStub.inflate() == null) {
                handlerStub.setVisibility(View.GONE);
            }
        }

        // Set up the media buttons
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

        // The list uses a vertical LinearLayoutManager kept in a field, so saveListState and
        // refreshList can read and set its scroll position.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // A theme id of -1 means not yet chosen, so it is read from AppInfo once per instance.
        if (themeId == -1) {
            themeId = AppInfo.getThemeIndex(this);
        }

        boolean havePendingTrackInfo = false;
        // Restores state written by onSaveInstanceState. The keys must match that method exactly,
        // or values come back as null, false or 0.
        if (savedInstanceState != null) {
            // Preserve dialog states
            this.pendingTrackItem = null;
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            // A pending track item means the progress dialog was open. It shortens the playlist's
            // allowed age to 0 below.
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            if (item != null) {
                havePendingTrackInfo = true;
                pendingTrackItem = item;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is shown again at once, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // When the manager is not busy, an expandable playlist is loaded from the saved JSON file
        // through the manager. The file may be at most one day old, or 0 old when a track info
        // dialog is involved. A non-expandable one is built here from the resource arrays.
        if (!Radio196412_PlaylistManager.isLoadingOrExpanding(this)) {
            // Load the playlist file otherwise
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio196412_track_types, R.array.Radio196412_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the bundled playlist, if there is one
                long ageInMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || havePendingTrackInfo) {
                    ageInMillis = 0;
                }
                Intent loadIntent = new Intent(
                        "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.LOAD", null, this,
                        Radio196412_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME",
                        "Radio196412_playlist.json");
                loadIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        ageInMillis);
                startService(loadIntent);
            } else {
                // The non-expandable path builds the playlist synchronously from the files,
                // titles, descriptions and types arrays, with automatic source, the current order
                // and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio196412/radio_playlist_701547_669496_196412";
                Playlist.PlaylistExpander trackBuilder =
                        builder.fromResources(this,
                                R.array.Radio196412_track_files,
                                R.array.Radio196412_track_titles,
                                R.array.Radio196412_track_descriptions,
                                R.array.Radio196412_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.order = getPlaybackOrder();
                trackBuilder.repeatMode = RepeatMode.OFF;
                trackBuilder.activityClassName = getClass().getName();
                // The built list is shown at once; it reaches the service when the player
                // connection comes up.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding. Only a fresh start recomputes the
            // expandable flags, since a recreated activity already restored them from the bundle.
            if (savedInstanceState == null) {
                // Load the bundled playlist, if there is one
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio196412_track_types,
                                R.array.Radio196412_track_files);
            }
            // Else state is restored
            if (Radio196412_PlaylistManager.isExpanding(this)) {
                // We're already expanding, show we're refreshing
                startRefreshing();
            }
        }

        // Set up the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the content ad layout
        LinearLayout contentAdLayout =
                findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        // Set the default display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the text color from the toolbar theme.
        applyTheme(-1);
    }

    /** Creates various dialogs
     * @param id The ID of the dialog to create
     * @return The dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 2 is the track info dialog and 3 is the progress dialog shown while info is
        // fetched. Other ids go to the base class.
        Dialog dialog;
        switch (id) {

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio196412.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog trackProgressDialog =
                        new ProgressDialog(this);
                trackProgressDialog.setMessage(getString(R.string.getting_track_info));
                trackProgressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task and removes the
                // dialog. When no task is running, the cancel does nothing here.
                trackProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = trackProgressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with an icon when enabled and removed
        // otherwise. The refresh item exists only while needRefreshAction is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is cached for startRefreshing and stopRefreshing. An animation
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is passed on to the base class's createOptionsMenu along with its inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Any running metadata task is cancelled with interruption, and the service reference is
        // dropped, so the progress loop and callbacks stop reaching the service.
        super.onDestroy();
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /** Handles item selections
      * @param item The menu item
      * @return true if handled
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        // Menu selections. Items that set handled to false are also passed to the base class
        // afterwards.
        int itemId = item.getItemId();
        switch (itemId) {
            // Share text prefers the service's current title and shareable uri, then the selected
            // playlist item, then the app name. For example, title "News" plus a shareable uri
            // gives the listening_to text followed by a space and the uri.
            case R.id.share:
                String stream = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        stream = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (stream.length() > 0) {
                            stream = stream + " ";
                        }
                        stream += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    stream = describeItem(playlist.getCurrentItem());
                }
                if (stream.length() == 0) {
                    stream = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, stream);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    Radio196412.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The list position is saved before expanding, so the new list reopens at the same
            // scroll position in refreshList.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Radio196412_activity_title);
                handled = true;
                break;

            // The shuffle items change the order without a toast and leave handled false, so the
            // base class also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            // The repeat items act only with a playlist. Without one they are passed to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                // Handle menu selection
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // The scroll position, playback state and current track are committed synchronously on
        // each pause.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /** Prepares various dialogs
     * @param id The id of the dialog to set up.
     * @param dialog The dialog to set up.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Fills dialogs each time they are shown. For the info dialog, every section (artist,
        // album, year, stream, description) is shown only when its text is non-empty, and
        // otherwise its heading, divider and text are hidden.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set, which showTrackInfo sets
            // and onCreate restores from the bundle.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // The title
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View section;
                // The artist
                section = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The album
                section = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The year
                section = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The Shoutcast/Icecast stream info
                section = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // The description
                section = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (section != null) {
                        section.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, because the
                        // text has not been laid out yet when the dialog is prepared.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(action);
                        }
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                if (item.streamType.isLive()) {
                    // A live uri equal to the last one that failed is not fetched again; the
                    // dialog opens with empty metadata straight away.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoTaskInterface listener =
                                new TrackInfoTask.TrackInfoTaskInterface() {
                                    /** When metadata is found for the track
                                     */
                                    public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo metadata) {
                                        currentInfoTask = null;
                                        // Metadata is shown only when the task reports a stream.
                                        // Otherwise this callback only clears the task.
                                        if (isStream) {
                                            showTrackInfo(item, metadata);
                                        }
                                    }

                                    /** When metadata for the track could not be found.
                                     */
                                    public void onTrackInfoUnavailable() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }

                                    /** When an error is found getting the metadata.
                                     */
                                    public void onTrackInfoError(String message) {
                                        // The failing uri is remembered, so the next request for
                                        // it skips the fetch. It is also saved across recreation.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                };

                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        currentInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // We tried to get this one before
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoTask.TrackInfoTaskInterface listener = new TrackInfoTask.TrackInfoTaskInterface() {
                        public void onTrackInfoAvailable(boolean isStream, ShoutcastInfo metadata) {
                            currentInfoTask = null;
                            if (isStream) {
                                showTrackInfo(item, metadata);
                            }
                        }

                        public void onTrackInfoUnavailable() {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }

                        public void onTrackInfoError(String message) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    // Asset paths join the playlist folder and the uri, e.g. folder "radio" and
                    // uri "a.mp3" give "radio/a.mp3". A null or empty folder leaves the uri alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fullPath = // Path in asset folder
                                    folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(fullPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        currentInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item, the progress dialog is removed again and an error toast
                // is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio196412.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
        // The request code is the request type from requestStoragePermission. Types 1 and 2 map to
        // sound types 1 and 2, and type 3 maps to 4, the same mapping used there and in
        // getTypeName.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are resumed on restart only for expandable playlists.
        if (playlistExpandable) {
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

    /** Indicates we're retaining the instance for reconfiguration (rotate)
     * @return The non-configuration instance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the instance is retained for a configuration change; onPause sets
        // it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys here must match the ones onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds to the player once per start, registers the three receivers once each, and
        // refreshes the display.
        super.onStart();

        // Set the default play mode
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Keep track of whether binding was already requested so it is not requested twice.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            // Connect to the player
            Intent servIntent =
                    new Intent("com.mivorio.dev669496.app701547.audio.action.START", null, this,
                            AudioService.class);
            servIntent.putExtra("com.mivorio.dev669496.app701547.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The result arrives in
            // playerConnection.
            bindService(servIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so the receivers are registered again on every
        // start.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev669496.app701547.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerLocalReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev669496.app701547.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerLocalReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerLocalReceiver(playlistManagerReceiver, filter);
            }
        }
        // Update the display
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // Tears down in an order that stops callbacks. The playlist is saved unless the manager is
        // already saving or expanding, the service is unbound, the receivers are removed, cached
        // views are cleared, and blinking and progress ticks stop.
        super.onStop();
        if (playlistExpandable && !Radio196412_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection is unbound too.
        if (bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        // The cached views are dropped, so setTrackTitle and the Stopped handler look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
        // Blinking and the progress ticks start again when the service reconnects after onStart.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    protected void onUserLeaveHint() {
    }

    // -------------------------------------------------------------------------
    // Local methods
    // -------------------------------------------------------------------------

    /** Returns true if the track info is a new "bad" html
     * @param html The problem html
     * @return true if the problem is new
     */
    private boolean isNewBadHtml(String html) {
        // Null counts as not new. Any other uri is new unless it equals lastBadHtml, e.g. a uri
        // recorded by a failed fetch returns false on the next try.
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /** Check for permissions and request them if necessary.
     * @param type The request type
     * @param track The index of the track
     */
    private void requestStoragePermission(int type, int track) {
        // The pending type and track are stored before asking, because the answer arrives later in
        // onRequestPermissionsResult or through the rationale dialog.
        pendingRequestType = type;
        pendingTrackIndex = track;
        // Check for write storage permission
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio196412.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already held, so the sound is set at once. Type 3 maps to sound type
            // 4, and unknown types do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(track, 1);
                    break;

                case 2:
                    setAsRingtone(track, 2);
                    break;

                case 3:
                    setAsRingtone(track, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Asks the user to allow changing system settings.
     * @param type The request type
     * @param track The index of the track
     */
    private void requestWriteSettings(int type, int track) {
        // Stores the pending request, then asks the user to open the system write-settings screen
        // for this package. Its result returns to onActivityResult with code 50.
        pendingRequestType = type;
        pendingTrackIndex = track;

        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev669496.app701547"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /** Apply the theme colors to the player controls
     * @param primaryColor The primary text color, or -1 to take it from the toolbar theme
     */
    private void applyTheme(int primaryColor) {
        // Set the color
        if (primaryColor == -1) {
            // Get the color from the toolbar
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A toolbar theme attribute of 0 means none was found, so baseColor keeps its previous
            // value (0xDFFFFFFF at first).
            if (toolbarTheme != 0) {
                baseColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            baseColor = primaryColor;
        }
        // activeColor is a blend of baseColor with the toolbar theme, while the controls below are
        // tinted with baseColor itself.
        activeColor = baseColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context context = ThemeUtils.getThemeContext(this, toolbarTheme);
            activeColor = ThemeUtils.blendThemeColor(context, baseColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Update the audio controls to show a play
     *  or pause button as appropriate.
     *
     * @param isPlaying true if we're playing audio
     */
    private void updatePlayControls(boolean isPlaying) {
        // Pause is shown only while playing our own list. In every other case the play button is
        // shown.
        boolean itsUs = isPlaying && isCurrentPlaylistPlaying();
        // Play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (itsUs) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (itsUs) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Sets the caption of the title bar
     *
     * @param title The new title.
     */
    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found, so the text still reaches the
        // saved state and can be restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Sets the text of the current time view
     *
     * @param time The new time text
     */
    private void setTimeText(String time) {
        // The view is looked up lazily, because onStop and playTrack may leave the fields null.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Selects the position and reads the item from the adapter. Without an adapter item or a
     * service reference, only the selection changes. Otherwise the list is handed over and a play
     * intent with the index is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            play.putExtra("com.mivorio.dev669496.app701547.extra.TRACK_INDEX", position);
            startService(play);
            // Clearing the view reference makes updateNowPlaying look it up again and set the
            // title, because it only sets the title while the view field is null.
            trackTitleView = null; // Make sure the bar gets updated
            // When not bound yet, the play intent itself is used to bind, and the display update
            // happens when the connection arrives.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /** Sets the currently selected track as the stream ringtone, notification sound, or alarm sound
     * @param index The index of the track to set as the ringtone
     * @param type The type of sound to set
     */
    private void setAsRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist present, a valid index, a non-live
        // item, and a phone for ringtone type 1. The first failing check shows its toast;
        // otherwise SetRingtoneService gets the item, folder and type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(index)) {
                    ringtoneItem = playlist.getItem(index);
                }
                if (ringtoneItem != null) {
                    // Check for live content, which does not make a good ringtone
                    if (ringtoneItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Make sure we have a phone
                        if (!hasPhone() && type==1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_ITEM",
                                    ringtoneItem);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev669496.app701547.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev669496.app701547.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Returns the localized sound type name.
     * @param type The sound type
     * @return The sound type name.
     */
    private String getTypeName(int type) {
        // Maps sound types 1, 2 and 4 to localized names and throws on any other value. The
        // callers in this class pass only those three.
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return typeName;
    }

    /** Builds an event name for the current activity */
    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * Seeds the manager's current playlist with an empty list carrying path, source, order, repeat
     * mode and activity class. It then asks the manager to fill it from the four resource arrays
     * and save it to the JSON file afterwards, and shows the refresh animation.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio196412_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio196412/radio_playlist_701547_669496_196412";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.order = getPlaybackOrder();
        builder.repeatMode = RepeatMode.OFF;
        builder.activityClassName = getClass().getName();
        Radio196412_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILES_RES_ID", R.array.Radio196412_track_files);
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio196412_track_titles);
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio196412_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio196412_track_types);
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME", "Radio196412_playlist.json");
        expandIntent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    /** Shows the current playlist in the list.
     */
    private void refreshList() {
        // Refresh the list
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its listeners. Later calls only
            // swap the playlist.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio196412);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Set the list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // After a refresh, the first track plays only if the service has a play pending, or is
            // paused on a different list. The flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                // We're starting from a refresh, play the first track
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isPlayPending() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /** Returns the current playback order
     */
    private PlaybackOrder getPlaybackOrder() {
        // The order comes from the playlist first, then from the service, and is SEQUENTIAL when
        // neither exists.
        PlaybackOrder current = null;
        if (current == null) {
            if (playlist != null) {
                current = playlist.order;
            } else if (audioService != null) {
                current = audioService.getPlaybackOrder();
            } else {
                current = PlaybackOrder.SEQUENTIAL;
            }
        }
        return  current;
    }

    /** Sets the playback order to the given value and shows the given toast message.
     *
     * @param order The new order
     * @param message The toast message
     */
    private void setPlaybackOrder(PlaybackOrder order, String message) {
        // The order is written to both the local and the service playlist, then persisted as
        // PLAYLIST_MODE with a synchronous commit. A null or empty message skips the toast.
        if (this.playlist != null) {
            this.playlist.order = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Sets the repeat mode to the given value and shows the given toast message.
     *
     * @param mode The new mode
     * @param message The toast message
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Repeat mode goes to the service through its setter and to the local list directly, then
        // is persisted as REPEAT_MODE. Toast rules are the same as for the order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev669496.app701547.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Shows a message in the shared toast.
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        // One Toast is reused, so quick repeated taps replace the shown text instead of queueing
        // several toasts.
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

    /** Syncs the given playlist with the audio service's playlist and hands it to the service.
     *
     * @param newPlaylist The playlist to sync
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service has a list, the current index is carried into the new list before it is
        // handed over. A service list that matches neither the old object nor the new list makes
        // the method return without any hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // The sameness check is against the old playlist field. If the service already
                // holds that object, the index search is skipped and only the state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is the service's current item.
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by uri. For example, with index 2 but the current item now at 5 in the
                    // new list, 5 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid or -1 index leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so row states match the service right after the
                // swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Action that synchronously saves the state of the list in case we are shut down.
     *
     */
    private void saveListState() {
        // Stores the first fully visible row, with -1 (none fully visible) stored as 0, plus the
        // playlist's state and current track, committed synchronously.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Shows a standard confirmation dialog.
     * @param message The message to show
     * @param listener The callback for button click
     * @param cancelListener The callback for cancel
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; callers tell them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Returns true if the audio service is playing the list.
     *  @return true if we're playing
     */
    private boolean isCurrentPlaylistPlaying() {
        // True whenever our list matches the service's list, whether the service is playing,
        // paused or stopped.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /** Returns whether we have permission to write settings.
     *
     * @return whether we have permission to write settings.
     */
    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Whether the current device has a phone (for ringtones)
     *
     * @return true if this device can handle ringtones
     */
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Starts the animation on the refresh button
     */
    private void startRefreshing() {
        // Before the menu exists, the request is remembered in startProgressWhenReady, and
        // onCreateOptionsMenu starts the animation later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /** Stops the animation on the refresh button
     */
    private void stopRefreshing() {
        // The flag is cleared even without a menu item, so a deferred start does not fire after
        // the operation has ended.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /** Updates the display to reflect that the current audio track is or has just started playing */
    private void updateNowPlaying() {
        // Refreshes the time and buttons only for our own list in the service. The title is set
        // only when the view field is null, which playTrack and onStop arrange.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int posn = audioService.getPosition();
                if (posn != -1) {
                    setTimeText(TimeFormatter.format(posn));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Any queued tick is removed before a new one is posted, so repeated calls
                        // do not start a second loop on this view.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayControls(isPlaying);
        }
    }

    /** Saves the current playlist to the default filename
     */
    private void savePlaylistFile() {
        // The manager saves the playlist held in its static slot, so that slot is set just before
        // the SAVE intent is sent.
        Intent intent = new Intent(
                "com.mivorio.dev669496.app701547.Radio196412.PlaylistManager.action.SAVE",
                null,
                this,
                Radio196412_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev669496.app701547.PlaylistManager.extra.FILENAME",
                "Radio196412_playlist.json");
        Radio196412_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // -------------------------------------------------------------------------
    // Cacheing inner class
    // -------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Reconciles cache records with the playlist off the UI thread. Downloaded flags are
         * cleared where the file is gone or caching is off, queued items start when auto-download
         * is on, and playing or streaming marks move to the current track only.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean retainCachedFiles = CacheSettings.isCachingEnabled();
                boolean autoDownloadCachedFiles = CacheSettings.isAutoDownloadEnabled();
                // Sync cache items that are cached but playlist does not reflect that
                if (audioService != null) {
                    boolean currentTrackIsOurs = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = currentTrackIsOurs ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemIsCurrentTrack = item.isSameItem(currentItem);
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                // An item stays marked downloaded only if caching is on and its
                                // cached file exists at the service's path for the URL.
                                if (downloaded && !(retainCachedFiles && audioCacheService != null &&
                                        url != null && url.length() > 0 &&
                                        new File(audioCacheService.getPath(url)).exists())) {
                                    audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is cacheable and not live.
                                if (autoDownloadCachedFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLive()) {
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any item other than the
                                    // service's current track of our list is reset to STOPPED.
                                    if (!currentTrackIsOurs || !itemIsCurrentTrack) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing, or
                            // PAUSED while paused. A stopped service leaves its mark unchanged.
                            if (currentTrackIsOurs && itemIsCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, just make sure the cached value is honored
                    int count = playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.contains(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded && !(retainCachedFiles && audioCacheService != null &&
                                        url != null && url.length() > 0 &&
                                        new File(audioCacheService.getPath(url)).exists())) {
                                    audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed for onPostExecute, which casts the Object back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && result) {
                // Refresh the list
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
