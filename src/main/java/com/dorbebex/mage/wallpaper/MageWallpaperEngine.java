/*
 * Wraps a native VFX engine as a live-wallpaper renderer: the host forwards surface, visibility,
 * touch and sensor events here, and setters turn wallpaper settings into string key/value messages
 * sent through VFXEngineApi. Engine messages come back through a listener that maps their keys
 * onto WallpaperEngineCallback readiness and errors and onto WallpaperEventCallback buoy and pool
 * events. Pausing and resuming rendering are moved onto the main thread and tracked in
 * isRenderStopped. Together with the static-mode and force-update flags, that field decides
 * whether sensor data is forwarded and whether a resume is allowed. The constructor must run
 * first, because it starts the native library, installs the hooks and registers with the engine;
 * onDestroy tears these down.
 */
package com.dorbebex.mage.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.cocos.lib.GlobalObject;
import com.dorbebex.mage.VFXEngineApi;

/**
 * Passed to the engine as its lifecycle callback in the constructor; the three lifecycle methods
 * near the end are empty, so those notifications have no effect here.
 */
public class MageWallpaperEngine implements VFXEngineApi.VFXEngineLifecycleCallback {
    private static final String TAG = "MageWallpaperEngine";
    private static final String VERSION = "1.0.0_12";

    /**
     * Both listeners are plain fields read inside the message handler. While this one is null, the
     * handler drops every incoming message, including buoy and pool events meant for the event
     * callback.
     */
    WallpaperEngineCallback mWallpaperEngineCallback;
    WallpaperEventCallback mWallpaperEventCallback;
    VFXEngineApi engineApi;
    Context globalContext;
    /**
     * Bound to the main looper, so pause, resume and force-update calls made on other threads can
     * be re-posted to the main thread.
     */
    private Handler uiHandler;

    /**
     * True from a pauseRender until the next resumeRender that actually resumes. It is only
     * written on the main thread, and it gates IMU forwarding and the force update triggered by a
     * redraw.
     */
    private boolean isRenderStopped;

    /**
     * In static mode, sensor data and delayed scene pauses are ignored, the scene is paused once
     * it finishes initializing, and resumeRender refuses to run unless forceUpdate requested it.
     */
    private boolean isStatic = false;

    /**
     * Set by forceUpdate just before its resumeRender, so that call gets past the static-mode
     * check.
     */
    private boolean isFromForceUpdate = false;

    /**
     * Last surface size from onSurfaceChanged; onSurfaceRedrawNeeded compares the two to tell
     * portrait from landscape, and both stay 0 until the first surface change.
     */
    private int mWidth = 0;
    private int mHeight = 0;

    public MageWallpaperEngine(Context context) {
        LogUtil.i(TAG, "MageWallpaperEngine version: " + VERSION);
        // Referencing WallpaperNativeLib here runs its static block, so the native library is
        // loaded before any engine call.
        WallpaperNativeLib.entryPoint();
        globalContext = context;
        engineApi = new VFXEngineApi();
        isRenderStopped = false;
        uiHandler = new Handler(Looper.getMainLooper());

        // Ties GlobalObject to the engine's create and destroy hooks; onSurfaceRedrawNeeded later
        // reads the display through GlobalObject.getContext().
        engineApi.setEngineApiHookCallback(new VFXEngineApi.VFXEngineApiHookCallback() {
            @Override
            public void onCreate(Context hostContext) {
                GlobalObject.init(hostContext, null, false);
            }

            @Override
            public void onDestroy(Context context) {
                GlobalObject.destroy();
            }
        });
        engineApi.setEngineMessageListener(new VFXEngineApi.VFXEngineMessageCallback() {
            @Override
            public void onMessage(String key, String value) {
                if (mWallpaperEngineCallback == null) {
                    return;
                }
                switch (key) {
                    case "engine-onInit":
                        LogUtil.i(TAG, "onRenderEngineReady");
                        mWallpaperEngineCallback.onRenderEngineReady();
                        break;
                    // Each error key maps onto one WallpaperErrorCode, and the engine's value
                    // string is passed through as the status.
                    case "assets-loadFailed":
                        mWallpaperEngineCallback.onRenderEngineError(
                                WallpaperErrorCode.AssetsLoadFailed, value);
                        LogUtil.i(TAG, "onRenderEngineError:AssetsLoadFailed");
                        break;
                    case "file-notExist":
                        mWallpaperEngineCallback.onRenderEngineError(
                                WallpaperErrorCode.FileNotExistError, value);
                        LogUtil.i(TAG, "onRenderEngineError:FileNotExistError");
                        break;
                    case "engine-error":
                        mWallpaperEngineCallback.onRenderEngineError(
                                WallpaperErrorCode.EngineInternalError, value);
                        LogUtil.i(TAG, "onRenderEngineError:EngineInternalError");
                        break;
                    case "pool-onBuoyStopInplace":
                        if (mWallpaperEventCallback != null) {
                            mWallpaperEventCallback.onBuoyStopInplace();
                        }
                        LogUtil.i(TAG, "pool-onBuoyStopInplace");
                        break;
                    case "scene-initFinished":
                        // A static wallpaper is paused right after its scene finishes
                        // initializing. The pause is posted, so it runs on the main thread after
                        // this handler returns.
                        if (isStatic) {
                            LogUtil.i(TAG, "isStatic");
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pauseRender();
                                }
                            });
                        }
                        // falls through to the touch-down handling
                    case "pool-onTouchDown":
                        LogUtil.i(TAG, "pool-onTouchDown: " + value);
                        // Only the exact values "succeeded" and "failed" notify the listener; a
                        // scene-initFinished message that falls through has its value tested the
                        // same way.
                        if (mWallpaperEventCallback != null && value.equals("succeeded")) {
                            mWallpaperEventCallback.onTouchBuoyDown(true);
                        }
                        if (mWallpaperEventCallback != null && value.equals("failed")) {
                            mWallpaperEventCallback.onTouchBuoyDown(false);
                        }
                        break;
                    case "pool-onSceneAnimStop":
                        if (mWallpaperEventCallback != null) {
                            mWallpaperEventCallback.onPoolSceneAnimStop();
                        }
                        LogUtil.i(TAG, "pool-onSceneAnimStop");
                        // The end of the scene animation always pauses rendering, in static mode
                        // or not.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pauseRender();
                            }
                        });
                        break;
                    case "pool-onBuoyAnimStop":
                        if (mWallpaperEventCallback != null) {
                            mWallpaperEventCallback.onBuoyAnimStop();
                        }
                        LogUtil.i(TAG, "pool-onBuoyAnimStop");
                        break;
                    default:
                        break;
                }
            }
        });
        engineApi.register(this);
    }

    public void setWallpaperEngineCallback(WallpaperEngineCallback callback) {
        mWallpaperEngineCallback = callback;
    }

    public void setWallpaperEventCallback(WallpaperEventCallback callback) {
        mWallpaperEventCallback = callback;
    }

    public void setStatic(boolean isStatic) {
        LogUtil.i(TAG, "set static mode: " + isStatic);
        this.isStatic = isStatic;

        // Only switching static mode on is sent to the engine; passing false changes the local
        // checks but sends nothing.
        if (this.isStatic) {
            engineApi.sendMessageToEngine("isStatic", "1");
        }
    }

    public void setWallpaperFilePath(String path) {
        LogUtil.i(TAG, "setWallpaperFilePath: " + path);
        engineApi.sendMessageToEngine("wallpaperFilePath", path);
    }

    public void setBuoyPosition(float x, float y) {
        LogUtil.i(TAG, "setBuoyPosition: (" + x + ", " + y +")");
        // Coordinates are sent as one "x,y" string built from the floats' default text, e.g. (0.5,
        // 0.25) becomes "0.5,0.25".
        engineApi.sendMessageToEngine("buoyPosition", x + "," + y);
    }

    public boolean setGravityAcceleration(float acceleration) {
        LogUtil.i(TAG, "setGravityAcceleration: (" + acceleration + ")");
        // Accepts 0.2 to 10.0 inclusive and otherwise returns false without sending. 0.2f itself
        // passes, because widened to double it is slightly above 0.2.
        if (acceleration > 10.0f || acceleration < 0.2) {
            return false;
        }
        engineApi.sendMessageToEngine("gravityAcceleration", String.valueOf(acceleration));
        return true;
    }

    public void resetBuoySpeed() {
        LogUtil.i(TAG, "resetBuoySpeed");
        engineApi.sendMessageToEngine("resetBuoySpeed", "reset");
    }

    public void resetImuData() {
        LogUtil.i(TAG, "resetImuData");
        engineApi.sendMessageToEngine("resetImuData", "reset");
    }

    public void setMoveRange(float v1x, float v1y, float v2x, float v2y) {
        // Each of the four values must lie in [0, 1], or the call returns silently. Nothing checks
        // that the first point is above and to the left of the second.
        if (v1x > 1.0f || v1y > 1.0f || v2x > 1.0f || v2y > 1.0f ||
                v1x < 0.0f || v2x < 0.0f || v2y < 0.0f || v1y < 0.0f) {
            return;
        }
        LogUtil.i(TAG, "setMoveRange, top_left: (" + v1x + ", " + v1y
                + "), bottom_right: (" + v2x + ", " + v2y + ")");
        engineApi.sendMessageToEngine("buoyMoveRange", v1x + "," + v1y + "," + v2x + "," + v2y);
    }

    public void pauseSceneDelay(int time) {
        LogUtil.i(TAG, "pauseSceneDelay: " + time);
        if (isStatic) {
            return;
        }
        // Delays below 30 are raised to 30, e.g. 10 becomes 30 while 100 is sent unchanged.
        time = Math.max(time, 30);
        engineApi.sendMessageToEngine("buoyScenePause", String.valueOf(time));
    }

    public void resumeScene() {
        engineApi.sendMessageToEngine("buoySceneResume", "buoySceneResume");
    }

    public void setBuoySinkAndFloatSpeed(float sinkSpeed, float floatSpeed) {
        // The negated comparisons send out-of-range and NaN values alike to the defaults. The
        // bounds are exclusive, so a sink speed of 2.0 becomes 0.8 and a float speed of 0.2
        // becomes 0.4.
        if (!(sinkSpeed > 0.2) || !(sinkSpeed < 2.0)) {
            sinkSpeed = 0.8f;
        }
        if (!(floatSpeed > 0.2) || !(floatSpeed < 2.0)) {
            floatSpeed = 0.4f;
        }
        engineApi.sendMessageToEngine("buoySinkSpeed", sinkSpeed + "," + floatSpeed);
    }

    public boolean setEngineFps(EngineFps fps) {
        LogUtil.i(TAG, "setEngineFps: " + fps);
        int targetFps;
        // LOW_FRAME is sent as "30" and HIGH_FRAME as "60"; a true result means a message was
        // sent.
        switch (fps) {
            case LOW_FRAME:
                targetFps = 30;
                break;
            case HIGH_FRAME:
                targetFps = 60;
                break;
            default:
                return false;
        }

        engineApi.sendMessageToEngine("engineFps", String.valueOf(targetFps));
        return true;
    }

    public void setResourceVersionCode(int versionCode) {
        engineApi.sendMessageToEngine("resourceVersionCode", String.valueOf(versionCode));
    }

    public void pauseRender() {
        // Calls from other threads re-post this same method to the main thread, so the flag is
        // only touched there and such a call returns before the pause takes effect.
        if (isMainThread()) {
            LogUtil.i(TAG, "pauseRender, isRenderStopped: " + isRenderStopped);
            // Repeated pauses are no-ops, so the two messages go out once per pause.
            if (isRenderStopped) {
                return;
            }

            isRenderStopped = true;
            // Particles and render status are flagged before the engine pauses, and resumeRender
            // undoes the same steps in reverse order.
            engineApi.sendMessageToEngine("setParticleStopped", "1");
            engineApi.sendMessageToEngine("renderStatus", "1");
            engineApi.pauseRender();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    pauseRender();
                }
            });
        }
    }

    public void resumeRender() {
        if (isMainThread()) {
            // In static mode, only a resume started by forceUpdate gets past this check.
            if (isStatic && !isFromForceUpdate) {
                LogUtil.i(TAG, "currently in static mode, fail to resume render");
                return;
            }
            LogUtil.i(TAG, "resumeRender, isRenderStopped: " + isRenderStopped);
            if (!isRenderStopped) {
                return;
            }
            LogUtil.i(TAG, "resumeRender, isFromForceUpdate changed to false");
            // The force flag is cleared only here, when a resume really takes place.
            isFromForceUpdate = false;
            isRenderStopped = false;
            engineApi.resumeRender();
            engineApi.sendMessageToEngine("renderStatus", "0");
            engineApi.sendMessageToEngine("setParticleStopped", "0");
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    resumeRender();
                }
            });
        }
    }

    public boolean isRenderStopped() {
        return isRenderStopped;
    }

    public boolean setDriftVelocity(float velocity) {
        LogUtil.i(TAG, "setDriftVelocity: " + velocity);
        // Accepts 0 to 0.055 inclusive and otherwise returns false without sending.
        if (velocity < 0.0f) {
            return false;
        } else if (velocity > 0.055) {
            return false;
        }
        engineApi.sendMessageToEngine("driftVelocity", String.valueOf(velocity));
        return true;
    }

    public void setImuGyroscopeData(float x, float y, float z) {
        // Sensor samples are dropped while rendering is stopped or the wallpaper is static.
        if (isRenderStopped || isStatic) {
            return;
        }
        // Gyroscope values are converted from radians to degrees before sending, e.g. 1.0 becomes
        // about 57.29578.
        x = (float) Math.toDegrees(x);
        y = (float) Math.toDegrees(y);
        z = (float) Math.toDegrees(z);
        engineApi.sendMessageToEngine("imuGyroscopeData", x + "," + y + "," + z);
    }

    public void setImuAccelerationData(float x, float y, float z) {
        if (isRenderStopped || isStatic) {
            return;
        }
        engineApi.sendMessageToEngine("imuAccelerationData", x + "," + y + "," + z);
    }

    public void setCausticsAlpha(int alpha) {
        // Out-of-range alpha is logged as an error and not sent; 0 and 255 are both valid.
        if (alpha < 0 || alpha > 255) {
            LogUtil.e(TAG, "please check the validity of the alpha value!");
            return;
        }
        LogUtil.i(TAG, "setCausticsAlpha : " + alpha);
        engineApi.sendMessageToEngine("setCausticsAlpha", String.valueOf(alpha));
    }

    public void setCausticsDensity(float causticsDensityInSub, float causticsDensityInOthers) {
        // Both densities must be within 0 to 2 inclusive; one bad value stops both from being
        // sent.
        if (causticsDensityInSub < 0.0f || causticsDensityInSub > 2.0 ||
                causticsDensityInOthers < 0.0f || causticsDensityInOthers > 2.0) {
            LogUtil.e(TAG, "please check the validity of the density value!");
            return;
        }
        LogUtil.i(TAG, "setCausticsDensityInSub : " + causticsDensityInSub +
                " setCausticsDensityInOthers : " + causticsDensityInOthers);
        engineApi.sendMessageToEngine("setCausticsDensity",
                causticsDensityInSub + "," + causticsDensityInOthers);
    }

    public void setPoolTexBrightness(float brightnessInSub, float brightnessInOthers) {
        // Same 0 to 2 inclusive check as the densities, applied to both brightness values
        // together.
        if (brightnessInSub < 0.0f || brightnessInSub > 2.0 ||
                brightnessInOthers < 0.0f || brightnessInOthers > 2.0) {
            LogUtil.e(TAG, "please check the validity of the brightness value!");
            return;
        }
        LogUtil.i(TAG, "setPoolTexBrightnessInSub : " + brightnessInSub
                + " setPoolTexBrightnessInOthers : " + brightnessInOthers);
        engineApi.sendMessageToEngine("setPoolTexBrightness",
                brightnessInSub + "," + brightnessInOthers);
    }

    public void setPoolTexContrast(float brightnessInTopLeft, float brightnessInBottomRight) {
        // Same 0 to 2 inclusive check again, here for the two contrast values.
        if (brightnessInTopLeft < 0.0f || brightnessInTopLeft > 2.0 ||
                brightnessInBottomRight < 0.0f || brightnessInBottomRight > 2.0) {
            LogUtil.e(TAG, "please check the validity of the brightness value!");
            return;
        }
        LogUtil.i(TAG, "setPoolTexBrightnessInTopLeft : " + brightnessInTopLeft
                + " setPoolTexBrightnessInBottomRight : " + brightnessInBottomRight);
        engineApi.sendMessageToEngine("setPoolTexContrast",
                brightnessInTopLeft + "," + brightnessInBottomRight);
    }

    public void setPoolColor(String color) {
        LogUtil.i(TAG, "setPoolColor : " + color);
        // Colour strings are sent exactly as given, with no validation here; the same is true for
        // the next four setters.
        engineApi.sendMessageToEngine("setPoolColor", color);
    }

    public void setCausticsColor(String color) {
        LogUtil.i(TAG, "setCausticsColor : " + color);
        engineApi.sendMessageToEngine("setCausticsColor", color);
    }

    public void setShallowColor(String color) {
        LogUtil.i(TAG, "setShallowColor : " + color);
        engineApi.sendMessageToEngine("setShallowColor", color);
    }

    public void setDeepColor(String color) {
        LogUtil.i(TAG, "setDeepColor : " + color);
        engineApi.sendMessageToEngine("setDeepColor", color);
    }

    public void setBuoyLightness(String color) {
        LogUtil.i(TAG, "setBuoyLightness : " + color);
        engineApi.sendMessageToEngine("setBuoyLightness", color);
    }

    public void forceUpdate() {
        if (isMainThread()) {
            // Only a stopped renderer is force-updated; a running one is already drawing.
            if (!isRenderStopped()) {
                LogUtil.i(TAG, "render is running, no need to execute force update");
                return;
            }

            // Setting this first lets resumeRender pass its static-mode check, and resumeRender
            // clears it again.
            isFromForceUpdate = true;
            LogUtil.i(TAG, "force update, begin execute resumeRender");
            // On the main thread, resumeRender and pauseRender act at once instead of posting.
            // Rendering therefore stays resumed for the 44 ms sleep, and the main thread is
            // blocked during it.
            resumeRender();
            try {
                Thread.sleep(44);
            } catch (InterruptedException e) {
                // An interrupt during the sleep escapes as an unchecked exception, and the closing
                // pauseRender is skipped.
                throw new RuntimeException(e);
            }
            LogUtil.i(TAG, "force Update, begin execute pauseRender");
            pauseRender();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    forceUpdate();
                }
            });
        }
    }

    public void initScene() {
        LogUtil.i(TAG, "initScene");
        // The no-argument form uses scene state 1.
        initScene(1);
    }

    public void initScene(int sceneState) {
        LogUtil.i(TAG, "initScene: " + sceneState);
        engineApi.sendMessageToEngine("initScene", String.valueOf(sceneState));
    }

    public void onCreate(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onCreate");
        // The engine receives the application context and its assets rather than the wallpaper's
        // own context.
        engineApi.onCreate(globalContext.getApplicationContext(), globalContext.getAssets());
    }

    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
        LogUtil.i(TAG, "onSurfaceChanged, mWidth: " + mWidth + ", mHeight: " + mHeight);
        // The size is stored before forwarding, so the next redraw can work out the orientation.
        engineApi.surfaceChanged(surfaceHolder.getSurface(), format, mWidth, mHeight);
    }

    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        engineApi.surfaceRedrawNeeded(surfaceHolder.getSurface());
        Display display = ((WindowManager) GlobalObject.getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int nativeScreenDir = display.getRotation();
        LogUtil.i(TAG, "onSurfaceRedrawNeeded, current screen rotation: " + nativeScreenDir);
        // Small screens get Sub and portrait surfaces get MainV; landscape surfaces pick by
        // rotation. For example, a 2400x1080 surface at ROTATION_270 gets Horizontal90, and at any
        // other rotation it gets Horizontal270. Before any surface change both sizes are 0, so a
        // redraw lands in the landscape branches.
        if (CommonUtils.isSmallScreen()) {
            setScreenMode(ScreenMode.Sub);
        } else if (mWidth < mHeight) {
            setScreenMode(ScreenMode.MainV);
        } else if (nativeScreenDir == Surface.ROTATION_270) {
            setScreenMode(ScreenMode.Horizontal90);
        } else {
            setScreenMode(ScreenMode.Horizontal270);
        }
        LogUtil.i(TAG, "onSurfaceRedrawNeeded, isRenderStopped: " + isRenderStopped);
        // A paused wallpaper still gets a fresh frame after a redraw request, through
        // forceUpdate's brief resume.
        if (isRenderStopped()) {
            forceUpdate();
        }
    }

    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        // The engine is started before the surface is attached; onSurfaceDestroyed mirrors this by
        // stopping before detaching.
        engineApi.onStart();
        engineApi.surfaceCreated(surfaceHolder.getSurface());
    }

    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceDestroyed");
        engineApi.onStop();
        engineApi.surfaceDestroyed(surfaceHolder.getSurface());
    }

    public void onVisibilityChanged(boolean isVisible) {
        LogUtil.i(TAG, "onVisibilityChanged: " + isVisible);
        // Visibility drives both the engine's pause and resume and its window focus state.
        if (isVisible) {
            engineApi.onResume();
        } else {
            engineApi.onPause();
        }
        engineApi.onWindowFocusChanged(isVisible);
    }

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Listeners are unregistered and the native side is exited before the engine itself is
        // destroyed.
        engineApi.unregisterAll();
        WallpaperNativeLib.exitPoint();
        engineApi.onDestroy();
    }

    public void onTouchEvent(MotionEvent event) {
        engineApi.onTouchEvent(event);
    }

    private void setScreenMode(ScreenMode screenMode) {
        LogUtil.i(TAG, "setScreenMode: " + screenMode);
        // The mode is sent as its ordinal, from 0 for Sub to 3 for Horizontal270, so reordering
        // ScreenMode changes what the engine receives.
        engineApi.sendMessageToEngine("screenMode", String.valueOf(screenMode.ordinal()));
    }

    private boolean isMainThread() {
        // Compares thread identity with the main looper's thread; pauseRender, resumeRender and
        // forceUpdate branch on this.
        Thread mainThread = Looper.getMainLooper().getThread();
        Thread currentThread = Thread.currentThread();
        return mainThread == currentThread;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onUpdated() {

    }

    @Override
    public void onDestroyed() {

    }

    /**
     * Each constant matches one engine error key: assets-loadFailed, engine-error and
     * file-notExist.
     */
    public enum WallpaperErrorCode {
        AssetsLoadFailed,
        EngineInternalError,
        FileNotExistError,
    }

    private enum ScreenMode {
        Sub,
        MainV,
        Horizontal90,
        Horizontal270
    }

    public enum ImuControllerMode {
        Gyroscope,
        Accelerometer
    }

    public enum EngineFps {
        LOW_FRAME,
        HIGH_FRAME,
    }

    public interface WallpaperEngineCallback {
        void onRenderEngineReady();
        void onRenderEngineError(WallpaperErrorCode errCode, String status);
    }

    /**
     * Only onTouchBuoyDown must be implemented; the other events default to doing nothing.
     */
    public interface WallpaperEventCallback {
        void onTouchBuoyDown(boolean hit);
        default void onBuoyStopInplace() {
        }
        default void onBuoyAnimStop() {
        }
        default void onPoolSceneAnimStop() {
        }
    }
}
