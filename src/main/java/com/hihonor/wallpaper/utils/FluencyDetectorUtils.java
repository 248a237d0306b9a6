/*
 * Wraps the platform fluency detector so that one stutter-analysis session runs at a time, keyed
 * by a token the caller chooses. A caller first enables detection with isNeedDetect(true).
 * startFluencyDetectWithLayerName then builds a layer-named configuration, stores the token and
 * sets mIsDetecting, and only after that calls begin. Later, cancelDetect or endFluencyDetect
 * clears the flag and passes the stored token to cancel or end, so starts and stops pair up
 * through the shared fields of the one lazily built instance.
 */
package com.hihonor.wallpaper.utils;

import com.hihonor.android.fluency.FluencyDetectorManagerEx;

/**
 * 卡顿监测工具类
 *
 */
public class FluencyDetectorUtils {
    private static final String TAG = FluencyDetectorUtils.class.getSimpleName();
    private static final int TYPE_ID = 480;
    private static final String LAYER_NAME = "Wallpaper BBQ wrapper";
    private static final String DETECTOR_TAG = "SUPER_WALLPAPER_ANIMATION";
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile FluencyDetectorUtils sInstance;
    /**
     * Blocks a second start, and turns cancelDetect and endFluencyDetect into no-ops when no
     * session is running.
     */
    private boolean mIsDetecting;
    /**
     * The stop calls reuse this value; it only changes inside a start that has passed the
     * mIsDetecting check.
     */
    private int mToken;
    private boolean mIsNeedDetect;

    private FluencyDetectorUtils() {
    }

    /**
     * 获取实例
     *
     * @return 卡顿监测工具类实例
     */
    public static FluencyDetectorUtils getInstance() {
        if (sInstance == null) {
            synchronized (FluencyDetectorUtils.class) {
                if (sInstance == null) {
                    sInstance = new FluencyDetectorUtils();
                }
            }
        }
        return sInstance;
    }

    /**
     * 是否需要监测
     *
     * @param needDetect 是否需要监测
     */
    public void isNeedDetect(boolean needDetect) {
        mIsNeedDetect = needDetect;
    }

    /**
     * 通过传入自定义图层名开启卡顿分析
     *
     * @param frameRate 帧率
     * @param token     标志token，需保证唯一性
     */
    public void startFluencyDetectWithLayerName(int frameRate, int token) {
        // A session already running, or detection not enabled, makes this call a no-op, so a
        // second token is ignored rather than replacing the first.
        if (mIsDetecting || !mIsNeedDetect) {
            return;
        }
        try {
            // 创建 Configuration
            FluencyDetectorManagerEx.ConfigurationEx configurationEx =
                    FluencyDetectorManagerEx.ConfigurationEx.withLayerName(TYPE_ID, LAYER_NAME);
            // Returning here leaves mIsDetecting false, so later stop calls do nothing.
            if (configurationEx == null) {
                LogUtil.w(TAG, "configurationEx is null");
                return;
            }
            // Sets the target frame rate, the app's package as reporting component, the fixed tag
            // and a lost-frame threshold of 0; a null context from GlobalContext would throw here
            // and be logged by the catch below.
            configurationEx.setTargetFrameRate(frameRate)
                    .setReportComponentName(GlobalContext.getContext().getPackageName())
                    .setTag(DETECTOR_TAG)
                    .setThresholdLostFrameMills(0L);
            mToken = token;
            // The flag is set before begin, so if begin throws it stays true until a stop call
            // clears it.
            mIsDetecting = true;
            LogUtil.i(TAG, "start detect frame rate :%d , token :%d", frameRate, mToken);
            FluencyDetectorManagerEx.begin(mToken, configurationEx);
        } catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch to be
            // logged.
            LogUtil.e(TAG, "NoSuchMethodError", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "startFluencyDetectWithLayerName", e);
        }
    }

    /**
     * 取消卡顿分析（不上报卡顿数据）
     */
    public void cancelDetect() {
        if (!mIsDetecting) {
            return;
        }
        // The flag is cleared before cancel is called, so a failing cancel still frees the utility
        // for a new start.
        mIsDetecting = false;
        LogUtil.i(TAG, "cancel detect token :" + mToken);
        try {
            FluencyDetectorManagerEx.cancel(mToken);
        } catch (NoSuchMethodError e) {
            LogUtil.e(TAG, "NoSuchMethodError", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "cancelDetect", e);
        }
    }

    /**
     * 结束卡顿分析
     */
    public void endFluencyDetect() {
        if (!mIsDetecting) {
            return;
        }
        // Same order as cancelDetect, so only one of the two stop calls acts on a given session.
        mIsDetecting = false;
        LogUtil.i(TAG, "end detect token :" + mToken);
        try {
            FluencyDetectorManagerEx.end(mToken);
        } catch (NoSuchMethodError e) {
            LogUtil.e(TAG, "NoSuchMethodError", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "endFluencyDetect", e);
        }
    }
}
