package com.hihonor.wallpaper.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.android.iawareperf.UniPerfEx;
import com.hihonor.android.os.PowerManagerEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.provider.SettingsEx;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Stateless static helpers for the wallpaper process. The only mutable field is curEnableRT, which
 * remembers the last requested thread-priority state.
 */
public class CommonUtils {
    /**
     * Wake power button reason.
     */
    public static final int WAKE_REASON_POWER_BUTTON = 1;

    /**
     * Unknown reason.
     */
    public static final int WAKE_REASON_UNKNOWN = 0;

    /**
     * Wake gesture reason.
     */
    public static final int WAKE_REASON_GESTURE = 4;

    /**
     * Wake tap gesture reason.
     */
    public static final int WAKE_REASON_TAP = 15;

    /**
     * Wake finger print reason.
     */
    public static final int WAKE_REASON_FINGER_PRINT = 101;

    /**
     * Wake pickup reason.
     */
    public static final int WAKE_REASON_PICKUP = 102;

    /**
     * Wake magnetic reason.
     */
    public static final int WAKE_REASON_MAGNETIC = 103;

    /**
     * KILL_NINE string.
     */
    public static final String KILL_NINE = "kill -9 ";

    /**
     * UniPerfEvent wallpaper animation mode.
     */
    public static final int UNIPERF_EVENT_WALLPAPER_ANIMATION = 13125;

    /**
     * Open stats.
     */
    public static final int UNIPERF_EVENT_ON = 0;

    /**
     * Close stats.
     */
    public static final int UNIPERF_EVENT_OFF = -1;

    /**
     * Settings.Secure key. getIsStartByUser reads it per current user and setIsStartByUser writes
     * it the same way.
     */
    private static final String WALLPAPER_IS_START_BY_USER = "wallpaper_is_start_by_user";

    /**
     * Sent as the package name with every UniPerf event, whatever the caller.
     */
    private static final String PACKAGE_NAME = "com.hihonor.livewallpaper.paradise";

    private static final String TAG = "CommonUtils";

    private static final String AOD_SWITCH = "aod_switch";

    private static final int RT_PRIORITY = 1;

    private static final int RT_POLICY = 1;

    private static final int SCHED_OTHER = 0;

    /**
     * Restoring uses policy 0 with priority 0, the same value as SCHED_OTHER.
     */
    private static final int RECOVER_PRIORITY = SCHED_OTHER;

    private static final int DEFAULT_FRAME_RATE = 60;

    /**
     * Returned by getLooperTid on any reflection failure. Cast to int it stays -1.
     */
    private static final long INVALID_TID = -1L;

    // Aspect ratio above which the screen counts as small
    private static final float SMALL_SCREEN_THRESHOLD = 1.33333f;

    private static final String DEMORES_ASSETDIRNAME = "demo";

    private static final String EMPTY_STRING = "";

    private static final String HW_VENDOR = "msc.sys.vendor";

    private static final String HW_COUNTRY = "msc.sys.country";

    /**
     * Returned by getModelIdx when the current user has no stored value.
     */
    private static final int DEFAULT_IDX = -1;

    private static final String MODEL_IDX_KEY = "interactive_wallpaper_pool_buoy_idx";

    /**
     * Read as an int with default 0, so a missing property never counts as beta. Only 3 or 5 does.
     */
    private static final String BETA_VERSION_PROP = "ro.logsystem.usertype";
    private static final int BETA_VERSION = 3;
    private static final int OVERSEA_BETA_VERSION = 5;
    /**
     * Is primary user or not.
     */
    public static boolean isPrimaryUser() {
        // Primary here means the system user. A null UserManager is reported as not primary.
        UserManager userManager = (UserManager) GlobalContext.getContext().getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            Log.i("CommonUtils", "UserManager is null");
            return false;
        } else {
            boolean isPrimaryUser = userManager.isSystemUser();
            Log.i("CommonUtils", "is system user :" + isPrimaryUser);
            return isPrimaryUser;
        }
    }

    /**
     * Static default is false, so a first call to promoteThreadsPriority(false) returns without
     * touching any thread.
     */
    private static boolean curEnableRT;

    private CommonUtils() {
    }

    /**
     * Whether launcherApp is the top-level app.
     *
     * @param context top activity
     * @return result
     */
    public static boolean isLauncherTop(Context context) {
        // A null context yields false rather than an exception.
        if (context == null) {
            return false;
        }
        String launcherName = getLauncherPackageName(context);
        Log.e(TAG, "launchername: " + launcherName);
        if (launcherName != null && !launcherName.isEmpty()) {
            return isAppInTop(context, launcherName);
        }
        return false;
    }

    /**
     * Judge if the keyguard is locked.
     *
     * @param context context
     * @return if keyguardLocked, return true; otherwise, return false
     */
    public static boolean isKeyguardLocked(Context context) {
        // The context must be non-null. A missing KeyguardManager is reported as unlocked.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = false;
        if (km != null && km.isKeyguardLocked()) {
            isLocked = true;
        }
        LogUtil.i(TAG, "isKeyguardLocked %b", isLocked);
        return isLocked;
    }

    /**
     * Promote thread priority.
     *
     * @param enableRT Param
     */
    public static void promoteThreadsPriority(boolean enableRT) {
        // Skips repeated requests for the state already applied, so the reflective scheduler calls
        // run only on a change.
        if (curEnableRT == enableRT) {
            return;
        }
        // The state is recorded before the calls. setThreadScheduler swallows every failure, so a
        // failed change is not retried by a later call with the same flag.
        curEnableRT = enableRT;
        int uiTid = GlobalContext.getUITid();
        int bgTid = GlobalContext.getWallpaperBackgroundTid();
        LogUtil.i(TAG, "tid: %d %d", uiTid, bgTid);
        if (enableRT) {
            setThreadScheduler(uiTid, RT_POLICY, RT_PRIORITY);
            setThreadScheduler(bgTid, RT_POLICY, RT_PRIORITY);
        } else {
            setThreadScheduler(uiTid, SCHED_OTHER, RECOVER_PRIORITY);
            setThreadScheduler(bgTid, SCHED_OTHER, RECOVER_PRIORITY);
        }
    }

    /**
     * Goes through reflection so the app still runs where the extension class is absent. Every
     * failure is logged and dropped, and the caller gets no signal.
     */
    private static void setThreadScheduler(int tid, int policy, int priority) {
        try {
            Class<?> clz = Class.forName("com.hihonor.android.app.ActivityManagerEx");

            Class<?>[] paramsType = new Class<?>[]{int.class, int.class, int.class};
            Method methodHnExt = clz.getMethod("setThreadScheduler", paramsType);
            // Static method, so the receiver is null. Argument order is tid, policy, priority.
            methodHnExt.invoke(null, tid, policy, priority);
            LogUtil.i(TAG, "setThreadScheduler tid %d, %d", tid, priority);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException in setThreadScheduler");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException in setThreadScheduler");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException in setThreadScheduler");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException in setThreadScheduler");
        } catch (Exception e) {
            Log.w(TAG, "setThreadScheduler Exception");
        }
    }

    /**
     * Send unperf event.
     *
     * @param idx The unique idx.
     * @param arg Sent by value.
     */
    public static void sendUniPerfEvent(int idx, int arg) {
        LogUtil.i(TAG, "sendUniPerfEvent %d %d", idx, arg);
        // The single int argument is wrapped in a one-element array.
        UniPerfEx.getInstance().uniPerfEvent(idx, PACKAGE_NAME, new int[] {arg});
    }

    /**
     * Get the physical width.
     *
     * @param context context
     * @return physical width
     */
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display size. isFoldedState uses getMetrics instead,
        // which can be smaller.
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Get the physical height.
     *
     * @param context context
     * @return physical height
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Judge if device is in fold state.
     *
     * @param context context
     * @return true is fold, false is not fold
     */
    public static boolean isFoldedState(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Uses getMetrics, not getRealMetrics, so the ratio is taken from the app-visible area.
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        boolean isSmallScreen = isSmallScreen(width, height);
        LogUtil.i(TAG, "isFoldedState %b %d %d", isSmallScreen, width, height);
        return isSmallScreen;
    }

    /**
     * Judge if launcherApp is visible.
     *
     * @param context top activity
     * @return result
     */
    public static boolean isLauncherVisible(Context context) {
        String launcherName = getLauncherPackageName(context);
        Log.e(TAG, "launchername: " + launcherName);
        if (launcherName == null) {
            return false;
        }
        try {
            List<String> visiblePackages = ActivityManagerEx.getVisiblePackages();
            LogUtil.i(TAG, "visiblePackages " + visiblePackages);
            return visiblePackages.contains(launcherName);
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "isLauncherVisible fail " + launcherName);
            return false;
        }
    }

    /**
     * Get looper tid.
     *
     * @param mediaCodec mediaCodec
     * @return looper tid.
     */
    public static long getLooperTid(final MediaCodec mediaCodec) {
        try {
            Class<?> clz = Class.forName("com.hihonor.android.media.MediaCodecExt");

            Class<?>[] paramsType = new Class<?>[]{MediaCodec.class};
            Method methodHnExt = clz.getMethod("getLooperTid", paramsType);
            // The reflective result must be a Long to unbox. Any of the caught exceptions falls
            // through to INVALID_TID.
            long hnExtLooperTid = (long) methodHnExt.invoke(null, mediaCodec);
            LogUtil.i(TAG, "getLooperTid: %d", hnExtLooperTid);
            return hnExtLooperTid;
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, "ClassNotFoundException in getLooperTid");
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "IllegalAccessException in getLooperTid");
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "NoSuchMethodException in getLooperTid");
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "InvocationTargetException in getLooperTid");
        }
        return INVALID_TID;
    }

    /**
     * Promote thread priority.
     *
     * @param mediaCodec mediaCodec
     * @param enableRT Param
     */
    public static void promoteMediaCodecThreadsPriority(MediaCodec mediaCodec, boolean enableRT) {
        // On lookup failure this is -1, and it is still passed to setThreadScheduler. Unlike
        // promoteThreadsPriority, no state check is made, so every call reapplies.
        int mediaCodecTid = (int) getLooperTid(mediaCodec);
        LogUtil.i(TAG, "mediaCodec tid: %d", mediaCodecTid);
        if (enableRT) {
            setThreadScheduler(mediaCodecTid, RT_POLICY, RT_PRIORITY);
        } else {
            setThreadScheduler(mediaCodecTid, SCHED_OTHER, RECOVER_PRIORITY);
        }
    }

    private static boolean isAppInTop(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }

        String topPackageName;

        try {
            // The Bundle is expected to carry the top ActivityInfo under the key "activityInfo". A
            // missing entry compares as "".
            Bundle activityInfo = ActivityManagerEx.getTopActivity();

            if (activityInfo == null) {
                return false;
            }

            ActivityInfo info = activityInfo.getParcelable("activityInfo");
            topPackageName = info == null ? "" : info.packageName;
            Log.i(TAG, "isAppInTop query result " + topPackageName + " " + info);
            return packageName.equals(topPackageName);
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "isAppInTop query fail " + packageName);
            return false;
        }
    }

    private static String getLauncherPackageName(Context context) {
        // Resolves the default handler for MAIN + HOME, which is the current launcher.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        if (context == null || context.getPackageManager() == null) {
            return EMPTY_STRING;
        }

        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);

        if (res.activityInfo == null) {
            return EMPTY_STRING;
        }
        // When no default home is chosen, resolution lands on the system chooser in package
        // "android", which is not a launcher.
        if ("android".equals(res.activityInfo.packageName)) {
            return EMPTY_STRING;
        } else {
            return res.activityInfo.packageName;
        }
    }

    /**
     * kill self process.
     */
    public static void killProcess() {
        LogUtil.i(TAG, "killProcess.");
        // Command is "kill -9 <own pid>", e.g. pid 1234 gives "kill -9 1234".
        final String cmdKillSelf = KILL_NINE + android.os.Process.myPid();
        Process exec;
        try {
            // If the signal lands, this process ends, and the lines after exec may never run. An
            // IOException from exec is only logged.
            exec = Runtime.getRuntime().exec(cmdKillSelf);
            if (exec == null) {
                return;
            }
            exec.destroy();
        } catch (IOException e) {
            Log.e(TAG, "killProcess failed " + e.getMessage());
        }
    }

    /**
     * Judge if the screen is small screen.
     *
     * @param width screen width
     * @param height screen height
     * @return true if screen is small screen
     */
    public static boolean isSmallScreen(int width, int height) {
        // On vertical inward fold devices the dimensions are ignored and the fold manager's
        // display mode decides.
        if (isVerticalInwardFoldDevice()) {
            return isSmallScreen();
        }
        // Orientation-independent, because max/min is used. Float division means a zero side with
        // a non-zero other gives Infinity (small), and both zero gives NaN (not small).
        float ratio = (float) Math.max(width, height) / (float) Math.min(width, height);

        return ratio > SMALL_SCREEN_THRESHOLD;
    }

    /**
     * Judge if the screen is small screen.
     *
     * @return true if screen is small screen
     */
    public static boolean isSmallScreen() {
        return HwFoldScreenManagerEx.getDisplayMode() == 2;
    }

    /**
     * Get Display Id of Default Screen.
     *
     * @param context context
     * @return displayId
     */
    public static int getDefaultDisplay(Context context) {
        int displayId = -1;
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays();
        // Keeps the id of the last display in the array. An empty array leaves -1.
        for (Display display : displays) {
            displayId = display.getDisplayId();
        }
        return displayId;
    }

    /**
     * is Recording or not.
     * @param mContext Global context
     * @return true or false
     */
    public static boolean isRecording(Context mContext) {
        Log.i(TAG, "isRecording start:");
        boolean isRecord = false;
        int displayId = getDefaultDisplay(mContext);
        // True only while the "padCast" mirror cast is active and its virtual display id equals
        // displayId.
        if (ActivityManagerEx.isMirrorCast("padCast") && ActivityManagerEx.getVirtualDisplayId("padCast") == displayId) {
            isRecord = true;
        }
        Log.i(TAG, "displayId :" + displayId + " isRecording:" + isRecord);
        return isRecord;
    }

    /**
     * Check the device is support vertical infold ot not.
     *
     * @return true if the device is a vertical inward fold device
     */
    public static boolean isVerticalInwardFoldDevice() {
        Boolean isVerticalInwardFoldDevice = false;
        try {
            // Looked up by reflection so devices without the class fall back to false.
            Class<?> cls = Class.forName("com.hihonor.android.fsm.HwFoldScreenManagerEx");
            Method method = cls.getDeclaredMethod("isVerticalInwardFoldDevice");
            isVerticalInwardFoldDevice = (Boolean) method.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke isVerticalInwardFoldDevice() ", e);
        }
        return isVerticalInwardFoldDevice;
    }

    /**
     * Judge wallpaper is day mode or night mode.
     *
     * @return 0 is day mode, 1 is night mode
     */
    public static int getWallPaperUiMode() {
        return isNightMode() ? 1 : 0;
    }

    /**
     * Check the wallpaper is night mode.
     *
     * @return true is night mode, false is not
     */
    public static boolean isNightMode() {
        // Per current user. A missing value defaults to 0, which is not night.
        int isDayNight = SettingsEx.System.getIntForUser(GlobalContext.getContext().getContentResolver(),
                "global_current_uimode", 0, ActivityManagerEx.getCurrentUser());
        LogUtil.i(TAG, "systemUiMode = " + isDayNight);
        int nightMode = Configuration.UI_MODE_NIGHT_YES;
        // Only the night bits count. Example: 0x21 (UI_MODE_NIGHT_YES 0x20 | UI_MODE_TYPE_NORMAL
        // 0x01) masked with 0x30 is 0x20, so night.
        return  (isDayNight & Configuration.UI_MODE_NIGHT_MASK) == nightMode;
    }

    /**
     * abs(value1-value2) <= 1.
     *
     * @param value1 local value.
     * @param value2 true value.
     * @return abs(value1-value2) <= 1.
     */
    public static boolean absValueSmallerOne(long value1, long value2) {
        // Symmetric in both arguments. Example: (10, 11) or (11, 10) gives true, and (10, 12)
        // gives false.
        long diff = value1 - value2;
        return Math.abs(diff) <= 1;
    }

    /**
     * isBeta
     * @return true if the ro prop value is 3 or 5
     */
    public static boolean isBeta() {
        int majorVersion = SystemPropertiesEx.getInt(BETA_VERSION_PROP, 0);
        if (majorVersion == BETA_VERSION || majorVersion == OVERSEA_BETA_VERSION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * getModelIdx
     * @return get value from settings
     */
    public static int getModelIdx() {
        // Per current user. It returns DEFAULT_IDX (-1) when never set.
        return SettingsEx.Secure.getIntForUser(GlobalContext.getContext().getContentResolver(), MODEL_IDX_KEY,
                DEFAULT_IDX, ActivityManagerEx.getCurrentUser());
    }

    /**
     * setModelIdx
     * @param modelIdx set value to settings
     */
    public static void setModelIdx(int modelIdx) {
        SettingsEx.Secure.putIntForUser(GlobalContext.getContext().getContentResolver(), MODEL_IDX_KEY, modelIdx,
                ActivityManagerEx.getCurrentUser());
    }

    /**
     * Get the value of "wallpaper_is_start_by_user" in settings provider.
     *
     * @return value
     */
    public static int getIsStartByUser() {
        // Returns -1 when the key was never written for the current user.
        return SettingsEx.Secure.getIntForUser(GlobalContext.getContext().getContentResolver(),
                WALLPAPER_IS_START_BY_USER, -1, ActivityManagerEx.getCurrentUser());
    }

    /**
     * Put the value of "wallpaper_is_start_by_user" in settings provider.
     *
     * @param isStartByUser value
     */
    public static void setIsStartByUser(int isStartByUser) {
        SettingsEx.Secure.putIntForUser(GlobalContext.getContext().getContentResolver(), WALLPAPER_IS_START_BY_USER,
                isStartByUser, ActivityManagerEx.getCurrentUser());
    }

    /**
     * Get the value of "aod_switch" in settings provider.
     *
     * @return value
     */
    public static int getAodSwitch() {
        // Returns -1 when the key is absent for the current user.
        return SettingsEx.Secure.getIntForUser(GlobalContext.getContext().getContentResolver(), AOD_SWITCH,
                -1, ActivityManagerEx.getCurrentUser());
    }

    /**
     * is demoversion.
     *
     * @return if demoversion, return true; otherwise, return false
     */
    public static boolean isDemoVersion() {
        LogUtil.i(TAG, "enter isDemoVersion");
        String vendor = SystemPropertiesEx.get(HW_VENDOR, EMPTY_STRING);
        String country = SystemPropertiesEx.get(HW_COUNTRY, EMPTY_STRING);
        LogUtil.i(TAG, "vendor:" + vendor + ",country:" + country);
        // Case-insensitive, so "DEMO" or "Demo" in either property is enough. Missing properties
        // default to "" and never match.
        boolean isDemoVendor = DEMORES_ASSETDIRNAME.equalsIgnoreCase(vendor);
        boolean isDemoCountry = DEMORES_ASSETDIRNAME.equalsIgnoreCase(country);
        return isDemoVendor || isDemoCountry;
    }

    /**
     * Get frame rate from the media file with the specified path.
     *
     * @param path the path of media file.
     * @return frame rate if succeed, return 60 (default) if failed.
     */
    public static int getFrameRate(String path) {
        // Returns before the extractor is created, so no release is needed on this path.
        if (!new File(path).exists()) {
            LogUtil.i(TAG, "getFrameRate file not exist, path = %s", path);
            return DEFAULT_FRAME_RATE;
        }
        MediaExtractor extractor = new MediaExtractor();
        int frameRate = DEFAULT_FRAME_RATE;
        try {
            extractor.setDataSource(path);
            int numTracks = extractor.getTrackCount();
            // No early exit. The last video track that carries KEY_FRAME_RATE decides the result.
            for (int i = 0; i < numTracks; ++i) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    // Tracks without the key leave the previous value, ending at 60 if none has
                    // it.
                    if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                        frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "getFrameRate IOException");
        } finally {
            // Released on every path, including after an IOException from setDataSource.
            extractor.release();
        }
        LogUtil.i(TAG, "getFrameRate: %d", frameRate);
        return frameRate;
    }

    /**
     * Keep screen on.
     */
    public static void keepScreenOn() {
        Object object = GlobalContext.getContext().getSystemService(Context.POWER_SERVICE);
        // The instanceof check also covers a null service.
        if (object instanceof PowerManager) {
            PowerManager powerManager = (PowerManager) object;
            // Reports user activity at the current uptime, which resets the screen-off timeout.
            // Flags are 0.
            PowerManagerEx.userActivity(
                    powerManager,
                    SystemClock.uptimeMillis(),
                    PowerManagerEx.getUserActivityEventOther(),
                    0);
        }
    }

    /**
     * Judge if the point is in same area.
     *
     * @param pointF1 first point
     * @param pointF2 second point
     * @return true is same area, false is not
     */
    public static boolean isInSameArea(PointF pointF1, PointF pointF2) {
        // Compared as a fraction of height. y exactly 0.5 falls in the same group as values below
        // it. Example: y 0.2 and 0.7 gives false, and y 0.6 and 0.9 gives true.
        final double splitRatio = 0.5;
        boolean isUpperSide = pointF1.y > splitRatio;

        return isUpperSide == (pointF2.y > splitRatio);
    }
}
