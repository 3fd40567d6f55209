/*
 * Picks MediaPlayer (BACKGROUND) or SoundPool (EFFECT) playback.
 */
package com.galreto.soundlib;

public enum SoundType {
    BACKGROUND,
    EFFECT
}
