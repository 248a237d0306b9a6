/*
 * Checks the one-take fold wallpaper on a 141-frame theme split into small-screen wake, sleep and
 * fold segments plus a large-screen hinge range. Small-screen tests switch on full-screen AOD with
 * a secure setting and then sleep and wake. Large-screen tests move the hinge, unfreeze and fold,
 * and compare the drawn frames with Frames.play runs. One test turns four segments off to check
 * the two-way variant.
 */
package com.hihonor.livewallpaper.foldonetake;

import static org.junit.Assert.assertEquals;

import com.hihonor.livewallpaper.host.FoldableDevice;
import com.hihonor.livewallpaper.host.Frames;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The one-take fold wallpaper: a 141-frame video. With four segments of 30 waking frames and 20
 * big-to-small frames the small screen wakes on 0-29, sleeps on 30-59 and folds on 60-79, and the
 * large screen has 80-140 (the hinge's 45-178 degrees).
 */
@RunWith(RobolectricTestRunner.class)
public class FoldOneTakeWallpaperTest {
    /**
     * Secure-setting event that switches full-screen AOD on; without it, sleep takes the small
     * screen back to frame 0.
     */
    private static final String FULL_SCREEN_AOD = "secure:enable_full_screen_AOD=1";
    private static final int LAST_FIXED_FRAME = 5;

    @Rule
    public FoldableDevice device = new FoldableDevice("foldonetake", Map.of("support_background_blur", "false",
            "use_openGL", "false", "support_four_seagment_animation", "true", "small_frame_count", "30",
            "big_to_small_frame_count", "20", "last_fixed_frame", String.valueOf(LAST_FIXED_FRAME),
            "max_extractor_frame_step", "4"), 141);

    @Test
    public void theSmallScreenPlaysTheSleepAndWakeSegments() throws Exception {
        device.start("small");
        // Turning AOD on shows frame 30, the first frame of the sleep segment.
        assertEquals(List.of(30), device.framesAfter(FULL_SCREEN_AOD));

        // Sleep plays 30 to 59 and wake plays 0 to 29, one frame at a time with no fixed tail.
        assertEquals(Frames.play(30, 59, 1, 0), device.framesAfter("goingtosleep"));
        assertEquals(Frames.play(0, 29, 1, 0), device.framesAfter("wakingup"));
    }

    @Test
    public void theLargeScreenFollowsTheHingeAndUnfreezingReplaysItsRange() throws Exception {
        device.startOnHome("large");
        // The large screen starts on 139, not the video's last frame, 140.
        assertEquals(List.of(139), device.shown());

        // 90 degrees goes down to 100 in steps of 3, and 30 degrees goes on frame by frame to 80,
        // the first large-screen frame.
        assertEquals(play(139, 100, 3), device.framesAfter("sensor:hinge=90,0"));
        assertEquals(play(100, 80, 1), device.framesAfter("sensor:hinge=30,0"));
        // Unfreezing replays the large range from 80 to 140 in steps of 2.
        assertEquals(play(80, 140, 2), device.framesAfter("freeze:1", "freeze:2"));
    }

    @Test
    public void foldingToTheSmallScreenPlaysTheBigToSmallSegment() throws Exception {
        device.startOnHome("large");

        // Folding draws 60 first, and freeze:2 plays the big-to-small segment 60 to 79.
        assertEquals(List.of(60), device.framesAfter("freeze:1", "screen:small"));
        assertEquals(Frames.play(60, 79, 1, 0), device.framesAfter("freeze:2"));
    }

    @Test
    public void withoutFullScreenAodSleepTakesTheSmallScreenBackToTheFirstFrame() throws Exception {
        device.start("small");
        device.framesAfter("wakingup");

        // Without full-screen AOD, sleep after waking draws only frame 0.
        assertEquals(List.of(0), device.framesAfter("goingtosleep"));
    }

    @Test
    public void twoSegmentsWakeForwardAndSleepBackward() throws Exception {
        // With four segments off, sleep plays 30 back to 0 and wake plays 0 up to 30.
        device.start("small", Map.of("support_four_seagment_animation", "false"));
        device.framesAfter(FULL_SCREEN_AOD);

        assertEquals(Frames.play(30, 0, 1, 0), device.framesAfter("goingtosleep"));
        assertEquals(Frames.play(0, 30, 1, 0), device.framesAfter("wakingup"));
    }

    @Test
    public void unreliableOrSmallHingeChangesAreIgnored() throws Exception {
        device.startOnHome("large");
        device.framesAfter("sensor:hinge=90,0");

        // Readings with a second value of -1 or -2, one ending in 0.04, and 88.5 degrees just
        // after 90 all draw nothing.
        assertEquals(List.of(), device.framesAfter("sensor:hinge=120,-1", "sensor:hinge=120,-2",
                "sensor:hinge=120,0,0,0,0,0,0,0,0,0,0,0,0,0,0.04", "sensor:hinge=88.5,0"));
    }

    @Test
    public void aGapBelowTheStepButAboveTheLastFixedFramesEndsOnTheTarget() throws Exception {
        // Overrides last_fixed_frame to 1. LAUNCHER_IN_FRONT and 60 degrees set the start point
        // for the move under test.
        device.start("large", Map.of("last_fixed_frame", "1"));
        device.framesAfter(WallpaperHost.LAUNCHER_IN_FRONT, "sensor:hinge=60,0");

        List<Integer> frames = device.framesAfter("sensor:hinge=170,0");
        // The run ends 134, 135, 136: the last gap, smaller than a step, is played frame by frame.
        assertEquals(List.of(134, 135, 136), frames.subList(frames.size() - 3, frames.size()));
    }

    private static List<Integer> play(int from, int to, int step) {
        return Frames.play(from, to, step, LAST_FIXED_FRAME);
    }
}
