/*
 * Base wallpaper service that, on creation, verifies wallpaper resources, saves the wallpaper
 * configuration, reads the current UI and AOD modes, raises the thread priority and then listens
 * to five system settings. A single content observer, running on the shared background handler,
 * maps each settings change to one subclass hook: UI mode, simple mode, power state, full-screen
 * AOD and the AOD switch. The UI mode is cached in a field that fetchWallpaperUiMode refreshes.
 * Observers are registered in onCreate and removed in onDestroy, so settings changes reach the
 * hooks only between those two calls.
 */
package com.hihonor.wallpaper.base;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.provider.SettingsEx;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * base listener that deal update and change of some system values.
 */
public abstract class HnCustomizedWallpaperService extends WallpaperService {
    private static final String TAG = "HCWService";

    private static final String AOD_SWITCH = "aod_switch";

    private static final String ENABLE_FULL_SCREEN_AOD = "enable_full_screen_AOD";

    // global_current_uimode values that can be applied to getIntForUser -> 0x21 OR 0x11
    private static final String GLOBAL_CURRENT_UIMODE = "global_current_uimode";

    private static final String NEW_SIMPLE_MODE = "new_simple_mode";

    private static final String POWER_STATE = "power_on_off_flag";

    /**
     * Only these two power values reach onPowerStateChanged; any other stored value is logged and
     * ignored.
     */
    private static final int POWER_GOTO_SLEEP = 1;

    private static final int POWER_WAKING_UP = 0;

    /**
     * Returned by fetchPowerState when the setting has never been written.
     */
    private static final int INVALID_POWER_STATE = -1;

    private static final Uri SIMPLE_MODE_URI = Settings.System.getUriFor(NEW_SIMPLE_MODE);

    private static final Uri GLOBAL_CURRENT_UIMODE_URI = Settings.System.getUriFor(
            GLOBAL_CURRENT_UIMODE);

    private static final Uri POWER_STATE_URI = Settings.System.getUriFor(POWER_STATE);

    /**
     * The two AOD keys live in the secure settings table, unlike the other three keys, which are
     * system settings; observing the wrong table would never fire.
     */
    private static final Uri ENABLE_FULL_SCREEN_AOD_URI =
            Settings.Secure.getUriFor(ENABLE_FULL_SCREEN_AOD);

    private static final Uri AOD_SWITCH_URI = Settings.Secure.getUriFor(AOD_SWITCH);

    // 线程优先级
    private static final int THREAD_PRIORITY = -20;

    // wallpaper category: 0 as default value of none category
    private static final int DEFAULT_WALLPAPER_CATEGORY = 0;

    // current wallpaper ui mode to decide background resource, default is light mode
    private int currentWallpaperUiMode = WallpaperConstants.UI_MODE_LIGHT;

    // current wallpaper category
    private int mWallpaperCategory = DEFAULT_WALLPAPER_CATEGORY;

    @Override
    public void onCreate() {
        super.onCreate();
        if (needVerifyWallpaperResources()) {
            // The category branch is taken only if setWallpaperType ran before this method, for
            // example in a subclass onCreate before it calls super; otherwise the category is
            // still 0 and every resource is checked.
            if (mWallpaperCategory != DEFAULT_WALLPAPER_CATEGORY) {
                verifyWallpaperResources(mWallpaperCategory);
            } else {
                verifyWallpaperResources();
            }
        }
        // 默认保存WallpaperConfiguration
        WallpaperConfigurationUtils.saveWallpaperUsingConfiguration();
        // The UI mode is read before the observers are registered, so the cached field holds a
        // real value by the time the first change callback can arrive.
        initWallpaperUiMode();
        initAodMode();
        registerAllObserver();
        // Applies -20, the most favorable Linux nice value, to the thread running onCreate.
        Process.setThreadPriority(THREAD_PRIORITY);
        GlobalContext.initRtId();
    }

    /**
     * 进行资源检查和移动
     */
    protected void verifyWallpaperResources() {
        WallpaperConfigurationUtils.verifyWallpaperResources();
    }

    /**
     * 进行某一类资源检查和移动
     *
     * @param category category
     */
    protected void verifyWallpaperResources(int category) {
        WallpaperConfigurationUtils.verifyWallpaperResources(category);
    }

    /**
     * init aod mode
     */
    private void initAodMode() {
        // init aod mode in onCreate, if aod mode changed when engine is alive, settings uri will
        // call aod mode callback
        LogUtil.i(TAG, "initAodMode");
        AodConfigurationUtils.fetchAodMode();
    }

    /**
     * 获取壁纸UI
     *
     * @return int值参数
     */
    public int fetchWallpaperUiMode() {
        LogUtil.i(TAG, "before %d", currentWallpaperUiMode);
        // The mode is dark when the night bits of the stored UI mode say night, and light
        // otherwise, including when the setting is absent.
        currentWallpaperUiMode = isNightMode() ? WallpaperConstants.UI_MODE_DARK : WallpaperConstants.UI_MODE_LIGHT;
        LogUtil.i(TAG, "after %d", currentWallpaperUiMode);

        return currentWallpaperUiMode;
    }

    /**
     * 是否是系统用户
     *
     * @return true 系统用户
     */
    public boolean isSystemUser() {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            LogUtil.i(TAG, "UserManager is null");
            // Without a UserManager there is no way to tell, so false is returned rather than an
            // error.
            return false;
        }

        boolean mIsSystemUser = userManager.isSystemUser();
        LogUtil.i(TAG, "is system user : %b", mIsSystemUser);
        return mIsSystemUser;
    }

    private void initWallpaperUiMode() {
        LogUtil.i(TAG, "initWallpaperUiMode");
        fetchWallpaperUiMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterAllObserver();
    }

    /**
     * Runs on the background handler, so every hook below is called off the main thread; a change
     * may be reported for any of the five URIs, and each branch matches at most one.
     */
    private final ContentObserver dbObserver =
            new ContentObserver(GlobalContext.getBackgroundHandler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange);
                    if (GLOBAL_CURRENT_UIMODE_URI.equals(uri)) {
                        // fetchWallpaperUiMode already stores the value in the field; the result
                        // is also passed to onUiModeChanged.
                        currentWallpaperUiMode = fetchWallpaperUiMode();
                        onUiModeChanged(currentWallpaperUiMode);
                        LogUtil.i(TAG, "receive UI mode change: " + currentWallpaperUiMode);
                        return;
                    }
                    if (SIMPLE_MODE_URI.equals(uri)) {
                        boolean isInSimpleMode = isInSimpleMode();
                        onSimpleModeChanged(isInSimpleMode);
                        LogUtil.i(TAG, "receive Simple mode change: " + isInSimpleMode);
                    }
                    if (POWER_STATE_URI.equals(uri)) {
                        int powerState = fetchPowerState();
                        // For example, a stored 1 calls onPowerStateChanged(true) and a stored 0
                        // calls it with false; -1 from a missing setting skips the hook.
                        if (powerState == POWER_WAKING_UP || powerState == POWER_GOTO_SLEEP) {
                            // 不是开机或熄屏信号则不会重复触发
                            boolean isPowerStateClosed = powerState == POWER_GOTO_SLEEP;
                            onPowerStateChanged(isPowerStateClosed);
                        }
                        LogUtil.i(TAG, "receive power go to sleep change: " + powerState);
                    }
                    if (ENABLE_FULL_SCREEN_AOD_URI.equals(uri)) {
                        boolean isFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
                        LogUtil.i(TAG, "receive aod mode change, isFullScreenAod: "
                                + isFullScreenAod);
                        onAodModeChanged(isFullScreenAod);
                    }
                    if (AOD_SWITCH_URI.equals(uri)) {
                        // The raw integer from the AOD switch is forwarded unchanged; onAodSwitch
                        // does nothing unless a subclass overrides it.
                        int fullScreenAodSupport = AodConfigurationUtils.fetchAodSwitch();
                        onAodSwitch(fullScreenAodSupport);
                        LogUtil.i(TAG, "receive aodSwitch change: " + fullScreenAodSupport);
                    }
                }
            };

    private void registerAllObserver() {
        // The true argument to registerContentObserver also delivers changes to URIs below each
        // key.
        registerObserver(GLOBAL_CURRENT_UIMODE_URI, dbObserver);
        registerObserver(SIMPLE_MODE_URI, dbObserver);
        registerObserver(POWER_STATE_URI, dbObserver);
        registerObserver(ENABLE_FULL_SCREEN_AOD_URI, dbObserver);
        registerObserver(AOD_SWITCH_URI, dbObserver);
    }

    private void registerObserver(Uri uri, ContentObserver observer) {
        getContentResolver().registerContentObserver(uri, true, observer);
    }

    private void unRegisterAllObserver() {
        // A single unregister call removes the observer from all five URIs it was registered for.
        unRegisterObserver(dbObserver);
    }

    private void unRegisterObserver(ContentObserver observer) {
        getContentResolver().unregisterContentObserver(observer);
    }

    private boolean isNightMode() {
        // Read for the current foreground user, not the user this process runs as, with 0 when
        // unset.
        int systemUiMode =
                SettingsEx.System.getIntForUser(
                        getContentResolver(),
                        GLOBAL_CURRENT_UIMODE,
                        0,
                        ActivityManagerEx.getCurrentUser());
        LogUtil.i(TAG, "systemUiMode = " + systemUiMode);
        // Example: 0x21 masked with UI_MODE_NIGHT_MASK (0x30) gives 0x20, UI_MODE_NIGHT_YES, so
        // the mode is dark; 0x11 gives 0x10 and 0 gives 0, and both are light.
        return (systemUiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Simple Mode check
     *
     * @return simple Mode result
     */
    public boolean isInSimpleMode() {
        int result = 0;
        try {
            result = Settings.System.getInt(getContentResolver(), NEW_SIMPLE_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "get new_simple_mode err");
        }
        // Only an exact 1 counts as simple mode; a missing setting leaves 0 and yields false.
        return result == 1;
    }

    /**
     * Get power state
     *
     * @return power state
     */
    public int fetchPowerState() {
        int result = INVALID_POWER_STATE;
        try {
            result = Settings.System.getInt(getContentResolver(), POWER_STATE);
            LogUtil.i(TAG, "fetchPowerState %d", result);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "fetchPowerState err");
        }
        // Callers must treat -1 as unknown; onChange does so by ignoring it.
        return result;
    }

    /**
     * set the wallpaper category used when verifying resources
     *
     * @param wallpaperCategory wallpaper category
     */
    public void setWallpaperType(int wallpaperCategory) {
        // Read only in onCreate, so a later call has no effect on resource verification.
        mWallpaperCategory = wallpaperCategory;
    }

    /**
     * 是否需要校验Wallpaper资源
     *
     * @return true 需要
     */
    protected boolean needVerifyWallpaperResources() {
        // Subclasses return false to skip both resource checks in onCreate.
        return true;
    }

    /**
     * uiModel
     *
     * @param uiMode uiModel
     */
    public abstract void onUiModeChanged(int uiMode);

    /**
     * aodModel
     *
     * @param isAodModeOn 是否
     */
    public abstract void onAodModeChanged(boolean isAodModeOn);

    /**
     * simpleModel
     *
     * @param inSimpleMode mode
     */
    public abstract void onSimpleModeChanged(boolean inSimpleMode);

    /**
     * 监听aod开关
     *
     * @param aodSwitch aodSwitch
     */
    public void onAodSwitch(int aodSwitch) {
    }

    /**
     * power State Changed
     *
     * @param isPowerOff true when going to sleep
     */
    public abstract void onPowerStateChanged(boolean isPowerOff);
}
