/*
 * Holds the integer codes used for screen states; the class only groups constants and is never
 * instantiated.
 */
package com.hihonor.wallpaper.verticalinfold;

public class ScreenState {
    /**
     * 1 锁屏
     */
    public static final int STATE_LOCK = 1;
    /**
     * 0 黑屏
     */
    public static final int STATE_AOD = 0;
    /**
     * 2 解锁
     */
    public static final int STATE_HOME = 2;
    /**
     * 3 播放
     */
    public static final int STATE_PLAYING = 3;
    /**
     * 21 从解锁到锁屏
     */
    public static final int STATE_HOME_TO_LOCK = 21;

    /**
     * 无效状态
     */
    public static final int STATE_INVALID = -1;

    /**
     * Private, so no instance can be created from outside.
     */
    private ScreenState() {
    }
}
