/*
 * Animates the wallpaper's GL viewport between the folded and unfolded layouts when the screen
 * freezes for a fold change. onFrozenStart and onFrozenStop post messages to a main-thread
 * Handler. A stop message, or a timeout 1.5 s after a start, runs a ValueAnimator that moves
 * mLastAnimateValue toward the endpoint set by mIsCollapsed. On the render thread, onDrawFrame
 * reads that progress and the volatile flags, and recomputes the viewport before the inherited
 * drawing runs. When no animation is pending or running, the draw path snaps the progress to the
 * endpoint and resyncs the viewport.
 */
package com.hihonor.wallpaper.outfold.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.opengl.GLES32;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.animation.PathInterpolator;

import com.hihonor.wallpaper.outfold.handler.VideoHandler;
import com.hihonor.wallpaper.utils.LogUtil;

import javax.microedition.khronos.opengles.GL10;

public class AnimateSurfaceView extends VideoView {
    private static final String TAG = "AnimateSurfaceView";

    /**
     * Posted by onFrozenStart; handling it arms the custom animation and schedules the fallback
     * stop.
     */
    private static final int MESSAGE_FROZEN_START = 1;

    private static final int MESSAGE_FROZEN_STOP = 2;

    /**
     * Milliseconds after a frozen start at which a stop is forced if onFrozenStop never arrives.
     */
    private static final long FROZEN_STOP_DELAY = 1500;

    /**
     * Duration in milliseconds for a full 0 to 1 or 1 to 0 run; partial runs get a share of it.
     */
    private static final long ANIMATE_DURATION = 300;

    /**
     * Marks only the delayed fallback stop, so a new start can replace it without dropping an
     * explicit stop.
     */
    private static final Object FROZEN_STOP_TIMEOUT_TOKEN = new Object();

    private ValueAnimator mAnimator = null;

    // 标识是否正在执行自定义动画
    private volatile boolean mAnimateRunning = false;

    // 标识冻屏后是否需要自定义执行动画
    private volatile boolean mNeedCustomFoldAnimation = false;

    // 当前动画进度，0为折叠态，1为展开态
    private volatile float mLastAnimateValue = 0.0f;

    /**
     * Together with mSurfaceHeight, only used to pick the landscape layout (width > height).
     */
    private volatile int mSurfaceWidth = 0;

    private volatile int mSurfaceHeight = 0;

    // 当前视口大小
    private volatile int mAnimateCurrWidth = 0;

    private volatile int mAnimateCurrHeight = 0;

    /**
     * Runs on the main looper, so the flags and the animator are always changed and started on the
     * UI thread, while the GL thread only reads the volatile fields.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_FROZEN_START) {
                // Set before any frame sees it, so needChangeViewPortWhenDrawFrame keeps updating
                // the viewport and skips the snap in checkViewOffset, which keeps the start
                // progress for the animation.
                mNeedCustomFoldAnimation = true;

                // 冻屏开始后，延时发送冻屏结束消息
                if (mHandler != null) {
                    // Each start restarts the 1500 ms timeout instead of stacking several fallback
                    // stops.
                    mHandler.removeMessages(MESSAGE_FROZEN_STOP, FROZEN_STOP_TIMEOUT_TOKEN);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_FROZEN_STOP, FROZEN_STOP_TIMEOUT_TOKEN),
                        FROZEN_STOP_DELAY);
                }
            } else if (msg.what == MESSAGE_FROZEN_STOP) {
                // Drops every other pending stop, including the delayed fallback, so one freeze
                // starts at most one animation.
                removeMessages(MESSAGE_FROZEN_STOP);
                // The flag is false when no start came first, or when onAnimationStart or an
                // unchanged endpoint already cleared it.
                if (mNeedCustomFoldAnimation) {
                    LogUtil.i(TAG, "onFrozenStop , start animate");
                    doCustomFoldAnimate();
                } else {
                    LogUtil.e(TAG, "onFrozenStop , no animate flag");
                }
            }
        }
    };

    public AnimateSurfaceView(Context context, VideoHandler videoHandler) {
        super(context, videoHandler);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mHandler != null) {
            // Clears the delayed fallback stop so no animation can start after the view is
            // detached.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Seeds the progress at the endpoint of the initial state, so the first frames need no
     * animation.
     */
    @Override
    public void onParamsInit(int defaultWidth, int defaultHeight, boolean collapsed) {
        mSurfaceWidth = defaultWidth;
        mSurfaceHeight = defaultHeight;
        if (collapsed) {
            mLastAnimateValue = 0.0f;
        } else {
            mLastAnimateValue = 1.0f;
        }
    }

    /**
     * 更新surface大小
     *
     * @param width 当前宽度
     * @param height 当前高度
     */
    @Override
    public void onSurfaceSizeChange(int width, int height) {
        LogUtil.w(TAG, "onSurfaceSizeChange width = " + width + " height = " + height);

        // Only stored here; the values take effect on a later frame, when the orientation check
        // reads them.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
    }

    @Override
    public void onFrozenStart() {
        LogUtil.i(TAG, "onFrozenStart");
        if (mHandler != null) {
            // Repeated starts collapse into one pending message.
            mHandler.removeMessages(MESSAGE_FROZEN_START);
            mHandler.sendEmptyMessage(MESSAGE_FROZEN_START);
        }
    }

    @Override
    public void onFrozenStop() {
        LogUtil.i(TAG, "onFrozenStop");
        if (mHandler != null) {
            // Replaces any pending stop, including the delayed fallback, with one to run now.
            mHandler.removeMessages(MESSAGE_FROZEN_STOP);
            mHandler.sendEmptyMessage(MESSAGE_FROZEN_STOP);
        }
    }

    /**
     * Starts from the current progress, so an interrupted fold reverses from where it stopped
     * instead of jumping to an end.
     */
    private void doCustomFoldAnimate() {
        if (mAnimator != null) {
            // Stops the old run so only one animator writes mLastAnimateValue.
            mAnimator.cancel();
            mAnimateRunning = false;
            mAnimator.removeAllUpdateListeners();
            mAnimator = null;
        }

        // 起始值
        float startValue = mLastAnimateValue;

        // 结束值
        float endValue = mIsCollapsed ? 0.0f : 1.0f;

        // 开始值和结束值，没变化就不需要动画
        if (startValue == endValue) {
            LogUtil.e(TAG, "startValue == endValue = " + mLastAnimateValue + " , do not need animate");
            // Clearing the flag matters: while it stays set, every frame recomputes the viewport
            // and the snap in checkViewOffset never runs.
            mNeedCustomFoldAnimation = false;
            mAnimateRunning = false;
            return;
        }

        // Every animation step only calls requestRender, so rendering must be running before the
        // animator starts.
        if (mOnPause) {
            LogUtil.i(TAG, "doCustomFoldAnimate but EGL has pause, so resume");
            resumeEGLContext(0);
        }

        mAnimator = ValueAnimator.ofFloat(startValue, endValue);
        long animateDuration = getAnimateDuration();
        // Cubic Bézier easing through control points (0.4, 0) and (0.2, 1).
        mAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
        mAnimator.setDuration(animateDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                doRender(animation);
            }
        });

        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                LogUtil.i(TAG, "mAnimator start, mLastAnimateValue = " + mLastAnimateValue);
                mAnimateRunning = true;
                // From here mAnimateRunning keeps the viewport updating, so the freeze flag can
                // go.
                mNeedCustomFoldAnimation = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                LogUtil.i(TAG, "mAnimator end, mLastAnimateValue = " + mLastAnimateValue);
                mAnimateRunning = false;
                // Draws one last frame after the run ends, so the snap and sync checks can settle
                // the viewport at the endpoint.
                requestRender();
            }
        });

        mAnimator.start();
        LogUtil.i(TAG, "doAnimate mIsCollapsed = " + mIsCollapsed + " animateDuration = " + animateDuration +
            " mLastAnimateValue = " + mLastAnimateValue);
    }

    /**
     * Called on the UI thread for each animator tick; the progress it stores is read by the GL
     * thread in changeViewPort, and a frame is requested even when the value is missing.
     */
    public void doRender(ValueAnimator animation) {
        if (animation != null && animation.getAnimatedValue() != null) {
            mLastAnimateValue = (Float) animation.getAnimatedValue();
        }

        requestRender();
    }

    /**
     * Scales the time by the distance left to go, e.g. progress 0.4 while collapsing toward 0
     * gives 300 × 0.4 = 120 ms, and while expanding toward 1 gives 300 × 0.6 = 180 ms.
     */
    private long getAnimateDuration() {
        if (mLastAnimateValue == 0.0f ||
            mLastAnimateValue == 1.0f) {
            return ANIMATE_DURATION;
        } else {
            return (long) (ANIMATE_DURATION * (mIsCollapsed ? mLastAnimateValue : (1.0f - mLastAnimateValue)));
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The viewport is set before the inherited drawing, so that draw uses the new size and
        // offset.
        if (needChangeViewPortWhenDrawFrame()) {
            changeViewPort();
        }
        super.onDrawFrame(gl);
    }

    /**
     * Because || stops early, checkViewOffset runs only when no animation is pending or running,
     * so a progress value in mid-run is never snapped to the endpoint.
     */
    private boolean needChangeViewPortWhenDrawFrame() {
        if (mNeedCustomFoldAnimation) {
            LogUtil.i(TAG, "needChangeViewPortWhenDrawFrame: mNeedCustomFoldAnimation");
            return true;
        }

        // 没有动画进行、进度值准确且视口已同步时，无需更新视口
        return mAnimateRunning || checkViewOffset() || shouldSyncAnimateAndViewPort();
    }

    /**
     * Forces the progress to the endpoint that matches mIsCollapsed, returning true when it moved,
     * e.g. an unfold with no freeze jumps 0 to 1 in one frame.
     */
    private boolean checkViewOffset() {
        if (mIsCollapsed) {
            if (mLastAnimateValue == 0.0f) {
                return false;
            } else {
                LogUtil.e(TAG, "checkViewOffset, mIsCollapsed = " + mIsCollapsed + " mLastAnimateValue = " +
                    mLastAnimateValue);
                mLastAnimateValue = 0.0f;
                return true;
            }
        } else {
            if (mLastAnimateValue == 1.0f) {
                return false;
            } else {
                LogUtil.e(TAG, "checkViewOffset, mIsCollapsed = " + mIsCollapsed + " mLastAnimateValue = " +
                    mLastAnimateValue);
                mLastAnimateValue = 1.0f;
                return true;
            }
        }
    }

    /**
     * At a settled endpoint, it compares the last applied viewport with the size expected for that
     * state and orientation, width and height swapped in landscape; the 0 × 0 start values always
     * trigger a sync on the first frame.
     */
    private boolean shouldSyncAnimateAndViewPort() {
        if (mIsCollapsed && mLastAnimateValue == 0.0f) { // 背屏态时
            if (mSurfaceWidth > mSurfaceHeight) { // 背屏横屏时
                if (mAnimateCurrWidth == HEIGHT &&
                    mAnimateCurrHeight == COLLAPSED_WIDTH) {
                    return false;
                }
                LogUtil.e(TAG, "shouldSyncAnimateAndViewPort:isCollapsed && horizontal");
                return true;
            } else {
                if (mAnimateCurrWidth == COLLAPSED_WIDTH &&
                    mAnimateCurrHeight == HEIGHT) {
                    return false;
                }
                LogUtil.e(TAG, "shouldSyncAnimateAndViewPort:isCollapsed && vertical");
                return true;
            }
        } else if (!mIsCollapsed && mLastAnimateValue == 1.0f) { // 展开态时
            if (mSurfaceWidth > mSurfaceHeight) { // 展开横屏时
                if (mAnimateCurrWidth == HEIGHT &&
                    mAnimateCurrHeight == EXPAND_WIDTH) {
                    return false;
                }
                LogUtil.e(TAG, "shouldSyncAnimateAndViewPort:isExpand && horizontal");
                return true;
            } else {
                if (mAnimateCurrWidth == EXPAND_WIDTH &&
                    mAnimateCurrHeight == HEIGHT) {
                    return false;
                }
                LogUtil.e(TAG, "shouldSyncAnimateAndViewPort:isExpand && vertical");
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Interpolates between the folded size (COLLAPSED_WIDTH × HEIGHT) and the unfolded size
     * (EXPAND_WIDTH × HEIGHT), with the axes swapped in landscape, and records the result for
     * shouldSyncAnimateAndViewPort.
     */
    private void changeViewPort() {
        // 按动画进度计算视口大小和位置
        int viewportWidth;
        int viewportHeight;

        int startX;
        int startY;

        int defaultWidth = COLLAPSED_WIDTH;
        int defaultHeight = HEIGHT;
        int maxWidth = EXPAND_WIDTH;
        int maxHeight = HEIGHT;

        if (mIsCollapsed) { // 直接从峰值到背屏最小值变化
            if (mSurfaceWidth > mSurfaceHeight) { // 横屏
                defaultWidth = HEIGHT;
                defaultHeight = COLLAPSED_WIDTH;
                maxWidth = HEIGHT;
                maxHeight = EXPAND_WIDTH;
            }

            // Rounds with −0.5 and clamps at the folded size, e.g. with widths 1000 and 2000 and
            // progress 0.25: 2000 − 1000 × 0.75 − 0.5 = 1249.5, cast to 1249.
            viewportWidth = (int) (maxWidth + (defaultWidth - maxWidth) * (1 - mLastAnimateValue) - 0.5f);
            if (viewportWidth < defaultWidth) {
                viewportWidth = defaultWidth;
            }
            mAnimateCurrWidth = viewportWidth;

            viewportHeight = (int) (maxHeight + (defaultHeight - maxHeight) * (1 - mLastAnimateValue) - 0.5f);
            if (viewportHeight < defaultHeight) {
                viewportHeight = defaultHeight;
            }
            mAnimateCurrHeight = viewportHeight;
        } else { // 从背屏最小值到峰值变化
            if (mSurfaceWidth > mSurfaceHeight) { // 横屏
                defaultWidth = HEIGHT;
                defaultHeight = COLLAPSED_WIDTH;
                maxWidth = HEIGHT;
                maxHeight = EXPAND_WIDTH;
            }

            // Rounds with +0.5 and clamps at the unfolded size, e.g. with widths 1000 and 2000 and
            // progress 0.25: 1000 + 250 + 0.5 = 1250.5, cast to 1250.
            viewportWidth = (int) (defaultWidth + (maxWidth - defaultWidth) * mLastAnimateValue + 0.5f);
            if (viewportWidth > maxWidth) {
                viewportWidth = maxWidth;
            }
            mAnimateCurrWidth = viewportWidth;

            viewportHeight = (int) (defaultHeight + (maxHeight - defaultHeight) * mLastAnimateValue + 0.5f);
            if (viewportHeight > maxHeight) {
                viewportHeight = maxHeight;
            }
            mAnimateCurrHeight = viewportHeight;

            // After the swap, defaultWidth and defaultHeight hold the unfolded size, so the offset
            // below is taken from the unfolded edge.
            int temp = 0;
            temp = defaultWidth;
            defaultWidth = maxWidth;
            maxWidth = temp;

            temp = defaultHeight;
            defaultHeight = maxHeight;
            maxHeight = temp;
        }

        // Start plus size equals the default size, so the viewport's right and top edges stay
        // fixed; folding gives a negative start (1000 − 1249 = −249), unfolding a positive one
        // (2000 − 1250 = 750).
        startX = defaultWidth - viewportWidth;
        startY = defaultHeight - viewportHeight;

        GLES32.glViewport(startX, startY, viewportWidth, viewportHeight);

        LogUtil.d(TAG, "glViewport startX = %d, startY = %d, currentWidth = %d, currentHeight = %d", startX, startY,
            viewportWidth, viewportHeight);

        // 设置正交投影矩阵，保证显示正确
        setOrthoM(viewportWidth, viewportHeight, mIsCollapsed);
    }
}
