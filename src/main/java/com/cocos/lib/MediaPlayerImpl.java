/*
 * Plays a looping, muted video into an external OpenGL ES texture so the rendering engine can draw
 * it as an AR background; when no player is requested, it just reports the background as ready.
 * Static wrappers take the shared instance and forward to private methods. The code needs this
 * order: setApplicationContext, setStringKeyValue for the path, start, setCameraTextureName with a
 * GL texture id, then update once per frame. The player's info listener, the SurfaceTexture frame
 * listener and update share state through volatile flags, while stop, pause and resume are posted
 * to the main thread.
 */
package com.cocos.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import javax.microedition.khronos.opengles.GL10;

public class MediaPlayerImpl {

    /**
     * Created eagerly when the class loads; init hands back this one instance, so all wrappers
     * share its state.
     */
    static MediaPlayerImpl impl = new MediaPlayerImpl();
    public static MediaPlayerImpl init() {
        return impl;
    }

    /**
     * Must run before start, stop, pause or resume. It supplies the asset access used for relative
     * video paths and the main-thread handler those methods post to, and it records the display
     * size in pixels.
     */
    public void setApplicationContext(Context context) {
        this.applicationContext = context;
        this.uiHandler = new Handler(Looper.getMainLooper());

        //屏幕大小获取
        WindowManager windowManger =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManger.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public static void setStringKeyValue(final MediaPlayerImpl impl, int key, String value) {
        // Only the VideoPath key (ordinal 0) is handled; keys 1 and 2 are accepted and ignored.
        if (key == ParamKey.VideoPath.ordinal()) {
            impl.setVideoPath(value);
        }
    }

    public static void onBeforeRenderARBackground(final MediaPlayerImpl impl) {
        impl.onBeforeRenderARBackground();
    }

    /**
     * Only logs the value; no setting changes.
     */
    public static void config(final MediaPlayerImpl impl, int config) {
        Log.d(MediaPlayerImpl.class.getSimpleName(), "config:," + config);
    }

    public static void start(final MediaPlayerImpl impl, boolean needMediaPlayer) {
        impl.startVideoPlayer(needMediaPlayer);
    }

    public static void stop(final MediaPlayerImpl impl) {
        impl.stopVideoPlayer();
    }

    public static void resume(final MediaPlayerImpl impl) {
        impl.resumeVideoPlayer();
    }

    public static void pause(final MediaPlayerImpl impl) {
        impl.pauseVideoPlayer();
    }

    public static void update(final MediaPlayerImpl impl) {
        impl.update();
    }

    public static void destroy(final MediaPlayerImpl impl) {
        impl.destroyVideoPlayer();
    }

    public static boolean isPlaying(final MediaPlayerImpl impl) {
        return impl.isVideoPlayerPlaying();
    }

    /**
     * Returns -1 until start succeeds. Once started, it stays -1 only while a texture id is bound
     * and the first frame has not rendered. For example, after setCameraTextureName(7) it is -1
     * until MEDIA_INFO_VIDEO_RENDERING_START arrives, then 5. Without a player, or before any id
     * is bound, it is 5 right away.
     */
    public static int getAPIState(final MediaPlayerImpl impl) {
        if (impl.isStarted) {
            return impl.mTextureId > 0 && !impl.isVideoCanRenderToBackground ? -1 : 5;
        } else {
            return -1;
        }
    }

    /**
     * Returns the live array, not a copy, so callers see, and can alter, the same eight values.
     */
    public static float[] getCameraTexCoords(final MediaPlayerImpl impl) {
        return impl.mCameraTexCoords;
    }

    public static void setCameraTextureName(final MediaPlayerImpl impl, int textureName) {
        impl.setOESTextureId(textureName);
    }



    //单例对象，初始化纹理坐标
    MediaPlayerImpl() {
        // Four (u,v) pairs at the corners of the unit square: (0,0), (0,1), (1,0), (1,1). Nothing
        // else in this class writes them.
        mCameraTexCoords[0] = 0.0F;
        mCameraTexCoords[1] = 0.0F;
        mCameraTexCoords[2] = 0.0F;
        mCameraTexCoords[3] = 1.0F;
        mCameraTexCoords[4] = 1.0F;
        mCameraTexCoords[5] = 0.0F;
        mCameraTexCoords[6] = 1.0F;
        mCameraTexCoords[7] = 1.0F;
        Log.d(TAG, "construct()");
    }

    private Context applicationContext;
    private String videoPath;
    /**
     * 0 means no texture is bound; start resets it to 0, and getAPIState treats any positive value
     * as bound.
     */
    protected int mTextureId = 0;
    private SurfaceTexture surfaceTexture;
    protected float[] mCameraTexCoords = new float[8];
    private boolean isStarted;
    /**
     * Written from the MediaPlayer's listener callbacks and read by update, hence volatile. It is
     * set on the first rendered frame and cleared on completion.
     */
    protected volatile boolean isVideoRenderStart;
    /**
     * Set together with isVideoRenderStart on the first rendered frame, or set at once by start
     * when no player is used; only start and destroy clear it.
     */
    protected volatile boolean isVideoCanRenderToBackground;
    private int screenWidth, screenHeight;
    /**
     * Records whether the current start created a player. setOESTextureId builds a SurfaceTexture
     * and prepares playback only when it is true, and a failed data source clears it.
     */
    private boolean isCreateMediaPlayer;
    private Handler uiHandler;
    /**
     * Filled by update with the SurfaceTexture transform for the latest latched frame.
     */
    protected float[] videoSTMatrix = new float[16];

    private MediaPlayer mediaPlayer = null;

    final String TAG = "MediaPlayerImpl";

    /**
     * Empty, so its static wrapper has no effect.
     */
    private void onBeforeRenderARBackground() {
        //没事，暂定
    }

    /**
     * Resets all playback flags and the texture id. It then either builds a fresh player for
     * videoPath or, when no player is wanted, marks the background renderable at once. isStarted
     * becomes true only if that setup succeeds.
     */
    private void startVideoPlayer(boolean needMediaPlayer) {
        this.isCreateMediaPlayer = needMediaPlayer;

        this.surfaceNeedsUpdate = false;
        // Zeroing the id sends the next setOESTextureId with a nonzero id down the rebuild path,
        // which releases any SurfaceTexture left from a previous run.
        this.mTextureId = 0;

        this.isStarted = false;
        this.isVideoRenderStart = false;
        this.isVideoCanRenderToBackground = false;
        this.surfaceNeedsUpdate = false;

        if (needMediaPlayer) {
            // A player from an earlier start is reset and released before a new one replaces it,
            // so only one is held at a time.
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {
                Log.d(TAG, "setOnErrorListener=what." + what + ",extra." + extra);
                return false;
            });
            this.mediaPlayer.setOnPreparedListener((mediaPlayer) ->{
                mediaPlayer.start();
                Log.d(TAG, "isVideoPrepared=true");
            });
            this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.d(TAG, "onBufferingUpdate:" + percent);
                }
            });
            this.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log.d(TAG, "onVideoSizeChanged:" + width + "x" + height);
                }
            });
            this.mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "onInfo=what." + what + ",extra." + extra);
                    // The first rendered frame raises both flags; this lets update pull frames and
                    // makes getAPIState return 5.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        isVideoRenderStart = true;
                        isVideoCanRenderToBackground = true;
                    }
                    return false;
                }
            });
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "onCompletion");
                    isVideoRenderStart = false;
                }
            });

            // Looping with zero volume on both channels, so the video repeats silently.
            this.mediaPlayer.setLooping(true);
            this.mediaPlayer.setVolume(0, 0);

            // This only logs. A null or empty path then makes charAt throw, the catch below logs
            // it, releases the player and returns with isStarted still false.
            if (this.videoPath == null) {
                Log.e(TAG, "Why video path is null, please set it !!!");
            }

            try {
                // A leading '/' means an absolute file path; anything else is opened as an asset
                // name through the application context.
                if (this.videoPath.charAt(0) == '/') {
                    this.mediaPlayer.setDataSource(this.videoPath);
                } else {
                    AssetFileDescriptor fileDescriptor = this.applicationContext.getResources().getAssets().openFd(this.videoPath);
                    this.mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                    fileDescriptor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "startVideoPlayer failed, setDataSource !!!");
                // On failure the player is dropped and isCreateMediaPlayer is cleared, so a later
                // setOESTextureId will not use a null player. isStarted stays false, so
                // getAPIState keeps returning -1.
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                this.isCreateMediaPlayer = false;
                return;
            }
        } else {
            this.isVideoCanRenderToBackground = true;
        }

        this.isStarted = true;

        Log.d(TAG, "startVideoPlayer()");
    }

    /**
     * Issues GLES calls, so the GL context must be current on the calling thread. Call it after
     * start, which sets isCreateMediaPlayer and zeroes the previous id.
     */
    private void setOESTextureId(int textureId) {
        // A new id discards the old SurfaceTexture. The same id with a live SurfaceTexture is a
        // no-op. The same id with no SurfaceTexture, for example after destroy, rebuilds it.
        if (this.mTextureId != textureId) {
            if (this.surfaceTexture != null) {
                this.surfaceTexture.release();
                this.surfaceTexture = null;
            }
        } else if (this.surfaceTexture != null) {
            // Same id already set up: keep the current SurfaceTexture and player state.
            return;
        }

        this.mTextureId = textureId;
        // With no player, this only records the id, which getAPIState reads.
        if (this.isCreateMediaPlayer) {
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            // Linear filtering and edge clamping in both directions for the external texture.
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            // create surface texture
            this.surfaceTexture = new SurfaceTexture(textureId);
            // Only raises a flag; the texture itself is updated later by update, where the GL
            // context is current.
            this.surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    surfaceNeedsUpdate = true;
                }
            });

            // player
            MediaPlayer mediaPlayer = this.mediaPlayer;

            Surface surface = new Surface(this.surfaceTexture);
            mediaPlayer.setSurface(surface);
            surface.release();
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Preparation is asynchronous; the prepared listener set in start begins playback when
            // it completes.
            mediaPlayer.prepareAsync();

            Log.d(TAG, "setOESTextureId(" + textureId + ")");
        }

    }

    /**
     * isStarted drops at once, which stops update. The player is stopped later on the main thread,
     * and reset returns it to its idle state, so it needs a new data source before it can play
     * again.
     */
    private void stopVideoPlayer() {
        this.isStarted = false;
        if (this.mediaPlayer != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads the field when the task runs, so a player destroyed in between is
                    // skipped.
                    if (mediaPlayer == null) {
                        return;
                    }
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }

                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            });
        }

    }

    /**
     * Posted to the main thread; the task acts on whatever player the field holds when it runs.
     */
    private void resumeVideoPlayer() {
        if (this.mediaPlayer != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.start();
                }
            });
        }

    }

    private void pauseVideoPlayer() {
        if (this.mediaPlayer != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.pause();
                }
            });
        }

    }

    private volatile boolean surfaceNeedsUpdate;

    /**
     * Called once per frame on the GL thread. It latches at most one new frame per call, and only
     * after start succeeded and the first frame rendered.
     */
    private void update() {
        if (this.isStarted && this.isVideoRenderStart) {
            if (this.surfaceTexture != null && this.surfaceNeedsUpdate) {
                // Cleared before updateTexImage, so a frame that arrives during the update raises
                // the flag again and is picked up on the next call.
                this.surfaceNeedsUpdate = false;
                this.surfaceTexture.updateTexImage();
                this.surfaceTexture.getTransformMatrix(this.videoSTMatrix);
            }

        }
    }

    private boolean isVideoPlayerPlaying() {
        if (this.mediaPlayer == null) {
            return false;
        } else {
            return this.mediaPlayer.isPlaying();
        }
    }

    private boolean isVideoPlayerLooping() {
        if (this.mediaPlayer == null) {
            return false;
        } else {
            return this.mediaPlayer.isLooping();
        }
    }

    /**
     * The looping change is applied on the main thread.
     */
    private void setVideoPlayerLooping(final boolean looping) {
        if (this.mediaPlayer == null) {
            return;
        }

        this.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                mediaPlayer.setLooping(looping);
            }
        });
    }

    private void setVideoPath(final String path) {
        this.videoPath = path;
    }

    /**
     * Releases everything synchronously on the calling thread. isStarted and isVideoRenderStart
     * are left unchanged; the next start resets them.
     */
    private void destroyVideoPlayer() {
        if (this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }

        this.mediaPlayer = null;
        this.surfaceNeedsUpdate = false;
        this.isVideoCanRenderToBackground = false;
    }

    /**
     * The ordinals are the keys passed to setStringKeyValue: VideoPath 0, Looping 1,
     * IsVideoPlaying 2.
     */
    enum ParamKey {
        VideoPath, Looping, IsVideoPlaying
    }


}
