/*
 * Runs the super wallpaper as a live wallpaper service. onCreate registers one content observer on
 * four secure settings and one permission-guarded broadcast receiver, and onDestroy unregisters
 * both. onCreateEngine builds a theme parser and a media animation controller, wraps them in a
 * processor and an interactor, and hands the interactor to a new SuperEngine. The service keeps a
 * single current engine and its interactor, and sends settings changes, ui mode and AOD mode
 * changes, the close-face flag and its own destruction only to that interactor. Events arriving
 * while no current interactor exists are at most logged, then dropped.
 */
package com.hihonor.wallpaper.superwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.StandByConfigurationUtils;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * superWallpaper service.
 *
 */
public class SuperWallpaperService extends HnCustomizedWallpaperService {
    private static final String TAG = "SuperWallpaperService";
    private static final String AOD_POS_Y = "PositionY";

    public static final String SCREEN_OFF_FOR_POSITIVE = "hw.intent.action.HW_SCREEN_OFF_FOR_POSITIVE";

    public static final String SCREEN_OFF_FOR_POSITIVE_PERMISSION = "com.hihonor.permission."
            + "HW_SCREEN_OFF_FOR_POSITIVE";

    public static final String KEY_POSITIVE = "key_positive";

    /**
     * Last close-face value taken from a SCREEN_OFF_FOR_POSITIVE broadcast; it is kept across
     * broadcasts and engine changes, and each received broadcast forwards this stored value.
     */
    private boolean mIsCloseFace = false;

    /**
     * Each URI is a secure setting watched by mObserver; onChange compares the notified URI
     * against these with equals to pick which callback runs.
     */
    private static final Uri AOD_POS_Y_URI = Settings.Secure.getUriFor(AOD_POS_Y);
    private static final Uri STANDBY_SUPPORT_POSTURE_URI = Settings.Secure.getUriFor("standby_support_posture");
    private static final Uri STANDBY_SWITCH_URI = Settings.Secure.getUriFor("standby_switch");
    private static final Uri STANDBY_DISP_STATUS_URI = Settings.Secure.getUriFor("standby_disp_status");
    /**
     * Built with the UI handler, so onChange runs on that handler's thread. The four checks are
     * separate ifs, but a given URI equals at most one of them, so a notification runs one branch
     * and an unrelated URI runs none. Values are read again from settings rather than taken from
     * the notification.
     */
    private final ContentObserver mObserver = new ContentObserver(GlobalContext.getUIHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            if (AOD_POS_Y_URI.equals(uri)) {
                // A missing setting reads as 0, so the interactor then receives aodPosY 0.
                int aodPosY = Settings.Secure.getInt(GlobalContext.getContext().getContentResolver(),
                        AOD_POS_Y, 0);
                LogUtil.i(TAG, "receive aod position change, update aodPosY:" + aodPosY);
                onAodPosChanged(aodPosY);
            }

            if (STANDBY_SWITCH_URI.equals(uri)) {
                boolean isStandBySwitchOn = StandByConfigurationUtils.isStandBySwitchOn();
                LogUtil.i(TAG, "receive standby switch change, isStandBySwitchOn: " + isStandBySwitchOn);
                onStandBySwitchChanged(isStandBySwitchOn);
            }

            if (STANDBY_SUPPORT_POSTURE_URI.equals(uri)) {
                boolean isStandBySupportPostureOn = StandByConfigurationUtils.isStandBySupportPostureOn();
                LogUtil.i(TAG, "receive standby support posture change, isStandBySupportPostureOn: " +
                        isStandBySupportPostureOn);
                onStandBySupportPostureChanged(isStandBySupportPostureOn);
            }

            if (STANDBY_DISP_STATUS_URI.equals(uri)) {
                boolean isStandByDispStatusOn = StandByConfigurationUtils.isStandByDispStatusOn();
                LogUtil.i(TAG, "receive standby disp status change, isStandByDispStatusOn: " +
                        isStandByDispStatusOn);
                onStandByDispStatusChanged(isStandByDispStatusOn);
            }
        }
    };

    /**
     * Current engine's interactor and the engine itself; they are set together in onCreateEngine
     * and cleared together in onEngineDestroyed, so both are null or both are non-null.
     */
    private WallpaperServiceInteractor interactor;
    private WallpaperService.Engine engine;

    /**
     * The cast holds because onCreateEngine is the only place that assigns interactor a non-null
     * value in this class. While no engine holds it, interactor is null and the change is dropped,
     * not queued.
     */
    private void onStandByDispStatusChanged(boolean isStandByDispStatusOn) {
        if (interactor != null) {
            SuperWallpaperServiceInteractor processorInteractor = (SuperWallpaperServiceInteractor) interactor;
            processorInteractor.onStandByDispStatusChanged(isStandByDispStatusOn);
        }
    }

    private void onStandBySupportPostureChanged(boolean isStandBySupportPostureOn) {
        if (interactor != null) {
            SuperWallpaperServiceInteractor processorInteractor = (SuperWallpaperServiceInteractor) interactor;
            processorInteractor.onStandBySupportPostureChanged(isStandBySupportPostureOn);
        }
    }

    private void onStandBySwitchChanged(boolean isStandBySwitchOn) {
        if (interactor != null) {
            SuperWallpaperServiceInteractor processorInteractor = (SuperWallpaperServiceInteractor) interactor;
            processorInteractor.onStandBySwitchChanged(isStandBySwitchOn);
        }
    }

    /**
     * Public, unlike the other three setting callbacks, but with the same null check, so a
     * position change arriving with no current engine is lost.
     */
    public void onAodPosChanged(int aodPosY) {
        if (interactor != null) {
            SuperWallpaperServiceInteractor processorInteractor = (SuperWallpaperServiceInteractor) interactor;
            processorInteractor.onAodPosChanged(aodPosY);
        }
    }

    /**
     * notifyForDescendants is true for each URI; all four share one observer, which is why
     * onChange filters by URI.
     */
    private void registerSuperWallpaperObserver() {
        getContentResolver().registerContentObserver(AOD_POS_Y_URI, true, mObserver);
        getContentResolver().registerContentObserver(STANDBY_SUPPORT_POSTURE_URI, true, mObserver);
        getContentResolver().registerContentObserver(STANDBY_SWITCH_URI, true, mObserver);
        getContentResolver().registerContentObserver(STANDBY_DISP_STATUS_URI, true, mObserver);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerSuperWallpaperObserver();
        registerBroadcast();
        LogUtil.i(TAG, "SuperWallpaper onCreate");
    }

    @Override
    protected void verifyWallpaperResources() {
        WallpaperConfigurationUtils.verifySuperWallpaperResources();
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        if (interactor != null) {
            interactor.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        // do nothing
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
        if (interactor != null) {
            LogUtil.i(TAG, "SuperWallpaper onAodModeChanged");
            interactor.onAodModeChanged(isAodMode);
        }
    }

    @Override
    public void onPowerStateChanged(boolean isPowerConnected) {
        // do nothing
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "SuperWallpaper onDestroy");
        if (null != interactor) {
            interactor.onDestroy();
        }
        // Both are registered once, in onCreate, so they are unregistered once here.
        getContentResolver().unregisterContentObserver(mObserver);
        unregisterReceiver(mReceiver);
    }

    @Override
    public Engine onCreateEngine() {
        LogUtil.i(TAG, "SuperWallpaper onCreateEngine");
        SuperWallpaperThemeParser superWallpaperThemeParser = new SuperWallpaperThemeParser();
        SuperWallpaperMediaAnimationController superWallpaperMediaController
                = new SuperWallpaperMediaAnimationController();
        SuperWallpaperProcessorImpl wallpaperProcessor = new SuperWallpaperProcessorImpl(
                superWallpaperThemeParser,
                superWallpaperMediaController,
                this
        );
        SuperWallpaperServiceInteractor engineInteractor
                = new SuperWallpaperServiceInteractor(wallpaperProcessor);
        engineInteractor.onCreate(fetchWallpaperUiMode(), isSystemUser());
        SuperEngine newEngine = new SuperEngine(this, engineInteractor);
        // Only one engine's interactor receives settings, broadcast and onDestroy calls: a preview
        // made while the live engine runs leaves them with the live one.
        if (engine == null || engine.isPreview()) {
            interactor = engineInteractor;
            engine = newEngine;
        }
        return newEngine;
    }

    /**
     * Called by each engine as it is destroyed. Service callbacks then wait for the next engine.
     */
    void onEngineDestroyed(SuperEngine destroyedEngine) {
        if (destroyedEngine == engine) {
            interactor = null;
            engine = null;
        }
    }

    /**
     * The broadcaster permission means only senders holding SCREEN_OFF_FOR_POSITIVE_PERMISSION can
     * deliver; RECEIVER_EXPORTED lets other apps send it at all.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter(SCREEN_OFF_FOR_POSITIVE);
        registerReceiver(mReceiver, filter, SCREEN_OFF_FOR_POSITIVE_PERMISSION, null,
                Context.RECEIVER_EXPORTED);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing KEY_POSITIVE extra counts as false. Only this action changes mIsCloseFace,
            // setting it to the extra; any other action leaves it as it was, yet the stored value
            // is still forwarded when an interactor exists.
            boolean isCloseFace = intent.getBooleanExtra(KEY_POSITIVE, false);
            LogUtil.i(TAG, "action:" + action + " isCloseFace: " + isCloseFace);
            if (SCREEN_OFF_FOR_POSITIVE.equals(action) && isCloseFace) {
                mIsCloseFace = true;
            }
            if (SCREEN_OFF_FOR_POSITIVE.equals(action) && !isCloseFace) {
                mIsCloseFace = false;
            }
            if (interactor != null) {
                interactor.onIsCloseFace(mIsCloseFace);
            }
        }
    };
}
