package com.hihonor.livewallpaper.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: {@code mvn -q test -Dtest=RunWallpaper -Dwallpaper=dynamic -Dtheme=FOLDER
 * -Dinputs=wakingup,userpresent,goingtosleep}, with {@code -Dscreen=small} or {@code large} on a
 * foldable device. Prints the app's log and, after each input, the frames the app presented. A
 * comma before a number belongs to the input, e.g. {@code sensor:accelerometer=0,9.8,0}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        WallpaperHost host = WallpaperHost.start(System.getProperty("wallpaper", "dynamic"),
                new File(System.getProperty("theme")), System.getProperty("screen"));
        System.out.println("== shown: frames " + WallpaperHost.describe(host.takeFrames()));
        String inputs = System.getProperty("inputs", "");
        for (String input : inputs.isEmpty() ? new String[0] : inputs.split(",(?![-\\d.])")) {
            host.send(input.trim());
            System.out.println("== " + input.trim() + ": frames " + WallpaperHost.describe(host.takeFrames()));
        }
    }
}
