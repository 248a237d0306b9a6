/*
 * Drives the dynamic wallpaper through WallpaperHost, using a theme that Themes writes into a
 * temporary folder. Tests send events as strings and read the frames drawn since the last take
 * with takeFrames. They cover the wake and sleep cycle, a segment theme that halts at an unlock
 * frame until userpresent, a preview, the dark video in night mode, and a reapply that reads a
 * changed config. With a 60-frame video each start draws only frame 59.
 */
package com.hihonor.livewallpaper.dynamic;

import static org.junit.Assert.assertEquals;

import com.hihonor.livewallpaper.host.HostMediaCodec;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class DynamicWallpaperTest {
    /**
     * File names of the theme's videos. The maps passed to Themes.write give each one a frame
     * count: 60 for the normal video and 30 for the dark one.
     */
    private static final String VIDEO = "video_live_wallpaper.mp4";
    private static final String DARK_VIDEO = "dark_video_live_wallpaper.mp4";

    /**
     * A fresh folder for each test, so each theme is written from scratch.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wakingPlaysToTheLastFrameAndSleepReturnsToFrameZero() throws Exception {
        File theme = Themes.write(folder.getRoot(), Map.of("support_background_blur", "false"), Map.of(VIDEO, 60));
        WallpaperHost host = WallpaperHost.start("dynamic", theme);
        assertEquals(List.of(59), host.takeFrames());

        // Waking plays every frame from 0 to 59. userpresent then adds nothing, and sleep draws
        // frame 0.
        host.send("wakingup");
        assertEquals(range(0, 59), host.takeFrames());
        host.send("userpresent");
        assertEquals(List.of(), host.takeFrames());
        host.send("goingtosleep");
        assertEquals(List.of(0), host.takeFrames());
    }

    @Test
    public void segmentThemeStopsAtTheUnlockFrameUntilUserPresent() throws Exception {
        WallpaperHost host = startSegmentTheme();
        // Drops the start frame, so only what wakingup draws is compared.
        host.takeFrames();

        host.send("wakingup");
        // Waking halts at frame 20, the unlock_segment_total_frame value. userpresent plays 20 to
        // 59, so frame 20 is drawn twice.
        assertEquals(range(0, 20), host.takeFrames());
        host.send("userpresent");
        assertEquals(range(20, 59), host.takeFrames());
    }

    @Test
    public void userPresentBeforeWakingPlaysTheWholeVideoOnce() throws Exception {
        WallpaperHost host = startSegmentTheme();
        host.send("goingtosleep");
        host.takeFrames();

        // With no wake before it, userpresent plays the whole 0 to 59, and a later wakingup draws
        // nothing more.
        host.send("userpresent");
        assertEquals(range(0, 59), host.takeFrames());
        host.send("wakingup");
        assertEquals(List.of(), host.takeFrames());
    }

    @Test
    public void aClosedPreviewLeavesUserPresentToTheLiveWallpaper() throws Exception {
        WallpaperHost host = startSegmentTheme();
        // Even after a preview event, userpresent still plays the full video on the live
        // wallpaper.
        host.send("preview");
        host.send("goingtosleep");
        host.takeFrames();

        host.send("userpresent");
        assertEquals(range(0, 59), host.takeFrames());
    }

    @Test
    public void darkThemeInNightModePlaysTheDarkVideo() throws Exception {
        // Both keys are set, since night mode needs the blur key as well, as
        // darkModeNeedsTheBlurKey shows.
        File theme = Themes.write(folder.getRoot(), Map.of("support_background_blur", "true",
                "support_dark_mode", "true"), Map.of(VIDEO, 60, DARK_VIDEO, 30));
        WallpaperHost host = WallpaperHost.start("dynamic", theme);
        assertEquals(List.of(59), host.takeFrames());

        // after sleep the codec stays and only the extractor moves to the dark video
        host.send("goingtosleep");
        assertEquals(List.of(0), host.takeFrames());
        // Clears the clips recorded so far, so the next take lists only the clip loaded by the
        // mode change.
        HostMediaCodec.takeClips();
        // The test treats uimode 33 as night mode, which draws 29, the dark video's last frame.
        // Mode 17 brings back the 60-frame video at 59.
        host.send("system:global_current_uimode=33");
        assertEquals(List.of(29), host.takeFrames());
        assertEquals(List.of(clip(DARK_VIDEO)), HostMediaCodec.takeClips());
        host.send("wakingup");
        // Waking in night mode plays the dark video's 30 frames, 0 to 29.
        assertEquals(range(0, 29), host.takeFrames());
        host.send("system:global_current_uimode=17");
        assertEquals(List.of(59), host.takeFrames());
    }

    @Test
    public void darkModeNeedsTheBlurKey() throws Exception {
        File theme = Themes.write(folder.getRoot(), Map.of("support_dark_mode", "true"),
                Map.of(VIDEO, 60, DARK_VIDEO, 30));
        WallpaperHost host = WallpaperHost.start("dynamic", theme);
        // Without support_background_blur, night mode leaves the normal video on frame 59.
        host.send("system:global_current_uimode=33");
        assertEquals(List.of(59), host.takeFrames());
    }

    @Test
    public void reapplyReadsTheChangedConfig() throws Exception {
        File theme = Themes.write(folder.getRoot(), Map.of("support_background_blur", "false"), Map.of(VIDEO, 60));
        WallpaperHost host = WallpaperHost.start("dynamic", theme);
        // The config is rewritten in THEME_DIR after start. Reapply reads it and still draws 59,
        // and waking then halts at the new unlock frame, 10.
        Themes.writeConfig(WallpaperHost.THEME_DIR, "<WallpaperConfig><support_background_blur>false"
                + "</support_background_blur><support_segment_animation>true</support_segment_animation>"
                + "<unlock_segment_total_frame>10</unlock_segment_total_frame></WallpaperConfig>");
        host.send("reapply");
        assertEquals(List.of(59), host.takeFrames());

        host.send("wakingup");
        assertEquals(range(0, 10), host.takeFrames());
    }

    /** Starts a theme of 60 frames whose unlock segment is its first 20. */
    private WallpaperHost startSegmentTheme() throws Exception {
        File theme = Themes.write(folder.getRoot(), Map.of("support_background_blur", "false",
                "support_segment_animation", "true", "unlock_segment_total_frame", "20"), Map.of(VIDEO, 60));
        return WallpaperHost.start("dynamic", theme);
    }

    private static String clip(String video) {
        // The path a loaded clip is expected to have: the video under the theme dir's wallpaper
        // folder.
        return new File(WallpaperHost.THEME_DIR, "wallpaper/" + video).getPath();
    }

    private static List<Integer> range(int first, int last) {
        // Inclusive at both ends, so range(0, 59) holds 60 frames.
        return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }
}
