/*
 * Shows two video streams and a cross-fade between them on one OpenGL ES 3 surface. Each stream is
 * decoded into its own SurfaceTexture, whose Surface is handed to glSurface. onSurfaceCreated
 * creates both textures on the GL thread. Each frame-available callback picks whichTexture and
 * requests a render, and onDrawFrame latches both textures before passing whichTexture and
 * preRenderTexture to mTextureModel. Pausing and resuming the EGL context go through a main-looper
 * handler, where a resume cancels any pending pause. Surface size changes rebuild the shared
 * projection in mMatrixUtil and then force a short burst of renders.
 */
package com.hihonor.wallpaper.avatar.opengl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLES32;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.base.openGL.view.IGLSurface;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as its own Renderer and renders only on demand, so every visible change has to reach
 * requestRender.
 */
public class AvatarView extends GLSurfaceView implements IWallpaperView {

    private static final String TAG = "AvatarView";

    /**
     * Message codes: RESUME and PAUSE are handled by mHandler on the main looper, FORCE_RENDER by
     * mRenderHandler.
     */
    protected static final int MESSAGE_RESUME_EGL = 5;

    protected static final int MESSAGE_PAUSE_EGL = 6;

    protected static final int MESSAGE_FORCE_RENDER = 7;

    /**
     * Number of requestRender calls in one burst started by forceRenderWhenSurfaceChange.
     */
    protected static final int MAX_FORCE_RENDER_COUNT = 5;

    /**
     * Delay in milliseconds between fade frames; with MAX_RENDER_COUNT 6 the chain waits 5 × 33 =
     * 165 ms before ending the fade.
     */
    private static final long EVERY_FRAME_RENDER_TIME = 33;

    private static final int MAX_RENDER_COUNT = 6;

    /**
     * Initial preRenderTexture, the same value as FIRST_RENDER_TEXTURE.
     */
    private static final int DEFAULT_RENDER_TEXTURE = 1;

    /**
     * Values for whichTexture: stream 1, stream 2, or the mixed fade; passed unchanged to
     * mTextureModel.draw.
     */
    public static final int FIRST_RENDER_TEXTURE = 1;

    public static final int SECOND_RENDER_TEXTURE = 2;

    public static final int MIX_RENDER_TEXTURE = 3;

    protected Context mContext;

    protected MatrixUtil mMatrixUtil;

    protected Handler mHandler;

    protected Handler mRenderHandler;

    /**
     * Set by onPause and cleared by onResume; onConfigurationChanged reads it to decide whether to
     * resume.
     */
    protected volatile boolean mOnPause;

    protected SurfaceTexture mSurfaceTexture1;

    protected Surface mSurface1;

    protected SurfaceTexture mSurfaceTexture2;

    protected Surface mSurface2;

    protected AvatarTextureModel mTextureModel;

    protected IGLSurface glSurface;

    /**
     * Defaults until onSurfaceCreated replaces them with the measured screen size.
     */
    protected volatile int screenWidth = 1060;

    protected volatile int screenHeight = 2376;

    /**
     * Forced renders done in the current burst; reset when a burst starts and when it reaches
     * MAX_FORCE_RENDER_COUNT.
     */
    protected int mForceRenderCount = 0;

    /**
     * One-shot flag set by onPlayFadeVideo; on non-foldable devices it makes the next
     * onSurfaceChanged skip re-layout.
     */
    protected boolean isFadeOccuredOnSurfaceChanged = false;

    /**
     * Same one-shot role as isFadeOccuredOnSurfaceChanged, set by onMediaReadyPrepare.
     */
    private boolean isMediaPrepareOccuredSfaceChagned = false;

    public static final float STEP = 0.166f;

    /**
     * Starts as identity and is handed to the texture model in onSurfaceCreated.
     */
    protected float[] mVideoTransformMatrix = new float[16];

    /**
     * Cleared by onReinitParam(2) and set by onCancleReinitParam(2) or the next stream-2 frame;
     * while false, that frame is handled as a first frame.
     */
    private boolean isSecondVideoFirstFrameReady = false;

    /**
     * Stream-1 counterpart of isSecondVideoFirstFrameReady.
     */
    private boolean isFirstVideoFirstFrameReady = false;

    /**
     * With isFullScreenAod, decides whether a re-armed first frame switches the displayed stream.
     */
    private boolean isActiveScreenOn = true;

    /**
     * Stream that onDrawFrame asks the model to draw; written by frame callbacks,
     * setTextureAndRender and onPlayFadeVideo.
     */
    private int whichTexture = FIRST_RENDER_TEXTURE;

    /**
     * Fade frames requested so far; reset to 0 at the start of each fade.
     */
    private int renderCount = 0;

    /**
     * Built lazily on the first fade and reused, so removeCallbacks can find an earlier posting.
     */
    private Runnable mixRunnable;

    /**
     * False until a frame arrives from either stream; that first frame chooses the initial stream.
     * onReapplyInitAllParams clears it again.
     */
    private boolean isInit = false;

    /**
     * Stream shown before the current switch; the model gets it with whichTexture.
     */
    private int preRenderTexture = DEFAULT_RENDER_TEXTURE;

    private boolean isFullScreenAod = true;

    /**
     * Read once in the constructor; decides how layout and projection treat rotation and the
     * square video area.
     */
    private final boolean mIsFoldableDevice;

    /**
     * glSurface is stored before init() because the renderer callbacks and fade code call into it.
     */
    public AvatarView(Context context, IGLSurface glSurface) {
        super(context);
        this.glSurface = glSurface;
        mIsFoldableDevice = HwFoldScreenManagerEx.isFoldable();
        init();
    }

    private void init() {
        this.mContext = getContext();
        // The client version must be set before setRenderer, and the render mode after it. The
        // preserved context keeps the external textures alive across onPause.
        setPreserveEGLContextOnPause(true);
        setEGLContextClientVersion(3);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mMatrixUtil = new MatrixUtil();
        mMatrixUtil.init();
        // The model shares mMatrixUtil, so the projection and camera set in onSurfaceChanged take
        // effect in its draws.
        mTextureModel = new AvatarTextureModel(this.mContext, this.mMatrixUtil);
        Matrix.setIdentityM(mVideoTransformMatrix, 0);
        // Runs EGL pause and resume on the main thread, where GLSurfaceView's onPause and onResume
        // are called from.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_RESUME_EGL:
                        LogUtil.i(TAG, "handleMessage : MESSAGE_RESUME_EGL");
                        onResume();
                        break;
                    case MESSAGE_PAUSE_EGL:
                        LogUtil.i(TAG, "handleMessage : MESSAGE_PAUSE_EGL");
                        onPause();
                        break;
                    default:
                        break;
                }
            }
        };
        // Bound to the constructing thread's looper. Each message renders once and schedules the
        // next after 16 ms until five renders are done. Example: start at t = 0 gives renders at
        // about 16, 32, 48, 64 and 80 ms.
        this.mRenderHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MESSAGE_FORCE_RENDER) {
                    AvatarView.this.requestRender();
                    AvatarView.this.mForceRenderCount++;
                    LogUtil.i(TAG, "forceRenderWhenSurfaceChange mForceRenderCount = " + AvatarView.this.mForceRenderCount);
                    if (AvatarView.this.mForceRenderCount >= MAX_FORCE_RENDER_COUNT) {
                        AvatarView.this.mForceRenderCount = 0;
                        LogUtil.i(TAG, "forceRenderWhenSurfaceChange end");
                        return;
                    }
                    AvatarView.this.mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 16L);
                }
            }
        };
    }

    @Override
    public void onMediaFirstReady() {
        LogUtil.i(TAG, "onMediaFirstReady: ");
        requestRender();
    }

    @Override
    public void onMediaReadyPrepare() {
        LogUtil.i(TAG, "onMediaReadyPrepare: ");
        isMediaPrepareOccuredSfaceChagned = true;
        resumeEGLContext(0L);
    }

    @Override
    public void onMediaRelease() {
        LogUtil.i(TAG, "onMediaRelease: ");
    }

    /**
     * Removes pending force messages and resets the count, so repeated calls restart one burst
     * instead of running several.
     */
    public void forceRenderWhenSurfaceChange() {
        if (mRenderHandler != null) {
            LogUtil.i(TAG, "forceRenderWhenSurfaceChange start");
            this.mRenderHandler.removeMessages(MESSAGE_FORCE_RENDER);
            mForceRenderCount = 0;
            this.mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 16L);
        }
    }

    /**
     * Removes any pending message of the same kind first, so only the latest delay counts.
     */
    private void sendMessageDelay(int what, long delayMillis) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
            mHandler.sendEmptyMessageDelayed(what, delayMillis);
            LogUtil.i(TAG, "sendMessageDelay : " +
                    (what == MESSAGE_RESUME_EGL ? "MESSAGE_RESUME_EGL" : (what == MESSAGE_PAUSE_EGL ? "MESSAGE_PAUSE_EGL" : "default")));
        }
    }

    /**
     * Cancels both pending messages so a delayed pause cannot undo this resume. A delay of 0 or
     * less resumes now on the main thread, or posts to it from any other thread.
     */
    public void resumeEGLContext(long delayMillis) {
        LogUtil.i(TAG, "resumeEGLContext");
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESUME_EGL);
            mHandler.removeMessages(MESSAGE_PAUSE_EGL);
        }
        if (delayMillis > 0) {
            sendMessageDelay(MESSAGE_RESUME_EGL, delayMillis);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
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

    /**
     * Always goes through the handler, even with delay 0, and cancels any pending resume; with no
     * handler it does nothing.
     */
    public void pauseEGLContext(long delayMillis) {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESUME_EGL);
            mHandler.removeMessages(MESSAGE_PAUSE_EGL);
            sendMessageDelay(MESSAGE_PAUSE_EGL, delayMillis);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        LogUtil.i(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (mSurface1 != null) {
            mSurface1.release();
            mSurface1 = null;
        }
        if (mSurface2 != null) {
            mSurface2.release();
            mSurface2 = null;
        }
        if (mSurfaceTexture1 != null) {
            mSurfaceTexture1.release();
            mSurfaceTexture1 = null;
        }
        if (mSurfaceTexture2 != null) {
            mSurfaceTexture2.release();
            mSurfaceTexture2 = null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            resumeEGLContext(0L);
        } else {
            pauseEGLContext(1000);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        mHandler.removeMessages(MESSAGE_PAUSE_EGL);
        if (mOnPause) {
            LogUtil.i(TAG, "onConfigurationChanged, so resume EGLContext");
            resumeEGLContext(0L);
        }
    }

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

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        LogUtil.i(TAG, "GLSurfaceCreated");
        this.screenWidth = CommonUtils.getScreenWidth(this.mContext);
        this.screenHeight = CommonUtils.getScreenHeight(this.mContext);
        LogUtil.i(TAG, "screenWidth = %d, screenHeight = %d ", this.screenWidth, this.screenHeight);
        loadVideoSurfaceTextureInGLThread();
        this.mTextureModel.initGlData();
        this.mTextureModel.setTransformMatrix(this.mVideoTransformMatrix);
        GLES32.glClearColor(0, 0, 0, 1);
    }

    /**
     * Creates each texture only if it is null. After a detach both are recreated and handed to
     * glSurface again.
     */
    private void loadVideoSurfaceTextureInGLThread() {
        LogUtil.i(TAG, "loadVideoSurfaceTextureInGLThread");
        if (mSurfaceTexture1 == null) {
            int surfaceTexture = Utils.surfaceTexture();
            mSurfaceTexture1 = new SurfaceTexture(surfaceTexture);
            mSurface1 = new Surface(mSurfaceTexture1);
            glSurface.configGlSurface(mSurface1);
            mTextureModel.setmEosTextureId1(surfaceTexture);
            // First frame overall: picks this stream. First frame after onReinitParam: notifies
            // glSurface and switches only when AOD is not full screen and the screen is on. Any
            // later frame: switches unconditionally. Every case requests a render.
            mSurfaceTexture1.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (!AvatarView.this.isInit) {
                        LogUtil.i(TAG, "init mSurfaceTexture1 onFrameAvailable ");
                        AvatarView.this.isInit = true;
                        AvatarView.this.isFirstVideoFirstFrameReady = true;
                        whichTexture = FIRST_RENDER_TEXTURE;
                    } else {
                        if (!AvatarView.this.isFirstVideoFirstFrameReady) {
                            AvatarView.this.isFirstVideoFirstFrameReady = true;
                            Log.i(TAG, "the firstTexture first frame ready ,isFullAod," + isFullScreenAod);
                            glSurface.onReadyToPlaySecondVideo();
                            if (!isFullScreenAod && isActiveScreenOn) {
                                whichTexture = FIRST_RENDER_TEXTURE;
                            }
                        } else {
                            whichTexture = FIRST_RENDER_TEXTURE;
                        }
                    }
                    requestRender();
                }
            });
        }
        if (mSurfaceTexture2 == null) {
            int surfaceTexture2 = Utils.surfaceTexture();
            mSurfaceTexture2 = new SurfaceTexture(surfaceTexture2);
            mSurface2 = new Surface(mSurfaceTexture2);
            glSurface.configSecondeGlSurface(mSurface2);
            mTextureModel.setmEosTextureId2(surfaceTexture2);
            // Mirrors the stream-1 listener with the stream-2 flags and SECOND_RENDER_TEXTURE; it
            // also calls onReadyToPlaySecondVideo.
            mSurfaceTexture2.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (!AvatarView.this.isInit) {
                        LogUtil.i(TAG, "init mSurfaceTexture2 onFrameAvailable ");
                        AvatarView.this.isInit = true;
                        AvatarView.this.isSecondVideoFirstFrameReady = true;
                        whichTexture = SECOND_RENDER_TEXTURE;
                    } else {
                        if (!AvatarView.this.isSecondVideoFirstFrameReady) {
                            AvatarView.this.isSecondVideoFirstFrameReady = true;
                            Log.i(TAG, "the secondTexture first frame ready ,isFullAod," + isFullScreenAod);
                            glSurface.onReadyToPlaySecondVideo();
                            if (!isFullScreenAod && isActiveScreenOn) {
                                whichTexture = SECOND_RENDER_TEXTURE;
                            }
                        } else {
                            whichTexture = SECOND_RENDER_TEXTURE;
                        }
                    }
                    requestRender();
                }
            });
        }
    }

    @Override
    public void onReinitParam(int whichTexture) {
        if (whichTexture == FIRST_RENDER_TEXTURE) {
            isFirstVideoFirstFrameReady = false;
        } else if (whichTexture == SECOND_RENDER_TEXTURE) {
            isSecondVideoFirstFrameReady = false;
        }
    }

    @Override
    public void onAodMode(boolean isFullScreen) {
        this.isFullScreenAod = isFullScreen;
    }

    @Override
    public void onCancleReinitParam(int whichTexture) {
        if (whichTexture == FIRST_RENDER_TEXTURE) {
            isFirstVideoFirstFrameReady = true;
        } else if (whichTexture == SECOND_RENDER_TEXTURE) {
            isSecondVideoFirstFrameReady = true;
        }
    }

    @Override
    public void setTextureAndRender(int whichTexture) {
        LogUtil.i(TAG, "setTextureAndRender , which :" + whichTexture);
        this.whichTexture = whichTexture;
        requestRender();
        resumeEGLContext(0L);
    }

    @Override
    public void setScreenOnMode(boolean isScreenOn) {
        this.isActiveScreenOn = isScreenOn;
    }

    @Override
    public void onPlayFadeVideo(int preRenderTexture) {
        isFadeOccuredOnSurfaceChanged = true;
        resumeEGLContext(0);
        mTextureModel.setFadeProgressTexture1To2(0.0f);
        mTextureModel.setFadeProgressTexture2To1(1.0f);
        renderCount = 0;
        LogUtil.i(TAG, "onPlayFadeVideo , which :" + preRenderTexture);
        whichTexture = MIX_RENDER_TEXTURE;
        this.preRenderTexture = preRenderTexture;
        if (mixRunnable == null) {
            // Trace: runs 1 to 5 each render and repost after 33 ms. Run 6 renders and reposts at
            // once because renderCount hits 6. Run 7 finds renderCount 6 and ends the fade through
            // playVideoOnMixedAnimationEnd.
            mixRunnable = () -> {
                if (renderCount < MAX_RENDER_COUNT) {
                    LogUtil.i(TAG, "execute fade count :" + renderCount);
                    requestRender();
                    renderCount++;
                    if (renderCount == MAX_RENDER_COUNT) {
                        mHandler.post(mixRunnable);
                    } else {
                        mHandler.postDelayed(mixRunnable, EVERY_FRAME_RENDER_TIME);
                    }
                } else {
                    glSurface.playVideoOnMixedAnimationEnd();
                }
            };
        }
        // Drops any chain still pending, so a second fade restarts the count instead of running
        // two chains.
        mHandler.removeCallbacks(mixRunnable);
        mHandler.post(mixRunnable);
    }

    @Override
    public void onReapplyInitAllParams(int preRenderTexture) {
        isFadeOccuredOnSurfaceChanged = false;
        isMediaPrepareOccuredSfaceChagned = false;
        isSecondVideoFirstFrameReady = false;
        isFirstVideoFirstFrameReady = false;
        isInit = false;
        this.preRenderTexture = preRenderTexture;
    }

    @Override
    public Surface getSurface() {
        return mSurface1;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged: width :%d,height :%d", width, height);
        if (!mIsFoldableDevice  && width > height) { return; }
        LogUtil.i(TAG, "isFadeOccuredOnSurfaceChanged %b ,isMediaPrepareOccuredSfaceChagned %b ",
                isFadeOccuredOnSurfaceChanged, isMediaPrepareOccuredSfaceChagned);
        if (isFadeOccuredOnSurfaceChanged || isMediaPrepareOccuredSfaceChagned) {
            isFadeOccuredOnSurfaceChanged = false;
            isMediaPrepareOccuredSfaceChagned = false;
            if (!mIsFoldableDevice) { return; }
        }
        if (width == 0 || height == 0) { return;}
        LogUtil.i(TAG, "onSurfaceChanged w : %d, h : %d, set glViewPort", width, height);
        setOrthoM(width, height);
        GLES32.glViewport(0, 0, width, height);
        if (width <= height) {
            mMatrixUtil.setLookAtM(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
        } else {
            mMatrixUtil.setLookAtM(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f);
        }
        forceRenderWhenSurfaceChange();
    }

    /**
     * Builds the orthographic projection so the larger half-extent is 1. Video size comes from
     * glSurface; if unknown, the screen is scaled to a height of 2160. Example: a 1080 × 2160
     * screen gives 1080 × 2160, and an odd 1081 is raised to 1082.
     */
    public void setOrthoM(int width, int height) {
        int maxLength = 2160;
        int videoWidth = glSurface.onGetVideoWidth();
        int videoHeight = glSurface.onGetVdieoHeight();
        if (videoWidth == 0 || videoHeight == 0) {
            int screenWidth = CommonUtils.getScreenWidth(this.mContext);
            int screenHeight = CommonUtils.getScreenHeight(this.mContext);
            if (screenWidth == 0 || screenHeight == 0) {
                videoWidth = 988;
                videoHeight = 2160;
            } else {
                float screenRatio = maxLength / ((float) screenHeight);
                videoWidth = (int) Math.ceil((double) (screenWidth * screenRatio));
                videoHeight = (int) Math.ceil((double) (screenHeight * screenRatio));
            }
        }
        if (videoWidth % 2 != 0) {
            videoWidth += 1;
        }
        if (videoHeight % 2 != 0) {
            videoHeight += 1;
        }
        boolean isSmall = true;
        if (mIsFoldableDevice) {
            // foldable devices always lay out against a square 2160 x 2160 video area
            videoWidth = maxLength;
            videoHeight = maxLength;
            isSmall = CommonUtils.isSmallScreen();
        }
        // True everywhere except a foldable that CommonUtils does not report as a small screen.
        boolean isCollapsed = ((mIsFoldableDevice && !isSmall) ? false : true);
        LogUtil.i(TAG, "setOrthoM width : %d, height : %d, videoWidth : %d, videoHeight : %d, isSmall : %b", width, height, videoWidth, videoHeight, isCollapsed);
        float f1 = 1.0f;
        float xHalfExtent;
        if (isCollapsed) {
            // xHalfExtent is the surface width divided by the video width scaled to the surface
            // height. A 1080 x 2400 surface with 972 x 2160 video gives 2400 / 2160 * 972 = 1080,
            // so xHalfExtent = 1. A 1200 x 2400 surface gives xHalfExtent = 1.11, which swaps to
            // f1 = 0.9, xHalfExtent = 1, so the larger half-extent is always 1.
            xHalfExtent = width / (((float) height / videoHeight) * videoWidth);
            if (xHalfExtent > 1.0f) {
                f1 = 1.0f / xHalfExtent;
                xHalfExtent = 1.0f;
            }
        } else {
            // With the square 2160 x 2160 area, ratio reduces to height / width. An 1800 x 2000
            // surface gives ratio = 1.11, so the x half-extent becomes 0.9 and y stays at 1. When
            // ratio <= 1, x stays at 1 and y becomes ratio.
            float ratio = height / ((width / ((float) videoWidth)) * videoHeight);
            if (ratio > 1.0f) {
                f1 = 1.0f / ratio;
                LogUtil.i(TAG, "setOrthoM f2 : %f, f1 : %f, isCollapsed : %b", f1, 1.0f, isCollapsed);
                // Only the x range shrinks here. Near 1 and far 10 include the z = 0 video plane,
                // because the camera from setLookAtM sits at z = 1.
                this.mMatrixUtil.orthoM(-f1, f1, -1.0f, 1.0f, 1.0f, 10.0f);
                return;
            }
            xHalfExtent = 1.0f;
            f1 = ratio;
        }
        LogUtil.i(TAG, "setOrthoM f2 : %f, f1 : %f, isCollapsed : %b", xHalfExtent, f1, isCollapsed);
        // The collapsed branch narrows x and the unfolded branch narrows y; either way the other
        // half-extent stays 1.
        this.mMatrixUtil.orthoM(-xHalfExtent, xHalfExtent, -f1, f1, 1.0f, 10.0f);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        LogUtil.i(TAG, "onDrawFrame, whichTexture: %d", whichTexture);
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);
        GLES32.glClearColor(0f, 0f, 0f, 1f);
        mSurfaceTexture1.updateTexImage();
        mSurfaceTexture2.updateTexImage();
        mTextureModel.draw(whichTexture, preRenderTexture);
    }
}
