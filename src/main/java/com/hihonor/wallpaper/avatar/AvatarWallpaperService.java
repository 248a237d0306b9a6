/*
 * Wallpaper service that creates one avatar controller in onCreate, hands that same controller to
 * every engine built by onCreateEngine, and forwards AOD switch and AOD mode callbacks to it.
 * onDestroy tells the controller to release itself, then shuts down the shared thread pool. Power,
 * simple mode and UI mode changes are accepted and ignored.
 */
package com.hihonor.wallpaper.avatar;

import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

public class AvatarWallpaperService extends HnCustomizedWallpaperService {
    /**
     * tag AvatarService
     */
    private static final String TAG = "AvatarService";
    private Control controller;
    /**
     * Starts false and nothing in this class sets it, so onCreate builds AvatarController and
     * engines are told not to use OpenGL.
     */
    private boolean useOpenGL = false;

    @Override
    public void onAodSwitch(int aodMode) {
        LogUtil.i(TAG, "onAodSwitch");
        // controller is only assigned in onCreate, so this guards AOD callbacks that arrive before
        // it.
        if (controller != null) {
            controller.onAodSwitch(aodMode);
        }
    }

    @Override
    public void onAodModeChanged(boolean inAodMode) {
        LogUtil.i(TAG, "onAodModeChanged");
        if (controller != null) {
            controller.onAodModeChanged(inAodMode);
        }

    }

    @Override
    protected boolean needVerifyWallpaperResources() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate:");
        if (useOpenGL) {
            controller = new AvatarControllerWithOpenGL(this);
        } else {
            controller = new AvatarController(this);
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "onCreateEngine: ");
        return new AvatarEngine(this, controller, useOpenGL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy: ");
        if (controller != null) {
            controller.onDestory();
        }
        ThreadPoolUtil.shutdown();
    }

    @Override
    public void onPowerStateChanged(boolean inPowerSaveMode) {

    }

    @Override
    public void onSimpleModeChanged(boolean inSimpleMode) {

    }

    @Override
    public void onUiModeChanged(int uiMode) {

    }

}
