/*
 * Wallpaper service base that links system events to a fold animation engine. onCreate parses the
 * theme config, registers one broadcast receiver and a fold-freezing listener. The receiver turns
 * the engine's hinge sensor on or off and tracks a recording flag shared by all engines. Each
 * engine builds a video handler and a wallpaper view through factory methods a subclass overrides,
 * and passes them the config's frame settings. It feeds clamped hinge angles to the handler and
 * sets a fixed surface size and fold offset through reflective platform calls. Destroying an
 * engine undoes the offset and releases the sensor.
 */
package com.hihonor.wallpaper.outfold;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.OnStateChangedListener;
import com.hihonor.wallpaper.outfold.handler.VideoHandler;
import com.hihonor.wallpaper.outfold.view.IWallpaperView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Owns the broadcast receiver and the theme parser shared by its engines; mEngine refers to the
 * last engine created, or to the live engine again once a preview that replaced it is destroyed.
 */
public abstract class OutFoldableBaseService extends WallpaperService {
    /**
     * Boolean extra of the screen-off-for-positive broadcast: true releases the engine's sensor,
     * false registers it again.
     */
    public static final String KEY_POSITIVE = "key_positive";

    /**
     * The receiver is registered for this action and compares against the same literal.
     */
    public static final String SCREEN_OFF_FOR_POSITIVE = "hw.intent.action.HW_SCREEN_OFF_FOR_POSITIVE";

    /**
     * Permission a sender of the screen-off-for-positive broadcast must hold before this receiver
     * gets it.
     */
    public static final String SCREEN_OFF_FOR_POSITIVE_PERMISSION = "com.hihonor.permission.HW_SCREEN_OFF_FOR_POSITIVE";

    public static final String FOLDINGFAN = "foldingfan";

    /**
     * Height of the fixed surface size set in onSurfaceCreated.
     */
    protected static final int HEIGHT = 2348;

    /**
     * Width of the fixed surface size set in onSurfaceCreated.
     */
    protected static final int EXPAND_WIDTH = 2016;

    /**
     * Value of the "state" extra that clears isRecording.
     */
    protected static final int RECORD_COLSE = 0;

    /**
     * Value of the "state" extra that sets isRecording.
     */
    protected static final int RECORD_OPEN = 1;

    /**
     * Default used when the "state" extra is absent, which leaves isRecording unchanged.
     */
    protected static final int RECORD_OTHER = -1;

    public static final String ACTION_PHONEPADSTATE_BROADCAST = "com.hihonor.android.ACTION_PHONEPADSTATE_BROADCAST";

    protected String TAG = "BS";

    /**
     * Set by the subclass on each onCreateEngine. It is the target of broadcasts, freezing events
     * and configuration changes.
     */
    protected OutFoldBaseEngine mEngine;

    /**
     * Last non-preview engine whose onCreate ran. A destroyed preview gives mEngine back to it.
     */
    private OutFoldBaseEngine mLiveEngine;

    /**
     * Shared by every engine; while true, hinge angle events are not passed to the handler.
     */
    boolean isRecording = false;

    /**
     * Recomputed on each visibility change and written to the sensor log.
     */
    boolean isLauncherOrKgVisible = false;

    /**
     * Read once in onCreate; when false, hinge angle events are dropped.
     */
    private boolean isPrimaryUser = true;

    /**
     * Int extra read from every broadcast this receiver gets.
     */
    public static final String RECORD_STATE = "state";

    /**
     * Created in onCreate and read by each engine's constructor and by reapply.
     */
    private OutfoldWallpaperThemeParser outfoldWallpaperThemeParser;

    /** The fold screen's freezing starts (true) and stops (false), for the last engine created. */
    private final OnStateChangedListener mFoldableStateListener = freezing -> {
        if (this.mEngine != null) {
            if (freezing) {
                this.mEngine.onFrozenStart();
            } else {
                this.mEngine.onFrozenStop();
            }
        }
    };

    public void onCreate() {
        super.onCreate();
        GlobalContext.initRtId();
        this.isPrimaryUser = CommonUtils.isPrimaryUser();
        registerBroadcast();
        this.outfoldWallpaperThemeParser = new OutfoldWallpaperThemeParser();
        // The config must be loaded here, before the framework creates the first engine, because
        // the engine constructor reads it.
        this.outfoldWallpaperThemeParser.initWallpaperConfiguration(0);
        CommonUtils.promoteThreadsPriority(true);
        // Paired with the unregister call in onDestroy.
        FoldableScreenStateManager.getInstance().registerStateListener(this.mFoldableStateListener);
        LogUtil.i(this.TAG, "registerFoldableState");
    }

    /**
     * unregisterReceiver removes both registrations made in registerBroadcast, since they share
     * one receiver.
     */
    public void onDestroy() {
        super.onDestroy();
        this.isPrimaryUser = true;
        this.isRecording = false;
        CommonUtils.promoteThreadsPriority(false);
        unregisterReceiver(this.mReceiver);
        FoldableScreenStateManager.getInstance().unregisterStateListener(this.mFoldableStateListener);
        LogUtil.i(this.TAG, "unregisterFoldableState");
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        LogUtil.i(this.TAG, "onConfigurationChanged new config : %s", new Object[] { configuration });
        if (this.mEngine != null) {
            LogUtil.i(this.TAG, "Engine isPreview : %b", new Object[] { Boolean.valueOf(this.mEngine
                        .isPreview()) });
            // A preview engine does not get configuration changes; only the live engine passes
            // them to its handler and view.
            if (!this.mEngine.isPreview())
                this.mEngine.onConfigurationChanged(configuration);
        }
    }

    /**
     * Registers the same receiver twice. The pad-state action has no sender permission; the
     * screen-off action needs the sender to hold SCREEN_OFF_FOR_POSITIVE_PERMISSION. Both are
     * exported, so broadcasts from other processes arrive.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.hihonor.android.ACTION_PHONEPADSTATE_BROADCAST");
        // 1000 ranks this receiver early among ordered-broadcast receivers for the pad-state
        // action.
        filter.setPriority(1000);
        registerReceiver(this.mReceiver, filter, Context.RECEIVER_EXPORTED);
        IntentFilter positiveFilter = new IntentFilter("hw.intent.action.HW_SCREEN_OFF_FOR_POSITIVE");
        registerReceiver(this.mReceiver, positiveFilter, "com.hihonor.permission.HW_SCREEN_OFF_FOR_POSITIVE", null,
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Handles both actions in one pass. A pad-state broadcast never matches the sensor branches
     * but still goes through the recording code. For example, an intent with state 1 sets
     * isRecording, and setIsRecording then passes true to the handler.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean isCloseFace = intent.getBooleanExtra("key_positive", false);
                LogUtil.i(OutFoldableBaseService.this.TAG, "action:" + action + " isCloseFace: " + isCloseFace);
                // Both sensor branches call into the current engine only. A preview engine that
                // replaced the live one is the one toggled.
                if ("hw.intent.action.HW_SCREEN_OFF_FOR_POSITIVE".equals(action) && isCloseFace
                        && OutFoldableBaseService.this.mEngine != null)
                    OutFoldableBaseService.this.mEngine.releaseSensor();
                if ("hw.intent.action.HW_SCREEN_OFF_FOR_POSITIVE".equals(action) && !isCloseFace
                        && OutFoldableBaseService.this.mEngine != null)
                    OutFoldableBaseService.this.mEngine.registerSensor();
                // Read on every broadcast: RECORD_OPEN sets recording, RECORD_COLSE clears it, and
                // a missing extra (RECORD_OTHER) leaves it unchanged.
                int state = intent.getIntExtra(RECORD_STATE, RECORD_OTHER);
                LogUtil.w(OutFoldableBaseService.this.TAG, "mRecordingStateListener state = " + state);
                if (state == RECORD_OPEN) {
                    OutFoldableBaseService.this.isRecording = true;
                } else if (state == RECORD_COLSE) {
                    OutFoldableBaseService.this.isRecording = false;
                }
                // The flag is passed on even when unchanged, so the handler always matches the
                // shared value.
                if (OutFoldableBaseService.this.mEngine != null)
                    OutFoldableBaseService.this.mEngine.setIsRecording();
            }
        };

    /**
     * The framework calls the constructor, then onCreate, surface callbacks and visibility
     * changes, and finally onDestroy. Subclasses supply the handler and view through the two
     * factory methods.
     */
    public class OutFoldBaseEngine extends Engine {
        private static final String TAG = "PE";

        /**
         * The service passed in by the subclass; used for system services and the
         * WallpaperManager.
         */
        protected Context mContext;

        /**
         * Null when createVideoHandler is not overridden. Then no view or config is set, and every
         * forward is skipped.
         */
        protected VideoHandler mHandler;

        protected IWallpaperView mWallpaperView;

        /**
         * First sensor of type 36. When it is null, registerSensor and releaseSensor do nothing.
         */
        protected Sensor mPostureSensor;

        protected SensorManager mSensorManager;

        protected SensorEventListener mSensorEventListener;

        /**
         * Bundle key of the lock-screen command whose value is one of the two states below.
         */
        private static final String SCREEN_STATE_POWER = "screen_state_power";

        private static final String SCREEN_TURNED_ON_POWER = "screen_turned_on_power";

        private static final String SCREEN_TURNED_OFF_POWER = "screen_turned_off_power";

        /**
         * Cast from the parser's config. It is read again from the parser when the wallpaper is
         * reapplied.
         */
        OutFoldWallpaperConfig outFoldWallpaperConfig;

        /**
         * The handler must exist before the view, because the view is built around it. Config
         * frame settings are then pushed into the handler. setIsRecording passes the shared
         * recording flag to the new handler.
         */
        public OutFoldBaseEngine(Context context) {
            super();
            this.mContext = context;
            this.mHandler = createVideoHandler(context);
            if (this.mHandler != null) {
                this.mWallpaperView = createWallpaperView(this.mContext, this.mHandler);
                // The parser's config is cast, so it must be an OutFoldWallpaperConfig or null.
                this.outFoldWallpaperConfig = (OutFoldWallpaperConfig) OutFoldableBaseService.this.outfoldWallpaperThemeParser.getWallpaperConfig();
                if (this.outFoldWallpaperConfig != null) {
                    this.mHandler.setFrameStep(this.outFoldWallpaperConfig.getFrameStep());
                    this.mHandler.setLastFixedFrame(this.outFoldWallpaperConfig.getLastFixedFrame());
                }
                // Each new engine reloads the shared flag from the system, so it also changes what
                // an existing engine sees.
                OutFoldableBaseService.this.isRecording = CommonUtils.isRecording(this.mContext);
            }
            setIsRecording();
        }

        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Only a live engine is recorded, so onDestroy of a preview can hand mEngine back to
            // it.
            if (!isPreview())
                OutFoldableBaseService.this.mLiveEngine = this;
            // initSensor must run first, because registerSensor needs mPostureSensor.
            initSensor();
            registerSensor();
            sendUniPerfCommand();
        }

        /**
         * Gets the sensor manager and builds one listener per engine. It keeps the first hinge
         * sensor found, or leaves it null.
         */
        private void initSensor() {
            this
              .mSensorManager = (SensorManager)this.mContext.getSystemService("sensor");
            if (this.mSensorManager != null) {
                LogUtil.i("PE", "mSensorManager != null");
                this.mSensorEventListener = new SensorEventListener() {
                        public void onSensorChanged(SensorEvent event) {
                            LogUtil.i("PE", "onSensorChanged:" + event.values[0] + " isLauncherOrKgVisible:" + OutFoldableBaseService.this.isLauncherOrKgVisible + " isPrimaryUser:" + OutFoldableBaseService.this.isPrimaryUser + " isRecording:" + OutFoldableBaseService.this.isRecording);
                            // Events are dropped while recording, for a secondary user, or after
                            // onDestroy has cleared the handler. Angles that pass are clamped to
                            // 6..174: 180 becomes 174, 3 becomes 6, and 90 passes unchanged.
                            if (OutFoldableBaseService.OutFoldBaseEngine.this.mHandler != null && !OutFoldableBaseService.this.isRecording && OutFoldableBaseService.this.isPrimaryUser) {
                                CommonUtils.promoteThreadsPriority(true);
                                // Hinge angle clamped to the range the animation covers
                                OutFoldableBaseService.OutFoldBaseEngine.this.mHandler.onSensorChanged(Math.min(Math.max(event.values[0], 6.0F), 174.0F));
                            }
                        }

                        public void onAccuracyChanged(Sensor sensor, int accuracy) {
                            LogUtil.i("PE", "onAccuracyChanged");
                        }
                    };
                // 36 is the platform's hinge-angle sensor type.
                List<Sensor> sensorList = this.mSensorManager.getSensorList(36);
                if (sensorList != null && !sensorList.isEmpty())
                    this.mPostureSensor = sensorList.get(0);
            }
            LogUtil.i("PE", "initSensor end");
        }

        public void onConfigurationChanged(Configuration configuration) {
            LogUtil.i("PE", "onConfigurationChanged");
            if (this.mHandler != null)
                this.mHandler.onConfigurationChanged(configuration);
            if (this.mWallpaperView != null)
                this.mWallpaperView.onConfigurationChanged(configuration);
        }

        /**
         * Forwards freezing start to the handler, then to the view.
         */
        public void onFrozenStart() {
            LogUtil.i("PE", "onFrozenStart");
            if (this.mHandler != null)
                this.mHandler.onFrozenStart();
            if (this.mWallpaperView != null)
                this.mWallpaperView.onFrozenStart();
        }

        public void onFrozenStop() {
            LogUtil.i("PE", "onFrozenStop");
            if (this.mHandler != null)
                this.mHandler.onFrozenStop();
            if (this.mWallpaperView != null)
                this.mWallpaperView.onFrozenStop();
        }

        /**
         * Reflection enables the framework's fixed-size permission, then the surface is pinned to
         * 2016x2348. If the method lookup fails, setFixedSize is skipped too, because it sits in
         * the same try. The fold offset is applied afterwards either way.
         */
        public void onSurfaceCreated(SurfaceHolder holder) {
            LogUtil.i("PE", "onSurfaceCreated");
            super.onSurfaceCreated(holder);
            try {
                Class<?> clazz = Class.forName("android.service.wallpaper.WallpaperService$Engine");
                Method method = clazz.getMethod("setFixedSizeAllowed", new Class[] { boolean.class });
                method.invoke(this, new Object[] { Boolean.valueOf(true) });
                holder.setFixedSize(EXPAND_WIDTH, HEIGHT);
            } catch (Exception exception) {
                LogUtil.e("PE", exception.getMessage());
            }
            if (this.outFoldWallpaperConfig != null)
                setOffset(true, this.outFoldWallpaperConfig.getOffset());
        }

        /**
         * The framework's own handling runs first, then the handler gets the new size.
         */
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtil.i("PE", "onSurfaceChanged w : %d, h : %d",
                    new Object[] { Integer.valueOf(width), Integer.valueOf(height) });
            super.onSurfaceChanged(holder, format, width, height);
            if (this.mHandler != null)
                this.mHandler.onSurfaceChanged(holder, format, width, height);
        }

        public void onSurfaceDestroyed(SurfaceHolder holder) {
            LogUtil.i("PE", "onSurfaceDestroyed");
            super.onSurfaceDestroyed(holder);
        }

        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            LogUtil.i("PE", "onSurfaceRedrawNeeded");
            super.onSurfaceRedrawNeeded(holder);
        }

        public void onVisibilityChanged(boolean visible) {
            if (this.mHandler != null)
                LogUtil.i("PE", "onVisibilityChanged : %b, name : %s, version : %s, preview : %b", new Object[] {
                            Boolean.valueOf(visible), this.mHandler.getVideoName(), this.mHandler
                            .getVersionName(), Boolean.valueOf(isPreview()) });
            super.onVisibilityChanged(visible);
            // True if the launcher is on top, the launcher is visible, or the keyguard is locked.
            OutFoldableBaseService.this.isLauncherOrKgVisible = (CommonUtils.isLauncherTop(this.mContext) || CommonUtils.isLauncherVisible(this.mContext) || CommonUtils.isKeyguardLocked(this.mContext));
            LogUtil.i("PE", "isLauncherOrKgVisible:" + OutFoldableBaseService.this.isLauncherOrKgVisible);
            // Both branches pass the same visibility to the handler and then to the view.
            if (visible) {
                if (this.mHandler != null)
                    this.mHandler.onVisibilityChanged(true);
                if (this.mWallpaperView != null)
                    this.mWallpaperView.onVisibilityChanged(true);
            } else {
                if (this.mHandler != null)
                    this.mHandler.onVisibilityChanged(false);
                if (this.mWallpaperView != null)
                    this.mWallpaperView.onVisibilityChanged(false);
            }
        }

        /**
         * Subclass hook. Returning null leaves the engine without a handler, view or config.
         */
        public VideoHandler createVideoHandler(Context context) {
            return null;
        }

        /**
         * Subclass hook, called only when createVideoHandler returned a handler.
         */
        public IWallpaperView createWallpaperView(Context context, VideoHandler handler) {
            return null;
        }

        /**
         * Pushes the service-wide recording flag to this engine's handler.
         */
        protected void setIsRecording() {
            if (this.mHandler != null)
                this.mHandler.setIsRecording(OutFoldableBaseService.this.isRecording);
        }

        /**
         * Teardown order: turn off the fold offset, stop sensor events, destroy the view, fix the
         * service's engine references, and destroy the handler last. Nulling the handler makes
         * later receiver and listener calls skip it.
         */
        public void onDestroy() {
            super.onDestroy();
            LogUtil.i("PE", "onDestroy");
            setOffset(false, 0.0F);
            releaseSensor();
            if (this.mWallpaperView != null)
                this.mWallpaperView.onDestroy();
            try {
                // Only a live engine clears the service reference; destroying a preview hands the
                // reference back to the live engine.
                if (!isPreview()) {
                    OutFoldableBaseService.this.mEngine = null;
                    if (OutFoldableBaseService.this.mLiveEngine == this)
                        OutFoldableBaseService.this.mLiveEngine = null;
                } else if (OutFoldableBaseService.this.mEngine == this) {
                    OutFoldableBaseService.this.mEngine = OutFoldableBaseService.this.mLiveEngine;
                }
            } catch (Exception exception) {
                LogUtil.e("PE", "onDestroy error", exception);
            }
            if (this.mHandler != null) {
                this.mHandler.onDestroy();
                this.mHandler = null;
            }
        }

        /**
         * Sends the wallpaper-animation on event once per engine onCreate.
         */
        private void sendUniPerfCommand() {
            LogUtil.i("PE", "sendUniPerfCommand");
            CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION,
                    CommonUtils.UNIPERF_EVENT_ON);
        }

        /**
         * A lock-screen command toggles the sensor and a reapply command reloads the theme. Every
         * command still goes to the base engine.
         */
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
            LogUtil.i("PE", "onCommand action:" + action);
            if (action.equals("android.wallpaper.lockscreen")) {
                onCommandLockScreen(extras);
            } else if (action.equals("android.wallpaper.reapply")) {
                reaplywallpaper();
            } else {
                LogUtil.i("PE", "default onCommand");
            }
            return super.onCommand(action, x, y, z, extras, resultRequested);
        }

        /**
         * The parser re-reads the config. The offset and frame settings are applied again only
         * when both config and handler exist. The handler refreshes its theme even without a
         * parser.
         */
        private void reaplywallpaper() {
            if (OutFoldableBaseService.this.outfoldWallpaperThemeParser != null) {
                OutFoldableBaseService.this.outfoldWallpaperThemeParser.freshConfigOnReapplyWallpaper();
                this.outFoldWallpaperConfig = (OutFoldWallpaperConfig) OutFoldableBaseService.this.outfoldWallpaperThemeParser.getWallpaperConfig();
                if (this.outFoldWallpaperConfig != null && this.mHandler != null) {
                    setOffset(true, this.outFoldWallpaperConfig.getOffset());
                    this.mHandler.setFrameStep(this.outFoldWallpaperConfig.getFrameStep());
                    this.mHandler.setLastFixedFrame(this.outFoldWallpaperConfig.getLastFixedFrame());
                }
            }
            if (this.mHandler != null)
                this.mHandler.refreshTheme();
        }

        /**
         * Screen-on registers the sensor and screen-off releases it; other values are ignored.
         */
        private void onCommandLockScreen(Bundle bundle) {
            if (bundle != null && bundle.containsKey("screen_state_power")) {
                String state = bundle.getString("screen_state_power");
                if (state.equals("screen_turned_on_power")) {
                    registerSensor();
                } else if (state.equals("screen_turned_off_power")) {
                    releaseSensor();
                }
            }
        }

        /**
         * A non-null sensor means initSensor also found a sensor manager, so the unregister call
         * has one.
         */
        private void releaseSensor() {
            LogUtil.i("PE", "unregisterListener: +" + (this.mPostureSensor != null));
            if (this.mPostureSensor != null)
                this.mSensorManager.unregisterListener(this.mSensorEventListener);
        }

        /**
         * Unregisters before registering, so repeated calls from onCreate, the lock-screen command
         * and the broadcast keep one registration. Rate 1 is SENSOR_DELAY_GAME.
         */
        protected void registerSensor() {
            LogUtil.i("PE", "registerListener:");
            if (this.mPostureSensor != null) {
                LogUtil.i("PE", "registermPostureSensor:");
                this.mSensorManager.unregisterListener(this.mSensorEventListener);
                this.mSensorManager.registerListener(this.mSensorEventListener, this.mPostureSensor, 1);
            } else {
                LogUtil.e("PE", "mPostureSensor is null");
            }
        }

        /**
         * Calls WallpaperManager's setFoldWallpaperOffset through reflection. Any failure,
         * including a missing method, is logged and otherwise ignored. The log shows the config's
         * offset, not the argument.
         */
        private void setOffset(boolean enabled, float offset) {
            try {
                Class<?> cls = Class.forName("android.app.WallpaperManager");
                Method method = cls.getMethod("setFoldWallpaperOffset", new Class[] { boolean.class, float.class });
                if (this.outFoldWallpaperConfig != null)
                    LogUtil.i("PE", "outFoldWallpaperConfig.getOffset()" + this.outFoldWallpaperConfig
                            .getOffset());
                method.invoke(WallpaperManager.getInstance(this.mContext), new Object[] {
                            Boolean.valueOf(enabled), Float.valueOf(offset) });
            } catch (Exception exception) {
                LogUtil.e("PE", exception.getMessage());
            }
        }
    }
}
