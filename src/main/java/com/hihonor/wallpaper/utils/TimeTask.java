/*
 * Repeats a Runnable every mInterval ms on the looper of GlobalContext's UI handler, with
 * mClearRunnable re-posting itself after each run. start() posts the first tick, clear() makes the
 * next tick end the chain, and stop() removes any pending tick at once.
 */
package com.hihonor.wallpaper.utils;

import android.os.Handler;

/**
 * 定时任务工具类。
 * 自动按照时间间隔周期性执行指定任务。
 */
public class TimeTask {
    private static final String TAG = "TimeTask";

    private final long mInterval;
    private final Runnable mRunnable;
    private final Handler mHandler;
    private boolean mEnabled = false;
    private volatile boolean mClear = false;

    /**
     * Each tick runs mRunnable only while enabled and not cleared; for example, with interval 1000
     * and start() at time 0, the task runs at 1000, and clear() at 1500 makes the 2000 tick end
     * the chain without running it.
     */
    private final Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mEnabled) {
                LogUtil.i(TAG, "not enable, return");
                return;
            }

            // 如果mClear=true，表示需要清理
            if (mClear) {
                LogUtil.i(TAG, "mClearRunnable clear");
                // The flag is reset so that a stale clear() does not cancel the chain begun by a
                // later start().
                mClear = false;
                return;
            }

            // 如果mClear=false，表示无需清理，调用mRunnable中的活动处理方法
            LogUtil.i(TAG, "mClearRunnable not clear, mRunnable execute");
            mRunnable.run();

            // 循环执行mClearRunnable方法，每次执行间隔为mInterval
            mHandler.postDelayed(mClearRunnable, mInterval);
        }
    };

    public TimeTask(long interval, Runnable runnable) {
        mInterval = interval;
        mRunnable = runnable;
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper());
    }

    /**
     * 将本次任务加入消息队列，在mInterval后执行mRunnable中的活动处理方法。
     */
    public void start() {
        LogUtil.i(TAG, "start");
        mEnabled = true;
        mHandler.postDelayed(mClearRunnable, mInterval);
    }

    /**
     * 取消本次任务
     */
    public void clear() {
        LogUtil.i(TAG, "clear");
        mClear = true;
    }

    /**
     * 停止本次任务
     */
    public void stop() {
        LogUtil.i(TAG, "stop");
        mEnabled = false;
        mClear = false;
        mHandler.removeCallbacks(mClearRunnable);
    }
}
