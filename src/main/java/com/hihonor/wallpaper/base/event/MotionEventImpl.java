/*
 * Subscribes to movement status changes through a movement manager and reports each change, and
 * each explicit query result, to the listener as a new MotionInfo. start() creates and connects
 * the manager on a pool thread and waits on the latch for the connection. It then reads the
 * supported movements, keeps the requested ones that are supported and enables events for them.
 * destroy() sets the destroyed flag, releases the latch, disables the enabled movements and
 * disconnects. Both of start's locked blocks and destroy synchronize on the instance, so teardown
 * cannot run in the middle of setup.
 */
package com.hihonor.wallpaper.base.event;

import android.content.Context;

import com.hihonor.msdp.movement.HnMSDPMovementChangeEvent;
import com.hihonor.msdp.movement.HnMSDPMovementConfig;
import com.hihonor.msdp.movement.HnMSDPMovementManager;
import com.hihonor.msdp.movement.HnMSDPMovementServiceConnection;
import com.hihonor.msdp.movement.HnMSDPMovementStatusChangeCallback;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 体动状态数据查询
 */
public class MotionEventImpl implements Event {
    private static final String TAG =
            MotionEventImpl.class.getSimpleName();

    private static final EventManager.EventType EVENT_TYPE = EventManager.EventType.MOTION;

    /**
     * The value List.indexOf returns when an element is absent.
     */
    private static final long INVAILD_INDEX = -1;
    /**
     * 200000000000 ns is 200 seconds, passed as the period of every movement config built in
     * checkMovements.
     */
    private final long mQueryPeriodNs = 200000000000L;
    /**
     * Movements that were actually enabled; destroy disables exactly this list.
     */
    private final List<String> mActivityList = new ArrayList<>();
    /**
     * Filled from the manager in getSupportedMovements; checkMovements filters against it.
     */
    private final List<String> mSupportActivityList = new ArrayList<>();
    /**
     * One config per supported requested movement, handed to enableMovementEvents.
     */
    private final List<HnMSDPMovementConfig> mConfigList = new ArrayList<>();
    private final Context mContext;
    /**
     * Counted down on the first connect or at destroy, and start's worker blocks on it. It is never
     * reset, so after a reconnect await returns at once.
     */
    private final CountDownLatch mCountDownLatchBinder = new CountDownLatch(1);
    private HnMSDPMovementManager mMannager;
    /**
     * Set by destroy; guarded by this. Once set, start's worker connects or enables nothing.
     */
    private boolean mIsDestroyed;
    private final HnMSDPMovementServiceConnection mConnection
            = new HnMSDPMovementServiceConnection() {
        @Override
        public void onServiceConnected() {
            // Releases start's worker so it can go on to enable movements; a disconnect only logs
            // and does not reset anything.
            mCountDownLatchBinder.countDown();
            LogUtil.i(TAG, "onServiceConnected, service is bind.");
        }

        @Override
        public void onServiceDisconnected(Boolean isNormalDie) {
            LogUtil.i(TAG, "onServiceDisconnected, "
                    + "service is isNormalDie: " + isNormalDie);
        }
    };

    private final HnMSDPMovementStatusChangeCallback callback
            = new HnMSDPMovementStatusChangeCallback() {
        @Override
        public void onMovementStatusChanged(int movementType,
                                            HnMSDPMovementChangeEvent msdpMovementChangeEvent) {
            LogUtil.i(TAG, "onMovementStatusChanged.");
            // A new MotionInfo is built on every change, so an object the listener already
            // received is not modified.
            EventInfo.MotionInfo motionInfo = new EventInfo.MotionInfo();
            motionInfo.mMsdpMovementChangeEvent = msdpMovementChangeEvent;
            motionInfo.mUpdateTimeInMs = System.currentTimeMillis();
            mMotionInfo = motionInfo;
            reportEvent();
        }
    };
    private EventInfo.MotionInfo mMotionInfo;
    /**
     * 保存listener对象。
     */
    private Event.EventListener mListener;

    public MotionEventImpl(Context context) {
        LogUtil.i(TAG, "MotionEventImpl constructor.");
        this.mContext = context;
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        ThreadPoolUtil.submit(() -> {
            synchronized (MotionEventImpl.this) {
                // If destroy ran before this worker, no manager is created and no connection is
                // made.
                if (mIsDestroyed) {
                    return;
                }
                mMannager = new HnMSDPMovementManager(mContext);
                mMannager.connectService(callback, mConnection);
            }
            try {
                // Returns on the first connection, or at once if destroy has already counted down.
                mCountDownLatchBinder.await();
            } catch (InterruptedException e) {
                // After an interrupt the worker still enters the second block, where the destroyed
                // check decides whether to continue.
                LogUtil.i(TAG, "the current thread is interrupted while"
                        + " waiting.");
            }
            synchronized (MotionEventImpl.this) {
                // Checked again because destroy may have run during the wait. The three calls
                // below must stay in this order: the support list must be filled before filtering,
                // and the configs must exist before enabling.
                if (mIsDestroyed) {
                    return;
                }
                getSupportedMovements();
                checkMovements();
                enableMovementEvent();
            }
        });
        // Logged right after submitting, before the worker has connected.
        LogUtil.i(TAG, "connectService down.");
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "motionState, query.");
        ThreadPoolUtil.submit(this::queryMotionState);
    }

    @Override
    public Event.EventListener getListener() {
        return mListener;
    }

    @Override
    public void setListener(Event.EventListener listener) {
        mListener = listener;
    }

    @Override
    public EventManager.EventType getEventType() {
        return EVENT_TYPE;
    }

    private void queryMotionState() {
        // The manager exists only after start's worker has created it; until then a query reports
        // nothing.
        if (mMannager == null) {
            LogUtil.w(TAG, "getCurrentMovement: mMannager is null.");
            return;
        }
        HnMSDPMovementChangeEvent event =
                mMannager.getCurrentMovement(0);
        EventInfo.MotionInfo motionInfo = new EventInfo.MotionInfo();
        motionInfo.mMsdpMovementChangeEvent = event;
        motionInfo.mUpdateTimeInMs = System.currentTimeMillis();
        mMotionInfo = motionInfo;
        reportEvent();
    }

    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }
        mListener.onEvent(mMotionInfo);
    }

    private void getSupportedMovements() {
        LogUtil.i(TAG, "getSupportedMovements.");
        String[] movements =
                mMannager.getSupportedMovements(0);
        // Appends the manager's array to mSupportActivityList.
        Collections.addAll(mSupportActivityList, movements);
    }

    private void enableMovementEvent() {
        LogUtil.i(TAG, "enableMovementEvent.");
        mMannager.enableMovementEvents(mConfigList);
    }

    private void checkMovements() {
        List<String> movements = new ArrayList<>();
        // Only the running movement is requested, and it is enabled only if the support list
        // contains it; otherwise it is logged and skipped.
        movements.add("android.activity_recognition.running");
        for (String activity : movements) {
            if (mSupportActivityList.indexOf(activity)
                    == INVAILD_INDEX) {
                LogUtil.w(TAG, "UnSupport Movement: " + activity);
                continue;
            }
            mActivityList.add(activity);
            HnMSDPMovementConfig config = new HnMSDPMovementConfig(
                    0, activity, mQueryPeriodNs, null);
            mConfigList.add(config);
        }
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        synchronized (this) {
            mIsDestroyed = true;
            // Wakes a worker still waiting for the connection; it then sees mIsDestroyed and
            // returns without enabling anything.
            mCountDownLatchBinder.countDown();
            disableMovementEvent();
            disconnectService();
        }
    }

    private void disableMovementEvent() {
        LogUtil.i(TAG, "disableMovementEvent.");
        if (mMannager != null) {
            // If the worker never reached enableMovementEvent, mActivityList is empty.
            mMannager.disableMovementEvents(mActivityList);
        }
    }

    private void disconnectService() {
        LogUtil.i(TAG, "disconnectService.");
        if (mMannager != null) {
            mMannager.disConnectService();
        }
    }
}
