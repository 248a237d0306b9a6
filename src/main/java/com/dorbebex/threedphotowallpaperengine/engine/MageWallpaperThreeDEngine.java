/*
 * Drives a native 3D photo wallpaper renderer from the Android wallpaper lifecycle, and forwards
 * surface sizes, display info, fold mode, visibility and gyroscope readings to it as text messages
 * through engineApi. Replies from the renderer arrive in one callback that records creation,
 * builds the foreground and background sub-windows and their cameras, and pauses or resumes
 * rendering. Screen state (launcher, lock, AOD) comes from the power and keyguard services and is
 * turned into scene-change requests whose animation depends on the wallpaper flags and power-save
 * mode. Rendering and the gyroscope listener are started and stopped together through a counter
 * kept by resumeRenderForce and pauseRenderForce.
 */
package com.dorbebex.threedphotowallpaperengine.engine;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.wallpaperpluginsdk.IPluginPlayer;
import com.hihonor.wallpaperpluginsdk.capability.InteractionController;
import com.hihonor.wallpaperpluginsdk.capability.InteractionEvent;
import com.hihonor.wallpaperpluginsdk.capability.WallpaperWorker;
import com.dorbebex.threedphotowallpaperengine.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MageWallpaperThreeDEngine extends MAGEBaseWallpaperEngine {
    public static final int UI_MODE_DARK = 1;
    public static final int UI_MODE_LIGHT = 0;
    private static final String TAG = "MageWallpaperSpatialPhoto";
    private static final int UNACCEPTABLE_ERROR = -1;
    private static final int ACCEPTABLE_ERROR = 1;
    private static final String LATEST_MODIFIED_DATE = "2026_02_07_15_00";
    private static final String RECEIVE_LAUNCHER_NAME = "launcher";
    private static final String RECEIVE_LOCKSCREEN_NAME = "lock";
    private static final String RECEIVE_GLOBALAOD_NAME = "globalAOD";
    private static final String RECEIVE_LOCALAOD_NAME = "localAOD";
    private static final String SCREEN_DEFAULT_NAME = "default";
    IPluginPlayer.IPlayerListener mIPlayerListener;
    protected ScreenMode screenMode = ScreenMode.Main;
    long mCurrentScene = 0;
    WallpaperWorker mWallpaperWorker;
    private String mWallpaperPath;
    private int mWidth = 0;
    private int mHeight = 0;
    private ExecutorService singleThreadPool;
    protected Surface backgroundSurface;
    protected Surface foregroundSurface;
    protected boolean isCreateFinish = false;
    protected boolean isCreateError = false;
    protected ScreenState mScreenState = ScreenState.Default;
    /**
     * Starts at 3, the bitwise OR of WallpaperManager.FLAG_SYSTEM and FLAG_LOCK, so neither
     * single-flag branch in setScreenState matches until a flag is set.
     */
    protected int mWallPaperFlag = 3;
    protected boolean mSavePowerMode = false;
    /**
     * Counter shared by resumeRenderForce and pauseRenderForce: a resume makes it at least 1, and
     * each pause lowers it by one.
     */
    protected int needResume = 0;
    private boolean isRunning = false;
    private boolean isVisible = false;
    DisplayManager mDisplayManager;
    SensorManager mSensorManager;
    Sensor gyroscopeSensor;
    boolean isRegisterSensor = false;
    /**
     * These ids are passed to createWindowCache and matched against the index in the renderer's
     * onSubSurfaceCreated reply.
     */
    protected int backgroundWindowId = 100;
    protected int foregroundWindowId = 101;
    /**
     * A value of 0 means no native window cache exists; every fg/bg window and camera call checks
     * for 0 before it acts.
     */
    protected long backgroundWindowCache = 0;
    protected long foregroundWindowCache = 0;
    /**
     * Set only when the renderer reports onSubSurfaceCreated for the matching id; a camera is not
     * requested until this is true.
     */
    boolean mIsCreateBgWindow = false;
    boolean mIsCreateFgWindow = false;
    private boolean mIsCreateBgCamera = false;
    private boolean mIsCreateFgCamera = false;
    /**
     * Last requested visibility for each sub-surface, kept so it can be applied once creation
     * finishes or when the renderer sends ClearFg/ClearBg.
     */
    protected boolean fgVisibility = true;
    protected boolean bgVisibility = true;

    public MageWallpaperThreeDEngine(Context context, WallpaperWorker wallpaperWorker) {
        super(context);
        LogUtil.i(TAG, "Latest Modified Date : " + LATEST_MODIFIED_DATE);

        mWallpaperWorker = wallpaperWorker;
        setMAGEEngineMessageCallback(new MAGEEngineMessageCallback() {
            @Override
            public void onRenderMessage(String message, String params) {
                // CameraPosition replies are skipped here so they are not logged; every message is
                // still handled below.
                if (!"CameraPosition".equals(message)) {
                    LogUtil.i(TAG, " onRenderMessage: " + message + "," + params);
                }


                // Each reply is handled in a task posted to uiHandler, not inline, so the switch
                // runs in order with other work posted to that handler.
                uiHandler.post(() -> {
                    switch (message) {
                        case "lossAssets": {
                            LogUtil.e(TAG, "loss Assets");
                            if (mIPlayerListener != null) {
                                mIPlayerListener.onPlayerError(UNACCEPTABLE_ERROR, "loss Assets");
                            }
                            // Marking the error lets changeLayout and onReStart start a reload
                            // even though creation never finished, and makes setScreenState and
                            // onSurfaceRedrawNeeded return early.
                            isCreateError = true;
                            pauseRenderForce();
                            break;
                        }
                        case "createFinish":
                            isCreateFinish = true;
                            // params is parsed as a decimal long scene handle.
                            mCurrentScene = Long.parseLong(params);
                            // Runs after isCreateFinish is set, because setScreenState, which this
                            // reaches, returns early until creation is done.
                            initializeScreenState();
                            if (mIPlayerListener != null) {
                                mIPlayerListener.onPlayerCreated();
                            }
                            // Windows come before cameras because each camera needs a nonzero
                            // window cache; a camera is only sent here if onSubSurfaceCreated has
                            // already arrived, and otherwise it is sent when that reply comes.
                            createBgWindow();
                            createFgWindow();
                            createFgCamera();
                            createBgCamera();
                            // Applies any visibility that was requested while the scene was still
                            // loading.
                            onFgSurfaceVisibilityChanged(fgVisibility);
                            onBgSurfaceVisibilityChanged(bgVisibility);
                            break;
                        case "onSubSurfaceCreated":
                            int index = Integer.parseInt(params);
                            LogUtil.i(TAG, "onSubSurfaceCreated : %d", index);
                            // The index is the window id given to createWindowCache, so 100 marks
                            // the background and 101 the foreground under the default ids.
                            if (index == backgroundWindowId) {
                                mIsCreateBgWindow = true;
                                createBgCamera();
                            }
                            if (index == foregroundWindowId) {
                                mIsCreateFgWindow = true;
                                createFgCamera();
                            }
                            break;
                        case "onInit":
                            if (mWallpaperWorker != null) {
                                // The renderer gets the plugin path together with the current
                                // screen state; see setFilePath.
                                setFilePath(mWallpaperWorker.getWallpaperPluginPath());
                            } else {
                                setFilePath("");
                            }
                            resumeRenderForce();
                            break;
                        case "Pause":
                            pauseRenderForce();
                            break;
                        case "Resume":
                            resumeRenderForce();
                            break;
                        case "ClearFg":
                            // Re-sends the stored visibility for the foreground window, but only
                            // once the window cache exists.
                            if (isCreateFinish && foregroundWindowCache != 0) {
                                if (engineApi.getVersion() >= 260127) {
                                    engineApi.onWindowVisibilityChanged(foregroundWindowCache, fgVisibility);
                                }
                            }
                            break;
                        case "ClearBg":
                            if (isCreateFinish && backgroundWindowCache != 0) {
                                if (engineApi.getVersion() >= 260127) {
                                    engineApi.onWindowVisibilityChanged(backgroundWindowCache, bgVisibility);
                                }
                            }
                            break;
                        case "CommandProcessResult":
                            LogUtil.i(TAG, "CommandProcessResult : " + params);
                            // Only a reply containing Discard that splits on underscores into
                            // exactly two fields is logged; for example Discard_7 logs 7, while
                            // a_Discard_b gives three fields and is skipped.
                            if (params != null && params.contains("Discard")) {
                                String[] elements = params.split("_");
                                if (elements.length != 2) {
                                    break;
                                }
                                LogUtil.i(TAG, "CommandProcessResult discard : " + elements[1]);
                            }
                            break;
                        default:
                            break;
                    }
                });
            }
        });

        mDisplayManager = (DisplayManager) globalContext.getSystemService(Context.DISPLAY_SERVICE);
        mSensorManager = (SensorManager) globalContext.getSystemService(Context.SENSOR_SERVICE);
        gyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }


    private void saveWallpaperAsync(ScreenState screenState) {
        // The executor is created on first use and cleared in onDestroy, so a later call makes a
        // new one.
        if (null == singleThreadPool) {
            singleThreadPool = Executors.newSingleThreadExecutor();
        }

        singleThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "save wallpaper begin");
                // The home file is decoded for the Launcher state and the unlock file for every
                // other state; a file that cannot be decoded gives null, and nothing is saved.
                final Bitmap bitmap = BitmapFactory.decodeFile(screenState == ScreenState.Launcher ? "/data/themes/0/wallpaper/home_wallpaper_0.jpg" : "/data/themes/0/wallpaper/unlock_wallpaper_0.jpg");
                if (bitmap != null) {
                    WallpaperNativeLib.saveWallpaper(bitmap);
                    // The bitmap is recycled right after the native save, so the native side must
                    // not keep it for later use.
                    bitmap.recycle();
                }
                LogUtil.i(TAG, "save wallpaper end");
            }
        });
    }

    @Override
    protected void onNativeEntryPoint() {
        // The wallpaper copy starts in the background before the native entry point is told the
        // same screen state.
        ScreenState screenState = getCurrentScreenState();
        saveWallpaperAsync(screenState);
        LogUtil.i(TAG, "onNativeEntryPoint: " + screenState.value);
        WallpaperNativeLib.entryPoint(screenState.value);
    }

    @Override
    protected void onNativeExitPoint() {
        WallpaperNativeLib.exitPoint();
    }

    public void onReStart() {
        LogUtil.i(TAG, "onReStart");

        // Camera flags are cleared so that createFgCamera and createBgCamera can send their
        // requests again after the reloaded layout finishes.
        isCreateError = false;
        mIsCreateBgCamera = false;
        mIsCreateFgCamera = false;
        String filePath = "ThreeDPhoto/SpatialThemeConfig.json";
        // Only takes effect if the previous load finished or failed; see changeLayout.
        changeLayout(filePath);
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "onCreate");
        super.onCreate();
        getDisplayInfo();
    }


    /**
     * getRealMetrics gives the full display size in pixels, sent as "width,height", with the
     * density sent as its own message.
     */
    private void getDisplayInfo() {
        WindowManager wm = (WindowManager) globalContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float density = displayMetrics.density;
        LogUtil.i(TAG, "screen density is " + density);
        LogUtil.i(TAG, "screen width is " + width);
        LogUtil.i(TAG, "screen height is " + height);
        engineApi.sendMessageToEngine("ScreenDensity", String.valueOf(density));
        engineApi.sendMessageToEngine("DisplayInfo", width + "," + height);
    }


    public void setIPlayerListener(IPluginPlayer.IPlayerListener listener) {
        this.mIPlayerListener = listener;
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged, width: " + width + ", height: " + height);

        super.onSurfaceChanged(holder, format, width, height);
        // The stored size is used later by onSurfaceRedrawNeeded to choose between portrait and
        // landscape on an unfolded device.
        this.mWidth = width;
        this.mHeight = height;
        engineApi.sendMessageToEngine("SurfaceChange", width + "," + height);
        // Before creation only the size is sent; after it, an Update message follows and rendering
        // is resumed so the new size is drawn.
        if (isCreateFinish) {
            engineApi.sendMessageToEngine("Update", "");
            LogUtil.i(TAG, "Update");
            resumeRenderForce();
        }
    }

    /**
     * 屏幕方向变化方法
     */
    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceRedrawNeeded");

        super.onSurfaceRedrawNeeded(holder);
        if (isCreateError) {
            return;
        }

        if (mDisplayManager != null) {
            Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display != null) {
                int screenRotation = display.getRotation();
            }
        }

        boolean isFoldable = HwFoldScreenManagerEx.isFoldable();
        // display mode 2: the device shows its main (folded) screen
        boolean isMainMode;
        // The display mode from the worker is used when there is one; otherwise the fold manager
        // is asked.
        if (mWallpaperWorker != null) {
            isMainMode = mWallpaperWorker.getDisplayMode() == 2;
        } else {
            isMainMode = HwFoldScreenManagerEx.getDisplayMode() == 2;
        }

        // For example, an unfolded device with a 2200 by 2480 surface picks Full, and with 2480 by
        // 2200 picks Land; a device that is not foldable, or shows its main screen, always picks
        // Main.
        if (isFoldable && !isMainMode) {
            if (mWidth < mHeight) {
                screenMode = ScreenMode.Full;
            } else {
                screenMode = ScreenMode.Land;
            }
        } else {
            screenMode = ScreenMode.Main;
        }

        // Before creation finishes the mode is only kept in screenMode.
        if (isCreateFinish) {
            setScreenMode(screenMode);
            LogUtil.i(TAG, "setScreenMode: " + screenMode);
            resumeRenderForce();
        }

        LogUtil.i(TAG, "onSurfaceRedrawNeeded, current screenMode: " + screenMode);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: " + visible + "; running: " + isRunning);

        super.onVisibilityChanged(visible);
        // isVisible gates the gyroscope data in setImuGyroscopeData; becoming invisible does not
        // pause rendering here, and only the message below tells the renderer.
        isVisible = visible;
        if (visible) {
            resumeRenderForce();
        }

        engineApi.sendMessageToEngine("onVisibilityChanged", Boolean.toString(visible));
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceDestroyed");

        // Both sub-windows are torn down before the base class handles the destroyed main surface;
        // each destroy call does nothing unless its window cache exists.
        destroyFgWindow();
        destroyBgWindow();

        super.onSurfaceDestroyed(holder);
    }


    /**
     * Always returns null, whatever the arguments.
     */
    public String getMaterial(int offset, int y, int id, int type) {
        return null;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onDestroyed() {

    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");

        super.onDestroy();
        // The executor is shut down, not stopped at once, so a save that is already queued can
        // still finish.
        unRegisterSensor();
        if (singleThreadPool != null) {
            singleThreadPool.shutdown();
            singleThreadPool = null;
        }

        if (mWallpaperWorker != null) {
            // Keyguard rotation is set back to true through the worker, and the result is only
            // logged.
            boolean res = mWallpaperWorker.setKeyGuardRotation(true);
            LogUtil.i(TAG, "setKeyGuardRotation: " + true + ", result: " + res);
        }
    }


    protected void setFilePath(String filePath) {
        ScreenState screenState = getCurrentScreenState();
        LogUtil.i(TAG, "setFilePath: " + filePath + "; current screen=" + screenState.value);

        // The new state is stored so that the next setScreenState uses it as the state being left.
        mScreenState = screenState;
        // Sent as "path,state", for example "/some/path,launcher".
        engineApi.sendMessageToEngine("PluginFilePath", filePath + "," + mScreenState.value);
    }


    public void setWallPaperFlag(int flag) {

        LogUtil.i(TAG, "setWallPaperFlag: " + flag);
        mWallPaperFlag = flag;
        // Changing the flag sends a scene request for the current screen state at once; see
        // setScreenState.
        getCurrentScene();
    }

    public void setSavePowerMode(boolean isPowerMode) {
        LogUtil.i(TAG, "setSavePowerMode: " + isPowerMode);

        // Only records the mode; setScreenState reads it to jump straight to the new scene when no
        // source state is given.
        if (mSavePowerMode == isPowerMode) {
            return;
        }
        mSavePowerMode = isPowerMode;
    }



    private void initializeScreenState() {
        if (mWallpaperWorker != null) {
            LogUtil.i(TAG, "getCurrentWallPaperFlag");

            // The flag is set first, so the scene request it triggers still sees the previous
            // power-save mode, which is updated on the next line.
            setWallPaperFlag(mWallpaperWorker.getWallpaperFlags());
            setSavePowerMode(mWallpaperWorker.isSavePowerModeOn());
        } else {
            setScreenState(getCurrentScreenState(), null);
        }

    }

    /**
     * Each value carries the string used in renderer messages and in the fromState extra.
     */
    public enum ScreenState {
        Default(SCREEN_DEFAULT_NAME),
        Launcher(RECEIVE_LAUNCHER_NAME),
        LockScreen(RECEIVE_LOCKSCREEN_NAME),
        GlobalAod(RECEIVE_GLOBALAOD_NAME),
        LocalAOD(RECEIVE_LOCALAOD_NAME);

        ScreenState(String value) {
            this.value = value;
        }

        /**
         * Empty, null, the literal text null, or any unknown name gives Default.
         */
        static ScreenState convert(String value) {
            if (TextUtils.isEmpty(value) || "null".equals(value)) {
                return Default;
            }

            switch (value) {
                case RECEIVE_LAUNCHER_NAME:
                    return Launcher;
                case RECEIVE_LOCKSCREEN_NAME:
                    return LockScreen;
                case RECEIVE_GLOBALAOD_NAME:
                    return GlobalAod;
                case RECEIVE_LOCALAOD_NAME:
                    return LocalAOD;
                default:
                    return Default;
            }
        }

        private final String value;
    }

    /**
     * setScreenMode sends the ordinal, so Main is 0, Full is 1 and Land is 2, and reordering these
     * constants changes what the renderer receives.
     */
    private enum ScreenMode {
        Main,
        Full,
        Land,
    }

    private ScreenState getCurrentScreenState() {
        LogUtil.i(TAG, "getCurrentScreenState");

        PowerManager powerManager =
                (PowerManager) globalContext.getSystemService(Context.POWER_SERVICE);
        // If there is no PowerManager the screen is treated as on.
        boolean isScreenOn = true;
        if (powerManager != null) {
            isScreenOn = powerManager.isInteractive();
        }
        boolean isKeyguardLocked = isKeyguardLocked(globalContext);
        LogUtil.i(TAG, "isInteractive : %b, isKeyguardLocked: %b", isScreenOn, isKeyguardLocked);

        // A screen that is off gives GlobalAod even when the keyguard is locked; this method never
        // returns LocalAOD or Default.
        if (!isScreenOn) {
            return ScreenState.GlobalAod;
        }

        if (isKeyguardLocked) {
            return ScreenState.LockScreen;
        }

        return ScreenState.Launcher;
    }


    private void getCurrentScene() {
        LogUtil.i(TAG, "getCurrentScene");
        setScreenState(getCurrentScreenState(), null);
    }

    private static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked.
        boolean locked = keyguardManager != null && keyguardManager.isKeyguardLocked();

        LogUtil.i(TAG, "isKeyguardLocked: %b", locked);
        return locked;
    }



    public boolean changeLayout(String layout) {
        // Refuses while a load is still in progress, that is, when it neither finished nor failed.
        if (!isCreateFinish && !isCreateError) {
            return false;
        }

        LogUtil.i(TAG, "changeLayout: " + layout);
        resumeRenderForce();
        engineApi.sendMessageToEngine("ChangeLayout", layout);
        // Both flags are cleared so that only the renderer's next createFinish or lossAssets reply
        // sets them again.
        isCreateError = false;
        isCreateFinish = false;
        return true;
    }


    public void setBackgroundSurface(Surface mSurface) {
        LogUtil.i(TAG, "setBackgroundSurface: " + mSurface);

        backgroundSurface = mSurface;
        // Before creation finishes this only keeps the surface; createFinish then uses it to build
        // the window.
        createBgWindow();
    }

    public void setForegroundSurface(Surface mSurface) {
        LogUtil.i(TAG, "setForegroundSurface: " + mSurface);

        foregroundSurface = mSurface;
        createFgWindow();
    }

    public void onFgSurfaceChanged(Surface surface, int format, int width, int height) {
        LogUtil.i(TAG, "onFgSurfaceChanged: " + width + "," + height);

        // A null surface is ignored and changes no state.
        if (null == surface) {
            return;
        }

        // The first surface seen is adopted if none was set, and then a window is attempted.
        if (null == foregroundSurface) {
            foregroundSurface = surface;
            createFgWindow();
        }

        if (isCreateFinish && foregroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "onFgSurfaceChanged1: " + width + "," + height);
                // The surface passed in, not the stored one, is given to the native window along
                // with the new format and size.
                engineApi.onWindowSurfaceChanged(foregroundWindowCache, surface, format, width, height);
                resumeRenderForce();
                engineApi.sendMessageToEngine("fgSurfaceChanged", width + "," + height);
            }
        }
    }

    public void onBgSurfaceChanged(Surface surface, int format, int width, int height) {
        LogUtil.i(TAG, "onBgSurfaceChanged: " + width + "," + height);

        if (null == surface) {
            return;
        }

        if (null == backgroundSurface) {
            backgroundSurface = surface;
            createBgWindow();
        }

        if (isCreateFinish && backgroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "onBgSurfaceChanged1: " + width + "," + height);
                engineApi.onWindowSurfaceChanged(backgroundWindowCache, surface, format, width, height);
                resumeRenderForce();
                engineApi.sendMessageToEngine("bgSurfaceChanged", width + "," + height);
            }
        }
    }

    public void onFgSurfaceVisibilityChanged(boolean visibility) {
        LogUtil.i(TAG, "onFgSurfaceVisibilityChanged: " + visibility);

        // Stored before the checks so the value survives until creation finishes or a ClearFg
        // reply arrives.
        fgVisibility = visibility;
        if (isCreateFinish && foregroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "onFgSurfaceVisibilityChanged1: " + visibility);
                resumeRenderForce();
                // The camera is switched on with 1 or off with 0; only a true value also marks the
                // native window visible, and false just disables the camera.
                engineApi.sendMessageToEngine("fgCameraEnable",String.valueOf(visibility ? 1 : 0));
                if (visibility) {
                    engineApi.onWindowVisibilityChanged(foregroundWindowCache, true);
                }
            }
        }
    }

    public void onBgSurfaceVisibilityChanged(boolean visibility) {
        LogUtil.i(TAG, "onBgSurfaceVisibilityChanged: " + visibility);

        bgVisibility = visibility;
        if (isCreateFinish && backgroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "onBgSurfaceVisibilityChanged1: " + visibility);
                resumeRenderForce();
                engineApi.sendMessageToEngine("bgCameraEnable",String.valueOf(visibility ? 1 : 0));
                if (visibility) {
                    engineApi.onWindowVisibilityChanged(backgroundWindowCache, true);
                }
            }
        }
    }

    private void createBgWindow() {
        LogUtil.i(TAG, "createBgWindow");

        // Needs both a finished scene and a surface, so it is called from setBackgroundSurface,
        // onBgSurfaceChanged and createFinish, and whichever happens last creates the window.
        if (isCreateFinish && backgroundSurface != null) {
            if (engineApi.getVersion() >= 260127) {
                // The cache is created only once; if createWindowCache returns 0, nothing else
                // happens and the next call tries again.
                if (backgroundWindowCache == 0) {
                    backgroundWindowCache = engineApi.createWindowCache(backgroundWindowId);
                    if (backgroundWindowCache != 0) {
                        LogUtil.i(TAG, "createBgWindow1");
                        engineApi.onWindowSurfaceCreated(backgroundWindowCache, backgroundSurface);
                    }
                }
            }
        }
    }

    /**
     * Reached both from createFinish and from onSubSurfaceCreated; mIsCreateBgCamera makes sure
     * only the first call to find all conditions met sends createBgCamera.
     */
    private void createBgCamera() {
        if (backgroundWindowCache != 0) {
            if (!mIsCreateBgCamera) {
                if (mIsCreateBgWindow) {
                    resumeRenderForce();
                    mIsCreateBgCamera = true;
                    engineApi.sendMessageToEngine("createBgCamera",String.valueOf(backgroundWindowId));
                }
            }
        }
    }

    private void createFgWindow() {
        LogUtil.i(TAG, "createFgWindow");

        if (isCreateFinish && foregroundSurface != null) {
            if (engineApi.getVersion() >= 260127) {
                if (foregroundWindowCache == 0) {
                    foregroundWindowCache = engineApi.createWindowCache(foregroundWindowId);
                    if (foregroundWindowCache != 0) {
                        LogUtil.i(TAG, "createFgWindow1");
                        engineApi.onWindowSurfaceCreated(foregroundWindowCache, foregroundSurface);
                    }
                }
            }
        }
    }

    private void createFgCamera() {
        if (foregroundWindowCache != 0) {
            if (!mIsCreateFgCamera) {
                if (mIsCreateFgWindow) {
                    resumeRenderForce();
                    mIsCreateFgCamera = true;
                    engineApi.sendMessageToEngine("createFgCamera",String.valueOf(foregroundWindowId));
                }
            }
        }
    }

    public void destroyBgWindow() {
        LogUtil.i(TAG, "destroyBgWindow");

        if (isCreateFinish && backgroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "destroyBgWindow1");
                resumeRenderForce();
                // Teardown runs camera, then native surface, then cache, and then clears every
                // related field, so a new surface can rebuild the window and camera from the
                // start.
                engineApi.sendMessageToEngine("destroyBgCamera","");
                engineApi.onWindowSurfaceDestroyed(backgroundWindowCache);
                engineApi.destroyWindowCache(backgroundWindowCache);
                // Clearing the surface as well means createBgWindow waits for a new one instead of
                // reusing the destroyed surface.
                backgroundWindowCache = 0;
                mIsCreateBgCamera = false;
                backgroundSurface = null;
                mIsCreateBgWindow = false;
            }
        }
    }

    public void destroyFgWindow() {
        LogUtil.i(TAG, "destroyFgWindow");

        if (isCreateFinish && foregroundWindowCache != 0) {
            if (engineApi.getVersion() >= 260127) {
                LogUtil.i(TAG, "destroyFgWindow1");
                resumeRenderForce();
                engineApi.sendMessageToEngine("destroyFgCamera","");
                engineApi.onWindowSurfaceDestroyed(foregroundWindowCache);
                engineApi.destroyWindowCache(foregroundWindowCache);
                foregroundWindowCache = 0;
                mIsCreateFgCamera = false;
                foregroundSurface = null;
                mIsCreateFgWindow = false;
            }
        }
    }



    /**
     * Readings are converted to degrees per second and forwarded each time; one reading in every
     * fifty is also logged.
     */
    SensorEventListener gyroscopeListener =
            new SensorEventListener() {
                final float threshold = 0.05f;
                int sensorChangeCount = 0;

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // radians to degrees
                    float x = event.values[0] * 57.29578f;
                    float y = event.values[1] * 57.29578f;
                    float z = event.values[2] * 57.29578f;

                    // The count runs from 0 to 49, so the fiftieth event sees 49, is logged, and
                    // resets the count to 0.
                    if (!(sensorChangeCount != 49)) {
                        setImuGyroscopeData(x, y, z, true);
                        sensorChangeCount = 0;
                    } else {
                        sensorChangeCount = sensorChangeCount + 1;
                        setImuGyroscopeData(x, y, z, false);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            };

    public void registerSensor() {
        if (!isRegisterSensor) {
            LogUtil.i(TAG, "RegisterSensor");

            // SENSOR_DELAY_GAME sets the rate at which gyroscope events are delivered.
            boolean isRegister =
                    mSensorManager.registerListener(
                            gyroscopeListener, gyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
            LogUtil.i(TAG, "RegisterSensor: " + isRegister);

            // The flag follows the result, so a failed registration leaves it false and the next
            // resumeRenderForce tries again.
            isRegisterSensor = isRegister;
        }
    }

    public void unRegisterSensor() {
        LogUtil.i(TAG, "unRegisterSensor function " + isRegisterSensor);

        if (isRegisterSensor) {
            LogUtil.i(TAG, "unRegisterSensor");

            mSensorManager.unregisterListener(gyroscopeListener);
            isRegisterSensor = false;
        }
    }

    public void setImuGyroscopeData(float x, float y, float z, boolean isDebugLog) {
        // Data is forwarded only while the lock-screen scene is active and the wallpaper is
        // visible, as "x,y,z".
        if (mScreenState != ScreenState.LockScreen) return;
        if (!isVisible) return;


        if (isDebugLog) {
            LogUtil.i(
                    TAG,
                    "sendMessageToEngineTag update mImuMgr ImuGyroscopeData x = "
                            + x
                            + ", y = "
                            + y
                            + ", z = "
                            + z);
        }

        engineApi.sendMessageToEngine("ImuGyroscopeData", x + "," + y + "," + z);
    }



    public void requestSceneChange(ScreenState prevState, ScreenState currentState, boolean ignoreAnimation, float transitionTime) {
        LogUtil.i(TAG, "requestSceneChange: from " + prevState + " to : " + currentState + ", isDirect : " + ignoreAnimation);
        resumeRenderForce();
        // For example, going from launcher to lock with no animation and time 0 sends
        // "launcher,lock,Directly,0.0".
        engineApi.sendMessageToEngine("SceneChange",
                prevState.value + "," + currentState.value + "," + (ignoreAnimation ? "Directly" : "Transition") + "," + String.valueOf(transitionTime));
    }

    public void resumeRenderForce() {
        // The renderer and the gyroscope are started only on the change from not running to
        // running; further calls only raise the counter.
        if (!isRunning) {
            super.resumeRender();
            registerSensor();
            isRunning = true;
        }
        // A negative count left by earlier pauses is reset to 1, so a single resume cancels them
        // all.
        if (needResume <= 0) {
            needResume = 1;
        } else {
            needResume = needResume + 1;
        }
        LogUtil.i(TAG, "resumeRenderForce: " + needResume);
    }

    public void pauseRenderForce() {
        // Rendering actually stops only when the counter is already below -3: from 1, five pauses
        // take it to -4, and the sixth stops rendering, resets it and leaves it at -1.
        if (needResume < -3) {
            Log.i(TAG, "pauseRenderForce currently");
            super.pauseRender();
            unRegisterSensor();
            isRunning = false;
            needResume = 0;
        }
        needResume--;
        LogUtil.i(TAG, "pauseRenderForce: " + needResume);
    }

    private void processEvent(InteractionController.InteractionType interactionType, InteractionEvent interactionEvent) {
        LogUtil.i(TAG, "processEvent: " + interactionType);
    }

    private void processResultSuccess(InteractionController.InteractionType interactionType) {
        LogUtil.i(TAG, "processResultSuccess: " + interactionType);
    }

    private void processResultFailed(InteractionController.InteractionType interactionType, int resultCode, String msg) {
        LogUtil.i(TAG, "processResultFailed: " + interactionType + "," + resultCode + "," + msg);
    }

    private void setScreenMode(ScreenMode screenMode) {
        LogUtil.i(TAG, "setScreenMode: " + screenMode);
        engineApi.sendMessageToEngine("ScreenMode", String.valueOf(screenMode.ordinal()));
    }

    public void setScreenState(ScreenState mScreenState, Bundle extraParams) {
        LogUtil.i(TAG, "setScreenState:" + mScreenState);
        if (isCreateError) {
            return;
        }
        if (!isCreateFinish) {
            return;
        }
        String fromSceneState = "";
        if (null != extraParams) {
            fromSceneState = extraParams.getString("fromState", "");
            LogUtil.i(TAG, "received from scene name: " + fromSceneState);
        }
        // The parameter hides the field, so this reads the state being left before the field is
        // overwritten.
        ScreenState currentScreenState = this.mScreenState;
        this.mScreenState = mScreenState;
        // A fromState extra overrides the stored previous state; without one, power-save mode
        // makes every change direct.
        if (!TextUtils.isEmpty(fromSceneState)) {
            currentScreenState = ScreenState.convert(fromSceneState);
        } else if (mSavePowerMode) {
            requestSceneChange(currentScreenState, mScreenState, true, 0);
            return;
        }
        LogUtil.i(TAG, "target screen state:" + mScreenState + " current screen state:" + currentScreenState);

        if (mScreenState == ScreenState.LockScreen) {
            // Lock screen is entered directly only when the flag is exactly FLAG_SYSTEM; under the
            // default 3 it animates.
            requestSceneChange(currentScreenState, mScreenState, ((mWallPaperFlag == WallpaperManager.FLAG_SYSTEM) ? true : false), 0);
        } else if (mScreenState == ScreenState.GlobalAod) {
            // From the launcher, a single lock or system flag enters AOD directly and the default
            // 3 animates; from any other state AOD always animates.
            if (currentScreenState == ScreenState.Launcher) {
                if (mWallPaperFlag == WallpaperManager.FLAG_LOCK) {
                    requestSceneChange(currentScreenState, mScreenState, true, 0);
                } else if (mWallPaperFlag == WallpaperManager.FLAG_SYSTEM) {
                    requestSceneChange(currentScreenState, mScreenState, true, 0);
                } else {
                    requestSceneChange(currentScreenState, mScreenState, false, 0);
                }
            } else {
                requestSceneChange(currentScreenState, mScreenState, false, 0);
            }
        } else if (mScreenState == ScreenState.LocalAOD) {
            // LocalAOD is entered directly only from the launcher with FLAG_LOCK.
            if (currentScreenState == ScreenState.Launcher && mWallPaperFlag == WallpaperManager.FLAG_LOCK) {
                requestSceneChange(currentScreenState, mScreenState, true, 0);
            } else {
                requestSceneChange(currentScreenState, mScreenState, false, 0);
            }
        } else if (mScreenState == ScreenState.Launcher) {
            // Launcher is entered directly only when the flag is exactly FLAG_LOCK; a Default
            // target sends no scene request, though the field is still updated.
            requestSceneChange(currentScreenState, mScreenState, ((mWallPaperFlag == WallpaperManager.FLAG_LOCK) ? true : false), 0);
        }
    }


}
