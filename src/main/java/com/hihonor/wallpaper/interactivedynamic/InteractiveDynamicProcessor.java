/*
 * Contract that a wallpaper processor implements to receive engine and service events: create and
 * destroy, the surface lifecycle, touches, visibility, commands, and system changes such as UI
 * mode, configuration, simple mode, power state and AOD mode. Some calls carry more than the
 * matching engine callbacks provide, such as a surface flag, an isCreating flag and a fingerprint
 * result.
 */
package com.hihonor.wallpaper.interactivedynamic;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

interface InteractiveDynamicProcessor extends WallpaperProcessor {
     void onCreate(int uiMode, boolean isSystemUser);
     void onDestroy();
     void onEngineCreate(SurfaceHolder surfaceHolder);
     void onTouchEvent(MotionEvent event);
     void onSurfaceCreated(SurfaceHolder surface, int flag);
     void onSurfaceChanged(SurfaceHolder surface, int format, int width, int height);
     void onSurfaceRedrawNeeded( SurfaceHolder surface);
     void onSurfaceDestroyed(SurfaceHolder surfaceHolder);
     void onVisibilityChanged(boolean visible, boolean isCreating);
     void onCommand(String action, int parama, int paramb, int paramc, Bundle extras, boolean resultRequested);
     void onUiModeChanged(int uiMode);
     void onConfigurationChanged(boolean isPreview);
     void onEngineDestroy();
     void onSimpleModeChanged(boolean isSimpleMode);
     void onPowerStateChanged(boolean isPowerGoingToSleep, boolean fingerprintSuccess);
     void onAodModeChanged(boolean isFullScreenAod);
}
