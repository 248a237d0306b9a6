/*
 * Drives a 3D live wallpaper rendered by a GritPlayer. The constructor copies the theme parser's
 * config into the processor, then creates and configures the player and loads its camera, render
 * pass, background color and six skybox textures. Wallpaper-engine callbacks pass surface events
 * to the player and decide pause or resume from the shared flags for visibility, screen state,
 * keyguard, focused app and recents. onCreate registers an activity-focus notifier and a broadcast
 * receiver. unRegisterAllListener removes both and quits the player, but only after
 * registerBroadcast has set hasRegister. The camera and viewport are re-chosen on surface changes,
 * when the player reports idle, and on reapply.
 */
package com.hihonor.wallpaper.threedimensional;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.calronex.gritmobile.GritPlayer;
import com.calronex.gritmobile.core.callback.IMUResetFinishListener;
import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.IHwActivityNotifierEx;
import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

import java.util.ArrayList;

public class ThreeDimensionalWallpaperProcessorImpl implements ThreeDimensionalProcessor {
    /**
     * Scales the surface size for the viewport when the clip path is not used and the wallpaper
     * name is not 1, e.g. a 1080x2340 surface gives a 756x1638 viewport.
     */
    private static final float OFF_SCREEN_BUFFER_RATIO = 0.7f;
    private static final String PACKAGE_NAME_HIBOARD = "com.hihonor.hiboard.Workspace";
    private static final String PACKAGE_NAME_LAUNCHER = "com.hihonor.android.launcher";

    private static final String PACKAGE_NAME_SEARCH = "com.hihonor.search";
    /**
     * Matched against the part of the focused component before any "/"; it keeps focus only while
     * the keyguard is locked.
     */
    private static final String PACKAGE_NAME_SYSTEMUI = "NotificationShade";

    protected static final String TAG = "ThreeDimensionalWallpaperProcessorImpl";
    private static final int IMU_BG_COLOR_RED = 87;
    private static final int IMU_BG_COLOR_GREEN = 145;
    private static final int IMU_BG_COLOR_BLUE = 188;
    /**
     * Passed to setLowPowerProtectionFrameConst once the player reports the idle status.
     */
    private static final int GRIT_PROTECTION_FRAMES = 18000;
    /**
     * Sensor limit paired with the full-size viewport (wallpaper name 1); the 1.0 limit below goes
     * with the reduced 0.7 buffer.
     */
    private static final float SENSOR_LIMIT_DEFAULT = 1.5f;
    private static final float SENSOR_LIMIT_IMPROVEMENT = 1.0f;
    /**
     * Side of the square viewport used on the small-screen clip path.
     */
    private static final int GRIT_VIEW_PORT_WH = 2160;
    private static final String ACTIVITY_NOTIFY_REASON = "focusAppChange";
    /**
     * Screen on/off broadcasts from the external display; updateHiCarState ignores them unless
     * HiCar or Honor Auto casting is active.
     */
    private static final String ACTION_HWMULTIDISPLAY_SCREEN_ON = "com.hihonor.action.hwmultidisplay.SCREEN_ON";
    private static final String ACTION_HWMULTIDISPLAY_SCREEN_OFF = "com.hihonor.action.hwmultidisplay.SCREEN_OFF";
    /**
     * Extra key whose value picks one of the four categories below; any other value is ignored.
     */
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_ENTER_RECENT = "enter_recent";
    private static final String EXTRA_EXIT_RECENT = "exit_recent";
    private static final String EXTRA_START_MOTION = "start_motion";
    private static final String EXTRA_RETURN_HOME = "return_home";
    private static final String INTENT_MOTION_CHANGE = "com.hihonor.motion.change.noification";
    /**
     * Float array for rect view port
     */
    private static final float[] VERTEXS = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    private final Context mContext;
    private final ThreeDimensionalWallpaperThemeParser themeParser;
    /**
     * Last visibility reported by onVisibilityChanged. It starts true so the resume in onCreate
     * can start playback before the first visibility callback.
     */
    private boolean isVisible = true;
    /**
     * Recomputed from the stored size in updateViewPortClip; with post-processing support and a
     * clip area it selects the fixed square viewport.
     */
    private boolean mIsSmallScreen = true;
    private GritPlayer mGritPlayer = null;
    /**
     * Set after the receiver is registered and cleared on teardown, so the second of
     * onEngineDestroy and onDestroy does nothing; read and written under this object's monitor.
     */
    private boolean hasRegister = false;
    DisplayManager mDisplayManager = null;
    /**
     * Clip area from the current config. It is only assigned when the config is non-null, so a
     * null config keeps the previous area.
     */
    private float[] positions;
    private ThreeDimensionalWallpaperConfig mConfig;
    /**
     * Set by sleep, lock-screen off, power suspend and the casting screen-off broadcast. It is
     * only read in onVisibilityChanged, where it forces a pause.
     */
    private boolean isScreenOff;
    /**
     * True between enter_recent and exit_recent; while true, resume does nothing unless the
     * keyguard is locked.
     */
    private boolean mIsInRecentState = false;
    /**
     * True while the launcher, or the notification shade over a locked keyguard, was the last
     * focused app.
     */
    private boolean mFocus = true;
    /**
     * Last surface size, zero until onSurfaceChanged. Before that, mHeight > mWidth is false, so
     * updateViewPortClip picks the landscape camera.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Receives focus changes and reads the "app" entry, which may be "package/activity". Only the
     * part before the first "/" is used: "com.hihonor.android.launcher/.Launcher" becomes
     * "com.hihonor.android.launcher".
     */
    private IHwActivityNotifierEx appFocusNotifier = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle bundle) {
            // A missing bundle or an empty name leaves the focus state unchanged.
            if (bundle == null) {
                return;
            }
            String appFocusPackageName = bundle.getString("app");
            Log.i(TAG, "appFocusPackageName: " + appFocusPackageName);
            if (TextUtils.isEmpty(appFocusPackageName)) {
                return;
            }
            if (appFocusPackageName.contains("/")) {
                appFocusPackageName = appFocusPackageName.split("/")[0];
            }
            focusSwitch(appFocusPackageName);
        }
    };

    private final BroadcastReceiver mReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ACTION_HWMULTIDISPLAY_SCREEN_ON.equals(action)) {
                        Log.i(TAG, "receive ACTION_HWMULTIDISPLAY_SCREEN_ON broadcast");
                        updateHiCarState(true);
                    } else if (ACTION_HWMULTIDISPLAY_SCREEN_OFF.equals(action)) {
                        Log.i(TAG, "receive ACTION_HWMULTIDISPLAY_SCREEN_OFF broadcast");
                        updateHiCarState(false);
                    } else if (INTENT_MOTION_CHANGE.equals(action)) {
                        String extraCategory = intent.getStringExtra(EXTRA_CATEGORY);
                        // A motion broadcast without a category is logged and dropped.
                        if (extraCategory == null) {
                            Log.e(TAG, "extraCategory is null");
                            return;
                        }
                        Log.i(TAG, "receive motion change broadcast !!!" + extraCategory);
                        // Enter and exit recents update mIsInRecentState before pausing or
                        // resuming, so the resume after exit_recent is not blocked. start_motion
                        // and return_home leave the flag alone, so return_home while still in
                        // recents does not resume unless the keyguard is locked.
                        if (extraCategory.equals(EXTRA_ENTER_RECENT)) {
                            Log.i(TAG, "Enter Recent, need to pause the animation!!!");
                            mIsInRecentState = true;
                            pause();
                        } else if (extraCategory.equals(EXTRA_EXIT_RECENT)) {
                            Log.i(TAG, "Exit Recent, need to resume the animation!!!");
                            mIsInRecentState = false;
                            resume();
                        } else if (extraCategory.equals(EXTRA_START_MOTION)) {
                            Log.i(TAG, "start quick motion, need to pause the animation!!!");
                            pause();
                        } else if (extraCategory.equals(EXTRA_RETURN_HOME)) {
                            Log.i(TAG, "return home, need to resume the animation!!!");
                            resume();
                        }
                    }
                }
            };

    /**
     * The config must be stored before initGritPlayer runs, because loadResource reads mConfig and
     * skips everything when it is null.
     */
    public ThreeDimensionalWallpaperProcessorImpl(
            ThreeDimensionalWallpaperThemeParser themeParser, Context context) {
        this.themeParser = themeParser;
        mContext = context;
        initConfigure(themeParser.getWallpaperConfig());
        initGritPlayer();
    }

    /**
     * Launcher focus sets mFocus and tries to resume. The notification shade does the same only
     * while locked. Any other app clears focus and pauses. resume can still do nothing if the
     * wallpaper is hidden or in recents.
     */
    private void focusSwitch(String appFocusPackageName) {
        if (TextUtils.isEmpty(appFocusPackageName)) {
            Log.e(TAG, "focusSwitch: packageName is null!!");
            return;
        }
        Log.i(TAG, "focus switch to " + appFocusPackageName + "!!!");
        if (appFocusPackageName.equals(PACKAGE_NAME_LAUNCHER)) {
            mFocus = true;
            Log.i(TAG, "focus switch to " + appFocusPackageName + " resume player !!!" + " mIsInRecentState =" + mIsInRecentState);
            resume();
        } else if (appFocusPackageName.equals(PACKAGE_NAME_SYSTEMUI) && CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
            Log.i(TAG, "focus switch to " + PACKAGE_NAME_SYSTEMUI + " resume player !!!");
            mFocus = true;
            resume();
        } else {
            Log.i(TAG, "focus switch to " + appFocusPackageName + " pause player !!!");
            mFocus = false;
            pause();
        }
    }

    /**
     * Acts only in casting mode. Fake screen-on clears the screen-off flag and resumes only if the
     * wallpaper is visible and focused or locked, the same test onVisibilityChanged uses. Fake
     * screen-off sets the flag and pauses.
     */
    private void updateHiCarState(boolean fakeScreenOn) {
        boolean hicarMode = HwPCUtilsEx.isHiCarCastMode() || HwPCUtilsEx.isHonorAutoCastingMode();
        LogUtil.i(TAG, "updateHiCarState, hicarMode = %b, fakeScreenOn = %b", hicarMode,
                fakeScreenOn);
        if (!hicarMode) {
            return;
        }

        if (fakeScreenOn) {
            isScreenOff = false;
            boolean isKeyGuardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
            LogUtil.i(TAG, "updateHiCarState, isVisible = %b, mFocus = %b, lock = %b", isVisible,
                    mFocus, isKeyGuardLock);
            if (isVisible && (mFocus || isKeyGuardLock)) {
                resume();
            }
        } else {
            isScreenOff = true;
            pause();
        }
    }

    /**
     * The static GritPlayer settings are applied before the instance is constructed. A non-primary
     * user gets a static screen.
     */
    private void initGritPlayer() {
        Object displayService = mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (displayService instanceof DisplayManager) {
            mDisplayManager = (DisplayManager) displayService;
        }
        Log.e(TAG, "create GritPlayer");
        GritPlayer.enableWallpaperMode(true);
        GritPlayer.setVSyncMode(1);
        GritPlayer.setExitMode(17);
        if (!CommonUtils.isPrimaryUser()) {
            GritPlayer.setScreenStatic(true);
        }
        mGritPlayer = new GritPlayer(GlobalContext.getContext());
        // Resources are loaded before the notify listener is attached.
        loadResource();
        mGritPlayer.requestFocus();
        // Once the player reports idle, enable low-power protection and switch the wallpaper mode
        mGritPlayer.setAndroidNotifyListener(new IMUResetFinishListener() {
            @Override
            public void notifyDataChanged(String prefab, String method) {
                Log.i(TAG, "s: " + prefab + ", s1: " + method);
                // Only the status/idle pair enables low-power protection, switches the mode and
                // reapplies the camera and viewport; any other pair is only logged.
                if (prefab.equals("status") && method.equals("idle")) {
                    mGritPlayer.setLowPowerProtection(true);
                    mGritPlayer.setLowPowerProtectionFrameConst(GRIT_PROTECTION_FRAMES);
                    mGritPlayer.nativeSwitchWallpaperMode(2);
                    // Set the camera viewPort size
                    updateViewPortClip();
                }
            }
        });
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
    }

    /**
     * Playback is resumed before the notifier and receiver are registered. hasRegister becomes
     * true only at the end of registerBroadcast, so teardown before onCreate neither unregisters
     * nor quits the player.
     */
    @Override
    public void onCreate(int mode, boolean mIsPreview) {
        resume();
        ActivityManagerEx.registerHwActivityNotifier(appFocusNotifier, ACTIVITY_NOTIFY_REASON);
        registerBroadcast();
    }

    @Override
    public void onConfigurationChanged(boolean isSecondary) {
        LogUtil.i(TAG, "onConfigurationChanged: v = %b, s = %b", isVisible, isSecondary);
    }

    /**
     * Only re-initializes the parser's configuration; mConfig and the player are not reloaded
     * here, unlike in reapplyWallpaper.
     */
    @Override
    public void onUiModeChanged(int uiModeType) {
        themeParser.initWallpaperConfiguration(uiModeType);
    }

    /**
     * Handles three wallpaper command actions; every other action is only logged.
     */
    @Override
    public void onCommand(String action, int extraX, int extraY, int extraZ, Bundle extras,
                          boolean resultRequest) {
        LogUtil.i(TAG, "onCommand action:" + action);
        switch (action) {
            case "android.wallpaper.lockscreen":
                onCommandLockScreen(extras);
                break;
            case "android.wallpaper.goingtosleep":
                onGoingToSleep();
                break;
            case "android.wallpaper.wakingup":
                onWakingUp();
                break;
            default:
                LogUtil.i(TAG, "default onCommand");
                break;
        }
    }

    /**
     * Requires a player and a visible wallpaper. With the keyguard locked it plays regardless of
     * focus or recents; otherwise it needs focus and no recents. isScreenOff is not checked here.
     */
    private void resume() {
        if (mGritPlayer == null || !isVisible) {
            return;
        }
        boolean keyGuardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
        if (keyGuardLock || (mFocus && !mIsInRecentState)) {
            Log.e(TAG, "resume GritPlayer");
            mGritPlayer.resume();
        }
    }

    /**
     * Pauses whenever a player exists, with no state checks, so repeated calls are harmless to the
     * flags.
     */
    private void pause() {
        if (mGritPlayer == null) {
            return;
        }
        Log.e(TAG, "pause GritPlayer");
        mGritPlayer.pause();
    }

    /**
     * Clears the screen-off flag and tries to resume before reporting the command.
     */
    private void onWakingUp() {
        isScreenOff = false;
        resume();
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup", "ThreeDimensionalWallpaper", mConfig);
    }

    /**
     * Only sets the flag and reports; the player is not paused here, and the flag takes effect at
     * the next onVisibilityChanged.
     */
    private void onGoingToSleep() {
        isScreenOff = true;
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep", "ThreeDimensionalWallpaper", mConfig);
    }

    /**
     * Updates only the screen-off flag from the power screen state; other values and missing
     * extras leave it unchanged.
     */
    private void onCommandLockScreen(Bundle extras) {
        if (extras != null && extras.containsKey("screen_state_power")) {
            String screenTurnState = extras.getString("screen_state_power");
            LogUtil.i(TAG, "onCommand screen state: %s", screenTurnState);
            if (screenTurnState.equals("screen_turned_on_power")) {
                isScreenOff = false;
            } else if (screenTurnState.equals("screen_turned_off_power")) {
                isScreenOff = true;
            }
        }

    }

    /**
     * Hands the surface to the player, then initializes the parser's configuration for the current
     * UI mode. mConfig is refreshed only by the constructor and reload.
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder, int uimodetype) {
        Log.i(TAG, "onSurfaceCreated");
        if (mGritPlayer == null) {
            return;
        }
        mGritPlayer.surfaceCreated(surfaceHolder);
        themeParser.getWallpaperConfig();
        // Initialize the wallpaper configuration for the current ui mode
        themeParser.initWallpaperConfiguration(uimodetype);
    }

    /**
     * The size is stored before updateViewPortClip so the camera and viewport use the new
     * dimensions, and they are set before the surface change is forwarded to the player.
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.e(TAG, "onSurfaceChanged, width: " + width + ", height: " + height);
        mIsSmallScreen = CommonUtils.isSmallScreen(width, height);
        mWidth = width;
        mHeight = height;
        // Set the camera viewPort size
        updateViewPortClip();
        if (mGritPlayer != null) {
            mGritPlayer.surfaceChanged(surfaceHolder, format, width, height);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceDestroyed: ");
        if (mGritPlayer != null) {
            mGritPlayer.surfaceDestroy(surfaceHolder);
        }
    }

    /**
     * The new visibility is stored before deciding, so resume sees it. Example: visible, screen
     * on, another app focused, keyguard unlocked gives a pause.
     */
    @Override
    public void onVisibilityChanged(boolean visible, boolean isPreview) {
        boolean isKeyGuardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
        LogUtil.i(TAG,
            "onVisibilityChanged: v1 = %b, v2 = %b, off = %b, focus = %b isKeyGuardLock = %b",
            isVisible, visible, isScreenOff, mFocus, isKeyGuardLock);
        isVisible = visible;
        if (!visible || isScreenOff || (!mFocus && !isKeyGuardLock)) {
            pause();
            return;
        }
        resume();
    }

    /**
     * Refreshes the parser, initializes it for the theme mode, then reload pushes the new config
     * into the player.
     */
    @Override
    public void reapplyWallpaper(int themeMode) {
        Log.e(TAG, "reapplyWallpaper");
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(themeMode);
        reload();
    }

    @Override
    public void onEngineDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        unRegisterAllListener();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unRegisterAllListener();
    }

    /**
     * Synchronized with the flag write in registerBroadcast. The listener is detached before quit
     * and the field is nulled, so later pause, resume and updateViewPortClip calls return early.
     */
    private synchronized void unRegisterAllListener() {
        if (hasRegister) {
            if (mGritPlayer != null) {
                mGritPlayer.setAndroidNotifyListener(null);
                mGritPlayer.quit();
                mGritPlayer = null;
            }
            ActivityManagerEx.unregisterHwActivityNotifier(appFocusNotifier);
            mContext.unregisterReceiver(mReceiver);
            hasRegister = false;
        }
    }

    /**
     * Only suspension marks the screen off; leaving suspension does not clear the flag, which only
     * the wake, lock-screen-on and casting screen-on paths do.
     */
    @Override
    public void onPowerStateChanged(boolean isSuspend, boolean isInteractive) {
        if (isSuspend) {
            isScreenOff = true;
        }
    }

    /**
     * Does nothing without a player, without a config, or when glTF is unsupported. Otherwise it
     * pushes the camera multiplier and rotate center, camera type, render pass, name and
     * background color, then the textures.
     */
    private void loadResource() {
        if (mGritPlayer == null) {
            return;
        }
        if (mConfig == null || !mConfig.isGLtfSupported()) {
            return;
        }
        mGritPlayer.nativeSetWallpaperMultiplier(mConfig.getCameraMultiplier(),
                mConfig.getCameraRotateCenter());
        Log.i(TAG,
                "multiplier: " + mConfig.getCameraMultiplier() + ", rotateCenter: " + mConfig.getCameraRotateCenter());

        mGritPlayer.nativeSetWallpaperCameraType(mConfig.getCameraType());
        mGritPlayer.nativeSetRenderpass(mConfig.getRenderPass());
        mGritPlayer.nativeSetWallpaperName(mConfig.getWallpaperName());
        Log.i(TAG,
                "type: " + mConfig.getCameraType() + ", renderPass: " + mConfig.getRenderPass() + ", name: "
                        + (int) mConfig.getWallpaperName());
        // The sky box cubemap picture
        ArrayList textures = WallpaperConfigurationUtils.getTextures(mConfig.getTextures());
        mGritPlayer.nativeSetBackgroundColor(mConfig.getRedColor(), mConfig.getGreenColor(),
                mConfig.getBlueColor());
        Log.i(TAG, "textures_0: " + textures.get(0) + "textures_1: " + textures.get(1)
                + "textures_2: " + textures.get(2) + "textures_3: " + textures.get(3)
                + "textures_4: " + textures.get(4) + "textures_5: " + textures.get(5));
        // The texture list is indexed 0 to 5, so it must hold at least six entries; each is cast
        // to String and passed in that order.
        mGritPlayer.nativeLoadWallpaperTextures((String) textures.get(0), (String) textures.get(1),
                (String) textures.get(2), (String) textures.get(3), (String) textures.get(4),
                (String) textures.get(5));
    }

    /**
     * Re-reads the parser config, reloads resources and reapplies the camera and viewport with the
     * last surface size, then triggers the native reload.
     */
    private void reload() {
        Log.i(TAG, "reload");
        initConfigure(themeParser.getWallpaperConfig());
        loadResource();
        updateViewPortClip();
        // Reload all the wallpaper data
        mGritPlayer.nativeReloadWallpaper();
    }

    /**
     * Casts the generic config to the 3D type; a null config leaves positions as they were.
     */
    private void initConfigure(WallpaperConfig config) {
        mConfig = (ThreeDimensionalWallpaperConfig) config;
        if (mConfig != null) {
            positions = mConfig.getClipArea();
        }
    }

    /**
     * Portrait applies only when height exceeds width, so a square surface uses the landscape
     * camera. The small-screen flag is recomputed from the stored size before choosing the
     * viewport.
     */
    private void updateViewPortClip() {
        if (mGritPlayer == null) {
            Log.e(TAG, "updateViewPortClip mGritPlayer is null!");
            return;
        }
        if (mConfig == null) {
            Log.e(TAG, "mConfig is null!");
            return;
        }
        mIsSmallScreen = CommonUtils.isSmallScreen(mWidth, mHeight);
        if (mHeight > mWidth) {
            // Portrait camera attributes
            Log.e(TAG, "V, FOV: " + mConfig.getCameraFOVV() + ", position: (" + mConfig.getModelPositionXV() + ", " + mConfig.getModelPositionYV() + ", " + mConfig.getModelPositionZV() + ")");
            mGritPlayer.nativeSetWallpaperCamera(mConfig.getCameraFOVV(),
                    mConfig.getModelPositionXV(), mConfig.getModelPositionYV(),
                    mConfig.getModelPositionZV());
        } else {
            Log.e(TAG, "H, FOV: " + mConfig.getCameraFOVH() + ", position: (" + mConfig.getModelPositionXH() + ", " + mConfig.getModelPositionYH() + ", " + mConfig.getModelPositionZH() + ")");
            mGritPlayer.nativeSetWallpaperCamera(mConfig.getCameraFOVH(),
                    mConfig.getModelPositionXH(), mConfig.getModelPositionYH(),
                    mConfig.getModelPositionZH());
        }
        // Example: a small screen with post-processing and a clip area gets a 2160x2160 viewport
        // clipped to positions. Otherwise the viewport is the full or 0.7-scaled surface with the
        // full-rectangle VERTEXS clip.
        if (mIsSmallScreen && mConfig.isPostProcessSupported() && positions != null) {
            mGritPlayer.nativeSetViewPort(GRIT_VIEW_PORT_WH, GRIT_VIEW_PORT_WH);
            mGritPlayer.nativeSetViewPortClip(positions);
        } else {
            // Wallpaper name 1 renders at full surface size; others use a reduced off-screen buffer
            if (mConfig.getWallpaperName() == 1) {
                mGritPlayer.nativeSetViewPort(mWidth, mHeight);
                mGritPlayer.setSensor30Limits(SENSOR_LIMIT_DEFAULT);
            } else {
                mGritPlayer.nativeSetViewPort(mWidth * OFF_SCREEN_BUFFER_RATIO,
                        mHeight * OFF_SCREEN_BUFFER_RATIO);
                mGritPlayer.setSensor30Limits(SENSOR_LIMIT_IMPROVEMENT);
            }
            mGritPlayer.nativeSetViewPortClip(VERTEXS);
        }
    }

    /**
     * Registers one exported receiver for the motion and both casting actions, then sets
     * hasRegister under the monitor that unRegisterAllListener uses.
     */
    private void registerBroadcast() {
        Log.i(TAG, "registerBroadcast!!!");
        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_MOTION_CHANGE);
        filter.addAction(ACTION_HWMULTIDISPLAY_SCREEN_ON);
        filter.addAction(ACTION_HWMULTIDISPLAY_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        synchronized (this) {
            hasRegister = true;
        }
    }

}
