package com.hihonor.livewallpaper.threedphoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The plug-in host's start: {@code mvn -q test -Dtest=RunPlugin -Dplugin=example/threedphoto
 * -Dinputs=toLockScreen,toLauncher,...} (optional: -DdisplayMode=1 -DwallpaperFlags=3
 * -DsavePowerMode=false). Prints the plug-in's log, the engine's, listener's and worker's calls,
 * and "== INPUT" after each input.
 */
@RunWith(RobolectricTestRunner.class)
public class RunPlugin {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PluginHost host = PluginHost.start(new File(System.getProperty("plugin", "example/threedphoto"))
                        .getAbsolutePath(), Integer.getInteger("displayMode", 1),
                Integer.getInteger("wallpaperFlags", 3), Boolean.getBoolean("savePowerMode"));
        System.out.println("== started");
        String inputs = System.getProperty("inputs", "");
        for (String input : inputs.isEmpty() ? new String[0] : inputs.split(",")) {
            host.send(input.trim());
            System.out.println("== " + input.trim());
        }
    }
}
