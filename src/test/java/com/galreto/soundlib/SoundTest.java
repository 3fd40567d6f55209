/*
 * Exercises the sound layer under Robolectric: ChannelsJNI, a static table of channels reached by
 * index; AssetsManager's expansion-file mount; and the FbnAudioManager facade. setUp writes a main
 * expansion file for VERSION holding one stored entry, music.ogg, makes the shadow media player
 * report every source as 3 s long, and hands the application to ChannelsJNI before any Init.
 * Playback time moves only when the main looper is idled, so positions and completion follow the
 * durations the tests idle for.
 */
package com.galreto.soundlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Version written into the expansion file name; Init, mountObb and FbnAudioManager are given
     * the same number so they find the file.
     */
    private static final int VERSION = 5;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device's decoder: every sound lasts 3 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        byte[] sound = "an ogg file".getBytes();
        CRC32 crc = new CRC32();
        crc.update(sound);
        ZipEntry entry = new ZipEntry("music.ogg");
        // ZipOutputStream requires a STORED entry's size and CRC to be set before its data is
        // written.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(sound.length);
        entry.setCrc(crc.getValue());
        // Named main.<version>.<package>.obb in the app's obb directory.
        File obb = new File(app.getObbDir(), "main." + VERSION + "." + app.getPackageName() + ".obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(entry);
            zip.write(sound);
            zip.closeEntry();
        }
        ChannelsJNI.setContext(app);
    }

    /**
     * Advances the main looper clock, which is what moves shadow media playback forward.
     */
    private static void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void channelPlaysFromTheExpansionFile() {
        // With the last argument true, files are read from the expansion file; the next test
        // passes false and reads from assets under fbndata.
        ChannelsJNI.Init(2, VERSION, true);
        ChannelsJNI.createChannel(0);
        ChannelsJNI.InitChannel(0, "music.ogg", 0);
        // State 1 follows a successful load; the asserts below show 4 after Play, 3 after Pause, 5
        // after Stop and 2 after Release.
        assertEquals(1, ChannelsJNI.getState(0));
        assertEquals(3.0f, ChannelsJNI.getDuration(0), 0.001f);
        ChannelsJNI.setVolume(0, 0.5f);
        assertEquals(0.5f, ChannelsJNI.getVolume(0), 0f);

        ChannelsJNI.Play(0);
        assertEquals(4, ChannelsJNI.getState(0));
        play(Duration.ofSeconds(1));
        assertEquals(1.0f, ChannelsJNI.getPosition(0), 0.001f);
        ChannelsJNI.Pause(0);
        assertEquals(3, ChannelsJNI.getState(0));
        ChannelsJNI.Stop(0);
        assertEquals(5, ChannelsJNI.getState(0));

        ChannelsJNI.Play(0);
        assertFalse(ChannelsJNI.isDone(0));
        // Idling 4 s runs past the 3 s sound, but only Update notices the end, after which isDone
        // is true and the state is back to 5.
        play(Duration.ofSeconds(4));
        ChannelsJNI.Update(0);
        assertTrue(ChannelsJNI.isDone(0));
        assertEquals(5, ChannelsJNI.getState(0));

        // With looping on, the same 4 s leaves the channel playing and not done.
        ChannelsJNI.setLoop(0, true);
        ChannelsJNI.Play(0);
        play(Duration.ofSeconds(4));
        ChannelsJNI.Update(0);
        assertFalse(ChannelsJNI.isDone(0));
        assertEquals(4, ChannelsJNI.getState(0));

        ChannelsJNI.Release(0);
        assertEquals(2, ChannelsJNI.getState(0));
    }

    @Test
    public void assetsServeBackgroundsAndEffects() {
        ChannelsJNI.Init(1, VERSION, false);
        ChannelsJNI.createChannel(0);
        ChannelsJNI.InitChannel(0, "fbndata/music.ogg", 0);
        assertEquals(1, ChannelsJNI.getState(0));
        assertEquals(3.0f, ChannelsJNI.getDuration(0), 0.001f);

        ChannelsJNI.createChannel(1);
        // Giving 1 as the last InitChannel argument puts the sound in the channel's SoundPool,
        // whose played sounds are read from its shadow.
        ChannelsJNI.InitChannel(1, "fbndata/music.ogg", 1);
        assertEquals(1, ChannelsJNI.getState(1));
        ChannelsJNI.Play(1);
        assertEquals(4, ChannelsJNI.getState(1));
        Map<Integer, fbnPlayer> channels = ReflectionHelpers.getStaticField(ChannelsJNI.class, "_channelsMap");
        SoundPool effects = ReflectionHelpers.getField(channels.get(1), "_sp");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(shadowOf(effects), "playedSounds")).size());
    }

    @Test
    public void unknownChannelsAndMissingFilesGiveNothing() {
        ChannelsJNI.Init(2, VERSION, false);
        // An index that was never created gives state 0, volume 0 and not done, without throwing.
        ChannelsJNI.Play(9);
        assertEquals(0, ChannelsJNI.getState(9));
        assertEquals(0f, ChannelsJNI.getVolume(9), 0f);
        assertFalse(ChannelsJNI.isDone(9));
        ChannelsJNI.createChannel(0);
        ChannelsJNI.InitChannel(0, "absent.ogg", 0);
        // A missing file leaves the channel in state 2, the same state it has after Release.
        assertEquals(2, ChannelsJNI.getState(0));

        // No expansion file exists for the next version, so music.ogg can no longer be found.
        ChannelsJNI.Init(2, VERSION + 1, false);
        ChannelsJNI.createChannel(0);
        ChannelsJNI.InitChannel(0, "music.ogg", 0);
        assertEquals(2, ChannelsJNI.getState(0));
    }

    @Test
    public void mountObbMountsTheExpansionFile() {
        // The static flag is reset first, and the main looper is idled because the mount completes
        // there.
        AssetsManager.mountedObb = false;
        AssetsManager.mountObb(app, VERSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AssetsManager.mountedObb);
    }

    @Test
    public void audioManagerPlaysOnTheChosenChannel() {
        FbnAudioManager audio = new FbnAudioManager(app, VERSION);
        // AudioChek is true only for a file that exists in the expansion file.
        assertTrue(audio.AudioChek(app, "music.ogg", 0));
        assertFalse(audio.AudioChek(app, "absent.ogg", 0));
        List<Integer> started = new ArrayList<>();
        List<Integer> stopped = new ArrayList<>();
        audio.AudioSetOnStartedPlayback(started::add);
        audio.AudioSetOnStopedPlayback(stopped::add);

        audio.AudioSetInt(4, 3);
        audio.AudioSetInt(4, 20);
        // AudioPlay returns 0 on success and calls the started listener once.
        assertEquals(0, audio.AudioPlay("music.ogg", false, 0, 0));
        assertEquals(Arrays.asList(3), started);
        assertEquals(4, audio.AudioGetInt(1));
        // The 3000 matches the 3 s every sound lasts, in milliseconds, and after 1 s of looper
        // time the reading at 2 is 1000.
        assertEquals(3000, audio.AudioGetInt(8));
        assertEquals(1, audio.AudioGetInt(10));
        assertEquals(20, audio.AudioGetInt(5));
        audio.AudioSetInt(0, 40);
        assertEquals(40, audio.AudioGetInt(0));
        play(Duration.ofSeconds(1));
        assertEquals(1000, audio.AudioGetInt(2));

        // Pause, Resume and Stop give the same states as the channel, 3, 4 and 5, and Stop calls
        // the stopped listener once.
        audio.AudioPause();
        assertEquals(3, audio.AudioGetInt(1));
        audio.AudioResume();
        assertEquals(4, audio.AudioGetInt(1));
        audio.AudioStop();
        assertEquals(5, audio.AudioGetInt(1));
        assertEquals(Arrays.asList(3), stopped);

        assertEquals(0, audio.AudioPlay("music.ogg", true, 0, 2));
        // A missing file returns -1 and leaves the readings at 2 and 0, as for a channel that
        // failed to load.
        assertEquals(-1, audio.AudioPlay("absent.ogg", false, 0, 1));
        assertEquals(2, audio.AudioGetInt(1));
        assertEquals(0, audio.AudioGetInt(8));
        assertEquals(0, audio.AudioGetInt(10));
    }
}
