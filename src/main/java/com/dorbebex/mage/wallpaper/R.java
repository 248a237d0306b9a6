package com.dorbebex.mage.wallpaper;

/**
 * Dummy class for library R file.
 */
public final class R {
    private R() {
        // Empty
    }
}
