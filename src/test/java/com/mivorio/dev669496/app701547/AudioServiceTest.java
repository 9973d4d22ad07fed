/*
 * Drives AudioService and SoundboardService by intents against ShadowMediaPlayer, with fake time
 * moved by idling the main looper. send delivers an intent and runs only what is due now, so a new
 * track is still preparing afterwards; idle then advances the clock. Broadcasts are read through
 * sent and states, which share the seen index. states returns the STATE_CHANGED values since its
 * previous call and moves seen to the end, while sent leaves seen alone.
 */
package com.mivorio.dev669496.app701547;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev669496.app701547.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist list;
    /**
     * Position in the broadcast list up to which states() has already read.
     */
    private int seen;
    /**
     * URI whose source fails while playing; each data source is compared with it in setUp.
     */
    private String failing = "";

    @Before
    public void setUp() {
        // Every source lasts 10 s and prepares in 100 ms; the failing one fails after 500 ms of playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Duration 10000 ms, preparation 100 ms.
            MediaInfo info = new MediaInfo(10000, 100);
            if (source.equals(DataSource.toDataSource(failing))) {
                // The what 1 and extra -1004 reach the error message as "Playback error (1,
                // -1004)".
                info.scheduleErrorAtOffset(500, 1, -1004);
            }
            return info;
        });
        // Item 1 is an asset opened as folder + "/" + uri: images/android-logo-mask.png, which the
        // app's AssetManager serves from the framework (the app has no asset inside a folder).
        list = new Playlist(Arrays.asList(new AudioItem("http://example.com/a.mp3", "A", "", AudioItem.TrackType.FILE),
                new AudioItem("android-logo-mask.png", "B", "", AudioItem.TrackType.ASSET),
                new AudioItem("http://example.com/c", "C", "", AudioItem.TrackType.STREAM)));
        list.folder = "images";
    }

    private <T extends AudioService> T start(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        service.setPlaylist(list);
        return service;
    }

    private void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // A negative index leaves TRACK_INDEX out, for actions on the current item.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs tasks due now without moving the clock.
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Broadcasts of the action sent since the last states(). */
    private List<Intent> sent(String action) {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : all.subList(seen, all.size())) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                // Every broadcast must be limited to the app's own package.
                assertEquals(app.getPackageName(), intent.getPackage());
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : sent("STATE_CHANGED")) {
            states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        // Moves seen past everything sent so far, so the next sent() or states() starts fresh.
        seen = shadowOf(app).getBroadcastIntents().size();
        return states;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void playPauseResumeStop() {
        AudioService service = start(AudioService.class);
        // InterstitialHelperBase's receiver picks up STATE_CHANGED; its static flags are checked
        // after the pause.
        InterstitialHelperBase.capturePending = true;
        app.registerReceiver(new InterstitialHelperBase.AudioServiceReceiver(), new IntentFilter(P + "broadcast.STATE_CHANGED"));

        send(service, service.getPlayAction(), 1);
        // 100 ms of preparing, then 1400 ms of playing.
        idle(1500);
        List<Intent> changes = sent("STATE_CHANGED");
        // changes.get(1) is the Playing broadcast, which carries the item itself.
        assertSame(list.getItem(1), changes.get(1).getParcelableExtra(P + "extra.CURRENT_ITEM"));
        assertEquals(1000, sent("POSITION_CHANGED").get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
        int position = service.getPosition();
        // The position has moved past the 1000 ms report.
        assertTrue(position > 1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("B", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals("B", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Pause: the helper keeps the paused item while its capture is pending; the player holds.
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        // Pausing while a capture is pending stores the item and clears the flag.
        assertSame(list.getItem(1), InterstitialHelperBase.pausedItem);
        assertFalse(InterstitialHelperBase.capturePending);
        idle(2000);
        // Two seconds of pause leave the position unchanged.
        assertEquals(position, service.getPosition());

        // PLAY again resumes the same player; focus loss pauses and its return resumes.
        send(service, service.getPlayAction(), 1);
        idle(1000);
        assertEquals(Arrays.asList("Playing"), states());
        assertTrue(service.getPosition() > position);
        // The focus listener the service last registered with AudioManager.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle(0);
        assertEquals(Arrays.asList("Paused", "Playing"), states());

        send(service, service.getStopAction(), -1);
        // STOP clears the now-playing text, sets the position to -1 and removes the notification.
        assertEquals("", sent("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(-1, service.getPosition());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void nextPrevAndCompletionFollowOrderAndRepeat() {
        AudioService service = start(AudioService.class);
        send(service, service.getPlayAction(), 1);
        send(service, service.getNextAction(), -1);
        // NEXT from item 1 moves to item 2, the last one.
        assertEquals(2, list.getCurrentIndex());
        idle(10500); // the last item completes: the list ends without repeat
        assertTrue(service.isFinished());
        // PREV does not wrap here: three steps from item 2 end at 0.
        send(service, service.getPrevAction(), -1);
        send(service, service.getPrevAction(), -1);
        send(service, service.getPrevAction(), -1);
        assertEquals(0, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        // Discards all earlier states so the next check sees only the replay.
        states();
        idle(9500); // completion replays item 0; NEXT still moves on
        // Item 0 began with the last PREV. 1000 + 9500 ms covers its 100 ms of preparing and 10000
        // ms of playing, so it completes once and restarts.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, list.getCurrentIndex());
        send(service, service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getNextAction(), -1);
        idle(10500); // completion of the last item wraps to the first; PREV wraps back
        assertEquals(0, list.getCurrentIndex());
        send(service, service.getPrevAction(), -1);
        assertEquals(2, list.getCurrentIndex());

        list.order = Playlist.PlaybackOrder.SHUFFLE;
        send(service, service.getNextAction(), -1);
        // Shuffle's NEXT picks an item other than the current one.
        assertNotEquals(2, list.getCurrentIndex());
    }

    @Test
    public void playerErrorBroadcastsMessageAndStops() throws Exception {
        AudioService service = start(AudioService.class);
        // Item 2 fails 500 ms into playing, inside the 1000 ms idle that follows its 100 ms
        // preparation.
        failing = list.getItem(2).uri;
        send(service, service.getPlayAction(), 2);
        idle(1000);
        List<Intent> errors = sent("ERROR");
        assertEquals("Playback error (1, -1004)", errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // setDataSource for item 0 throws, so the error text is the exception's toString.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/a.mp3"), new IOException("unreachable"));
        send(service, service.getPlayAction(), 0);
        // get(1) because seen has not moved since the first error.
        assertEquals("java.io.IOException: unreachable", sent("ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isFinished());
    }

    @Test
    public void soundboardCommands() {
        SoundboardService service = start(SoundboardService.class);
        String sb = P + "soundboard.action.";
        send(service, sb + "PLAY", 0);
        idle(2000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("A (playing)", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // 2000 ms minus the 100 ms of preparing.
        assertTrue(service.getPosition() >= 1900);
        send(service, sb + "PLAY", -1); // a playing sound starts again from 0
        assertTrue(service.getPosition() < 100);
        // The restart sends no state change.
        assertTrue(states().isEmpty());

        send(service, sb + "PAUSE", -1);
        send(service, sb + "PLAY_IF_PAUSED", -1);
        send(service, sb + "PAUSE_IF_PLAYING", -1);
        // The second PAUSE_IF_PLAYING finds the sound already paused and changes nothing, so five
        // intents give four states.
        send(service, sb + "PAUSE_IF_PLAYING", -1);
        send(service, sb + "PLAY", -1);
        assertEquals(Arrays.asList("Paused", "Playing", "Paused", "Playing"), states());

        send(service, sb + "SKIP", -1);
        assertEquals(1, list.getCurrentIndex());
        send(service, sb + "REWIND", -1);
        assertEquals(0, list.getCurrentIndex());

        // URL plays the intent's data URI, which is not in the playlist.
        service.onStartCommand(new Intent(sb + "URL", Uri.parse("http://example.com/bell.ogg"), app, SoundboardService.class), 0, 1);
        idle(500);
        assertEquals("http://example.com/bell.ogg", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(service, sb + "STOP", -1);
        assertTrue(service.isFinished());
    }
}
