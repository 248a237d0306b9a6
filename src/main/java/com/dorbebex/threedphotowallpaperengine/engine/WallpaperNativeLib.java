/*
 * Loads the native library the first time the class is used and exposes its static entry, exit and
 * bitmap-saving functions.
 */
package com.dorbebex.threedphotowallpaperengine.engine;

import android.graphics.Bitmap;

public class WallpaperNativeLib {
    static {
        System.loadLibrary("ThreeDPhotoWallpaperEngine");
    }

    public static native void entryPoint(String appApkPath);

    public static native void exitPoint();

    public static native boolean saveWallpaper(Bitmap bitmap);

}
