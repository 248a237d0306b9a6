package com.hihonor.livewallpaper.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The start: {@code mvn -q test -Dtest=RunWallpaper -Dwallpaper=dynamic -Dtheme=FOLDER
 * -Dinputs=wakingup,userpresent,goingtosleep}; {@code -Douter=FOLDER} installs an outer-screen
 * theme too, and either theme may be left out; {@code -Dscreen=small} or {@code large} starts a
 * foldable device on that screen, {@code vertical-small} or {@code vertical-large} a vertical
 * inward-fold one. Prints the app's log and, after each input, the frames the app
 * presented (and of which video), the still images it drew and the broadcasts it sent. A comma
 * before a number belongs to the input, e.g. {@code sensor:accelerometer=0,9.8,0}.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWallpaper {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String wallpaper = System.getProperty("wallpaper", "dynamic");
        String screen = System.getProperty("screen");
        WallpaperHost host = screen == null ? WallpaperHost.start(wallpaper, folder("theme"), folder("outer"))
                : WallpaperHost.start(wallpaper, folder("theme"), screen);
        System.out.println("== shown: " + report(host));
        String inputs = System.getProperty("inputs", "");
        for (String input : inputs.isEmpty() ? new String[0] : inputs.split(",(?![-\\d.])")) {
            host.send(input.trim());
            System.out.println("== " + input.trim() + ": " + report(host));
        }
    }

    /** The frames presented, their videos, any still drawn and broadcast sent, since the last input. */
    private static String report(WallpaperHost host) {
        StringBuilder text = new StringBuilder("frames ").append(WallpaperHost.describe(host.takeFrames()));
        for (String clip : HostMediaCodec.takeClips()) {
            text.append(", clip ").append(clip);
        }
        for (String still : host.takeStills()) {
            text.append(", still ").append(still);
        }
        for (String broadcast : host.takeBroadcasts()) {
            text.append(", sent ").append(broadcast);
        }
        return text.toString();
    }

    private static File folder(String property) {
        String path = System.getProperty(property);
        return path == null || path.isEmpty() ? null : new File(path);
    }
}
