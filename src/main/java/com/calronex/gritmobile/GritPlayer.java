/*
 * Hosts a native rendering engine, loaded from the GWApp library, inside an Android FrameLayout,
 * and feeds it surfaces, input, device motion and a frame rhythm. The constructor finds the host
 * Activity, builds the accelerometer, rotation-vector and gyroscope listeners, calls nativeInit,
 * starts a MainLoopThread whose continue hook renders one native frame per pass, and adds its own
 * SurfaceView outside wallpaper mode. Surfaces, whether from that SurfaceView or handed in by a
 * wallpaper host through surfaceChanged and surfaceDestroy, reach the engine through
 * updateGLDisplay and the loop thread. A Choreographer FrameScheduler requests frames on vsync and
 * thins them on fast displays and during small motion. The gyroscope and accelerometer listeners
 * turn internal updates off when the device lies still and flat, run a slow camera reset, and turn
 * updates back on when motion returns.
 */
package com.calronex.gritmobile;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Gravity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.calronex.gritmobile.core.callback.IMUResetFinishListener;
import com.calronex.gritmobile.core.utils.AndroidUtils;
import com.calronex.gritmobile.core.utils.ExternalStorage;
import com.calronex.gritmobile.core.utils.FileUtils;
import com.calronex.gritmobile.core.utils.ThemeUtils;
import com.calronex.gritmobile.core.utils.TimestampUtils;
import com.calronex.gritmobile.log.GritLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Static fields are shared by every instance and are read during construction: wallpaperMode,
 * mAccessAssetsResourceDirect, mSurfaceTranslucent and mEnableBackButton only take effect here
 * when set before the constructor runs.
 */
public class GritPlayer extends FrameLayout {


    /**
     * Scene ids passed to nativeSetWallpaperName. The back-button click handler keeps its counter
     * in 0..4 and maps these to scenes, so the value 5 is never produced by it.
     */
    public static final byte WALLPAPER_NAME_DEFAULT = 0;
    public static final byte WALLPAPER_NAME_HUATUANJINCU = 1;
    public static final byte WALLPAPER_NAME_MAGICLETTER = 2;
    public static final byte WALLPAPER_NAME_SHUZHANFANGHUA = 3;
    public static final byte WALLPAPER_NAME_ROSE = 4;
    public static final byte WALLPAPER_NAME_DAHLIA = 5;



    private static final int FRAMES_TO_KEEP_STATIC_SPLASH_IN_BACKGROUND = 2;
    private static final int ANR_TIMEOUT_SECONDS = 2;

    /**
     * Exit modes, read only by quit. Only EXIT_MODE_KILL_PROCESS is compared; any other value
     * skips the kill and ends in unloadNative.
     */
    public static final int EXIT_MODE_KILL_PROCESS = 16;
    public static final int EXIT_MODE_FULL_DESTROY = 17;
    public static final int EXIT_MODE_KEEP_SOURCE = 18;

    /**
     * Runs once, when the class is initialised. A false result makes checkSoLoad fail, and the
     * constructor then returns before the engine and the loop thread exist.
     */
    private static final boolean mLibMainLoaded = loadLibraryStatic("GWApp");

    private static boolean mEnableBackButton = false;
    private static boolean mSurfaceTranslucent = false;

    /**
     * Passed to nativeInit in the constructor, so setAccessResourceDirect must be called before
     * construction to change it.
     */
    private static boolean mAccessAssetsResourceDirect = true;

    private static int mExitMode = EXIT_MODE_KILL_PROCESS;

    /**
     * IsFollowVsync only tests for DISABLE. With it, pause, resume, quit and the internal-update
     * toggles never add or remove the Choreographer callback. FrameScheduler.doFrame overwrites
     * the field with HALF, TWO_THIRDS or ENABLE on each counted frame, and all three are non-zero.
     */
    public static final int VSYNC_MODE_DISABLE = 0;
    public static final int VSYNC_MODE_ENABLE = 1;
    public static final int VSYNC_MODE_HALF = 2;
    public static final int VSYNC_MODE_THIRD = 3;
    public static final int VSYNC_MODE_QUARTER = 4;
    public static final int VSYNC_MODE_TWO_THIRDS = 23;



    /**
     * Bit flags that can be ORed together before they reach nativeSetRenderpass, e.g. PREZ_ENABLE
     * | MSAA_ENABLE = 3. The back-button scenes pass only PREZ_ENABLE or NONE.
     */
    public static final int RENDER_SETTINGS_NONE = 0;
    public static final int RENDER_SETTINGS_PREZ_ENABLE = 1;
    public static final int RENDER_SETTINGS_MSAA_ENABLE = 1 << 1;
    public static final int RENDER_SETTINGS_CAMERA_TYPE = 1 << 2;
    public static final int RENDER_SETTINGS_SHADOW_ENABLE = 1 << 3;
    public static final int RENDER_SETTINGS_HDR_ENABLE = 1 << 4;

    /**
     * Static, so the last constructor that finds an Activity sets it for every instance. Most uses
     * check it for null. addBackIconView and the non-wallpaper branch of the constructor use it
     * directly, so both require an Activity.
     */
    public static Activity currentActivity = null;

    /**
     * Holds one of the GRIT_SCREEN_* values. updateGLDisplay sets it from the display rotation,
     * and it stays 0 until the first non-null surface arrives.
     */
    private int mOrientation;

    private static boolean mUseLayer = false;

    /**
     * When true, resume does not register the gyroscope listener. setScreenStatic also sets
     * internalUpdate to the opposite value.
     */
    private static boolean mScreenStatic = false;

    /**
     * True by default. In this mode the player creates no SurfaceView of its own, and the host
     * must deliver surfaces through surfaceChanged and surfaceDestroy.
     */
    private static boolean wallpaperMode = true;
    /**
     * Codes used in two places: updateGLDisplay stores them into mOrientation for the engine, and
     * setScreenOrientation accepts them as input. AUTO_ROTATE is only an input to
     * setScreenOrientation.
     */
    private final int GRIT_SCREEN_PORTRAIT  = 1;                //竖屏
    private final int GRIT_SCREEN_PORTRAIT_UPSIDEDOWN   = 2;    //竖屏翻转
    private final int GRIT_SCREEN_LANDSCAPE_LEFT   = 3;         //横屏顶向左侧
    private final int GRIT_SCREEN_LANDSCAPE_RIGHT   = 4;        //横屏顶向右侧
    private final int GRIT_SCREEN_AUTO_ROTATE   = 5;            //自动翻转屏幕


    /**
     * Decides whether FrameScheduler drives rendering. It is static and so shared across
     * instances, and it is toggled by triggerInterInternalUpdate, stopInterInternalUpdate,
     * setInternalUpdate and setScreenStatic.
     */
    private static boolean internalUpdate = true;
    private static int mVSyncMode = VSYNC_MODE_ENABLE;

    /**
     * Set by displayChanged while an external surface drives the default display. While it is
     * true, updateGLDisplay does not pass the SurfaceView's own surfaces to the engine.
     */
    private boolean mMainDisplayOverride = false;

    //加速度传感器
    private final float DEVICE_FLAT_X_THRESHOLD = 1.0f;
    /**
     * The accelerometer reports m/s² including gravity, so a device lying flat and face up reads
     * near (0, 0, 9.8). For example, (0.3, -0.4, 9.75) passes the check because |x| and |y| are
     * below 1 and |9.75 - 9.7| = 0.05 is below 0.5. A device held upright, (0, 9.8, 0.5), fails
     * it.
     */
    private final float DEVICE_FLAT_Y_THRESHOLD = 1.0f;
    private final float DEVICE_FLAT_Z_THRESHOLD = 9.7f;
    private final float DEVICE_FLAT_ACCURACY  = 0.5f;


    /**
     * The preview rectangle is stored by changeSurfaceSize or initPreviewSize before the
     * SurfaceView exists. CreateGlView applies it only when both width and height are non-zero;
     * otherwise the view keeps default layout params.
     */
    private int mPreviewX = 0;
    private int mPreviewY = 0;
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Taken from the last surfaceChanged, before the engine hears of the change. saveRecordScreen
     * sizes its bitmap from these values.
     */
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;

    /**
     * Set at construction and reset on every surface destruction. The next surfaceChanged
     * therefore reports to nativeSetAppStartTime the milliseconds since construction or since the
     * surface was lost.
     */
    private long mStartTime = 0;
    private boolean IsCaptureVideo = false;
    private String mRecordVideoFile = null;



    /**
     * Filled lazily by initStorage on the first saveRecordScreen call.
     */
    private String mCaptureDirPath = null;

    /**
     * Makes startCalroNex run its body at most once per instance.
     */
    private boolean mIsInitialized = false;
    private ImageButton mBackButton = null;

    /**
     * Shared running, paused and focus flags. checkResumePlayer resumes the engine only when this
     * state reports active.
     */
    private final GritPlayerState mState = new GritPlayerState();

    /**
     * Created only after checkSoLoad succeeds and set to null by quit. Most callers check for
     * null, but FrameScheduler.doFrame dereferences it directly.
     */
    private MainLoopThread m_MainThread = null;

    private SystemInfo mSystemInfo = null;
    private Context mContext = null;
    private SurfaceView mGlView = null;


    /**
     * Last gyroscope reading. When motion is above the still threshold, it is already remapped to
     * screen axes. imuLowerChange compares it with mSensor30Limits.
     */
    private float mGyroscopeX                = 0.0f;
    private float mGyroscopeY                = 0.0f;
    private float   mSensor30Limits    = 1.5f;
    /**
     * Filled as a 4x4 matrix by SensorManager.getRotationMatrixFromVector on each rotation-vector
     * event, then handed to nativeSetRotationVector.
     */
    private final float[] mRotationMatrix            = new float[16];

    private AssetManager mAssetManager  = null;

    /**
     * Choreographer.getInstance is per thread and throws when the constructing thread has no
     * Looper, so the player must be created on a Looper thread such as the UI thread.
     */
    private Choreographer mChoreographer = Choreographer.getInstance();
    /**
     * When false, the gyroscope listener never counts still events, never stops rendering and
     * never registers the accelerometer, so no flat reset starts.
     */
    private boolean mDynamicFps         = true;     //画面静止时降低帧率
    /**
     * Counts consecutive still gyroscope events. At 5 the flat check begins; above 5 further still
     * events are ignored; any motion sets it back to 0.
     */
    private long mLowPowerFrame;       //陀螺仪静止帧数
    private boolean mEnableLowPowerProtection;
    /**
     * Counts FrameScheduler frames since the last resume or reset_end. With the default limit of
     * 18000 and 60 counted frames a second, protection starts after about 300 seconds of
     * continuous rendering.
     */
    private int mLowPowerProtectionFrame    = 0;                //重置slowrest帧数
    private int mLowPowerProtectionFrameConst  = 3600 * 5;
    /**
     * Vsync timestamp of the previous callback, used by doFrame to drop callbacks less than 1 ms
     * apart.
     */
    private long mLastFrameTimeNanos        = 0;
    private GritPlayer.FrameScheduler mFrameScheduler = this.new FrameScheduler();
    /**
     * Consecutive flat accelerometer readings. It returns to 0 when a reset starts or when any
     * reading is not flat.
     */
    private long mFlatFrame;                            //平放的帧数
    /**
     * True while a slow camera reset runs. The accelerometer listener sets it. A non-flat reading,
     * gyroscope motion or reset_end clears it.
     */
    private boolean hasSlowReset   = false;
    /**
     * Arms the flat reset. It is cleared when a reset starts, and again at reset_end unless
     * protection unregistered the gyroscope. Only gyroscope motion sets it back, and that same
     * motion restores the fast gyroscope rate.
     */
    private boolean needReset      = true;
    /**
     * Mirrors internal updates being off. nativeReloadWallpaper reads it to decide whether to push
     * a single frame itself.
     */
    private boolean mNotRender      = false;
    /**
     * Per-axis gyroscope threshold in rad/s for "still". For example, (0.03, -0.04) counts as
     * still, while (0.06, 0) counts as motion.
     */
    public float mSensorAccurary  = 0.05f;
    /**
     * Back-button scene counter, kept in 0..4 by the click handler.
     */
    private int switchWallpaper = 0;
    /**
     * Incremented on each counted frame. Its parity selects which frames are skipped during small
     * motion.
     */
    private long mDynamicVsyncIndex = 0;
    private long mLowerIMUIndex     = 0;                    //微动的时候IMU要服从vsync一段时间再关闭
    private final JniMarker mGritCaptureListener = new JniMarker() {


    };

    /**
     * Hooks handed to the loop thread. Focus changes go to the engine; each continue check renders
     * one native frame and returns nativeRender's result; the idle hook finishes the host Activity
     * when one exists and is not already finishing.
     */
    private final MainLoopThread.MainLoopListener gritMainThreadCallback = new MainLoopThread.MainLoopListener() {

        @Override
        public void onFocusChanged(boolean hasFocus) {
            nativeFocusChanged(hasFocus);
        }

        @Override
        public boolean shouldContinue(MainLoopThread mainLoop) {
            return GritPlayer.this.RenderOneFrame();
        }

        @Override
        public void onFrameIdle() {
            finish();
        }
    };

    private DisplayManager mDisplayManager = null;
    private Display mDisplay = null;

    public GritPlayer(Context context) {
        super(context);
        // The default display is kept so that FrameScheduler can read its refresh rate on every
        // callback.
        mDisplayManager  =   (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mDisplay = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
        // Stores the application context, not the view's context, in the static AndroidUtils
        // field, so it outlives the Activity.
        AndroidUtils.mContext = context.getApplicationContext();
        this.mContext = context;

        //用于统计GritPlayer的加载时间
        mStartTime = System.currentTimeMillis();
        // Walks the ContextWrapper chain through base contexts, for example a themed wrapper
        // around an Activity, until an Activity is found or the chain ends at a non-wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                currentActivity = (Activity) context;
                GritLog.log(Log.INFO, "GritPlayer, find activity in view!!");
                break;
            } else {
                context = ((ContextWrapper) context).getBaseContext();
            }
        }


        // Because the field is static, an Activity left by an earlier player also counts as found
        // here.
        if (currentActivity == null) {
            GritLog.log(Log.INFO, "GritPlayer, cannot find activity in view!!");
        }

        //加速度传感器代码
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A missing sensor only produces a toast. The listener below is still built, and
        // construction continues.
        if (mAccelerometerSensor == null) {
            Toast.makeText(context, "设备不支持加速传感器！", Toast.LENGTH_SHORT).show();
        }

        // Registered only when the gyroscope listener sees its fifth consecutive still event. It
        // decides whether the still device is also lying flat and, if so, starts the slow camera
        // reset.
        mAccelerometerSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                if (x > DEVICE_FLAT_X_THRESHOLD * -1 && x < DEVICE_FLAT_X_THRESHOLD &&
                        y > DEVICE_FLAT_Y_THRESHOLD * -1 && y < DEVICE_FLAT_Y_THRESHOLD &&
                        Math.abs(z - DEVICE_FLAT_Z_THRESHOLD) < DEVICE_FLAT_ACCURACY
                ) {
                    mFlatFrame++;
                    // Needs five consecutive flat readings while no reset runs and a reset is
                    // armed. For example, readings 1 to 4 only count, and the fifth starts the
                    // reset and returns the count to 0.
                    if (mFlatFrame >= 5 && !hasSlowReset && needReset) {
                        hasSlowReset = true;
                        needReset = false;
                        mFlatFrame = 0;
                        GritLog.log(Log.INFO, "GritPlayer, unregister Accelerometer, register GyroscopeSensor 100ms start reset camera slow!");
                        mSensorManager.unregisterListener(mGyroscopeSensorEventListener);
                        // The registration period is given in microseconds, so 100000 means one
                        // gyroscope event about every 100 ms while the reset runs, instead of
                        // SENSOR_DELAY_GAME.
                        mSensorManager.registerListener(mGyroscopeSensorEventListener, mGyroscopeSensor, 100000);
                        // Turns rendering back on so the reset animates. When updates were off,
                        // this call also unregisters this accelerometer listener.
                        triggerInterInternalUpdate();
                        nativeResetWallpaperCameraSlow(20);
                    }
                } else {
                    // A single non-flat reading ends the check. The accelerometer is registered
                    // again only after gyroscope motion returns the still count to 0 and five
                    // still events follow.
                    GritLog.log(Log.INFO, "GritPlayer, the phone is not flat ,unregister Accelerometer");
                    mSensorManager.unregisterListener(mAccelerometerSensorEventListener);
                    hasSlowReset = false;
                    mFlatFrame = 0;
                }
                GritLog.log(Log.INFO, "Accelerometer---, X: " + x + ", Y: " + y + ", Z: " + z);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };

        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (mRotationVectorSensor == null) {
            Toast.makeText(context, "设备不支持旋转姿态！", Toast.LENGTH_SHORT).show();
        }

        mRotationVectorSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // getRotationMatrixFromVector fills all 16 entries here because the array length
                // is 16. The current display rotation is sent alongside the matrix so the engine
                // can relate it to the screen.
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
                nativeSetRotationVector(mRotationMatrix);
                Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();
                nativeSetRotation(rotation);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (mGyroscopeSensor == null) {
            Toast.makeText(context, "设备不支持陀螺仪传感器！", Toast.LENGTH_SHORT).show();
        }
        // Registered by resume at SENSOR_DELAY_GAME and re-registered at other rates during a
        // reset. It drives both the gyroscope input to the engine and the still and flat state
        // machine.
        mGyroscopeSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // 动态将角速度值赋值给X、Y
                mGyroscopeX = event.values[0];
                mGyroscopeY = event.values[1];
                // Both axes must lie strictly inside ±mSensorAccurary for the event to count as
                // still.
                if (mGyroscopeX < mSensorAccurary && mGyroscopeX > -mSensorAccurary && mGyroscopeY < mSensorAccurary && mGyroscopeY > -mSensorAccurary) {
                    if (mDynamicFps) {
                        //如果已经reset，那么不要再累加帧数
                        if (hasSlowReset) {
                            // Once a slow reset runs, still events change nothing, so the engine's
                            // reset is not overridden by zero input.
                            return;
                        }
                        mLowPowerFrame += 1;
                        // On exactly the fifth still event the accelerometer starts the flat check
                        // and internal updates stop. Later still events return at the next branch,
                        // so neither step repeats.
                        if (mLowPowerFrame == 5) {
                            mSensorManager.registerListener(mAccelerometerSensorEventListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                            GritLog.log(Log.INFO, "GritPlayer register AccelerometerSensor!");
                            stopInterInternalUpdate();
                        } else if (mLowPowerFrame > 5) {
                            //  正在reset中不能被外部干转帧
                            return;
                        }
                    }
                    // Small readings are sent as zero rotation, so sensor noise below the
                    // threshold does not move the camera.
                    nativeSetGyroscope(0, 0, 1);
                } else {
                    if (mDynamicFps) {
                        // Motion during a reset clears the flag and calls
                        // nativeResetWallpaperCameraSlow with 0, then restarts internal updates.
                        if (hasSlowReset) {
                            hasSlowReset = false;
                            nativeResetWallpaperCameraSlow(0);
                        }
                        mLowPowerFrame = 0;
                        triggerInterInternalUpdate();
                    }

                    // After a reset the gyroscope is still registered at the 100 ms period. The
                    // first motion restores SENSOR_DELAY_GAME and re-arms the next flat reset.
                    if (!needReset) {
                        GritLog.log(Log.INFO, "GritPlayer register GyroscopeSensor 20ms!");
                        mSensorManager.unregisterListener(mGyroscopeSensorEventListener);
                        mSensorManager.registerListener(mGyroscopeSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
                        needReset = true;
                    }

                    // 依据不同方向值转换X轴和Y轴的坐标值
                    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotation = display.getRotation();
                    // Remaps device axes to screen axes. For example, at ROTATION_90 a raw reading
                    // (a, b) becomes (-b, a), and at ROTATION_180 it becomes (-a, -b).
                    switch (rotation) {
                        case Surface.ROTATION_90:
                            mGyroscopeX = -event.values[1];
                            mGyroscopeY = event.values[0];
                            break;
                        case Surface.ROTATION_180:
                            mGyroscopeX = -mGyroscopeX;
                            mGyroscopeY = -mGyroscopeY;
                            break;
                        case Surface.ROTATION_270:
                            mGyroscopeX = event.values[1];
                            mGyroscopeY = -event.values[0];
                            break;
                        case Surface.ROTATION_0:
                            //不需要转换数值
                            break;
                        default:
                            break;
                    }

                    nativeSetGyroscope(mGyroscopeX, mGyroscopeY, 1.0f);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // On failure the sensors exist, but there is no asset manager, no loop thread and no view.
        // Later calls rely on isGlobalRunning or null checks to do nothing.
        if (!checkSoLoad()) {
            return;
        }

        GritLog.log(Log.INFO, "GritPlayer Construct, Welcome to CalroNex");
        mAssetManager = context.getResources().getAssets();

        setId(View.generateViewId());

        // PermissionHelper is given the Activity only when one was found.
        if (IsStandaloneActivity()) {
            // Request Android Permissions
            PermissionHelper.setActivity(currentActivity);
        }

        // Needs a found Activity, since the window flag is set on its window.
        if (!wallpaperMode) {
            currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        // Either path becomes an empty string when its directory is unavailable.
        File internalpath  = context.getFilesDir();
        String internalPath = internalpath != null ? internalpath.getAbsolutePath() : "";
        File externalpath  = context.getExternalFilesDir(null);
        String externalPath = externalpath != null ? externalpath.getAbsolutePath() : "";
        GritLog.log(Log.INFO, "GritPlayer Construct, internalpath:" + internalPath + ", externalPath:" + externalPath);
        // Runs before the loop thread is created and started, and that thread's continue hook
        // calls nativeRender.
        nativeInit(context, internalPath, externalPath, mAccessAssetsResourceDirect, mContext.getAssets());


        hideStatusBar();
        // Always null in a fresh instance. quit is the only place that resets it.
        if (m_MainThread == null) {
            m_MainThread = new MainLoopThread(context.getApplicationContext(), gritMainThreadCallback);
            m_MainThread.start();
        }

        // Resumes the engine only if the player state is already active, and builds the
        // SurfaceView outside wallpaper mode.
        startCalroNex();
        mQuitting = false;
        GritLog.log(Log.INFO, "GritPlayer construct finish, cost time:" + (System.currentTimeMillis() - mStartTime));
    }

    /**
     * 处理重置命令回调
     */
    private void receiveMessageFromNative(String key, String command) {
        // Only the status key with the reset_end command is handled; the comparison ignores case.
        // Any other pair is ignored.
        if ("status".equalsIgnoreCase(key) && "reset_end".equalsIgnoreCase(command)) {
            GritLog.log(Log.INFO, "GritPlayer, receiveMessageFromNative, reset_end");
            hasSlowReset = false;
            // When low-power protection fired, the gyroscope is unregistered, so the camera stays
            // still until resume registers it again. Otherwise the reset is disarmed until
            // gyroscope motion re-arms it.
            if (mLowPowerProtectionFrame >= mLowPowerProtectionFrameConst && mEnableLowPowerProtection) {
                mSensorManager.unregisterListener(mGyroscopeSensorEventListener);
            } else {
                needReset = false;
            }
            // The protection count restarts, and internal updates stop because the reset is over.
            mLowPowerProtectionFrame = 0;
            stopInterInternalUpdate();
        }
    }

    private SurfaceView CreateGlView() {

        // This local shadows the field of the same name. initView stores the returned view into
        // the field.
        SurfaceView mGlView = new SurfaceView(mContext.getApplicationContext());

        if (mPreviewWidth != 0 && mPreviewHeight != 0) {
            FrameLayout.LayoutParams parames = new FrameLayout.LayoutParams(mPreviewWidth, mPreviewHeight, Gravity.TOP);
            parames.setMargins(mPreviewX, mPreviewY, 0, 0);
            mGlView.setLayoutParams(parames);
        }

        // A translucent surface is also put on top of the window's Z order; otherwise the surface
        // is opaque.
        if (mSurfaceTranslucent || ThemeUtils.isWindowTranslucent(mContext.getApplicationContext())) {
            GritLog.log(Log.INFO, "GritPlayer background translucent");
            mGlView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mGlView.setZOrderOnTop(true);
        } else {
            GritLog.log(Log.INFO, "GritPlayer background opaque");
            mGlView.getHolder().setFormat(PixelFormat.OPAQUE);
        }

        mGlView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                GritLog.log(Log.INFO, "GritPlayer surfaceChanged " + "width=" + width + ", height=" + height + ", orientation=" + mOrientation + "--time");
                GritLog.log(Log.INFO, "GritPlayer surfaceChanged, cost time:" + (System.currentTimeMillis() - mStartTime));
                GritPlayer.nativeSetAppStartTime(System.currentTimeMillis() - mStartTime);
                // updateGLDisplay sets mOrientation before sendSurfaceChangedEvent posts the
                // runnable that reads it.
                updateGLDisplay(0, holder.getSurface());

                mSurfaceWidth = width;
                mSurfaceHeight = height;
                sendSurfaceChangedEvent();
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                GritLog.log(Log.INFO, "GritPlayer glsurfaceCreated");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                GritLog.log(Log.INFO, "GritPlayer surfaceDestroyed, cost time:" + (System.currentTimeMillis() - mStartTime));
                // Restarts the timer, so the next surfaceChanged measures the time since this
                // loss.
                mStartTime = System.currentTimeMillis();
                GritLog.log(Log.INFO, "GritPlayer surfaceDestroyed");
                // A null surface goes to the loop thread's surfaceLost path in
                // updateDisplayInternal.
                updateGLDisplay(0, null);
            }
        });

        mGlView.setFocusable(true);
        mGlView.setFocusableInTouchMode(true);
        return mGlView;
    }

    public static void EnableBackButton(boolean mEnableBackButton) {
        GritPlayer.mEnableBackButton = mEnableBackButton;
    }

    /**
     * True for every mode except VSYNC_MODE_DISABLE.
     */
    public static boolean IsFollowVsync() {
        return mVSyncMode != VSYNC_MODE_DISABLE;
    }

    public static boolean IsInternalUpdate() {
        return internalUpdate;
    }

    //是否是默认的activity
    private static boolean IsStandaloneActivity() {
        // True when any Activity was found by a player's constructor, since the field is static.
        return null != currentActivity;
    }

    private boolean RenderOneFrame() {
        GritLog.log(Log.DEBUG, "RenderOneFrame");
        return nativeRender();
    }

    public static void SetSurfaceTranslucent(boolean translucent) {
        mSurfaceTranslucent = translucent;
    }

    public static void UseLayer(boolean value) {
        mUseLayer = value;
    }

    /**
     * The buffer must hold an NV21 frame of width × height × 3 / 2 bytes; for example, 640×480
     * needs 460800 bytes. The whole frame is compressed to JPEG at quality 70.
     */
    public static byte[] YuvToJpeg(byte[] buffer, int imageWidth, int imageHeight) {
        YuvImage image = new YuvImage(buffer, ImageFormat.NV21, imageWidth, imageHeight, null);
        ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 70, outputSteam);
        return outputSteam.toByteArray();
    }

    private void addBackIconView() {
        // Returns early after the first call, so configurationChanged never adds a second button.
        if (null != mBackButton) {
            return;
        }

        Point size = new Point();
        currentActivity.getWindowManager().getDefaultDisplay().getSize(size);

        mBackButton = new ImageButton(currentActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The margins come from the display size. For example, a 1080×2340 display gives margins
        // of left 15, top 100, right 980 and bottom 2140.
        params.setMargins(15, 100, size.x - 100, size.y - 200);
        mBackButton.setLayoutParams(params);
        mBackButton.setBackgroundColor(Color.TRANSPARENT);

        // try-with-resources closes the asset stream. If the image fails to load, the button is
        // still added without an image.
        try (InputStream inputStream = mAssetManager.open("Data/images/logo.png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            mBackButton.setImageBitmap(bitmap);
        } catch (IOException ex) {
            {
                GritLog.log(Log.ERROR, "addBackIconView, set back button image src fail, " + ex.getLocalizedMessage());
            }
        }

        // 点击按钮依次切换壁纸场景
        mBackButton.setOnClickListener(v -> {
            // Each click advances the counter before testing it, so the first click tests 1, then
            // 2, 3, 4, 0, 1 and so on.
            switchWallpaper = (switchWallpaper + 1) % 5;
            // Each branch names the scene with the constant one above the counter value it tests.
            // Counter 4 falls to the last branch, which uses the same rose model as counter 3 with
            // a different background image.
            if (switchWallpaper == WALLPAPER_NAME_DEFAULT) {
                nativeSetBackgroundColor(87, 145, 188);
                nativeLoadWallpaperTextures(null, null, null, "", "models/flower/flower.gltf", "models/flower/light.ktx");
                nativeSetWallpaperCameraType(0);
                nativeSetWallpaperCamera(73, -0.0f, 0.0f, -4f);
                nativeSetWallpaperMultiplier(0.3f, 13f);
                nativeSetWallpaperName(WALLPAPER_NAME_HUATUANJINCU);
                nativeSetRenderpass(RENDER_SETTINGS_PREZ_ENABLE);
            } else if (switchWallpaper == WALLPAPER_NAME_HUATUANJINCU) {
                nativeSetBackgroundColor(2, 2, 2);
                nativeLoadWallpaperTextures(null, "models/letters/BG_seperate.gltf", "models/letters/BG2-11_16bit-9.png", "models/letters/Letters.dds", "models/letters/Letters_seperate.gltf", "models/letters/Letters.png");
                nativeSetWallpaperCameraType(1);
                nativeSetWallpaperCamera(5.0f, -0.05f, 0.0f, -4);
                nativeSetWallpaperMultiplier(0.8f,  1);
                nativeSetWallpaperName(WALLPAPER_NAME_MAGICLETTER);
                nativeSetRenderpass(RENDER_SETTINGS_NONE);
            } else if (switchWallpaper == WALLPAPER_NAME_MAGICLETTER) {
                nativeSetBackgroundColor(0, 0, 0);
                nativeLoadWallpaperTextures(null, null, "models/shuzhanfanghua/fanghua_0731_back.png", "models/shuzhanfanghua/Kino_256_flip.dds", "models/shuzhanfanghua/fanghua_0801withtangent.gltf", "models/shuzhanfanghua/fanghua_front_0801.png");
                nativeSetWallpaperCameraType(0);
                nativeSetWallpaperCamera(100.38f, 0.0f, 0.0f, 0.0f);
                nativeSetWallpaperMultiplier(0.6f, 150f);
                nativeSetWallpaperName(WALLPAPER_NAME_SHUZHANFANGHUA);
                nativeSetRenderpass(RENDER_SETTINGS_NONE);
            } else if(switchWallpaper == WALLPAPER_NAME_SHUZHANFANGHUA) {
                nativeLoadWallpaperTextures(null, null, "models/rose/BG.png", "", "models/rose/rose0801-2.gltf", "models/rose/1k08011711.png");
                nativeSetWallpaperCameraType(0);
                nativeSetWallpaperCamera(39.6f, -0.06f, 0.0f, -0.3f);
                nativeSetWallpaperMultiplier(0.6f, 5f);
                nativeSetWallpaperName(WALLPAPER_NAME_ROSE);
                nativeSetRenderpass(RENDER_SETTINGS_NONE);
            } else {
                nativeLoadWallpaperTextures(null, null, "models/rose/BG2.png", "", "models/rose/rose0801-2.gltf", "models/rose/1k08011711.png");
                nativeSetWallpaperCameraType(0);
                nativeSetWallpaperCamera(39.6f, -0.06f, 0.0f, -0.3f);
                nativeSetWallpaperMultiplier(0.6f, 5f);
                nativeSetWallpaperName(WALLPAPER_NAME_ROSE);
                nativeSetRenderpass(RENDER_SETTINGS_NONE);
            }
            // Applies the new scene. When rendering is stopped, nativeReloadWallpaper also pushes
            // one frame.
            nativeReloadWallpaper();
        });
        addView(mBackButton);
        mBackButton.setVisibility(View.VISIBLE);
    }

    private void addPictureToPhotoAlbum(byte[] pData, int width, int height) {
        //  todo   保存图片到相册
        String strData = "addPictureToPhotoAlbum : " + pData.length + "  " + width + "  " + height;
        GritLog.log(Log.INFO, strData);
    }

    private void checkResumePlayer() {
        // Returns without change unless the shared state is active. Otherwise the running flag is
        // set and nativeResume is posted to the loop thread through resumeWith.
        if (!mState.isActive()) {
            return;
        }

        mState.setRunning(true);
        if (m_MainThread != null) {
            final Runnable resumeEngine = () -> nativeResume();

            m_MainThread.resumeWith(resumeEngine);
        }

        GritLog.log(Log.DEBUG, mState.toString());
    }

    /**
     * The global running flag is static state in GritPlayerState. A failed library load leaves it
     * unset, unless other code set it earlier.
     */
    private boolean checkSoLoad() {
        if (mLibMainLoaded) {
            GritPlayerState.setGlobalRunning();
        }

        if (!GritPlayerState.isGlobalRunning()) {
            showErrorDialog();
            return false;
        }
        return true;
    }

    public static void enableWallpaperMode(boolean enable) {
        wallpaperMode = enable;
    }

    private void finish() {
        // Skips the call when there is no Activity or it is already finishing.
        if ((currentActivity != null) && !currentActivity.isFinishing()) {
            currentActivity.finish();
        }
    }

    public static boolean getAccessResourceDirect() {
        return mAccessAssetsResourceDirect;
    }

    private void hideStatusBar() {
        if (currentActivity == null) {
            return;
        }

        Window window = currentActivity.getWindow();
        // Makes the window fullscreen and lets the layout extend into display cutouts along the
        // short edges.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置页面延伸进刘海
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);

        // 隐藏状态栏和导航栏
        int statusBarVisibility = window.getDecorView().getSystemUiVisibility();

        // The flags are ORed into the current visibility, so flags already set on the decor view
        // are kept.
        statusBarVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        statusBarVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        statusBarVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        window.getDecorView().setSystemUiVisibility(statusBarVisibility);
    }

    private boolean imuLowerChange() {
        // Called once per counted FrameScheduler frame. While no reset runs and both axes lie
        // inside ±mSensor30Limits, the count grows; any larger reading resets it.
        if (!hasSlowReset && mGyroscopeX < mSensor30Limits && mGyroscopeX > -mSensor30Limits && mGyroscopeY < mSensor30Limits && mGyroscopeY > -mSensor30Limits) {
            // The pre-increment makes the eleventh consecutive small-motion call the first to
            // return true.
            return ++mLowerIMUIndex > 10;
        } else {
            mLowerIMUIndex = 0;
        }
        return false;
    }

    private void initStorage() {
        // Sets up external storage and points captures at its Medias/ directory.
        ExternalStorage.init(mContext.getApplicationContext());
        mCaptureDirPath = ExternalStorage.getExternalDir("Medias/");
        GritLog.log(Log.INFO, "GritPlayer captureDir:" + mCaptureDirPath);
    }

    private void initView() {
        mGlView = CreateGlView();

        addView(mGlView);
        if (mEnableBackButton) {
            addBackIconView();
        }
    }

    private boolean isFinishing() {
        // The result is cached. Once the Activity reports finishing, or quit or shutdownGrit set
        // the flag, it stays true.
        if (!mQuitting && currentActivity != null) {
            mQuitting = currentActivity.isFinishing();
        }

        return mQuitting;
    }


    private void kill() {
        // Kills this process, so code after a kill in quit does not run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //加载 动态链接 库。
    protected static boolean loadLibraryStatic(String libName) {
        // Returns false on a missing library or any other exception, and logs the reason instead
        // of throwing.
        try {
            System.loadLibrary(libName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            GritLog.log(Log.ERROR, "Unable to find " + libName);
        } catch (Exception e) {
            GritLog.log(Log.ERROR, "Unknown error " + e);
        }

        return false;
    }

    private void runOnUiThread(Runnable r) {

        // Without an Activity the runnable is dropped. changeSurfaceSize and displayChanged
        // therefore change no views in that case.
        if (currentActivity != null) {
            currentActivity.runOnUiThread(r);
        } else {
            GritLog.log(Log.WARN, "Not running Grit from an Activity; ignored...");
        }
    }

    private void sendSurfaceChangedEvent() {
        // Does nothing before the library is running or after unloadNative. The posted runnable
        // reads mOrientation only when the loop thread runs it.
        if (!GritPlayerState.isGlobalRunning()) {
            return;
        }
        final Runnable postSurfaceChanged = () -> nativeSendSurfaceChangedEvent(mOrientation);

        if (m_MainThread != null) {
            m_MainThread.postSurfaceChanged(postSurfaceChanged);
        }
    }

    public static void setAccessResourceDirect(boolean enable) {
        mAccessAssetsResourceDirect = enable;
    }

    public static void setExitMode(int mode) {
        GritPlayer.mExitMode = mode;
    }

    public static void setInternalUpdate(boolean value) {
        internalUpdate = value;
    }

    public static void setScreenStatic(boolean value) {
        // Keeps internal updates opposite to the static flag. For example, setScreenStatic(true)
        // also stops FrameScheduler from requesting frames.
        mScreenStatic = value;
        internalUpdate = !value;
    }

    /**
     * FrameScheduler.doFrame replaces this value on every counted frame, so a mode set here mainly
     * matters for the DISABLE check in IsFollowVsync.
     */
    @SuppressWarnings("unused")
    public static void setVSyncMode(int vsyncMode) {
        mVSyncMode = vsyncMode;
    }

    private void showAlert(String title, String text, String button1String, String button2String, boolean isAquired) {
    }

    private void showErrorDialog() {

        GritLog.log(Log.ERROR, "showErrorDialog");
    }

    private void shutdown() {
        GritLog.log(Log.INFO, "GritPlayer shutdown on MainThread");

        nativeShouldQuit();
    }

    /**
     * Shutdown the CalroNex engine on the main loop thread and wait for the shutdown command
     * to complete. Uses a semaphore to wait for the call; nothing happens unless the native
     * library is running.
     */
    private void shutdownGrit() {
        GritLog.log(Log.INFO, "GritPlayer shutdownGrit");
        // Returns at once when the library is not running, which also covers the state after
        // unloadNative.
        if (!GritPlayerState.isGlobalRunning()) {
            return;
        }

        // Starts with no permits. The quit sequence releases one or two permits on the loop
        // thread, and the count decides below whether quit follows.
        final Semaphore semaphore = new Semaphore(0);

        Runnable quitSequence = null;
        // When the Activity is finishing or quit has started, only shutdown runs. Otherwise the
        // engine is paused first and two permits are released.
        if (isFinishing()) {
            GritLog.log(Log.INFO, "puase grit is finished");
            quitSequence = () -> {
                shutdown();
                semaphore.release();
            };
        } else {
            quitSequence = () -> {
                nativePause();
                mQuitting = true;
                shutdown();
                semaphore.release(2);
            };
        }

        GritLog.log(Log.INFO, "start shutdown GritPlayer engine...");
        if (m_MainThread != null) {
            m_MainThread.shutDown(quitSequence);
        }
        // The tryAcquire below uses the timeout form: it takes a single permit and blocks the
        // calling thread for at most two seconds.
        GritLog.log(Log.INFO, "finish shutdown GritPlayer engine");

        // Block the calling thread until the semaphore is released or the timeout passes.
        try {
            // Give up after ANR_TIMEOUT_SECONDS seconds of waiting to release semaphore.
            if (!semaphore.tryAcquire(2, TimeUnit.SECONDS)) {
                GritLog.log(Log.WARN, "Timeout while trying to pause the Grit Engine.");
            }
        } catch (InterruptedException e) {
            GritLog.log(Log.WARN, "UI thread got interrupted while trying to pause the Grit Engine.");
        }

        // If paused in native, quit.
        if (semaphore.drainPermits() > 0) {
            // drainPermits counts what is left after tryAcquire took one permit. One released
            // permit leaves 0, so there is no quit; two leave 1, and quit() follows. quit sets
            // mQuitting before calling back here, so that re-entry takes the one-permit branch.
            quit();
        }
    }

    private void startCalroNex() {
        GritLog.log(Log.INFO, "GritPlayer start CalroNex");
        // Guarded, so a second call does not resume the engine twice or add a second SurfaceView.
        if (mIsInitialized) {
            return;
        }

        checkResumePlayer();
        if (!wallpaperMode) {
            initView();
        }
        mIsInitialized = true;
        GritLog.log(Log.INFO, "GritPlayer start CalroNex sucess");
    }

    private void stopInterInternalUpdate() {
        // Acts only when internal updates are on. It marks rendering as stopped and removes the
        // vsync callback when vsync is followed.
        if (IsInternalUpdate()) {
            mNotRender = true;
            setInternalUpdate(false);
            if (IsFollowVsync()) {
                mChoreographer.removeFrameCallback(mFrameScheduler);
            }
        }
    }

    private void swapViews(View newView, View oldView, boolean pauseEngine) {
        boolean wasPaused = false;
        // Pauses only when asked and not already paused. The resume at the end runs only if this
        // call did the pausing.
        if (pauseEngine && !mState.isPaused()) {
            this.pause();
            wasPaused = true;
        }


        if (newView != null) {
            ViewParent currentParent = newView.getParent();
            // A view with another parent is detached first, since a view can have only one parent,
            // then added and brought to the front.
            if (currentParent != this) {
                if (currentParent instanceof ViewGroup) {
                    ((ViewGroup) currentParent).removeView(newView);
                }
                addView(newView);
                bringChildToFront(newView);
                newView.setVisibility(View.VISIBLE);
            }
        }

        // The old view is hidden and removed only when this player is its parent.
        if ((oldView != null) && (oldView.getParent() == this)) {
            oldView.setVisibility(View.GONE);
            removeView(oldView);
        }

        if (pauseEngine && wasPaused) {
            this.resume();
        }
    }

    private void triggerInterInternalUpdate() {
        // Acts only when internal updates are off. It stops the accelerometer check, requests a
        // frame at once, and re-posts the vsync callback.
        if (!IsInternalUpdate()) {
            mNotRender = false;
            mSensorManager.unregisterListener(mAccelerometerSensorEventListener);
            setInternalUpdate(true);
            this.nextFrame();
            if (IsFollowVsync()) {
                mChoreographer.postFrameCallback(mFrameScheduler);
            }
        }
    }

    private void unloadNative() {
        // Clears the static global flag, so injectEvent, queueGLThreadEvent, lowMemory and
        // sendSurfaceChangedEvent become no-ops.
        if (!GritPlayerState.isGlobalRunning()) {
            return;
        }

        GritPlayerState.clearGlobalRunning();

    }

    private boolean updateDisplayInternal(final int displayId, final Surface surface) {
        // Returns false without effect when the library is not running or the loop thread is gone.
        if (!GritPlayerState.isGlobalRunning()) {
            return false;
        }

        if (m_MainThread == null) {
            return false;
        }

        final Runnable recreateTargets = () -> {
            nativeRecreateGfxState(displayId, surface);
        };

        // Display 0 surfaces go through the loop thread's acquired and lost paths. For any other
        // display id, the engine state is rebuilt on the calling thread.
        if (displayId == 0) {
            if (surface == null) {
                m_MainThread.surfaceLost(recreateTargets);
            } else {
                m_MainThread.surfaceAcquired(recreateTargets);
            }
        } else {
            recreateTargets.run();
        }
        return true;
    }

    /**
     * Update the screen orientation from the current rotation when a surface is given,
     * then pass the surface to the engine unless the main display is overridden.
     */
    private void updateGLDisplay(int displayId, Surface surface) {

        // A null surface keeps the previous orientation. Only a new surface updates it from the
        // display rotation.
        if (surface != null) {
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int rotation = display.getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    mOrientation = GRIT_SCREEN_LANDSCAPE_LEFT;
                    break;
                case Surface.ROTATION_180:
                    mOrientation = GRIT_SCREEN_PORTRAIT_UPSIDEDOWN;
                    break;
                case Surface.ROTATION_270:
                    mOrientation = GRIT_SCREEN_LANDSCAPE_RIGHT;
                    break;
                case Surface.ROTATION_0:
                    mOrientation = GRIT_SCREEN_PORTRAIT;
                    break;
                default:
                    break;
            }
        }

        // While displayChanged has put an external surface on the default display, the
        // SurfaceView's own surfaces are not passed on.
        if (mMainDisplayOverride) {

            return;
        }

        updateDisplayInternal(displayId, surface);
    }

    /**
     * Add a view to the player.
     *
     * @param layout                      The view to add.
     * @param shouldReplaceContentView    When true, the SurfaceView we manage will be removed from
     *                                    the view hierarchy and the supplied view will take its place.
     * @param shouldWaitForViewAttachment When true, the engine is paused while the views are swapped
     *                                    and resumed afterwards.
     */
    public void addViewToPlayer(View layout, boolean shouldReplaceContentView, boolean shouldWaitForViewAttachment) {
        GritLog.log(Log.INFO, " addViewToPlayer, "
                + "shouldReplaceContent: " + shouldReplaceContentView
                + " pauseEngine:" + shouldWaitForViewAttachment);

        swapViews(layout, shouldReplaceContentView ? mGlView : null, shouldWaitForViewAttachment);

        boolean success;
        // Success needs the new view under this player, and either the SurfaceView gone when
        // replacement was asked for, or still attached here.
        boolean replaceContentComplete = layout.getParent() == this;
        boolean replaceSurfaceComplete = shouldReplaceContentView && (mGlView == null || mGlView.getParent() == null);
        boolean removeContentComplete = mGlView != null && mGlView.getParent() == this;

        success = replaceContentComplete && (replaceSurfaceComplete || removeContentComplete);

        if (!success) {
            // Log any failures.
            if (!replaceContentComplete) {
                {
                    GritLog.log(Log.ERROR, "addViewToPlayer: Failure adding view to hierarchy");
                }
            }

            if (!replaceSurfaceComplete && !removeContentComplete) {
                {
                    GritLog.log(Log.ERROR, "addViewToPlayer: Failure removing old view from hierarchy");
                }
            }
        }
        removeSettingView();
    }

    public void changeSurfaceSize(int x, int y, int width, int height) {
        // Before the SurfaceView exists, the rectangle is only stored for CreateGlView.
        // Afterwards, new layout params are posted to the UI thread.
        if (null == mGlView) {
            mPreviewX = x;
            mPreviewY = y;
            mPreviewWidth = width;
            mPreviewHeight = height;
            return;
        }

        runOnUiThread(() -> {
            FrameLayout.LayoutParams parames = new FrameLayout.LayoutParams(width, height, Gravity.TOP);
            parames.setMargins(x, y, 0, 0);
            mGlView.setLayoutParams(parames);
        });
    }

    public void configurationChanged(Configuration newConfig) {
        GritLog.log(Log.INFO, "GritPlayer configurationChanged");
        // Adds the back button only if it does not exist yet, because addBackIconView returns
        // early after the first call.
        if (mEnableBackButton) {
            addBackIconView();
        }
    }

    protected void disableLogger() {

        GritLog.setEnabled(false);
    }

    /**
     * Notify the engine of a display change event.
     */
    public boolean displayChanged(final int displayId, final Surface surface) {
        // In view mode, a surface on the default display hides the player's own SurfaceView, and a
        // null surface puts it back; both changes run on the UI thread.
        if (displayId == Display.DEFAULT_DISPLAY && !wallpaperMode) {

            mMainDisplayOverride = (surface != null);

            runOnUiThread(() -> {
                if (mMainDisplayOverride) {
                    removeView(mGlView);
                } else {
                    addView(mGlView);
                }
            });
        }
        // Forwarded in every case, including wallpaper mode and non-default displays.
        return updateDisplayInternal(displayId, surface);
    }

    public boolean hasUserPermission(String permission) {
        // Checks the permission against the context the player was built with.
        return (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public void initPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    /**
     * Inject an InputEvent into the Grit engine.
     *
     * @param event - Dispatch the InputEvent to Grit.
     */
    public boolean injectEvent(final InputEvent event) {
        // All input overrides below route here. When the library is not running, they report the
        // event as not handled.
        if (!GritPlayerState.isGlobalRunning()) {
            return false;
        }
        return nativeInjectEvent(event);
    }

    protected boolean loadLibrary(String libName) {
        // Delegates to the static loader, which returns false instead of throwing.
        return loadLibraryStatic(libName);
    }

    public void lowMemory() {
        GritLog.log(Log.INFO, "GritPlayer lowMemory");
        if (!GritPlayerState.isGlobalRunning()) {
            return;
        }
        // The engine's low-memory handler runs on the loop thread, or inline when the caller is
        // already that thread.
        queueGLThreadEvent(() -> nativeLowMemory());
    }

    public void nativeReloadWallpaper() {
        nativeReloadWallpaperImp();
        GritLog.log(Log.INFO, "nativeReloadWallpaper :  mNotRender: " + mNotRender);
        // When internal updates are off, nothing else would draw the reloaded scene, so zero
        // rotation is sent and a single frame is requested.
        if (mNotRender) {
            nativeSetGyroscope(0, 0, 1.0f);
            nextFrame();
        }
    }

    /**
     * Schedule a frame to be rendered.
     */
    public void nextFrame() {
        // Does nothing after quit has cleared the loop thread.
        if (null != m_MainThread) {
            m_MainThread.requestNextFrame();
        }
    }

    public void onBackPressed() {
        if (currentActivity != null) {
            currentActivity.onBackPressed();
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Every input callback returns the engine's answer as the view's handled result.
        return injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    /**
     * Capture touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return injectEvent(e);
    }

    /**
     * Pause this player.
     * <p>
     * Stops the frame callbacks and the gyroscope listener, pauses the engine on the main loop
     * thread when its surface is ready, and marks the state as paused.
     */
    public void pause() {
        // Stops vsync-driven frames and gyroscope input before the engine pauses.
        if (IsFollowVsync()) {
            mChoreographer.removeFrameCallback(mFrameScheduler);
        }

        mSensorManager.unregisterListener(mGyroscopeSensorEventListener);
        GritLog.log(Log.INFO, "GritPlayer pause");
        if (m_MainThread != null) {
            final Runnable pauseEngine = () -> {
                // Checked on the loop thread when the runnable runs, so nativePause is skipped
                // when no surface is attached.
                if (m_MainThread.isSurfaceReady()) {
                    nativePause();
                }
            };
            m_MainThread.pause(pauseEngine);
        }

        // The state is updated right away, while the native pause happens later on the loop
        // thread.
        mState.setRunning(false);
        mState.setPaused(true);
    }

    public void queueGLThreadEvent(Runnable runnable) {
        if (!GritPlayerState.isGlobalRunning()) {
            return;
        }

        Thread currentThread = Thread.currentThread();
        // Runs the work inline when called from the loop thread itself; otherwise it is queued.
        // The work is dropped when the thread is gone or the library is not running.
        if (currentThread == m_MainThread) {
            runnable.run();
        } else if (m_MainThread != null) {
            m_MainThread.enqueue(runnable);
        }
    }

    /**
     * Shutdown application.
     * <p>
     * pause(), if needed, shut down the engine and stop the main loop thread;
     * the process is killed when the exit mode is {@link #EXIT_MODE_KILL_PROCESS}.
     */
    public void quit() {
        // The order matters: stop vsync callbacks, mark quitting, pause, shut the engine down,
        // stop the thread, then kill the process or unload.
        GritLog.log(Log.INFO, "quit, mExitMode: " + mExitMode + "--mState.isPaused(): " + mState.isPaused());
        if (IsFollowVsync()) {
            mChoreographer.removeFrameCallback(mFrameScheduler);
        }

        mQuitting = true;

        if (!mState.isPaused()) {
            this.pause();
        }
        shutdownGrit();

        if (m_MainThread != null) {
            m_MainThread.quit();

            try {
                // join gives the loop thread up to 2000 ms and then returns even if it still runs.
                // The loop thread is interrupted only when the calling thread is interrupted while
                // waiting.
                m_MainThread.join(ANR_TIMEOUT_SECONDS * 1000);
            } catch (InterruptedException e) {
                {
                    GritLog.log(Log.WARN, "quit, join timeout, " + e.getLocalizedMessage());
                }
                m_MainThread.interrupt();
            }

            m_MainThread = null;
        }

        if (GritPlayerState.isGlobalRunning()) {
            removeAllViews();
        }

        // The kill ends the process, so unloadNative below runs only for other exit modes.
        if (GritPlayer.mExitMode == GritPlayer.EXIT_MODE_KILL_PROCESS)   //杀死进程
        {
            kill();
        }

        this.unloadNative();
    }

    public void removeViewFromPlayer(View layout, boolean shouldWaitForViewAttachment) {
        GritLog.log(Log.INFO, " removeViewFromPlayer");
        // The reverse of addViewToPlayer: the SurfaceView returns and the given layout is removed.
        swapViews(mGlView, layout, shouldWaitForViewAttachment);
        addSettingView();
    }

    public void requestUserPermission(final String permission) {
        // The callback only logs the result.
        PermissionHelper.requestPermissions(new String[]{permission}, 10001, (success, code) -> GritLog.log(Log.INFO, permission + "is: " + success));
    }

    public void requestUserPermissions(final String[] permissions) {
        PermissionHelper.requestPermissions(permissions, 10004, (success, code) -> GritLog.log(Log.INFO, permissions + "is: " + success));
    }

    /**
     * Resume this Player.
     * Restarts the frame callbacks and the gyroscope listener, clears the paused state
     * and resumes the engine when the player is active.
     */
    public void resume() {
        GritLog.log(Log.INFO, "GritPlayer resume");
        // The low-power count restarts, so protection waits a full period again after each resume.
        mLowPowerProtectionFrame = 0;
        if (IsFollowVsync()) {
            mChoreographer.postFrameCallback(mFrameScheduler);
        }
        if (!mScreenStatic) {
            // When the screen is static, no gyroscope events arrive, so no still count or flat
            // reset can begin.
            mSensorManager.registerListener(mGyroscopeSensorEventListener, mGyroscopeSensor, SensorManager.SENSOR_DELAY_GAME);
        }
        mState.setPaused(false);

        checkResumePlayer();
    }

    public String saveRecordScreen(int[] mPixels) {
        // mPixels must hold at least surface width × height ints. For example, a 1080×2340 surface
        // needs 2527200 entries, or copyPixelsFromBuffer throws.
        Bitmap bitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
        IntBuffer mBuffer = IntBuffer.wrap(mPixels);
        bitmap.copyPixelsFromBuffer(mBuffer);
        if (mCaptureDirPath == null) {
            initStorage();
        }
        // The file name is the current formatted time plus .jpg, inside the capture directory.
        String capturePath = mCaptureDirPath + "/" + TimestampUtils.formatCurrentTime() + ".jpg";
        return FileUtils.writePicture(bitmap, capturePath);
    }

    public void sendMessage2Engine(String key, String command) {
        // Passes the key and command to the engine unchanged.
        nativeSendMessageToEngine(key, command);
    }

    /**
     * 注册 reset 完成回调
     */
    public void setAndroidNotifyListener(IMUResetFinishListener androidNotifyListener) {
        // The listener object is handed to the engine.
        nativeAndroidNotifyListener(androidNotifyListener);
    }

    public void setDynamicFps(boolean enable) {
        mDynamicFps = enable;
    }

    public void setLowPowerProtection(boolean enable){
        mEnableLowPowerProtection = enable;
    }

    public void setLowPowerProtectionFrameConst(int frames) {
        mLowPowerProtectionFrameConst = frames;
    }

    public void setScreenOrientation(int orientation) {
        // Codes outside 1..5, or the lack of an Activity, leave the requested orientation
        // unchanged.
        int mode = -1;
        switch (orientation) {
            case GRIT_SCREEN_PORTRAIT:
                mode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case GRIT_SCREEN_PORTRAIT_UPSIDEDOWN:
                mode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                break;
            case GRIT_SCREEN_LANDSCAPE_LEFT:
                mode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case GRIT_SCREEN_LANDSCAPE_RIGHT:
                mode = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case GRIT_SCREEN_AUTO_ROTATE:
                mode = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                break;
            default:
                break;
        }
        if (mode != -1 && currentActivity != null) {
            currentActivity.setRequestedOrientation(mode);
        }
    }

    public void setSensor30Limits(float limits) {
        mSensor30Limits = limits;
    }

    public void setSensorAccurary(float value) {
        mSensorAccurary = value;
    }

    /**
     * Only used in wallpaperMode
     * Set an external GL Surface on the engine.
     */
    public void surfaceChanged(final SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Only in wallpaper mode, where the host's holder replaces the SurfaceView callbacks with
        // the same steps.
        if (!wallpaperMode) {
            GritLog.log(Log.WARN, "surfaceChanged, only valid in wallpaper mode");
            return;
        }
        GritLog.log(Log.INFO, "GritPlayer surfaceChanged " + "width=" + width + ", height=" + height + ", orientation=" + mOrientation + "-external surface");
        GritPlayer.nativeSetAppStartTime(System.currentTimeMillis() - mStartTime);
        updateGLDisplay(0, surfaceHolder.getSurface());
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        sendSurfaceChangedEvent();
    }

    public void surfaceCreated(final SurfaceHolder surfaceHolder) {
        if (!wallpaperMode) {
            GritLog.log(Log.WARN, "surfaceCreated, only valid in wallpaper mode");
            return;
        }
        GritLog.log(Log.INFO, "GritPlayer surfaceCreated, external surface");

    }

    public void surfaceDestroy(final SurfaceHolder surfaceHolder) {
        // Only in wallpaper mode. It mirrors the SurfaceView's surfaceDestroyed: the timer
        // restarts and a null surface is passed on.
        if (!wallpaperMode) {
            GritLog.log(Log.WARN, "surfaceDestroy, only valid in wallpaper mode");
            return;
        }
        GritLog.log(Log.INFO, "GritPlayer surfaceDestroyed, cost time:" + (System.currentTimeMillis() - mStartTime) + "-external surface");
        mStartTime = System.currentTimeMillis();
        GritLog.log(Log.INFO, "GritPlayer surfaceDestroyed external surface");
        updateGLDisplay(0, null);
    }

    /**
     * Change the 'has focus' state of the player.
     * @param hasFocus True if the player has focus.
     */
    public void windowFocusChanged(boolean hasFocus) {
        GritLog.log(Log.INFO, "GritPlayer windowFocusChanged: " + hasFocus);

        // Focus is recorded first, then the loop thread is told, then the engine is resumed if the
        // state is now active.
        mState.setHasFocus(hasFocus);

        if (m_MainThread != null) {
            if (hasFocus) {
                m_MainThread.focusGained();
            } else {
                m_MainThread.focusLost();
            }
        }

        checkResumePlayer();
    }
    private void addSettingView() {
        // todo 添加设置界面
    }

    private void removeSettingView() {
    }

    public static native void nativeARAddModel(String modelPath, float rotation);
    public static native void nativeARAddPicture(String picturePath, int width, int height);
    public static native void nativeARAddText(String text, int fontColor);
    public static native void nativeARAddVideo(String videoPath);
    public static native void nativeARDeleteObj();

    private native void nativeAndroidNotifyListener(IMUResetFinishListener resetFinishListener);
    private static native void nativeCaptureFrame();

    private native void nativeFocusChanged(boolean hasFocus);

    public static native long nativeGetVideoDurationMs();

    private native void nativeInit(Context context, String internal, String externalPath, boolean accessAssetsResourceDirect, AssetManager assets);

    private native boolean nativeInjectEvent(InputEvent event);

    public static native void nativeJsCallEngine(String json);

    private native void nativeLowMemory();

    private native boolean nativePause();

    public static native void nativePlayMovie(boolean play);

    private native void nativeRecreateGfxState(int displayId, Surface surface);

    private native void nativeReloadWallpaperImp();

    /**
     * Its result becomes the loop thread's shouldContinue answer.
     */
    private native boolean nativeRender();

    private native void nativeResume();

    public native int nativeGetExternalTextureId();

    private native void nativeSendMessageToEngine(String buffer, String argument);

    private native void nativeSendSurfaceChangedEvent(int orientation);

    public static native void nativeSetAppStartTime(long elapsedTime);

    public static native void nativeSetAssetTime(long assetTime);

    /**
     * Every call in this class passes 1 as the third value.
     */
    private native void nativeSetGyroscope(float x, float y, float z);

    private native void nativeSetRotation(int rotation);

    private native void nativeSetRotationVector(float[] rotationMatrix);

    private native boolean nativeShouldQuit();

    public native void nativeLoadWallpaperTextures(String whiteBgTexturePath, String whiteBgModel, String model, String mask, String backBgTexturePath, String cubeMapPath);
    public native void nativeSetWallpaperCamera(float fov, float focusVerticalOffset, float focusHorizontalOffset, float focusDepthOffset);
    public native void nativeSetWallpaperCameraType(int cameraType);

    public native void nativeSetWallpaperEnlargeScale(boolean enable, float scaleCenter,float scaleTop,float scaleButton);
    public native void nativeSetWallpaperMultiplier(float whiteBgLight,float frondBgLight);
    public native void nativeSetWallpaperName(byte name);
    public native void nativeResetWallpaperCamera();
    /**
     * This class calls it with 20 to start a slow reset and with 0 when motion interrupts one.
     */
    public native void nativeResetWallpaperCameraSlow(int frameCount);
    public native void nativeSetViewPortClip(float[] viewPortClip);//{0.0f,0.0f,0.0f,0.0f}
    public native void nativeSetViewPort(float left,float up);//{0.0f,0.0f}
    public native void nativeSetBackgroundClip(float[] bgClip);//{0.0f,0.0f,0.0f,0.0f}

    public native void nativeSetBackgroundColor(int r, int g, int b);
    public native void nativeSetFrameInterval(long interval);
    public native void nativeSetAttenuation(float near, float far);
    public native void nativeSetRenderpass(int settings);
    public native void nativeSetDelayMoveScale(float delayScale);
    public native void nativeSetWallpaperDepthScale(boolean enable, float oceanScale, float beachScale, float mountainScale);
    public native void nativeSwitchWallpaperMode(int mode);
    public native void nativeResetWallpaper(int modelType);

    private void writeFrameData(int[] pixels) {
    }

    public void enableProfile(boolean enable) {
    }

    public void engineCallJs(String json) {
    }

    public boolean resumeVideoPlayer() {
        return true;
    }

    public boolean pauseVideoPlayer() {
        return true;
    }

    public boolean stopVideoPlayer() {
        return true;
    }

    public boolean showVideoPlayer(String video_src, int video_id, int vertical_split, int initial_quality, boolean initial_muted, int ll_x,
                                   int ll_y, boolean independent_decks, float final_resize, int vertical_blur, int fade_in_ms, int fade_out_ms) {
        return false;
    }

    public  void hideWebView() {
        return ;
    }
    public void showWebView(String webUrl){
    }

    public void start() {
    }

    public void startRecordAudio(boolean enable, String path) {
    }

    public void startRecordVideo(boolean enable, String path) {
    }

    public void stop() {
    }

    public String stopRecordAudio() {
        return "";
    }

    public String stopRecordVideo() {
        return "";
    }

    /**
     * Assigned in the constructor before the checkSoLoad early return, so they exist even when the
     * library failed to load.
     */
    private SensorManager mSensorManager;                   //管理器
    private Sensor mAccelerometerSensor;            //加速度传感器
    private Sensor mRotationVectorSensor;                   //旋转姿态传感器
    private SensorEventListener mAccelerometerSensorEventListener;              //加速度传感器监听事件
    private SensorEventListener mRotationVectorSensorEventListener;              //旋转姿态监听事件


    private Sensor mGyroscopeSensor;                //陀螺仪
    private SensorEventListener mGyroscopeSensorEventListener;      //陀螺仪监听事件
    /**
     * False after construction. quit and the non-finishing shutdown sequence set it, and
     * isFinishing copies the Activity's finishing state into it.
     */
    private boolean mQuitting;


    /**
     * Posted by resume and triggerInterInternalUpdate, and removed by pause, quit and
     * stopInterInternalUpdate when vsync is followed.
     */
    class FrameScheduler implements Choreographer.FrameCallback {

        @Override
        public void doFrame(long frameTimeNanos) {
            // Re-posts itself first, so every early return below still keeps the callback chain
            // alive.
            mChoreographer.postFrameCallback(this);
            long diffTime = frameTimeNanos - mLastFrameTimeNanos;

            // Callbacks less than 1 ms apart are dropped. A second callback for the same vsync, as
            // after the scheduler was posted twice, has a difference of 0 and is skipped here.
            if (diffTime < 1000000) {
                //刷新间隔太短，有些设备会产生双倍刷新
                mLastFrameTimeNanos = frameTimeNanos;
                return;
            }

            mLastFrameTimeNanos = frameTimeNanos;
            //当前是否要驱动渲染画面
            if (IsInternalUpdate()) {
                // This counter on the loop thread object drives the refresh-rate thinning below.
                m_MainThread.lastFrameTime++;

                //高刷新率屏幕强制降频
                float refreshRate = mDisplay.getRefreshRate();

                // Above 100 Hz only even counts render. For example, a 120 Hz display gives about
                // 60 requested frames a second.
                if (refreshRate > 100) {
                    mVSyncMode = VSYNC_MODE_HALF;
                    if (m_MainThread.lastFrameTime % mVSyncMode != 0) {
                        return;
                    }
                } else if (refreshRate > 80) {
                    // Between 80 and 100 Hz, a callback is skipped whenever the counter is a
                    // multiple of 3, so two of every three callbacks render.
                    mVSyncMode = VSYNC_MODE_TWO_THIRDS;
                    if (m_MainThread.lastFrameTime % VSYNC_MODE_THIRD == 0) {
                        return;
                    }
                } else {
                    mVSyncMode = VSYNC_MODE_ENABLE;
                }

                // Both counters advance only for callbacks that passed the refresh-rate thinning.
                mDynamicVsyncIndex++;
                mLowPowerProtectionFrame++;
                // The equality makes the protection reset fire once per count cycle. The count
                // then keeps growing until reset_end or resume sets it back to 0.
                if (mLowPowerProtectionFrame == mLowPowerProtectionFrameConst && mEnableLowPowerProtection) {
                    GritLog.log(Log.INFO, "GritPlayer, enter low power mode close vsync, start reset and imu!!");
                    nativeResetWallpaperCameraSlow(20);
                }

                // During small motion, odd counts render and even counts are skipped. For example,
                // at 60 Hz about 30 frames a second are requested.
                if (imuLowerChange() && mDynamicVsyncIndex % 2 != 0) {
                    //IMU 微动时隔帧渲染
                    return;
                }
                // The frame request goes to the loop thread, which renders one native frame.
                nextFrame();
            }
        }
    }

}
