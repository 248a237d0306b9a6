package com.hihonor.livewallpaper.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.IWindow;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dorbebex.mage.VFXEngineApi;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.awareness.client.AwarenessClient;
import com.hihonor.awareness.client.FenceBuilder;
import com.hihonor.msdp.movement.HnMSDPMovementEvent;
import com.hihonor.msdp.movement.HnMSDPMovementManager;
import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.TimeUnit;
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

    /** Where the device keeps the avatar theme: avatar.json with its clips and still images. */
    public static final File AVATAR_DIR = new File("/data/themes/avatar");

    /** Longest wait for the app's thread pool to run out of work, in ms. */
    private static final long POOL_MILLIS = 10_000;

    /** Where the device keeps user 0's outer-screen theme. */
    public static final File OUTER_THEME_DIR = new File("/data/themes/external0");

    private static final long SETTLE_MILLIS = 10_000;
    private static final int MAX_STEPS = 100_000;
    /** Vsync frames a settle gives a frame callback that keeps re-posting itself. */
    private static final int MAX_FRAMES = 120;

    /** The time between the readings of one sensor input. */
    private static final long SENSOR_PERIOD_MILLIS = 10;

    /** The display's frame time, 60 Hz. */
    private static final long FRAME_MILLIS = 16;

    /** The device's home app, which several checks compare with. */
    public static final String LAUNCHER = "com.hihonor.android.launcher";

    /** The home app comes to the front. */
    public static final String LAUNCHER_IN_FRONT = "focus:" + LAUNCHER;

    /** The lockscreen command as the screen turns on, or off. */
    public static final String SCREEN_ON =
            "command:android.wallpaper.lockscreen;screen_state_power=screen_turned_on_power";
    public static final String SCREEN_OFF =
            "command:android.wallpaper.lockscreen;screen_state_power=screen_turned_off_power";

    /** The System setting of the weather brief, "CITY&TIME", which the weather app changes on an update. */
    private static final String WEATHER_BRIEF = "weather_location_city_info";

    /** The broadcast the assistant sends when its card stack changed (its spelling). */
    private static final String CARDS_CHANGED = "com.hihonor.assisant.action.CARDSTACK_CHANAGED";

    /** The device's sensors, by the names the inputs use. */
    private static final String[] SENSOR_NAMES = {"accelerometer", "gyroscope", "rotationvector", "hinge"};

    private static final int[] SENSOR_TYPES = {
        Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_HINGE_ANGLE
    };

    /**
     * A foldable device's screens, as display qualifiers (dp at mdpi, so pixels): the small
     * (folded) one is long and narrow, the large (unfolded) one nearly square.
     */
    private static final String SMALL_SCREEN = "w1080dp-h2400dp";
    private static final String LARGE_SCREEN = "w2200dp-h2480dp";

    /** HwFoldScreenManagerEx display modes: 2 shows the small screen, 1 the full one. */
    private static final int DISPLAY_MODE_SMALL = 2;
    private static final int DISPLAY_MODE_FULL = 1;

    /** The start's screen prefix for a device that folds inward across its height. */
    private static final String VERTICAL_INWARD_FOLD = "vertical-";

    private WallpaperService service;

    private IWallpaperEngine engine;

    /** The media app's session, once a media input made one. */
    private MediaController session;

    /** How many of the broadcasts sent so far takeBroadcasts has seen. */
    private int broadcastsSeen;

    /** Broadcasts that the host sent, not the app. */
    private final List<Intent> hostBroadcasts = new ArrayList<>();

    private WallpaperHost() {
    }

    /**
     * Installs the theme, then binds, attaches and shows the wallpaper named by its package, e.g.
     * "dynamic" for com.hihonor.wallpaper.dynamic.
     */
    public static WallpaperHost start(String wallpaper, File theme) throws Exception {
        return start(wallpaper, theme, (File) null);
    }

    /**
     * As above, on a foldable device showing its "small" (folded) or "large" (unfolded) screen,
     * or on a vertical inward-fold one with "vertical-small" or "vertical-large"; null keeps the
     * device as it is (a straight phone unless set otherwise).
     */
    public static WallpaperHost start(String wallpaper, File theme, String screen) throws Exception {
        if (screen != null) {
            boolean vertical = screen.startsWith(VERTICAL_INWARD_FOLD);
            setScreen(vertical ? screen.substring(VERTICAL_INWARD_FOLD.length()) : screen, vertical);
        }
        return start(serviceClass(wallpaper), theme, null);
    }

    /**
     * As above, with an outer-screen theme too, installed into /data/themes/external0; a null
     * folder leaves that place (or the inner one) empty.
     */
    public static WallpaperHost start(String wallpaper, File theme, File outerTheme) throws Exception {
        return start(serviceClass(wallpaper), theme, outerTheme);
    }

    private static WallpaperHost start(Class<? extends WallpaperService> serviceClass, File theme,
            File outerTheme) throws Exception {
        // A self-kill must end this JVM alone, as on a device it ends the app (kill -9 0 would
        // end the whole process group).
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        HnMSDPMovementManager.reset();
        // A new app process has no MAGE engine yet, nor fold screen listeners.
        VFXEngineApi.releaseInstance();
        ReflectionHelpers.setStaticField(FoldableScreenStateManager.class, "stateManager", null);
        HwFoldScreenManagerEx.reset();
        installDevice();
        installTheme(theme, theme != null && new File(theme, "avatar.json").exists() ? AVATAR_DIR : THEME_DIR);
        installTheme(outerTheme, OUTER_THEME_DIR);
        WallpaperHost host = new WallpaperHost();
        WallpaperService service = Robolectric.buildService(serviceClass).create().get();
        host.service = service;
        host.engine = host.attach(false);
        host.engine.setVisibility(true);
        host.settle();
        return host;
    }

    /** Binds to the service and attaches a new engine, a preview one or not. */
    private IWallpaperEngine attach(boolean preview) throws Exception {
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(
                IWallpaperConnection.class.getClassLoader(), new Class<?>[] {IWallpaperConnection.class},
                (proxy, method, args) -> {
                    if ("attachEngine".equals(method.getName())) {
                        attached[0] = (IWallpaperEngine) args[0];
                    }
                    return "asBinder".equals(method.getName()) ? new Binder() : null;
                });
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview,
                        1080, 2400, new Rect(), 0, WallpaperManager.FLAG_SYSTEM, null);
        settle();
        return attached[0];
    }

    /**
     * Sends one input and runs the app until it is idle again.
     *
     * <ul>
     *   <li>wakingup, goingtosleep, reapply, or command:ACTION: a wallpaper command
     *       (android.wallpaper.NAME for the short names); ",X,Y" after the name gives its point and
     *       ";KEY=VALUE" its extras (an int, true or false, or else a string), e.g.
     *       {@code command:android.wallpaper.launcher,0,300;oldState=android.wallpaper.aod}
     *   <li>userpresent, or broadcast:ACTION: a broadcast, with extras as above
     *   <li>system:KEY=VALUE, secure:KEY=VALUE: a Settings change (int, else string); Robolectric's
     *       Settings notify the observers when the value changes
     *   <li>touch:X,Y: a touch down and up
     *   <li>sensor:NAME=V1,V2,...: an event of the device's accelerometer, gyroscope,
     *       rotationvector or hinge (angle) sensor; "/" between readings sends several, 10 ms
     *       apart, and "*N" at the end sends them N times, e.g. {@code sensor:accelerometer=3,9.3,0*10}
     *   <li>focus:PACKAGE: that app comes to the front (the top task, and visible), and the
     *       system's activity notifier says "focusAppChange" to it
     *   <li>freeze:STATE: the fold screen event "freezing_screen_state" (1 starts, 2 stops)
     *   <li>movement:NAME=TYPE,CONFIDENCE: the movement service saw the device enter (1) or leave
     *       (2) a movement, e.g. {@code movement:android.activity_recognition.running=1,95}
     *   <li>media:STATE: a media app's session is playing, paused or stopped (the first one
     *       becomes an active session)
     *   <li>gaze:X,Y, gaze:away: the awareness eye-gaze event, eyes on that point of the screen or
     *       off it
     *   <li>fence:LOCATION=ACTION: the awareness geo-location fence event, the device enters or
     *       exits home or company, e.g. {@code fence:home=enter}
     *   <li>weather:ICON,SUNRISE,SUNSET: the weather app's home city weather is observed now, with
     *       that icon, sunrise and sunset (minutes from now); then it changes the weather brief
     *   <li>card:PACKAGE/BUSINESS/TYPE: the assistant, its cards switched on, has this card too,
     *       the extras its view data; then it says its card stack changed, e.g.
     *       {@code card:com.hihonor.assistant/taxi/carHailing;orderStatus=100}
     *   <li>screen:small, screen:large: the foldable device folds to its small screen or unfolds
     *       to its large one (HwFoldScreenManagerEx display mode 2 or 1): the display changes, the
     *       service gets the new configuration and the wallpaper's window its new size
     *   <li>visible, hidden, destroy: the engine's visibility and end
     *   <li>preview: a wallpaper picker shows a preview engine of the same service, then closes it
     * </ul>
     */
    public void send(String input) throws Exception {
        String[] withExtras = input.split(";");
        Bundle extras = extras(withExtras);
        String[] parts = withExtras[0].split(":", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        switch (parts[0]) {
            case "wakingup":
            case "goingtosleep":
            case "reapply":
            case "command":
                String[] point = ("command".equals(parts[0]) ? arg : "android.wallpaper." + parts[0]).split(",");
                engine.dispatchWallpaperCommand(point[0], point.length > 2 ? Integer.parseInt(point[1]) : 0,
                        point.length > 2 ? Integer.parseInt(point[2]) : 0, 0, extras);
                break;
            case "userpresent":
            case "broadcast":
                Intent broadcast = new Intent("userpresent".equals(parts[0]) ? Intent.ACTION_USER_PRESENT : arg)
                        .putExtras(extras);
                hostBroadcasts.add(broadcast);
                app.sendBroadcast(broadcast);
                break;
            case "system":
            case "secure":
                String[] setting = arg.split("=", 2);
                changeSetting(resolver, "system".equals(parts[0]), setting[0], setting[1]);
                break;
            case "weather":
                String[] weather = arg.split(",");
                long observed = ShadowSystem.currentTimeMillis();
                DeviceProviders.weatherJson = DeviceProviders.weather(observed, Integer.parseInt(weather[0]),
                        observed + TimeUnit.MINUTES.toMillis(Long.parseLong(weather[1])),
                        observed + TimeUnit.MINUTES.toMillis(Long.parseLong(weather[2])));
                changeSetting(resolver, true, WEATHER_BRIEF, "home&" + observed);
                break;
            case "card":
                String[] card = arg.split("/");
                DeviceProviders.CARDS.add(new Object[] {card[0], card[1], card[2], viewData(extras)});
                DeviceProviders.cardsOn = true;
                Intent changed = new Intent(CARDS_CHANGED);
                hostBroadcasts.add(changed);
                app.sendBroadcast(changed);
                break;
            case "touch":
                String[] xy = arg.split(",");
                float x = Float.parseFloat(xy[0]);
                float y = Float.parseFloat(xy[1]);
                long now = SystemClock.uptimeMillis();
                engine.dispatchPointer(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                engine.dispatchPointer(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            case "sensor":
                String[] reading = arg.split("=", 2);
                String[] repeated = reading[1].split("\\*");
                String[] readings = repeated[0].split("/");
                int times = repeated.length > 1 ? Integer.parseInt(repeated[1]) : 1;
                Sensor sensor = app.getSystemService(SensorManager.class).getDefaultSensor(sensorType(reading[0]));
                for (int i = 0; i < times * readings.length; i++) {
                    String[] numbers = readings[i % readings.length].split(",");
                    float[] values = new float[numbers.length];
                    for (int j = 0; j < numbers.length; j++) {
                        values[j] = Float.parseFloat(numbers[j]);
                    }
                    if (i > 0) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SENSOR_PERIOD_MILLIS));
                    }
                    shadowOf(app.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                }
                break;
            case "focus":
                Bundle focus = new Bundle();
                focus.putString("app", arg);
                showApp(app, arg);
                ActivityManagerEx.notifyActivityEvent("focusAppChange", focus);
                break;
            case "freeze":
                Bundle freeze = new Bundle();
                freeze.putInt("freezing_screen_state", Integer.parseInt(arg));
                HwFoldScreenManagerEx.dispatchFoldScreenEvent(freeze);
                break;
            case "movement":
                String[] movement = arg.split("=", 2);
                String[] typeAndConfidence = movement[1].split(",");
                HnMSDPMovementManager.dispatchMovementEvent(new HnMSDPMovementEvent(movement[0],
                        Integer.parseInt(typeAndConfidence[0]), Integer.parseInt(typeAndConfidence[1])));
                break;
            case "media":
                PlaybackState state = new PlaybackState.Builder()
                        .setState(mediaState(arg), 0, 1f).build();
                if (session == null) {
                    session = new MediaController(app, new MediaSession(app, "host").getSessionToken());
                    shadowOf(session).setPlaybackState(state);
                    shadowOf(app.getSystemService(MediaSessionManager.class)).addController(session);
                } else {
                    shadowOf(session).setPlaybackState(state);
                }
                break;
            case "gaze":
                Bundle gaze = new Bundle();
                gaze.putString("action", "eyeGaze");
                String[] eyes = arg.split(",");
                Bundle seen = new Bundle();
                seen.putBoolean("isEyeGazed", eyes.length == 2);
                seen.putInt("gazeXPosition", eyes.length == 2 ? Integer.parseInt(eyes[0]) : 0);
                seen.putInt("gazeYPosition", eyes.length == 2 ? Integer.parseInt(eyes[1]) : 0);
                AwarenessClient.notifyFenceEvent(AwarenessClient.EYE_GAZE_FENCE, gaze, seen);
                break;
            case "fence":
                String[] place = arg.split("=", 2);
                Bundle geo = new Bundle();
                geo.putString("location", place[0]);
                geo.putString("action", place[1]);
                AwarenessClient.notifyFenceEvent(FenceBuilder.GeoLocationFence.TYPE, geo, null);
                break;
            case "screen":
                setScreen(arg, HwFoldScreenManagerEx.isVerticalInwardFoldDevice());
                service.onConfigurationChanged(app.getResources().getConfiguration());
                Object wallpaperEngine = ReflectionHelpers.getField(engine, "mEngine");
                ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "notifyResize",
                        ClassParameter.from(IWindow.class, ReflectionHelpers.getField(wallpaperEngine, "mWindow")));
                break;
            case "visible":
            case "hidden":
                engine.setVisibility("visible".equals(input));
                break;
            case "destroy":
                engine.destroy();
                break;
            case "preview":
                IWallpaperEngine preview = attach(true);
                preview.setVisibility(true);
                settle();
                preview.destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown input: " + input);
        }
        settle();
    }

    /** The extras after an input's first part, e.g. ";KEY=VALUE" (an int, true or false, or else a string). */
    public static Bundle extras(String[] withExtras) {
        Bundle extras = new Bundle();
        for (int i = 1; i < withExtras.length; i++) {
            String[] extra = withExtras[i].split("=", 2);
            if (extra[1].matches("-?\\d+")) {
                extras.putInt(extra[0], Integer.parseInt(extra[1]));
            } else if ("true".equals(extra[1]) || "false".equals(extra[1])) {
                extras.putBoolean(extra[0], Boolean.parseBoolean(extra[1]));
            } else {
                extras.putString(extra[0], extra[1]);
            }
        }
        return extras;
    }

    /** Changes a System or Secure setting (an int, else a string); Robolectric notifies its observers. */
    private static void changeSetting(ContentResolver resolver, boolean system, String key, String value) {
        if (value.matches("-?\\d+")) {
            if (system) {
                Settings.System.putInt(resolver, key, Integer.parseInt(value));
            } else {
                Settings.Secure.putInt(resolver, key, Integer.parseInt(value));
            }
        } else if (system) {
            Settings.System.putString(resolver, key, value);
        } else {
            Settings.Secure.putString(resolver, key, value);
        }
    }

    /** A card's extras6: its view data as a JSON string under "viewData", or null without extras. */
    private static String viewData(Bundle extras) throws JSONException {
        if (extras.isEmpty()) {
            return null;
        }
        JSONObject view = new JSONObject();
        for (String key : extras.keySet()) {
            view.put(key, extras.get(key));
        }
        return new JSONObject().put("viewData", view.toString()).toString();
    }

    private static int mediaState(String name) {
        switch (name) {
            case "playing":
                return PlaybackState.STATE_PLAYING;
            case "paused":
                return PlaybackState.STATE_PAUSED;
            case "stopped":
                return PlaybackState.STATE_STOPPED;
            default:
                throw new IllegalArgumentException("unknown media state: " + name);
        }
    }

    private static int sensorType(String name) {
        for (int i = 0; i < SENSOR_NAMES.length; i++) {
            if (SENSOR_NAMES[i].equals(name.toLowerCase(Locale.ROOT))) {
                return SENSOR_TYPES[i];
            }
        }
        throw new IllegalArgumentException("unknown sensor: " + name);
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

    /** The image files that the app drew on its surface since the last call, in order. */
    public List<String> takeStills() {
        List<String> stills = new ArrayList<>();
        for (String drawing : HostBlastBufferQueue.takeDrawings()) {
            Matcher file = Pattern.compile("Bitmap for file:(\\S+)").matcher(drawing);
            while (file.find()) {
                stills.add(file.group(1));
            }
        }
        return stills;
    }

    /** The broadcasts that the app sent since the last call, e.g. "ACTION(KEY=VALUE)". */
    public List<String> takeBroadcasts() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        List<String> broadcasts = new ArrayList<>();
        for (Intent intent : sent.subList(Math.min(broadcastsSeen, sent.size()), sent.size())) {
            if (hostBroadcasts.stream().noneMatch(own -> own == intent)) {
                StringBuilder text = new StringBuilder(intent.getAction()).append('(');
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    for (String key : new TreeSet<>(extras.keySet())) {
                        text.append(text.charAt(text.length() - 1) == '(' ? "" : ",").append(key).append('=')
                                .append(extras.get(key));
                    }
                }
                broadcasts.add(text.append(')').toString());
            }
        }
        broadcastsSeen = sent.size();
        return broadcasts;
    }

    /**
     * Runs the main and background loopers and the display's frames, moving the clock on, and
     * waits for the app's thread pool, until nothing is due; a frame callback that keeps
     * re-posting itself gets up to MAX_FRAMES frames. The background looper is paused, so it runs
     * only here, in turn with the main one: what the main looper hands it at one time is done
     * before the main looper's next task or frame. Then a running MAGE engine renders a frame,
     * which hands it the messages queued for it.
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ShadowLooper background = shadowOf(GlobalContext.getBackgroundHandler().getLooper());
        background.pause();
        long end = SystemClock.uptimeMillis() + SETTLE_MILLIS;
        int frames = 0;
        for (int step = 0; step < MAX_STEPS; step++) {
            awaitPool();
            background.idle();
            idleOtherLoopers(background);
            long now = SystemClock.uptimeMillis();
            long vsync = TimeUnit.NANOSECONDS.toMillis(ShadowChoreographer.getNextVsyncTimeNanos());
            long task = earliest(main.getNextScheduledTaskTime().toMillis(),
                    background.getNextScheduledTaskTime().toMillis());
            long next = vsync > now && frames < MAX_FRAMES && (task == 0 || vsync < task) ? vsync : task;
            if (next == vsync && vsync != 0) {
                frames++;
            }
            if (next == 0 || next > end) {
                break;
            }
            main.idleFor(Duration.ofMillis(Math.max(0, next - now)));
        }
        if (VFXEngineApi.isInstanceValid() && VFXEngineApi.getInstance().getNativeHandle() != 0) {
            VFXEngineApi.getInstance().onEngineTick();
        }
    }

    /** Runs the loopers of the app's other threads, e.g. an engine's own thread. */
    private static void idleOtherLoopers(ShadowLooper background) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            ShadowLooper other = shadowOf(looper);
            if (looper != Looper.getMainLooper() && other != background) {
                other.idle();
            }
        }
    }

    /**
     * Waits until the app's thread pool has run every task it was given. The pool counts a task
     * only while it is queued or running: its core threads are started first, so that a task goes
     * through the queue rather than to a thread still starting, and it must be seen done twice.
     */
    public static void awaitPool() {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadPoolUtil.class, "executorService");
        if (pool != null) {
            pool.prestartAllCoreThreads();
        }
        long end = System.currentTimeMillis() + POOL_MILLIS;
        try {
            int done = 0;
            while (pool != null && done < 2 && System.currentTimeMillis() < end) {
                done = pool.getCompletedTaskCount() < pool.getTaskCount() ? 0 : done + 1;
                Thread.sleep(done == 0 ? 5 : 1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The earliest of these times, leaving out 0 (none); 0 if all are. */
    private static long earliest(long... times) {
        long first = 0;
        for (long time : times) {
            if (time > 0 && (first == 0 || time < first)) {
                first = time;
            }
        }
        return first;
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

    /** The app of this package is the top task and visible, beside this app's own process. */
    private static void showApp(Context app, String pkg) {
        ComponentName top = new ComponentName(pkg,
                LAUNCHER.equals(pkg) ? LAUNCHER + ".Launcher" : pkg + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(top);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        ActivityManager activityManager = app.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        for (String visible : new String[] {app.getPackageName(), pkg}) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    visible, 0, new String[] {visible});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
            processes.add(process);
        }
        shadowOf(activityManager).setTasks(List.of(task));
        shadowOf(activityManager).setProcesses(processes);
    }

    /** A foldable device, vertical inward-fold or not, showing its "small" or "large" screen. */
    private static void setScreen(String screen, boolean verticalInwardFold) {
        boolean small = "small".equals(screen);
        if (!small && !"large".equals(screen)) {
            throw new IllegalArgumentException("unknown screen: " + screen);
        }
        HwFoldScreenManagerEx.setDevice(true, verticalInwardFold, small ? DISPLAY_MODE_SMALL : DISPLAY_MODE_FULL);
        RuntimeEnvironment.setQualifiers(small ? SMALL_SCREEN : LARGE_SCREEN);
    }

    /** The device: its display's frames, its home app, its sensors, its weather app and assistant. */
    private static void installDevice() {
        // A frame comes at each vsync of the clock, as on a device, so that what the app does
        // frame by frame takes turns with the rest; vsyncs come only when settle steps them, or a
        // renderer that re-posts its frame callback every vsync would keep the main looper busy.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(FRAME_MILLIS));
        Context app = RuntimeEnvironment.getApplication();
        ComponentName home = new ComponentName(LAUNCHER, LAUNCHER + ".Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : SENSOR_TYPES) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        DeviceProviders.install();
    }

    private static void installTheme(File theme, File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<Path> old = Files.walk(dir.toPath())) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        if (theme == null) {
            return;
        }
        Path from = theme.toPath();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(from)) {
            walk.forEach(files::add);
        }
        for (Path file : files) {
            Path to = dir.toPath().resolve(from.relativize(file).toString());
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
                            number(video, "width", 1080), number(video, "height", 2400),
                            number(video, "keyframes", 1));
                }
            }
        }
    }

    private static int number(Properties video, String key, int def) {
        return Integer.parseInt(video.getProperty(key, String.valueOf(def)).trim());
    }
}
