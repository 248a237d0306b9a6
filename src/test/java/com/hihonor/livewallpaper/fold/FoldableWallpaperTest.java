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
    @Rule
    public FoldableDevice device = new FoldableDevice("fold", Map.of("support_background_blur", "false",
            "fold_spring_stiffness", "15", "use_openGL", "false"), 130);

    @Test
    public void openingMovesTheFrameThroughTheSpringAndFoldingShowsTheFoldedFrame() throws Exception {
        WallpaperHost host = device.startOnHome("large");
        assertEquals(List.of(0), device.shown());

        host.send("sensor:hinge=90,0");
        assertSpringTo(45, host.takeFrames());
        host.send("screen:small");
        assertEquals(List.of(129), host.takeFrames());
        host.send("screen:large");
        assertEquals(List.of(0), host.takeFrames());
    }

    @Test
    public void sleepReleasesTheHingeAndScreenOnReplaysToTheLastAngle() throws Exception {
        WallpaperHost host = device.startOnHome("large");
        host.send("sensor:hinge=90,0");
        host.takeFrames();

        host.send("goingtosleep");
        host.send("sensor:hinge=170,0");
        assertEquals(List.of(), host.takeFrames());
        host.send("wakingup");
        host.send("sensor:hinge=170,0");
        assertEquals(List.of(), host.takeFrames());
        host.send(FoldableDevice.SCREEN_ON);
        assertSpringTo(125, host.takeFrames());
        host.send(FoldableDevice.SCREEN_OFF);
        host.send("sensor:hinge=100,0");
        assertEquals(List.of(), host.takeFrames());
    }

    @Test
    public void hingeAnglesBetween45And174DegreesGiveTheFrames() throws Exception {
        WallpaperHost host = device.startOnHome("large");

        host.send("sensor:hinge=200,0");
        assertSpringTo(128, host.takeFrames());
        host.send("sensor:hinge=172,0");
        host.send("sensor:hinge=90,-1");
        host.send("sensor:hinge=90,0,0,0,0,0,0,0,0,0,0,0,0,0,0.05");
        assertEquals(List.of(), host.takeFrames());
        host.send("sensor:hinge=30,0");
        List<Integer> frames = host.takeFrames();
        assertEquals(0, (int) frames.get(frames.size() - 1));
    }

    @Test
    public void withAnAppInFrontTheHingeIsOnlyRecordedUntilShownAgain() throws Exception {
        WallpaperHost host = device.start("large");
        host.takeFrames();

        host.send("sensor:hinge=90,0");
        assertEquals(List.of(), host.takeFrames());
        host.send("hidden");
        host.send("visible");
        assertEquals(List.of(45), host.takeFrames());
    }

    @Test
    public void theSmallScreenShowsTheFoldedFrameWhateverTheHinge() throws Exception {
        WallpaperHost host = device.startOnHome("small");
        assertEquals(List.of(129), device.shown());

        host.send("sensor:hinge=90,0");
        assertEquals(List.of(), host.takeFrames());
    }

    /** The spring moved the frame step by step, one way, to its end. */
    private static void assertSpringTo(int end, List<Integer> frames) {
        assertTrue(frames.toString(), frames.size() > 10);
        assertEquals(end, (int) frames.get(frames.size() - 1));
        int direction = Integer.signum(end - frames.get(0));
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(frames.toString(), direction, Integer.signum(frames.get(i) - frames.get(i - 1)));
        }
    }
}
