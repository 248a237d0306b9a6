package com.hihonor.livewallpaper.mage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The views' example: {@code mvn -q test -Dtest=RunMageView -Dview=surface} (or texture). A
 * program shows the MAGE engine through MAGESurfaceView or MAGETextureView; the window gives the
 * view a surface, the user touches it, the view goes to the background and back, loses its
 * surface and is closed. Prints the engine's calls ("[mage] ...") and "== STEP" after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class RunMageView {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        MageViewHost host = MageViewHost.open(System.getProperty("view", "surface"));
        System.out.println("== opened");
        host.createSurface(1080, 2400);
        System.out.println("== surface 1080x2400");
        host.touch(540, 1200);
        System.out.println("== touch 540,1200");
        host.show(false);
        System.out.println("== background");
        host.show(true);
        System.out.println("== foreground");
        host.destroySurface();
        System.out.println("== surface destroyed");
        host.close();
        System.out.println("== closed");
    }
}
