/*
 * End-to-end Robolectric tests of the avatar wallpaper through WallpaperHost. Each test starts the
 * wallpaper on a theme written by AvatarThemes and sends text commands: wakes, sleep, screen off,
 * taps, fake ambient events and reapply. It then checks the frames drawn, the stills shown, the
 * broadcasts and the two Settings.Secure keys that name the current clip and still. The theme's
 * seven clips all have different lengths, so the last frame played tells which clip ran.
 */
package com.hihonor.livewallpaper.avatar;

import static com.hihonor.livewallpaper.avatar.AvatarThemes.path;
import static com.hihonor.livewallpaper.avatar.AvatarThemes.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class AvatarWallpaperTest {
    /**
     * A broadcast is this prefix, the still's path and a closing parenthesis.
     */
    private static final String CHANGED = "android.intent.action.CAROUSEL_WALLPAPER_CHANGED(WallPaperPath=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File theme;

    @Before
    public void writeTheme() throws Exception {
        // Clip lengths 30, 15, 45, 60, 24, 36 and 40 give last frames 29, 14, 44, 59, 23, 35 and
        // 39. Only the default scene has isDefault, and only the movie scene has the DOUBLE_CLICK
        // interaction.
        theme = AvatarThemes.write(folder.getRoot(),
                Map.of("default", 30, "double", 15, "sport", 45, "music", 60, "rain", 24, "taxi", 36, "rest", 40),
                List.of(scene("general", "general", "default", "\"isDefault\": 1"),
                        scene("status", "movie", "double", "\"extern\": {\"interaction\": \"DOUBLE_CLICK\"}"),
                        scene("status", "sports", "sport", ""),
                        scene("status", "music", "music", ""),
                        scene("nature", "rain", "rain", ""),
                        scene("status", "taxiing", "taxi", ""),
                        scene("status", "rest", "rest", "")));
    }

    @Test
    public void showsTheDefaultStillAndAnActiveWakePlaysItsClip() throws Exception {
        WallpaperHost host = WallpaperHost.start("avatar", theme);
        assertTrue(host.takeStills().contains(path("default.png")));
        assertEquals(path("default.mp4"), secure("current_avatar_video"));
        assertEquals(path("default.png"), secure("current_avatar_wallpaper"));
        // Drains the broadcasts sent at start, so the next check sees only the wake's broadcast.
        host.takeBroadcasts();

        host.send("wakingup;WakeReason=1");
        // WakeReason=1 plays all 30 default frames, 0 to 29.
        assertEquals(range(0, 29), host.takeFrames());
        assertEquals(List.of(CHANGED + path("default.png") + ")"), host.takeBroadcasts());

        host.send("goingtosleep");
        host.send("wakingup;WakeReason=2");
        // WakeReason=2 plays no frames and only shows the still again.
        assertEquals(List.of(), host.takeFrames());
        assertEquals(List.of(path("default.png")), host.takeStills());
    }

    @Test
    public void doubleTapPlaysTheDoubleClickClip() throws Exception {
        WallpaperHost host = WallpaperHost.start("avatar", theme);
        host.takeFrames();

        host.send("command:android.wallpaper.tap.double");
        // 15 frames, 0 to 14, of the double clip.
        assertEquals(range(0, 14), host.takeFrames());
        assertEquals(path("double.mp4"), secure("current_avatar_video"));
    }

    @Test
    public void ambientEventsChangeTheSceneThatScreenOffPreloads() throws Exception {
        WallpaperHost host = WallpaperHost.start("avatar", theme);
        // A card from another package and leaving the home fence keep the default scene.
        host.send("card:com.other.app/taxi/carHailing;orderStatus=100");
        host.send("fence:home=exit");
        assertEquals(path("default.mp4"), clipAfterScreenOff(host, 29));

        // Code 18 gives the rain scene, as in AmbientEventsTest.
        host.send("weather:18,-300,300");
        assertEquals(path("rain.mp4"), clipAfterScreenOff(host, 23));
        host.send("card:com.hihonor.assistant/taxi/carHailing;orderStatus=100");
        // Each step adds one source and the clip switches to that source's scene. The last frame,
        // e.g. 35 for the 36-frame taxi clip, confirms which clip played.
        assertEquals(path("taxi.mp4"), clipAfterScreenOff(host, 35));
        host.send("fence:home=enter");
        assertEquals(path("rest.mp4"), clipAfterScreenOff(host, 39));
        host.send("movement:android.activity_recognition.running=1,95");
        assertEquals(path("sport.mp4"), clipAfterScreenOff(host, 44));
        // Running with 2 clears sport; playing media then gives music, whose 60 frames end at 59.
        host.send("movement:android.activity_recognition.running=2,95");
        host.send("media:playing");
        assertEquals(path("music.mp4"), clipAfterScreenOff(host, 59));
    }

    @Test
    public void screenOffStopsAPlayingClipAndPreloadsItsStart() throws Exception {
        // A 600-frame clip, so one wake is still playing when frames are taken.
        File longTheme = AvatarThemes.write(folder.newFolder("long"), Map.of("long", 600),
                List.of(scene("general", "general", "long", "\"isDefault\": 1")));
        WallpaperHost host = WallpaperHost.start("avatar", longTheme);
        host.send("wakingup;WakeReason=1");
        assertTrue(last(host.takeFrames()) < 599);

        host.send(WallpaperHost.SCREEN_OFF);
        // Screen off stops playback, and only frame 0 is drawn as the preload.
        assertEquals(List.of(0), host.takeFrames());
        host.send("wakingup;WakeReason=1");
        assertEquals(0, (int) host.takeFrames().get(0));
    }

    @Test
    public void reapplyReadsAvatarJsonAgain() throws Exception {
        WallpaperHost host = WallpaperHost.start("avatar", theme);
        // Rewrites the device's avatar.json with a single rain scene; takeStills drains the stills
        // shown so far.
        AvatarThemes.writeJson(WallpaperHost.AVATAR_DIR, List.of(scene("general", "general", "rain", "")));
        host.takeStills();

        host.send("reapply");
        // Reapply reads avatar.json again, so rain.png is shown and the next wake plays rain's 24
        // frames.
        assertEquals(List.of(path("rain.png")), host.takeStills());
        host.send("wakingup;WakeReason=1");
        assertEquals(range(0, 23), host.takeFrames());
    }

    /**
     * Turns the screen off, which preloads a clip at frame 0, then wakes, which plays it to its
     * last frame; the clip that played.
     */
    private static String clipAfterScreenOff(WallpaperHost host, int lastFrame) throws Exception {
        host.send(WallpaperHost.SCREEN_OFF);
        host.send("wakingup;WakeReason=1");
        // The clip's last frame must be reached, so a clip cut short fails here.
        assertEquals(lastFrame, last(host.takeFrames()));
        return secure("current_avatar_video");
    }

    private static int last(List<Integer> frames) {
        return frames.get(frames.size() - 1);
    }

    private static String secure(String key) {
        return Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), key);
    }

    /**
     * Both ends are included, e.g. range(0, 2) is 0, 1, 2.
     */
    private static List<Integer> range(int first, int last) {
        return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }
}
