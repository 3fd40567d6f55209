/*
 * Receives the number of the channel whose playback stopped.
 */
package com.galreto.soundlib;

public interface OnStopedPlayback {
    void onStopedPlayback(int channel);
}
