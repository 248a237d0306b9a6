package com.hihonor.livewallpaper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.hihonor.wallpaper.utils.GlobalContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Plays the Android system's part for one wallpaper service: installs a theme folder where the
 * device keeps it, binds the service through IWallpaperService.attach, shows it and sends it
 * inputs, as a device does.
 *
 * <p>Each video of the theme is a properties text, e.g. {@code frames=60 fps=30 width=1080
 * height=2400} (one per line; these are the defaults), served by {@link HostMediaExtractor}.
 */
public final class WallpaperHost {
    /** Where the device keeps user 0's theme. */
    public static final File THEME_DIR = new File("/data/themes/0");

    private static final long SETTLE_MILLIS = 10_000;
    private static final int MAX_STEPS = 100_000;

    private IWallpaperEngine engine;

    private WallpaperHost() {
    }

    /**
     * Installs the theme, then binds, attaches and shows the wallpaper named by its package, e.g.
     * "dynamic" for com.hihonor.wallpaper.dynamic.
     */
    public static WallpaperHost start(String wallpaper, File theme) throws Exception {
        return start(serviceClass(wallpaper), theme);
    }

    private static WallpaperHost start(Class<? extends WallpaperService> serviceClass, File theme)
            throws Exception {
        // A self-kill must end this JVM alone, as on a device it ends the app (kill -9 0 would
        // end the whole process group).
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        installTheme(theme);
        WallpaperHost host = new WallpaperHost();
        WallpaperService service = Robolectric.buildService(serviceClass).create().get();
        IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(
                IWallpaperConnection.class.getClassLoader(), new Class<?>[] {IWallpaperConnection.class},
                (proxy, method, args) -> {
                    if ("attachEngine".equals(method.getName())) {
                        host.engine = (IWallpaperEngine) args[0];
                    }
                    return "asBinder".equals(method.getName()) ? new Binder() : null;
                });
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false,
                        1080, 2400, new Rect(), 0, WallpaperManager.FLAG_SYSTEM, null);
        host.settle();
        host.engine.setVisibility(true);
        host.settle();
        return host;
    }

    /**
     * Sends one input and runs the app until it is idle again.
     *
     * <ul>
     *   <li>wakingup, goingtosleep, reapply, or command:ACTION: a wallpaper command
     *       (android.wallpaper.NAME for the short names)
     *   <li>userpresent, or broadcast:ACTION: a broadcast
     *   <li>system:KEY=INT, secure:KEY=INT: a Settings change, with its notification
     *   <li>touch:X,Y: a touch down and up
     *   <li>visible, hidden, destroy: the engine's visibility and end
     * </ul>
     */
    public void send(String input) throws Exception {
        String[] parts = input.split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        switch (parts[0]) {
            case "wakingup":
            case "goingtosleep":
            case "reapply":
                engine.dispatchWallpaperCommand("android.wallpaper." + input, 0, 0, 0, new Bundle());
                break;
            case "command":
                engine.dispatchWallpaperCommand(arg, 0, 0, 0, new Bundle());
                break;
            case "userpresent":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
                break;
            case "broadcast":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(arg));
                break;
            case "system":
            case "secure":
                String[] setting = arg.split("=", 2);
                int value = Integer.parseInt(setting[1]);
                if ("system".equals(parts[0])) {
                    Settings.System.putInt(resolver, setting[0], value);
                    resolver.notifyChange(Settings.System.getUriFor(setting[0]), null);
                } else {
                    Settings.Secure.putInt(resolver, setting[0], value);
                    resolver.notifyChange(Settings.Secure.getUriFor(setting[0]), null);
                }
                break;
            case "touch":
                String[] xy = arg.split(",");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                long now = SystemClock.uptimeMillis();
                engine.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                engine.dispatchPointer(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "visible":
            case "hidden":
                engine.setVisibility("visible".equals(input));
                break;
            case "destroy":
                engine.destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown input: " + input);
        }
        settle();
    }

    /**
     * The frames that the app presented on its surface since the last call, in order; a frame
     * presented again in a row, which the screen does not show as a change, is listed once.
     */
    public List<Integer> takeFrames() {
        List<Integer> frames = new ArrayList<>();
        for (int frame : HostMediaCodec.takePresented()) {
            if (frames.isEmpty() || frames.get(frames.size() - 1) != frame) {
                frames.add(frame);
            }
        }
        return frames;
    }

    /** Runs the main and background loopers, moving the clock on, until nothing is due. */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowLooper background = shadowOf(GlobalContext.getBackgroundHandler().getLooper());
        long end = SystemClock.uptimeMillis() + SETTLE_MILLIS;
        for (int step = 0; step < MAX_STEPS; step++) {
            background.idle();
            Duration next = main.getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() > end) {
                return;
            }
            main.idleFor(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
        }
    }

    /** Frames as ranges, e.g. "0-59" or "59, 0". */
    public static String describe(List<Integer> frames) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < frames.size(); i++) {
            int first = frames.get(i);
            int step = i + 1 < frames.size() ? frames.get(i + 1) - first : 0;
            int j = i;
            while (Math.abs(step) == 1 && j + 1 < frames.size() && frames.get(j + 1) - frames.get(j) == step) {
                j++;
            }
            text.append(text.length() == 0 ? "" : ", ").append(first);
            if (j > i) {
                text.append('-').append(frames.get(j));
                i = j;
            }
        }
        return text.length() == 0 ? "none" : text.toString();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends WallpaperService> serviceClass(String wallpaper) throws ClassNotFoundException {
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE), 0);
        for (ResolveInfo info : services) {
            String name = info.serviceInfo.name;
            String pkg = name.substring(0, name.lastIndexOf('.'));
            if (pkg.equals("com.hihonor.wallpaper." + wallpaper) || pkg.equals("com.hihonor.wallpaper." + wallpaper + "wallpaper")) {
                return (Class<? extends WallpaperService>) Class.forName(name);
            }
        }
        throw new IllegalArgumentException("no wallpaper service named " + wallpaper);
    }

    private static void installTheme(File theme) throws IOException {
        if (THEME_DIR.exists()) {
            try (Stream<Path> old = Files.walk(THEME_DIR.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Path from = theme.toPath();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(from)) {
            walk.forEach(files::add);
        }
        for (Path file : files) {
            Path to = THEME_DIR.toPath().resolve(from.relativize(file).toString());
            if (Files.isDirectory(file)) {
                Files.createDirectories(to);
            } else {
                Files.copy(file, to);
                if (to.toString().endsWith(".mp4")) {
                    Properties video = new Properties();
                    try (InputStream in = new FileInputStream(file.toFile())) {
                        video.load(in);
                    }
                    HostMediaExtractor.addVideo(to.toString(), number(video, "frames", 60), number(video, "fps", 30),
                            number(video, "width", 1080), number(video, "height", 2400));
                }
            }
        }
    }

    private static int number(Properties video, String key, int def) {
        return Integer.parseInt(video.getProperty(key, String.valueOf(def)).trim());
    }
}
