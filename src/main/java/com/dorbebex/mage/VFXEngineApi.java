/*
 * Wraps a native rendering engine behind a Java object that an Android host drives through
 * lifecycle, surface, window and touch calls, each passed over JNI with the handle that
 * loadNativeCode returns in onCreate. onCreate must run first. It reads manifest metadata, loads
 * the native library, creates the handle, and sets up the thermal and interaction managers that
 * later calls rely on. Java reaches the engine in two ways: direct native calls gated on the
 * loaded flag or the handle, and Runnables that are queued and then drained on the engine thread
 * in onNativeEngineUpdated. The native side calls back through the onNative methods to deliver
 * messages, record the render thread id and notify registered lifecycle callbacks.
 */
package com.dorbebex.mage;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MAGE VFXEngineApi.
 */

public class VFXEngineApi {

    /**
     * Receives every engine message whose key is not the diagnostic key; see onNativeMessage for
     * the thread it runs on.
     */
    public interface VFXEngineMessageCallback {
        public void onMessage(String messageKey, String messageValue);
    }

    /**
     * Category written as MageCategory in the diagnostic JSON built by assembleDFXJson.
     */
    public enum DFXCategory {
        UIThread("UIThread"), RenderThread("RenderThread"), Problem("Problem"), VFXApi("VFXApi");
        private String name;

        /**
         * The stored name is the exact string placed in the JSON, so renaming a constant does not
         * change the output.
         */
        private DFXCategory(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Written as MageTypeName, but only for the VFXApi and Problem categories; None maps to an
     * empty string.
     */
    public enum DFXProblemType {
        None(""), IOFile("IOFile"), ApiCall("ApiCall");
        private String name;

        private DFXProblemType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * MAGE version code.
     */
    private final int VERSION_2 = 240614;

    private static final String TAG = "VFXEngineApi";
    /**
     * Zero means there is no native engine. loadNativeCode sets it in onCreate and onDestroy
     * resets it to zero, and the tick, message and adb paths check it before calling native code.
     */
    private long mNativeHandle = 0;
    private Context mContext;
    /**
     * Device and app facts gathered in onCreate and cleared in onDestroy.
     */
    private HashMap<String, String> mDfxInfo = new HashMap<String, String>();
    /**
     * Key under which thermal level changes are sent to the engine as the decimal ordinal of the
     * level.
     */
    private final String VFX_MESSAGE_KEY_ThermalLevel = "VFX_ThermalLevel";

    //DFX使用
    private boolean printReportToHiView = false;
    /**
     * reportToHiView and onNativeEngineDestroyed return early while this is false, and the code
     * shown never sets it to true.
     */
    private boolean reportLogToHiView = false;

    /**
     * Messages from native code with exactly this key are treated as diagnostic JSON and are not
     * passed to the message listener.
     */
    private final String DFX_KEY = "dfx-info";

    /**
     * Set by onDestroy and cleared by onCreate and onStart. While it is set, the surface, focus
     * and configuration calls only log.
     */
    private boolean mDestroyed = false;
    /**
     * Holds the object most recently constructed, so a second constructor call replaces the first.
     */
    private static VFXEngineApi instance = null;

    /**
     * Returns null before any constructor has run and after releaseInstance.
     */
    public static VFXEngineApi getInstance() {
        return instance;
    }

    /**
     * judge whether the instance is valid or not
     *
     * @return true for valid，false for invalid.
     */
    public static boolean isInstanceValid() {
        return instance != null;
    }

    public static void releaseInstance() {
        // Clears only the static reference; it does not destroy the native engine, so onDestroy
        // must still be called on the object.
        instance = null;
    }

    public VFXEngineApi() {
        instance = this;
    }

    /**
     * Host hooks. onCreate runs after the native handle is built, and onDestroy runs after the
     * native code is unloaded.
     */
    public interface VFXEngineApiHookCallback {
        public void onCreate(Context context);

        public void onDestroy(Context context);
    }

    VFXEngineApiHookCallback mCallback = null;

    public VFXEngineApi(VFXEngineApiHookCallback callback) {
        mCallback = callback;
        instance = this;
    }

    public void setEngineApiHookCallback(VFXEngineApiHookCallback callback) {
        mCallback = callback;
    }

    // Function Public Start

    public boolean isUIThread() {
        // True only on the thread whose Looper is the main one.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public boolean isRenderThread() {
        // renderThreadId stays -1 until native code first calls back, so this returns false before
        // then.
        return Process.myTid() == renderThreadId;
    }

    /**
     * Gates most native calls. Native methods cannot be invoked until the library is loaded.
     */
    private boolean isMageLibraryLoaded = false;

    private ArrayList<VFXEngineLifecycleCallback> mEngineLifecycleCallbacks = new ArrayList<VFXEngineLifecycleCallback>();

    private Object mEngineMessageLock = new Object();
    private VFXEngineMessageCallback mEngineMessageCallback = null;
    /**
     * Work for the engine thread. Entries are added under mRunnableLock and run in insertion order
     * by onNativeEngineUpdated.
     */
    private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
    private Object mRunnableLock = new Object();

    private MAGEADPFManager adpfManager = null;
    /**
     * Thread id of the engine thread, captured from native callbacks; -1 until the first one
     * arrives.
     */
    private int renderThreadId = -1;
    private MAGEInteractionManager interactionManager = null;

    // Function Public End

    // Function Life Start
    private Bundle applicationMetaBundle = null;

    /**
     * Loads the library named by the android.app.lib_name manifest metadata. It returns early if a
     * library is already loaded, and it leaves the flag false when no metadata or no name is
     * found.
     */
    private void onLoadNativeLibraries(Context context) {
        if (isMageLibraryLoaded) {
            Log.i(TAG, "onLoadNativeLibraries already loaded...");
            return;
        }
        if (applicationMetaBundle == null) {
            isMageLibraryLoaded = false;
        } else {
            String mainlib_name = applicationMetaBundle.getString("android.app.lib_name");
            if (!TextUtils.isEmpty(mainlib_name)) {
                // The flag is set before loadLibrary, so it is already true when the load runs.
                isMageLibraryLoaded = true;
            } else {
                return;
            }
            System.loadLibrary(mainlib_name);
            return;
        }
    }

    /**
     * Lets a host load the library itself before onCreate; the flag then makes
     * onLoadNativeLibraries return early.
     */
    public void loadLibraryBeforeOnCreate(String lib_name) {
        try {
            // Set first so the library counts as loaded, then reset to false in the catch if
            // loading throws.
            isMageLibraryLoaded = true;
            System.loadLibrary(lib_name);
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(TAG, "loadLibraryBeforeOnCreate failed, " + t.getLocalizedMessage());
            isMageLibraryLoaded = false;
        }
    }

    /**
     * Null-tolerant wrapper, since getExternalFilesDir and getObbDir may return null when storage
     * is unavailable.
     */
    private static String getAbsolutePath(final File file) {
        return (file != null) ? file.getAbsolutePath() : null;
    }

    /**
     * Must run before any other lifecycle or interaction call, because it creates the handle, the
     * ADPF manager and the interaction manager that those calls use without null checks.
     */
    public void onCreate(Context context, AssetManager assetManager) {
        mDestroyed = false;
        mContext = context;

        try {
            // Metadata drives library loading, log printing and the adb receiver, so it has to be
            // read before those steps.
            applicationMetaBundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Throwable t) {
            t.printStackTrace();
            applicationMetaBundle = null;
        }
        // Only controls whether reports are also written to logcat, and only once reporting itself
        // is on.
        printReportToHiView = getApplicationMetaBoolean("mage.print.hiviewlog");

        onLoadNativeLibraries(context);

        String filesDir = getAbsolutePath(context.getFilesDir());
        String obbDir = getAbsolutePath(context.getObbDir());
        String externalFilesDir = getAbsolutePath(context.getExternalFilesDir(null));

        mDfxInfo.put("PackageName", context.getPackageName());
        mDfxInfo.put("Model", TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
        mDfxInfo.put("SysOsInfo", TextUtils.isEmpty(android.os.Build.FINGERPRINT) ? "" : android.os.Build.FINGERPRINT);
        mDfxInfo.put("AndroidApi", String.valueOf(Build.VERSION.SDK_INT));
        mDfxInfo.put("ChipType", TextUtils.isEmpty(android.os.Build.BOARD) ? "" : android.os.Build.BOARD);
        // Falls back to 0 if the brightness setting cannot be read.
        int screenBrightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        mDfxInfo.put("ScreenBrightness", String.valueOf(screenBrightness));
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Stored as width, then X, then height, for example "1080X2400".
        mDfxInfo.put("ScreenSize", String.valueOf(windowManager.getDefaultDisplay().getWidth()).concat("X").concat(String.valueOf(windowManager.getDefaultDisplay().getHeight())));
        mDfxInfo.put("VFXVersion", String.valueOf(VERSION_2));

        Log.d(TAG, "MAGE JAVA SDK :" + VERSION_2 + "," + isUIThread());

        Log.d(TAG, "filesDir=" + filesDir);
        Log.d(TAG, "obbDir=" + obbDir);
        Log.d(TAG, "externalFilesDir=" + externalFilesDir);
        // Without a loaded library the handle stays 0, which later disables ticks and queued
        // messages.
        if (isMageLibraryLoaded) {
            mNativeHandle = loadNativeCode(context, assetManager, filesDir, obbDir, externalFilesDir);
        } else {
            Log.e(TAG, "Mage library not loaded, loadNativeCode call failed !!!");
        }

        if (mCallback != null) {
            mCallback.onCreate(mContext);
        }

        adpfManager = new MAGEADPFManager(context);
        // Thermal changes reach the engine through the event queue, so they take effect only on
        // the next engine update. For example, the third level constant is sent as "2".
        adpfManager.setThermalLevelChangeListener(new MAGEADPFManager.OnThermalLevelChangeListener() {
            @Override
            public void onThermalLevelChanged(MAGEADPFManager.VFXThermalLevel thermal_level) {
                VFXEngineApi.this.sendMessageToEngine(VFX_MESSAGE_KEY_ThermalLevel, String.valueOf(thermal_level.ordinal()));
            }
        });
        // Started after the native handle exists. sendMessageToEngine drops messages while the
        // handle is 0.
        adpfManager.onCreate();
        reportToHiView(assembleAppInfoDFXJson());

        interactionManager = new MAGEInteractionManager();
        boolean enable_adb_cmd = false;
        if (applicationMetaBundle != null) {
            enable_adb_cmd = applicationMetaBundle.getBoolean("mage.adb.cmd");
        }
        if (enable_adb_cmd) {
            // Unregisters any receiver left from an earlier onCreate, so repeated calls do not
            // register twice.
            if (actionReceiver != null) {
                mContext.getApplicationContext().unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }
            actionReceiver = new MAGEActionReceiver();
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.addAction("com.dorbebex.mage.adb.cmd");
            // Exported so broadcasts from outside the app, such as a shell, can reach it. It
            // registers only when the mage.adb.cmd metadata is true.
            mContext.getApplicationContext().registerReceiver(actionReceiver, actionFilter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Like the other lifecycle methods, calling from another thread only logs a warning and the
     * call still goes ahead.
     */
    public void onStart() {//必須在UI Thread
        if (!isUIThread()) {
            Log.w(TAG, "onStart must call on ui thread !!!");
        }
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onStart"));
        // Clears the destroyed flag, so surface calls work again after an onDestroy followed by
        // onStart.
        mDestroyed = false;
        if (isMageLibraryLoaded) {
            onStartNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onStartNative call failed !!!");
        }
    }

    public void onStop() {//必須在UI Thread
        if (!isUIThread()) {
            Log.w(TAG, "onStop must call on ui thread !!!");
        }
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onStop"));
        if (isMageLibraryLoaded) {
            onStopNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onStopNative call failed !!!");
        }
    }


    public void onResume() {//必須在UI Thread
        if (!isUIThread()) {
            Log.w(TAG, "onResume must call on ui thread !!!");
        }
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onResume"));
        if (isMageLibraryLoaded) {
            onResumeNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onResumeNative call failed !!!");
        }
        if (interactionManager != null) {
            interactionManager.onResume();
        }
    }

    public void onPause() {//必須在UI Thread
        if (!isUIThread()) {
            Log.w(TAG, "onPause must call on ui thread !!!");
        }
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onPause"));
        if (isMageLibraryLoaded) {
            onPauseNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onPauseNative call failed !!!");
        }
        if (interactionManager != null) {
            interactionManager.onPause();
        }
    }

    /**
     * Same as onStop: pauses rendering through the native stop path.
     */
    public void pauseRender() {
        onStop();
    }

    /**
     * Same as onStart, so it also clears the destroyed flag.
     */
    public void resumeRender() {
        onStart();
    }

    /**
     * Gated on the handle instead of the loaded flag, so nothing happens when the library loaded
     * but loadNativeCode returned 0.
     */
    public void onEngineTick() {
        if (mNativeHandle != 0) {
            onTickNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onEngineTick call failed !!!");
        }
    }

    /**
     * Requires an earlier onCreate, since the ADPF and interaction managers are dereferenced
     * without null checks.
     */
    public void onDestroy() {//必須在UI Thread
        if (!isUIThread()) {
            Log.w(TAG, "onDestroy must call on ui thread !!!");
        }

        if (actionReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(actionReceiver);
            actionReceiver = null;
        }

        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onDestroy"));
        // Set before the native teardown so any surface callbacks that come in meanwhile are
        // ignored.
        mDestroyed = true;

        if (mNativeHandle != 0) {
            Log.i(TAG, "call surfaceDestroyed from onDestroy");
            // The surface is torn down here while the handle is still valid, because
            // unloadNativeCode and the reset to zero follow.
            onSurfaceDestroyedNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onSurfaceDestroyedNative call failed !!!");
        }

        if (isMageLibraryLoaded) {
            unloadNativeCode(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, unloadNativeCode call failed !!!");
        }
        // Zeroing the handle stops onEngineTick, and it also stops any Runnable still queued from
        // reaching native code.
        mNativeHandle = 0;

        if (mCallback != null) {
            mCallback.onDestroy(mContext);
        }

        mEngineMessageCallback = null;
        // Drops pending engine work so none of it runs against the unloaded engine.
        mEventQueue.clear();
        mEngineLifecycleCallbacks.clear();
        // The listener is removed before the manager stops, so no thermal message is queued during
        // shutdown.
        adpfManager.setThermalLevelChangeListener(null);
        adpfManager.onDestroy();
        mDfxInfo.clear();

        interactionManager.onStopSwingGesture();
        interactionManager.onStopSwingGazing();
    }

    public long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * The diagnostic report is sent even when the call is then skipped because the object is
     * destroyed.
     */
    public void surfaceCreated(Surface surface) {
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "surfaceCreated"));
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onSurfaceCreatedNative(mNativeHandle, surface);
            } else {
                Log.e(TAG, "Mage library not loaded, onSurfaceCreatedNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call surfaceCreated failed, because has destroyed!!!");
        }
    }

    public void surfaceChanged(Surface surface, int format, int width, int height) {
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "surfaceChanged"));
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onSurfaceChangedNative(mNativeHandle, surface, format, width, height);
            } else {
                Log.e(TAG, "Mage library not loaded, onSurfaceChangedNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call surfaceChanged failed, because has destroyed!!!");
        }
    }

    public void surfaceRedrawNeeded(Surface surface) {
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "surfaceRedrawNeeded"));
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onSurfaceRedrawNeededNative(mNativeHandle, surface);
            } else {
                Log.e(TAG, "Mage library not loaded, onSurfaceRedrawNeededNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call surfaceRedrawNeeded failed, because has destroyed!!!");
        }
    }

    /**
     * The surface must not be null because toString is called on it for the log.
     */
    public void surfaceDestroyed(Surface surface) {
        Log.i(TAG, "call surfaceDestroyed from surfaceDestroyed:" + surface.toString());
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "surfaceDestroyed"));
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onSurfaceDestroyedNative(mNativeHandle);
            } else {
                Log.e(TAG, "Mage library not loaded, onSurfaceDestroyedNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call surfaceDestroyed failed, because has destroyed!!!");
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        reportToHiView(assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, "onWindowFocusChanged"));
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onWindowFocusChangedNative(mNativeHandle, hasFocus);
            } else {
                Log.e(TAG, "Mage library not loaded, onWindowFocusChangedNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call onWindowFocusChanged failed, because has destroyed!!!");
        }
    }

    /**
     * Only tells the engine that the configuration changed; newConfig itself is not passed on.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (!mDestroyed) {
            if (isMageLibraryLoaded) {
                onConfigurationChangedNative(mNativeHandle);
            } else {
                Log.e(TAG, "Mage library not loaded, onConfigurationChangedNative call failed !!!");
            }
        } else {
            Log.w(TAG, "call onConfigurationChangedNative failed, because has destroyed!!!");
        }
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void onAttachedToWindow() {
        if (isMageLibraryLoaded) {
            onAttachToWindowNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onAttachToWindowNative call failed !!!");
        }
    }

    public void onDetachedFromWindow() {
        if (isMageLibraryLoaded) {
            onDetachedFromWindowNative(mNativeHandle);
        } else {
            Log.e(TAG, "Mage library not loaded, onDetachedFromWindowNative call failed !!!");
        }
    }

    /**
     * Each handleAction helper forwards to native code only when the library is loaded, and
     * otherwise logs.
     */
    private void handleActionDown(final int id, final float x, final float y) {
        if (isMageLibraryLoaded) {
            handleActionDownNative(mNativeHandle, id, x, y);
        } else {
            Log.e(TAG, "Mage library not loaded, handleActionDownNative call failed !!!");
        }
    }

    private void handleActionMove(final int[] ids, final float[] xs, final float[] ys) {
        if (isMageLibraryLoaded) {
            handleActionMoveNative(mNativeHandle, ids, xs, ys);
        } else {
            Log.e(TAG, "Mage library not loaded, handleActionMoveNative call failed !!!");
        }
    }

    private void handleActionUp(final int id, final float x, final float y) {
        if (isMageLibraryLoaded) {
            handleActionUpNative(mNativeHandle, id, x, y);
        } else {
            Log.e(TAG, "Mage library not loaded, handleActionUpNative call failed !!!");
        }

    }

    private void handleActionCancel(final int[] ids, final float[] xs, final float[] ys) {
        if (isMageLibraryLoaded) {
            handleActionCancelNative(mNativeHandle, ids, xs, ys);
        } else {
            Log.e(TAG, "Mage library not loaded, handleActionCancelNative call failed !!!");
        }
    }

    /**
     * Copies every pointer's id and position first, because move and cancel send all pointers
     * while down and up send a single one.
     */
    public void onTouchEvent(MotionEvent motionEvent) {

        final int total = motionEvent.getPointerCount();
        final int[] ids = new int[total];
        final float[] xs = new float[total];
        final float[] ys = new float[total];
        for (int i = 0; i < total; i++) {
            ids[i] = motionEvent.getPointerId(i);
            xs[i] = motionEvent.getX(i);
            ys[i] = motionEvent.getY(i);
        }

        // The mask removes the pointer index bits, so for example getAction() 0x0105 becomes 5,
        // ACTION_POINTER_DOWN.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // For the first finger down the pointer at index 0 is the one that went down.
                handleActionDown(motionEvent.getPointerId(0), xs[0], ys[0]);
                break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The high byte holds the index of the pointer that changed; for 0x0105 the shift
                // by 8 gives index 1.
                final int actionIndex = (motionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                // The index is turned into the stable pointer id, which is what native code tracks
                // across events.
                final int id = motionEvent.getPointerId(actionIndex);
                float x, y;
                x = motionEvent.getX(actionIndex);
                y = motionEvent.getY(actionIndex);
                handleActionDown(id, x, y);
            }
            break;

            case MotionEvent.ACTION_MOVE:
                handleActionMove(ids, xs, ys);
                break;

            case MotionEvent.ACTION_UP:
                handleActionUp(motionEvent.getPointerId(0), xs[0], ys[0]);
                break;

            case MotionEvent.ACTION_CANCEL:
                handleActionCancel(ids, xs, ys);
                break;

            // A secondary finger lifting is reported as an up for that pointer alone. The
            // remaining pointers stay down.
            case MotionEvent.ACTION_POINTER_UP: {
                final int actionIndex = (motionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT);
                final int id = motionEvent.getPointerId(actionIndex);
                float x, y;
                x = motionEvent.getX(actionIndex);
                y = motionEvent.getY(actionIndex);
                handleActionUp(id, x, y);
            }
            break;
            // Other actions, such as hover or outside touches, are ignored.
            default:
        }
    }

    public int getVersion() {
        return VERSION_2;
    }

    /**
     * Callbacks are held until unregister, unregisterAll or onDestroy. The same lock guards
     * dispatch, so registering from another thread waits until the current dispatch loop ends.
     */
    public void register(VFXEngineLifecycleCallback callback) {
        synchronized (mEngineLifecycleCallbacks) {
            mEngineLifecycleCallbacks.add(callback);
        }
    }

    public void unregister(VFXEngineLifecycleCallback callback) {
        synchronized (mEngineLifecycleCallbacks) {
            mEngineLifecycleCallbacks.remove(callback);
        }
    }

    public void unregisterAll() {
        synchronized (mEngineLifecycleCallbacks) {
            mEngineLifecycleCallbacks.clear();
        }
    }

    // Function Life End

    // Function Native Start

    private native long loadNativeCode(Context context, AssetManager mgr, String filesPath, String obbPath, String externalFilesDir);

    private native void unloadNativeCode(long nativeHandle);

    private native void onStartNative(long nativeHandle);

    private native void onResumeNative(long nativeHandle);

    private native void onPauseNative(long nativeHandle);

    private native void onStopNative(long nativeHandle);

    private native void onTickNative(long nativeHandle);

    private native void onSurfaceCreatedNative(long nativeHandle, Surface surface);

    private native void onSurfaceChangedNative(long nativeHandle, Surface surface, int format, int width, int height);

    private native void onSurfaceRedrawNeededNative(long nativeHandle, Surface surface);

    private native void onSurfaceDestroyedNative(long nativeHandle);

    private native void onWindowFocusChangedNative(long nativeHandle, boolean focus);

    private native void onConfigurationChangedNative(long nativeHandle);

    private native void handleActionDownNative(long nativeHandle, final int id, final float x, final float y);

    private native void handleActionMoveNative(long nativeHandle, final int[] ids, final float[] xs, final float[] ys);

    private native void handleActionUpNative(long nativeHandle, final int id, final float x, final float y);

    private native void handleActionCancelNative(long nativeHandle, final int[] ids, final float[] xs, final float[] ys);

    private native void sendMsgToNative(long nativeHandle, String msgKey, String msgValue);

    private native void sendMsgToNativeFloatArray(long nativeHandle, String msgKey, float[] msgValue);

    private native void sendMsgToNativeByteArray(long nativeHandle, byte[] msgValue);

    private native void onAttachToWindowNative(final long nativeHandle);

    private native void onDetachedFromWindowNative(final long nativeHandle);

    private native void onAdbCmd(final long nativeHandle, final String key, final String value);

    // Function Native End


    public String assembleDFXJson(final DFXCategory category, final DFXProblemType problemType, final String description) {
        // Builds the diagnostic JSON. For example, (UIThread, None, "onStart") gives
        // {"MageCategory":"UIThread","MageDescription":"onStart"}.
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("MageCategory", category.getName());
            // The type name is written only for these two categories; for all others problemType
            // is ignored.
            if ((category == DFXCategory.VFXApi) || (category == DFXCategory.Problem)) {
                jsonObject.put("MageTypeName", problemType.getName());
            }
            jsonObject.put("MageDescription", description);

            result = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "assembleUIThreadDFXJson failed:" + e.getLocalizedMessage());
            if (category == DFXCategory.RenderThread) {
                // Fallback text built by hand; any category not matched here, VFXApi included, is
                // written as UIThread.
                result = "{\"MageCategory\": \"RenderThread\","
                        + " \"MageDescription\": ";
            } else if (category == DFXCategory.Problem) {
                result = "{\"MageCategory\": \"Problem\","
                        + " \"MageDescription\": ";
            } else {
                result = "{\"MageCategory\": \"UIThread\","
                        + " \"MageDescription\": ";
            }
            result += "\"" + description + "\"";
            result += "}";
        }
        return result;
    }

    private MAGEActionReceiver actionReceiver = null;

    /**
     * Returns at once unless reportLogToHiView is true. After that, MAGEDFXManager decides through
     * checkReportInstant whether this report is sent now.
     */
    public void reportToHiView(String jsonValue) {
        if (reportLogToHiView == false) {
            return;
        }

        if (printReportToHiView) {
            Log.d(TAG, "reportToHiView:" + jsonValue);
        }
        if (MAGEDFXManager.getInstance().checkReportInstant(jsonValue)) {
            MAGEDFXManager.getInstance().reportProblemToHiView(jsonValue, mContext);
        }
    }

    /**
     * Produces a single comma-separated description, for example
     * "API=33,Chip=board,VS=240614,PTU=1234_1234_10100,MD=model". PTU joins process id, thread id
     * and user id with underscores.
     */
    private String assembleAppInfoDFXJson() {
        String description = "";
        description += "API=" + String.valueOf(Build.VERSION.SDK_INT) + ",";
        description += "Chip=" + (TextUtils.isEmpty(android.os.Build.BOARD) ? "" : android.os.Build.BOARD) + ",";
        description += "VS=" + String.valueOf(VERSION_2) + ",";
        description += "PTU=" + String.valueOf(Process.myPid()) + "_" + String.valueOf(Process.myTid()) + "_" + String.valueOf(Process.myUid()) + ",";
        description += "MD=" + (TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
        return assembleDFXJson(DFXCategory.UIThread, DFXProblemType.None, description);
    }

    /**
     * Called from native code on the engine thread. The listener therefore runs on that thread,
     * not the UI thread.
     */
    protected void onNativeMessage(String key, String value) {
        // Only the first message records the thread; onNativeEngineStarted later overwrites it
        // unconditionally.
        if (renderThreadId < 0) {
            renderThreadId = Process.myTid();
        }
        // compareTo equal to 0 means an exact key match; a null key would throw here.
        if (DFX_KEY.compareTo(key) == 0) {
            reportToHiView(value);
        } else {
            // The lock keeps setEngineMessageListener from swapping the listener while a message
            // is being delivered.
            synchronized (mEngineMessageLock) {
                if (mEngineMessageCallback != null) {
                    mEngineMessageCallback.onMessage(key, value);
                }
            }
        }
    }

    /**
     * Records the calling thread as the render thread and then notifies callbacks in registration
     * order.
     */
    protected void onNativeEngineStarted() {
        renderThreadId = Process.myTid();
        synchronized (mEngineLifecycleCallbacks) {
            for (VFXEngineLifecycleCallback c : mEngineLifecycleCallbacks) {
                c.onStarted();
            }
        }
    }

    /**
     * Called once per engine update. It first drains every queued Runnable in order and then
     * notifies the callbacks. deltaTime is not passed on.
     */
    protected void onNativeEngineUpdated(float deltaTime) {
        synchronized (mRunnableLock) {
            // Runs while holding mRunnableLock. A Runnable that queues another one on this thread
            // reenters the lock, so the new one runs in the same pass, while queueEvent from other
            // threads blocks until the drain ends.
            while (!mEventQueue.isEmpty()) {
                mEventQueue.remove(0).run();
            }
        }
        synchronized (mEngineLifecycleCallbacks) {
            for (VFXEngineLifecycleCallback c : mEngineLifecycleCallbacks) {
                c.onUpdated();
            }
        }
    }

    /**
     * Sends the accumulated statistics once, only when reporting is enabled, and then notifies
     * callbacks.
     */
    protected void onNativeEngineDestroyed() {
        if (reportLogToHiView == true) {
            MAGEDFXManager.getInstance().reportStatisticsToHiView(mContext);//总上报
        }

        synchronized (mEngineLifecycleCallbacks) {
            for (VFXEngineLifecycleCallback c : mEngineLifecycleCallbacks) {
                c.onDestroyed();
            }
        }
    }

    /**
     * The three metadata getters return "", 0 or false when there is no bundle or the key is
     * missing or of another type.
     */
    protected String getApplicationMetaString(String key) {
        if (applicationMetaBundle != null) {
            return applicationMetaBundle.getString(key, "");
        }
        return "";
    }

    protected int getApplicationMetaInt(String key) {
        if (applicationMetaBundle != null) {
            return applicationMetaBundle.getInt(key, 0);
        }
        return 0;
    }

    protected boolean getApplicationMetaBoolean(String key) {
        if (applicationMetaBundle != null) {
            return applicationMetaBundle.getBoolean(key, false);
        }
        return false;
    }

    /**
     * Checks the handle when the message is queued and again when it runs, since onDestroy may
     * zero it in between. A message sent while the handle is 0 is dropped without a log.
     */
    public void sendMessageToEngine(final String key, final String value) {
        if (mNativeHandle != 0) {
            queueEvent(new Runnable() {
                public void run() {
                    if (mNativeHandle != 0) {
                        sendMsgToNative(mNativeHandle, key, value);
                    } else {
                        Log.e(TAG, "Mage library not loaded, sendMsgToNative call failed !!!");
                    }
                }
            });
        }
    }

    /**
     * Same queue pattern as the string overload; the array is captured by reference, so changes
     * made before the engine update will be seen.
     */
    public void sendMessageToEngine(final String key, final float[] value) {
        if (mNativeHandle != 0) {
            queueEvent(new Runnable() {
                public void run() {
                    if (mNativeHandle != 0) {
                        sendMsgToNativeFloatArray(mNativeHandle, key, value);
                    } else {
                        Log.e(TAG, "Mage library not loaded, sendMsgToNativeFloatArray call failed !!!");
                    }
                }
            });
        }
    }

    /**
     * Same queue pattern, with only a byte payload and no key.
     */
    public void sendMessageToEngine(final byte[] value) {
        if (mNativeHandle != 0) {
            queueEvent(new Runnable() {
                public void run() {
                    if (mNativeHandle != 0) {
                        sendMsgToNativeByteArray(mNativeHandle, value);
                    } else {
                        Log.e(TAG, "Mage library not loaded, sendMsgToNativeByteArray call failed !!!");
                    }
                }
            });
        }
    }

    /**
     * Rejects null at enqueue time so that the drain loop never meets a null entry.
     */
    public void queueEvent(Runnable r) {
        if (r == null) {
            throw new IllegalArgumentException("Runnable must not be null");
        }
        synchronized (mRunnableLock) {
            mEventQueue.add(r);
        }
    }

    /**
     * Passing null turns delivery off; onDestroy does the same.
     */
    public void setEngineMessageListener(VFXEngineMessageCallback callback) {
        synchronized (mEngineMessageLock) {
            mEngineMessageCallback = callback;
        }
    }

    /**
     * Sent as a queued message with the value as decimal text, for example 30 becomes "30".
     */
    public void setEngineFps(int value) {
        sendMessageToEngine("_internal_engine_fps", String.valueOf(value));
    }

    /**
     * The swing, gazing and blow-air calls all delegate to the manager built in onCreate and need
     * that onCreate first.
     */
    public void startSwingMotionGesture() {
        interactionManager.onStartSwingGesture();
    }

    public void stopSwingMotionGesture() {
        interactionManager.onStopSwingGesture();
    }

    /**
     * Returns whatever the interaction manager last recognised; the meaning of the value is
     * defined there.
     */
    public int getSwingMotionGestureType() {
        return interactionManager.getGestureType();
    }

    public void startSwingGazing() {
        interactionManager.onStartSwingGazing();
    }

    public void stopSwingGazing() {
        interactionManager.onStopSwingGazing();
    }

    public int[] getSwingGazingPosition() {
        return interactionManager.getGazingPosition();
    }

    public void startBlowAir() {
        interactionManager.onStartBlowAir();
    }

    public void stopBlowAir() {
        interactionManager.onStopBlowAir();
    }

    /**
     * Sends the broadcast's key and value to native code through the same queued, handle-checked
     * pattern as sendMessageToEngine.
     */
    public void sendAdbCmd(final String key, final String value) {
        if (mNativeHandle != 0) {
            queueEvent(new Runnable() {
                public void run() {
                    if (mNativeHandle != 0) {
                        onAdbCmd(mNativeHandle, key, value);
                    } else {
                        Log.e(TAG, "Mage library not loaded, onAdbCmd call failed !!!");
                    }
                }
            });
        }
    }


    /**
     * The native onNativeEngine callbacks drive this interface: onStarted when the engine starts,
     * onUpdated every update after the queue is drained, and onDestroyed at engine teardown.
     */
    public interface VFXEngineLifecycleCallback {
        public void onStarted();

        public void onUpdated();

        public void onDestroyed();
    }

}
