/*
 * Drives the 3D wallpaper through WallpaperHost and reads what the Grit engine is told from the
 * log tag GWApp. told() returns only the lines logged since its previous call, tracked by seen, so
 * each assertion sees the output of one step. start sets the screen qualifiers, merges keys over
 * CONFIG, writes a theme with two texture files and starts a host. That host is destroyed after
 * each test. The last two tests run the service without an engine and PermissionHelper on its own.
 */
package com.hihonor.livewallpaper.threedimensional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.Surface;

import com.calronex.gritmobile.GritPlayer;
import com.calronex.gritmobile.PermissionHelper;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaper.threedimensional.ThreeDimensionalWallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The 3D wallpaper over the Grit engine: what the engine is told, for each input. */
@RunWith(RobolectricTestRunner.class)
public class ThreeDimensionalWallpaperTest {
    /**
     * Folder of the installed theme, which prefixes each texture path in the engine's textures
     * line.
     */
    private static final String WALLPAPER = "/data/themes/0/wallpaper/";
    private static final String PHONE = "w360dp-h800dp";
    /**
     * A motion broadcast; each test appends the category it needs.
     */
    private static final String MOTION = "broadcast:com.hihonor.motion.change.noification;category=";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WallpaperHost host;
    /**
     * How many GWApp log lines told() has already returned in this test.
     */
    private int seen;

    @Before
    public void freshProcess() {
        // A new app process: no earlier player has stopped the engine's frames.
        GritPlayer.setInternalUpdate(true);
    }

    @After
    public void destroy() throws Exception {
        // Null in the tests that never start a host.
        if (host != null) {
            host.send("destroy");
        }
    }

    @Test
    public void themeGoesToTheEngineWhichRendersOnlyWhileVisible() throws Exception {
        start(Map.of("texture_2", "background.png", "texture_4", "scene.gltf", "bg_color", "20,40,60",
                "camera_multiplier", "0.6", "camera_rotate_center", "5", "render_pass", "2", "wallpaper_name", "3"),
                PHONE);
        List<String> told = told();
        // texture_2 and texture_4 fill the third and fifth of the six slots in the textures line.
        // The camera keys, render pass, wallpaper name and background colour each get their own
        // line.
        assertTrue(told.toString(), told.containsAll(List.of("camera multiplier 0.6, rotate center 5",
                "camera type 0", "render pass 2", "wallpaper name 3", "background color 20,40,60",
                "textures [null] [null] [" + WALLPAPER + "background.png] [null] [" + WALLPAPER + "scene.gltf] []",
                "resume", "display 0 surface attached", "render: drawing frames")));

        host.send("hidden");
        // While hidden, the engine is told one pause, and a gyroscope reading reaches it only
        // after visible resumes it.
        assertPaused(told());
        host.send("sensor:gyroscope=0.3,0.1,0");
        assertEquals(List.of(), told());
        host.send("visible");
        assertEquals(List.of("resume", "render: drawing frames"), told());
        host.send("sensor:gyroscope=0.3,0.1,0");
        assertEquals(List.of("gyroscope 0.3,0.1,1"), told());
    }

    @Test
    public void anotherAppPausesAndTheLauncherResumes() throws Exception {
        startOnAPhone();

        host.send("focus:com.example.mail/.Inbox");
        // Focus moving to another app pauses the engine, and the launcher's focus resumes it.
        assertPaused(told());
        host.send("focus:" + WallpaperHost.LAUNCHER + "/.Launcher");
        assertEquals(List.of("resume", "render: drawing frames"), told());
    }

    @Test
    public void aClosedPreviewLeavesTheScreenGoingOffToTheLiveWallpaper() throws Exception {
        startOnAPhone();
        host.send("preview");
        host.send("system:power_on_off_flag=1");
        host.send("hidden");
        // Clears the log so only the visible step's onVisibilityChanged lines remain to be read.
        ShadowLog.clear();
        host.send("visible");
        // the live wallpaper, the only engine left, knows that the screen went off
        assertEquals(List.of("onVisibilityChanged: v1 = false, v2 = true, off = true, focus = true isKeyGuardLock = false"),
                ShadowLog.getLogsForTag("H_ThreeDimensionalWallpaperProcessorImpl").stream()
                        .map(item -> item.msg).filter(msg -> msg.startsWith("onVisibilityChanged"))
                        .collect(Collectors.toList()));
    }

    @Test
    public void notificationShadeResumesOnlyOverTheKeyguard() throws Exception {
        startOnAPhone();

        host.send("focus:NotificationShade");
        // The notification shade pauses the engine while the keyguard is unlocked. Once the
        // keyguard is locked, the same focus resumes it.
        assertPaused(told());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        host.send("focus:NotificationShade");
        assertEquals(List.of("resume", "render: drawing frames"), told());
    }

    @Test
    public void recentsKeepThePlayerPausedUntilTheyClose() throws Exception {
        startOnAPhone();

        host.send(MOTION + "enter_recent");
        assertPaused(told());
        host.send(WallpaperHost.LAUNCHER_IN_FRONT);
        // While recents are open, the launcher coming to the front tells the engine nothing. Only
        // exit_recent resumes it.
        assertEquals(List.of(), told());
        host.send(MOTION + "exit_recent");
        assertEquals(List.of("resume", "render: drawing frames"), told());
    }

    @Test
    public void reapplyReloadsTheChangedTheme() throws Exception {
        start(Map.of("texture_4", "scene.gltf"), PHONE);
        told();
        // writeConfig replaces the whole config, so texture_4 and the CONFIG keys are gone. Slot 4
        // empties and slot 5 takes the new light.ktx.
        Themes.writeConfig(WallpaperHost.THEME_DIR, "<WallpaperConfig><support_gltf>true</support_gltf>"
                + "<texture_5>light.ktx</texture_5><camera_fov_V>50</camera_fov_V></WallpaperConfig>");
        Files.writeString(new File(WallpaperHost.THEME_DIR, "wallpaper/light.ktx").toPath(), "ktx");

        host.send("reapply");
        List<String> told = told();
        assertTrue(told.toString(), told.containsAll(List.of(
                "textures [null] [null] [null] [null] [] [" + WALLPAPER + "light.ktx]",
                "camera fov 50 at 0,0,-4", "reload wallpaper")));
    }

    @Test
    public void themeWithoutGltfLoadsNoScene() throws Exception {
        start(Map.of("support_gltf", "false", "texture_4", "scene.gltf"), PHONE);
        List<String> told = told();
        // With support_gltf false, neither the textures line nor the camera multiplier line is
        // sent, yet frames are still drawn.
        assertTrue(told.toString(), told.stream().noneMatch(line -> line.startsWith("textures")
                || line.startsWith("camera multiplier")));
        assertTrue(told.toString(), told.contains("render: drawing frames"));
    }

    /**
     * The camera follows the surface's orientation (portrait takes the _v keys, landscape the _h
     * keys); the viewport follows its size: a phone-shaped screen with post-processing renders
     * 2160x2160 clipped to the theme's area, else the whole surface for wallpaper 1, or 0.7 of it.
     */
    @Test
    public void cameraAndViewportFollowTheScreen() throws Exception {
        Map<String, String> clip = Map.of("top_left_x", "0", "top_left_y", "1000", "bottom_right_x", "500",
                "bottom_right_y", "0", "vidoe_width", "1000", "video_height", "1000");
        start(clip, PHONE);
        // The portrait screen takes the _v keys. The clip is each corner divided by the 1000-pixel
        // video size: x 0 and 500 give 0 and 0.5, y 1000 and 0 give 1 and 0.
        assertToldAll("camera fov 75 at 1,2,-4", "viewport 2160x2160",
                "viewport clip 0,1,0,0,0.5,1,0.5,0");
        // Each case destroys its host before start replaces the field with the next one.
        host.send("destroy");

        start(Map.of("support_post_process", "false", "wallpaper_name", "2"), PHONE);
        // Without post-processing and with wallpaper 2, the viewport is 0.7 of the 360x800
        // surface: 252x560, unclipped.
        assertToldAll("viewport 252x560", "viewport clip 0,1,0,0,1,1,1,1");
        host.send("destroy");

        start(Map.of(), "w800dp-h360dp");
        // The landscape screen takes the _h keys: fov 60 at 3,4,-5.
        assertToldAll("camera fov 60 at 3,4,-5", "viewport 2160x2160");
        host.send("destroy");

        start(Map.of("wallpaper_name", "1"), "w700dp-h800dp");
        // Wallpaper 1 on a 700x800 screen renders the whole surface.
        assertToldAll("camera fov 75 at 1,2,-4", "viewport 700x800",
                "viewport clip 0,1,0,0,1,1,1,1");
    }

    /** The gyroscope's axes are turned to the screen's: at 90 degrees x,y becomes -y,x. */
    @Test
    public void gyroscopeFollowsTheScreenRotation() throws Exception {
        startOnAPhone();
        Display display = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        shadowOf(display).setRotation(Surface.ROTATION_90);
        // Discards lines logged by the rotation change, so the next read holds only the gyroscope
        // line.
        told();

        host.send("sensor:gyroscope=0.3,0.1,0");
        assertEquals(List.of("gyroscope -0.1,0.3,1"), told());
        shadowOf(display).setRotation(Surface.ROTATION_180);
        host.send("sensor:gyroscope=0.3,0.1,0");
        // At 180 degrees, x,y becomes −x,−y: 0.3,0.1 turns into −0.3,−0.1.
        assertEquals(List.of("gyroscope -0.3,-0.1,1"), told());
    }

    /**
     * A still device: five still gyroscope samples reach the engine, later ones do not; five flat
     * accelerometer samples then start a slow camera reset of 20 frames, whose end stops the frames
     * until the device moves.
     */
    @Test
    public void stillFlatDeviceResetsTheCameraSlowly() throws Exception {
        startOnAPhone();
        for (int i = 0; i < 6; i++) {
            host.send("sensor:gyroscope=0.01,0,0");
        }
        // Six still samples are sent but only five lines arrive; the sixth is dropped.
        assertEquals(List.of("gyroscope 0,0,1", "gyroscope 0,0,1", "gyroscope 0,0,1", "gyroscope 0,0,1",
                "gyroscope 0,0,1"), told());

        for (int i = 0; i < 4; i++) {
            host.send("sensor:accelerometer=0.1,0.2,9.8");
        }
        // Four flat samples change nothing; the fifth starts the reset.
        assertEquals(List.of(), told());
        host.send("sensor:accelerometer=0.1,0.2,9.8");
        assertEquals(List.of("camera reset over 20 frames", "camera reset done"), told());
        // Once the reset is done, the engine's frames stop until the next movement turns them back
        // on.
        assertFalse(GritPlayer.IsInternalUpdate());

        host.send("sensor:gyroscope=0.5,0,0");
        assertEquals(List.of("gyroscope 0.5,0,1"), told());
        assertTrue(GritPlayer.IsInternalUpdate());
    }

    /** The system may unbind the service before it asked for an engine. */
    @Test
    public void serviceEndsWithoutHavingMadeAnEngine() {
        // Passes if creating and destroying the service without an engine throws nothing.
        Robolectric.buildService(ThreeDimensionalWallpaperService.class).create().destroy();
    }

    /** A permission the engine asks of the activity is answered when the activity hands on its result. */
    @Test
    public void aPermissionAskedOfTheActivityIsAnsweredWithItsResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is static state in PermissionHelper, so the test sets it to null again at
        // the end.
        PermissionHelper.setActivity(activity);
        List<String> answers = new ArrayList<>();
        PermissionHelper.requestPermissions(new String[] {Manifest.permission.CAMERA}, 10001,
                (granted, code) -> answers.add(granted + " " + code));
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        PermissionHelper.onRequestPermissionsResult(10001, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // a cancelled request comes back empty
        PermissionHelper.onRequestPermissionsResult(10001, new String[0], new int[0]);
        // The granted answer reports true and the empty, cancelled one false, each with the
        // request code 10001.
        assertEquals(List.of("true 10001", "false 10001"), answers);
        PermissionHelper.setActivity(null);
    }

    /**
     * Portrait screens take the _v position keys and landscape screens the _h ones; camera_fov_V
     * and camera_fov_H serve the two orientations.
     */
    private static final Map<String, String> CONFIG = Map.of("support_gltf", "true", "camera_fov_H", "60",
            "camera_fov_V", "75", "model_position_x_h", "3", "model_position_y_h", "4", "model_position_z_h", "-5",
            "model_position_x_v", "1", "model_position_y_v", "2", "model_position_z_v", "-4");

    /** Starts the wallpaper on a screen of those qualifiers, with these keys over CONFIG. */
    private void start(Map<String, String> keys, String screen) throws Exception {
        // Set before the host starts, so the service sees this screen.
        RuntimeEnvironment.setQualifiers(screen);
        Map<String, String> config = new HashMap<>(CONFIG);
        config.putAll(keys);
        // newFolder gives each start its own directory, so the repeated starts in
        // cameraAndViewportFollowTheScreen do not share a theme.
        File theme = Themes.write(folder.newFolder(), config, Map.of());
        for (String texture : List.of("background.png", "scene.gltf")) {
            // Each file holds its own name, so both textures that the keys may name exist in the
            // theme's wallpaper folder.
            Files.writeString(new File(theme, "wallpaper/" + texture).toPath(), texture);
        }
        host = WallpaperHost.start("threedimensional", theme);
    }

    private void assertToldAll(String... lines) {
        List<String> told = told();
        assertTrue(told.toString(), told.containsAll(List.of(lines)));
    }

    /** Starts the wallpaper with CONFIG on a phone, and takes what the engine was told so far. */
    private void startOnAPhone() throws Exception {
        start(Map.of(), PHONE);
        // Discards the start-up lines, so a test's first read holds only its own steps.
        told();
    }

    private static void assertPaused(List<String> told) {
        assertEquals(told.toString(), 1, told.size());
        // The frame count is left open because it depends on how long the engine ran.
        assertTrue(told.get(0), told.get(0).matches("pause after \\d+ frames"));
    }

    /** What the engine was told since the last call. */
    private List<String> told() {
        List<String> all = ShadowLog.getLogsForTag("GWApp").stream().map(item -> item.msg)
                .collect(Collectors.toList());
        // With 12 lines logged and seen at 9, the last 3 are returned and seen becomes 12. The
        // sublist is copied because it is only a view of all.
        List<String> since = new ArrayList<>(all.subList(seen, all.size()));
        seen = all.size();
        return since;
    }
}
