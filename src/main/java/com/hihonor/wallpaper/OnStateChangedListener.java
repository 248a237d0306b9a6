/*
 * Callback that receives a boolean state each time a manager reports a change.
 */
package com.hihonor.wallpaper;

public interface OnStateChangedListener {
    void onStateChange(boolean state);
}
