/*
 * Turns accelerometer readings into wallpaper video playback. The listener keeps at most one event
 * per 10 ms slot, copies X, Y and Z into ten-sample batches, and posts each full batch to a
 * handler thread. There the X-axis values are reduced to a numbered action (tilt, move, static,
 * recovery), and a small state machine turns that action into play calls on the media strategy.
 * Calls must come in the order getInstance, initSensor, then registerSensor; onDestroy tears
 * everything down and clears the singleton. Each playback holds a screen wake lock for a few
 * seconds, and after more than 60 plays the listener stops batching until the next registration.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A single shared instance, reached through getInstance. The sensor thread and the handler thread
 * share the static state fields, the flags and the wake lock.
 */
public class SensorProcessorImpl {
    private static final String TAG = "SensorProcessorImpl";

    /**
     * Side the wallpaper is on, as set by the play methods: 0 neutral after a recovery, 1 after a
     * right video, 2 after a left video.
     */
    private static volatile int mCurrentState = 0;
    /**
     * Last non-zero action taken by handleActionChanged, or the action that interrupted playback;
     * handleInterruptActionChanged reads it to decide whether a recovery may be reversed.
     */
    private static volatile int mLastAction = 0;
    private static final long DEFAULT_DELAY_TIME_MS = 5000;
    private static final long CONTINUE_DELAY_TIME_MS = 3000;
    private static final int MAX_VIDEO_PLAY_COUNT = 60;
    /**
     * Incremented by every play method on the handler thread and read by the listener. Once it
     * passes 60 (at the 61st play), batches stop until registerSensor or unRegisterSensor resets
     * it.
     */
    private static int mVideoPlayCount = 0;
    private static final String SENSOR_HANDLER_THREAD = "Sensor_Handler_Thread";

    private static final int ACC_SENSOR_INFO_MSG = 1;

    private static final int DEFAULT_LENGTH = 10;

    /**
     * A sampling window has 100 slots of TIME_INTERVAL (10 ms in nanoseconds), so a full window
     * spans 1 s, the same span as the gap check in the listener.
     */
    private static final int SAMPLING_FREQUENCY = 100;
    private static final double TIME_INTERVAL = 10_000_000;
    /**
     * Index of the next 10 ms slot in the current window; the listener advances it for each
     * accepted event.
     */
    private static int mSampleIndex = 0;
    private static final float ACC_DEFAULT_G_VALUE = 9.8f;
    /**
     * The batch's mean deviation from gravity must exceed this before a batch counts as a move
     * (actions 5 and 6).
     */
    private static final float ACC_MODULE_THRESH = 1.0f;

    /**
     * A batch with |mean X| below this is treated as static and vertical (action 7).
     */
    private static final float STATIC_VETICAL_X_THRESH = 1.0f;
    /**
     * Mean X must be at least 2 for the left tilt and left static actions, and at most -2 for
     * their right counterparts.
     */
    private static final float X_LEFT_MEAN_THRESH = 2.0f;
    private static final float X_RIGHT_MEAN_THRESH = -2.0f;
    private static final float MOVE_ABS_X_MEAN_THRESH = 2.0f;
    /**
     * Second-half/first-half sum ratios at or below 0.8 mean the tilt is easing (recovery); at or
     * above 1.1 they mean it is growing.
     */
    private static final float X_LEFT_RECV_MULTIPLE_THRESH = 0.8f;
    private static final float X_RIGHT_RECV_MULTIPLE_THRESH = 0.8f;
    private static final float X_LEFT_MULTIPLE_THRESH = 1.1f;
    private static final float X_RIGHT_MULTIPLE_THRESH = 1.1f;
    /**
     * condition of invalid point
     */
    private static final float INVALID_INDEX_SIZE_THRESH = 0.15f;
    /**
     * Used by checkDataInValid: a side counts as invalid when its mean index gap is at least 35%
     * of the batch length and its sample count is at most 15% of it.
     */
    private static final float INVALID_AVG_INDEX_DIFF_THRESH = 0.35f;

    private static final int X_DATA = 0;
    private static final int Y_DATA = 1;
    private static final int Z_DATA = 2;
    /**
     * Above this module value, beta builds log the per-batch detail; it affects nothing else.
     */
    private static final float LOG_PRINT_ACC_MODULE_THRESH = 0.15f;

    /**
     * Bound to mHandlerThread's looper in initSensor, so all analysis and play calls run on that
     * thread rather than on the sensor callback.
     */
    private ShakeDetectionHandler mShakeDetectionHandler;
    private HandlerThread mHandlerThread;
    private PowerManager.WakeLock mWakeLock;
    private VerticalInFoldWallpaperMediaAnimationStrategyImpl
            mediaStrategyImpl = null;

    private SensorManager mSensorManager = null;
    private PowerManager mPowerManager = null;
    /**
     * Filled only by the listener. It is cleared as soon as it reaches ten samples, so it never
     * holds more than DEFAULT_LENGTH entries.
     */
    private List<float[]> mAccBuffer = null;

    /**
     * True after any play call. While it is set, batches go to the interrupt path instead of the
     * normal state table.
     */
    private AtomicBoolean mIsSensorPlaying = new AtomicBoolean(false);

    /**
     * Event timestamp, in nanoseconds, that marks the start of the current 1 s window; 0 forces
     * the window to restart.
     */
    private long mLastAccTimestamp = 0;
    private AtomicBoolean mIsSensorRegister = new AtomicBoolean(false);
    private AtomicBoolean mIsSensorInit = new AtomicBoolean(false);
    /**
     * Makes sure the play-limit warning is logged only once per registration.
     */
    private AtomicBoolean mIsLogPrintFlag = new AtomicBoolean(false);

    /**
     * Read once in the constructor; it enables the verbose logging in the analysis methods.
     */
    private boolean mIsBeta = false;

    /**
     * Per-batch statistics: mPAlgoData covers samples with positive X and mNAlgoData those with
     * negative X. initAlgoData clears and refills both for each batch.
     */
    private SensorAlgoData mPAlgoData = null;
    private SensorAlgoData mNAlgoData = null;

    private volatile static SensorProcessorImpl sSensorProcessorImpl = null;

    /**
     * Double-checked locking on the volatile field builds one instance. The mediaStrategy argument
     * is used only on that first creation; later calls return the existing instance until
     * onDestroy sets the field back to null.
     */
    public static SensorProcessorImpl getInstance(
            VerticalInFoldWallpaperMediaAnimationStrategyImpl mediaStrategy) {
        if (sSensorProcessorImpl == null) {
            synchronized (SensorProcessorImpl.class) {
                if (sSensorProcessorImpl == null) {
                    sSensorProcessorImpl = new SensorProcessorImpl(mediaStrategy);
                }
            }
        }
        return sSensorProcessorImpl;
    }

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event == null || (event.sensor == null)) {
                LogUtil.e(TAG, "event or sensor is null");
                return;
            }
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Past the play limit every event is dropped and the wake lock is let go, so the
                // screen can turn off.
                if (mVideoPlayCount > MAX_VIDEO_PLAY_COUNT) {
                    if (!mIsLogPrintFlag.get()) {
                        LogUtil.w(TAG, "exceed MAX_VIDEO_PLAY_COUNT");
                    }
                    mIsLogPrintFlag.set(true);
                    if (mWakeLock != null && mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                    return;
                }

                // Restarts the window on the first event, after all 100 slots are used, or when
                // more than 1 s has passed since the window began. The event that restarts it has
                // offset 0 and slot 0, so it is accepted.
                if (mLastAccTimestamp == 0
                        || mSampleIndex >= SAMPLING_FREQUENCY
                        || event.timestamp - mLastAccTimestamp > 1000000000) {
                    mLastAccTimestamp = event.timestamp;
                    mSampleIndex = 0;
                }
                // Keeps an event only if its offset from the window start lies within the current
                // slot. At slot 3, an offset of 35 ms is kept and the index moves to 4, while a
                // later 38 ms event is dropped. If an event lands past its slot (55 ms when 40–50
                // ms is expected), later events are rejected until more than 1 s has passed since
                // the window began.
                if (event.timestamp - mLastAccTimestamp < TIME_INTERVAL * mSampleIndex
                        || event.timestamp - mLastAccTimestamp > TIME_INTERVAL
                        * (mSampleIndex + 1)) {
                    return;
                }
                mSampleIndex++;
                if (mAccBuffer == null) {
                    LogUtil.e(TAG, "mAccBuffer is null");
                    return;
                }
                // Copies the three axes into a new array, so the batch does not depend on the
                // event object after the callback returns.
                float[] values = new float[]{event.values[0], event.values[1], event.values[2]};
                mAccBuffer.add(values);
                // The list is cleared before the message is sent, so the next batch starts empty
                // while the posted array keeps the ten rows.
                if (mAccBuffer.size() == DEFAULT_LENGTH) {
                    if (mShakeDetectionHandler == null) {
                        LogUtil.e(TAG, "mShakeDetectionHandler is null");
                        mAccBuffer.clear();
                        return;
                    }
                    Message message = mShakeDetectionHandler.obtainMessage();
                    message.obj = switchArray(mAccBuffer);
                    message.what = ACC_SENSOR_INFO_MSG;
                    mAccBuffer.clear();
                    mShakeDetectionHandler.sendMessage(message);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private SensorProcessorImpl(
            VerticalInFoldWallpaperMediaAnimationStrategyImpl mediaStrategy) {
        LogUtil.i(TAG, "new SensorProcessorImpl");
        this.mediaStrategyImpl = mediaStrategy;
        mIsBeta = CommonUtils.isBeta();
    }

    /**
     * The init flag blocks a second setup on the same instance. onDestroy does not reset the flag,
     * but it clears the singleton, so the next getInstance builds a fresh, uninitialised object.
     */
    public void initSensor() {
        if (mIsSensorInit.get()) {
            LogUtil.i(TAG, "initSensor mIsSensorInit is true, retrun");
            return;
        }
        mAccBuffer = new ArrayList<>(DEFAULT_LENGTH);
        mSensorManager = (SensorManager) GlobalContext.getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        mPowerManager = (PowerManager) GlobalContext.getContext().getSystemService(
                Context.POWER_SERVICE);
        if (mPowerManager != null) {
            // A screen-bright wake lock. It is acquired only with timeouts, in the play methods
            // and in continueWakeLock.
            mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
        }
        mHandlerThread = new HandlerThread(SENSOR_HANDLER_THREAD);
        mHandlerThread.start();

        Looper looper = mHandlerThread.getLooper();
        // If no looper is available, no handler is created; the listener then logs and discards
        // every full batch.
        if (looper != null) {
            mShakeDetectionHandler = new ShakeDetectionHandler(looper);
        }
        mIsSensorInit.set(true);

        mPAlgoData = new SensorAlgoData(0, 0, 0, 0);
        mNAlgoData = new SensorAlgoData(0, 0, 0, 0);
    }

    /**
     * Unregisters first so no new batches arrive, then releases the wake lock and removes pending
     * messages before the thread quits. Nulling the singleton lets getInstance create a new
     * instance afterwards.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unRegisterSensor();
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        if (mWakeLock != null) {
            mWakeLock = null;
        }
        mSensorManager = null;
        mPowerManager = null;
        if (mShakeDetectionHandler != null) {
            mShakeDetectionHandler.removeCallbacksAndMessages(null);
            mShakeDetectionHandler = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
        mAccBuffer = null;
        mIsSensorPlaying.set(false);
        mediaStrategyImpl = null;
        sSensorProcessorImpl = null;
    }

    /**
     * Lets callers set or clear the flag that decides whether batches go to the interrupt path or
     * the normal state table.
     */
    public void setSensorPlaying(boolean isPlaying) {
        mIsSensorPlaying.set(isPlaying);
    }

    public boolean getSensorPlaying() {
        return mIsSensorPlaying.get();
    }

    /**
     * Keeps the screen awake for another 3 s through a timed acquire.
     */
    public void continueWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire(CONTINUE_DELAY_TIME_MS);
        }
    }

    class ShakeDetectionHandler extends Handler {
        ShakeDetectionHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The message carries one ten-row X/Y/Z batch; any object of another type is ignored.
            super.handleMessage(msg);
            if (msg == null) {
                LogUtil.e(TAG, "handleMessage msg is null");
                return;
            }
            switch (msg.what) {
                case ACC_SENSOR_INFO_MSG: {
                    if (msg.obj instanceof float[][]) {
                        handleSensorInfo((float[][]) msg.obj, ACC_SENSOR_INFO_MSG);
                    }
                    break;
                }
                default:
                    LogUtil.w(TAG, "handleMessage unknown message: %d", msg.what);
            }
        }
    }

    /**
     * Builds a row-per-sample array whose rows are the list's own arrays. Rows are not copied, and
     * the column count is read from the first entry, so the list must not be empty.
     */
    private float[][] switchArray(List<float[]> input) {
        int m = input.size();
        int n = input.get(0).length;
        float[][] newArray = new float[m][n];
        for (int i = 0; i < input.size(); i++) {
            newArray[i] = input.get(i);
        }
        return newArray;
    }

    /**
     * Resets the state machine, the play counter and the log flag on each fresh registration. The
     * value 100 asks for a 100 µs period; the listener's slot filter thins events to one per 10
     * ms. The flag stores registerListener's result, so a failed registration can be tried again.
     */
    public void registerSensor() {
        if (mIsSensorRegister.get()) {
            return;
        }
        mCurrentState = 0;
        mLastAction = 0;
        mVideoPlayCount = 0;
        mIsLogPrintFlag.set(false);
        if (mSensorManager != null) {
            Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // sampling period in microseconds
            boolean ret = mSensorManager.registerListener(mSensorEventListener, sensor, 100);
            LogUtil.i(TAG, "mSensorManager registerListener ret: %s", ret);
            mIsSensorRegister.set(ret);
        } else {
            LogUtil.e(TAG, "registerSensor mSensorManager is null");
        }
    }

    /**
     * Resetting mLastAccTimestamp makes the next registration start a new sampling window.
     * resetState also clears the playing flag and any partial batch.
     */
    public void unRegisterSensor() {
        if (!mIsSensorRegister.get()) {
            return;
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mVideoPlayCount = 0;
        mIsLogPrintFlag.set(false);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
            LogUtil.i(TAG, "mSensorManager unregisterListener");
            mIsSensorRegister.set(false);
            mLastAccTimestamp = 0;
        } else {
            LogUtil.e(TAG, "unRegisterSensor mSensorManager is null");
        }
        resetState();
    }

    public void resetState() {
        mCurrentState = 0;
        mLastAction = 0;
        mIsSensorPlaying.set(false);
        if (mAccBuffer != null) {
            mAccBuffer.clear();
        }
    }

    /**
     * Every play method follows this pattern: it calls the strategy, marks playing, records the
     * new side, counts the play, and holds the wake lock for 5 s. Fields are read into locals so
     * the null check and the call use the same reference even if onDestroy clears the fields on
     * another thread.
     */
    private void playLeftVideo() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playLeftVideo();
            mIsSensorPlaying.set(true);
            mCurrentState = 2;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    /**
     * A recovery returns the state to neutral (0), whichever side it came from.
     */
    private void playLeftRecovery() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playLeftRecovery();
            mIsSensorPlaying.set(true);
            mCurrentState = 0;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    private void playRightVideo() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playRightVideo();
            mIsSensorPlaying.set(true);
            mCurrentState = 1;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    private void playRightRecovery() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playRightRecovery();
            mIsSensorPlaying.set(true);
            mCurrentState = 0;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    /**
     * Used when a right action arrives while the state is 2 (left); it leaves the state at 1.
     */
    private void playUnitedRight() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playUnitedRight();
            mIsSensorPlaying.set(true);
            mCurrentState = 1;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    private void playUnitedLeft() {
        VerticalInFoldWallpaperMediaAnimationStrategyImpl strategy = mediaStrategyImpl;
        if (strategy != null) {
            strategy.playUnitedLeft();
            mIsSensorPlaying.set(true);
            mCurrentState = 2;
            mVideoPlayCount++;
            PowerManager.WakeLock wakeLock = mWakeLock;
            if (wakeLock != null) {
                wakeLock.acquire(DEFAULT_DELAY_TIME_MS);
            }
        }
    }

    /**
     * A dynamic action is tried first, and the static classification of the mean X is used only
     * when none is found. The registration check comes after the analysis, so a batch still queued
     * when unRegisterSensor runs is dropped before any play call.
     */
    private void handleSensorInfo(float[][] sensorBuffer, int actionId) {
        int sensorAction = 0;
        switch (actionId) {
            case ACC_SENSOR_INFO_MSG:
                float xMeanValue = getMeanValue(sensorBuffer, X_DATA);
                float absXMeanValue = getAbsMeanValue(sensorBuffer, X_DATA);
                float moduleValue = getModuleValue(sensorBuffer, ACC_DEFAULT_G_VALUE);
                if (mIsBeta && moduleValue > LOG_PRINT_ACC_MODULE_THRESH) {
                    for (int i = 0; i < sensorBuffer.length; i++) {
                        LogUtil.i(TAG, "AccX is %f", sensorBuffer[i][X_DATA]);
                    }
                }
                sensorAction = getDynamicAction(sensorBuffer, xMeanValue, absXMeanValue,
                        moduleValue);
                if (sensorAction == 0) {
                    sensorAction = getStaticAction(xMeanValue);
                }
                if (!mIsSensorRegister.get()) {
                    return;
                }
                if (mIsSensorPlaying.get()) {
                    handleInterruptActionChanged(sensorAction);
                } else {
                    handleActionChanged(sensorAction);
                }
                break;
            default:
                break;
        }
    }

    /**
     * During playback, only a recovery can be reversed. After left recovery (4), a right tilt or
     * move (1 or 5) plays the right video, and the mirror case holds after 3. Any other action is
     * ignored and leaves mLastAction unchanged.
     */
    private void handleInterruptActionChanged(int action) {
        if (mLastAction == 4
                && (action == 1
                || action == 5)) {
            mLastAction = action;
            LogUtil.i(TAG, "interrupt playRightVideo");
            playRightVideo();
        } else if (mLastAction == 3
                && (action == 2
                || action == 6)) {
            mLastAction = action;
            LogUtil.i(TAG, "interrupt playLeftVideo");
            playLeftVideo();
        }
    }

    /**
     * A state table keyed by action and mCurrentState. For example: from state 0, action 5 plays
     * the right video (state 1); then action 6 plays united-left (state 2); then action 7 plays
     * left recovery (state 0). mLastAction is updated even when no video plays.
     */
    private void handleActionChanged(int action) {
        if (0 == action) {
            return;
        }
        mLastAction = action;
        switch (action) {
            // tilt, move or static toward the right
            case 1:
            case 5:
            case 8:
                if (mCurrentState == 2) {
                    playUnitedRight();
                } else if (mCurrentState == 0) {
                    playRightVideo();
                }
                break;
            // tilt, move or static toward the left
            case 2:
            case 6:
            case 9:
                if (mCurrentState == 1) {
                    playUnitedLeft();
                } else if (mCurrentState == 0) {
                    playLeftVideo();
                }
                break;
            // right recovery
            case 3:
                if (mCurrentState == 1) {
                    playRightRecovery();
                }
                break;
            // left recovery
            case 4:
                if (mCurrentState == 2) {
                    playLeftRecovery();
                }
                break;
            // static and vertical
            case 7:
                if (mCurrentState == 1) {
                    playRightRecovery();
                } else if (mCurrentState == 2) {
                    playLeftRecovery();
                }
                break;
            default:
                LogUtil.w(TAG, "unknown action: %d", action);
        }
    }

    /**
     * algorithm for dymanic action analysis
     * @param data judge left/right side
     */
    private void initAlgoData(float[][] data) {
        // Splits the batch's X values by sign; zero values go to neither side. For each side it
        // counts the samples, sums their indices, and counts samples that reach a new running
        // extreme starting from 0 (dSize). It also sums the first half (indices below length/2)
        // and the second half separately. indexRes is the first index minus each later one:
        // positives at 2 and 7 give 2 − 7 = −5.
        if (data.length == 0 || mPAlgoData == null || mNAlgoData == null) {
            return;
        }
        mPAlgoData.clear();
        mNAlgoData.clear();
        int pIndexCnt = 0;
        int nIndexCnt = 0;
        int pIndexTotal = 0;
        int nIndexTotal = 0;
        int pDSize = 0;
        int nDSize = 0;
        int pIndexRes = 0;
        int nIndexRes = 0;
        float pFirstCurveSum = 0;
        float pSecondCurveSum = 0;
        float nFirstCurveSum = 0;
        float nSecondCurveSum = 0;
        float postDataMax = 0;
        float preDataMin = 0;
        // If ten positive values never decrease, dSize reaches 10, the condition getLeftAction
        // uses for a steady tilt.
        for (int i = 0; i < data.length; i++) {
            if (data[i][X_DATA] > 0) {
                if (postDataMax <= data[i][X_DATA]) {
                    postDataMax = data[i][X_DATA];
                    pDSize++;
                }
                pIndexCnt++;
                pIndexTotal += i;
                if (pIndexCnt <= 1) {
                    pIndexRes = i;
                } else {
                    pIndexRes -= i;
                }
                if (i < data.length / 2) {
                    pFirstCurveSum += data[i][X_DATA];
                } else {
                    pSecondCurveSum += data[i][X_DATA];
                }
            } else if (data[i][X_DATA] < 0) {
                if (preDataMin >= data[i][X_DATA]) {
                    preDataMin = data[i][X_DATA];
                    nDSize++;
                }
                nIndexCnt++;
                nIndexTotal += i;

                if (nIndexCnt <= 1) {
                    nIndexRes = i;
                } else {
                    nIndexRes -= i;
                }
                if (i < data.length / 2) {
                    nFirstCurveSum += data[i][X_DATA];
                } else {
                    nSecondCurveSum += data[i][X_DATA];
                }
            }
        }
        // If either side fails the sparseness check, both records are left as clear() set them.
        if (checkDataInValid(pIndexRes, pIndexCnt, data.length) || checkDataInValid(nIndexRes,
                nIndexCnt,
                data.length)) {
            return;
        }
        updatePAlgoData(pFirstCurveSum, pIndexCnt, pSecondCurveSum, pIndexTotal, pDSize);
        updateNAlgoData(nFirstCurveSum, nIndexCnt, nSecondCurveSum, nIndexTotal, nDSize);
    }

    /**
     * The ratio is second-half sum / first-half sum, and it is skipped when the first-half sum is
     * about zero. The average index uses integer division: positives at 6, 7, 8 and 9 give 30/4 =
     * 7, with no ratio set.
     */
    private void updatePAlgoData(float firstCurveSum, int indexCnt, float secondCurveSum,
            int indexTotal,
            int dSize) {
        if (mPAlgoData == null) {
            return;
        }
        if (!isFloatZero(firstCurveSum)) {
            mPAlgoData.setSumRatio(secondCurveSum / firstCurveSum);
        }
        if (indexCnt != 0) {
            mPAlgoData.setAvgIndex(indexTotal / indexCnt);
        }
        mPAlgoData.setIndexSize(indexCnt);
        mPAlgoData.setdSize(dSize);
    }

    private void updateNAlgoData(float firstCurveSum, int indexCnt, float secondCurveSum,
            int indexTotal,
            int dSize) {
        if (mNAlgoData == null) {
            return;
        }
        if (!isFloatZero(firstCurveSum)) {
            mNAlgoData.setSumRatio(secondCurveSum / firstCurveSum);
        }
        if (indexCnt != 0) {
            mNAlgoData.setAvgIndex(indexTotal / indexCnt);
        }
        mNAlgoData.setIndexSize(indexCnt);
        mNAlgoData.setdSize(dSize);
    }

    /**
     * The mean gap is indexRes/(indexCnt − 1) in integer division, then taken as an absolute
     * value. Indices 1 and 5 give (1 − 5)/1, so 4. A side with at most one sample is never
     * invalid.
     */
    private boolean checkDataInValid(int indexRes, int indexCnt, int dataLen) {
        if (indexCnt <= 1) {
            return false;
        }
        float average = Math.abs(indexRes / (indexCnt - 1));
        return average >= dataLen * INVALID_AVG_INDEX_DIFF_THRESH
                && indexCnt <= dataLen * INVALID_INDEX_SIZE_THRESH;
    }

    /**
     * Called for batches whose non-zero X values are all positive. All ten rising with mean above
     * 2 gives 2 (left tilt), as does ratio ≥ 1.1 with mean ≥ 2; for example, half sums 10 then 12
     * give 1.2. A ratio ≤ 0.8 gives 4 (left recovery), and anything else gives 0.
     */
    private int getLeftAction(SensorAlgoData pData, float xMeanValue, float moduleValue) {
        int sensorAction = 0;
        if (mIsBeta && moduleValue > LOG_PRINT_ACC_MODULE_THRESH) {
            LogUtil.i(TAG, "getLeftAction, r: %f, pDSize: %d, xmv: %f, mv: %f",
                    pData.getSumRatio(), pData.getdSize(),
                    xMeanValue, moduleValue);
        }
        if (isFloatZero(pData.getSumRatio())) {
            return sensorAction;
        }
        if (pData.getdSize() == DEFAULT_LENGTH) {
            if (xMeanValue > X_LEFT_MEAN_THRESH) {
                sensorAction = 2;
                LogUtil.i(TAG, "Phone tilted to left d, xmv: %f, action: %d, mv: %f", xMeanValue,
                        sensorAction, moduleValue);
                return sensorAction;
            }
        }
        if (pData.getSumRatio() >= X_LEFT_MULTIPLE_THRESH && xMeanValue >= X_LEFT_MEAN_THRESH) {
            sensorAction = 2;
            LogUtil.i(TAG, "Phone tilted to left, postSum bigger than preSum, xmv: %f, "
                            + "r: %f, action: %d, mv: %f",
                    xMeanValue, pData.getSumRatio(), sensorAction, moduleValue);
            return sensorAction;
        }
        if (pData.getSumRatio() <= X_LEFT_RECV_MULTIPLE_THRESH) {
            sensorAction = 4;
            LogUtil.i(TAG, "Phone tilted to left recovery, xmv: %f, r: %f, action: %d, mv: %f",
                    xMeanValue, pData.getSumRatio(), sensorAction, moduleValue);
            return sensorAction;
        }
        return sensorAction;
    }

    /**
     * Mirror of getLeftAction for all-negative batches. Both half sums are negative, so the ratio
     * is positive: −10 then −12 give 1.2, and with a mean of −2.2 that is action 1.
     */
    private int getRightAction(SensorAlgoData nData, float xMeanValue, float moduleValue) {
        int sensorAction = 0;
        if (mIsBeta && moduleValue > LOG_PRINT_ACC_MODULE_THRESH) {
            LogUtil.i(TAG, "getRightAction, r: %f, nDSize: %d, xmv: %f, mv: %f",
                    nData.getSumRatio(), nData.getdSize(),
                    xMeanValue, moduleValue);
        }
        if (isFloatZero(nData.getSumRatio())) {
            return sensorAction;
        }
        if (nData.getdSize() == DEFAULT_LENGTH) {
            if (xMeanValue < X_RIGHT_MEAN_THRESH) {
                sensorAction = 1;
                LogUtil.i(TAG, "Phone tilted to right d, xmv: %f, action: %d, mv: %f", xMeanValue,
                        sensorAction, moduleValue);
                return sensorAction;
            }
        }
        if (nData.getSumRatio() >= X_RIGHT_MULTIPLE_THRESH && xMeanValue <= X_RIGHT_MEAN_THRESH) {
            sensorAction = 1;
            LogUtil.i(TAG, "Phone tilted to right, postSum smaller than preSum, xmv: %f, "
                            + "r: %f, action: %d, mv: %f",
                    xMeanValue, nData.getSumRatio(), sensorAction, moduleValue);
            return sensorAction;
        }
        if (nData.getSumRatio() <= X_RIGHT_RECV_MULTIPLE_THRESH) {
            sensorAction = 3;
            LogUtil.i(TAG, "Phone tilted to right recovery, xmv: %f, r: %f, action: %d, mv: %f",
                    xMeanValue, nData.getSumRatio(), sensorAction, moduleValue);
            return sensorAction;
        }
        return sensorAction;
    }

    /**
     * |mean| < 1 gives 7 (vertical), mean ≤ −2 gives 8 (right), and mean ≥ 2 gives 9 (left). A
     * magnitude between 1 and 2 gives 0, and handleActionChanged ignores 0.
     */
    private int getStaticAction(float xMeanValue) {
        int sensorAction = 0;
        if (Math.abs(xMeanValue) < STATIC_VETICAL_X_THRESH) {
            sensorAction = 7;
            return sensorAction;
        }
        if (xMeanValue <= X_RIGHT_MEAN_THRESH) {
            sensorAction = 8;
            return sensorAction;
        }
        if (xMeanValue >= X_LEFT_MEAN_THRESH) {
            sensorAction = 9;
            return sensorAction;
        }
        return sensorAction;

    }

    /**
     * analyse the dynamic action of the phone from the buffered samples
     *
     * @param data      save sensor data moving
     * @param xMean     acc xmean data for left/right
     * @param absXMean  mean of the absolute acc x values
     * @param moduleVal acc module value
     * @return action of the movement, or 0 when none is detected
     */
    private int getDynamicAction(float[][] data, float xMean, float absXMean, float moduleVal) {
        // This must run first, because every branch below reads the freshly filled records.
        initAlgoData(data);
        if (mPAlgoData == null || mNAlgoData == null) {
            return 0;
        }
        /*
         * both positive and negative samples: the order of their average index
         * decides the move direction
         */
        if (mPAlgoData.getIndexSize() != 0 && mNAlgoData.getIndexSize() != 0) {
            if (mIsBeta && moduleVal > LOG_PRINT_ACC_MODULE_THRESH) {
                LogUtil.i(TAG, "getDynamicAction, apIndex: %d, anIndex: %d, mv: %f, xmv: %f",
                        mPAlgoData.getAvgIndex(), mNAlgoData.getAvgIndex(), moduleVal, xMean);
            }
            // Positives at indices 0–4 (average 2) before negatives at 5–9 (average 7) give 5,
            // provided the movement is strong enough. Equal averages give 0.
            if (mPAlgoData.getAvgIndex() < mNAlgoData.getAvgIndex() && moduleVal > ACC_MODULE_THRESH
                    && absXMean > MOVE_ABS_X_MEAN_THRESH) {
                LogUtil.i(TAG, "Phone left move to right, action: %d, mv: %f, abxXmv: %f",
                        5, moduleVal, absXMean);
                return 5;
            } else if (mNAlgoData.getAvgIndex() < mPAlgoData.getAvgIndex()
                    && moduleVal > ACC_MODULE_THRESH && absXMean > MOVE_ABS_X_MEAN_THRESH) {
                LogUtil.i(TAG, "Phone right move to left, action: %d, mv: %f, abxXmv: %f",
                        6, moduleVal, absXMean);
                return 6;
            }
            return 0;
        }
        /*
         * only positive or only negative samples: check left or right tilt
         */
        if (mNAlgoData.getIndexSize() != 0 && mPAlgoData.getIndexSize() == 0) {
            return getRightAction(mNAlgoData, xMean, moduleVal);
        } else if (mPAlgoData.getIndexSize() != 0 && mNAlgoData.getIndexSize() == 0) {
            return getLeftAction(mPAlgoData, xMean, moduleVal);
        }
        return 0;
    }

    /**
     * Plain mean of one column; an empty batch gives 0.
     */
    private float getMeanValue(float[][] data, int column) {
        if (data.length == 0) {
            return 0;
        }
        float sum = 0;
        for (float[] datum : data) {
            sum += datum[column];
        }
        return sum / data.length;
    }

    private float getAbsMeanValue(float[][] data, int column) {
        if (data.length == 0) {
            return 0;
        }
        float sum = 0;
        for (float[] datum : data) {
            sum += Math.abs(datum[column]);
        }
        return sum / data.length;
    }

    /**
     * mean deviation of the acceleration module from the gravity value
     */
    private float getModuleValue(float[][] data, float gValue) {
        // Averages |√(x² + y² + z²) − g| over the rows. A phone at rest gives about 0, and a row
        // (0, 0, 12) adds 2.2.
        if (data.length == 0) {
            return 0;
        }
        float sum = 0;
        for (float[] datum : data) {
            double result = Math.sqrt(Math.pow(datum[X_DATA], 2) + Math.pow(datum[Y_DATA], 2)
                    + Math.pow(datum[Z_DATA], 2));
            sum += Math.abs(result - gValue);
        }
        return sum / data.length;
    }

    /**
     * Treats any magnitude below 1e-6 as zero, which guards the ratio division and the zero-ratio
     * checks.
     */
    private boolean isFloatZero(float f) {
        return Math.abs(f) < 0.000001f;
    }
}
