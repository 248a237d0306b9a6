package com.hihonor.wallpaper.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * Routes service-level state changes to the interactor built by the latest onCreateEngine call.
 * Every callback here does nothing until an engine has been created.
 */
public class DynamicWallpaperService extends HnCustomizedWallpaperService {
    private static final String TAG = DynamicWallpaperService.class.getSimpleName();
    private WallpaperServiceInteractor interactor;
    private WallpaperService.Engine engine;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cast below holds because onCreateEngine is the only place that assigns
            // interactor, and it always assigns a DynamicWallpaperServiceInteractor.
            if (Intent.ACTION_USER_PRESENT.equals(action) && interactor != null) {
                DynamicWallpaperServiceInteractor dynamicWallpaperInteractor =
                        (DynamicWallpaperServiceInteractor) interactor;
                dynamicWallpaperInteractor.onUserPresentIntentReceived();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "DynamicWallpaperService onCreate");
        registerBroadcast();
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Priority only affects the order of delivery among receivers of the same broadcast.
        intentFilter.setPriority(1000);
        // Exported so that broadcasts sent from outside this app can reach the receiver.
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        if (interactor != null) {
            interactor.onUiModeChanged(currentWallpaperUiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isNowSupport) {
        if (interactor != null) {
            interactor.onSimpleModeChanged(isNowSupport);
        }
    }

    @Override
    public void onPowerStateChanged(boolean isPowerOn) {
        if (interactor != null) {
            interactor.onPowerStateChanged(isPowerOn);
        }
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
        if (interactor != null) {
            interactor.onAodModeChanged(isAodMode);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "DynamicWallpaperService onDestroy");
        if (interactor != null) {
            interactor.onDestroy();
        }
        // The receiver is registered once, in onCreate, so it is unregistered once here.
        unregisterReceiver(mReceiver);

    }

    @Override
    public Engine onCreateEngine() {
        LogUtil.i(TAG, "DynamicWallpaperService onCreateEngine");
        DynamicWallpaperThemeParser themeParser = new DynamicWallpaperThemeParser();
        DynamicWallpaperAnimationController animationController = new DynamicWallpaperAnimationController();
        DynamicWallpaperProcessorImpl wallpaperProcessor = new DynamicWallpaperProcessorImpl(themeParser,
                animationController);
        // Each new engine replaces interactor, so later service callbacks reach only the newest
        // engine's processor.
        interactor = new DynamicWallpaperServiceInteractor(wallpaperProcessor);
        interactor.onCreate(fetchWallpaperUiMode(), isSystemUser());
        // This must run after interactor is assigned, because onSimpleModeChanged forwards only
        // when interactor is non-null.
        onSimpleModeChanged(isInSimpleMode());
        engine = new DynamicEngine(this, interactor);
        return engine;
    }
}
