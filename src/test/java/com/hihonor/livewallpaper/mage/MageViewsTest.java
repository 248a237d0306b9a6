/*
 * Records, through EngineOutput, the lifecycle calls the engine gets from its SurfaceView and
 * TextureView hosts as MageViewHost plays the window system. Each take returns the calls since the
 * last take, in order. The engine's own load and unload are tied to the view being in the window,
 * or for a TextureView to its surface texture.
 */
package com.hihonor.livewallpaper.mage;

import static org.junit.Assert.assertEquals;

import com.hihonor.livewallpaper.host.EngineOutput;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MageViewsTest {
    private EngineOutput engine;

    @Before
    public void captureEngine() {
        engine = EngineOutput.capture();
    }

    @After
    public void releaseEngine() {
        engine.release();
    }

    @Test
    public void surfaceViewGivesTheEngineItsSurfaceFocusAndTouches() {
        MageViewHost host = MageViewHost.open("surface");
        // Opening loads the engine and gives it attach, resume and focus before any surface
        // exists.
        assertEquals(List.of("loadNativeCode", "attachToWindow", "onResume", "windowFocusChanged true"), engine.take());
        host.createSurface(1080, 2400);
        // The surface makes the engine start; only the SurfaceView's Callback2 asks for a redraw.
        assertEquals(List.of("onStart", "surfaceCreated", "surfaceChanged 1080x2400", "surfaceRedrawNeeded"),
                engine.take());
        host.touch(540, 1200);
        assertEquals(List.of("actionDown 0:540.0,1200.0", "actionUp 0:540.0,1200.0"), engine.take());
        host.show(false);
        // Losing focus pauses the engine.
        assertEquals(List.of("onPause", "windowFocusChanged false"), engine.take());
        host.destroySurface();
        // Taking the surface away stops the engine but keeps it loaded.
        assertEquals(List.of("onStop", "surfaceDestroyed"), engine.take());
        host.close();
        // Only closing detaches the view and unloads the engine.
        assertEquals(List.of("detachedFromWindow", "surfaceDestroyed", "unloadNativeCode"), engine.take());
    }

    @Test
    public void textureViewPassesItsSurfaceToTheEngineBeforeReleasingIt() {
        MageViewHost host = MageViewHost.open("texture");
        host.createSurface(1080, 2400);
        // The TextureView gets no redraw request.
        assertEquals(List.of("loadNativeCode", "attachToWindow", "onResume", "windowFocusChanged true",
                "onStart", "surfaceCreated", "surfaceChanged 1080x2400"), engine.take());
        host.touch(540, 1200);
        assertEquals(List.of("actionDown 0:540.0,1200.0", "actionUp 0:540.0,1200.0"), engine.take());
        host.show(false);
        assertEquals(List.of("onPause", "windowFocusChanged false"), engine.take());
        host.destroySurface();
        // Destroying the surface texture unloads the engine at once, before the activity closes.
        assertEquals(List.of("onStop", "surfaceDestroyed", "surfaceDestroyed", "unloadNativeCode"), engine.take());
        host.close();
    }

    @Test
    public void viewsPutBackInTheWindowLoadTheEngineAgain() {
        MageViewHost surface = MageViewHost.open("surface");
        surface.createSurface(1080, 2400);
        surface.destroySurface();
        engine.take();
        surface.reattach();
        // Taking the SurfaceView out unloads the engine, and putting it back loads it again.
        assertEquals(List.of("detachedFromWindow", "surfaceDestroyed", "unloadNativeCode", "loadNativeCode",
                "attachToWindow"), engine.take());
        surface.close();

        // the texture view's engine goes with its surface texture, which goes when the view leaves the window
        MageViewHost texture = MageViewHost.open("texture");
        texture.createSurface(1080, 2400);
        texture.destroySurface();
        engine.take();
        texture.reattach();
        // The texture view's engine was already unloaded with its surface, so only detach shows
        // before the reload.
        assertEquals(List.of("detachedFromWindow", "loadNativeCode", "attachToWindow", "onResume",
                "windowFocusChanged true"), engine.take());
        texture.close();
    }
}
