/*
 * Exercises the foldable wallpaper on a FoldableDevice rule. The rule sets up a 130-frame theme
 * with spring stiffness 15 and OpenGL off, then feeds it hinge readings, screen switches, sleep
 * and visibility events. framesAfter sends events and returns the frames drawn; shown gives those
 * drawn at start. assertSpringTo checks moves on the large screen, requiring a long one-way run
 * that ends on the target. The small screen shows the folded frame 129.
 */
package com.hihonor.livewallpaper.fold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hihonor.livewallpaper.host.FoldableDevice;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The foldable wallpaper: a 130-frame video, so frames 0-128 follow the hinge (one degree a
 * frame from 45 degrees) and frame 129 is the folded one.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldableWallpaperTest {
    /**
     * Rebuilt for each test, so each test starts from a fresh device and theme.
     */
    @Rule
    public FoldableDevice device = new FoldableDevice("fold", Map.of("support_background_blur", "false",
            "fold_spring_stiffness", "15", "use_openGL", "false"), 130);

    @Test
    public void openingMovesTheFrameThroughTheSpringAndFoldingShowsTheFoldedFrame() throws Exception {
        device.startOnHome("large");
        assertEquals(List.of(0), device.shown());

        // 90 degrees is 45 past the 45-degree start, so the spring ends on frame 45. The small
        // screen jumps to 129, and the large screen comes back on 0.
        assertSpringTo(45, device.framesAfter("sensor:hinge=90,0"));
        assertEquals(List.of(129), device.framesAfter("screen:small"));
        assertEquals(List.of(0), device.framesAfter("screen:large"));
    }

    @Test
    public void aClosedPreviewLeavesAFoldWhileHiddenToTheLiveWallpaper() throws Exception {
        device.startOnHome("vertical-large");
        // Hinge, preview, hide, fold and unfold all happen before the check; the frames they draw
        // are not compared.
        device.framesAfter("sensor:hinge=90,0", "preview", "hidden", "screen:small", "screen:large");

        // the live wallpaper, told of the fold by the configuration alone, is back at the first frame
        assertEquals(List.of(0), device.framesAfter("visible"));
    }

    @Test
    public void sleepReleasesTheHingeAndScreenOnReplaysToTheLastAngle() throws Exception {
        device.startOnHome("large");
        device.framesAfter("sensor:hinge=90,0");

        // While asleep, and after wakingup, hinge readings draw nothing. Only SCREEN_ON springs to
        // the last angle: 170 - 45 = 125.
        assertEquals(List.of(), device.framesAfter("goingtosleep", "sensor:hinge=170,0"));
        assertEquals(List.of(), device.framesAfter("wakingup", "sensor:hinge=170,0"));
        assertSpringTo(125, device.framesAfter(WallpaperHost.SCREEN_ON));
        // After SCREEN_OFF a hinge reading again draws nothing.
        assertEquals(List.of(), device.framesAfter(WallpaperHost.SCREEN_OFF, "sensor:hinge=100,0"));
    }

    @Test
    public void hingeAnglesBetween45And174DegreesGiveTheFrames() throws Exception {
        device.startOnHome("large");

        // 200 degrees is past the hinge range, so the spring stops on frame 128, the last one that
        // follows the hinge.
        assertSpringTo(128, device.framesAfter("sensor:hinge=200,0"));
        // None of these readings draws a frame: 172 degrees, one whose second value is -1, and one
        // ending in 0.05.
        assertEquals(List.of(), device.framesAfter("sensor:hinge=172,0", "sensor:hinge=90,-1",
                "sensor:hinge=90,0,0,0,0,0,0,0,0,0,0,0,0,0,0.05"));
        // Below 45 degrees the run ends on frame 0; only its end is checked.
        List<Integer> frames = device.framesAfter("sensor:hinge=30,0");
        assertEquals(0, (int) frames.get(frames.size() - 1));
    }

    @Test
    public void withAnAppInFrontTheHingeIsOnlyRecordedUntilShownAgain() throws Exception {
        device.start("large");
        device.framesAfter();

        // With an app in front the hinge draws nothing. hidden then visible draws frame 45 at
        // once, without the spring.
        assertEquals(List.of(), device.framesAfter("sensor:hinge=90,0"));
        assertEquals(List.of(45), device.framesAfter("hidden", "visible"));
    }

    @Test
    public void theSmallScreenShowsTheFoldedFrameWhateverTheHinge() throws Exception {
        device.startOnHome("small");
        assertEquals(List.of(129), device.shown());

        assertEquals(List.of(), device.framesAfter("sensor:hinge=90,0"));
    }

    @Test
    public void onAVerticalInwardFoldDeviceTheSmallScreenKeepsItsVisibilityAndFoldingParksOnTheFirstFrame()
            throws Exception {
        // On the vertical device the small screen starts on frame 0, not the folded frame.
        device.startOnHome("vertical-small");
        assertEquals(List.of(0), device.shown());

        // freeze:1 and freeze:2 bracket the screen switch. Unfolding springs to 55, and folding
        // back parks on frame 0.
        assertSpringTo(55, device.framesAfter("hidden", "sensor:hinge=90,0", "freeze:1", "screen:large", "freeze:2"));
        assertEquals(List.of(0), device.framesAfter("freeze:1", "screen:small", "freeze:2"));
    }

    /** The spring moved the frame step by step, one way, to its end. */
    private static void assertSpringTo(int end, List<Integer> frames) {
        // More than 10 frames, so a jump straight to the end fails.
        assertTrue(frames.toString(), frames.size() > 10);
        assertEquals(end, (int) frames.get(frames.size() - 1));
        // The sign of the step from the first frame toward end. Each later step must share it, so
        // a repeated frame (sign 0) or a turn back fails.
        int direction = Integer.signum(end - frames.get(0));
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(frames.toString(), direction, Integer.signum(frames.get(i) - frames.get(i - 1)));
        }
    }
}
