/*
 * Drives the out-fold wallpaper through WallpaperHost and checks the last video frame drawn after
 * each input: hinge readings, lock-screen commands, fold-screen freeze events and reapply. The
 * theme's video file holds key=value lines giving frames, rate and size, not encoded media. Tests
 * that keep a host store it in the shared field so destroyEngine can end it after each test. The
 * remaining tests call OutFoldHandler, MediaExtractorWrapper and Utils.compressedTexture directly,
 * with no host.
 */
package com.hihonor.livewallpaper.outfold;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.livewallpaper.host.HostMediaExtractor;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.outfold.handler.OutFoldHandler;
import com.hihonor.wallpaper.outfold.media.MediaExtractorWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OutFoldWallpaperTest {
    private static final String VIDEO = "video_live_wallpaper.mp4";

    /**
     * Keys written into each theme's config by theme(); every value is a string, as the config
     * file stores it.
     */
    private static final Map<String, String> CONFIG = Map.of("support_background_blur", "false",
            "outfold_offset", "464", "last_fixed_frame", "10", "linear_animation_extract_frame_step", "3");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stays null in the tests that build no host, which is why destroyEngine checks it first.
     */
    private WallpaperHost host;

    /** The service stays registered for fold events: its engine goes, so they reach nothing. */
    @After
    public void destroyEngine() throws Exception {
        if (host != null) {
            host.send("destroy");
        }
    }

    @Test
    public void hingeAnglesMoveTheVideoToTheirFrames() throws Exception {
        host = WallpaperHost.start("outfold", theme());
        // Before any hinge reading the video rests on frame 99, the last of its 100 frames.
        assertEquals(99, last(host.takeFrames()));

        host.send("sensor:hinge=90");
        // The expected frames follow (angle − 6) / 1.68, keeping the whole part. 90 gives 50 and
        // 30 gives 14.28, so 14. 0 lies below the 6-degree start and ends on frame 1.
        assertEquals(50, last(host.takeFrames()));
        host.send("sensor:hinge=30");
        assertEquals(14, last(host.takeFrames()));
        host.send("sensor:hinge=0");
        assertEquals(1, last(host.takeFrames()));
    }

    @Test
    public void scrubbingBackOverSparseKeyFramesEndsOnTheTargetFrame() throws Exception {
        File theme = theme();
        // Key frames 0, 5, 10, ...: every seek lands on one of them.
        Files.writeString(new File(theme, "wallpaper/" + VIDEO).toPath(), "keyframes=5\n", StandardOpenOption.APPEND);
        host = WallpaperHost.start("outfold", theme);
        // Going from 30 to 90 and back makes every seek land on a key frame other than the target,
        // yet the last frame drawn must still be exactly 50 and then 14.
        host.send("sensor:hinge=30");
        host.takeFrames();

        host.send("sensor:hinge=90");
        assertEquals(50, last(host.takeFrames()));
        host.send("sensor:hinge=30");
        assertEquals(14, last(host.takeFrames()));
    }

    @Test
    public void readingsWithinTwoDegreesOfTheLastAreDropped() throws Exception {
        host = WallpaperHost.start("outfold", theme());
        host.send("sensor:hinge=90");
        host.takeFrames();

        // 91.5 is only 1.5 degrees from 90, so the frame stays at 50. 93 is 3 degrees away, and
        // (93 − 6) / 1.68 = 51.8 gives 51.
        host.send("sensor:hinge=91.5");
        assertEquals(50, last(host.takeFrames()));
        host.send("sensor:hinge=93");
        assertEquals(51, last(host.takeFrames()));
    }

    @Test
    public void lockScreenCommandsTurnTheHingeSensorOffAndOn() throws Exception {
        host = WallpaperHost.start("outfold", theme());
        host.send("sensor:hinge=90");
        host.send(WallpaperHost.SCREEN_OFF);
        host.takeFrames();

        // With the screen off, this reading must not draw frame 14. After SCREEN_ON the same
        // reading is sent again and reaches it.
        host.send("sensor:hinge=30");
        assertFalse(host.takeFrames().contains(14));
        host.send(WallpaperHost.SCREEN_ON);
        host.send("sensor:hinge=30");
        assertEquals(14, last(host.takeFrames()));
    }

    @Test
    public void reapplyLoadsTheNewThemeAtTheCurrentAngle() throws Exception {
        host = WallpaperHost.start("outfold", theme());
        host.send("sensor:hinge=30");
        host.takeFrames();

        File video = new File(WallpaperHost.THEME_DIR, "wallpaper/" + VIDEO);
        // Registers a video of 50 frames at 50 fps at the installed theme's path. With 168 degrees
        // over 50 frames, 3.36 degrees a frame, 30 degrees gives (30 − 6) / 3.36 = 7.1, so frame
        // 7.
        HostMediaExtractor.addVideo(video.getPath(), 50, 50, 2016, 2348);
        host.send("reapply");
        assertEquals(7, last(host.takeFrames()));
    }

    @Test
    public void freezingPausesTheVideoUntilItStopsOrHalfASecondPasses() throws Exception {
        host = WallpaperHost.start("outfold", theme());
        host.takeFrames();

        // While the freezing state is 1, the move to 90 draws nothing for 400 ms. The state-2
        // event then lets the video reach frame 50.
        freeze(1);
        hinge(90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(), host.takeFrames());
        freeze(2);
        host.settle();
        assertEquals(50, last(host.takeFrames()));

        // No second freeze event follows here, so only the time passing in settle can release the
        // video to frame 14.
        freeze(1);
        hinge(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(), host.takeFrames());
        host.settle();
        assertEquals(14, last(host.takeFrames()));
    }

    @Test
    public void anglesMapOntoTheFramesBetweenTheFirstAndTheLast() {
        OutFoldHandler handler = new OutFoldHandler(RuntimeEnvironment.getApplication(), "foldingfan");
        // 100 frames of 20,000 us over 6..174 degrees, 1.68 degrees a frame
        assertEquals(20_000L, handler.getTargetPtsByDegree(3f));
        // 3 degrees lies below the 6-degree start and gives the same first frame as 6. 174 gives
        // 168 / 1.68 = 100 frames, held at the last frame, 99 × 20,000 = 1,980,000 us.
        assertEquals(20_000L, handler.getTargetPtsByDegree(6f));
        assertEquals(1_000_000L, handler.getTargetPtsByDegree(90f));
        assertEquals(1_980_000L, handler.getTargetPtsByDegree(174f));
    }

    @Test
    public void extractorCountsTheFramesOfItsVideoTrack() {
        HostMediaExtractor.addVideo("/video/a.mp4", 60, 30, 1080, 2400);
        MediaExtractorWrapper extractor = new MediaExtractorWrapper(RuntimeEnvironment.getApplication());
        extractor.setDataSource("/video/a.mp4", 1);

        assertEquals(60, extractor.getFrameCount());
        // 30 fps gives 1,000,000 / 30 = 33,333 us, rounded down. 60 frames at 30 fps last 2 s,
        // 2,000,000 us.
        assertEquals(33_333L, extractor.getFrameInterval());
        assertEquals(2_000_000L, extractor.getDuration());
        extractor.release();
        // After release the wrapper holds no extractor.
        assertNull(extractor.getMediaExtractor());
    }

    @Test
    public void unreadableVideoLeavesNoExtractorAndTheDefaultTiming() {
        MediaExtractorWrapper extractor = new MediaExtractorWrapper(RuntimeEnvironment.getApplication());
        extractor.setDataSource("/video/missing.mp4", 0);

        assertNull(extractor.getMediaExtractor());
        // With no extractor the expected timing is 100 frames of 20,000 us, the same as the 50 fps
        // theme video.
        assertEquals(100, extractor.getFrameCount());
        assertEquals(20_000L, extractor.getFrameInterval());
    }

    @Test
    public void startImageIsTheCompressedTextureAssetAtItsSize() {
        Point size = new Point();
        assertNotEquals(0, Utils.compressedTexture(RuntimeEnvironment.getApplication(),
                Uri.parse("assets://palauflower/astc/folding_fan.astc"), "astc", size));
        // The asset's size is written into the Point passed in. An absent asset gives texture 0
        // instead.
        assertEquals(new Point(4, 4), size);
        assertEquals(0, Utils.compressedTexture(RuntimeEnvironment.getApplication(),
                Uri.parse("assets://palauflower/astc/none.astc"), "astc", new Point()));
    }

    /** The device's out-fold video: 100 frames at 50 fps. */
    private File theme() throws Exception {
        // Themes.write lays out the theme under the temporary folder. The video file is then
        // replaced by its description, which some tests extend before starting.
        File theme = Themes.write(folder.getRoot(), CONFIG, Map.of());
        Files.writeString(new File(theme, "wallpaper/" + VIDEO).toPath(),
                "frames=100\nfps=50\nwidth=2016\nheight=2348\n");
        return theme;
    }

    private static void freeze(int state) {
        Bundle event = new Bundle();
        event.putInt("freezing_screen_state", state);
        // The event carries only the freezing state and goes to the fold-screen listeners through
        // HwFoldScreenManagerEx.
        HwFoldScreenManagerEx.dispatchFoldScreenEvent(event);
    }

    private static void hinge(float angle) {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
        // Goes to every listener registered for the default hinge sensor, with the angle as the
        // event's only value.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {angle}).setTimestamp(1).build(), sensor);
    }

    private static int last(List<Integer> frames) {
        // An empty list gives −1, so an assertion expecting a real frame fails when nothing was
        // drawn.
        return frames.isEmpty() ? -1 : frames.get(frames.size() - 1);
    }
}
