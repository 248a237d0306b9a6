/*
 * Callback pair signalling that an animation either completed or failed with a message.
 */
package com.hihonor.wallpaper.superwallpaper;

public interface OnAnimationEndListener {
    public void onAnimationEnd();
    public void onAnimationFailed(String message);
}
