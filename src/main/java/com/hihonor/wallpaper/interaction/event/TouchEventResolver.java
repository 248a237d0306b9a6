/*
 * Turns raw wallpaper tap actions into TouchEvent objects and passes them to the listener that the
 * manager sets. Screen coordinates are scaled to fractions of the screen size, and taps closer
 * together than the configured response interval are dropped. Each accepted tap refills the
 * hold-time queue from its backup. Delayed long-press events are scheduled on a UI-looper handler
 * for the smallest remaining hold time, unless a newer touch event was flagged first.
 */
package com.hihonor.wallpaper.interaction.event;

import android.graphics.PointF;
import android.os.Handler;

import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TouchEventResolver implements EventResolver {
    private static final String TAG = "TouchEventResolver";

    /**
     * TOUCH_EVENT_RESOLVER
     */
    private static final String TOUCH_EVENT_RESOLVER = "TouchEventResolver";

    /**
     * Sorted ascending, so first() is always the shortest pending hold time. Entries are consumed
     * as long-press events fire.
     */
    private final TreeSet<Integer> mHoldTimes = new TreeSet<>();

    /**
     * Full set of configured hold times, used to refill mHoldTimes after each accepted tap or
     * reset.
     */
    private final TreeSet<Integer> mHoldTimesBackup = new TreeSet<>();

    private volatile boolean mHasNewTpEventHappenedAfterDown;

    private Runnable mContinuousPressEventRunnable;

    /**
     * Wall-clock time in milliseconds of the last tap, whether it was accepted or rejected.
     */
    private Long mLastTouchTime = 0L;

    /**
     * Stays 0 unless a response interval is given through addAttribute. With 0, no tap is
     * throttled.
     */
    private int mResponseIntervalMs = 0;

    /**
     * Bound to the UI looper, so delayed long-press runnables run on the main thread.
     */
    private final Handler mHandler = new Handler(GlobalContext.getUIHandler().getLooper());

    private int mScreenWidth;

    private int mScreenHeight;

    private Map<String, String> mAttribute;

    private Listener mListener;

    /**
     * constructor
     */
    public TouchEventResolver() {
        mScreenWidth = CommonUtils.getScreenWidth(GlobalContext.getContext());
        mScreenHeight = CommonUtils.getScreenHeight(GlobalContext.getContext());
    }

    /**
     * The listener is read into a local once, so the null check and the call use the same
     * reference.
     */
    public void onTouchEvent(InteractionEvent event) {
        Listener listener = mListener;
        if (listener == null) {
            LogUtil.w(TAG, "listener is null");
            return;
        }
        listener.onEvent(event);
    }

    /**
     * setListener
     *
     * @param listener Listener
     */
    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * getListener
     *
     * @return Listener
     */
    @Override
    public Listener getListener() {
        return mListener;
    }

    /**
     * Scales pixels to 0..1 fractions of the screen: x=540 on a width of 1080 gives 0.5. The float
     * cast avoids integer division to 0. Only the tap-down action produces an event, with value 1.
     */
    public void onTouchEvent(String action, int x, int y, long time) {
        PointF pointF = new PointF();
        pointF.x = (float) x / mScreenWidth;
        pointF.y = (float) y / mScreenHeight;
        switch (action) {
            case "android.wallpaper.tap.down":
                handleTouchEvent(pointF, 1);
                break;
            default:
                break;
        }
    }

    private void handleTouchEvent(PointF pointF, int value) {
        // With a 300 ms interval, a tap 200 ms after the last one is dropped. mLastTouchTime then
        // moves to that tap, so the next tap must be at least 300 ms after it.
        if (System.currentTimeMillis() - mLastTouchTime < mResponseIntervalMs) {
            LogUtil.i(TAG,
                    "too close to last touch, interval:"
                            + (System.currentTimeMillis() - mLastTouchTime));
            mLastTouchTime = System.currentTimeMillis();
            return;
        }
        TouchEvent touchEvent = new TouchEvent();
        touchEvent.setHappenedPoint(pointF);
        touchEvent.setValue(value);
        touchEvent.setHappenedDuration(0);
        onTouchEvent(touchEvent);
        // Refilling after each accepted tap makes every configured hold time available again for
        // the new press.
        mHoldTimes.clear();
        mHoldTimes.addAll(mHoldTimesBackup);
        mLastTouchTime = System.currentTimeMillis();
    }

    /**
     * Schedules only the shortest pending hold time. A 0 entry is removed without scheduling
     * anything, so the next call moves on to the following value.
     */
    private void handleContinuousPressEvent(PointF pointF) {
        if (mHoldTimes.isEmpty()) {
            LogUtil.i(TAG, "mHoldTimes empty");
            return;
        }
        Integer first = mHoldTimes.first();
        if (first == 0) {
            LogUtil.i(TAG, "firstElement is 0");
            mHoldTimes.remove(first);
            return;
        }
        LogUtil.i(TAG, "mHoldTimes firstElement: " + first);
        if (mContinuousPressEventRunnable == null) {
            // The runnable is built once and keeps the first value and point from that call. Later
            // calls re-post the same runnable with their own delay.
            mContinuousPressEventRunnable = () -> {
                if (mHasNewTpEventHappenedAfterDown) {
                    LogUtil.i(TAG, "mHasNewTpEventHappenedAfterDown");
                    return;
                }
                // Removing the hold time that fired stops the next scheduling from picking the
                // same delay again.
                if (!mHoldTimes.isEmpty()) {
                    mHoldTimes.remove(first);
                }
                TouchEvent tpEvent = new TouchEvent();
                tpEvent.setHappenedPoint(pointF);
                tpEvent.setHappenedDuration(first);
                onTouchEvent(tpEvent);
            };
        }
        mHandler.postDelayed(mContinuousPressEventRunnable, first);
    }

    /**
     * The flag is set before the callbacks are removed. A runnable that still runs sees the flag
     * and returns without emitting an event.
     */
    private void cancelContinuousPressEventRunnable() {
        mHasNewTpEventHappenedAfterDown = true;
        mHandler.removeCallbacks(mContinuousPressEventRunnable);
    }

    @Override
    public void addHoldTime(Set<Integer> holdTimes) {
        LogUtil.i(TAG, "addHoldTime:" + holdTimes);
        mHoldTimes.addAll(holdTimes);
        mHoldTimesBackup.addAll(holdTimes);
    }

    @Override
    public void resetHoldTime() {
        mHoldTimes.addAll(mHoldTimesBackup);
        LogUtil.i(TAG,
                "resetHoldTime mHoldTimesBackup:" + mHoldTimesBackup + " mHoldTimes:" + mHoldTimes);
    }

    @Override
    public void onSurfaceChanged() {
        mScreenWidth = CommonUtils.getScreenWidth(GlobalContext.getContext());
        mScreenHeight = CommonUtils.getScreenHeight(GlobalContext.getContext());
    }

    @Override
    public void addAttribute(Map<String, String> attribute) {
        if (attribute == null) {
            LogUtil.e(TAG, "addAttribute map null");
            return;
        }

        mAttribute = attribute;
        // The value must parse as an integer; a non-numeric string makes Integer.parseInt throw
        // NumberFormatException. Without the key, the current interval is kept.
        if (attribute.containsKey(InteractionEvent.RESPONSE_INTERVAL_MS)) {
            mResponseIntervalMs = Integer.parseInt(attribute
                    .get(InteractionEvent.RESPONSE_INTERVAL_MS));
            LogUtil.i(TAG, "addAttribute RESPONSE_INTERVAL_MS:" + mResponseIntervalMs);
        }
    }

    @Override
    public Map<String, String> getAttribute() {
        return mAttribute;
    }

    @Override
    public String getEventResolverName() {
        return TOUCH_EVENT_RESOLVER;
    }
}
