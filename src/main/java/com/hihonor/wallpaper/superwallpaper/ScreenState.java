/*
 * Holds integer screen-state codes, with minus one meaning invalid; the seek methods use them to
 * choose target frames.
 */
package com.hihonor.wallpaper.superwallpaper;

public class ScreenState {
    public static final int STATE_INVALID = -1;

    public static final int STATE_AOD = 0;

    public static final int STATE_LOCK = 1;

    public static final int STATE_HOME = 2;

    private ScreenState() {
    }
}
