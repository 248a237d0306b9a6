/*
 * Plays an interactive lock-screen video wallpaper by mapping events to frame ranges of one
 * decoded video. Resolver events (camera, touch, idle) arrive through mListener, and lock-screen
 * events (setup, sleep, keyguard gone, reapply) arrive through handlerKeyguardEvent. Each handler
 * runs getItemToPlay to build the matched item queue, then addItem2Queue to fill the bounded pool
 * mItemQueue, then playVideoItem to seek and play the next range. Decoder callbacks time each
 * frame, and releaseOnSucceed marks finished parts, refills the pool and either plays on or stops.
 * mCurrentPlayedItem, mCurrentEvent, mLastEvent and mEventChangeFrameIndex are shared by all these
 * paths, and handleSetup must register the resolvers before any interaction event can arrive.
 */
package com.hihonor.wallpaper.interaction;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.FixedCapacityQueue;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.base.LoopQueue;
import com.hihonor.wallpaper.interaction.event.AoCameraEvent;
import com.hihonor.wallpaper.interaction.event.AoCameraEventResolver;
import com.hihonor.wallpaper.interaction.event.EventResolver;
import com.hihonor.wallpaper.interaction.event.EventResolverManager;
import com.hihonor.wallpaper.interaction.event.IdleEvent;
import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.interaction.event.SetupEvent;
import com.hihonor.wallpaper.interaction.event.TouchEvent;
import com.hihonor.wallpaper.interaction.event.TouchEventResolver;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.media.VideoItem;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The frame period, post counter, first-frame flag, pause flag and total frame count (perFrameNs,
 * seekTimesCount, isFirstFrameIndex, isOnPause, totalFrameCount) are inherited fields that this
 * class reads and changes without declaring them.
 */
public class InteractionWallpaperPlayer extends HnWallpaperPlayer implements IAnimationStateListener {
    /**
     * Attribute key read from the first setup or idle item; its string value is parsed as the
     * frame where that item's init part ends.
     */
    private static final String FRAME_INIT_END = "frame_init_end";
    private static final String TAG = "InteractionWallpaperPlayer";

    /**
     * Holds copies of the items matched for the latest event and backs mItemMatchedQueue, so
     * play-status flags change on the copies and not on the items the config returns.
     */
    private List<VideoItem> mItemMatched = Collections.synchronizedList(new ArrayList<>());
    private InteractionWallpaperConfig mConfig;
    private AoCameraEventResolver mAoResolver;
    private TouchEventResolver mTouchResolver;
    private EventResolverManager mManager;
    private InteractionWallpaperConfigParser mThemeParser;
    /**
     * Counts the frames rendered since the first frame of the current playback: it is set to 1 on
     * the first frame and then rises by one per frame. It multiplies perFrameNs when each frame's
     * render time is computed.
     */
    private int mRenderFrameCount = 0;
    /**
     * Created lazily by getItemToPlay and set to null by stopPlay; addItem2Queue does nothing
     * while it is null or empty.
     */
    private LoopQueue<VideoItem> mItemMatchedQueue;
    /**
     * A copy of the item polled from mItemQueue. Null means nothing is in progress; its part flags
     * are set by setPlayedStatus.
     */
    private VideoItem mCurrentPlayedItem;
    /**
     * The event whose item is playing. playVideoItem sets it only for a non-null event, and it is
     * cleared when the item finishes or nothing is left to play.
     */
    private InteractionEvent mCurrentEvent;
    /**
     * The frame at which a different event arrived while a part was unfinished, or -1 for none.
     * While it is non-negative, loop items jump to their exit part and getCurFramePlayTimeNs may
     * compress the remaining frames.
     */
    private int mEventChangeFrameIndex = -1;
    private VideoItem mLastPlayedItem;
    /**
     * The last played item whose config index is above 0; adjustOrder uses it to avoid replaying
     * the same tag.
     */
    private VideoItem mLastInteractionItem;
    /**
     * Bounded pool of items waiting to play. Its capacity is the configured clip pool capacity,
     * raised to at least 1.
     */
    private FixedCapacityQueue<VideoItem> mItemQueue;
    /**
     * Render time of the first frame of a playback, set to the current time plus one frame period;
     * later frame times are offsets from it.
     */
    private long mStartReleaseTimeNs = 0L;
    private Surface mSurface;
    private int mWallpaperUiMode;
    private boolean mIsKeyguardGone = false;
    private boolean mIsGoingToSleep = false;
    private boolean mIsSetup = false;
    /**
     * Set after getItemToPlay fires a fallback idle event. The outer onEvent then keeps the idle
     * event as mLastEvent instead of overwriting it with the event that matched nothing.
     */
    private boolean mIdleTriggered = false;
    /**
     * Init-end frame of the first setup item; the player parks on it after a surface change or a
     * reapply.
     */
    private int mBreathingAnimationLastFrame;
    /**
     * The last event that was accepted. It is compared against for sameness, priority and
     * interruptibility.
     */
    private InteractionEvent mLastEvent;
    private String mCurrentThemeTitle;
    /**
     * When this equals exactly FLAG_LOCK or exactly FLAG_SYSTEM, initEventResolver registers no
     * resolvers. A value of 0, or both flags combined (3), lets registration proceed.
     */
    private int mWallPaperFlags = 0;
    private boolean mIsShown = false;
    /**
     * Set when standby ends; the next handleSetup clears it and skips playing the setup clip.
     */
    private boolean mIsFirstExitStandBy = false;
    private boolean mIsFullScreenAod;

    /**
     * Parses the config and builds the resolver manager; the surface and UI mode are picked up
     * later in onSurfaceCreated.
     */
    public InteractionWallpaperPlayer() {
        initInteractorPlayer();
    }

    /**
     * Of the arguments only config is assigned here; surface, listener and the modes are not
     * stored by this constructor.
     */
    public InteractionWallpaperPlayer(Surface surface,
            InteractionWallpaperConfig config,
            IAnimationStateListener listener,
            int wallpaperUiMode, boolean isSupportDarkMode) {
        mConfig = config;
        initInteractorPlayer();
    }

    /**
     * initEventResolver reads this only during handleSetup, so flags set after setup take effect
     * at the next setup. Reapply and init reset it to 0.
     */
    public synchronized void setWallpaperFlags(int flags) {
        LogUtil.i(TAG, "setWallpaperFlags:" + flags);
        mWallPaperFlags = flags;
    }

    @Override
    public void onUiModeChanged(int uiType) {
        LogUtil.i(TAG, "onUiModeChanged: " + uiType);
        mWallpaperUiMode = uiType;
    }

    public void onAodModeChanged(boolean isAodMode) {
        LogUtil.i(TAG, "onAodModeChanged: " + isAodMode);
        // This value is passed to every big-data report made from setup, sleep and keyguard-gone
        // handling.
        mIsFullScreenAod = isAodMode;
    }

    @Override
    public void onAnimationFailed(String failType) {
        // Forwards the failure type to the failure report under the wallpaper's report name.
        BigDataReporter.reportOnCommandFailed("InteractionWallpaper", failType);
    }

    @Override
    public void onMediaReadyPrepare() {
        IAnimationStateListener.super.onMediaReadyPrepare();

    }

    @Override
    public void onMediaRelease() {
        IAnimationStateListener.super.onMediaRelease();

    }

    @Override
    public synchronized void driveToNextAnimation() {
        // Posts a play step only while the inherited counter is at most 2, and each post raises
        // the counter. Repeated calls therefore stop posting once it passes 2, until
        // renderOutputBuffer lowers it again.
        if (seekTimesCount <= 2) {
            LogUtil.i(TAG, "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0);
            seekTimesCount++;
        }
    }

    @Override
    public void handleCurrentFrameIndex() {
        // Moves the current frame one step toward the target, in the direction isNeedReversedPlay
        // gives. For example, current 10 and target 15 going forward becomes 11; at the target
        // nothing changes.
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();
        boolean isReverse = isNeedReversedPlay();
        if (currentFrame == targetFrame) {
            LogUtil.i(TAG, "currentFrame == targetFrame " + targetFrame);
            return;
        }

        if (isReverse) {
            currentFrame--;
            setCurrentFrame(currentFrame);
        } else {
            currentFrame++;
            setCurrentFrame(currentFrame);
        }
    }

    @Override
    public synchronized void updatePresentationTime(boolean firstFrameSeek) {
        // Seeks by presentation time on the first frame or when the current frame has reached the
        // target; every other frame just advances.
        if (firstFrameSeek) {
            seekToFrameByPresentationTime();
        } else {
            if (getCurrentFrame() == getTargetFrame()) {
                seekToFrameByPresentationTime();
            } else {
                advance();
            }
        }
    }

    @Override
    public synchronized void releaseOutputBuffer(MediaCodec mediaCodec, int bufferIndex) {
        // The first frame sets the timing baseline one frame period ahead and resets the frame
        // count to 1. Later frames get their time from getCurFramePlayTimeNs, and delTime is how
        // far in the future that is, logged in milliseconds. With a 40 ms period, the first frame
        // renders at start+40 ms, and frame count 1 gives the next at start+80 ms.
        if (isFirstFrameIndex) {
            LogUtil.i(TAG, "releaseOutputBuffer isFirstFrameIndex, current time: " + System
                    .nanoTime());
            isFirstFrameIndex = false;
            mRenderFrameCount = 1;
            mStartReleaseTimeNs = System.nanoTime() + perFrameNs;
            renderOutputBuffer(mediaCodec, bufferIndex, mStartReleaseTimeNs, 0);
        } else {
            long exceptTimeNs = getCurFramePlayTimeNs();
            long delTime = exceptTimeNs - System.nanoTime();
            LogUtil.i(TAG, mRenderFrameCount + ", diff = " + delTime / 1000000);
            renderOutputBuffer(mediaCodec, bufferIndex, exceptTimeNs, delTime);
            mRenderFrameCount++;
        }
    }

    @Override
    public synchronized void releaseOnSucceed() {
        // Runs when a playback range has finished. The target frame is marked as a part end before
        // anything else, so allPartPlayed below sees the finished part.
        LogUtil.i(TAG, "releaseOnSucceed");
        setPlayedStatus(getTargetFrame());
        // After a touch clip ends, a value-0 TouchEvent is sent to the touch resolver;
        // isEventInterruptible treats value 0 as never interruptible.
        if (mCurrentEvent instanceof TouchEvent) {
            TouchEvent event = new TouchEvent();
            event.setValue(0);
            mTouchResolver.onTouchEvent(event);
        }
        InteractionEvent triggerEvent = null;
        // An unfinished item keeps triggerEvent null, so playVideoItem continues it with its next
        // part and leaves mCurrentEvent unchanged. A finished item refills the pool without
        // clearing it, using mLastEvent, and then resets the per-item state.
        if (mCurrentPlayedItem != null
                && !mCurrentPlayedItem.allPartPlayed()) {
            LogUtil.i(TAG, "releaseOnSucceed not allPartPlayed:"
                    + mCurrentPlayedItem);
        } else {
            LogUtil.i(TAG, "releaseOnSucceed allPartPlayed:"
                    + mCurrentPlayedItem);
            triggerEvent = mLastEvent;
            addItem2Queue(false, triggerEvent);
            mEventChangeFrameIndex = -1;
            mCurrentPlayedItem = null;
            mCurrentEvent = null;
        }
        // After keyguard gone or going to sleep, playback may end here; otherwise the next part or
        // the next pooled item plays.
        if (needStop()) {
            LogUtil.i(TAG, "keyguardGone stop play");
            stopPlay(-1);
            super.releaseOnSucceed();
        } else {
            playVideoItem(triggerEvent);
        }
    }

    /**
     * True only for camera and touch events; null gives false.
     */
    private boolean isInteractionEvent(InteractionEvent event) {
        if (event == null) {
            LogUtil.w(TAG, "isInteractionEvent event is null");
            return false;
        }
        return event instanceof AoCameraEvent
                || event instanceof TouchEvent;
    }

    /**
     * Null events and events with value 0 never interrupt. Config versions below 3 allow only
     * camera and touch events; version 3 and above also allow setup and idle events.
     */
    private boolean isEventInterruptible(InteractionEvent event) {
        if (event == null) {
            LogUtil.w(TAG, "isEventInterruptible event is null");
            return false;
        }
        if (event.getValue() == 0) {
            LogUtil.w(TAG, "isEventInterruptible event value is 0");
            return false;
        }
        if (mConfig.getVersion() < 3) {
            return isInteractionEvent(event);
        }
        return event instanceof AoCameraEvent
                || event instanceof TouchEvent
                || event instanceof SetupEvent
                || event instanceof IdleEvent;
    }

    /**
     * Stopping applies only after keyguard gone or going to sleep. It happens when the pool is
     * empty, or when the current frame rests on the last frame of the setup or idle breathing
     * clip. For example, with keyguard gone and a setup init end of 60, reaching frame 60 stops
     * playback even if items remain.
     */
    private boolean needStop() {
        if (mIsKeyguardGone || mIsGoingToSleep) {
            if (mItemQueue == null || mItemQueue.isEmpty()) {
                LogUtil.i(TAG, "isKeyguardGone and no item to play, stop");
                return true;
            }
        }
        int breathLastFrame = getBreathingAnimationLastFrame();
        int shortLastFrame = getShortBreathingAnimationLastFrame();
        int currentFrame = getCurrentFrame();
        if ((mIsKeyguardGone || mIsGoingToSleep)
                && (breathLastFrame == currentFrame || shortLastFrame == currentFrame)) {
            LogUtil.i(TAG, "needStop current item, index:" + breathLastFrame);
            return true;
        }
        return false;
    }

    /**
     * Compares the frame with the item's init, loop and exit end frames and marks each part that
     * ends there. Reaching the loop end of an INIT_LOOP type also marks init, because those types
     * play init through loop as one range. Reaching the exit end of a LOOP_EXIT type also marks
     * loop. A false return tells callers the frame is mid-part, which is the point an interruption
     * is judged.
     */
    private boolean setPlayedStatus(int triggerFrameIndex) {
        if (mCurrentPlayedItem == null) {
            return false;
        }
        LogUtil.i(TAG, "setPlayedStatus index:" + triggerFrameIndex + " of "
                + mCurrentPlayedItem);
        VideoItem.ContinuousType type = mCurrentPlayedItem.getContinuousType();
        int initEnd = mCurrentPlayedItem.getInitEnd();
        int loopEnd = mCurrentPlayedItem.getLoopEnd();
        int exitEnd = mCurrentPlayedItem.getExitEnd();
        boolean result = false;
        // Example: with initEnd 30, loopEnd 90 and type INIT_LOOP, frame 90 marks both loop and
        // init and returns true, while frame 50 marks nothing and returns false.
        if (initEnd == triggerFrameIndex) {
            mCurrentPlayedItem.setInitPartPlayed();
            result = true;
        }
        if (loopEnd == triggerFrameIndex) {
            mCurrentPlayedItem.setLoopPartPlayed();
            if (type == VideoItem.ContinuousType.INIT_LOOP
                    || type == VideoItem.ContinuousType.INIT_LOOP_EXIT) {
                mCurrentPlayedItem.setInitPartPlayed();
            }
            result = true;
        }
        if (exitEnd == triggerFrameIndex) {
            mCurrentPlayedItem.setExitPartPlayed();
            result = true;
            if (type == VideoItem.ContinuousType.LOOP_EXIT
                    || type == VideoItem.ContinuousType.INIT_LOOP_EXIT) {
                mCurrentPlayedItem.setLoopPartPlayed();
            }
        }
        return result;
    }

    public synchronized void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated: ");
        // Does nothing if the config failed to parse, so no player is initialised. Otherwise it
        // passes this object as the animation listener.
        if (mConfig == null) {
            LogUtil.e(TAG, "onSurfaceCreated: config is null");
            return;
        }
        mSurface = holder.getSurface();
        // 在onSurfaceCreated能获取到当前的ui模式，初始化player
        mWallpaperUiMode = CommonUtils.getWallPaperUiMode();
        mIsFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
        initPlayer(mSurface, mConfig.isSupportDarkMode(), this,
                mWallpaperUiMode);
    }

    public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Camera and touch resolvers are notified first. A landscape change after the first
        // showing is ignored, but the very first change always parks on the breathing last frame,
        // even in landscape.
        LogUtil.i(TAG,
                "onSurfaceChanged: width:" + width + " height:" + height + " mIsShown:" + mIsShown);
        if (mConfig == null) {
            LogUtil.e(TAG, "onSurfaceChanged: config is null");
            return;
        }
        if (mAoResolver != null) {
            mAoResolver.onSurfaceChanged();
        }
        if (mTouchResolver != null) {
            mTouchResolver.onSurfaceChanged();
        }
        if (width > height && mIsShown) {
            LogUtil.i(TAG, "onSurfaceChanged: landscape, return");
            return;
        }
        seekToTargetFrame(mBreathingAnimationLastFrame);
        mIsShown = true;
    }

    private void renderOutputBuffer(MediaCodec mediaCodec, int bufferIndex, long time, long delay) {
        // The counter is lowered around posting and raised again afterwards. When paused it
        // returns early, leaving the counter one lower and posting nothing. Below 2 the next step
        // posts with no delay; otherwise the delay is converted from ns to ms, so 20,000,000 ns
        // waits 20 ms.
        releaseOutputBuffer(mediaCodec, bufferIndex, time);
        seekTimesCount--;
        if (isOnPause) {
            LogUtil.i(TAG, "renderOutputBuffer stop");
            return;
        }
        if (seekTimesCount < 2) {
            postPlayAnimationRunnable(0);
        } else {
            postPlayAnimationRunnable(delay / 1000000);
        }
        seekTimesCount++;
    }

    @Override
    public void onAnimationEnd() {

    }

    public EventResolver getResolverByName(String name) {
        // Looks up a resolver registered with the manager by its name.
        return mManager.getResolverByName(name);
    }

    private synchronized void initInteractorPlayer() {
        // If parsing yields null, mItemQueue and the breathing frame stay unset, and the public
        // entry points return early on the null config. A clip pool capacity of 0 still gives a
        // pool of 1.
        mManager = new EventResolverManager();
        mThemeParser = new InteractionWallpaperConfigParser();
        mConfig = mThemeParser.parseConfig();
        if (mConfig == null) {
            LogUtil.e(TAG, "initInteractorPlayer config null");
            return;
        }
        mBreathingAnimationLastFrame = getBreathingAnimationLastFrame();
        mCurrentThemeTitle = mConfig.getCurrentThemeTitle();
        mItemQueue = new FixedCapacityQueue<>(Math.max(mConfig.getClipPoolCapacity(), 1));
        mWallPaperFlags = 0;
    }

    /**
     * Receives events from the registered resolvers; it runs on whatever thread the manager calls
     * it from, and it is not synchronized itself.
     */
    EventResolverManager.Listener mListener = new EventResolverManager.Listener() {
        @Override
        public void onEvent(InteractionEvent event) {
            // Filters each event before handling it. A camera or touch event whose priority number
            // exceeds that of a last camera or touch event only gets its hold time reset and is
            // dropped. An event equal to mLastEvent is dropped. A changed event arriving mid-part
            // records the frame in mEventChangeFrameIndex.
            LogUtil.i(TAG, "onEvent event: " + event);
            if (mConfig == null) {
                LogUtil.i(TAG, "onEvent: config is null");
                return;
            }
            // 当前响应事件的优先级数值小于新事件时，重置新事件的保持时间
            if (mCurrentEvent != null && mCurrentEvent.getPriority() < event.getPriority()) {
                LogUtil.i(TAG, "high priority event responding:" + mCurrentEvent);
                mManager.resetResolverHoldTime(event);
            }
            if (isInteractionEvent(event) && isInteractionEvent(mLastEvent)
                    && mLastEvent.getPriority() < event.getPriority()) {
                LogUtil.i(TAG, "last triggered event high priority, last:" + mLastEvent.getEventName()
                        + " current:" + event.getEventName());
                mManager.resetResolverHoldTime(event);
                return;
            }
            // checkEventChange returning false against mLastEvent means the same event repeated,
            // so nothing is replayed.
            boolean isSameEvent = !event.checkEventChange(mLastEvent);
            if (isSameEvent) {
                LogUtil.i(TAG, "onEvent: same event, return");
                return;
            }
            // checkEventChanged is false while there is no last event, so the first event never
            // records a change frame.
            if (checkEventChanged(event)) {
                LogUtil.i(TAG, "event change, " + mCurrentEvent + " to:" + event);
                //事件转场，更新mEventChangeFrameIndex
                if (mCurrentPlayedItem != null) {
                    boolean isChanged = setPlayedStatus(getCurrentFrame());
                    if (!isChanged) {
                        mEventChangeFrameIndex = getCurrentFrame();
                        LogUtil.i(TAG, "mEventChangeFrameIndex set: " + mEventChangeFrameIndex);
                    }
                }
            }
            handleEvent(event);
            // When handleEvent fired an idle fallback, the nested call already stored the idle
            // event as mLastEvent; only the flag is cleared here.
            if (mIdleTriggered) {
                mIdleTriggered = false;
            } else {
                mLastEvent = event;
            }
        }

        @Override
        public void onResult(String result) {
            LogUtil.i(TAG, "onResult result : %s", result);
        }
    };

    /**
     * After keyguard gone, events are ignored unless the screen is back to locked and interactive.
     * Names other than the three handled here are only logged.
     */
    private void handleEvent(InteractionEvent event) {
        if (mIsKeyguardGone && !isInLockScreen()) {
            LogUtil.i(TAG, "handleEvent, keyguard gone, return!");
            return;
        }
        String eventName = event.getEventName();
        switch (eventName) {
            case "AO_CAMERA":
                handleAOEvent(event);
                break;
            case "TOUCH":
                handleTouchEvent(event);
                break;
            case "_IDLE":
                handleIdle(event);
                break;
            default:
                LogUtil.w(TAG, "handleEvent unknown event: " + eventName);
                break;
        }
    }

    /**
     * Lock-screen path: it applies the same hold-time reset and change-frame marking as mListener,
     * but with no same-event filter. Every event, known or not, becomes mLastEvent and clears
     * mIdleTriggered.
     */
    public synchronized void handlerKeyguardEvent(InteractionEvent event) {
        LogUtil.i(TAG, "handlerKeyguardEvent event: " + event);
        if (mConfig == null) {
            LogUtil.e(TAG, "handlerKeyguardEvent config null");
            return;
        }
        // 当前响应事件的优先级数值小于新事件时，重置新事件的保持时间
        if (mCurrentEvent != null && mCurrentEvent.getPriority() < event.getPriority()) {
            LogUtil.i(TAG, "handlerKeyguardEvent high priority event responding:"
                    + mCurrentEvent);
            mManager.resetResolverHoldTime(event);
        }
        if (checkEventChanged(event)) {
            LogUtil.i(TAG, "handlerKeyguardEvent event change, " + mCurrentEvent
                    + " to:" + event);
            if (mCurrentPlayedItem != null) {
                //事件转场，更新mEventChangeFrameIndex
                boolean isChanged = setPlayedStatus(getCurrentFrame());
                if (!isChanged) {
                    mEventChangeFrameIndex = getCurrentFrame();
                    LogUtil.i(TAG,
                            "handlerKeyguardEvent mEventChangeFrameIndex set: "
                                    + mEventChangeFrameIndex);

                }
            }
        }
        // _REAPPLY ignores the event object and rebuilds the config and video instead.
        String eventName = event.getEventName();
        LogUtil.i(TAG, "handlerKeyguardEvent: %s", eventName);
        switch (eventName) {
            case "_SETUP":
                handleSetup(event);
                break;
            case "_GOING_TO_SLEEP":
                handleGoingToSleep(event);
                break;
            case "_KEYGUARD_GONE":
                handleKeyguardGone(event);
                break;
            case "_REAPPLY":
                handleReApply();
                break;
            default:
                break;
        }
        mIdleTriggered = false;
        mLastEvent = event;
    }

    private void handleIdle(InteractionEvent event) {
        // A non-IdleEvent is only logged and still handled.
        LogUtil.i(TAG, "handleIdle " + event);

        if (!(event instanceof IdleEvent)) {
            LogUtil.w(TAG, "handleIdle event is not IdleEvent:" + event.getEventName());
        }
        // Plays only when the happened duration, cast to int, is one of the configured idle hold
        // times. For example, hold times {5, 10} with a duration of 5 play, and 7 is only logged.
        Set<Integer> holdTime = InteractionWallpaperConfig.getHoldTimeOfEvent("_IDLE");
        LogUtil.i(TAG, "handleIdle holdTime:" + holdTime);
        long duration = event.getHappenedDuration();
        if (holdTime != null && holdTime.contains((int) duration)) {
            getItemToPlay(event);
            addItem2Queue(true, event);
            playVideoItem(event);
        } else {
            LogUtil.i(TAG, "handleIdle holdTime not contains:" + duration);
        }
    }

    private void handleSetup(InteractionEvent event) {
        // Leaving sleep is recorded first, so needStop no longer treats the player as going to
        // sleep.
        LogUtil.i(TAG, "handleSetup, version:" + mConfig.getVersion());
        mIsGoingToSleep = false;
        LogUtil.i(TAG, "handleSetup isInLockScreen:" + isInLockScreen());
        // Setup runs once per wake: keyguard gone and going to sleep clear mIsSetup, so the next
        // setup registers the resolvers again.
        if (mIsKeyguardGone && !isInLockScreen()) {
            LogUtil.i(TAG, "already keyguardGone, return");
            return;
        }
        if (mIsSetup) {
            LogUtil.i(TAG, "already setup, return");
            return;
        }
        mIsSetup = true;
        mIsKeyguardGone = false;
        // Resolvers are registered before the setup clip is chosen, so interaction events can
        // start while it plays.
        initEventResolver();
        LogUtil.i(TAG, "handleSetup isFirstExitStandBy: " + mIsFirstExitStandBy);
        //出待机场景不需要播放出场动画
        if (mIsFirstExitStandBy) {
            mIsFirstExitStandBy = false;
        } else {
            getItemToPlay(event);
            addItem2Queue(true, event);
            playVideoItem(event);
        }
        // The report is sent even when the clip was skipped after standby.
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup",
                "InteractionWallpaper",
                mCurrentThemeTitle, mIsFullScreenAod);
    }

    private void handleKeyguardGone(InteractionEvent event) {
        // Repeated keyguard-gone events are ignored until setup or sleep clears the flag.
        LogUtil.i(TAG, "handleKeyguardGone");
        if (mIsKeyguardGone) {
            LogUtil.i(TAG, "already keyguardGone, return");
            return;
        }
        mIsKeyguardGone = true;
        mIsGoingToSleep = false;
        mIsSetup = false;
        // The keyguard-gone clip is queued and played first, and the resolvers are unregistered
        // after that. needStop then ends playback once the pool empties or a breathing last frame
        // is reached.
        getItemToPlay(event);
        addItem2Queue(true, event);
        playVideoItem(event);
        if (mManager != null) {
            mManager.unregisterAllEvent();
        }
        InteractionEventsBigDataResult.reportInteractionEventsResult(
                "android.wallpaper.keyguardgoingaway", mCurrentThemeTitle,
                mIsFullScreenAod);
    }

    private void handleGoingToSleep(InteractionEvent event) {
        LogUtil.i(TAG, "handleGoingToSleep");
        // Going to sleep clears both the keyguard-gone and setup flags, so the next setup runs in
        // full.
        mIsKeyguardGone = false;
        mIsSetup = false;
        mIsGoingToSleep = true;
        // With nothing playing, only the resolvers are unregistered; no sleep clip plays and no
        // report is sent.
        if (mCurrentPlayedItem == null) {
            LogUtil.i(TAG, "handleGoingToSleep, mCurrentPlayedItem is null");
            if (mManager != null) {
                mManager.unregisterAllEvent();
            }
            return;
        }
        getItemToPlay(event);
        addItem2Queue(true, event);
        playVideoItem(event);
        if (mManager != null) {
            mManager.unregisterAllEvent();
        }
        InteractionEventsBigDataResult.reportInteractionEventsResult(
                "android.wallpaper.goingtosleep", mCurrentThemeTitle, mIsFullScreenAod);
    }

    public synchronized void releasePlayer() {
        // Stops playback and clears the queues before the base player is destroyed; with no config
        // it does nothing.
        LogUtil.i(TAG, "releasePlayer");
        if (mConfig == null) {
            LogUtil.e(TAG, "releasePlayer mConfig is null");
            return;
        }
        stopPlay(-1);
        super.destroy();
    }

    private boolean isInLockScreen() {
        // True only when the keyguard is locked and the screen is interactive. A missing context
        // or service counts as false for that state.
        Context context = GlobalContext.getContext();
        if (context == null) {
            LogUtil.w(TAG, "context is null");
            return false;
        }
        boolean isKeyguardLocked = false;
        boolean isScreenOn = false;
        // 获得KeyguardManager对象
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(
                Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // 锁屏的状态
            isKeyguardLocked = keyguardManager.isKeyguardLocked();
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // 开屏的状态
            isScreenOn = pm.isInteractive();
        }

        return isKeyguardLocked && isScreenOn;
    }

    public synchronized void stopPlay(int seekToIndex) {
        // Seeks only when the index lies in [0, totalFrameCount), so -1 stops without moving. It
        // also clears the change frame, the current item, the pool and the matched queue, and
        // unregisters every resolver.
        LogUtil.i(TAG, "stopPlay, seekTo " + seekToIndex);
        if (mConfig == null) {
            LogUtil.e(TAG, "stopPlay mConfig is null");
            return;
        }
        stopAnimation();
        if (seekToIndex >= 0 && seekToIndex < totalFrameCount) {
            seekToTargetFrame(seekToIndex);
        }
        mEventChangeFrameIndex = -1;
        mCurrentPlayedItem = null;
        mItemQueue.clear();
        mItemMatchedQueue = null;
        mManager.unregisterAllEvent();
    }

    private void handleReApply() {
        // Re-parses the config and rebuilds the same state initInteractorPlayer builds, including
        // a new empty pool. It then reloads the video for the current UI mode and dark-mode
        // support and parks on the new breathing last frame. A null config leaves the previous
        // video loaded.
        LogUtil.i(TAG, "handleReApply");
        WallpaperConfigurationUtils.verifyWallpaperResources(10);
        mConfig = mThemeParser.parseConfig();
        if (mConfig == null) {
            LogUtil.e(TAG, "handleReApply config null");
            return;
        }
        mBreathingAnimationLastFrame = getBreathingAnimationLastFrame();
        mCurrentThemeTitle = mConfig.getCurrentThemeTitle();
        mItemQueue = new FixedCapacityQueue<>(Math.max(mConfig.getClipPoolCapacity(), 1));
        mWallPaperFlags = 0;
        String videoPath = WallpaperConfigurationUtils.getVideoPathFromThemesDir(mWallpaperUiMode,
                mConfig.isSupportDarkMode());
        reapplyWallpaper(videoPath, mWallpaperUiMode, true);
        seekToTargetFrame(mBreathingAnimationLastFrame);
    }

    private boolean checkEventChanged(InteractionEvent event) {
        // With no last event there is nothing to change from, so this returns false.
        if (mLastEvent == null) {
            LogUtil.w(TAG, "checkEventChanged: mLastEvent is null");
            return false;
        }
        return event.checkEventChange(mLastEvent);
    }

    private void handleAOEvent(InteractionEvent event) {
        // Events that are not AoCameraEvent are rejected before matching. Accepted ones clear the
        // pool, queue their clip, play it and are cached for the interaction report.
        LogUtil.i(TAG, "handleAOEvent:" + event);
        if (!(event instanceof AoCameraEvent)) {
            LogUtil.w(TAG, "event is not AOCameraEvent");
            return;
        }
        getItemToPlay(event);
        addItem2Queue(true, event);
        playVideoItem(event);
        InteractionEventsBigDataResult.addEventToCache(event);
    }

    private void handleTouchEvent(InteractionEvent event) {
        // Same flow as camera events, but with no type check on the event.
        LogUtil.i(TAG, "handleTouchEvent:" + event);
        getItemToPlay(event);
        addItem2Queue(true, event);
        playVideoItem(event);
        InteractionEventsBigDataResult.addEventToCache(event);
    }

    /**
     * Fills the pool's free slots from the matched queue. needClear is true for a new event, which
     * drops pending items, and false for a refill after a finished item. For example, capacity 3
     * with 1 pooled gives addNum 2.
     */
    private void addItem2Queue(boolean needClear, InteractionEvent event) {
        if (mItemQueue == null || mItemMatchedQueue == null || mItemMatchedQueue.isEmpty()) {
            LogUtil.w(TAG, "addItem2Queue mItemQueue or mItemMatchedQueue is null");
            return;
        }
        if (needClear) {
            mItemQueue.clear();
        }

        // Built from the shot and strategy that getItemToPlay wrote onto the event; a null event
        // gives null, which never equals CONTINUOUS-CONSECUTIVE.
        final String itemShotStrategyOfCurrentEvent;
        if (event != null) {
            itemShotStrategyOfCurrentEvent = event.getShot() + "-" + event.getStrategy();
        } else {
            itemShotStrategyOfCurrentEvent = null;
        }

        int addNum = mItemQueue.capacity() - mItemQueue.size();
        LogUtil.i(TAG, "addItem2Queue, addNum: " + addNum);
        // Each pass adds at most one item, and skipped passes add nothing, so fewer than addNum
        // items may be added.
        for (int i = 0; i < addNum; i++) {
            VideoItem item = mItemMatchedQueue.peek();
            if (item == null) {
                continue;
            }
            // A non-loop item that was already pooled is skipped, except under
            // CONTINUOUS-CONSECUTIVE, which may pool the same item again.
            if (item.isAdded2Pool()
                    && !item.isLoop()
                    && !TextUtils.equals("CONTINUOUS-CONSECUTIVE",
                    itemShotStrategyOfCurrentEvent)) {
                continue;
            }
            LogUtil.i(TAG, "addItem2Queue, addNum item: " + item);
            mItemQueue.add(mItemMatchedQueue.getFirstAndChange(v -> {
                v.setAdded2Pool(true);
                String eventName = event != null
                        ? event.getEventName()
                        : null; // 当前的
                String lastEventName =
                        mLastEvent != null ? mLastEvent.getEventName() : null; // mLastEvent
                LogUtil.i(TAG, "addItem2Queue, eventName:" + eventName + " lastEventName:"
                        + lastEventName + "mCurrentPlayedItem:" + mCurrentPlayedItem);
                // When the same event continues and the item has the current item's tag, its part
                // flags are copied over, so the parts already played are not played again.
                if (mCurrentPlayedItem != null
                        && eventName != null && TextUtils.equals(eventName, lastEventName)
                        && TextUtils.equals(mCurrentPlayedItem.getItemTag(), item.getItemTag())) {
                    v.setPlayStatus(mCurrentPlayedItem.getPlayStatus());
                }
            }));
        }
    }

    /**
     * Decides whether a new event may cut into an unfinished part. Idle events never may, and both
     * the new event and mLastEvent must pass isEventInterruptible.
     */
    private boolean isInterruptible(InteractionEvent event) {
        if (event == null) {
            LogUtil.w(TAG, "isInterruptible: event is null");
            return false;
        }
        // 如果当前准备播放的事件为空闲事件，不向下继续。
        if (event instanceof IdleEvent) {
            LogUtil.i(TAG, "isInterruptible: idle event cannot interrupt");
            return false;
        }
        if (!isEventInterruptible(event) || !isEventInterruptible(mLastEvent)) {
            LogUtil.w(TAG, "mLastEvent or event not interaction event, mLastEvent:" + mLastEvent
                    + " event:" + event);
            return false;
        }
        int lastEventPriority = mLastEvent.getPriority();
        int priority = event.getPriority();
        int nonPreemptiveDegree;

        // 如果版本号为1：只看事件的优先级，触摸事件可插入非触摸事件，其他情况，不允许打断；等于情况，允许打断
        if (mConfig.getVersion() == 1) {
            return lastEventPriority >= priority && event
                    instanceof TouchEvent;
        } else { // 其他版本：按上一事件的抢占类型判断
            // Example for type 1: with last priority 3, a new priority of 2 interrupts and 3 does
            // not. Under type 2, 3 also interrupts.
            nonPreemptiveDegree = mConfig.getInterruptionTypeByEvent(mLastEvent);
            switch (nonPreemptiveDegree) {
                case 0: // 不可抢占
                    return false;
                case 1: // 低优先级抢占
                    return lastEventPriority > priority; // 高优先级事件不可打断
                case 2: // 低优先级和同级别可抢占
                    return lastEventPriority >= priority; // 高优先级事件不可打断 同级别可打断
                default:
                    LogUtil.w(TAG, "unknown type:" + nonPreemptiveDegree);
                    return false;
            }
        }
    }

    private synchronized void playVideoItem(InteractionEvent event) {
        // 队列为空且当前条目已全部播放时，无可播放内容
        if (mItemQueue == null || mItemQueue.isEmpty()) {
            if (mCurrentPlayedItem != null && mCurrentPlayedItem.allPartPlayed()) {
                mCurrentEvent = null;
                LogUtil.w(TAG, "no video item to play, return");
                return;
            }
        }

        // An item sitting exactly on a part end is marked and simply continues. Mid-part, the new
        // event must be able to interrupt, or the call returns with the old item still playing.
        if (mCurrentPlayedItem != null) {
            boolean isChanged = setPlayedStatus(getCurrentFrame());
            if (!isChanged) {
                boolean isInterruptible = isInterruptible(event);
                if (!isInterruptible) {
                    LogUtil.i(TAG, "playVideoItem cannot interrupt, event:" + event);
                    return;
                } else {
                    LogUtil.i(TAG, "playVideoItem can interrupt");
                    mCurrentPlayedItem = null;
                }
            }
        }

        // A new item is copied out of the pool only when none is active or the current one is
        // finished. Otherwise the same item continues with its next part.
        if (mCurrentPlayedItem == null
                || mCurrentPlayedItem.allPartPlayed()) {
            LogUtil.i(TAG, "playVideoItem play new one");
            if (mItemQueue == null || mItemQueue.isEmpty()) {
                LogUtil.w(TAG, "no video item to play, return");
                return;
            }
            mCurrentPlayedItem = new VideoItem();
            mCurrentPlayedItem.copy(mItemQueue.pollFirst());
        } else {
            LogUtil.w(TAG, "mCurrentPlayedItem is not all played:" + mCurrentPlayedItem);
        }

        if (mCurrentPlayedItem == null) {
            LogUtil.i(TAG, "mCurrentPlayedItem is null");
            return;
        }

        // range[0] is the start frame and range[1] the end frame. A seek is made only if playback
        // is elsewhere, and an empty range (start equal to end) seeks without playing.
        int[] range = new int[2];
        if (mCurrentPlayedItem.isLoop()) {
            getLoopItemRange(range, event);
        } else {
            getShotItemRange(range, event);
        }

        if (getCurrentFrame() != range[0]) {
            seekToTargetFrame(range[0]);
        }
        if (range[0] != range[1]) {
            playAnimation(range[0], range[1]);
        }
        if (event != null) {
            mCurrentEvent = event;
        }

        LogUtil.i(TAG,
                "playVideoItem:" + mCurrentPlayedItem.getItemTag() + " form "
                        + range[0] + " to " + range[1]
                        + " of event:" + mCurrentEvent);
        mLastPlayedItem = mCurrentPlayedItem;
        // Only items at a config index above 0 count as interaction items for adjustOrder.
        if (mConfig.getIndexOfItem(mLastPlayedItem) > 0) {
            mLastInteractionItem = mCurrentPlayedItem;
        }
    }


    private void getLoopItemRange(int[] range, InteractionEvent event) {
        LogUtil.i(TAG, "getLoopItemRange:" + mCurrentPlayedItem);
        String itemShotStrategyOfCurrentEvent = null;
        if (event != null) {
            itemShotStrategyOfCurrentEvent = event.getShot() + "-" + event.getStrategy();
        }
        // A recorded change frame sends a loop item straight to its exit part. The frame stays
        // recorded until the item finishes in releaseOnSucceed or stopPlay runs.
        if (mEventChangeFrameIndex >= 0) {
            range[0] = mCurrentPlayedItem.getExitBegin();
            range[1] = mCurrentPlayedItem.getExitEnd();
            LogUtil.i(TAG,
                    "getLoopItemRange other event comes, return:" + Arrays.toString(range));
            return;
        }
        // Example: with init 0–30, loop 31–90, exit 91–120 and type INIT_LOOP, the first pass
        // plays 0–90. Later passes repeat 31–90, or jump to 91–120 under CONTINUOUS-CONSECUTIVE.
        boolean initPartPlayed = mCurrentPlayedItem.initPartPlayed();
        if (initPartPlayed
                && TextUtils.equals("CONTINUOUS-CONSECUTIVE",
                itemShotStrategyOfCurrentEvent)) {
            //初始段已经播放过时，直接播放结束段
            range[0] = mCurrentPlayedItem.getExitBegin();
            range[1] = mCurrentPlayedItem.getExitEnd();
        }else if (initPartPlayed) {
            range[0] = mCurrentPlayedItem.getLoopBegin();
            range[1] = mCurrentPlayedItem.getLoopEnd();
        } else {
            VideoItem.ContinuousType type = mCurrentPlayedItem.getContinuousType();
            if (type == VideoItem.ContinuousType.INIT_LOOP
                    || type == VideoItem.ContinuousType.INIT_LOOP_EXIT
                    || mCurrentPlayedItem.initLoopSame()) {
                range[0] = mCurrentPlayedItem.getInitBegin();
                range[1] = mCurrentPlayedItem.getLoopEnd();
            } else {
                range[0] = mCurrentPlayedItem.getLoopBegin();
                range[1] = mCurrentPlayedItem.getLoopEnd();
            }
        }
        LogUtil.i(TAG,
                "getLoopItemRange:" + mCurrentPlayedItem + " range:" + Arrays.toString(range));
    }

    private void getShotItemRange(int[] range, InteractionEvent event) {
        // INIT_LOOP_EXIT plays the whole item in one range. Every other type takes two passes:
        // init begin to loop end, then exit begin to exit end once init is marked.
        VideoItem.ContinuousType type = mCurrentPlayedItem.getContinuousType();
        switch (type) {
            case INIT_LOOP_EXIT:
                range[0] = mCurrentPlayedItem.getInitBegin();
                range[1] = mCurrentPlayedItem.getExitEnd();
                break;
            case INIT_LOOP:
            case LOOP_EXIT:
            default:
                if (mCurrentPlayedItem.initPartPlayed()) {
                    range[0] = mCurrentPlayedItem.getExitBegin();
                    range[1] = mCurrentPlayedItem.getExitEnd();
                } else {
                    range[0] = mCurrentPlayedItem.getInitBegin();
                    range[1] = mCurrentPlayedItem.getLoopEnd();
                }
                break;
        }
        LogUtil.i(TAG,
                "getShotItemRange:" + mCurrentPlayedItem + " range:" + Arrays.toString(range));
    }

    /**
     * 按事件找到对应的视频资源，并对结果进行排序
     */
    private synchronized void getItemToPlay(InteractionEvent event) {
        // When nothing matches, any non-idle event falls back to an idle event sent through
        // mListener, carrying the same happened duration. An idle event that matches nothing stops
        // here, so the fallback cannot recurse.
        List<VideoItem> result = new ArrayList<>();
        List<VideoItem> items = mConfig.getItemsByEvent(event);
        if (items.isEmpty()) {
            LogUtil.i(TAG, "getItemToPlay no item matched, trigger idle event");
            if (TextUtils.equals(event.getEventName(), "_IDLE")) {
                LogUtil.w(TAG, "getItemToPlay idle cannot trigger idle");
                return;
            }
            IdleEvent idleEvent = new IdleEvent();
            idleEvent.setHappenedDuration(event.getHappenedDuration());
            mListener.onEvent(idleEvent);
            mIdleTriggered = true;
            return;
        }
        // The shot and strategy are taken from the first item's definition of this event and
        // written onto the event. addItem2Queue and getLoopItemRange later read them from there.
        InteractionEvent eventOfItem = items.get(0).getEventByName(event.getEventName());
        if (eventOfItem == null) {
            LogUtil.e(TAG, "getItemToPlay eventOfItem null");
            return;
        }
        String shotType = eventOfItem.getShot();
        String strategy = eventOfItem.getStrategy();
        event.setShot(shotType);
        event.setStrategy(strategy);
        // needLoop turns on wraparound in the matched queue.
        boolean needLoop = false;
        String itemShotStrategyOfCurrentEvent = shotType + "-" + strategy;
        switch (itemShotStrategyOfCurrentEvent) {
            case "ONESHOT-SEQUENTIAL": // 按顺序播放
                result = items;
                break;
            case "CONTINUOUS-SEQUENTIAL":  // 按顺序播放
                result = items;
                needLoop = true;
                break;
            // CONSECUTIVE picks the config item after the last played one; for example, last index
            // 2 picks index 3.
            case "ONESHOT-CONSECUTIVE":  // 上次播放过的下一条
                int lastItemIndex = mConfig.getIndexOfItem(mLastPlayedItem);
                LogUtil.i(TAG, "getItemToPlay mLastPlayedItem index:" + lastItemIndex);
                result.add(mConfig.getItemByIndex(lastItemIndex + 1));
                needLoop = true;
                break;
            case "ONESHOT-RANDOM":  // 随机排列
                result = getRandomList(items);
                break;
            // REPETITIOUS strategies mark the chosen items as loop items, so playVideoItem takes
            // their ranges from getLoopItemRange.
            case "REPETITIOUS-SEQUENTIAL":  // 按顺序循环播放
                for (VideoItem item : items) {
                    item.setLoop(true);
                }
                result = items;
                break;
            case "REPETITIOUS-CONSECUTIVE":  // 循环播放上次播放过的下一条
                lastItemIndex = mConfig.getIndexOfItem(mLastPlayedItem);
                LogUtil.i(TAG, "getItemToPlay mLastPlayedItem index:" + lastItemIndex);
                result.add(mConfig.getItemByIndex(lastItemIndex + 1));
                for (VideoItem item : result) {
                    item.setLoop(true);
                }
                needLoop = true;
                break;
            case "REPETITIOUS-RANDOM": // 随机排列后循环播放
                result = getRandomList(items);
                for (VideoItem item : result) {
                    item.setLoop(true);
                }
                break;
            case "CONTINUOUS-CONSECUTIVE": // 随机排列
                result = getRandomList(items);
                needLoop = true;
                break;
            case "CONTINUOUS-RANDOM":  // 随机排列
                result = getRandomList(items);
                needLoop = true;
                break;
            default:
                LogUtil.w(TAG, "unknown type: " + itemShotStrategyOfCurrentEvent);
                break;
        }
        // The list is rebuilt from copies and the existing queue is reset rather than replaced, so
        // addItem2Queue always reads the latest match.
        mItemMatched.clear();
        for (VideoItem item : result) {
            VideoItem target = new VideoItem();
            target.copy(item);
            mItemMatched.add(target);
        }
        if (mItemMatchedQueue == null) {
            mItemMatchedQueue = new LoopQueue<>(mItemMatched);
        } else {
            mItemMatchedQueue.reset(mItemMatched);
        }
        mItemMatchedQueue.setEnabled(needLoop);
        adjustOrder();
        LogUtil.i(TAG,
                "getItemToPlay matched video item size: " + mItemMatched.size() + " of event: "
                        + event);
        for (VideoItem item : mItemMatched) {
            LogUtil.i(TAG, "getItemToPlay matched video item: " + item);
        }
    }

    private void adjustOrder() {
        // Nothing is reordered until an item is playing and an interaction item has played, or
        // when at most one item is matched.
        if (mCurrentPlayedItem == null || mLastInteractionItem == null) {
            LogUtil.i(TAG, "mCurrentPlayedItem or mLastInteractionItem null");
            return;
        }
        if (mItemMatchedQueue == null || mItemMatchedQueue.size() <= 1) {
            LogUtil.i(TAG, "size <= 1, no need to adjust order");
            return;
        }
        String itemTag = mCurrentPlayedItem.getItemTag();
        String itemTagOfPeek = mItemMatchedQueue.peek() != null
                ? mItemMatchedQueue.peek().getItemTag() : null;
        String itemTafOfLast = mLastInteractionItem.getItemTag();
        // If the queue head would repeat the current item or the last interaction item by tag,
        // changeOrder moves it.
        if (TextUtils.equals(itemTag, itemTagOfPeek)
                || TextUtils.equals(itemTafOfLast, itemTagOfPeek)) {
            LogUtil.i(TAG,
                    "itemTag:" + itemTag + " itemTagOfPeek:" + itemTagOfPeek + " itemTafOfLast:"
                            + itemTafOfLast + ", need adjust order");
            mItemMatchedQueue.changeOrder();
        }
    }

    private List<VideoItem> getRandomList(List<VideoItem> items) {
        // Shuffles the given list in place and returns that same list.
        Collections.shuffle(items);
        return items;
    }

    private void initEventResolver() {
        // Registration is skipped when the wallpaper flags are exactly the lock flag or exactly
        // the system flag. For example, flags 3, both combined, still register.
        if (mConfig == null || mManager == null
                || mWallPaperFlags == WallpaperManager.FLAG_LOCK
                || mWallPaperFlags == WallpaperManager.FLAG_SYSTEM) {
            LogUtil.w(TAG, "config or manager is null, or mWallPaperFlags:" + mWallPaperFlags);
            return;
        }
        List<Map<String, String>> eventList = mConfig.getInteractionEvents();
        // The loop stops at the first entry with no event key. Only camera and touch entries
        // create resolvers, each loaded with its configured hold times, and touch also gets its
        // event attributes.
        for (Map<String, String> map : eventList) {
            String eventName = map.get("event");
            if (eventName == null) {
                break;
            }
            switch (eventName) {
                case "AO_CAMERA":
                    mAoResolver = new AoCameraEventResolver();
                    Set<Integer> holdTime = InteractionWallpaperConfig.getHoldTimeOfEvent(eventName);
                    mAoResolver.addHoldTime(holdTime);
                    mManager.addResolver(mAoResolver);
                    break;
                case "TOUCH":
                    mTouchResolver = new TouchEventResolver();
                    Set<Integer> holdTimeSet =
                            InteractionWallpaperConfig.getHoldTimeOfEvent(eventName);
                    mTouchResolver.addHoldTime(holdTimeSet);
                    mTouchResolver.addAttribute(
                            mConfig.getEventAttributeByEventName(eventName));
                    mManager.addResolver(mTouchResolver);
                    break;
                default:
                    break;
            }
        }
        // The listener is set before registering, so the first event already reaches mListener.
        mManager.setListener(mListener);
        mManager.registerAllEvent();
    }

    private long getCurFramePlayTimeNs() {
        // Default schedule: baseline plus one period per rendered frame, e.g. start + 5 × 40 ms =
        // start + 200 ms. Compression applies only outside the system events, after a change frame
        // was recorded, and when mLastEvent's priority number is below mCurrentEvent's.
        long lastFrameEndTimeNs = mStartReleaseTimeNs + mRenderFrameCount * perFrameNs;
        if (mIsKeyguardGone || mIsGoingToSleep) {
            // 系统事件不处理事件转场，直接返回
            LogUtil.i(TAG, "system event, return default");
            return lastFrameEndTimeNs;
        }
        if (mEventChangeFrameIndex < 0) {
            return lastFrameEndTimeNs;
        }
        if (mLastEvent == null) {
            LogUtil.i(TAG, "getCurFramePlayTimeNs mLastEvent null");
        }
        if (mCurrentEvent == null) {
            LogUtil.i(TAG, "getCurFramePlayTimeNs mCurrentEvent null");
        }
        if (mLastEvent != null && mCurrentEvent != null) {
            // A higher number on mLastEvent resets its resolver's hold time, and an equal or
            // higher number keeps the default timing.
            int lastPriority = mLastEvent.getPriority();
            int currentPriority = mCurrentEvent.getPriority();
            if (lastPriority > currentPriority) { //如果旧事件为高优先级事件：
                mManager.resetResolverHoldTime(mLastEvent);
            }
            if (lastPriority >= currentPriority) {
                return lastFrameEndTimeNs;
            }
        }
        // Remaining frames from the change frame to the target are squeezed into the configured
        // transition time. Example: 40 ms period, start index 0, change at 20, target 70,
        // transition 500 ms. Unplayed time is 2000 ms, so each frame takes 10 ms, and render count
        // 25 gives start + 800 + 5 × 10 = start + 850 ms.
        int startIndex = getStartFrameIndex();
        int targetIndex = getTargetFrame();
        long playedDuration = (mEventChangeFrameIndex - startIndex) * perFrameNs;
        long unPlayedDuration = (targetIndex - mEventChangeFrameIndex) * perFrameNs;
        long transtionDuration = mConfig.getTransitionMs() * 1000000L;
        // A negative transition, or one that does not shorten the remaining frames, keeps the
        // default timing.
        if (transtionDuration < 0 || unPlayedDuration <= transtionDuration) {
            return lastFrameEndTimeNs;
        }
        float avgFrameTime = ((float) transtionDuration / unPlayedDuration) * perFrameNs;
        long result = mStartReleaseTimeNs + playedDuration
                + (long) ((mRenderFrameCount - (mEventChangeFrameIndex - startIndex))
                * avgFrameTime);
        LogUtil.i(TAG, "event change, playedDuration:"
                + playedDuration + " unPlayedDuration:" + unPlayedDuration
                + " eventChangeIndex:" + mEventChangeFrameIndex
                + " start:" + startIndex + " targetIndex: " + targetIndex);
        return result;
    }

    private int getBreathingAnimationLastFrame() {
        // Returns 0 when no setup item exists. A missing or non-numeric attribute makes parseInt
        // throw NumberFormatException.
        List<VideoItem> items = mConfig.getItemsByEvent(new SetupEvent());
        if (items == null || items.isEmpty()) {
            return 0;
        }
        String endIndex = (String) items.get(0).getAttribute().get(FRAME_INIT_END);
        LogUtil.i(TAG, "BreathingAnimationLastFrame: " + endIndex);
        return Integer.parseInt(endIndex);
    }

    private int getShortBreathingAnimationLastFrame() {
        // Same lookup for the first idle item; needStop treats this frame as a second resting
        // point.
        List<VideoItem> items = mConfig.getItemsByEvent(new IdleEvent());
        if (items == null || items.isEmpty()) {
            return 0;
        }
        String endIndex = (String) items.get(0).getAttribute().get(FRAME_INIT_END);
        LogUtil.i(TAG, "getShortBreathingAnimationLastFrame: " + endIndex);
        return Integer.parseInt(endIndex);
    }

    public synchronized void onStandByChanged(boolean isStandbyState) {
        LogUtil.i(TAG, "onStandByChanged: " + isStandbyState);
        // Entering standby stops the animation and marks the current item fully played, so the
        // next playVideoItem starts a fresh item. Leaving standby sets the flag that makes the
        // next setup skip its clip, and restarts the codec if needed.
        if (isStandbyState) {
            mIsFirstExitStandBy = false;
            stopAnimation();
            if (mCurrentPlayedItem != null) {
                mCurrentPlayedItem.setAllPartPlayed();
            }
        } else {
            mIsFirstExitStandBy = true;
            startMediaCodecIfNeeded();
        }
    }
}
