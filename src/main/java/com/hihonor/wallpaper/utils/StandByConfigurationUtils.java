/*
 * Reads three standby-related integer flags from secure settings for the current user and turns
 * each into a boolean by comparing it with 1. Each reader first takes the Context stored in
 * GlobalContext and returns false when none has been set. Otherwise it queries
 * SettingsEx.Secure.getIntForUser with 0 as the default, so a missing setting also reads as false.
 * The user id comes from a reflective ActivityManager call that falls back to 0, and the public
 * key names and URIs let callers refer to the same settings.
 */
package com.hihonor.wallpaper.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.hihonor.android.provider.SettingsEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * standBy配置工具类
 *
 */
public class StandByConfigurationUtils {
    public static final String STANDBY_SUPPORT_POSTURE = "standby_support_posture";
    public static final String STANDBY_DISP_STATUS = "standby_disp_status";
    /**
     * Content URIs of two of the secure settings, built at class load; the switch key has no URI
     * here.
     */
    public static final Uri STANDBY_SUPPORT_POSTURE_URI = Settings.Secure.getUriFor(STANDBY_SUPPORT_POSTURE);
    public static final Uri STANDBY_DISP_STATUS_URI = Settings.Secure.getUriFor(STANDBY_DISP_STATUS);
    public static final String STANDBY_SWITCH = "standby_switch";
    public static final String TAG = "StandByConfigurationUtils";
    private static final int STANDBY_DISP_STATUS_ON = 1;
    private static final int STANDBY_DISP_STATUS_OFF = 0;
    private static final int STANDBY_SUPPORT_POSTURE_ON = 1;
    private static final int STANDBY_SUPPORT_POSTURE_OFF = 0;
    private static final int STANDBY_SWITCH_ON = 1;
    private static final int STANDBY_SWITCH_OFF = 0;

    /**
     * standby是否开关
     *
     * @return standby是否开关
     */
    public static boolean isStandBySwitchOn() {
        Context context = GlobalContext.getContext();
        if (context == null) {
            return false;
        }
        // Any stored value other than 1 reads as off, for example 2 gives false, and a missing key
        // yields the default 0 and therefore off.
        int set = SettingsEx.Secure.getIntForUser(context.getContentResolver(),
                STANDBY_SWITCH, STANDBY_SWITCH_OFF, getCurrentUser());
        return set == STANDBY_SWITCH_ON;
    }

    /**
     * 支持的Standby是否打开
     *
     * @return 支持的Standby是否打开
     */
    public static boolean isStandBySupportPostureOn() {
        Context context = GlobalContext.getContext();
        if (context == null) {
            return false;
        }
        // Same pattern as isStandBySwitchOn, but with the posture key and its own on and off
        // constants.
        int set = SettingsEx.Secure.getIntForUser(context.getContentResolver(),
                STANDBY_SUPPORT_POSTURE, STANDBY_SUPPORT_POSTURE_OFF, getCurrentUser());
        return set == STANDBY_SUPPORT_POSTURE_ON;
    }

    /**
     * standby 显示状态是否打开
     *
     * @return standby 显示状态是否打开
     */
    public static boolean isStandByDispStatusOn() {
        // With no Context yet, for example before GlobalContext.setContext has run, this returns
        // false without touching settings.
        Context context = GlobalContext.getContext();
        if (context == null) {
            return false;
        }
        // The display-status key defaults to 0, so a device that never wrote it reports the status
        // as off.
        int set = SettingsEx.Secure.getIntForUser(context.getContentResolver(),
                STANDBY_DISP_STATUS, STANDBY_DISP_STATUS_OFF, getCurrentUser());
        return set == STANDBY_DISP_STATUS_ON;
    }

    /**
     * 获取当前user
     *
     * @return user
     */
    private static int getCurrentUser() {
        int userId = 0;
        try {
            // Resolved again on every reader call; on any caught reflection failure the error is
            // logged and user 0 is queried instead.
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            if (method != null) {
                // The null receiver works because getCurrentUser is static, and the returned
                // Integer is unboxed into the user id.
                userId = (Integer) method.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "No such Method err", e);
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "illegal param err,", e);
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "invocation err,", e);
        }
        return userId;
    }
}
