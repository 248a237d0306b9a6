/*
 * Holds process-wide state that the utilities share: the application Context set once, a lazily
 * started background HandlerThread, a main-looper Handler and a fixed pool of worker threads.
 * initRtId posts one task to each handler, and those tasks record the kernel thread ids of the UI
 * and background threads when they run; the tid getters return 0 until then. getCurrentUser reads
 * the current user id by reflection and falls back to 0.
 */
package com.hihonor.wallpaper.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 记录Application的Context
 *
 */
public class GlobalContext {
    private static final int MAX_THREAD = 8;
    private static final int THREAD_PRIORITY = -20;
    private static Context sContext;
    private static volatile Handler sBackgroundHandler;
    private static Handler sUIHandler;
    /**
     * Created when the class loads; at most MAX_THREAD tasks run at once and the rest wait in its
     * queue.
     */
    private static ExecutorService sExecutorService = Executors.newFixedThreadPool(MAX_THREAD);
    /**
     * Written by the tasks posted in initRtId; stays 0 until the background looper has run one.
     */
    public static int backgroundThreadId = 0;
    public static int uiThreadId = 0;

    /**
     * 设置上下文
     *
     * @param context 上下文
     */
    public static void setContext(Context context) {
        // Only the first non-null context is kept and later calls are ignored; a null passed first
        // leaves the slot open for the next caller.
        if (sContext == null) {
            sContext = context;
        }
    }

    /**
     * 获取上下文
     *
     * @return 上下文
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * 获取handler
     *
     * @return handler
     */
    public static Handler getBackgroundHandler() {
        if (sBackgroundHandler == null) {
            synchronized (GlobalContext.class) {
                if (sBackgroundHandler == null) {
                    // -20 is the most favorable Linux nice value, the highest scheduling priority
                    // for this looper thread.
                    HandlerThread handlerThread = new HandlerThread("wallpaper_bg", THREAD_PRIORITY);
                    // The thread must be started before getLooper, which returns null for a thread
                    // that is not alive.
                    handlerThread.start();
                    sBackgroundHandler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return sBackgroundHandler;
    }

    /**
     * 获取主线程handler
     *
     * @return handler
     */
    public static Handler getUIHandler() {
        // Takes the class lock on every call, because there is no volatile double-check here; the
        // first call also posts a task that records the main thread's tid.
        synchronized (GlobalContext.class) {
            if (sUIHandler == null) {
                sUIHandler = new Handler(Looper.getMainLooper());
                sUIHandler.post(() -> uiThreadId = android.os.Process.myTid());
            }
            return sUIHandler;
        }
    }

    /**
     * 初始化rtid
     */
    public static void initRtId() {
        // The ids are set asynchronously once each looper reaches its task, so reading them right
        // after this call can still return 0.
        getUIHandler().post(() -> uiThreadId = android.os.Process.myTid());
        getBackgroundHandler().post(() -> backgroundThreadId = android.os.Process.myTid());
    }

    /**
     * 获取后台线程Tid
     *
     * @return Tid
     */
    public static int getWallpaperBackgroundTid() {
        return backgroundThreadId;
    }

    /**
     * 获取UITid
     *
     * @return Tid
     */
    public static int getUITid() {
        return uiThreadId;
    }

    /**
     * 获取线程池
     *
     * @return ExecutorService
     */
    public static ExecutorService getExecutorService() {
        return sExecutorService;
    }

    /**
     * 获取CPU核数（固定值）
     *
     * @return CoreNumber
     */
    public static int getCoreNum() {
        // Returns the constant 8 whatever the device.
        return 8;
    }

    /**
     * 获取CurrentUser
     *
     * @return CurrentUser
     */
    public static int getCurrentUser() {
        int userId = 0;
        try {
            // Looked up at runtime and invoked as a static method with a null receiver; any of the
            // caught reflection failures prints a stack trace and leaves the result 0.
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            if (method != null) {
                userId = (Integer) method.invoke(null);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return userId;
    }
}
