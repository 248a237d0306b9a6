/*
 * Renders video that arrives through a SurfaceTexture as a full-screen quad via TextureModel,
 * drawing only when a frame arrives or a forced render is queued. On the GL thread,
 * onSurfaceCreated builds the SurfaceTexture and its Surface once and hands the Surface to the
 * IGLSurface callback. onSurfaceChanged then sets the viewport, the orthographic projection and
 * the camera, and onDrawFrame latches the newest frame and draws it. Delayed EGL pause and resume
 * requests go through a Handler, where each request cancels the other's pending message so only
 * the latest takes effect.
 */
package com.hihonor.wallpaper.base.openGL.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLES32;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.utils.MatrixUtil;
import com.hihonor.wallpaper.base.openGL.utils.Utils;
import com.hihonor.wallpaper.foldonetake.FoldOneTakeConfig;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class VideoView extends GLSurfaceView implements IWallpaperView {

    protected static final String TAG = "GLV";

    /**
     * Message codes for mHandler; resumeEGLContext and pauseEGLContext each clear both codes
     * before scheduling their own.
     */
    protected static final int MESSAGE_RESUME_EGL = 5;
    protected static final int MESSAGE_PAUSE_EGL = 6;

    /**
     * Forced renders are sent every 1000/60 ms, which is 16 ms in integer arithmetic, up to five
     * times after each surface change.
     */
    protected static final int MESSAGE_FORCE_RENDER = 7;
    protected static final int MAX_FORCE_RENDER_COUNT = 5;

    /**
     * Defaults that getOffSet uses until a small-screen surface records the real screen size.
     */
    protected volatile int collapsedWidth = 1060;//折叠状态壁纸宽
    protected volatile int collapsedHeight = 2376;//折叠状态壁纸高
    protected volatile boolean mCollapsedParamsInit = false;//是否已初始化
    protected int mForceRenderCount = 0;//强制渲染的计数，防画面卡止不渲染
    protected volatile boolean mIsCollapsed = false;//是否为折叠状态
    protected float[] mVideoTransformMatrix = new float[16];//视频纹理变换矩阵

    protected Context mContext;
    protected Handler mHandler;
    protected Handler mRenderHandler;
    protected volatile boolean mOnPause;//当前是否已暂停EGL
    protected volatile boolean mWallpaperFirstCreate = true;//壁纸第一次拉起状态
    /**
     * Starts at 0 and becomes -1 after the first media frame; TextureModel.draw sends
     * uVideoTextureReady 1 for 0 and 0 for -1.
     */
    protected volatile int renderTextureIndex = 0;//渲染那个视频帧

    protected TextureModel mTextureModel;

    protected SurfaceTexture mSurfaceTexture;
    protected MatrixUtil mMatrixUtil;
    protected Surface mSurface;

    protected IGLSurface glSurface;


    @SuppressLint("ClickableViewAccessibility")
    public VideoView(Context context, IGLSurface iglSurface) {
        super(context);
        this.glSurface = iglSurface;
        init();
    }

    /**
     * 初始化opengl
     */
    private void init() {
        mContext = getContext();
        setPreserveEGLContextOnPause(true);//保留EGLContext, 切换时不清理重建
        setEGLContextClientVersion(3);//设置使用3版本render
        boolean isScreenWideColorGamut = mContext.getResources().getConfiguration().isScreenWideColorGamut();
        LogUtil.i(TAG, "isScreenWideColorGamut : %b", isScreenWideColorGamut);
        // The window surface factory has to be installed before setRenderer, because GLSurfaceView
        // rejects factory changes once a renderer is set.
        if (isScreenWideColorGamut) {
            setEGLWindowSurfaceFactory(getP3Surface());//设置使用P3色系surface
        }
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);//手动触发绘制

        mMatrixUtil = new MatrixUtil();
        mMatrixUtil.init();
        mTextureModel = new TextureModel(mContext, mMatrixUtil);


        Matrix.setIdentityM(mVideoTransformMatrix, 0);
        // Bound to the looper of the thread running the constructor, so delayed pause and resume
        // requests call onPause or onResume on that thread.
        mHandler = new Handler(Looper.myLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MESSAGE_RESUME_EGL:
                        LogUtil.i(TAG, "handleMessage : MESSAGE_RESUME_EGL");
                        VideoView.this.onResume();
                        break;
                    case MESSAGE_PAUSE_EGL:
                        LogUtil.i(TAG, "handleMessage : MESSAGE_PAUSE_EGL");
                        VideoView.this.onPause();
                        break;
                }
            }
        };
        // Each forced render reschedules itself until mForceRenderCount reaches
        // MAX_FORCE_RENDER_COUNT and then resets the count, giving five renders about 16 ms apart.
        mRenderHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MESSAGE_FORCE_RENDER) {
                    // 强制渲染
                    VideoView.this.requestRender();
                    mForceRenderCount++;
                    LogUtil.i(TAG, "forceRenderWhenSurfaceChange mForceRenderCount = " + mForceRenderCount);
                    if (mForceRenderCount >= MAX_FORCE_RENDER_COUNT) {
                        // 达到最大渲染上限
                        mForceRenderCount = 0;
                        LogUtil.i(TAG, "forceRenderWhenSurfaceChange end");
                    } else {
                        // 需要继续渲染
                        mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 1000 / 60);
                    }
                }
            }
        };
    }

    //第一帧回调
    @Override
    public void onMediaFirstReady() {
        LogUtil.i(TAG, "onMediaFirstReady: ");
        // Runs once, because the index becomes -1 here and this class never sets it back to 0.
        if (renderTextureIndex == 0) {
            renderTextureIndex = -1;
            requestRender();
            // Deleting a texture needs the GL context, so the call is queued to the GL thread
            // instead of running on the caller's thread.
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        GLES32.glDeleteTextures(1, new int[]{mTextureModel.getImageTextureId()}, 0);
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                    }
                }
            });
            LogUtil.i(TAG, "renderTextureIndex change, do not need image from now on");
        }
    }

    //准备OpenGL阶段
    @Override
    public void onMediaReadyPrepare() {
        LogUtil.i(TAG, "onMediaReadyPrepare: ");
        resumeEGLContext(0);
    }

    //视频释放
    @Override
    public void onMediaRelease() {
        LogUtil.i(TAG, "onMediaRelease: ");
        // The pause waits one second, so a resume arriving within that time cancels it and the
        // context stays up.
        pauseEGLContext(1000);
    }

    /**
     * Any running sequence is cancelled and the count reset, so every surface change starts a
     * fresh series of five renders.
     */
    public void forceRenderWhenSurfaceChange() {
        if (mRenderHandler != null) {
            LogUtil.i(TAG, "forceRenderWhenSurfaceChange start");
            mRenderHandler.removeMessages(MESSAGE_FORCE_RENDER);
            mForceRenderCount = 0;
            mRenderHandler.sendEmptyMessageDelayed(MESSAGE_FORCE_RENDER, 1000 / 60);
        }

    }

    /**
     * Removing the same code first leaves at most one pending message of each kind, the latest
     * one.
     */
    private void sendMessageDelay(int messageWhat, long delay) {
        if (mHandler != null) {
            mHandler.removeMessages(messageWhat);
            mHandler.sendEmptyMessageDelayed(messageWhat, delay);
            String messageStr = "default";
            if (MESSAGE_RESUME_EGL == messageWhat) {
                messageStr = "MESSAGE_RESUME_EGL";
            } else if (MESSAGE_PAUSE_EGL == messageWhat) {
                messageStr = "MESSAGE_PAUSE_EGL";
            }
            LogUtil.i(TAG, "sendMessageDelay : " + messageStr);
        }
    }

    /**
     * Both pending codes are cleared first so that a queued pause cannot undo this resume. A delay
     * of zero resumes at once on the main thread or posts onResume to the main looper; a positive
     * delay goes through mHandler and does nothing if mHandler is null.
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
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResume();
                    }
                });

            }
        }

    }

    /**
     * Pending resumes are cleared too, so whichever of pause or resume came last wins; nothing is
     * scheduled when mHandler is null.
     */
    public void pauseEGLContext(long delay) {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RESUME_EGL);
            mHandler.removeMessages(MESSAGE_PAUSE_EGL);
            sendMessageDelay(MESSAGE_PAUSE_EGL, delay);
        }
    }

    @TargetApi(26)
    public GLSurfaceView.EGLWindowSurfaceFactory getP3Surface() {
        // Requests a window surface with the display-P3 passthrough colorspace attribute; if EGL
        // throws IllegalArgumentException, the error is logged and null is returned.
        return new GLSurfaceView.EGLWindowSurfaceFactory() {
            //GL_EXT_gl_colorspace_display_p3_passthrough 的value
            private static final int EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT = 0x3490;
            private static final int EGL_GL_COLORSPACE_KHR = 0x309D;

            public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
                                                  Object nativeWindow) {
                try {
                    int[] attr_list = new int[]{EGL_GL_COLORSPACE_KHR, EGL_GL_COLORSPACE_DISPLAY_P3_PASSTHROUGH_EXT,
                            EGL10.EGL_NONE};
                    return egl.eglCreateWindowSurface(display, config, nativeWindow, attr_list);
                } catch (IllegalArgumentException e) {
                    LogUtil.i(TAG, "eglCreateWindowSurface", e);
                }
                return null;
            }

            public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
                egl.eglDestroySurface(display, surface);
            }
        };
    }

    @Override
    public void onDetachedFromWindow() {
        LogUtil.i(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        // The Surface is released before its SurfaceTexture, and both fields are cleared so the
        // next onSurfaceCreated builds new ones.
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (null != mSurfaceTexture) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onVisibilityChanged(boolean visibility) {
        // Showing resumes at once, while hiding pauses after one second, so a quick hide and show
        // keeps the context.
        if (visibility) {
            resumeEGLContext(0);
        } else {
            pauseEGLContext(1000L);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A pending pause is dropped, and the context is resumed only when it is actually paused.
        mHandler.removeMessages(MESSAGE_PAUSE_EGL);
        if (mOnPause) {
            // 从后台切回没销毁壁纸,  拉起EGL上下文，开始渲染,。 此时手动触发
            LogUtil.i(TAG, "onConfigurationChanged, so resume EGLContext");
            resumeEGLContext(0);
        }
    }

    @Override
    public void onDestroy() {
        this.onDetachedFromWindow();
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
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        LogUtil.i(TAG, "GLSurfaceCreated");
        // On a small screen the screen size is stored as the collapsed size on every surface
        // creation and marked as set, so onSurfaceChanged leaves it alone.
        boolean sMallScreen = CommonUtils.isSmallScreen();
        if (sMallScreen) {
            mCollapsedParamsInit = true;
            //记录当前窗口长宽
            collapsedWidth = CommonUtils.getScreenWidth(mContext);
            collapsedHeight = CommonUtils.getScreenHeight(mContext);
            LogUtil.i(TAG, "screenWidth = %d, screenHeight = %d,isSMallScreen = %b",
                    collapsedWidth, collapsedHeight, sMallScreen);
        }

        if (mWallpaperFirstCreate) {
            loadSpecialTextureInGLThread();
            mWallpaperFirstCreate = false;
        }
        loadVideoSurfaceTextureInGLThread();//最重要：通过上下文加载并且生成yuv变换的videoTexture

        // Buffers and the program are rebuilt on each surface creation, after the video texture
        // exists; the matrix array is passed by reference, so what onDrawFrame writes into it
        // reaches TextureModel.
        mTextureModel.initGLData();
        mTextureModel.setTransformMatrix(mVideoTransformMatrix);

        GLES32.glClearColor(0f, 0f, 0f, 1.0f);
    }

    /**
     * 加载除了视频外的纹理
     */
    private void loadSpecialTextureInGLThread() {
        LogUtil.i(TAG, "loadSpecialTextureInGLThread");
    }

    /**
     * 加载和设置 视频yuv 转码重要的 surfaceTexture
     */
    private void loadVideoSurfaceTextureInGLThread() {
        LogUtil.i(TAG, "loadVideoSurfaceTextureInGLThread");
        // Created only while the field is null, so a recreated GL surface reuses it and IGLSurface
        // keeps the same Surface until onDetachedFromWindow clears it.
        if (mSurfaceTexture == null) {
            int surTextureId = Utils.surfaceTexture();
            mSurfaceTexture = new SurfaceTexture(surTextureId);
            mSurface = new Surface(mSurfaceTexture);
            //绑定到穿过activity与子线程 mediaPlayer正式绑定
            glSurface.configGlSurface(mSurface);

            mTextureModel.setTextureId(surTextureId);
            // In RENDERMODE_WHEN_DIRTY nothing draws on its own, so each new frame requests a
            // render.
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    VideoView.this.requestRender();
                }
            });
        }
    }

    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "surfaceDestroyed");
        super.surfaceDestroyed(holder);
    }

    /**
     * 分辩率发生变化时通知，在这里进行初始化,每次surface创建成功之后会调用
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Zero sizes are skipped so that setOrthoM never divides by a zero side.
        if (width == 0 || height == 0) {
            return;
        }
        mIsCollapsed = isCollapsed(width, height);
        // The collapsed size is recorded only the first time, and only if onSurfaceCreated has not
        // already set it.
        if (mIsCollapsed && !mCollapsedParamsInit) {
            mCollapsedParamsInit = true;
            //记录当前窗口长宽
            collapsedWidth = CommonUtils.getScreenWidth(mContext);
            collapsedHeight = CommonUtils.getScreenHeight(mContext);
            LogUtil.i(TAG, " screenWidth = %d, screenHeight = %d,isSMallScreen = %b",
                    collapsedWidth, collapsedHeight, mIsCollapsed);
        }

        LogUtil.i(TAG, "onSurfaceChanged w : %d, h : %d， isCollapsed : %b. set glViewPort",
                width, height, mIsCollapsed);
        setOrthoM(width, height, mIsCollapsed);
        GLES32.glViewport(0, 0, width, height);

        // On a collapsed surface wider than tall, the camera's up vector is +X, turning the image
        // a quarter turn; otherwise +Y keeps it upright.
        if (mIsCollapsed && width > height) {
            mMatrixUtil.setLookAtM(0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f,
                    1.0f, 0.0f, 0.0f);
        } else {
            mMatrixUtil.setLookAtM(0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f);
        }

        forceRenderWhenSurfaceChange();
    }

    /**
     * 根据窗口与视频尺寸设置正交投影矩阵，通过matrix数据传给shader.
     *
     * @param width 窗口宽
     * @param height 窗口高
     */
    public void setOrthoM(int width, int height, boolean mIsCollapsed) {
        // The video is taken as a 2344 by 2344 square, so the scaled side equals the window side.
        // Non-collapsed at 1080 x 2400: f2 = 1080, f = 2400 / 1080 ≈ 2.22 > 1, so f2 becomes 0.45
        // and f becomes 1, giving ortho(-0.45, 0.45, -1, 1). At 2200 x 1800: f = 0.818 and f2 = 1.
        int videoWidth = 2344;
        int videoHeight = 2344;
        LogUtil.i(TAG, "setOrthoM width : %d, height : %d， videoWidth : %d， videoHeight : %d.",
                width, height, videoWidth, videoHeight);
        float f;
        float f2;
        // Collapsed, f2 = width / height; with 1060 x 2376 that is 0.446 with f = 1, so
        // ortho(-0.446, 0.446, -1, 1), while a wider-than-tall window keeps f2 = 1 and sets f =
        // height / width.
        if (mIsCollapsed) {
            f = (height / (videoHeight * 1.0f)) * videoWidth;//计算视频缩放到窗口的宽度
            f2 = width / f;//窗口宽 除以 视频缩放窗口的宽度
            f = 1;
            if (f2 > 1) {
                // 宽度大于屏幕, 以宽度缩放为基准
                f = 1 / f2;
                f2 = 1;
            }
        } else {
            f2 = (width / (videoWidth * 1.0f)) * videoHeight;//计算视频缩放到窗口的高度
            f = height / f2;//窗口高 除以 视频缩放窗口的高度
            if (f > 1) {
                // 高度大于屏幕, 以高度缩放为基准
                f2 = f;
                f = 1;
                f2 = (1 / f2);
                LogUtil.i(TAG, "setOrthoM f2 : %f, f : %f， isCollapsed : %b.", f2, f, mIsCollapsed);
                mMatrixUtil.orthoM(-f2, f2, -f, f, 1, 10);
                return;
            }
            f2 = 1;
        }
        LogUtil.i(TAG, "setOrthoM f2 : %f, f : %f， isCollapsed : %b.", f2, f, mIsCollapsed);
        mMatrixUtil.orthoM(-f2, f2, -f, f, 1, 10);
    }

    /**
     * The width and height are ignored; the result depends only on CommonUtils.isSmallScreen().
     */
    public boolean isCollapsed(int w, int h) {
        return CommonUtils.isSmallScreen();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES32.glClear(GLES32.GL_COLOR_BUFFER_BIT);
        GLES32.glClearColor(0f, 0f, 0f, 1);

        // updateTexImage latches the newest frame into the external texture and needs the GL
        // thread, and the transform is then written into the array TextureModel shares.
        if (mSurfaceTexture != null) {
            //用于onFrameAvaiable之后更新下一帧图像数据
            mSurfaceTexture.updateTexImage();

            mSurfaceTexture.getTransformMatrix(mVideoTransformMatrix);
            // When collapsed, the texture coordinates shift along X by getOffSet, so a
            // horizontally offset part of the video is shown.
            if (mIsCollapsed) {
                Matrix.translateM(mVideoTransformMatrix, 0, getOffSet(), 0, 0);
            }
        }

        mMatrixUtil.pushMatrix();
        //draw
        mTextureModel.draw(renderTextureIndex);
        mMatrixUtil.popMatrix();
    }

    /**
     * w equals collapsedHeight, because it multiplies and divides by 2344. For an even
     * collapsedWidth, x - y/2 reduces to w/4, so the result is -0.25 plus the animation offset
     * divided by w. With 2376 and 1060: x = 658, y = 128, and x - y/2 = 594 = 2376 / 4.
     */
    private float getOffSet() {
        float w = (collapsedHeight / (2344 * 1.0f)) * 2344;
        float w2 = w / 2;
        float x = w2 - collapsedWidth / 2;
        float y = w2 - collapsedWidth;
        float offsetX = -((x - y / 2) / w) + (FoldOneTakeConfig.getAnimationOffSet() / w);
        return offsetX;
    }

}
