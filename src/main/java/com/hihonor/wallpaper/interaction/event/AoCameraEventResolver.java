/*
 * Turns eye-gaze fence callbacks from the awareness service into AoCameraEvent reports for a
 * listener. queryCapabilities fetches a gaze capability and counts down a one-shot latch; register
 * waits on that latch, then adds the gaze fence whose callback feeds handleAoEvent; unRegister
 * removes the fence and resets the gaze baseline. handleAoEvent reports only when the current gaze
 * state (gazed or not, and which half of the screen) has lasted at least the next pending hold
 * time. It uses mHoldTimes as a per-state queue that is refilled from mHoldTimesBackup. A
 * TimeTask, started in register and restarted by each fence callback, reports a plain non-gaze
 * event.
 */
package com.hihonor.wallpaper.interaction.event;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.awareness.client.AwarenessClient;
import com.hihonor.awareness.client.serviceInterface.AwarenessFence;
import com.hihonor.awareness.client.serviceInterface.AwarenessRequest;
import com.hihonor.awareness.client.serviceInterface.AwarenessSnapshot;
import com.hihonor.awareness.client.serviceInterface.FenceEvent;
import com.hihonor.awareness.client.serviceInterface.FenceEventListener;
import com.hihonor.awareness.client.serviceInterface.SnapshotResponse;
import com.hihonor.awareness.client.serviceInterface.SnapshotRspListener;
import com.hihonor.awareness.client.serviceInterface.WorkingEvent;
import com.hihonor.awareness.client.serviceInterface.WorkingEventListener;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.TimeTask;

import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AoCameraEventResolver used to send AoCameraEvent at difference status.
 */
public class AoCameraEventResolver implements EventResolver {
    private static final String TAG = "AoCameraEventResolver";

    private static final String ABILITY_DATA = "abilityData";

    private static final String QUERY_CAPABILITIES = "queryCapabilities";

    private static final String WALLPAPER_AO_QUERY = "WallpaperAoQuery";

    private static final String IS_EYE_GAZE = "isEyeGazed";

    private static final String GAZE_X_POSITION = "gazeXPosition";

    private static final String GAZE_Y_POSITION = "gazeYPosition";

    private static final String SERVICE_TYPE = "serviceType";

    private static final String WALLPAPER_EYE_GAZE = "WallpaperEyeGaze";

    private static final String EYE_GAZE = "eyeGaze";

    private static final String ACTION = "action";

    private static final String AO_FENCE = "AoFence";

    private final static String EYE_PATH_SELECT = "eyePathSelect";

    private static final String GAZE_ABILITIES = "gazeAbilities";

    private static final String AUTO_CLOSE = "autoCloseWhenScreenOff";

    private static final String EYE_GAZE_MODE = "eyeGazeMode";

    /**
     * Period in milliseconds handed to the TimeTask.
     */
    private long mInterval = 2000;

    /**
     * Gaze capability taken from the fifth eventTypes entry; it stays -1 until a query supplies
     * one, and register goes on only when it is above zero.
     */
    private int mCapabilityQuery = -1;

    /**
     * Longest wait, in milliseconds, that register spends on the capability latch.
     */
    private long mWaitTime = 3000;

    /**
     * One-shot latch shared by queryCapabilities and register; it is created lazily and set to
     * null by unRegister, so each cycle gets a fresh one.
     */
    private CountDownLatch mCountDownLatch;

    /**
     * System.nanoTime() at which the current gaze state began; 0 means no state yet, so the next
     * event becomes the baseline.
     */
    private long mLastHappenedTime = 0;

    // to record the last event reported is gazing or not.
    private boolean mLastResult = false;

    private boolean mSupported = true;

    private AoCapability mCapability;

    private String mPathSelect = "128";

    /**
     * Divisors for ONEBYTWO gaze positions; set by the no-argument constructor and by
     * onSurfaceChanged.
     */
    private int mScreenWidth;

    private int mScreenHeight;

    private final Context mGlobalContext;

    private Listener mListener;

    // timer is used to send gaze event after every mInterval.
    private TimeTask mTimeTask;

    private Random mRandom;

    // the hold time of every point.
    private Set<Integer> mHoldTimes;

    // the identity of which of two areas is gazed.
    private int mLastPointArea;

    /**
     * Every hold time ever added; it is copied back into mHoldTimes when the gaze state changes or
     * resetHoldTime runs.
     */
    private Set<Integer> mHoldTimesBackup;

    public enum AoCapability {
        UNSUPPORTED,
        ONEBYONE,
        ONEBYTWO;

        /**
         * change int value to enum AoCapability
         *
         * @param value capability of AO gaze
         * @return AoCapability
         */
        public static AoCapability fromInt(int value) {
            // 0, 1 and 2 map in declaration order; any other value is logged and treated as
            // UNSUPPORTED.
            switch (value) {
                case 0:
                    return UNSUPPORTED;
                case 1:
                    return ONEBYONE;
                case 2:
                    return ONEBYTWO;
                default:
                    LogUtil.w(TAG, "fromInt value is invalid:" + value);
                    return UNSUPPORTED;
            }
        }
    }

    /**
     * Leaves the screen size at zero until onSurfaceChanged runs. Both constructors start with
     * ONEBYONE and with sorted synchronized sets, so iteration yields the smallest hold time
     * first. Their TimeTask reports a non-gaze event with zero point, value and duration, outside
     * the hold-time filter.
     */
    public AoCameraEventResolver(Listener listener) {
        mGlobalContext = GlobalContext.getContext();
        mCapability = AoCapability.ONEBYONE;
        mListener = listener;
        mRandom = new Random();
        mHoldTimes = Collections.synchronizedSet(new TreeSet<Integer>());
        mHoldTimesBackup = Collections.synchronizedSet(new TreeSet<Integer>());
        // to send event every mInterval if time is out.
        mTimeTask = new TimeTask(mInterval, () -> {
            LogUtil.i(TAG, "register TimeTask triggered");
            reportEvent(new PointF(), 0,
                    false, System.nanoTime(), 0);
        });
    }

    /**
     * Same setup, but reads the screen size now and leaves the listener null, so reports are
     * dropped until setListener is called.
     */
    public AoCameraEventResolver() {
        mGlobalContext = GlobalContext.getContext();
        mCapability = AoCapability.ONEBYONE;
        mScreenWidth = CommonUtils.getScreenWidth(GlobalContext.getContext());
        mScreenHeight = CommonUtils.getScreenHeight(GlobalContext.getContext());
        mRandom = new Random();
        mHoldTimes = Collections.synchronizedSet(new TreeSet<Integer>());
        mHoldTimesBackup = Collections.synchronizedSet(new TreeSet<Integer>());
        // to send event every mInterval if time is out.
        mTimeTask = new TimeTask(mInterval, () -> {
            LogUtil.i(TAG, "register TimeTask triggered");
            reportEvent(new PointF(), 0,
                    false, System.nanoTime(), 0);
        });
    }

    /**
     * init listener.
     *
     * @param listener listener
     */
    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * get listener from event resolver.
     *
     * @return listener
     */
    @Override
    public Listener getListener() {
        return mListener;
    }


    /**
     * Register listener capability callback.
     */
    @Override
    public void register() {
        // queryCapabilities is expected to run first: both go through createCountDownLatch, so
        // register waits on the latch that the query's callback counts down. A latch already
        // counted down returns at once. With no query, or with no reply within mWaitTime (3000
        // ms), the timer is stopped and no fence is added. Blocks the calling thread for up to
        // that time.
        LogUtil.i(TAG, "register");
        // start register timed tasks and query capabilities
        mTimeTask.start();
        createCountDownLatch();
        try {
            boolean await = mCountDownLatch.await(mWaitTime, TimeUnit.MILLISECONDS);
            if (!await) {
                LogUtil.w(TAG, "time out, query capabilities failed");
                mTimeTask.stop();
                return;
            }
        } catch (Exception exception) {
            // An interrupted wait is only logged; the capability check below still decides.
            LogUtil.i(TAG, "register exception");
        }

        // -1 means no capability arrived (empty data, a parse failure or fewer than five
        // eventTypes); 0 is the UNSUPPORTED value.
        if (mCapabilityQuery <= 0) {
            LogUtil.w(TAG, "register Ao not support, mCapabilityQuery:" +
                    mCapabilityQuery);
            mTimeTask.stop();
            return;
        }
        LogUtil.i(TAG, "register start");
        Bundle bundle = new Bundle();
        bundle.putString(EYE_PATH_SELECT, mPathSelect);
        // Listen for eye gaze status.
        bundle.putString(ACTION, EYE_GAZE);
        // The fence carries the raw queried value, not mCapability, plus an auto-close flag of 0.
        bundle.putInt(GAZE_ABILITIES, mCapabilityQuery);
        bundle.putInt(AUTO_CLOSE, 0);

        AwarenessFence awarenessFence = AwarenessFence.build(WALLPAPER_EYE_GAZE, AO_FENCE,
                bundle, null, null);
        AwarenessRequest request = AwarenessRequest.Builder.addFence(
                awarenessFence, new FenceEventListener.Stub() {
                    @Override
                    public void onEvent(FenceEvent event) throws RemoteException {
                        if (event == null) {
                            LogUtil.w(TAG, "register onEvent fenceEvent is null");
                            return;
                        }
                        Bundle info = event.getExtras();
                        if (info == null) {
                            LogUtil.w(TAG, "register onEvent info is null");
                            return;
                        }
                        // restart the timeout count of mTimeTask.
                        mTimeTask.stop();
                        mTimeTask.start();

                        boolean isEyeGaze = info.getBoolean(IS_EYE_GAZE);
                        // Missing position keys default to 0; ONEBYONE ignores the positions
                        // anyway.
                        int xPosition = info.getInt(GAZE_X_POSITION, 0);
                        int yPosition = info.getInt(GAZE_Y_POSITION, 0);
                        LogUtil.i(TAG, "register onEvent isEyeGazed:" + isEyeGaze + ", xPos:" +
                                xPosition + ", yPos:" + yPosition);
                        handleAoEvent(isEyeGaze, xPosition, yPosition);
                    }
                }).build(mGlobalContext);
        request.setWorkingEventListener(new WorkingEventListener.Stub() {
            @Override
            public void onResult(WorkingEvent workingEvent) throws RemoteException {
                if (workingEvent == null) {
                    LogUtil.w(TAG, "register onResult workingEvent is null");
                    return;
                }

                // Only code 10000 counts as success; any other code removes the fence again
                // through unRegister and files a failure report.
                if (workingEvent.getCode() == 10000) {
                    mListener.onResult("register success");
                } else {
                    mListener.onResult("register failed:" + workingEvent.getCode());
                    unRegister();
                    BigDataReporter.reportOnCommandFailed("InteractionWallpaper",
                            "AO Register Exception");
                }
            }
        });
        // register event about ao camera.
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(request);
        LogUtil.i(TAG, "register end");
    }

    @Override
    public void unRegister() {
        LogUtil.i(TAG, "unRegister start");
        // Dropping the latch makes the next createCountDownLatch build a new one, so a later
        // register waits for a new query instead of passing on a spent latch.
        mCountDownLatch = null;
        // stop timed task
        if (mTimeTask != null) {
            mTimeTask.stop();
        }
        AwarenessRequest request = AwarenessRequest.Builder.rmvFence(WALLPAPER_EYE_GAZE)
                .build(mGlobalContext);
        request.setWorkingEventListener(new WorkingEventListener.Stub() {
            @Override
            public void onResult(WorkingEvent event) throws RemoteException {
                if (event == null) {
                    LogUtil.w(TAG, "unRegister onResult event is null");
                    return;
                }
                LogUtil.i(TAG, "unRegister result code:" + event.getCode());
                if (event.getCode() == 10000) {
                    mListener.onResult("unRegister success");
                }
            }
        });
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(request);
        // Clearing the baseline makes the first event after a re-register start a new gaze state;
        // hold times are left as they are.
        mLastHappenedTime = 0;
        mLastResult = false;
        LogUtil.i(TAG, "unRegister end");
    }

    @Override
    public void queryCapabilities() {
        LogUtil.i(TAG, "queryCapabilities start");
        createCountDownLatch();
        // The callback counts down this captured latch, so the register already waiting on it is
        // released even if unRegister has since nulled the field.
        final CountDownLatch latch = mCountDownLatch;
        Bundle bundle = new Bundle();
        bundle.putInt(SERVICE_TYPE, 0);
        AwarenessRequest request = AwarenessRequest.Builder
                .getSnapshot(AwarenessSnapshot.build(WALLPAPER_AO_QUERY, QUERY_CAPABILITIES,
                bundle), new SnapshotRspListener.Stub() {
                    @Override
                    public void onReceive(SnapshotResponse snapshotResponse)
                            throws RemoteException {
                        LogUtil.i(TAG, "queryCapabilities onReceive");
                        // Each path through onReceive counts down exactly once, so any reply
                        // releases register at once; only the parsed path can set a capability.
                        if (snapshotResponse == null) {
                            // make sure subsequent actions will not be blocked.
                            latch.countDown();
                            LogUtil.e(TAG, "queryCapabilities onReceive response null");
                            return;
                        }

                        Bundle content = snapshotResponse.getContent();
                        if (content == null) {
                            latch.countDown();
                            LogUtil.e(TAG, "queryCapabilities bundle null");
                            return;
                        }

                        String abilityData = content.getString(ABILITY_DATA);
                        extractCapabilities(abilityData);
                        latch.countDown();
                        LogUtil.i(TAG, "queryCapabilities data:" + abilityData);
                    }
                }).build(mGlobalContext);
        request.setWorkingEventListener(new WorkingEventListener.Stub() {
            @Override
            public void onResult(WorkingEvent content) throws RemoteException {
                // Only logs the code; it neither counts down the latch nor changes the capability.
                LogUtil.i(TAG, "WorkingEventListener onResult:" + content.getCode());
            }
        });
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(request);
        LogUtil.i(TAG, "queryCapabilities end");
    }

    /**
     * Synchronized with the null check, so a query and a register running at the same time end up
     * sharing one latch.
     */
    private synchronized void createCountDownLatch() {
        if (mCountDownLatch == null) {
            mCountDownLatch = new CountDownLatch(1);
        }
    }

    private void extractCapabilities(String abilityData) {
        // Empty or null data leaves the earlier capability values untouched.
        if (TextUtils.isEmpty(abilityData)) {
            LogUtil.e(TAG, "extractCapabilities data empty");
            return;
        }
        try {
            JSONObject data = new JSONObject(abilityData);
            mSupported = data.getBoolean("isSupport");
            JSONArray eventTypesArray = data.getJSONArray("eventTypes");
            int size = eventTypesArray.length();
            int[] eventTypesIntArray = new int[size];
            for (int i = 0; i < eventTypesArray.length(); i++) {
                eventTypesIntArray[i] = eventTypesArray.getInt(i);
            }
            // The gaze capability sits at index 4; e.g. eventTypes [1, 0, 1, 1, 2] gives
            // mCapabilityQuery 2 and ONEBYTWO, while a four-entry array sets neither.
            if (size >= 5) {
                mCapabilityQuery = eventTypesIntArray[4];
                LogUtil.i(TAG, "extractCapabilities countDown");
                mCapability = AoCapability.fromInt(eventTypesIntArray[4]);
            }

            LogUtil.i(TAG, "extractCapabilities mSupported:" + mSupported + " mCapabilityQuery:" +
                    mCapabilityQuery);

        } catch (Exception exception) {
            // A missing key or a non-numeric entry ends up here; mSupported may already be updated
            // while the capability stays as it was.
            LogUtil.e(TAG, "extractCapabilities Exception");
        }
    }

    /**
     * A non-gaze event always yields (0, 0), which getPointArea puts in area 0.
     */
    private PointF getHappenedPoint(boolean isEyeGazed, int xPosition, int yPosition) {
        PointF pointF = new PointF();
        if (!isEyeGazed) {
            return pointF;
        }
        switch (mCapability) {
            // the position is not used in ONEBYONE ability, choose randomly.
            case ONEBYONE:
                // x is fixed at 0.5 and y is 0.25 or 0.75 at random, so back-to-back gaze events
                // can land in different areas and restart the hold timing.
                float[] pointXArray = {0.5f};
                float[] pointYArray = {0.25f, 0.75f};
                int index = mRandom.nextInt(pointYArray.length);
                pointF.x = pointXArray[0];
                pointF.y = pointYArray[index];
                break;
            case ONEBYTWO:
                // Scales pixels to a 0..1 share of the screen; e.g. x 540 on a 1080-wide screen
                // gives 0.5.
                pointF.x = (float) xPosition / mScreenWidth;
                pointF.y = (float) yPosition / mScreenHeight;
                break;
            // UNSUPPORTED leaves the point at (0, 0).
            default:
                break;
        }

        return pointF;
    }

    private int getPointArea(PointF pointF) {
        // Splits the screen at y 0.5: 0.75 gives area 1, while 0.25 and the non-gaze (0, 0) give
        // area 0.
        if (pointF.y > 0.5f) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Runs once per fence callback; the mode becomes the event value, 1 for gazing and 0
     * otherwise.
     */
    private void handleAoEvent(Boolean isEyeGazed, int xPosition, int yPosition) {
        int mMode;
        if (isEyeGazed) {
            mMode = 1;
            // Called on each gaze callback, before the hold-time filter and whatever it decides.
            CommonUtils.keepScreenOn();
        } else {
            mMode = 0;
        }
        PointF pointF = getHappenedPoint(isEyeGazed, xPosition, yPosition);
        int pointArea = getPointArea(pointF);
        long currentHappenTime = System.nanoTime();

        // On the first event after start or unRegister, its own time becomes the baseline, so its
        // duration is 0.
        if (mLastHappenedTime == 0) {
            mLastResult = isEyeGazed;
            mLastHappenedTime = currentHappenTime;
            mLastPointArea = pointArea;
        }

        // A new gaze state restarts the timing and refills mHoldTimes from the backup, so each
        // hold time can fire once more for this state.
        if ((mLastResult != isEyeGazed) || (mLastPointArea != pointArea)) {
            mLastHappenedTime = currentHappenTime;
            mLastResult = isEyeGazed;
            mLastPointArea = pointArea;
            mHoldTimes.clear();
            mHoldTimes.addAll(mHoldTimesBackup);
        }

        // Nanoseconds to milliseconds; e.g. 1,500,000,000 ns gives 1500.
        long duration = (currentHappenTime - mLastHappenedTime) / 1000000;
        Integer matchTime;
        // Iterating a synchronized set needs the set's own lock; the sorted set yields the
        // smallest pending hold time.
        synchronized (mHoldTimes) {
            if (mHoldTimes.isEmpty()) {
                LogUtil.i(TAG, "mHoldTimes null or empty");
                return;
            }
            matchTime = mHoldTimes.iterator().next();
        }
        // At most one hold time fires per callback, and the reported duration is that hold time.
        // E.g. with {500, 2000}, callbacks at 600, 1500 and 2100 ms report at 600 (duration 500)
        // and at 2100 (duration 2000). Once the set is empty, later callbacks in that state are
        // dropped.
        if (duration >= matchTime) {
            mHoldTimes.remove(matchTime);
            reportEvent(pointF, mMode, isEyeGazed, currentHappenTime, matchTime);
        } else {
            // filter
            LogUtil.i(TAG, "duration doesn't match mHoldTimes, return");
            return;
        }
    }

    private void reportEvent(PointF point, int result, boolean isEyeGazed, long currentTime,
                             long duration) {
        // A resolver built without a listener drops events here until setListener is called.
        if (mListener == null) {
            LogUtil.e(TAG, "listener is null.");
            return;
        }

        AoCameraEvent event = new AoCameraEvent();
        event.setHappenedPoint(point);
        event.setValue(result);
        event.setIsEyeGazed(isEyeGazed);
        event.setHappenedTime(currentTime);
        event.setHappenedDuration(duration);
        mListener.onEvent(event);
    }

    @Override
    public void onSurfaceChanged() {
        // Refreshes the divisors for ONEBYTWO positions after the surface size changes.
        mScreenWidth = CommonUtils.getScreenWidth(GlobalContext.getContext());
        mScreenHeight = CommonUtils.getScreenHeight(GlobalContext.getContext());
    }

    @Override
    public String getEventResolverName() {
        // TAG equals EventResolver.AO_CAMERA_EVENT_RESOLVER.
        return TAG;
    }

    @Override
    public void addHoldTime(Set<Integer> holdTimes) {
        LogUtil.i(TAG, "addHoldTime:" + holdTimes);
        // Sets ignore duplicates, so adding the same time twice has no further effect; the backup
        // keeps every time for later refills.
        mHoldTimes.addAll(holdTimes);
        mHoldTimesBackup.addAll(holdTimes);
    }

    @Override
    public void resetHoldTime() {
        // Adds the backup without clearing first, so consumed times come back and pending ones
        // stay.
        mHoldTimes.addAll(mHoldTimesBackup);
        LogUtil.i(TAG, "resetHoldTime mHoldTimesBackup:" + mHoldTimesBackup +
                " mHoldTimes:" + mHoldTimes);
    }
}
