/*
 * Drives the interactive dynamic wallpaper, which steers a native engine by messages. Each case
 * starts it in a WallpaperHost on a theme written from a key-value config and reads every call and
 * message the engine got through EngineOutput. The sent helper drains what the engine has already
 * heard, sends one input and returns only what that input caused. The next scene index and the
 * flag for who applied the theme live in Settings.Secure. The fold state lives in
 * HwFoldScreenManagerEx's static device setting, which @After puts back to setDevice(false, 1),
 * the state each case starts from.
 */
package com.hihonor.livewallpaper.interactivedynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.provider.Settings;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.livewallpaper.host.EngineOutput;
import com.hihonor.livewallpaper.host.Themes;
import com.hihonor.livewallpaper.host.WallpaperHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InteractiveDynamicWallpaperTest {
    /**
     * Secure settings that the wallpaper reads on start and writes back.
     */
    private static final String SCENE_INDEX = "interactive_wallpaper_pool_buoy_idx";
    private static final String STARTED_BY_USER = "wallpaper_is_start_by_user";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured before each case and released after it, so no case sees another's engine output.
     */
    private EngineOutput engine;
    private WallpaperHost host;

    @Before
    public void captureEngine() {
        engine = EngineOutput.capture();
    }

    @After
    public void endWallpaper() throws Exception {
        if (host != null) {
            host.send("destroy");
        }
        engine.release();
        HwFoldScreenManagerEx.setDevice(false, 1);
    }

    @Test
    public void readyEngineGetsTheThemeParametersAndTheNextSceneIsStored() throws Exception {
        // Every config key that reaches the engine comes from config(), with no changes.
        start(theme(Map.of()));
        // the engine answers engine-onInit on its first frame after the surface is created
        assertEquals(List.of("entryPoint", "loadNativeCode", "onStart", "surfaceCreated", "surfaceChanged 320x470",
                "surfaceRedrawNeeded", "message screenMode=1",
                "message wallpaperFilePath=/data/themes/0/wallpaper/", "message driftVelocity=0.03",
                "message buoySinkSpeed=1.0,0.4", "message engineFps=30", "message gravityAcceleration=2.0",
                "message resourceVersionCode=2", "message setPoolColor=#0000FF", "message setCausticsColor=#0000FE",
                "message setShallowColor=#0000FD", "message setDeepColor=#0000FC", "message setBuoyLightness=1.0",
                "message initScene=1", "message buoyScenePause=90"), engine.take());
        // The scene shown is 1, and 2, the next one, is stored for the following start.
        assertEquals(2, Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(), SCENE_INDEX));

        host.send("destroy");
        // Cleared so the @After does not send destroy a second time.
        host = null;
        // hidden first (render paused), then the surface goes and the engine is unloaded
        assertEquals(List.of("onStop", "onStop", "surfaceDestroyed", "exitPoint", "surfaceDestroyed",
                "unloadNativeCode"), engine.take());
    }

    @Test
    public void engineStartsWithTheThemesSpeedOfTheScreenShown() throws Exception {
        // Sets separate speeds so the message shows which screen's speed was used.
        File theme = theme(Map.of("inner_speed", "0.045", "outer_speed", "0.025"));
        start(theme);
        // With setDevice(false, 1) the inner speed 0.045 is sent.
        assertEquals("message driftVelocity=0.045", messages(engine.take(), "message driftVelocity=").get(0));
        host.send("destroy");
        // After setDevice(true, 2) the same theme starts with the outer speed 0.025.
        HwFoldScreenManagerEx.setDevice(true, 2);
        start(theme);
        assertEquals("message driftVelocity=0.025", messages(engine.take(), "message driftVelocity=").get(0));
    }

    @Test
    public void sceneIndexFollowsTheStoredIndexAndWhoAppliedTheTheme() throws Exception {
        // stored index, started by user (-1: unknown), then the scene shown and the index stored next
        int[][] cases = {{3, 0, 2, 3}, {1, 0, 3, 1}, {2, 1, 2, 3}, {5, -1, 1, 2}};
        File theme = theme(Map.of());
        // For example {3, 0, 2, 3}: index 3 stored and started by user 0 shows scene 2 and stores
        // 3, while {5, -1, 1, 2} shows scene 1 and stores 2.
        for (int[] scene : cases) {
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), SCENE_INDEX, scene[0]);
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), STARTED_BY_USER, scene[1]);
            start(theme);
            assertTrue(engine.take().contains("message initScene=" + scene[2]));
            assertEquals(scene[3], Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    SCENE_INDEX));
            // The flag afterwards stays -1 if it was -1 and is 0 otherwise: min(1, 0) and min(0,
            // 0) give 0, and min(-1, 0) gives -1.
            assertEquals(Math.min(scene[1], 0) == -1 ? -1 : 0, Settings.Secure.getInt(
                    RuntimeEnvironment.getApplication().getContentResolver(), STARTED_BY_USER));
            host.send("destroy");
            host = null;
        }
    }

    @Test
    public void gyroscopeMovesTheSceneInDegreesAndStillnessPausesIt() throws Exception {
        start(theme(Map.of()));
        // Radians per second go out as degrees: 0.3 × 180/π = 17.188734 and 0.2 gives 11.459156.
        // The first move also resumes the paused scene.
        assertEquals(List.of("message buoySceneResume=buoySceneResume",
                "message imuGyroscopeData=17.188734,11.459156,0.0"), sent("sensor:gyroscope=0.3,0.2,0"));
        // While the scene already moves, only the data is sent.
        assertEquals(List.of("message imuGyroscopeData=17.188734,11.459156,0.0"), sent("sensor:gyroscope=0.3,0.2,0"));
        // z alone does not move it
        assertEquals(List.of("message buoyScenePause=90"), sent("sensor:gyroscope=0.01,0.01,5"));
        // 0.05 is already a move
        assertEquals(List.of("message buoySceneResume=buoySceneResume", "message imuGyroscopeData=2.864789,0.0,0.0"),
                sent("sensor:gyroscope=0.05,0,0"));
    }

    @Test
    public void accelerometerMovesTheSceneWhenUprightAndOnlyWhileTheGyroscopeIsStill() throws Exception {
        start(theme(Map.of()));
        // A device held upright (gravity along y and z, not flat) resumes the scene and passes the
        // acceleration on.
        assertEquals(List.of("message buoySceneResume=buoySceneResume", "message imuAccelerationData=0.0,6.0,8.0"),
                sent("sensor:accelerometer=0,6,8"));
        // Lying flat, with all gravity on z, pauses the scene with the value 90.
        assertEquals(List.of("message buoyScenePause=90"), sent("sensor:accelerometer=0,0,9.8"));
        // Once the gyroscope moves, the accelerometer is ignored, as the empty result shows.
        sent("sensor:gyroscope=0.3,0,0");
        assertEquals(List.of(), sent("sensor:accelerometer=0,6,8"));
    }

    @Test
    public void touchesReachTheEngineExceptDuringACall() throws Exception {
        start(theme(Map.of()));
        // A touch goes to the engine as a down and an up of pointer 0, and resumes and then pauses
        // the scene.
        assertEquals(List.of("actionDown 0:10.0,20.0", "actionUp 0:10.0,20.0",
                "message buoySceneResume=buoySceneResume", "message buoyScenePause=90"), sent("touch:10,20"));

        // The in-call screen in focus stops the engine, its particles and its rendering.
        assertEquals(List.of("onStop", "message setParticleStopped=1", "message renderStatus=1"),
                sent("focus:com.android.incallui"));
        // During the call, touches reach the engine not at all.
        assertEquals(List.of(), sent("touch:10,20"));
        // The launcher in front restarts what the call stopped.
        assertEquals(List.of("onStart", "message renderStatus=0", "message setParticleStopped=0",
                "message buoySceneResume=buoySceneResume", "message buoyScenePause=90"),
                sent(WallpaperHost.LAUNCHER_IN_FRONT));
        // The same four lines as the first touch.
        assertEquals(4, sent("touch:10,20").size());
    }

    @Test
    public void screenTurnedOffOnTheLockScreenPutsTheBuoyBack() throws Exception {
        start(theme(Map.of()));
        // Screen on at the lock screen sends nothing.
        assertEquals(List.of(), sent("command:android.wallpaper.lockscreen;screen_state_power=screen_turned_on_power"));
        // Screen off resets speed and IMU data, then puts the buoy at the inner portrait reset
        // point 540,1900 from config().
        assertEquals(List.of("message resetBuoySpeed=reset", "message resetImuData=reset",
                "message buoyPosition=540.0,1900.0"),
                sent("command:android.wallpaper.lockscreen;screen_state_power=screen_turned_off_power"));
    }

    @Test
    public void resetPositionIsTheOuterScreensOnASmallScreenElseByOrientation() throws Exception {
        File theme = theme(Map.of());
        // With setDevice(true, 2) the outer screen's point 700,1800 is used.
        HwFoldScreenManagerEx.setDevice(true, 2);
        assertEquals("700.0,1800.0", resetPosition(theme));
        HwFoldScreenManagerEx.setDevice(false, 1);
        // An unfolded device in landscape uses the inner landscape point 1500,900.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("1500.0,900.0", resetPosition(theme));
    }

    @Test
    public void wakingUpOnTheLockScreenPlaysTheScreenOnAnimation() throws Exception {
        start(theme(Map.of()));
        // Waking with the keyguard unlocked sends nothing.
        assertEquals(List.of(), sent("wakingup"));
        // Once locked, waking plays the screen-on animation: resume, then pause with 120.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals(List.of("message buoySceneResume=buoySceneResume", "message buoyScenePause=120"),
                sent("wakingup"));
    }

    @Test
    public void reapplyReadsTheThemeAgainAndShowsTheNextScene() throws Exception {
        start(theme(Map.of()));
        // Drops the start's output so that the reapply output stands alone.
        engine.take();
        Map<String, String> changed = new HashMap<>(config());
        changed.put("light_pool_color", "#00FF00");
        // Rewrites the theme in the host's theme directory with a new pool colour.
        Themes.write(WallpaperHost.THEME_DIR, changed, Map.of());

        List<String> sent = sent("reapply");
        assertTrue(sent.contains("message setPoolColor=#00FF00"));
        // Reapply shows scene 2 and stores 3, as a fresh start from the stored index does.
        assertTrue(sent.contains("message initScene=2"));
        assertEquals(3, Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(), SCENE_INDEX));
    }

    @Test
    public void darkModeSendsTheDarkColoursFromResourceVersionTwo() throws Exception {
        start(theme(Map.of()));
        // 33 is Configuration.UI_MODE_NIGHT_YES (32) combined with UI_MODE_TYPE_NORMAL (1), which
        // turns on the dark colours from config().
        List<String> dark = sent("system:global_current_uimode=33");
        assertEquals(List.of("message setPoolColor=#000080"), messages(dark, "message setPoolColor"));
        assertTrue(dark.contains("message setBuoyLightness=0.5"));
        host.send("destroy");

        // Resource version 1 sends no colours, neither at start nor on dark mode.
        start(theme(Map.of("resource_version_code", "1")));
        assertEquals(List.of(), messages(engine.take(), "message setPoolColor"));
        assertEquals(List.of(), messages(sent("system:global_current_uimode=33"), "message setPoolColor"));
    }

    @Test
    public void aClosedPreviewLeavesTheScreenGoingOffToTheLiveWallpaper() throws Exception {
        start(theme(Map.of()));
        // The preview opens and closes, then the screen goes off and the wallpaper is hidden.
        host.send("preview");
        host.send("system:power_on_off_flag=1");
        host.send("hidden");
        // Clears the log so that only the logging of the visible call is checked.
        ShadowLog.clear();
        host.send("visible");
        // the live wallpaper, the only engine left, knows that the screen went off
        assertEquals(List.of("onVisibilityChanged: v1 = false, v2 = true, off = true, focus = true isKeyGuardLock = false"),
                ShadowLog.getLogsForTag("H_InteractiveDynamicWallpaperProcessorImpl").stream()
                        .map(item -> item.msg).filter(msg -> msg.startsWith("onVisibilityChanged"))
                        .collect(Collectors.toList()));
    }

    @Test
    public void adbCommandBroadcastReachesTheEngine() throws Exception {
        start(theme(Map.of()));
        // The broadcast's CMD_KEY and CMD_VALUE extras reach the engine as key=value.
        assertEquals(List.of("adbCmd debug=3"), sent("broadcast:com.dorbebex.mage.adb.cmd;CMD_KEY=debug;CMD_VALUE=3"));
        assertEquals(List.of("adbCmd fps=low"), sent("broadcast:com.dorbebex.mage.adb.cmd;CMD_KEY=fps;CMD_VALUE=low"));
        // a key that is missing, a value that is neither an int nor a string
        assertEquals(List.of("adbCmd =null"), sent("broadcast:com.dorbebex.mage.adb.cmd;CMD_VALUE=false"));
    }

    private void start(File theme) throws Exception {
        host = WallpaperHost.start("interactivedynamic", theme);
    }

    private List<String> sent(String input) throws Exception {
        // Drains earlier output so the result holds only this input's effects.
        engine.take();
        host.send(input);
        return engine.take();
    }

    private String resetPosition(File theme) throws Exception {
        start(theme);
        List<String> position = messages(sent("command:android.wallpaper.lockscreen;screen_state_power="
                + "screen_turned_off_power"), "message buoyPosition=");
        host.send("destroy");
        host = null;
        // Strips the prefix, leaving "x,y".
        return position.get(0).substring("message buoyPosition=".length());
    }

    private static List<String> messages(List<String> lines, String prefix) {
        return lines.stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * The portrait reset point and the light colours here are what the start and screen-off checks
     * expect.
     */
    private static Map<String, String> config() {
        Map<String, String> config = new HashMap<>();
        config.put("resource_version_code", "2");
        config.put("buoy_count", "3");
        config.put("outer_screen_reset_position_x", "700");
        config.put("outer_screen_reset_position_y", "1800");
        config.put("inner_screen_landscape_reset_position_x", "1500");
        config.put("inner_screen_landscape_reset_position_y", "900");
        config.put("inner_screen_portrait_reset_position_x", "540");
        config.put("inner_screen_portrait_reset_position_y", "1900");
        config.put("light_pool_color", "#0000FF");
        config.put("light_caustics_color", "#0000FE");
        config.put("light_shallow_color", "#0000FD");
        config.put("light_deep_color", "#0000FC");
        config.put("light_buoy_lightness", "1.0");
        config.put("dark_pool_color", "#000080");
        config.put("dark_caustics_color", "#00007F");
        config.put("dark_shallow_color", "#00007E");
        config.put("dark_deep_color", "#00007D");
        config.put("dark_buoy_lightness", "0.5");
        return config;
    }

    /**
     * Changes override the base keys, and each call writes the theme into a new folder.
     */
    private File theme(Map<String, String> changes) throws Exception {
        Map<String, String> config = config();
        config.putAll(changes);
        return Themes.write(folder.newFolder(), config, Map.of());
    }
}
