/*
 * Checks the foldable dynamic wallpaper on a FoldableDevice rule with a 90-frame theme that steps
 * 3 frames at a time and plays the last 5 frames one by one. Expected runs come from play, which
 * hands the same LAST_FIXED_FRAME to Frames.play, so expectation and config cannot drift apart.
 * Tests cover unfolding between freeze events, hinge moves, a replay on screen-on, an app in front
 * and the small screen.
 */
package com.hihonor.livewallpaper.folddynamic;

import static org.junit.Assert.assertEquals;

import com.hihonor.livewallpaper.host.FoldableDevice;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.livewallpaper.host.Frames;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The foldable dynamic wallpaper: a 90-frame video, so frames 0-88 are the unfolded ones (the
 * hinge's 45-178 degrees over 89 frames) and frame 89 the folded one; it plays in steps of 3 and
 * the last 5 frames before a target one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldableDynamicWallpaperTest {
    /**
     * Given to both the device config and Frames.play, so the expected runs use the same
     * one-by-one tail.
     */
    private static final int LAST_FIXED_FRAME = 5;

    @Rule
    public FoldableDevice device = new FoldableDevice("folddynamic", Map.of("support_background_blur", "false",
            "last_fixed_frame", String.valueOf(LAST_FIXED_FRAME), "linear_animation_extract_frame_step", "3",
            "use_openGL", "false"), 90);

    @Test
    public void unfoldingPlaysToTheLastFrameThenTheHingeScrubsAndFoldingShowsTheFoldedFrame() throws Exception {
        device.startOnHome("small");
        assertEquals(List.of(89), device.shown());

        // The switch to the large screen first draws 0. freeze:2 then plays 0 up to 88 in steps of
        // 3.
        assertEquals(List.of(0), device.framesAfter("freeze:1", "screen:large"));
        assertEquals(play(0, 88, 3), device.framesAfter("freeze:2"));
        // 170 degrees after the unfold draws nothing.
        assertEquals(List.of(), device.framesAfter("sensor:hinge=170,0"));
        // 130 degrees goes back from 88 to 56, expected in steps of 2.
        assertEquals(play(88, 56, 2), device.framesAfter("sensor:hinge=130,0"));
        assertEquals(List.of(89), device.framesAfter("freeze:1", "screen:small"));
    }

    @Test
    public void aLongHingeMoveStepsInTwelveAndAShortOneFrameByFrame() throws Exception {
        device.startOnHome("large");
        device.framesAfter("sensor:hinge=100,0");

        // 100 degrees leaves frame 36. The move to 160 (frame 76) steps by 3, while the 13-frame
        // move back to 140 (frame 63) goes one by one.
        assertEquals(play(36, 76, 3), device.framesAfter("sensor:hinge=160,0"));
        assertEquals(play(76, 63, 1), device.framesAfter("sensor:hinge=140,0"));
    }

    @Test
    public void screenOnReplaysTheUnfoldOnceAfterAFoldChange() throws Exception {
        device.startOnHome("small");
        assertEquals(List.of(0), device.framesAfter("screen:large"));

        // The first screen-on after the fold change replays 0 to 88. After sleep, another
        // screen-on draws nothing.
        assertEquals(play(0, 88, 3), device.framesAfter(WallpaperHost.SCREEN_ON));
        assertEquals(List.of(), device.framesAfter("goingtosleep", WallpaperHost.SCREEN_ON));
    }

    @Test
    public void withAnAppInFrontTheHingeShowsItsFrameAtOnce() throws Exception {
        device.start("large");
        // With an app in front, start draws 88, and the hinge at 100 degrees draws 36 directly.
        assertEquals(List.of(88), device.framesAfter());

        assertEquals(List.of(36), device.framesAfter("sensor:hinge=100,0"));
    }

    @Test
    public void theSmallScreenIgnoresTheHinge() throws Exception {
        device.startOnHome("small");

        assertEquals(List.of(), device.framesAfter("sensor:hinge=100,0"));
    }

    @Test
    public void aGapBelowTheStepButAboveTheLastFixedFramesEndsOnTheTarget() throws Exception {
        // Overrides last_fixed_frame to 1. LAUNCHER_IN_FRONT and 157 degrees set the start point
        // for the move under test.
        device.start("large", Map.of("last_fixed_frame", "1"));
        device.framesAfter(WallpaperHost.LAUNCHER_IN_FRONT, "sensor:hinge=157,0");

        List<Integer> frames = device.framesAfter("sensor:hinge=100,0");
        // After a 3-frame step to 38 lands two short of 36, the rest is played frame by frame
        // instead of overshooting.
        assertEquals(List.of(41, 38, 37, 36), frames.subList(frames.size() - 4, frames.size()));
    }

    private static List<Integer> play(int from, int to, int step) {
        return Frames.play(from, to, step, LAST_FIXED_FRAME);
    }
}
