/*
 * Plays a video wallpaper through OpenGL ES 3. The VideoHandler decodes into a Surface backed by a
 * SurfaceTexture made on the GL thread, and each decoded frame asks for one render. onDrawFrame
 * then takes the latest frame and draws it through TextureModel. Until the media reports its first
 * frame, a compressed start image is drawn instead; after that the image texture is deleted. EGL
 * pause and resume are scheduled on a handler, and a pause waits one second so that quick
 * visibility changes cancel it. An orthographic projection fits the video to folded or unfolded
 * surface shapes.
 */
package com.hihonor.wallpaper.outfold.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES32;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.outfold.handler.VideoHandler;
import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.utils.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * gl video
 *
 */
public class VideoView extends GLSurfaceView implements IWallpaperView {
    protected static final String TAG = "GV";
    /**
     * Length of the render burst after a size change: one request every 16 ms, five in all, sent
     * at about 16, 32, 48, 64 and 80 ms.
     */
    protected static final int MAX_FORCE_RENDER_COUNT = 5;
    protected static final int COLLAPSED_WIDTH = 1088;
    protected static final int HEIGHT = 2348;
    protected static final int EXPAND_WIDTH = 2016;
    /**
     * What codes for mHandler; MESSAGE_FORCE_RENDER goes only to mRenderHandler.
     */
    protected static final int MESSAGE_RESUME_EGL = 5;
    protected static final int MESSAGE_PAUSE_EGL = 6;
    protected static final int MESSAGE_FORCE_RENDER = 7;
    /**
     * Both handlers are bound to the looper of the thread that builds the view, and they are only
     * used from that looper.
     */
    protected Handler mHandler;
    protected Handler mRenderHandler;
    protected int mForceRenderCount = 0;
    protected Context mContext;
    protected VideoHandler mBaseHandler;
    protected TextureModel mTextureModel;
    protected MatrixUtil mMatrixUtil;
    /**
     * Set by onResume and onPause; onConfigurationChanged reads it to decide whether to resume.
     */
    protected volatile boolean mOnPause;
    protected volatile boolean mIsCollapsed = false;
    protected volatile boolean mParamsInit = false;
    /**
     * The HEIGHT defaults are replaced at once by the handler's video size in the constructor.
     */
    protected int mVideoHeight = HEIGHT;
    protected int mVideoWidth = HEIGHT;
    protected SurfaceTexture mSurfaceTexture;
    protected Surface mSurface;
    /**
     * Column-major 4x4 matrix; identity until the first frame fills it through getTransformMatrix.
     */
    protected float[] mVideoTransformMatrix = new float[16];
    /**
     * Makes the first onSurfaceCreated load the start image even when renderTextureIndex would
     * not.
     */
    protected volatile boolean mWallpaperFirstCreate = true;
    /**
     * 0 makes TextureModel draw the start image; -1 is set once the first video frame is ready and
     * is never set back.
     */
    protected volatile int renderTextureIndex = 0;

    /**
     * baseHandler is used for the video size before init checks it, so it must be non-null.
     */
    public VideoView(Context context, VideoHandler baseHandler) {
        super(context);
        this.mBaseHandler = baseHandler;
        this.mVideoWidth = baseHandler.getVideoWidth();
        this.mVideoHeight = mBaseHandler.getVideoHeight();
        init();
    }

    private void init() {
        mContext = getContext();
        // Asks to keep the context, and its textures, across onPause; onSurfaceCreated still
        // rebuilds everything if the context is lost.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        // On wide-gamut screens the window surface is made with the Display P3 colour space.
        boolean p3 = mContext.getResources().getConfiguration().isScreenWideColorGamut();
        LogUtil.i(TAG, "isScreenWideColorGamut : %b", p3);
        if (p3) {
            setEGLWindowSurfaceFactory(getP3Surface());
        }
        if (mBaseHandler != null) {
            mBaseHandler.onCreate(mContext);
            mBaseHandler.setMediaStateListener(new MediaStateChangeListener() {
                @Override
                public void onMediaReadyPrepare() {
                    resumeEGLContext(0);
                }

                @Override
                public void onMediaFirstReady() {
                    // The index guard makes only the first call act. Deleting the texture is
                    // queued to the GL thread because GL calls need its current context; the
                    // render requested first shows the video frame.
                    if (renderTextureIndex == 0) {
                        renderTextureIndex = -1;
                        requestRender();
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int[] id = new int[1];
                                    id[0] = mTextureModel.getImageTextureId();
                                    GLES32.glDeleteTextures(1, id, 0);
                                } catch (Exception e) {
                                    LogUtil.e(TAG, e.getMessage(), e);
                                }
                            }
                        });
                        LogUtil.i(TAG, "renderTextureIndex change, do not need image from now on");
                    }
                }

                @Override
                public void onMediaRelease() {
                    // A delayed pause; the handler checks again that the media is released before
                    // pausing.
                    pauseEGLContext(1000);
                }
            });
        }
        setRenderer(this);
        // Frames are drawn only on requestRender, which comes from new video frames or the forced
        // burst.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mMatrixUtil = new MatrixUtil();
        mMatrixUtil.init();
        mTextureModel = new TextureModel(mContext, mMatrixUtil);
        Matrix.setIdentityM(mVideoTransformMatrix, 0);
        // A pause runs only if isReleaseMedia still holds when the delayed message fires;
        // otherwise it is dropped.
        mHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_RESUME_EGL:
                        LogUtil.i(TAG, "handleMessage : MESSAGE_RESUME_EGL");
                        onResume();
                        break;
                    case MESSAGE_PAUSE_EGL:
                        if (mBaseHandler.isReleaseMedia()) {
                            LogUtil.i(TAG, "handleMessage : MESSAGE_PAUSE_EGL");
                            onPause();
                        } else {
                            LogUtil.i(TAG, "handleMessage : MESSAGE_PAUSE_EGL, but video is playing, so ignore");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        // Reposts itself every 16 ms until mForceRenderCount reaches MAX_FORCE_RENDER_COUNT, then
        // resets the count for the next burst.
        mRenderHandler = new Handler(Looper.myLooper()){
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_FORCE_RENDER) {
                    requestRender();
                    mForceRenderCount++;
                    LogUtil.i(TAG, "forceRenderWhenSurfaceChange mForceRenderCount = " + mForceRenderCount);
                    if (mForceRenderCount < MAX_FORCE_RENDER_COUNT){
                        mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 16);
                    } else {
                        mForceRenderCount = 0;
                        LogUtil.i(TAG, "forceRenderWhenSurfaceChange end");
                    }
                }
            }
        };
    }

    /**
     * Removing pending messages and resetting the count makes a new call restart the burst rather
     * than run a second one beside it.
     */
    public void forceRenderWhenSurfaceChange() {
        if (mRenderHandler != null) {
            LogUtil.i(TAG, "forceRenderWhenSurfaceChange start");
            mRenderHandler.removeMessages(MESSAGE_FORCE_RENDER);
            mForceRenderCount = 0;
            mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 16);
        }
    }

    /**
     * Removing earlier messages of the same type leaves only the latest request pending, so
     * repeated calls push the deadline back.
     */
    private void sendMessageDelay(int type, long delay) {
        if (mHandler != null) {
            mHandler.removeMessages(type);
            mHandler.sendEmptyMessageDelayed(type, delay);
            LogUtil.i(TAG, "sendMessageDelay : "
                            + ((type == MESSAGE_RESUME_EGL)
                            ? "MESSAGE_RESUME_EGL"
                            : ((type == MESSAGE_PAUSE_EGL ? "MESSAGE_PAUSE_EGL" : "default"))));
        }
    }

    /**
     * Cancels any pending pause as well as any pending resume. With no delay, onResume runs at
     * once on the main thread, or is posted to it from other threads.
     */
    public void resumeEGLContext(long delay) {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESUME_EGL);
            mHandler.removeMessages(MESSAGE_PAUSE_EGL);
        }
        if (delay > 0) {
            sendMessageDelay(MESSAGE_RESUME_EGL, delay);
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                LogUtil.i(TAG, "in main thread, call onResume()");
                onResume();
            } else {
                LogUtil.i(TAG, "in child thread, new main handler and post onResume()");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onResume();
                    }
                });
            }
        }
    }

    /**
     * Always goes through the handler, even with delay 0, and drops any pending resume; with a
     * null handler nothing happens.
     */
    public void pauseEGLContext(long delay) {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESUME_EGL);
            mHandler.removeMessages(MESSAGE_PAUSE_EGL);
            sendMessageDelay(MESSAGE_PAUSE_EGL, delay);
        }
    }

    /**
     * The attribute list asks for the P3 passthrough colour space. On IllegalArgumentException it
     * returns null instead of a surface.
     */
    public GLSurfaceView.EGLWindowSurfaceFactory getP3Surface() {
        return new GLSurfaceView.EGLWindowSurfaceFactory() {

            private static final int EGL_GL_COLORSPACE_KHR = 0x309D;
            private static final int EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT = 0x3490;

            @Override
            public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                                                  Object nativeWindow) {
                try {
                    int[] attr = { // provide P3 display property to surface
                            EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT,
                            EGL10.EGL_NONE
                    };
                    return egl.eglCreateWindowSurface(display, config, nativeWindow, attr);
                } catch (IllegalArgumentException e) {
                    LogUtil.i(TAG, "eglCreateWindowSurface", e);
                    return null;
                }
            }

            @Override
            public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                egl.eglDestroySurface(display, surface);
            }
        };
    }

    /**
     * Stops the media handler, then releases the Surface before the SurfaceTexture that feeds it;
     * the fields are nulled so a second call does nothing more.
     */
    @Override
    public void onDetachedFromWindow() {
        LogUtil.i(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        mBaseHandler.onDestroy();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * @param visible 自己的可见性变换
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Becoming visible resumes at once; hiding only schedules a pause one second later, so a
        // quick hide and show never pauses.
        if (visible) {
            resumeEGLContext(0);
        } else {
            pauseEGLContext(1000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change such as folding cancels a pending pause and resumes a paused
        // context so the new size gets drawn.
        mHandler.removeMessages(MESSAGE_PAUSE_EGL);
        if (mOnPause) {
            LogUtil.i(TAG, "onConfigurationChanged, so resume EGLContext");
            resumeEGLContext(0);
        }
    }

    /**
     * Tears down exactly as a detach does.
     */
    @Override
    public void onDestroy() {
        onDetachedFromWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        mOnPause = false;
        LogUtil.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        mOnPause = true;
        LogUtil.i(TAG, "onPause");
    }

    /**
     * 当Surface创建时回调，初始化操作
     *
     * @param unused GL10
     * @param config EGLConfig
     */

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        LogUtil.i(TAG, "onSurfaceCreated");
        // The start image is loaded on every surface creation until onMediaFirstReady. After that
        // it is deleted and must not be reloaded.
        if (mWallpaperFirstCreate || renderTextureIndex == 0) {
            loadSpecialTextureInGLThread();
            mWallpaperFirstCreate = false;
        }
        // A SurfaceTexture left from an earlier context is replaced, and the old one is released
        // after the new Surface has been handed over.
        Surface oldSurface = mSurface;
        SurfaceTexture oldSurfaceTexture = mSurfaceTexture;
        mSurface = null;
        mSurfaceTexture = null;
        loadVideoSurfaceTextureInGLThread();
        if (oldSurface != null) {
            oldSurface.release();
        }
        if (oldSurfaceTexture != null) {
            oldSurfaceTexture.release();
        }
        // Runs after both textures exist, so the GL data is built with the current texture ids.
        mTextureModel.initGLData();
        mTextureModel.setTransformMatrix(mVideoTransformMatrix);
        // Black clear colour; onDrawFrame sets the same colour again each frame.
        GLES32.glClearColor(0f, 0f, 0f, 1f);

    }

    private void loadSpecialTextureInGLThread() {
        LogUtil.i(TAG, "loadSpecialTextureInGLThread");
        // The start image is an ASTC asset whose file name comes from the media handler.
        mTextureModel.setImageTextureId(Utils.compressedTexture(mContext, Uri.parse("assets://palauflower/astc/" + mBaseHandler.getStartImageResourceName()), "astc", new Point()));
    }

    private void loadVideoSurfaceTextureInGLThread() {
        LogUtil.i(TAG, "loadVideoSurfaceTextureInGLThread");
        // onSurfaceCreated nulls the field first, so each new context gets a new SurfaceTexture,
        // and the decoder gets a new Surface.
        if (mSurfaceTexture == null) {
            int id = Utils.surfaceTexture();
            mSurfaceTexture = new SurfaceTexture(id);
            mSurface = new Surface(mSurfaceTexture);
            mBaseHandler.onSurfaceCreated(mSurface);
            mTextureModel.setTextureId(id);

            // The callback may come on another thread; it only requests a render, and the frame is
            // taken later on the GL thread.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    doRender(surfaceTexture);
                }
            });
        }
    }

    /**
     * Hook for each new video frame; by default it only requests a render.
     */
    public void doRender(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    /**
     * 当视图大小改变时回调
     *
     * @param unused GL10
     * @param width  int
     * @param height int
     */

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // A zero size cannot give an aspect ratio or a viewport, so such calls are skipped.
        if (width == 0 || height == 0) {
            return;
        }
        // onParamsInit runs only once, with the first non-zero size; later calls only update the
        // fold state.
        if (!mParamsInit) {
            mParamsInit = true;
            mIsCollapsed = isCollapsed(width, height);
            onParamsInit(width, height, mIsCollapsed);
        } else {
            mIsCollapsed = isCollapsed(width, height);
        }
        onSurfaceSizeChange(width, height);
        LogUtil.i(TAG, "onSurfaceChanged w : %d, h : %d， isCollapsed : %b. set" + " glViewPort", width, height,
                mIsCollapsed);
        setOrthoM(width, height, mIsCollapsed);
        // 设置视图大小
        GLES32.glViewport(0, 0, width, height);
        // When a folded-shaped surface is wider than tall, the up vector lies along x, turning the
        // picture a quarter turn.
        if (mIsCollapsed && width > height) {
            mMatrixUtil.setLookAtM(0f, 0.0f, 1f, 0f, 0f, 0f, 1f, 0f, 0f);
        } else {
            mMatrixUtil.setLookAtM(0f, 0.0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f);
        }
        // The burst of renders repaints the new size even when no video frame arrives.
        forceRenderWhenSurfaceChange();
    }

    /**
     * Scales the video to fill the surface and crops the overflow. Folded case with w=1088, h=2348
     * and video 2016x2348: the video becomes 2016 wide, halfWidth = 1088/2016 ≈ 0.54, so x spans
     * ±0.54 and the sides are cut. Unfolded, if halfHeight comes out as 2600/2348 ≈ 1.107, x
     * becomes ±0.903 and y stays ±1.
     */
    public void setOrthoM(int w, int h, boolean isCollapsed) {
        int videoWidth = mBaseHandler.getVideoWidth();
        int videoHeight = mBaseHandler.getVideoHeight();
        LogUtil.i(TAG, "setOrthoM width : %d, height : %d， videoWidth : %d， videoHeight : %d.", w, h, videoWidth,
                videoHeight);
        float halfWidth;
        float halfHeight = 1;
        if (isCollapsed) {
            halfWidth = ((float)w) / ((((float) h) / videoHeight) * videoWidth);
            if (halfWidth > 1.0f) {
                halfHeight = 1.0f / halfWidth;
                halfWidth = 1.0f;
            }
        } else {
            halfHeight = ((float)h) / ((((float) w) / videoWidth) * videoHeight);
            if (halfHeight > 1.0f) {
                halfWidth = 1.0f / halfHeight;
                LogUtil.i(TAG, "setOrthoM f2 : %f, f : %f， isCollapsed : %b.", halfWidth, 1.0f, isCollapsed);
                mMatrixUtil.orthoM(-halfWidth, halfWidth, -1.0f, 1.0f, 1.0f, 10.0f);
                return;
            }
            halfWidth = 1.0f;
        }
        LogUtil.i(TAG, "setOrthoM f2 : %f, f : %f， isCollapsed : %b.", halfWidth, halfHeight, isCollapsed);
        mMatrixUtil.orthoM(-halfWidth, halfWidth, -halfHeight, halfHeight, 1.0f, 10.0f);
    }

    /**
     * Folded means the short side is at most half the long side: 1088/2348 ≈ 0.46 is folded,
     * 2016/2348 ≈ 0.86 is not.
     */
    public boolean isCollapsed(int width, int height) {
        return ((float) Math.min(width, height)) / (float) Math.max(width, height) <= 0.5f;
    }

    /**
     * 每一帧绘制时回调
     *
     * @param unused GL10
     */

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);
        GLES32.glClearColor(0f, 0f, 0f, 1f);

        if (mSurfaceTexture != null) {
            // Takes the newest decoded frame into the texture; this needs the GL thread's current
            // context, which onDrawFrame has.
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mVideoTransformMatrix);
        }
        // Push and pop keep any matrix changes made during draw from carrying into the next frame.
        mMatrixUtil.pushMatrix();
        mTextureModel.draw(renderTextureIndex);
        mMatrixUtil.popMatrix();
    }
    /**
     * Empty hook for subclasses, called once with the first valid surface size.
     */
    public void onParamsInit(int w, int h, boolean isCollapsed) {

    }

    /**
     * Empty hook for subclasses, called on every valid surface size change before the projection
     * is set.
     */
    public void onSurfaceSizeChange(int w, int h) {

    }

    /**
     * Callbacks the VideoHandler raises about media state; init maps them to resume, switching
     * away from the start image, and delayed pause.
     */
    public interface MediaStateChangeListener {
        void onMediaReadyPrepare();//准备播放前

        void onMediaFirstReady();

        void onMediaRelease();
    }
}
