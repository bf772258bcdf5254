/*
 * Drives PluginLongSound's background track through play, pause, resume and stop, and through the
 * activity's pause and resume callbacks. Its state is read from the private lsMgr LongSoundMusic
 * by reflection. ShadowMediaPlayer is told that every source is a 60 second track, so a real file
 * can start playing. idle() runs queued work before each check, because the calls only take effect
 * after it.
 */
package org.cocos2dx.plugin;

import static org.cocos2dx.Harness.field;
import static org.cocos2dx.Harness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.cocos2dx.Harness;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PluginLongSoundTest {
    private ActivityController<AppActivity> controller;
    private PluginLongSound sound;
    private String track;

    @Before
    public void setUp() throws Exception {
        // The handler is static, as in a fresh process each test starts without one.
        Harness.set(PluginLongSound.class, "handler", null);
        // Without a media info provider the shadow player cannot prepare a source. Each source is
        // given a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Harness.freshPlatform();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        sound = new PluginLongSound(controller.get());
        Hashtable<String, String> info = new Hashtable<>();
        // This becomes the starting volume, which is checked after the first play.
        info.put("volume", "0.5");
        sound.initSdk(info);
        // The file has to exist, but its three bytes are never read because the media info
        // provider ignores the source.
        File file = File.createTempFile("login", ".mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        track = file.getAbsolutePath();
    }

    private LongSoundMusic music() {
        // lsMgr is read fresh on each call, so the reassignments in the test are seen.
        return field(sound, "lsMgr");
    }

    @Test
    public void playPauseResumeStopAndAppLifecycle() {
        LongSoundMusic music = music();
        Harness.set(sound, "lsMgr", null); // the app pauses before the game calls initSdk
        // Pause and resume with no manager must not throw. The manager is put back before any
        // playing starts.
        controller.pause();
        controller.resume();
        idle();
        Harness.set(sound, "lsMgr", music);
        sound.playLongSound(track);
        idle();
        assertTrue(music().isBackgroundMusicPlaying());
        assertEquals(0.5f, music().getBackgroundVolume(), 0f);

        // The app pausing stops a playing track and the app resuming restarts it. After
        // stopLongSound, a later resume leaves the track stopped.
        controller.pause();
        idle();
        assertFalse(music().isBackgroundMusicPlaying());
        controller.resume();
        idle();
        assertTrue(music().isBackgroundMusicPlaying());

        sound.pauseLongSound();
        idle();
        assertFalse(music().isBackgroundMusicPlaying());
        sound.resumeLongSound();
        idle();
        assertTrue(music().isBackgroundMusicPlaying());

        sound.stopLongSound();
        idle();
        assertFalse(music().isBackgroundMusicPlaying());
        controller.pause();
        controller.resume();
        idle();
        assertFalse("a stopped track stays stopped", music().isBackgroundMusicPlaying());
    }

    @Test
    public void volumeIsClampedAndMissingTrackPlaysNothing() {
        sound.playLongSound(track);
        idle();
        // The volume is clamped to the range 0 to 1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        sound.setLongSoundVolume(1.5f);
        assertEquals(1.0f, music().getBackgroundVolume(), 0f);
        sound.setLongSoundVolume(-0.2f);
        assertEquals(0.0f, music().getBackgroundVolume(), 0f);

        // A missing file starts nothing. The volume keeps the 0.0 set above and does not return to
        // the 0.5 from initSdk.
        sound.playLongSound("/no/such/track.mp3");
        idle();
        assertFalse(music().isBackgroundMusicPlaying());
        assertEquals(0.0f, music().getBackgroundVolume(), 0f);
    }
}
