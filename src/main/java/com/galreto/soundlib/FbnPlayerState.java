/*
 * Lists the playback states in the order that gives each status code its number.
 */
package com.galreto.soundlib;

public enum FbnPlayerState {
    INIT,
    EMPTY,
    PAUSE,
    PLAY,
    STOP
}
