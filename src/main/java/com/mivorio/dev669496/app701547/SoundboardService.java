/*
 * An Android service, built on AudioService, that runs soundboard playback from intent actions.
 * onStartCommand matches each action string and calls the matching base-class method, and the
 * getter overrides return the same strings. Sounds play on the ring stream. A play request during
 * playback restarts the sound from the start, and focus is asked for as transient with ducking.
 * The track, progress, pause, stop, skip and rewind hooks are empty, so the prepared player only
 * updates the notification text.
 */
package com.mivorio.dev669496.app701547;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * These constants are matched in onStartCommand and also returned by the action getters, so
     * intents built from either one reach the same branch.
     */
    final static String playAction = "com.mivorio.dev669496.app701547.soundboard.action.PLAY";
    final static String pauseAction = "com.mivorio.dev669496.app701547.soundboard.action.PAUSE";
    final static String stopAction = "com.mivorio.dev669496.app701547.soundboard.action.STOP";
    final static String skipAction = "com.mivorio.dev669496.app701547.soundboard.action.SKIP";
    final static String rewindAction = "com.mivorio.dev669496.app701547.soundboard.action.REWIND";

    @Override
    final int getPlayerKind()
    {
        return 1;
    }

    @Override
    final int getStreamKind()
    {
        // With STREAM_RING, the sounds follow the device's ring volume rather than the media
        // volume.
        return AudioManager.STREAM_RING;
    }

    @Override
    public final String getPlayAction()
    {
        return playAction;
    }

    @Override
    public final String getPauseAction()
    {
        return pauseAction;
    }

    @Override
    public final String getStopAction()
    {
        return stopAction;
    }

    @Override
    public final String getNextAction()
    {
        return skipAction;
    }

    @Override
    public final String getPrevAction()
    {
        return rewindAction;
    }

    @Override
    protected final void onTrackChanged(String track)
    {
        // Ignore
    }

    @Override
    protected final void onPlaybackProgress(String track, long position)
    {
        // Ignore
    }

    @Override
    protected final void onPlaybackPaused()
    {
        // Ignore
    }

    @Override
    protected final void onPlaybackStopped()
    {
        // Ignore
    }

    @Override
    protected final void onPlaybackSkipped()
    {
        // Ignore
    }

    @Override
    protected final void onPlaybackRewound()
    {
        // Ignore
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // Seeking to 0 happens only while playing and only when the player reports SEEK_TO. A
        // second play during playback therefore restarts the sound, and super then carries on with
        // the intent.
        if(playbackState == PlaybackState.Playing && player != null && player.hasCapability(PlayerCapability.SEEK_TO))
            player.seekTo(0);

        super.startPlayback(intent);
    }

    @Override
    final void updateStateIfReady()
    {
        // Focus is requested only when it is not already held. If the request fails, audioFocus
        // stays unchanged. AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets other audio lower its volume
        // instead of stopping.
        if(audioFocus != AudioFocus.Focused && focusController != null && focusController.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
        {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The state is set to Playing before the notification is rebuilt, so the refreshed
        // notification reflects playback.
        setPlaybackState(PlaybackState.Playing);

        String message = getTrackTitle();
        // For a track titled "Bell", the text becomes "Bell (" plus the playing string resource
        // plus ")".
        message += " (" + getString(R.string.audio_notification_playing) + ")";

        updateNotificationText(message);
        refreshNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, or an action that matches no branch, does nothing.
        if(intent != null)
        {
            String action = intent.getAction();

            if (playAction.equals(action))
            {
                startPlayback(intent);
            }
            else if (pauseAction.equals(action))
            {
                pausePlayback(true);
            }
            else if (skipAction.equals(action))
            {
                skipTrack();
            }
            else if (stopAction.equals(action))
            {
                stopPlayback();
            }
            else if (rewindAction.equals(action))
            {
                rewindTrack();
            }
            else if ("com.mivorio.dev669496.app701547.soundboard.action.URL".equals(action))
            {
                // The URL, pause-if-playing and play-if-paused actions are matched only by these
                // literals and have no getter.
                handleUrl(intent);
            }
            else if ("com.mivorio.dev669496.app701547.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.mivorio.dev669496.app701547.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY, a service the system kills is not recreated until a new start
        // intent arrives.
        return Service.START_NOT_STICKY;
    }
}
