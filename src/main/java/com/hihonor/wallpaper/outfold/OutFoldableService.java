/*
 * Concrete out-fold wallpaper service. Each onCreateEngine builds an OutFoldEngine and makes it
 * the service's current engine. The engine supplies an OutFoldHandler for "foldingfan", whose
 * video path comes from the themes directory. It also supplies a surface view that draws into the
 * engine's own wallpaper surface.
 */
package com.hihonor.wallpaper.outfold;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.outfold.handler.OutFoldHandler;
import com.hihonor.wallpaper.outfold.handler.VideoHandler;
import com.hihonor.wallpaper.outfold.view.AnimateSurfaceView;
import com.hihonor.wallpaper.outfold.view.IWallpaperView;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public class OutFoldableService extends OutFoldableBaseService {
  public WallpaperService.Engine onCreateEngine() {
    LogUtil.i(this.TAG, "onCreateEngine");
    // Each call replaces mEngine, so a preview engine receives broadcasts until it is destroyed.
    this.mEngine = new OutFoldEngine(this);
    return this.mEngine;
  }
  
  public void onCreate() {
    super.onCreate();
  }
  
  public void onDestroy() {
    super.onDestroy();
  }
  
  public class OutFoldEngine extends OutFoldableBaseService.OutFoldBaseEngine {
    public OutFoldEngine(Context context) {
      super(context);
    }
    
    /**
     * Called from the base constructor, before this class's constructor body runs.
     */
    public VideoHandler createVideoHandler(Context context) {
      OutFoldHandler outFoldHandler = new OutFoldHandler(context, "foldingfan");
      outFoldHandler.setVideoName(WallpaperConfigurationUtils.getVideoPathFromThemesDir(0, false));
      return outFoldHandler;
    }
    
    public IWallpaperView createWallpaperView(Context context, VideoHandler handler) {
      return new OutFoldWallpaperView(context, handler);
    }
    
    private class OutFoldWallpaperView extends AnimateSurfaceView {
      OutFoldWallpaperView(Context context, VideoHandler handler) {
        super(context, handler);
      }
      
      /**
       * Draws into the wallpaper engine's surface instead of a window's.
       */
      public SurfaceHolder getHolder() {
        return OutFoldableService.OutFoldEngine.this.getSurfaceHolder();
      }
      
      /**
       * Engine teardown goes through the view's detach handling.
       */
      public void onDestroy() {
        super.onDetachedFromWindow();
      }
    }
  }
}
