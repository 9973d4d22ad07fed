/*
 * Plays a shared Playlist with one MediaPlayer per item. playItem releases the old player and
 * prepares a new one asynchronously; PlayerListener.onPrepared then takes audio focus and starts
 * it. Completion advances the list, and errors stop everything. Commands arrive as actions to
 * onStartCommand or as direct calls from bound screens, which also hand over the list through
 * setPlaylist. playbackState, audioFocus and pausedByFocus together decide whether regained focus
 * resumes playback. Every change is broadcast within the package, a one-second ticker reports the
 * position while Playing, and a foreground notification lasts from playItem until stopPlayback.
 */
package com.mivorio.dev669496.app701547;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.Collections;

/**
 * Plays the items of the Playlist handed to it, one MediaPlayer per item. The radio screens bind
 * it, hand it their list and command it with the play/pause/stop/next/prev actions; it tells its
 * state, the now-playing text, the position, track changes and errors by broadcasts limited to
 * this package. While it has a track it runs in the foreground with an ongoing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * setPlaybackState copies this into the list, so screens that share the Playlist see it too.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Focused plays at full volume, NoFocusCanDuck at DUCK_VOLUME, and NoFocusNoDuck keeps the
     * player paused or not yet started.
     */
    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    enum PlayerCapability { SEEK_TO, PAUSE }

    /** The player of the current item. A live stream cannot seek. */
    interface Player {
        boolean hasCapability(PlayerCapability capability);

        void seekTo(int ms);
    }

    /**
     * Dispatched by onStartCommand; any other action, or none, is ignored.
     */
    static final String ACTION_PLAY = "com.mivorio.dev669496.app701547.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev669496.app701547.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev669496.app701547.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev669496.app701547.audio.action.NEXT";
    static final String ACTION_PREV = "com.mivorio.dev669496.app701547.audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev669496.app701547.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev669496.app701547.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev669496.app701547.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev669496.app701547.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev669496.app701547.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev669496.app701547.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev669496.app701547.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev669496.app701547.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev669496.app701547.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev669496.app701547.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev669496.app701547.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev669496.app701547.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    /**
     * The same id serves startForeground and notify, so refreshNotification replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The fraction of full volume applied to both channels while focus allows ducking; example:
     * 0.2 is a fifth of the normal level.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Updated from EXTRA_PLAYER_TYPE on every bind and start command and kept when the extra is
     * absent; it is echoed in STATE_CHANGED.
     */
    public int playerType;
    PlaybackState playbackState = PlaybackState.Stopped;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    Player player;
    FocusController focusController;

    private MediaPlayer mediaPlayer;
    /**
     * True only between the player's onPrepared and the next release; it guards volume changes and
     * getCurrentPosition, which need a prepared player.
     */
    private boolean prepared;
    // paused by a focus loss or a pause not from the user: focus coming back resumes it
    private boolean pausedByFocus;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * When set, setPlaylist starts playback at once.
     */
    private boolean autoPlay;
    private String notificationText = "";
    /**
     * Tracks whether startForeground is in effect, so refreshNotification never posts after
     * stopForeground has removed the notification.
     */
    private boolean foreground;

    /**
     * Main-looper handler, so the progress ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reports the title and position, then reposts itself a second later. Only
     * setPlaybackState(Playing) starts it, and any other state change or releasePlayer removes it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            onPlaybackProgress(getTrackTitle(), getPosition());
            handler.postDelayed(this, 1000);
        }
    };

    /** Asks for audio focus on getStreamKind() and follows its changes. */
    class FocusController implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Resolved when the controller is built in onCreate, after the service has its context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(int durationHint) {
            return audioManager.requestAudioFocus(this, getStreamKind(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * Resets audioFocus so that the next updateStateIfReady asks for focus again.
         */
        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            audioFocus = AudioFocus.NoFocusNoDuck;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Trace: during playback a transient loss sets NoFocusNoDuck and pauses with fromUser
            // false, so pausedByFocus is true; a later GAIN sets Focused, and applyFocus restores
            // full volume and resumes. CAN_DUCK lowers the volume to DUCK_VOLUME and also resumes
            // a focus-paused player at that volume.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = AudioFocus.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                audioFocus = AudioFocus.NoFocusCanDuck;
            } else {
                audioFocus = AudioFocus.NoFocusNoDuck;
                pauseIfPlaying();
            }
            applyFocus();
        }
    }

    /** The MediaPlayer's own listeners; onPrepared of the service is the hook called last. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before updateStateIfReady, because its applyFocus does nothing until prepared is
            // true. Then focus is requested, the player is started or left waiting, and the
            // service hook sets Playing.
            prepared = true;
            updateStateIfReady();
            startWhenFocused();
            AudioService.this.onPrepared(mp);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // When advance(COMPLETED) gives a next item it is played; otherwise, or without a
            // list, playback stops.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                playItem(playlist.getCurrentIndex());
            } else {
                stopPlayback();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion; playerError stops first, then broadcasts ERROR.
            playerError(getString(R.string.audio_player_error, what, extra));
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusController = new FocusController();
        // Channels exist from Android 8.0 on, and notifications there need one; LOW importance
        // posts without sound. The system keeps one channel per id across repeated onCreate calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusController.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous type when the bind intent has no extra.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A service that is still playing survives its last unbind; only a Stopped one ends itself
        // here.
        if (playbackState == PlaybackState.Stopped) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent no command runs.
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_NEXT.equals(action)) {
                skipTrack();
            } else if (ACTION_PREV.equals(action)) {
                rewindTrack();
            }
        }
        // If the process is killed, the service is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    int getPlayerKind() {
        return playerType;
    }

    int getStreamKind() {
        // Used for both the focus request and the player's stream type, so the two always agree.
        return AudioManager.STREAM_MUSIC;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /**
     * Plays the item at TRACK_INDEX (absent or invalid: the list's current index, or 0). The item
     * already playing goes on; the item paused is resumed.
     */
    void startPlayback(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Example: with no TRACK_INDEX the value is -1, which is invalid, so the list's current
        // index is used, or 0 if that is invalid too.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // isSameItem compares uri and title, so a different item at the same index counts as a new
        // track.
        boolean sameItem = currentItem != null && currentItem.isSameItem(playlist.getItem(index));
        if (sameItem && playbackState == PlaybackState.Playing) {
            return;
        }
        if (sameItem && playbackState == PlaybackState.Paused) {
            playlist.setCurrentIndex(index);
            // Cleared before updateStateIfReady so that its applyFocus does not resume as well;
            // the resumePlayback below is the single start.
            pausedByFocus = false;
            updateStateIfReady();
            resumePlayback();
            return;
        }
        // Every other case, including the same item while Preparing, prepares the item from
        // scratch.
        playItem(index);
    }

    /** Releases the old player and prepares a new one for the list's item at the index. */
    private void playItem(int index) {
        // Releasing first means the old player, its progress ticks and the focus-pause flag never
        // carry over to the new item.
        releasePlayer();
        if (!playlist.canPlay(index)) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        // Set before setPlaybackState so that the Preparing broadcast already carries the new
        // item.
        currentItem = playlist.getItem(index);
        setPlaybackState(PlaybackState.Preparing);

        final MediaPlayer mp = new MediaPlayer();
        final boolean live = currentItem.streamType.isLive();
        mediaPlayer = mp;
        // Captures the final live flag: PAUSE is always available, and SEEK_TO only for items that
        // are not STREAM.
        player = new Player() {
            @Override
            public boolean hasCapability(PlayerCapability capability) {
                return capability == PlayerCapability.PAUSE || !live;
            }

            @Override
            public void seekTo(int ms) {
                mp.seekTo(ms);
            }
        };
        // Listeners are attached before prepareAsync so that onPrepared and onError cannot be
        // missed.
        PlayerListener listener = new PlayerListener();
        mp.setOnPreparedListener(listener);
        mp.setOnCompletionListener(listener);
        mp.setOnErrorListener(listener);
        mp.setAudioStreamType(getStreamKind());
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the list's folder plus the item uri; example: folder radio and
                // uri a.mp3 open radio/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mp.setDataSource(currentItem.uri);
            }
            // Returns at once; PlayerListener.onPrepared continues the start later.
            mp.prepareAsync();
        } catch (Exception e) {
            // Any setup failure stops playback and broadcasts ERROR, and the return skips the
            // notification and foreground steps below.
            playerError(e.toString());
            return;
        }

        String title = getTrackTitle();
        onTrackChanged(title);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        updateNotificationText(title);
        // The service goes to the foreground here, while still Preparing, and stays there until
        // stopPlayback.
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    /** Starts the prepared player when focus allows it; otherwise it waits for the focus. */
    private void startWhenFocused() {
        // Without focus the flag stays set, so applyFocus starts the player as soon as focus or
        // ducking is granted.
        pausedByFocus = audioFocus == AudioFocus.NoFocusNoDuck;
        if (!pausedByFocus) {
            mediaPlayer.start();
        }
    }

    private void resumePlayback() {
        startWhenFocused();
        setPlaybackState(PlaybackState.Playing);
        refreshNotification();
    }

    /** Full volume with focus, lowered while ducking; resumes a player that a focus loss paused. */
    private void applyFocus() {
        // Before preparation completes there is no volume to set and no player to start;
        // onPrepared comes back here through updateStateIfReady.
        if (mediaPlayer == null || !prepared) {
            return;
        }
        // Example: NoFocusCanDuck gives 0.2 on both channels, and Focused gives 1.0.
        float volume = audioFocus == AudioFocus.NoFocusCanDuck ? DUCK_VOLUME : 1.0f;
        mediaPlayer.setVolume(volume, volume);
        if (pausedByFocus && audioFocus != AudioFocus.NoFocusNoDuck) {
            resumePlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTrackTitle());
        refreshNotification();
    }

    void updateStateIfReady() {
        // Asks only when not already Focused; after a refusal audioFocus keeps its value, so
        // applyFocus leaves the player waiting if that value is NoFocusNoDuck.
        if (audioFocus != AudioFocus.Focused && focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
        applyFocus();
    }

    /** Sets the state, copies it to the list and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        // Every state change first cancels the ticker; only Playing restarts it, one second later.
        handler.removeCallbacks(progressUpdater);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(progressUpdater, 1000);
        }
        Intent changed = newBroadcast(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, getPlayerKind());
        // Null before the first item; AudioItem is Parcelable, so the Parcelable overload of
        // putExtra is used.
        changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(changed);
    }

    /** The current item's title, its uri when it has none, "" without an item. */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    /** Sets the text of the ongoing notification and broadcasts it as the now-playing text. */
    void updateNotificationText(String text) {
        notificationText = text;
        Intent changed = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendBroadcast(changed);
    }

    void refreshNotification() {
        if (foreground) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_playing)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            // Tapping the notification opens the activity named by the list, when the list names
            // one.
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            // FLAG_IMMUTABLE is required from Android 12 on; FLAG_UPDATE_CURRENT refreshes an
            // existing PendingIntent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /** fromUser = false lets the focus coming back resume it. */
    void pausePlayback(boolean fromUser) {
        // Only Playing can pause; Preparing, Paused and Stopped are left as they are.
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        // The player may be prepared but not started while it waits for focus, and
        // MediaPlayer.pause is not allowed in that state.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        pausedByFocus = !fromUser;
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
    }

    void stopPlayback() {
        // Order: free the player and focus, broadcast Stopped and an empty now-playing text, run
        // the hook, then remove the notification and end the service. A bound service lives on
        // until its clients unbind.
        releasePlayer();
        focusController.abandonFocus();
        setPlaybackState(PlaybackState.Stopped);
        updateNotificationText("");
        onPlaybackStopped();
        stopForeground(true);
        foreground = false;
        stopSelf();
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            player = null;
        }
        // Reset even when there was no player, so applyFocus and getPosition see no prepared
        // player.
        prepared = false;
        pausedByFocus = false;
    }

    /** A broadcast limited to this package. */
    private Intent newBroadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    private void playerError(String message) {
        // Stopping first means receivers see STATE_CHANGED Stopped before ERROR.
        stopPlayback();
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(error);
    }

    /** Next item by the list's order and repeat mode; at the end of the list it stops. */
    void skipTrack() {
        if (playlist == null) {
            return;
        }
        // advance(MANUAL) picks the next index; when there is none playback stops, and the hook
        // runs in both cases.
        if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
        onPlaybackSkipped();
    }

    void rewindTrack() {
        if (playlist == null) {
            return;
        }
        // previous() moves the list's index, and the item there is played from the start, even if
        // it is the one already playing.
        playlist.previous();
        playItem(playlist.getCurrentIndex());
        onPlaybackRewound();
    }

    /** Plays the intent's data as a one-item list. */
    void handleUrl(Intent intent) {
        if (intent.getData() == null) {
            return;
        }
        String uri = intent.getData().toString();
        // Replaces any shared list with a one-item FILE list; the empty title makes the uri the
        // shown title.
        playlist = new Playlist(Collections.singletonList(new AudioItem(uri, "", "", AudioItem.TrackType.FILE)));
        playItem(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            // fromUser is false, so a later focus gain resumes playback.
            pausePlayback(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    protected void onTrackChanged(String track) {
    }

    /** Called every second while Playing; broadcasts POSITION_CHANGED. */
    protected void onPlaybackProgress(String track, long positionMs) {
        Intent changed = newBroadcast(BROADCAST_POSITION_CHANGED);
        // Milliseconds are narrowed to int for EXTRA_SEEK_POSITION; this default does not use
        // track.
        changed.putExtra(EXTRA_SEEK_POSITION, (int) positionMs);
        sendBroadcast(changed);
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackSkipped() {
    }

    protected void onPlaybackRewound() {
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the list with the caller; playback goes on unless auto-play is set. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Only when auto-play is set and a list is given; a null list just clears the service's
        // list.
        if (autoPlay && playlist != null) {
            startPlayback(new Intent(getPlayAction()));
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Milliseconds into the current item, -1 without a player. */
    int getPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        // Returns 0 while still preparing, since getCurrentPosition needs a prepared player.
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPlayPending() {
        return playbackState == PlaybackState.Preparing;
    }

    boolean isFinished() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean hasTrack() {
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    boolean isStreaming() {
        // Any item not from the assets counts, FILE included, not only live STREAM items.
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.PlaybackOrder getPlaybackOrder() {
        // SEQUENTIAL is reported when there is no list.
        return playlist != null ? playlist.order : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a list, because the mode is stored on the shared Playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }
}
