/*
 * Holds the pause, focus and running flags of one player instance, plus a process-wide running
 * flag shared by every instance. isActive combines the shared flag with this instance's flags.
 */
package com.calronex.gritmobile;

import com.calronex.gritmobile.log.GritLog;

class GritPlayerState {

    /**
     * Static, so setting or clearing it affects isActive for every instance at once.
     */
    private static boolean globalRunning;

    private boolean hasFocus = false;
    private boolean running = false;

    /**
     * Starts true, so a new instance is never active until setPaused(false) is called and the
     * global flag is set.
     */
    private boolean paused = true;

    public static boolean isGlobalRunning() {
        return globalRunning;
    }
    public static void setGlobalRunning() {
        globalRunning = true;
    }

    public static void clearGlobalRunning() {
        globalRunning = false;
    }

    public void setHasFocus(boolean val) {
        this.hasFocus = val;
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public String toString() {
        // Fields are printed only when debug logging is on; otherwise the default Object form is
        // returned.
        if (GritLog.isDebugEnabled()) {
            return String.format("GritPlayerState[mPaused: %b, mHasFocus: %b, mIsRunning: %b]", paused, hasFocus, running);
        }
        return super.toString();
    }

    // 全局运行中、未暂停且 running 标记未置位时为活动状态
    public boolean isActive() {
        return globalRunning && !paused && !running;
    }

    public void setRunning(boolean isRunning) {
        this.running = isRunning;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
