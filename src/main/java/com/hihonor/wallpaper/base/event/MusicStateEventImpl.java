/*
 * Reports the device's active media sessions to the listener as MusicInfo, using the platform
 * MediaSessionManager directly. The constructor obtains the manager and registers a session-change
 * listener that reports every new controller list. start() and query() read the active sessions on
 * a pool thread and report them. destroy() removes the listener registered in the constructor.
 */
package com.hihonor.wallpaper.base.event;

import android.content.ComponentName;
import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.service.notification.NotificationListenerService;

import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.List;

/**
 * 音乐播放状态查询，不通过awareness。
 */
public class MusicStateEventImpl implements Event {
    private static final String TAG = MusicStateEventImpl.class.getSimpleName();

    private static final EventManager.EventType EVENT_TYPE = EventManager.EventType.MUSIC;

    private Event.EventListener mListener;

    private Context mContext;

    private EventInfo.MusicInfo mMusicInfo;

    private MediaSessionManager mMediaSessionManager;

    private MediaSessionManager.OnActiveSessionsChangedListener mSessionsChangedListener;

    /**
     * Leaves the context, manager and session listener all null.
     */
    public MusicStateEventImpl() {
    }

    public MusicStateEventImpl(Context context) {
        LogUtil.i(TAG, "MusicStateEventImpl constructor.");
        this.mContext = context;
        mMediaSessionManager = (MediaSessionManager) this.mContext.getSystemService(
                Context.MEDIA_SESSION_SERVICE);
        // Kept in a field so that destroy can pass the same listener instance to
        // removeOnActiveSessionsChangedListener.
        mSessionsChangedListener = this::onActiveSessionsChanged;
        if (mMediaSessionManager != null) {
            LogUtil.i(TAG, "addOnActiveSessionsChangedListener.");
            // Session access is requested for the NotificationListenerService component, which the
            // same ComponentName also names in queryMusicState.
            mMediaSessionManager.addOnActiveSessionsChangedListener(mSessionsChangedListener,
                    new ComponentName(this.mContext, NotificationListenerService.class));
        } else {
            LogUtil.w(TAG, "onCreate: MediaSessionManager is null.");
        }
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        // Gives one initial report; later changes arrive through the session listener registered
        // in the constructor.
        query();
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "musicPlayState, query.");
        ThreadPoolUtil.submit(() -> {
            queryMusicState();
        });
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        if (mMediaSessionManager != null) {
            mMediaSessionManager.removeOnActiveSessionsChangedListener(mSessionsChangedListener);
        } else {
            LogUtil.w(TAG, "onDestroy: MediaSessionManager is null.");
        }
    }

    @Override
    public EventListener getListener() {
        return mListener;
    }

    @Override
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public EventManager.EventType getEventType() {
        return EVENT_TYPE;
    }

    private void onActiveSessionsChanged(final List<MediaController> controllers) {
        LogUtil.i(TAG, "onActiveSessionsChanged.");
        EventInfo.MusicInfo musicInfo = new EventInfo.MusicInfo();
        // Stores the platform's list as delivered, stamped with the time of arrival.
        musicInfo.mControllers = controllers;
        musicInfo.mUpdateTimeInMs = System.currentTimeMillis();
        mMusicInfo = musicInfo;
        reportEvent();
    }

    private void queryMusicState() {
        LogUtil.i(TAG, "queryMusicState.");
        if (mMediaSessionManager == null) {
            LogUtil.i(TAG, "queryMusicState: MediaSessionManager is null, reconstruct.");
            // Tries the system service again when the constructor could not get it.
            mMediaSessionManager = (MediaSessionManager) mContext.getSystemService(
                    Context.MEDIA_SESSION_SERVICE);
        }
        if (mMediaSessionManager != null) {
            List<MediaController> controllers = mMediaSessionManager.getActiveSessions(
                    new ComponentName(mContext, NotificationListenerService.class));
            EventInfo.MusicInfo musicInfo = new EventInfo.MusicInfo();
            musicInfo.mControllers = controllers;
            musicInfo.mUpdateTimeInMs = System.currentTimeMillis();
            mMusicInfo = musicInfo;
        } else {
            LogUtil.w(TAG, "queryMusicState: MediaSessionManager is null.");
        }

        // Runs even when the manager is still null; the listener then receives the previously
        // stored mMusicInfo, which is null if nothing was stored before.
        reportEvent();
    }

    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }
        // Delivers whichever MusicInfo was stored last, by a query or by the session listener.
        mListener.onEvent(mMusicInfo);
    }
}
