/*
 * Abstract base for avatar controllers that joins the wallpaper service, engine, animation-state
 * and GL surface callback interfaces into one type that the service and engine can call. Every
 * hook here is either an empty body or a call to IGLSurface's own default, so a subclass overrides
 * only the events it reacts to and gets a no-op or the interface behavior for the rest.
 */
package com.hihonor.wallpaper.avatar;

import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.base.IWallpaperEngineEvent;
import com.hihonor.wallpaper.base.IWallpaperServiceEvent;
import com.hihonor.wallpaper.base.openGL.view.IGLSurface;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;

/**
 * avatar controller
 */
public abstract class Control implements IWallpaperServiceEvent, IWallpaperEngineEvent, IAnimationStateListener,
        IGLSurface {
    public void onAodSwitch(int aodMode) {

    }

    @Override
    public void onAodModeChanged(boolean inAodMode) {

    }

    public void setEngine(AvatarEngine avatarEngine) {

    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {

    }

    @Override
    public void onVisibilityChanged(boolean visible) {

    }

    public void initPlayParameter() {

    }

    public void onDestory() {

    }

    /**
     * IGLSurface.super reaches the interface's default body, so a subclass that overrides this and
     * calls super still gets that default behavior.
     */
    public void playVideoOnMixedAnimationEnd() {
        IGLSurface.super.playVideoOnMixedAnimationEnd();
    }

    @Override
    public void onEngineDestroyed() {

    }

    public void setWallpaperFlags(int which) {

    }

    /**
     * Like the other IGLSurface-backed methods here, returns whatever the interface default
     * returns unless a subclass overrides it.
     */
    public int onGetVideoWidth() {
        return IGLSurface.super.onGetVideoWidth();
    }

    @Override
    public int onGetVdieoHeight() {
        return IGLSurface.super.onGetVdieoHeight();
    }

    @Override
    public void configGlSurface(Surface surface) {

    }

    @Override
    public void onReadyToPlaySecondVideo() {
        IGLSurface.super.onReadyToPlaySecondVideo();
    }

    @Override
    public void configSecondeGlSurface(Surface surface) {
        IGLSurface.super.configSecondeGlSurface(surface);
    }

    @Override
    public void configGLWallpaperView(IWallpaperView view) {

    }

}
