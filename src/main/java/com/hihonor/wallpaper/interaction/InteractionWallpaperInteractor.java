/*
 * Turns wallpaper engine callbacks, system focus changes and keyguard signals into events for a
 * single InteractionWallpaperPlayer. The constructor creates the player and registers a focus
 * listener, and onEngineDestroyed unregisters the listener and releases the player, so one
 * instance serves one engine lifetime. Setup, command and focus events are sent only for the
 * primary user. That flag is read in onSurfaceCreated, so until the surface exists, commands and
 * focus changes do nothing. Tap commands go straight to the player's touch resolver, while
 * keyguard and power actions become SetupEvent, ReapplyEvent, KeyguardGone or GoingToSleep passed
 * to handlerKeyguardEvent.
 */
package com.hihonor.wallpaper.interaction;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.IHwActivityNotifierEx;
import com.hihonor.wallpaper.base.IWallpaperEngineEvent;
import com.hihonor.wallpaper.interaction.event.GoingToSleep;
import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.interaction.event.KeyguardGone;
import com.hihonor.wallpaper.interaction.event.ReapplyEvent;
import com.hihonor.wallpaper.interaction.event.SetupEvent;
import com.hihonor.wallpaper.interaction.event.TouchEventResolver;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

public class InteractionWallpaperInteractor implements IWallpaperEngineEvent {
    private static final String TAG = "InteractionWallpaperInteractor";
    private static final String ACTIVITY_NOTIFY_REASON = "focusAppChange";
    private static final String PACKAGE_NAME_LAUNCHER = "com.hihonor.android.launcher";

    private final InteractionWallpaperPlayer mPlayer;
    private boolean mVisible;
    private boolean mIsPrimaryUser;

    public InteractionWallpaperInteractor() {
        LogUtil.i(TAG, "InteractionWallpaperInteractor");

        mPlayer = new InteractionWallpaperPlayer();
        // mFocusListener is declared further down, but field initializers run before the
        // constructor body, so it is already set when registered here.
        ActivityManagerEx.registerHwActivityNotifier(mFocusListener, ACTIVITY_NOTIFY_REASON);
    }

    public void onUiModeChanged(int uiMode) {
        if (mPlayer != null) {
            mPlayer.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        // Refreshed on every surface creation; it gates visibility, command and focus handling.
        mIsPrimaryUser = CommonUtils.isPrimaryUser();
        if (mPlayer != null) {
            mPlayer.onSurfaceCreated(holder);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged width:" + width + " height:" + height);
        if (mPlayer != null) {
            mPlayer.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: " + visible);
        mVisible = visible;
        Context context = GlobalContext.getContext();
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
        boolean locked = keyguardManager != null && keyguardManager.isKeyguardLocked();
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        boolean mInteractive = powerManager != null && powerManager.isInteractive();

        LogUtil.i(TAG, "onSurfaceCreated locked:" + locked + " mVisible:" + mVisible
                + " mIsPrimaryUser:" + mIsPrimaryUser + " isInteractive:" + mInteractive);
        // A SetupEvent is sent only when all of these hold: keyguard locked, wallpaper visible,
        // primary user and screen interactive. For example, becoming visible on an unlocked
        // screen, or while the screen is off, sends nothing. A missing KeyguardManager or
        // PowerManager counts as false.
        if (!locked || !mVisible || !mIsPrimaryUser || !mInteractive || mPlayer == null) {
            LogUtil.i(TAG, "onVisibilityChanged return");
            return;
        }

        InteractionEvent setupEvent = new SetupEvent();
        mPlayer.handlerKeyguardEvent(setupEvent);
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        if (!mIsPrimaryUser || mPlayer == null) {
            return;
        }
        LogUtil.i(TAG, "onCommand action: " + action);
        // The four tap actions bypass handlerKeyguardEvent. The resolver gets x and y, z is
        // dropped, and 0 is passed as the last argument.
        boolean isTap = "android.wallpaper.tap.single".equals(action)
                || "android.wallpaper.tap.double".equals(action)
                || "android.wallpaper.tap.down".equals(action)
                || "android.wallpaper.tap.up".equals(action);
        if (isTap) {
            TouchEventResolver touchEventResolver = (TouchEventResolver) mPlayer.getResolverByName("TouchEventResolver");
            if (touchEventResolver == null) {
                LogUtil.i(TAG, "Tap onCommand touchEventResolver is null");
                return;
            }
            touchEventResolver.onTouchEvent(action, x, y, 0L);
            return;
        }
        InteractionEvent event;
        switch (action) {
            case "android.wallpaper.wakingup":
                event = new SetupEvent();
                break;
            case "android.wallpaper.reapply":
                event = new ReapplyEvent();
                break;
            case "android.wallpaper.keyguardgoingaway":
                event = new KeyguardGone();
                break;
            case "android.wallpaper.goingtosleep":
                event = new GoingToSleep();
                break;
            default:
                LogUtil.w(TAG, "action:" + action + " doesn't handle");
                return;
        }
        mPlayer.handlerKeyguardEvent(event);
    }

    @Override
    public void onEngineDestroyed() {
        LogUtil.i(TAG, "onEngineDestroyed");
        mVisible = false;
        ActivityManagerEx.unregisterHwActivityNotifier(mFocusListener);
        if (mPlayer != null) {
            mPlayer.releasePlayer();
        }
    }

    public void onAodModeChanged(boolean isAod) {
        if (mPlayer != null) {
            mPlayer.onAodModeChanged(isAod);
        }
    }

    public void setWallpaperFlags(int which) {
        if (mPlayer != null) {
            mPlayer.setWallpaperFlags(which);
        }
    }

    private void handleFocus(String focusName) {
        if (TextUtils.isEmpty(focusName)) {
            LogUtil.w(TAG, "handleFocus focusName is empty");
            return;
        }
        // Keeps only the part before the first '/', so "a.b/.Main" gives "a.b"; a name without '/'
        // is used whole. Only the launcher package coming into focus is treated as the keyguard
        // being gone.
        String focusPkg = focusName.contains("/") ? focusName.split("/")[0] : focusName;
        if (mIsPrimaryUser && TextUtils.equals(focusPkg, PACKAGE_NAME_LAUNCHER) && mPlayer != null) {
            InteractionEvent event = new KeyguardGone();
            mPlayer.handlerKeyguardEvent(event);
        }
    }

    private final IHwActivityNotifierEx mFocusListener = new IHwActivityNotifierEx() {
        @Override
        public void call(Bundle extras) {
            if (extras == null) {
                LogUtil.i(TAG, "call extras is null");
                return;
            }
            String focusName = extras.getString("app");
            LogUtil.i(TAG, "call focusName:" + focusName);
            handleFocus(focusName);
        }
    };

    /**
     * Unlike handleFocus, this sends KeyguardGone without checking mIsPrimaryUser.
     */
    public void onUserPresent() {
        LogUtil.i(TAG, "onUserPresent");
        if (mPlayer != null) {
            InteractionEvent event = new KeyguardGone();
            mPlayer.handlerKeyguardEvent(event);
        }
    }

    public void onStandByChanged(boolean standBy) {
        if (mPlayer != null) {
            mPlayer.onStandByChanged(standBy);
        }
    }
}
