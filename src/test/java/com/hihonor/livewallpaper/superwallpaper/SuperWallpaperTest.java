/*
 * Drives the super wallpaper through WallpaperHost and compares the exact frame sequences drawn
 * after each input: AOD, lock and home commands with their old state, secure-setting changes,
 * preview and reapply. Each theme's main video has one 30-frame segment per AOD position, followed
 * by 30 lock-to-home frames; a 40-frame full-AOD video sits beside it. The helpers build the
 * config and the command strings. They also build the expected sequences: range counts in either
 * direction, and played puts the frame already on screen before a play.
 */
package com.hihonor.livewallpaper.superwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.superwallpaper.SuperWallpaperService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The super wallpaper: segments of 30 frames, one per AOD position, then 30 lock-to-home frames;
 * the default stage is 2 (frames 30-59).
 */
@RunWith(RobolectricTestRunner.class)
public class SuperWallpaperTest {
    private static final String VIDEO = "video_live_wallpaper.mp4";
    private static final String FULL_AOD_VIDEO = "video_live_wallpaper_fullAod.mp4";

    private static final String AOD = "android.wallpaper.aod";
    private static final String LOCK = "android.wallpaper.lockscreen";
    private static final String HOME = "android.wallpaper.launcher";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aodToLockPlaysTheSegmentOfTheAodPositionAndLockToHomeItsRange() throws Exception {
        // Five segments give a 180-frame video: segments 0–149 and lock-to-home 150–179. Start-up
        // rests on the last frame.
        WallpaperHost host = start(5, Map.of());
        assertEquals(List.of(179), host.takeFrames());
        host.send("goingtosleep");

        host.send(command(AOD, HOME, 0));
        // AOD from home plays lock-to-home backwards, 179 to 150, then the default stage
        // backwards, 59 to 30.
        assertEquals(concat(range(179, 150), range(59, 30)), host.takeFrames());
        host.send("secure:PositionY=600");
        // Position 600 in 200-pixel steps is segment 3, frames 90–119, and the wallpaper shows its
        // first frame at once.
        assertEquals(List.of(90), host.takeFrames());
        host.send(command(LOCK, AOD, 600));
        assertEquals(range(90, 119), host.takeFrames());
        host.send(command(HOME, LOCK, 600));
        // Home from lock keeps 119 on screen, then plays lock-to-home from 151 to 179.
        assertEquals(played(119, 150, 179), host.takeFrames());
    }

    @Test
    public void aClosedPreviewLeavesTheAodPositionToTheLiveWallpaper() throws Exception {
        WallpaperHost host = start(5, Map.of());
        // The preview engine comes and goes. The PositionY change that follows must still move the
        // live engine to frame 90.
        host.send("preview");
        host.send(command(AOD, HOME, 0));
        host.takeFrames();

        host.send("secure:PositionY=600");
        assertEquals(List.of(90), host.takeFrames());
    }

    @Test
    public void fiveSegmentsTakeTheAodPositionIn200PixelSteps() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.send(command(AOD, HOME, 0));
        host.takeFrames();

        // Position 0 gives the default stage, 30–59. 199 / 200 gives segment 0 and 800 / 200 gives
        // segment 4, 120–149. In the last two, frame 30 stays on screen from the return to AOD.
        assertEquals(range(30, 59), aodToLockAndBack(host, 0));
        assertEquals(played(30, 0, 29), aodToLockAndBack(host, 199));
        assertEquals(played(30, 120, 149), aodToLockAndBack(host, 800));
    }

    @Test
    public void threeSegmentsSplitTheAodPositionAt401And561() throws Exception {
        WallpaperHost host = start(3, Map.of());
        host.send(command(AOD, HOME, 0));
        host.takeFrames();

        // With three segments the boundaries are the positions named in the test. 400 still plays
        // segment 0, 401 the default stage 30–59, and 561 the third segment, 60–89.
        assertEquals(played(30, 0, 29), aodToLockAndBack(host, 400));
        assertEquals(range(30, 59), aodToLockAndBack(host, 401));
        assertEquals(played(30, 60, 89), aodToLockAndBack(host, 561));
    }

    @Test
    public void lockToAodPlaysTheDefaultStageBackAndAodToHomeSkipsToLockToHome() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.send(command(AOD, HOME, 0));
        host.send(command(LOCK, AOD, 0));
        host.takeFrames();

        host.send(command(AOD, LOCK, 0));
        // The preceding lock from AOD at position 0 ended on 59, so AOD from lock plays the
        // default stage back to 30.
        assertEquals(range(59, 30), host.takeFrames());
        host.send(command(HOME, AOD, 100));
        // Position 100 is segment 0. Home from AOD plays it after the 30 on screen, then the whole
        // lock-to-home range, 150 to 179.
        assertEquals(concat(played(30, 0, 29), range(150, 179)), host.takeFrames());
    }

    @Test
    public void frameExtractionPlaysHomeToAodInStepsOfTwoThenOneAndAHalf() throws Exception {
        WallpaperHost host = start(5, Map.of("support_frame_extraction", "true",
                "extract_stage_one_orig_anim_frame", "10", "extract_stage_two_orig_anim_frame", "10"));
        host.takeFrames();

        host.send(command(AOD, HOME, 0));
        // From 179 to 169 every second frame is drawn; steps of 1 and 2 then alternate down to
        // 162. After that every frame is drawn, 160 to 150, then the default stage from 59 to 30.
        assertEquals(concat(List.of(179, 177, 175, 173, 171, 169, 168, 166, 165, 163, 162),
                concat(range(160, 150), range(59, 30))), host.takeFrames());
    }

    @Test
    public void withoutOffScreenAnimationLockAndHomeToAodJump() throws Exception {
        WallpaperHost host = start(5, Map.of("support_off_screen_animation", "false"));
        host.takeFrames();
        host.send(command(AOD, HOME, 0));
        // Without the off-screen animation, AOD from home jumps straight to 30. Lock from AOD
        // still plays 30–59, and AOD from lock jumps back to 30.
        assertEquals(List.of(30), host.takeFrames());
        host.send(command(LOCK, AOD, 0));
        assertEquals(range(30, 59), host.takeFrames());
        host.send(command(AOD, LOCK, 0));
        assertEquals(List.of(30), host.takeFrames());
    }

    @Test
    public void withoutOldStateACommandJumps() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.takeFrames();
        host.send("command:" + LOCK);
        // With no oldState, lock jumps to the default stage's last frame, 59, and AOD to its
        // first, 30.
        assertEquals(List.of(59), host.takeFrames());
        host.send("command:" + AOD);
        assertEquals(List.of(30), host.takeFrames());
    }

    @Test
    public void aLockCommandWithoutOldStateAfterReachingHomeIsDropped() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.send(command(AOD, HOME, 0));
        host.send(command(LOCK, AOD, 600));
        host.send(command(HOME, LOCK, 600));
        host.takeFrames();

        host.send("command:" + LOCK);
        // After home was reached on 179, a lock command with no oldState draws nothing. The full
        // 179-to-150 play that follows shows the frame stayed at 179.
        assertEquals(List.of(), host.takeFrames());
        host.send(command(AOD, HOME, 0));
        assertEquals(concat(range(179, 150), range(59, 30)), host.takeFrames());
    }

    @Test
    public void fullScreenAodPlaysTheFullAodVideo() throws Exception {
        WallpaperHost host = start(5, Map.of(), "global_and_local");
        host.takeFrames();
        host.send("secure:enable_full_screen_AOD=1");
        // The full-AOD video has 20 AOD-to-lock and 20 lock-to-home frames, 0–39. Turning
        // full-screen AOD on shows its last frame.
        assertEquals(List.of(39), host.takeFrames());

        // With no position segments, AOD from home runs 39 to 0 and lock from AOD runs 0 to 19.
        // Home from lock keeps 19 on screen and plays 20 to 39.
        assertEquals(List.of(range(39, 0), range(0, 19), played(19, 20, 39)),
                framesOf(host, command(AOD, HOME, 0), command(LOCK, AOD, 600), command(HOME, LOCK, 600)));
    }

    @Test
    public void schemeOneInFullScreenAodJumpsFromAodToLock() throws Exception {
        WallpaperHost host = start(5, Map.of("super_wallpaper_scheme", "1"), "global_and_local");
        host.send("secure:enable_full_screen_AOD=1");
        host.send(command(AOD, HOME, 0));
        host.takeFrames();

        host.send(command(LOCK, AOD, 600));
        // Under scheme 1, lock from AOD jumps to 19, the end of the 20 AOD-to-lock frames, instead
        // of playing them.
        assertEquals(List.of(19), host.takeFrames());
    }

    @Test
    public void theFirstAodToLockAfterStandByJumps() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.send(command(AOD, HOME, 0));
        // The standby settings are switched on and the display status goes from 1 back to 0 before
        // the commands that follow.
        host.send("secure:standby_switch=1");
        host.send("secure:standby_support_posture=1");
        host.send("secure:standby_disp_status=1");
        host.send("secure:standby_disp_status=0");
        host.takeFrames();

        host.send(command(LOCK, AOD, 600));
        // The first lock from AOD after standby jumps to 59, the default stage's end, although
        // position 600 names segment 3.
        assertEquals(List.of(59), host.takeFrames());
        host.send(command(AOD, LOCK, 0));
        host.takeFrames();
        host.send(command(LOCK, AOD, 600));
        // The second one plays segment 3 as usual, after the 30 left on screen by the return to
        // AOD.
        assertEquals(played(30, 90, 119), host.takeFrames());
    }

    @Test
    public void reapplyReadsTheNewTheme() throws Exception {
        WallpaperHost host = start(5, Map.of());
        host.takeFrames();
        // Rewrites the installed theme with three segments of 20 frames. Together with the 30
        // lock-to-home frames that make 90, so reapply rests on frame 89.
        Themes.write(WallpaperHost.THEME_DIR, config(3, Map.of("aod_to_lock_total_frame", "20")), Map.of());
        host.send("reapply");
        assertEquals(List.of(89), host.takeFrames());

        host.send(command(AOD, HOME, 0));
        // Lock-to-home now spans 60–89 and the default stage 20–39, both played backwards.
        assertEquals(concat(range(89, 60), range(39, 20)), host.takeFrames());
    }

    @Test
    public void aDestroyedServiceNoLongerHearsTheAodPositionOrTheScreenOffBroadcast() {
        // The service is created and destroyed with no engine. Afterwards, no PositionY observer
        // and no SCREEN_OFF_FOR_POSITIVE receiver may remain.
        SuperWallpaperService service = Robolectric.buildService(SuperWallpaperService.class).create().destroy().get();
        assertTrue(shadowOf(service.getContentResolver()).getContentObservers(
                Settings.Secure.getUriFor("PositionY")).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(SuperWallpaperService.SCREEN_OFF_FOR_POSITIVE)).isEmpty());
    }

    private WallpaperHost start(int segments, Map<String, String> extra) throws Exception {
        // Passing null leaves the aod-mode-supported setting unwritten.
        return start(segments, extra, null);
    }

    /** A theme of 30-frame segments and 30 lock-to-home frames, on a device of this AOD mode. */
    private WallpaperHost start(int segments, Map<String, String> extra, String aodModeSupported)
            throws Exception {
        if (aodModeSupported != null) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    "aod-mode-supported", aodModeSupported);
        }
        File theme = Themes.write(folder.getRoot(), config(segments, extra),
                Map.of(VIDEO, segments * 30 + 30, FULL_AOD_VIDEO, 40));
        return WallpaperHost.start("super", theme);
    }

    private static Map<String, String> config(int segments, Map<String, String> extra) {
        // Copied into a HashMap because Map.of is immutable. putAll then lets extra override any
        // default key, as aod_to_lock_total_frame does in reapplyReadsTheNewTheme.
        Map<String, String> config = new HashMap<>(Map.of("support_background_blur", "false",
                "aod_style", "0", "aod_support_transition_animation", "true",
                "aod_animation_segments", String.valueOf(segments), "aod_to_lock_total_frame", "30",
                "lock_to_launcher_total_frame", "30", "support_off_screen_animation", "true",
                "support_full_screen_aod", "true", "aod_to_lock_total_frame_full_aod", "20",
                "lock_to_launcher_total_frame_full_aod", "20"));
        config.putAll(extra);
        return config;
    }

    /** The frames of each input in turn. */
    private static List<List<Integer>> framesOf(WallpaperHost host, String... inputs) throws Exception {
        List<List<Integer>> frames = new ArrayList<>();
        for (String input : inputs) {
            host.send(input);
            // Frames are taken after each input, so each inner list holds only that input's
            // frames.
            frames.add(host.takeFrames());
        }
        return frames;
    }

    /** The frames of AOD to lock at this position; then back to AOD. */
    private static List<Integer> aodToLockAndBack(WallpaperHost host, int y) throws Exception {
        host.send(command(LOCK, AOD, y));
        List<Integer> frames = host.takeFrames();
        // Returning to AOD and dropping those frames puts the next call back at the same starting
        // state.
        host.send(command(AOD, LOCK, 0));
        host.takeFrames();
        return frames;
    }

    private static String command(String action, String oldAction, int y) {
        // For example, command(LOCK, AOD, 600) gives
        // "command:android.wallpaper.lockscreen,0,600;oldState=android.wallpaper.aod".
        return "command:" + action + ",0," + y + ";oldState=" + oldAction;
    }

    /** A play from first to last, which the player starts after first, with shown on screen. */
    private static List<Integer> played(int shown, int first, int last) {
        // played(30, 0, 29) gives 30, then 1 to 29: the play begins at first, but first itself is
        // not in the list.
        return concat(List.of(shown), range(first + 1, last));
    }

    private static List<Integer> range(int from, int to) {
        // Counts over the smaller-to-larger range and mirrors each value when counting down.
        // range(59, 30) maps i to 89 − i, giving 59, 58, …, 30; range(30, 59) keeps i.
        return IntStream.rangeClosed(Math.min(from, to), Math.max(from, to)).map(i -> from <= to ? i : from + to - i)
                .boxed().collect(Collectors.toList());
    }

    private static List<Integer> concat(List<Integer> first, List<Integer> second) {
        // Builds a new list because the inputs may be immutable List.of lists.
        List<Integer> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }
}
