/*
 * Drives one MediaPlayer per channel. Play throws away any current player, builds and prepares a
 * new one synchronously from the asset descriptor, and then starts it. A completion listener
 * counts down the requested repeats. Pause, Resume and Stop each act only from the states that
 * allow them, and the state field is what GetStatus reports. The static start and stop listeners
 * hear every channel's transitions, tagged with the channel number.
 */
package com.galreto.soundlib;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

/**
 * One channel of FbnAudioManager, playing through a MediaPlayer. The SoundPool and the playback
 * listeners are static and shared by every channel. Volume is 0-100, times are milliseconds, and
 * the status uses the same codes as ChannelsJNI.getState: 1 INIT, 2 EMPTY, 3 PAUSE, 4 PLAY, 5 STOP.
 */
public class FbnMediaPlayer {

    public static SoundPool sp;
    public static OnStopedPlayback stopedPlayback;
    public static OnStartedPlayback startedPlayback;

    static final int TYPE_NONE = 0;
    static final int TYPE_MEDIA_PLAYER = 1;

    private static final String LOG_TAG = "androidsoundlib";

    private final boolean showLog;
    private final int channel;
    private MediaPlayer mp;
    private FbnPlayerState state = FbnPlayerState.EMPTY;
    private int volume = 100;
    private int repeatsLeft;

    public FbnMediaPlayer(boolean showLog, int timeout, int channel) {
        this.showLog = showLog;
        this.channel = channel;
    }

    /**
     * Plays the file once and then repeatCount more times, or forever with loop.
     */
    public void Play(AssetFileDescriptor afd, boolean loop, int repeatCount) throws IOException {
        // The old player is released first so a channel never holds two players, and the state
        // drops to EMPTY. If prepare then fails, the channel reads EMPTY (status 2) with mp null.
        release();
        state = FbnPlayerState.EMPTY;
        MediaPlayer next = new MediaPlayer();
        try {
            next.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            next.prepare();
        } catch (IOException | RuntimeException e) {
            next.release();
            throw e;
        } finally {
            // The descriptor is closed on both the success and the failure path once prepare has
            // run.
            if (afd != null) afd.close();
        }
        mp = next;
        mp.setLooping(loop);
        repeatsLeft = repeatCount;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Post-decrement lets repeatCount extra plays through. With repeatCount 2,
                // completion restarts at 2→1 and at 1→0, and the third completion sees 0 and
                // stops, so the file plays three times. With looping set, MediaPlayer reports no
                // completion, so this runs only for non-looping play.
                if (repeatsLeft-- > 0) {
                    player.start();
                } else {
                    state = FbnPlayerState.STOP;
                    notifyStopped();
                }
            }
        });
        // Applies the remembered volume so a level set before Play, or kept from the previous
        // sound, carries over to the new player.
        SetVolume(volume);
        mp.start();
        state = FbnPlayerState.PLAY;
        notifyStarted();
    }

    /**
     * Only a paused channel resumes. Calls in any other state do nothing and send no start notice.
     */
    public void Resume() {
        if (state == FbnPlayerState.PAUSE) {
            mp.start();
            state = FbnPlayerState.PLAY;
            notifyStarted();
        }
    }

    public void Pause() {
        if (state == FbnPlayerState.PLAY) {
            mp.pause();
            state = FbnPlayerState.PAUSE;
        }
    }

    /**
     * Stop releases the player, so the channel must Play again to make sound. Until then position
     * and duration read 0 and GetTypePlayer gives TYPE_NONE.
     */
    public void Stop() {
        if (state == FbnPlayerState.PLAY || state == FbnPlayerState.PAUSE) {
            release();
            state = FbnPlayerState.STOP;
            notifyStopped();
        }
    }

    public void SetVolume(int value) {
        volume = value;
        if (mp != null) {
            // Maps 0-100 to MediaPlayer's 0.0-1.0 on both sides; 50 becomes 0.5f.
            mp.setVolume(value / 100f, value / 100f);
        }
    }

    public int GetVolume() {
        return volume;
    }

    public void SetPosition(int msec) {
        if (mp != null) {
            mp.seekTo(msec);
        }
    }

    public int GetPosition() {
        return mp != null ? mp.getCurrentPosition() : 0;
    }

    public int GetDuration() {
        return mp != null ? mp.getDuration() : 0;
    }

    public int GetStatus() {
        // Adds one to the enum ordinal to get the status code, so PLAY (ordinal 3) gives 4.
        return state.ordinal() + 1;
    }

    public int GetTypePlayer() {
        return mp != null ? TYPE_MEDIA_PLAYER : TYPE_NONE;
    }

    private void release() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * The listeners are static and may be unset. The null checks let a channel play with nobody
     * listening.
     */
    private void notifyStarted() {
        if (showLog) Log.i(LOG_TAG, "channel " + channel + " started");
        if (startedPlayback != null) startedPlayback.onStartedPlayback(channel);
    }

    private void notifyStopped() {
        if (showLog) Log.i(LOG_TAG, "channel " + channel + " stopped");
        if (stopedPlayback != null) stopedPlayback.onStopedPlayback(channel);
    }
}
