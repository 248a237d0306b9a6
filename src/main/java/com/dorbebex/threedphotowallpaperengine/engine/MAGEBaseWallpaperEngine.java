/*
 * Base for wallpaper engines that drive a shared render engine through its Java API. The
 * constructor runs the subclass's native entry hook, gets or creates the API instance and installs
 * the hook, message and metadata callbacks. It then registers a lifecycle callback that forwards
 * started, updated and destroyed events to the abstract methods. Host callbacks for creation,
 * surfaces, visibility, touch and destruction map onto API calls, and render pause and resume are
 * moved onto the main thread. onDestroy nulls the context, which makes later onCreate and
 * onDestroy calls return early.
 */
package com.dorbebex.threedphotowallpaperengine.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hihonor.wallpaperpluginsdk.IMaterialOperator;
import com.dorbebex.mage.MAGEEngineApi;
import com.dorbebex.threedphotowallpaperengine.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public abstract class MAGEBaseWallpaperEngine implements IMaterialOperator {
    private static final String TAG = "MAGEBaseWallpaperEngine";
    private static final String VERSION = "1.0.0_1";
    /**
     * Either the API's existing singleton or one created in the constructor; every method calls it
     * without a null check.
     */
    protected MAGEEngineApi engineApi;
    protected WallpaperEngineCallback mWallpaperEngineCallback;
    /**
     * May stay null; the message listener checks it on each delivery.
     */
    MAGEEngineMessageCallback mMageEngineMessageCallback;
    protected Context globalContext;
    protected Handler uiHandler;
    protected List<IMaterialOperator.IMaterialCallback> mMaterialCallbacks = new ArrayList<>();

    /**
     * Forwards engine lifecycle events to the subclass's abstract onStarted, onUpdated and
     * onDestroyed. It is registered at the end of the constructor and removed by unregisterAll in
     * onDestroy.
     */
    MAGEEngineApi.MAGEEngineLifecycleCallback engineLifecycleCallback =
        new MAGEEngineApi.MAGEEngineLifecycleCallback() {
            @Override
            public void onStarted() {
                MAGEBaseWallpaperEngine.this.onStarted();
            }

            @Override
            public void onUpdated() {
                MAGEBaseWallpaperEngine.this.onUpdated();
            }

            @Override
            public void onDestroyed() {
                MAGEBaseWallpaperEngine.this.onDestroyed();
            }
        };

    public MAGEBaseWallpaperEngine(Context context) {
        LogUtil.i(TAG, "Version: " + VERSION + "; context=" + context);
        globalContext = context;
        // Runs inside the base constructor, so a subclass override executes before that subclass's
        // own field initializers and constructor body and cannot rely on them; it also runs before
        // the API is obtained.
        onNativeEntryPoint();
        // Reuses the instance getInstance returns when there is one, otherwise constructs a new
        // API object.
        engineApi = MAGEEngineApi.getInstance();
        if (engineApi == null) {
            LogUtil.i(TAG, "create MAGEEngineApi");
            engineApi = new MAGEEngineApi();
        }

        uiHandler = new Handler(Looper.getMainLooper());

        // Both hooks are empty, so the engine's create and destroy hooks do nothing here;
        // onDestroy clears this callback.
        engineApi.setEngineApiHookCallback(new MAGEEngineApi.MAGEEngineApiHookCallback() {
            @Override
            public void onCreate(final Context context) {
            }

            @Override
            public void onDestroy(final Context context) {
            }
        });

        // The callback field is read at delivery time, so one set later through
        // setMAGEEngineMessageCallback still gets messages; while it is null, messages are
        // dropped.
        engineApi.setEngineMessageListener(new MAGEEngineApi.MAGEEngineMessageCallback() {
            @Override
            public void onMessage(String key, String value) {
                if (null != mMageEngineMessageCallback) {
                    mMageEngineMessageCallback.onRenderMessage(key, value);
                }
            }
        });

        LogUtil.i(TAG, "engineApi Version:" + engineApi.getVersion());
        // The metadata callback is installed only when the engine version is at least 250207, and
        // onDestroy clears it under the same check.
        if (engineApi.getVersion() >= 250207) {
            engineApi.setApplicationMetaDataCallback(

                    new MAGEEngineApi.MAGEApplicationMetaDataCallback() {

                        @Override
                        public Optional<String> getApplicationMetaString(String name) {
                            LogUtil.i(TAG, "getApplicationMetaString:" + name);
                            // Only this key gets an answer, a settings path relative to the
                            // assets; every other string, integer or boolean lookup returns empty.
                            if ("mage.configs.magesettings.path".equals(name)) {
                                return Optional.of("mage/configs/SpatialMageSettings.json");
                            }
                            return Optional.empty();
                        }

                        @Override
                        public Optional<Integer> getApplicationMetaInt(String name) {
                            return Optional.empty();
                        }

                        @Override
                        public Optional<Boolean> getApplicationMetaBoolean(String name) {
                            return Optional.empty();
                        }
                    });
        }

        // Registered last, so lifecycle events can only arrive once every other callback is
        // installed.
        engineApi.register(engineLifecycleCallback);
    }

    public Handler getUIHandler() {
        return uiHandler;
    }

    public void setWallpaperEngineCallback(WallpaperEngineCallback wallpaperEngineCallback) {
        mWallpaperEngineCallback = wallpaperEngineCallback;
    }

    public void setMAGEEngineMessageCallback(MAGEEngineMessageCallback engineMessageCallback) {
        mMageEngineMessageCallback = engineMessageCallback;
    }

    /**
     * Compares loopers, while isMainThread compares threads; both tell whether the caller is on
     * the main thread.
     */
    public boolean isUIThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public abstract void onStarted();

    public abstract void onUpdated();

    public abstract void onDestroyed();

    /**
     * On the main thread the engine resumes immediately. From any other thread the call is posted
     * and runs later, so it has not happened yet when this returns. pauseRender follows the same
     * pattern.
     */
    public void resumeRender() {
        if (isUIThread()) {
            engineApi.resumeRender();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    engineApi.resumeRender();
                }
            });
        }
    }

    public void pauseRender() {
        if (isUIThread()) {
            engineApi.pauseRender();
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    engineApi.pauseRender();
                }
            });
        }
    }

    public void onCreate() {
        LogUtil.i(TAG, "onCreate: " + this);
        // The context is null after onDestroy, so a repeated or late onCreate does nothing.
        if (globalContext == null) {
            LogUtil.e(TAG, "onCreate failed: no context or destoryed");
            return;
        }

        // Uses the fallback package's assets when a context for it was created, otherwise this
        // package's assets; the engine always gets the application context.
        Context currentContext = createNewContextIfNecessary(globalContext);
        AssetManager assetManager = globalContext.getAssets();
        if (currentContext != null) {
            assetManager = currentContext.getAssets();
        }
        Context scontext = globalContext.getApplicationContext();
        engineApi.onCreate(scontext, assetManager);
    }

    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged");
        engineApi.surfaceChanged(holder.getSurface(), format, width, height);
    }

    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceRedrawNeeded");
        engineApi.surfaceRedrawNeeded(holder.getSurface());
    }

    public void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        // The engine is started before the surface is attached; onSurfaceDestroyed reverses this
        // order, stopping before detaching.
        engineApi.onStart();
        engineApi.surfaceCreated(holder.getSurface());
    }

    public void onSurfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceDestroyed");
        engineApi.onStop();
        engineApi.surfaceDestroyed(holder.getSurface());
    }

    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: " + visible);
        engineApi.onWindowFocusChanged(visible);
    }

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy: " + this);
        // A second onDestroy finds the context already null and returns without touching the
        // engine.
        if (globalContext == null) {
            LogUtil.i(TAG, "onDestroy error: destroyed " + this);
            return;
        }
        // Lifecycle callbacks are removed first, so no events arrive during teardown. Then the
        // native exit hook runs, the engine is destroyed and its callbacks are cleared; the
        // context is nulled last.
        engineApi.unregisterAll();
        onNativeExitPoint();
        engineApi.onDestroy();
        if (engineApi.getVersion() >= 250207) {
            engineApi.setApplicationMetaDataCallback(null);
        }
        engineApi.setEngineApiHookCallback(null);
        globalContext = null;
    }

    public void onTouchEvent(MotionEvent event) {
        engineApi.onTouchEvent(event);
    }

    protected boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public MAGEEngineApi getEngineApi() {
        return engineApi;
    }

    protected abstract void onNativeEntryPoint();

    protected abstract void onNativeExitPoint();

    // Uses the paradise package's assets when this package has no "obj" asset folder.
    private Context createNewContextIfNecessary(Context context) {
        // Returns null when this package's top-level assets contain "obj". If they do not,
        // including when the listing is null, it returns a context for the fallback package. A
        // missing package or an asset listing error is logged and gives null, which leaves
        // onCreate on its own assets.
        Context packageContext = null;
        try {
            LogUtil.i(TAG, "createNewContextIfNecessary context: " + context);
            String[] paths = context.getAssets().list("");
            LogUtil.i(TAG, "createNewContextIfNecessary paths: " + Arrays.toString(paths));
            boolean hasObjFolder = false;
            if (paths != null) {
                for (String path : paths) {
                    if ("obj".equals(path)) {
                        hasObjFolder = true;
                    }
                }
            }

            if (!hasObjFolder) {
                packageContext = context.createPackageContext("com.hihonor.livewallpaper.paradise", 0);
                LogUtil.i(TAG, "createNewContextIfNecessary create new context: " + packageContext);
                if (packageContext != null) {
                    paths = packageContext.getAssets().list("");
                    LogUtil.i(TAG, "after createNewContextIfNecessary paths: " + Arrays.toString(paths));
                }
            }
            return packageContext;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "createPackageContext: " + e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, "createNewContextIfNecessary: " + e.getMessage());
        }
        return null;
    }

    /**
     * Lets a subclass report readiness or errors; it is set through setWallpaperEngineCallback and
     * never invoked in this class.
     */
    public interface WallpaperEngineCallback {
        void onRenderEngineReady();

        void onRenderEngineError(WallpaperErrorCode errorCode, String message);
    }

    public interface MAGEEngineMessageCallback {
        void onRenderMessage(String key, String value);
    }

    /**
     * Error kinds passed to onRenderEngineError together with a message.
     */
    public enum WallpaperErrorCode {
        AssetsLoadFailed,
        EngineInternalError,
        FileNotExistError
    }
}
