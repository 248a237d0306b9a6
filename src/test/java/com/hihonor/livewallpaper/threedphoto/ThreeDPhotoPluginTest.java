/*
 * Drives the 3D photo plug-in through PluginHost and checks the lines that EngineOutput records
 * from the engine, the listener and the worker, in order. Before each test the engine's output is
 * captured. Each test then starts a host on a plug-in path in a temporary folder and sends inputs.
 * After each test a host still held is destroyed and the capture is released. sent() drains what
 * is already recorded before sending, so each assertion sees only the lines that one input caused.
 */
package com.hihonor.livewallpaper.threedphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hihonor.livewallpaper.host.EngineOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ThreeDPhotoPluginTest {
    /**
     * Flag values are combined bitwise: BOTH_FLAGS is FLAG_SYSTEM | FLAG_LOCK.
     */
    private static final int FLAG_SYSTEM = 1;
    private static final int FLAG_LOCK = 2;
    private static final int BOTH_FLAGS = 3;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EngineOutput engine;
    private PluginHost host;

    @Before
    public void captureEngine() {
        engine = EngineOutput.capture();
    }

    @After
    public void endPlugin() {
        // A test that sends destroy itself sets host to null, so destroy is not sent twice.
        if (host != null) {
            host.send("destroy");
        }
        engine.release();
    }

    @Test
    public void playerIsCreatedOnceTheEngineFinishesAndDestroyedWithIt() throws Exception {
        File plugin = folder.newFolder("plugin");
        host = PluginHost.start(plugin.getPath(), 1, BOTH_FLAGS, false);
        List<String> started = taken();
        // The engine is handed the plug-in path together with the launcher state, and the player
        // counts as created only after that message.
        int path = started.indexOf("message PluginFilePath=" + plugin.getPath() + ",launcher");
        int created = started.indexOf("onPlayerCreated");
        assertTrue(path >= 0 && created > path);
        // The first and last index being equal means onPlayerCreated came exactly once.
        assertEquals(created, started.lastIndexOf("onPlayerCreated"));
        assertEquals("message SceneChange=launcher,launcher,Transition,0.0", started.get(started.size() - 1));

        host.send("destroy");
        host = null;
        // Destroy goes through the engine's teardown (exit, surface, native code), restores
        // keyguard rotation through the worker, and only then tells the listener.
        assertEquals(List.of("exitPoint", "surfaceDestroyed", "unloadNativeCode", "setKeyGuardRotation true",
                "onPlayerDestroyed"), taken());
    }

    @Test
    public void sceneChangesSendThePreviousAndNewStates() throws Exception {
        host = PluginHost.start(folder.newFolder().getPath(), 1, BOTH_FLAGS, false);
        taken();
        // Each change names the state before and the state after, so the second change starts from
        // lock and the third from globalAOD, unless fromState overrides it.
        assertEquals(List.of("message SceneChange=launcher,lock,Transition,0.0"), sent("toLockScreen"));
        assertEquals(List.of("message SceneChange=lock,globalAOD,Transition,0.0"), sent("toGlobalAOD"));
        // the host may name the state it comes from
        assertEquals(List.of("message SceneChange=lock,launcher,Transition,0.0"), sent("toLauncher;fromState=lock"));
        assertEquals(List.of("message SceneChange=launcher,localAOD,Transition,0.0"), sent("toLocalAOD"));
    }

    @Test
    public void aSingleWallpaperFlagOrPowerSaveMakesTheChangeDirect() throws Exception {
        host = PluginHost.start(folder.newFolder().getPath(), 1, FLAG_SYSTEM, false);
        taken();
        // With only one wallpaper flag, going to lock or global AOD is Directly, while lock to
        // launcher stays a Transition.
        assertEquals(List.of("message SceneChange=launcher,lock,Directly,0.0"), sent("toLockScreen"));
        assertEquals(List.of("message SceneChange=lock,launcher,Transition,0.0"), sent("toLauncher"));
        assertEquals(List.of("message SceneChange=launcher,globalAOD,Directly,0.0"), sent("toGlobalAOD"));
        sent("toLauncher");
        // the flags change: the scene is asked again for the device's state
        assertEquals(List.of("message SceneChange=launcher,launcher,Directly,0.0"),
                sent("com.wallpaper.WALLPAPER_FLAGS_CHANGED;wallpaperFlags=" + FLAG_LOCK));
        assertEquals(List.of("message SceneChange=launcher,localAOD,Directly,0.0"), sent("toLocalAOD"));

        sent("com.wallpaper.ACTION_SAVE_POWER_MODE_CHANGED;isSavePowerMode=true");
        sent("com.wallpaper.WALLPAPER_FLAGS_CHANGED;wallpaperFlags=" + BOTH_FLAGS);
        // With power save on, Directly holds even with both flags; naming fromState=launcher gives
        // a Transition from the same state.
        assertEquals(List.of("message SceneChange=launcher,lock,Directly,0.0"), sent("toLockScreen"));
        assertEquals(List.of("message SceneChange=launcher,lock,Transition,0.0"),
                sent("toLockScreen;fromState=launcher"));
    }

    @Test
    public void depthEffectSurfacesCreateTheBackgroundAndForegroundWindows() throws Exception {
        host = PluginHost.start(folder.newFolder().getPath(), 1, BOTH_FLAGS, false);
        taken();
        // Type 0 becomes window 100 with the background camera, and type 1 becomes window 101 with
        // the foreground camera.
        assertEquals(List.of("createWindowCache 100", "windowSurfaceCreated 100", "windowSurfaceChanged 100 1080x2400",
                "message bgSurfaceChanged=1080,2400", "message createBgCamera=100"), sent("depth:0"));
        assertEquals(List.of("createWindowCache 101", "windowSurfaceCreated 101", "windowSurfaceChanged 101 1080x2400",
                "message fgSurfaceChanged=1080,2400", "message createFgCamera=101"), sent("depth:1"));
        assertEquals(List.of("windowSurfaceDestroyed 100", "destroyWindowCache 100", "message destroyBgCamera="),
                sent("nodepth:0"));
        // Stop first tears down the depth window still open (101), then the main surface; the
        // camera message carries an empty value.
        assertEquals(List.of("windowSurfaceDestroyed 101", "destroyWindowCache 101", "onStop", "surfaceDestroyed",
                "message destroyFgCamera="), sent("stop"));
    }

    @Test
    public void restartLoadsTheLayoutAgainAndThenTakesSceneAndWindowChanges() throws Exception {
        host = PluginHost.start(folder.newFolder().getPath(), 1, BOTH_FLAGS, false);
        taken();
        // the engine answers the layout change with createFinish, as it answered the plug-in path
        assertEquals(List.of("message ChangeLayout=ThreeDPhoto/SpatialThemeConfig.json", "onPlayerCreated",
                "message SceneChange=launcher,launcher,Transition,0.0"), sent("restart"));
        assertEquals(List.of("message SceneChange=lock,launcher,Transition,0.0"), sent("toLauncher;fromState=lock"));
        assertEquals(List.of("createWindowCache 100", "windowSurfaceCreated 100", "windowSurfaceChanged 100 1080x2400",
                "message bgSurfaceChanged=1080,2400", "message createBgCamera=100"), sent("depth:0"));
    }

    @Test
    public void missingAssetsGiveAnErrorAndNoSceneChanges() throws Exception {
        // The folder is never created, so the plug-in finds no assets.
        String missing = new File(folder.getRoot(), "missing").getPath();
        host = PluginHost.start(missing, 1, BOTH_FLAGS, false);
        List<String> started = taken();
        assertTrue(started.contains("onPlayerError -1 loss Assets"));
        assertTrue(!started.contains("onPlayerCreated"));
        // With no player created, neither scene changes nor depth surfaces reach the engine.
        assertEquals(List.of(), sent("toLockScreen"));
        assertEquals(List.of(), sent("depth:0"));
    }

    private List<String> sent(String input) {
        taken();
        host.send(input);
        return taken();
    }

    /** The engine's lines but the wallpaper image it is given, which comes from its own thread. */
    private List<String> taken() {
        // The wallpaper image lines are left out because another thread writes them, so their
        // place in the list would vary.
        return engine.take().stream().filter(line -> !line.startsWith("saveWallpaper")).collect(Collectors.toList());
    }
}
