/*
 * Builds per-user file paths under the themes data directory, checks that the wallpaper files an
 * applied theme needs are present, and writes wallpaper settings to the secure settings store.
 * Every path and every settings write is keyed by the user id from getCurrentUser, which is looked
 * up again on each call rather than cached. Video path selection first reads the AOD mode from
 * AodConfigurationUtils, then picks a light, dark or full-screen-AOD file, falling back to the
 * light file when the dark one is missing. The verify methods log each candidate file and call
 * BigDataReporter and CommonUtils.killProcess when a required file is absent.
 * saveSuperWallpaperConfiguration writes its integer keys at once but posts aod_style to a
 * background handler with a delay.
 */
package com.hihonor.wallpaper.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.util.Log;

import com.hihonor.android.provider.SettingsEx;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 路径管理类
 *
 */
public class WallpaperConfigurationUtils {
    public static final String GLTF_MODEL = "flower.gltf";

    public static final String GLTF_TEXTURE = "flower.ktx";

    private static final String TAG = "WCUtils";

    private static final String USER_OWNER = "0";
    private static final String EXTERNAL = "external";
    private static final String DIR_WALLPAPER = "/wallpaper/";
    private static final String VIDEO_LIVE_WALLPAPER = "video_live_wallpaper.mp4";
    private static final String DARK_VIDEO_LIVE_WALLPAPER = "dark_video_live_wallpaper.mp4";

    /**
     * Full-screen AOD video names are public, unlike the plain video names, and are appended to
     * the per-user wallpaper directory by the path helpers below.
     */
    public static final String VIDEO_LIVE_WALLPAPER_FULL_AOD = "video_live_wallpaper_fullAod.mp4";
    public static final String DARK_VIDEO_LIVE_WALLPAPER_FULL_AOD = "dark_video_live_wallpaper_fullAod.mp4";

    /**
     * Root of every path built here; the user id is appended directly, so user 10 gives
     * "/data/themes/10/" and the external variant gives "/data/themes/external10/" with no
     * separator between the prefix and the id.
     */
    private static final String DATA_FILE = "/data/themes/";
    private static final String CONFIG_FILE = "/livepaper_config.xml";
    private static final String TITLE_FILE = "/description.xml";

    /**
     * Delay in milliseconds passed to Handler.postDelayed when writing aod_style.
     */
    private static final int SAVE_AOD_STYLE_DELAY_TIME = 300;

    private WallpaperConfigurationUtils() {

    }

    /**
     * Maps each texture name to its absolute path in the current user's wallpaper directory, or to
     * "" when that file does not exist; null and empty entries are copied through unchanged, so
     * the result keeps the same size and index order as the input. For user 0 and "flower.ktx" the
     * candidate is "/data/themes/0/wallpaper/flower.ktx".
     */
    public static ArrayList<String> getTextures(ArrayList<String> fileList) {
        String dir = DATA_FILE + getCurrentUser() + DIR_WALLPAPER;
        ArrayList<String> res = new ArrayList<>();
        for (String file : fileList) {
            if (file != null && !file.isEmpty()) {
                // The existence check runs twice per entry, once for the result and once for the
                // log line.
                res.add(checkTexturePath(dir + file));
                Log.i(TAG, checkTexturePath(dir + file));
            } else {
                res.add(file);
            }
        }
        return res;
    }

    /**
     * Returns the input unchanged when the file exists and "" otherwise, so callers test for an
     * empty string instead of null.
     */
    public static String checkTexturePath(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return filePath;
        }
        return "";
    }

    /**
     * get paper path from DATA_FILE
     *
     * @return String
     */
    public static String getLivepaperConfigFilePath() {
        return DATA_FILE + getCurrentUser() + CONFIG_FILE;
    }

    /**
     * get outer paper path from DATA_FILE
     *
     * @return String
     */
    public static String getOuterLivepaperConfigFilePath() {
        // EXTERNAL is joined to the user id without a slash, giving for example
        // "/data/themes/external0/livepaper_config.xml".
        return DATA_FILE + EXTERNAL + getCurrentUser() + CONFIG_FILE;
    }

    /**
     * get video path from DATA_FILE
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @return String
     */
    public static String getVideoPathFromThemesDir(int uiMode, boolean darkThemeEnabled) {
        // The dark file is chosen only when both darkThemeEnabled is true and uiMode equals 1 and
        // the dark video exists on disk; every other combination yields the light video. For user
        // 0 in dark mode with no dark file, the result is
        // "/data/themes/0/wallpaper/video_live_wallpaper.mp4".
        StringBuilder theVideoPath = new StringBuilder(DATA_FILE + getCurrentUser() + DIR_WALLPAPER);
        if (darkThemeEnabled && uiMode == 1) {
            if (new File(getDarkVideoPath()).exists()) {
                theVideoPath.append(DARK_VIDEO_LIVE_WALLPAPER);
            } else {
                LogUtil.i(TAG, "dark video not existed");
                theVideoPath.append(VIDEO_LIVE_WALLPAPER);
            }
        } else {
            theVideoPath.append(VIDEO_LIVE_WALLPAPER);
        }
        LogUtil.i(TAG, "videoPath: " + theVideoPath);
        return theVideoPath.toString();
    }

    /**
     * get outer video path from DATA_FILE
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @return String
     */
    public static String getVideoPathFromOuterThemesDir(int uiMode, boolean darkThemeEnabled) {
        // Same selection as the inner directory variant, but the existence check and the returned
        // path both use the external0-style directory.
        StringBuilder theVideoPath = new StringBuilder(
                DATA_FILE + EXTERNAL + getCurrentUser() + DIR_WALLPAPER);
        if (darkThemeEnabled && uiMode == 1) {
            if (new File(getOuterDarkVideoPath()).exists()) {
                theVideoPath.append(DARK_VIDEO_LIVE_WALLPAPER);
            } else {
                LogUtil.i(TAG, "outer dark video not existed");
                theVideoPath.append(VIDEO_LIVE_WALLPAPER);
            }
        } else {
            theVideoPath.append(VIDEO_LIVE_WALLPAPER);
        }
        LogUtil.i(TAG, "outer videoPath: " + theVideoPath);
        return theVideoPath.toString();
    }

    /**
     * get super wallpaper video path from Themes
     *
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @param supportFullScreenAod 是否支持全屏AOD
     * @param currentKeyguardShowAodFull 是否处于全屏AOD状态
     * @return String
     */
    public static String getSuperPaperVideoPathFromThemesDir(int uiMode, boolean darkThemeEnabled,
                                                             boolean supportFullScreenAod,
                                                             boolean currentKeyguardShowAodFull) {
        String videoPath = "";
        String aodModeSupported = AodConfigurationUtils.fetchAodModeSupported();
        LogUtil.i(TAG, "get video path, aodModeSupported: " + aodModeSupported
                + ", supportFullScreenAod: " + supportFullScreenAod
                + ", isInFullScreenAod: " + currentKeyguardShowAodFull
                + ", supportDarkMode: " + darkThemeEnabled + ", currentUiMode: " + uiMode);
        // A null mode is handled like "local_only", exact matches are used for the single modes,
        // while the combined mode is matched with contains; any other string leaves videoPath as
        // "" and that empty string is returned.
        if (aodModeSupported == null || aodModeSupported.equals("local_only")) {
            videoPath = getLocalAodOnlySuperPaperVideoPath(uiMode, darkThemeEnabled);
        } else if (aodModeSupported.equals("global_only")) {
            videoPath = getGlobalAodOnlySuperPaperVideoPath(uiMode, darkThemeEnabled);
        } else if (aodModeSupported.contains("global_and_local")) {
            videoPath = getBothAodSupportedSuperPaperVideoPath(uiMode, darkThemeEnabled,
                    supportFullScreenAod, currentKeyguardShowAodFull);
        }
        LogUtil.i(TAG, "videoPath: " + videoPath);
        return videoPath;
    }

    /**
     * if local and global both are supported.get video path from theme that be applied
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @param supportFullScreenAod 是否支持全屏AOD
     * @param currentKeyguardShowAodFull 是否处于全屏AOD状态
     * @return String
     */
    private static String getBothAodSupportedSuperPaperVideoPath(int uiMode,
                                                                 boolean darkThemeEnabled,
                                                                 boolean supportFullScreenAod,
                                                                 boolean currentKeyguardShowAodFull) {
        // With both AOD kinds supported, full-screen AOD files are used only when the device
        // supports full-screen AOD and the keyguard is currently showing it; otherwise the
        // ordinary light or dark video is used.
        StringBuilder theVideoPath = new StringBuilder(DATA_FILE + getCurrentUser() + DIR_WALLPAPER);
        if (darkThemeEnabled && uiMode == 1) {
            // In dark mode on full-screen AOD the order tried is dark full-AOD file, then light
            // full-AOD file; if neither exists CommonUtils.killProcess is called and nothing is
            // appended, so should that call return, the result is just the directory path.
            if (supportFullScreenAod && currentKeyguardShowAodFull) {
                if (new File(getFullScreenAodDarkVideoPath()).exists()) {
                    theVideoPath.append(DARK_VIDEO_LIVE_WALLPAPER_FULL_AOD);
                } else {
                    LogUtil.i(TAG, "dark video of full screen aod not exists");
                    if (new File(getFullScreenAodLightVideoPath()).exists()) {
                        theVideoPath.append(VIDEO_LIVE_WALLPAPER_FULL_AOD);
                    } else {
                        LogUtil.e(TAG, "both dark and light video of full screen aod not exists");
                        CommonUtils.killProcess();
                    }
                }
            } else {
                if (new File(getDarkVideoPath()).exists()) {
                    theVideoPath.append(DARK_VIDEO_LIVE_WALLPAPER);
                } else {
                    LogUtil.i(TAG, "dark video not exists");
                    theVideoPath.append(VIDEO_LIVE_WALLPAPER);
                }
            }
        } else {
            LogUtil.i(TAG, "theme not support dark mode or current ui mode is light");
            // In light mode on full-screen AOD there is no dark fallback: only the light full-AOD
            // file is accepted, and its absence leads to CommonUtils.killProcess.
            if (supportFullScreenAod && currentKeyguardShowAodFull) {
                if (new File(getFullScreenAodLightVideoPath()).exists()) {
                    theVideoPath.append(VIDEO_LIVE_WALLPAPER_FULL_AOD);
                } else {
                    LogUtil.i(TAG, "light video of full screen aod not exists");
                    CommonUtils.killProcess();
                }
            } else {
                theVideoPath.append(VIDEO_LIVE_WALLPAPER);
            }
        }
        return theVideoPath.toString();
    }

    /**
     * if global is supported only.get video path from theme that be applied
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @return String
     */
    private static String getGlobalAodOnlySuperPaperVideoPath(int uiMode,
                                                              boolean darkThemeEnabled) {
        // Global-only mode always returns a full-screen AOD file name; in dark mode a missing dark
        // full-AOD file falls back to the light full-AOD name without checking that it exists.
        StringBuilder theVideoPath = new StringBuilder(DATA_FILE + getCurrentUser() + DIR_WALLPAPER);
        if (darkThemeEnabled && uiMode == 1) {
            if (new File(getFullScreenAodDarkVideoPath()).exists()) {
                theVideoPath.append(DARK_VIDEO_LIVE_WALLPAPER_FULL_AOD);
            } else {
                LogUtil.i(TAG, "full screen aod dark video not exists");
                theVideoPath.append(VIDEO_LIVE_WALLPAPER_FULL_AOD);
            }
        } else {
            theVideoPath.append(VIDEO_LIVE_WALLPAPER_FULL_AOD);
        }
        return theVideoPath.toString();
    }

    /**
     * if local is supported only.get video path from theme that be applied
     * @param uiMode 明暗模式（1 为暗色）
     * @param darkThemeEnabled 支持明暗模式
     * @return String
     */
    private static String getLocalAodOnlySuperPaperVideoPath(int uiMode,
                                                             boolean darkThemeEnabled) {
        // Local-only mode needs no AOD-specific files, so it reuses the ordinary theme video
        // selection.
        return getVideoPathFromThemesDir(uiMode, darkThemeEnabled);
    }

    /**
     * Passes 2 as the wallpaper type, the same value the one-argument selfKillWhenNeeded uses for
     * reporting.
     */
    public static void verifyWallpaperResources() {
        verifyWallpaperResources(2);
    }
    /**
     * verify Wallpaper Resources is exist or not
     *
     */
    public static void verifyWallpaperResources(int wallpaperType) {
        // Checks the light video, dark video and config file in that order; only the light video
        // and the config are treated as required by selfKillWhenNeeded, the dark video is only
        // logged. A SecurityException from any File query ends the loop early and is logged rather
        // than thrown.
        List<String> pathList = new ArrayList<>();
        pathList.add(getLightVideoPath());
        pathList.add(getDarkVideoPath());
        pathList.add(getLivePaperConfigPath());
        try {
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                // Logs existence and read, write and execute permissions for each path so missing
                // or unreadable theme files can be diagnosed from the log.
                LogUtil.i(TAG, "verifyWallpaperResources %s, %b, %b, %b, %b",
                        pathList.get(i),
                        file.exists(), file.canRead(), file.canWrite(), file.canExecute());
                selfKillWhenNeeded(file, wallpaperType);
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "verifyWallpaperResources exception ", e);
        }
    }

    /**
     * verify Super Wallpaper Resources
     *
     */
    public static void verifySuperWallpaperResources() {
        // Dispatches on the same AOD mode string as getSuperPaperVideoPathFromThemesDir, but here
        // a null mode and "local_only" both reach the plain verification; an unrecognised mode
        // checks nothing.
        String aodModeSupported = AodConfigurationUtils.fetchAodModeSupported();
        if (aodModeSupported == null) {
            verifyWallpaperResources();
        } else if (aodModeSupported.equals("local_only")) {
            verifyLocalAodSupportedOnlySuperWallpaperResources();
        } else if (aodModeSupported.equals("global_only")) {
            verifyGlobalAodSupportedOnlySuperWallpaperResources();
        } else if (aodModeSupported.contains("global_and_local")) {
            verifyBothAodSupportedSuperWallpaperResources();
        }
    }


    /**
     * verify Vertical In Fold Wallpaper Resources is exist or not
     *
     */
    public static void verifyVerticalInFoldWallpaperResources() {
        // Checks the external directory's files; selfKillWhenNeeded treats the external light
        // video and external config as required, and reports with wallpaper type 2.
        List<String> pathList = new ArrayList<>();
        pathList.add(getOuterLightVideoPath());
        pathList.add(getOuterDarkVideoPath());
        pathList.add(getOuterLivePaperConfigPath());
        try {
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                LogUtil.i(TAG, "verifyWallpaperResources %s, %b, %b, %b, %b",
                        pathList.get(i),
                        file.exists(), file.canRead(), file.canWrite(), file.canExecute());
                selfKillWhenNeeded(file);
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "verifyWallpaperResources exception ", e);
        }
    }

    /**
     * For the combined AOD mode the config, the ordinary light video and the full-screen-AOD light
     * video are required; both dark variants are optional because path selection falls back to
     * light files when they are missing.
     */
    private static void verifyBothAodSupportedSuperWallpaperResources() {
        List<String> pathList = new ArrayList<>();
        pathList.add(getLivePaperConfigPath());
        pathList.add(getLightVideoPath());
        pathList.add(getDarkVideoPath());
        pathList.add(getFullScreenAodLightVideoPath());
        pathList.add(getFullScreenAodDarkVideoPath());
        try {
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                LogUtil.i(TAG, "verifyWallpaperResources %s, %b, %b, %b, %b",
                        pathList.get(i),
                        file.exists(), file.canRead(), file.canWrite(), file.canExecute());
                // Required files are recognised by comparing File.getPath with freshly rebuilt
                // path strings, so each comparison calls getCurrentUser again through reflection.
                if ((file.getPath().equals(getLivePaperConfigPath())
                        || file.getPath().equals(getFullScreenAodLightVideoPath())
                        || file.getPath().equals(getLightVideoPath())) && !file.exists()) {
                    LogUtil.i(TAG, file.getPath() + "not exists");
                    // Reported under the fixed "SuperWallpaper" category rather than a category
                    // derived from a wallpaper type.
                    BigDataReporter.reportNoResourceError(file, "SuperWallpaper");
                    CommonUtils.killProcess();
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "verifyWallpaperResources exception ", e);
        }
    }

    /**
     * Global-only mode needs the config and the full-screen-AOD light video; the dark full-AOD
     * file is optional, matching the light fallback in getGlobalAodOnlySuperPaperVideoPath.
     */
    private static void verifyGlobalAodSupportedOnlySuperWallpaperResources() {
        List<String> pathList = new ArrayList<>();
        pathList.add(getLivePaperConfigPath());
        pathList.add(getFullScreenAodLightVideoPath());
        pathList.add(getFullScreenAodDarkVideoPath());
        try {
            for (int i = 0; i < pathList.size(); i++) {
                File file = new File(pathList.get(i));
                LogUtil.i(TAG, "verifyWallpaperResources %s, %b, %b, %b, %b",
                        pathList.get(i),
                        file.exists(), file.canRead(), file.canWrite(), file.canExecute());
                if ((file.getPath().equals(getLivePaperConfigPath())
                        || file.getPath().equals(getFullScreenAodLightVideoPath()))
                        && !file.exists()) {
                    LogUtil.i(TAG, file.getPath() + "not exists");
                    BigDataReporter.reportNoResourceError(file, "SuperWallpaper");
                    CommonUtils.killProcess();
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "verifyWallpaperResources exception ", e);
        }
    }

    private static void verifyLocalAodSupportedOnlySuperWallpaperResources() {
        verifyWallpaperResources();
    }

    private static void selfKillWhenNeeded(File file) {
        selfKillWhenNeeded(file, 2);
    }

    /**
     * Acts only when the file is missing and its path equals one of four required paths, the inner
     * or external light video or config; any other path, such as a dark video, is ignored even
     * when absent. wallpaperType is turned into a report category by
     * ConfigItem.getWallpaperCategory before CommonUtils.killProcess is called.
     */
    private static void selfKillWhenNeeded(File file, int wallpaperType) {
        if ((file.getPath().equals(getLightVideoPath())
                || file.getPath().equals(getLivePaperConfigPath())
                || file.getPath().equals(getOuterLightVideoPath())
                || file.getPath().equals(getOuterLivePaperConfigPath())) && !file.exists()) {
            LogUtil.i(TAG, file.getPath() + "not exists");
            BigDataReporter.reportNoResourceError(file, ConfigItem.getWallpaperCategory(wallpaperType));
            CommonUtils.killProcess();
        }
    }

    private static String getLightVideoPath() {
        return DATA_FILE + getCurrentUser() + DIR_WALLPAPER + VIDEO_LIVE_WALLPAPER;
    }

    private static String getDarkVideoPath() {
        return DATA_FILE + getCurrentUser() + DIR_WALLPAPER + DARK_VIDEO_LIVE_WALLPAPER;
    }

    /**
     * Builds the same path as getLivepaperConfigFilePath; the verify methods compare against this
     * one.
     */
    public static String getLivePaperConfigPath() {
        return DATA_FILE + getCurrentUser() + CONFIG_FILE;
    }

    private static String getOuterLightVideoPath() {
        return DATA_FILE + EXTERNAL + getCurrentUser() + DIR_WALLPAPER + VIDEO_LIVE_WALLPAPER;
    }

    private static String getOuterDarkVideoPath() {
        return DATA_FILE + EXTERNAL + getCurrentUser() + DIR_WALLPAPER + DARK_VIDEO_LIVE_WALLPAPER;
    }

    public static String getOuterLivePaperConfigPath() {
        return DATA_FILE + EXTERNAL + getCurrentUser() + CONFIG_FILE;
    }

    private static String getFullScreenAodLightVideoPath() {
        return DATA_FILE + getCurrentUser() + DIR_WALLPAPER + VIDEO_LIVE_WALLPAPER_FULL_AOD;
    }

    private static String getFullScreenAodDarkVideoPath() {
        return DATA_FILE + getCurrentUser() + DIR_WALLPAPER + DARK_VIDEO_LIVE_WALLPAPER_FULL_AOD;
    }

    /**
     * Returns the wallpaper directory with a trailing slash, for example
     * "/data/themes/0/wallpaper/", ready for a file name to be appended.
     */
    public static String getWallpaperPath() {
        return DATA_FILE + getCurrentUser() + DIR_WALLPAPER;
    }

    /**
     * save video wallpaper configuration to db
     *
     * @param supportBackgroundBlur 模糊效果
     * @param supportDarkMode 支持明暗模式
     *
     */
    public static void saveLiveWallpaperConfiguration(boolean supportBackgroundBlur,
                                                      boolean supportDarkMode) {
        // Booleans are stored as 1 or 0 under support_background_blur and support_dark_mode for
        // the current user.
        saveSupportBackgroundBlur(supportBackgroundBlur);
        saveSupportDarkMode(supportDarkMode);
        LogUtil.i(TAG, "saveLiveWallpaperConfiguration: %b, %b",
                supportBackgroundBlur, supportDarkMode);
    }

    /**
     * save dynamic type wallpaper configuration to db
     *
     * @param supportOffScreenAnimation 滤镜效果
     *
     */
    public static void saveDynamicWallpaperConfiguration(int
                                                                 supportOffScreenAnimation) {
        ContentResolver contentResolver = GlobalContext.getContext().getContentResolver();
        // Uses a key separate from the support_off_screen_animation key written by
        // saveSuperWallpaperConfiguration, so the dynamic and super wallpaper values do not
        // overwrite each other.
        SettingsEx.Secure.putIntForUser(contentResolver,
                "support_off_screen_animation_dynamic",
                supportOffScreenAnimation, getCurrentUser());
        LogUtil.i(TAG, "saveDynamicWallpaperConfiguration "
                + "supportOffScreenAnimation: " + supportOffScreenAnimation);
    }

    /**
     * save super wallpaper configuration to db
     *
     * @param lockToAodDuration 锁屏时间
     * @param launcherToAodDuration 解锁屏时间
     * @param aodStyle 动效类型
     * @param aodSupportTransitionAnimation 是否支持动效
     * @param supportOffScreenAnimation 滤镜效果
     * @param aodAnimationSegments 分段渲染配置
     * @param supportFullScreenAod 是否支持全屏AOD
     * @param superWallpaperScheme 超级壁纸方案
     *
     */
    public static void saveSuperWallpaperConfiguration(int lockToAodDuration, int launcherToAodDuration,
                                                       String aodStyle,
                                                       int aodSupportTransitionAnimation,
                                                       int supportOffScreenAnimation,
                                                       int aodAnimationSegments,
                                                       int supportFullScreenAod,
                                                       int superWallpaperScheme) {
        ContentResolver contentResolver = GlobalContext.getContext().getContentResolver();
        // The user id is read once and reused for all writes here, including the delayed aod_style
        // write, so every key in one call lands under the same user even if the current user
        // changes during the delay.
        int currentUser = getCurrentUser();
        SettingsEx.Secure.putIntForUser(contentResolver, "lock_to_aod_duration",
                lockToAodDuration, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "launcher_to_aod_duration",
                launcherToAodDuration, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "aod_support_transition_animation",
                aodSupportTransitionAnimation, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "support_off_screen_animation",
                supportOffScreenAnimation, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "aod_animation_segments",
                aodAnimationSegments, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "support_full_screen_aod",
                supportFullScreenAod, currentUser);
        SettingsEx.Secure.putIntForUser(contentResolver, "super_wallpaper_scheme",
                superWallpaperScheme, currentUser);
        // aod_style is written last and asynchronously, 300 ms after posting, while the integer
        // keys above are already written when this method returns.
        saveAodStyle(aodStyle, contentResolver, currentUser);
        // The readback task runs on the executor independently of the delayed aod_style post, so
        // the style it logs can be the value from before this call.
        verifySuperWallpaperConfiguration();
        LogUtil.i(TAG, "saveSuperWallpaperConfiguration: "
                + lockToAodDuration + ", "
                + launcherToAodDuration + ", "
                + aodStyle + ", "
                + aodSupportTransitionAnimation + ", "
                + supportOffScreenAnimation + ", "
                + aodAnimationSegments + ", "
                + supportFullScreenAod + ", "
                + superWallpaperScheme);
    }

    /**
     * Save aod style to Settings Db after a short delay on the background handler
     */
    private static void saveAodStyle(String aodStyle, ContentResolver contentResolver,
                                    int currentUser) {
        LogUtil.i(TAG, "saveAodStyle to Settings Db: " + aodStyle);
        // The lambda captures the resolver and user passed in, not the user current when it runs.
        GlobalContext.getBackgroundHandler().postDelayed(()
                -> SettingsEx.Secure.putStringForUser(contentResolver,
                "aod_style", aodStyle, currentUser), SAVE_AOD_STYLE_DELAY_TIME);
    }

    /**
     * Clear the aod style in Settings Db
     */
    public static void resetToSaveAodStyle() {
        // Writes null to aod_style at once; if saveAodStyle was posted less than 300 ms earlier,
        // its delayed write lands afterwards and replaces this null.
        LogUtil.i(TAG, "reset to save aod style");
        ContentResolver contentResolver = GlobalContext.getContext().getContentResolver();
        int currentUser = getCurrentUser();
        SettingsEx.Secure.putStringForUser(contentResolver,
                "aod_style", null, currentUser);
    }

    private static void verifySuperWallpaperConfiguration() {
        // Only reads and logs aod_style and wallpaper_using_configuration for the current user; it
        // writes nothing and acts on neither value.
        GlobalContext.getExecutorService().execute(()-> {
            ContentResolver contentResolver = GlobalContext.getContext().getContentResolver();
            String currentAodStyle = SettingsEx.Secure
                    .getStringForUser(contentResolver, "aod_style", getCurrentUser());
            int wallpaperConfiguration = SettingsEx.Secure
                    .getIntForUser(contentResolver,
                            "wallpaper_using_configuration", 0, getCurrentUser());
            LogUtil.i(TAG, "aod style :%s, using configuration: %d", currentAodStyle, wallpaperConfiguration);
        });
    }

    /**
     * save wallpaper using configuration to db
     */
    public static void saveWallpaperUsingConfiguration() {
        // Marks the current user's wallpaper_using_configuration as 1;
        // verifySuperWallpaperConfiguration reads it with a default of 0 when unset.
        putIntForUser("wallpaper_using_configuration", 1);
    }

    private static void saveSupportBackgroundBlur(boolean supportBackgroundBlur) {
        if (supportBackgroundBlur) {
            putIntForUser("support_background_blur", 1);
        } else {
            putIntForUser("support_background_blur", 0);
        }
    }

    private static void saveSupportDarkMode(boolean supportDarkMode) {
        if (supportDarkMode) {
            putIntForUser("support_dark_mode", 1);
        } else {
            putIntForUser("support_dark_mode", 0);
        }
    }

    /**
     * Shared helper for single integer writes; it resolves the user at the moment of each call,
     * unlike saveSuperWallpaperConfiguration, which resolves it once.
     */
    private static void putIntForUser(String key, int val) {
        SettingsEx.Secure.putIntForUser(GlobalContext.getContext().getContentResolver(),
                key, val, getCurrentUser());
    }

    /**
     * Invokes the static ActivityManager.getCurrentUser by reflection with a null receiver and
     * falls back to user 0 when the lookup or the call throws one of the caught exceptions, so
     * paths then point at the "/data/themes/0/" tree.
     */
    private static int getCurrentUser() {
        int currentUser = 0;
        try {
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            if (method != null) {
                currentUser = (int) method.invoke(null);
            }
        } catch (NoSuchMethodException err) {
            LogUtil.e(TAG, "No such Method err", err);
        } catch (IllegalAccessException err) {
            LogUtil.e(TAG, "illegal param err,", err);
        } catch (InvocationTargetException err) {
            LogUtil.e(TAG, "invocation err,", err);
        }
        return currentUser;
    }
    /**
     * Description file path for the current user, for example "/data/themes/0/description.xml".
     */
    public static String getTitleConfigFilePath() {
        return DATA_FILE + getCurrentUser() + TITLE_FILE;
    }

    /**
     * External variant, for example "/data/themes/external0/description.xml", again with no slash
     * between the prefix and the user id.
     */
    public static String getOuterTitleConfigFilePath() {
        return DATA_FILE + EXTERNAL + getCurrentUser() + TITLE_FILE;
    }
}
