/*
 * Abstract base for the wallpaper's video renderers. It holds a touch switch and a version string,
 * and it fixes the timing and message constants that subclasses share. Subclasses must implement
 * creation, surface setup and the video size queries. Every other lifecycle, visibility, lock,
 * configuration and touch hook is an empty default that a subclass overrides as it needs.
 */
package com.hihonor.wallpaper.outfold.handler;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * 视频渲染基类
 */

public abstract class BaseHandler {
    protected static final long DEFAULT_DELAY_TIME = 3000;

    protected static final int DEFALUT_DURATION = 2000_000;
    protected static final int DEFAULT_FRAMEINTERVER = 20_000;
    protected static final int DEFAULT_TOTAL_FRAME = 100;

    protected static final int PUT_FRAME_COUNT_TO_OUT = 8;
    protected static final int PUT_FRAME_COUNT_TO_FIRST = 200;

    protected static final int MESSAGE_SOME_FRAME = 1;
    protected static final int MESSAGE_RELEASE_MEDIA = 2;
    protected static final int MESSAGE_PLAY_MEDIA = 3;
    protected static final int MESSAGE_DEGREE_UPDATED = 4;

    /**
     * Only stored here, through setTouchEnable; whether touches are acted on is left to
     * subclasses.
     */
    protected boolean mTouchEnable = false;

    protected String mVersionName = "";

    public String getVersionName() {
        return mVersionName;
    }

    public void setTouchEnable(boolean touchEnable) {
        mTouchEnable = touchEnable;
    }

    public void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    public abstract void onCreate(Context context);
    public abstract void onSurfaceCreated(Surface surface);

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public void onUnLockScreen() {
    }

    public void onLockScreen() {
    }

    public void onVisibilityChanged(boolean visible) {
    }

    public void onFrozenStop() {
    }

    public void onFrozenStart() {
    }

    public void onConfigurationChanged(Configuration configuration) {
    }

    /**
     * By default the touch event is not consumed (false).
     */
    public boolean onTouch(MotionEvent event) {
        return false;
    }

    public void onSurfaceDestroyed(SurfaceHolder holder) {
    }

    public void onDestroy() {
    }
}
