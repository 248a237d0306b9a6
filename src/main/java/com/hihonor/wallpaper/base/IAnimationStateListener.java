/*
 * Callbacks a player reports through as media loads, shows its first frame, ends, fails with a
 * reason and is released; only end and failure must be implemented.
 */
package com.hihonor.wallpaper.base;

public interface IAnimationStateListener {

    /**
     * 加载开始
     */
    default void onMediaReadyPrepare() {
    }

    /**
     * 第一帧渲染完毕
     */
    default void onMediaFirsFrameReady() {
    }

    /**
     * 动画结束
     */
    void onAnimationEnd();

    /**
     * 失败回调
     *
     * @param reason 失败原因
     */
    void onAnimationFailed(String reason);

    /**
     * 资源释放
     */
    default void onMediaRelease() {
    }
}
