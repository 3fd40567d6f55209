/*
 * Receives the number of the channel whose playback started.
 */
package com.galreto.soundlib;

public interface OnStartedPlayback {
    void onStartedPlayback(int channel);
}
