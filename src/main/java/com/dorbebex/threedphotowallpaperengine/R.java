package com.dorbebex.threedphotowallpaperengine;

public final class R {
    private R() {
    }
}
