package com.hihonor.livewallpaper.host;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A foldable device for a test: it starts a wallpaper on one of its screens with a theme of one
 * video, and afterwards ends the wallpaper and is a straight phone again.
 */
public class FoldableDevice extends ExternalResource {
    private final TemporaryFolder folder = new TemporaryFolder();
    private final String wallpaper;
    private final Map<String, String> config;
    private final int frames;
    private WallpaperHost host;
    private List<Integer> shown;

    /** The wallpaper, its theme's config and its video's frame count. */
    public FoldableDevice(String wallpaper, Map<String, String> config, int frames) {
        this.wallpaper = wallpaper;
        this.config = config;
        this.frames = frames;
    }

    /** Starts the wallpaper on the "small" or "large" screen. */
    public void start(String screen) throws Exception {
        start(screen, Map.of());
    }

    /** Starts the wallpaper on that screen, with these keys of the config changed. */
    public void start(String screen, Map<String, String> changed) throws Exception {
        Map<String, String> theme = new HashMap<>(config);
        theme.putAll(changed);
        host = WallpaperHost.start(wallpaper,
                Themes.write(folder.getRoot(), theme, Map.of("video_live_wallpaper.mp4", frames)), screen);
    }

    /** Starts the wallpaper on that screen, then the home app comes to the front. */
    public void startOnHome(String screen) throws Exception {
        start(screen);
        shown = host.takeFrames();
        host.send(WallpaperHost.LAUNCHER_IN_FRONT);
    }

    /** Sends these inputs; the frames the wallpaper presented meanwhile. */
    public List<Integer> framesAfter(String... inputs) throws Exception {
        for (String input : inputs) {
            host.send(input);
        }
        return host.takeFrames();
    }

    /** The frames shown at the start, before the home app came to the front. */
    public List<Integer> shown() {
        return shown;
    }

    @Override
    protected void before() throws Throwable {
        folder.create();
    }

    @Override
    protected void after() {
        try {
            if (host != null) {
                host.send("destroy");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            HwFoldScreenManagerEx.setDevice(false, 1);
            folder.delete();
        }
    }
}
