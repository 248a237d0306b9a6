package com.hihonor.wallpaper.interaction;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.StandByConfigurationUtils;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

/**
 * Wallpaper service that forwards user-present broadcasts, standby setting changes, UI mode and
 * AOD changes to the interactor of one engine: a preview made while the live engine runs leaves
 * them with the live one.
 */
public class InteractionWallpaperService extends HnCustomizedWallpaperService {
    private static final String TAG = "InteractionWallpaperService";

    private InteractionWallpaperInteractor mInteractor;

    private InteractionWallpaperEngine mEngine;

    private boolean mHasEnterStandBy;

    /**
     * One observer serves both standby URIs, so mHasEnterStandBy holds the value of whichever
     * setting changed last. Callbacks arrive on the UI handler.
     */
    private final ContentObserver mObserver = new ContentObserver(GlobalContext.getUIHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (StandByConfigurationUtils.STANDBY_SUPPORT_POSTURE_URI.equals(uri)) {
                mHasEnterStandBy = StandByConfigurationUtils.isStandBySupportPostureOn();
                onStandByChanged(mHasEnterStandBy);
                LogUtil.i(TAG, "receive standby change, isStandBySupportPostureOn: " + mHasEnterStandBy);
            } else if (StandByConfigurationUtils.STANDBY_DISP_STATUS_URI.equals(uri)) {
                mHasEnterStandBy = StandByConfigurationUtils.isStandByDispStatusOn();
                onStandByChanged(mHasEnterStandBy);
                LogUtil.i(TAG, "receive standby change, isStandByDispStatusOn: " + mHasEnterStandBy);
            }

        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive while no engine holds the interactor, so a null interactor is
            // skipped.
            if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                if (mInteractor != null) {
                    mInteractor.onUserPresent();
                }
            }
        }
    };

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.setPriority(1000);
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    private void registerStandByObserver() {
        ContentResolver cResolver = GlobalContext.getContext().getContentResolver();
        // Descendant notifications are enabled, but onChange() only acts on exact URI matches, so
        // changes under a child URI are ignored.
        cResolver.registerContentObserver(StandByConfigurationUtils.STANDBY_SUPPORT_POSTURE_URI, true, mObserver);
        cResolver.registerContentObserver(StandByConfigurationUtils.STANDBY_DISP_STATUS_URI, true, mObserver);
    }

    private void unRegisterStandByObserver() {
        ContentResolver cResolver = GlobalContext.getContext().getContentResolver();
        cResolver.unregisterContentObserver(mObserver);
    }

    private void onStandByChanged(boolean change) {
        if (mInteractor != null) {
            mInteractor.onStandByChanged(change);
        }
    }

    @Override
    public void onUiModeChanged(int mode) {
        if (mInteractor != null) {
            mInteractor.onUiModeChanged(mode);
        }
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
        if (mInteractor != null) {
            mInteractor.onAodModeChanged(isAodMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        // do nothing
    }

    @Override
    public void onPowerStateChanged(boolean isPowerSave) {
        // do nothing
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "serviceCreate");
        // The wallpaper type is set before the base onCreate() runs.
        super.setWallpaperType(10);
        super.onCreate();
        registerBroadcast();
        registerStandByObserver();
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "onCreateEngine");

        // Each new engine gets its own interactor. It takes the field unless the field holds a
        // live engine's, and the one in the field receives callbacks and onEngineDestroyed().
        InteractionWallpaperInteractor interactor = new InteractionWallpaperInteractor();

        InteractionWallpaperEngine engine = new InteractionWallpaperEngine(this, interactor);
        if (mEngine == null || mEngine.isPreview()) {
            mInteractor = interactor;
            mEngine = engine;
        }
        return engine;
    }

    /**
     * Called by each engine as it is destroyed. Service callbacks then wait for the next engine.
     */
    void onEngineDestroyed(InteractionWallpaperEngine destroyedEngine) {
        if (destroyedEngine == mEngine) {
            mInteractor = null;
            mEngine = null;
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "serviceDestroy");
        super.onDestroy();
        // Shut down the thread pool on a separate thread.
        Thread shutdownThreadPoolThread = new Thread(ThreadPoolUtil::shutdown);
        shutdownThreadPoolThread.start();
        if (mInteractor != null) {
            mInteractor.onEngineDestroyed();
        }
        // The receiver and observer registered in onCreate() are released here. Without this they
        // would outlive the service.
        unregisterReceiver(mReceiver);
        unRegisterStandByObserver();
    }
}
