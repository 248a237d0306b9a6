/*
 * Runs a dedicated looper thread that receives lifecycle, surface and focus events as messages
 * tagged 2269 and keeps its own resumed, surfaceReady and focus state. Other threads use the
 * public methods, which send an event message. Most of them then post a runnable, so the runnable
 * runs after the state change is applied; surfaceAcquired posts its runnable first. Each time the
 * queue goes idle, the loop drains taskQueue and, only when resumed with a ready surface, consults
 * the listener and may send NEXT_FRAME to keep the loop turning. Focus that arrives before a
 * surface is held back and reported once SURFACE_ACQUIRED is handled.
 */
package com.calronex.gritmobile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calronex.gritmobile.core.utils.FileUtils;
import com.calronex.gritmobile.log.GritLog;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MainLoopThread extends Thread {

    private static final String TAG = "GritMainThread";

    /**
     * Filled from any thread, but drained only on the looper thread inside onIdle; QUIT discards
     * whatever is still queued.
     */
    private final ConcurrentLinkedQueue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    private final MainLoopListener listener;
    private final Context appContext;

    /**
     * Created in run(), so until the thread starts every dispatch, post and requestNextFrame drops
     * its message at the null check.
     */
    private Handler handler;

    /**
     * GAINED only after a focus-gained event has met a ready surface; DEFERRED means focus arrived
     * while surfaceReady was false.
     */
    private FocusState focusState = FocusState.LOST;
    private boolean surfaceReady = false;
    private boolean resumed      = false;
    /**
     * Reset to 0 on QUIT and SHUT_DOWN and not otherwise written in this class.
     */
    public  long    lastFrameTime = 0;

    MainLoopThread(Context context, MainLoopListener listener) {
        this.listener = listener;
        // The application context is used later on the looper thread to find the files dir and the
        // assets for the copy.
        this.appContext = context.getApplicationContext();

    }

    // =====================================================
    // 消息枚举
    // =====================================================
    private enum RunEvent {
        COPY_ASSERT,      // 拷贝 Asset 资源
        PAUSE,
        RESUME,
        SHUT_DOWN,
        QUIT,
        SURFACE_LOST,
        SURFACE_CHANGED,
        SURFACE_ACQUIRED,
        FOCUS_LOST,
        FOCUS_GAINED,
        NEXT_FRAME
    }

    private enum FocusState {
        GAINED, LOST, DEFERRED
    }

    /**
     * All three methods are called only on the looper thread: shouldContinue and onFrameIdle from
     * onIdle, onFocusChanged from the focus events.
     */
    public interface MainLoopListener {
        boolean shouldContinue(MainLoopThread t);

        void onFrameIdle();

        void onFocusChanged(boolean focused);
    }

    // =====================================================
    // 入队
    // =====================================================
    public void enqueue(Runnable r) {
        taskQueue.add(r);
    }

    // =====================================================
    // Looper 空闲时执行队列任务并驱动下一帧
    // =====================================================
    private boolean onIdle() {
        // Queued tasks run on every idle pass, even while paused or without a surface.
        drainQueue();

        if (!resumed) {
            return true;
        }

        // Surface 未就绪时不渲染
        if (!surfaceReady) {
            return true;
        }

        // onFrameIdle is called only when shouldContinue returns false.
        if (!listener.shouldContinue(this)) {
            listener.onFrameIdle();
        }

        // The NEXT_FRAME message is a no-op in the handler, but handling it ends the idle period,
        // so onIdle runs again on the next one.
        if (GritPlayer.IsInternalUpdate() && !GritPlayer.IsFollowVsync()) {
           Message.obtain(handler, 2269, RunEvent.NEXT_FRAME).sendToTarget();
        }
        // Returning true keeps this idle handler registered for later idle passes.
        return true;
    }

    // =====================================================
    // 对外接口
    // =====================================================
    public void resumeWith(Runnable r) {
        dispatchRunEvent(RunEvent.RESUME);
        post(r);
    }

    public void pause(Runnable r) {
        dispatchRunEvent(RunEvent.PAUSE);
        post(r);
    }

    public void shutDown(Runnable r) {
        dispatchRunEvent(RunEvent.SHUT_DOWN);
        post(r);
    }

    public void quit() {
        dispatchRunEvent(RunEvent.QUIT);
    }

    /**
     * Posting before SURFACE_ACQUIRED means the runnable runs while surfaceReady is still false.
     */
    public void surfaceAcquired(Runnable r) {
        post(r);
        dispatchRunEvent(RunEvent.SURFACE_ACQUIRED);
    }

    public void postSurfaceChanged(Runnable r) {
        dispatchRunEvent(RunEvent.SURFACE_CHANGED);
        post(r);
    }

    public void surfaceLost(Runnable r) {
        dispatchRunEvent(RunEvent.SURFACE_LOST);
        post(r);
    }

    public void focusGained() {
        dispatchRunEvent(RunEvent.FOCUS_GAINED);
    }

    public void focusLost() {
        dispatchRunEvent(RunEvent.FOCUS_LOST);
    }

    public void requestAssetCopy() {
        dispatchRunEvent(RunEvent.COPY_ASSERT);
    }

    public void requestNextFrame() {
        if (handler != null) {
            Message.obtain(handler, 2269, RunEvent.NEXT_FRAME).sendToTarget();
        }
    }

    private void post(Runnable r) {
        if (handler != null) {
            Message.obtain(handler, r).sendToTarget();
        }
    }

    /**
     * Polling continues until the queue is empty, so tasks enqueued by a running task also run in
     * this pass.
     */
    private void drainQueue() {
        Runnable r;
        while ((r = taskQueue.poll()) != null) {
            r.run();
        }
    }
    public boolean isSurfaceReady() { return surfaceReady; }

    private void dispatchRunEvent(RunEvent event) {
        GritLog.log(Log.INFO, TAG + " dispatchRunStateEvent, " + event);
        if(handler != null){
            Message.obtain(handler, 2269, event).sendToTarget();
        }
    }

    // =====================================================
    // 线程入口
    // =====================================================
    @Override
    public void run() {
        setName("GritMain");
        Looper.prepare();

        handler = new Handler(
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Returning false leaves other tags to the Handler's default handling;
                        // posted runnables go to their own callback and never reach this method.
                        if (msg.what != 2269) return false;

                        RunEvent ev = (RunEvent) msg.obj;

                        if (ev == RunEvent.COPY_ASSERT) {
                            copyAssetsIfNeeded();

                        } else if (ev == RunEvent.NEXT_FRAME) {
                            /* idle 已处理 */
                            return true;

                        } else if (ev == RunEvent.QUIT) {
                            lastFrameTime = 0;
                            taskQueue.clear();
                            // Pending tasks were discarded just before, so nothing queued runs
                            // after the loop stops.
                            Looper.myLooper().quit();

                        } else if (ev == RunEvent.RESUME) {
                            resumed = true;

                        } else if (ev == RunEvent.PAUSE) {
                            resumed = false;

                        } else if (ev == RunEvent.SHUT_DOWN) {
                            // Unlike PAUSE, this also resets lastFrameTime, but the looper keeps
                            // running.
                            lastFrameTime = 0;
                            resumed = false;

                        } else if (ev == RunEvent.SURFACE_LOST) {
                            surfaceReady = false;

                        } else if (ev == RunEvent.SURFACE_CHANGED) {
                            // idle 处理

                        } else if (ev == RunEvent.SURFACE_ACQUIRED) {
                            surfaceReady = true;
                            checkDeferredFocus();

                        } else if (ev == RunEvent.FOCUS_LOST) {
                            // Loss is reported only if gain had been reported; a DEFERRED focus is
                            // dropped without a callback.
                            if (focusState == FocusState.GAINED) {
                                listener.onFocusChanged(false);
                            }
                            focusState = FocusState.LOST;

                        } else if (ev == RunEvent.FOCUS_GAINED) {
                            focusState = FocusState.DEFERRED;
                            checkDeferredFocus();
                        }
                        return true;
                    }

                    // Example: FOCUS_GAINED before SURFACE_ACQUIRED sets DEFERRED and reports
                    // nothing; the later SURFACE_ACQUIRED calls this and reports focus true.
                    private void checkDeferredFocus() {
                        if (focusState == FocusState.DEFERRED && surfaceReady) {
                            listener.onFocusChanged(true);
                            focusState = FocusState.GAINED;
                        }
                    }
                }
        );

        //启动时判断是否需要拷贝资源文件
        requestAssetCopy();
        // Registered before the loop starts, so the first idle pass comes after the asset copy
        // message is handled.
        Looper.myQueue().addIdleHandler(this::onIdle);
        Looper.loop();
    }

    // =====================================================
    // Asset 拷贝
    // =====================================================
    private void copyAssetsIfNeeded() {
        // No copy is made and no asset time is reported when direct resource access is on.
        if (GritPlayer.getAccessResourceDirect()) {
            return;
        }

        long copyTimeStart = System.currentTimeMillis();
        String assetDataPath = appContext.getFilesDir() + "/" + FileUtils.ASSET_DATA_DIR;

        // The directory's existence alone decides; its contents are not compared.
        if (FileUtils.fileExist(assetDataPath)) {
            GritLog.log(Log.INFO, TAG + ", loadAssetFiles, Asset data exist, don't need copy resource!");
            return;
        } else {
            boolean result = FileUtils.copyAssetDirFile(appContext.getAssets(), FileUtils.ASSET_DATA_DIR, assetDataPath);
            if (!result) {
                GritLog.log(Log.WARN, TAG + " Attention, copyAssetDirFile failed!");
            } else {
                GritLog.log(Log.INFO, TAG + " copy asset finish!");
            }
        }
        GritLog.log(Log.INFO, TAG + " copy asset time: " + (System.currentTimeMillis() - copyTimeStart));
        // Reached only when a copy was attempted, whether it succeeded or not.
        GritPlayer.nativeSetAssetTime(System.currentTimeMillis() - copyTimeStart);
    }
}
