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
 * Routes service-level state changes to the interactor of one engine made by onCreateEngine.
 * Every callback here does nothing while no engine holds the fields.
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
            // interactor a value other than null, always a DynamicWallpaperServiceInteractor.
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
        DynamicWallpaperServiceInteractor engineInteractor =
                new DynamicWallpaperServiceInteractor(wallpaperProcessor);
        engineInteractor.onCreate(fetchWallpaperUiMode(), isSystemUser());
        engineInteractor.onSimpleModeChanged(isInSimpleMode());
        DynamicEngine newEngine = new DynamicEngine(this, engineInteractor);
        // Service callbacks go to one engine: a preview made while the live engine runs leaves
        // them with the live one.
        if (engine == null || engine.isPreview()) {
            interactor = engineInteractor;
            engine = newEngine;
        }
        return newEngine;
    }

    /**
     * Called by each engine as it is destroyed. Service callbacks then wait for the next engine.
     */
    void onEngineDestroyed(DynamicEngine destroyedEngine) {
        if (destroyedEngine == engine) {
            interactor = null;
            engine = null;
        }
    }
}
