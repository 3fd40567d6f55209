/*
 * Holds at most one loaded sound per channel. Init releases whatever was loaded. It then loads the
 * file into either a one-stream SoundPool for effects or a prepared MediaPlayer for other types,
 * and marks the channel INIT. Play, Pause, Stop, volume and loop branch on which of the two
 * exists. Volume and loop are remembered so they apply at the next Init or Play. Completion and
 * Update move a background sound to STOP, and Release returns the channel to EMPTY.
 */
package com.galreto.soundlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

/**
 * One channel of ChannelsJNI. Background sounds play through a MediaPlayer, effects through a
 * SoundPool of the channel's own; files come from AssetsManager. Times are in seconds.
 */
public class fbnPlayer {

    private static final String LOG_TAG = "five-bn:fbnsound";

    private final boolean _log;
    private MediaPlayer _mp;
    private SoundPool _sp;
    private int _soundId;
    private int _streamId;
    private FbnPlayerState _state = FbnPlayerState.EMPTY;
    private float _volume = 1.0f;
    private boolean _loop;
    private boolean _done;

    public fbnPlayer(StoreType storeType, int obbVersion, Context ctx, boolean log) {
        _log = log;
    }

    /**
     * A file that can't be found or opened leaves the channel EMPTY.
     */
    public void Init(String filename, SoundType type) {
        // Frees any previous file and sets EMPTY first, so each early return or failure below
        // leaves the channel EMPTY.
        Release();
        AssetFileDescriptor afd = AssetsManager.getAsfdByName(filename);
        if (afd == null) {
            log("Init: no file " + filename);
            return;
        }
        try {
            if (type == SoundType.EFFECT) {
                // A one-stream pool per channel means an effect channel sounds one stream at a
                // time. SoundPool.load hands back the sound id at once while decoding continues in
                // the background.
                _sp = new SoundPool.Builder().setMaxStreams(1).build();
                _soundId = _sp.load(afd, 1);
            } else {
                _mp = new MediaPlayer();
                _mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                _mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Completion flags the sound done and STOP. A looping MediaPlayer reports
                        // no completion, so a looping sound never sets these here.
                        _done = true;
                        _state = FbnPlayerState.STOP;
                    }
                });
                _mp.prepare();
                // Loop and volume given earlier through SetLoop and SetVolume, which store them
                // even with no player, take effect on the new player here.
                _mp.setLooping(_loop);
                _mp.setVolume(_volume, _volume);
            }
            _state = FbnPlayerState.INIT;
        } catch (Exception e) {
            log("Init: can't open " + filename + ": " + e);
            Release();
        } finally {
            // afd is non-null here because of the early return, and it is closed on every path
            // once loading has been tried.
            try {
                afd.close();
            } catch (IOException e) {
                log("Init: can't close " + filename + ": " + e);
            }
        }
    }

    public void Play() {
        // EMPTY has nothing loaded. A second Play while playing is ignored so it cannot start an
        // extra SoundPool stream.
        if (_state == FbnPlayerState.EMPTY || _state == FbnPlayerState.PLAY) {
            return;
        }
        if (_sp != null) {
            // From PAUSE the existing stream resumes. From INIT or STOP a new stream starts at the
            // stored volume, with loop -1 (forever) or 0 (once), priority 1 and rate 1.0.
            if (_state == FbnPlayerState.PAUSE) {
                _sp.resume(_streamId);
            } else {
                _streamId = _sp.play(_soundId, _volume, _volume, 1, _loop ? -1 : 0, 1.0f);
            }
        } else {
            // After Stop the player sits paused at 0, so start replays from the beginning. After a
            // completion, MediaPlayer's start also restarts from the beginning.
            _mp.start();
        }
        // Cleared on each Play so isDone reflects only the completion of the latest play.
        _done = false;
        _state = FbnPlayerState.PLAY;
    }

    public void Pause() {
        if (_state != FbnPlayerState.PLAY) {
            return;
        }
        if (_sp != null) {
            _sp.pause(_streamId);
        } else {
            _mp.pause();
        }
        _state = FbnPlayerState.PAUSE;
    }

    public void Stop() {
        if (_state != FbnPlayerState.PLAY && _state != FbnPlayerState.PAUSE) {
            return;
        }
        if (_sp != null) {
            // A stopped stream cannot resume. The STOP state makes the next Play start a new
            // stream.
            _sp.stop(_streamId);
        } else {
            // Pausing and rewinding, rather than MediaPlayer.stop, keeps the player prepared, so
            // Play can start it again without another prepare.
            _mp.pause();
            _mp.seekTo(0);
        }
        _state = FbnPlayerState.STOP;
    }

    public void SetVolume(float value) {
        _volume = value;
        if (_sp != null) {
            // Only the current stream changes. The stored value is what the next SoundPool.play
            // uses.
            _sp.setVolume(_streamId, value, value);
        } else if (_mp != null) {
            _mp.setVolume(value, value);
        }
    }

    public void SetLoop(boolean isLooping) {
        _loop = isLooping;
        if (_sp != null) {
            // As with volume, only the current stream changes. The stored flag decides -1 or 0 at
            // the next play.
            _sp.setLoop(_streamId, isLooping ? -1 : 0);
        } else if (_mp != null) {
            _mp.setLooping(isLooping);
        }
    }

    public float GetVolume() {
        return _volume;
    }

    /**
     * Effects have no position or duration that SoundPool reports; they read 0.
     */
    public float GetPosition() {
        // Converts MediaPlayer milliseconds to seconds; 1500 ms reads 1.5.
        return _mp != null ? _mp.getCurrentPosition() / 1000f : 0f;
    }

    public float GetDuration() {
        return _mp != null ? _mp.getDuration() / 1000f : 0f;
    }

    public boolean isDone() {
        return _done;
    }

    public FbnPlayerState GetState() {
        return _state;
    }

    /**
     * A background sound that stopped playing by itself, without a completion, counts as stopped.
     */
    public void Update() {
        // Catches a background sound that is no longer playing while the state still says PLAY, so
        // callers polling GetState see STOP.
        if (_mp != null && _state == FbnPlayerState.PLAY && !_mp.isPlaying()) {
            _state = FbnPlayerState.STOP;
        }
    }

    public void Release() {
        if (_mp != null) {
            _mp.release();
            _mp = null;
        }
        if (_sp != null) {
            _sp.release();
            _sp = null;
        }
        // Always leaves the channel EMPTY, even when nothing was loaded.
        _state = FbnPlayerState.EMPTY;
    }

    private void log(String message) {
        if (_log) {
            Log.d(LOG_TAG, message);
        }
    }
}
