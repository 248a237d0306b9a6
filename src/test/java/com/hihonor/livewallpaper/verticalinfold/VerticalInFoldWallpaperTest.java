/*
 * Drives the vertical in-fold wallpaper through WallpaperHost, sending inputs and comparing the
 * frames that takeFrames reports. Most tests build their theme with start(); the others write
 * their own config and video lengths. played() and range() build the expected lists, and tearDown
 * destroys the host and sets the fold-screen device back.
 */
package com.hihonor.livewallpaper.verticalinfold;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The vertical in-fold wallpaper, from an outer-screen theme of 100 frames: AOD to lock 0-29, lock
 * to launcher 30-49, taps 50-59 and 60-69, sensor sections from 70 on.
 */
@RunWith(RobolectricTestRunner.class)
public class VerticalInFoldWallpaperTest {
    private static final String VIDEO = "video_live_wallpaper.mp4";
    private static final String DARK_VIDEO = "dark_video_live_wallpaper.mp4";
    private static final String TILT_LEFT = "sensor:accelerometer=3,9.3,0*100";
    private static final String TILT_RIGHT = "sensor:accelerometer=-3,9.3,0*100";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WallpaperHost host;

    @After
    public void tearDown() throws Exception {
        // The sensor processor is one for the process: the engine's end lets it go.
        if (host != null) {
            host.send("destroy");
        }
        // Runs after every test, even one that started no host, so each test begins with the same
        // device setting.
        HwFoldScreenManagerEx.setDevice(false, 1);
    }

    @Test
    public void outerScreenPlaysAodToLockLockToLauncherAndBackToAod() throws Exception {
        host = start();
        // Start shows only frame 29, the end of the AOD-to-lock section, which is the lock frame.
        assertEquals(List.of(29), host.takeFrames());

        host.send("goingtosleep");
        // Sleep plays the AOD-to-lock section backwards: 29, 28, down to 0.
        assertEquals(range(29, 0), host.takeFrames());
        host.send("wakingup");
        assertEquals(range(0, 29), host.takeFrames());
        host.send(WallpaperHost.LAUNCHER_IN_FRONT);
        host.send("command:android.wallpaper.keyguardgoingaway");
        // With the launcher in front, unlocking plays 30-49 from the lock frame; played() leaves
        // out 30, giving 29, 31 up to 49.
        assertEquals(played(29, 30, 49), host.takeFrames());
        host.send("goingtosleep");
        // From home, sleep runs straight back to 0 over both sections, and unlocking from AOD runs
        // 0 to 49 in one play.
        assertEquals(range(49, 0), host.takeFrames());
        host.send("command:android.wallpaper.keyguardgoingaway");
        assertEquals(range(0, 49), host.takeFrames());
    }

    @Test
    public void videoplayPlaysTheTapSectionsInTurn() throws Exception {
        host = start();
        host.takeFrames();

        // Taps take the tap sections in turn and wrap around to the first: 50-59, 60-69, 50-59.
        assertEquals(played(29, 50, 59), tap(host));
        assertEquals(played(59, 60, 69), tap(host));
        assertEquals(played(69, 50, 59), tap(host));
        host.send("goingtosleep");
        host.send("wakingup");
        host.takeFrames();
        // Sleep and wake start the turn again at the first tap section.
        assertEquals(played(29, 50, 59), tap(host));
    }

    @Test
    public void clickSectionsStartAfterEachBoundary() throws Exception {
        // The 91 frames (0-90) are split after each boundary, giving click sections 0-30, 31-60
        // and 61-90.
        host = WallpaperHost.start("verticalinfold", null, Themes.write(folder.getRoot(),
                Map.of("support_background_blur", "false", "click_video_section", "30,60"), Map.of(VIDEO, 91)));
        assertEquals(List.of(30), host.takeFrames());

        assertEquals(played(30, 0, 30), tap(host));
        assertEquals(played(30, 31, 60), tap(host));
        assertEquals(played(60, 61, 90), tap(host));
        host.send("goingtosleep");
        // This theme has no AOD-to-lock section, and sleep plays nothing.
        assertEquals(List.of(), host.takeFrames());
    }

    @Test
    public void aTiltPlaysASensorSectionOnTheSmallScreenOnly() throws Exception {
        host = start();
        host.send("goingtosleep");
        host.send("wakingup");
        host.takeFrames();
        host.send(TILT_LEFT);
        // On the default screen a tilt plays nothing.
        assertEquals(List.of(), host.takeFrames());

        host.send("screen:small");
        host.send("goingtosleep");
        host.send("wakingup");
        host.takeFrames();
        host.send(TILT_LEFT);
        // After screen:small and sleep and wake, the left tilt plays 75-79 from 29, and the right
        // tilt then plays 95-99 from 79.
        assertEquals(played(29, 75, 79), host.takeFrames());
        host.send(TILT_RIGHT);
        assertEquals(played(79, 95, 99), host.takeFrames());
    }

    @Test
    public void freezingOnTheSmallScreenShowsTheStateOfTheContinuePolicy() throws Exception {
        host = start();
        host.send(WallpaperHost.LAUNCHER_IN_FRONT);
        host.send("command:android.wallpaper.keyguardgoingaway");
        host.send("freeze:1");
        host.send("screen:small");
        host.takeFrames();

        host.send("freeze:1");
        // Frozen on the small screen, the wallpaper shows the lock frame 29 while the continue
        // policy is unset, and frame 0 once it is set to 0.
        assertEquals(List.of(29), host.takeFrames());
        host.send("command:android.wallpaper.keyguardgoingaway");
        host.send("system:display_state_continue_policy=0");
        host.takeFrames();
        host.send("freeze:1");
        assertEquals(List.of(0), host.takeFrames());
    }

    @Test
    public void lockToHomeWithAnotherAppInFrontJumpsToTheHomeFrame() throws Exception {
        host = start();
        host.takeFrames();
        host.send("command:android.wallpaper.keyguardgoingaway");
        // Without LAUNCHER_IN_FRONT, unlocking jumps to home frame 49 instead of playing 30-49,
        // and lockscreen jumps back to 29.
        assertEquals(List.of(49), host.takeFrames());
        host.send("command:android.wallpaper.lockscreen");
        assertEquals(List.of(29), host.takeFrames());
    }

    @Test
    public void simpleModeHoldsTheHomeFrameUntilItEnds() throws Exception {
        host = start();
        host.takeFrames();
        host.send("system:new_simple_mode=1");
        assertEquals(List.of(49), host.takeFrames());
        host.send("goingtosleep");
        // While simple mode is on, sleep plays nothing; when it ends, the lock frame 29 is shown.
        assertEquals(List.of(), host.takeFrames());
        host.send("system:new_simple_mode=0");
        assertEquals(List.of(29), host.takeFrames());
    }

    @Test
    public void aClosedPreviewLeavesSimpleModeToTheLiveWallpaper() throws Exception {
        host = start();
        host.send("preview");
        host.takeFrames();
        host.send("system:new_simple_mode=1");
        // After the preview, the live wallpaper still takes simple mode and shows home frame 49.
        assertEquals(List.of(49), host.takeFrames());
    }

    @Test
    public void darkModeTakesTheOuterDarkVideo() throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "global_current_uimode", 33);
        // Without sections, AOD to lock is the whole video: the lock frame is its last.
        host = WallpaperHost.start("verticalinfold", null, Themes.write(folder.getRoot(),
                Map.of("support_background_blur", "true", "support_dark_mode", "true"), Map.of(VIDEO, 100, DARK_VIDEO, 40)));
        // The dark video has 40 frames, so its last frame 39 is shown, not the last frame of the
        // 100-frame video.
        assertEquals(List.of(39), host.takeFrames());
    }

    /** The theme described above. */
    private WallpaperHost start() throws Exception {
        // Sections are inclusive frame ranges separated by ';'; the sensor sections are six runs
        // of five frames covering 70-99.
        Map<String, String> config = Map.of("support_background_blur", "false",
                "aod_lock_section", "0,29", "lock_launcher_section", "30,49", "tap_video_section", "50,59;60,69",
                "sensor_video_section", "70,74;75,79;80,84;85,89;90,94;95,99");
        File outer = Themes.write(folder.getRoot(), config, Map.of(VIDEO, 100));
        return WallpaperHost.start("verticalinfold", null, outer);
    }

    /** The frames of a tap (the videoplay command). */
    private static List<Integer> tap(WallpaperHost host) throws Exception {
        host.send("command:android.wallpaper.videoplay");
        return host.takeFrames();
    }

    /** A play from first to last, which the player starts after first, with shown on screen. */
    private static List<Integer> played(int shown, int first, int last) {
        // For example, played(29, 30, 49) gives 29, then 31 to 49.
        List<Integer> frames = new ArrayList<>(List.of(shown));
        frames.addAll(range(first + 1, last));
        return frames;
    }

    private static List<Integer> range(int from, int to) {
        // Covers both ends in either direction: for range(29, 0), i = 0 maps to 29 + 0 - 0 = 29
        // and i = 29 maps to 0, so the list runs downward.
        return IntStream.rangeClosed(Math.min(from, to), Math.max(from, to)).map(i -> from <= to ? i : from + to - i)
                .boxed().collect(Collectors.toList());
    }
}
