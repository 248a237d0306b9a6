/*
 * Watches device heat from two sources and turns it into a three-step VFXThermalLevel for one
 * listener. On API 30 and above, a PowerManager thermal status listener maps platform statuses
 * directly, and getThermalHeadroom polls the headroom with a 500 ms cache that isAPISupported
 * relies on. A Binder callback registered with the IAwareSdkService delivers integer levels, which
 * are mapped on the main thread. onCreate adds both sources and onDestroy removes them. If the
 * service dies, binderDied starts delayed lookups through AwareCheckHandler that register the
 * callback again.
 */
package com.dorbebex.mage;

import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.hihonor.android.iaware.IAwareSdkEx;
import com.hihonor.android.os.ServiceManagerEx;
import com.hihonor.android.util.NoExtAPIException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android动态性能框架（ADPF）控制逻辑
 */
public class MAGEADPFManager {
    private static final String TAG = "MAGEADPFManager";
    /**
     * An iAware level at or above this maps to SignificantImpact and may post MSG_THERMAL_EXCEED.
     */
    private static final int THERMAL_EXCEED_LEVEL = 4;
    /**
     * Calls to getThermalHeadroom closer together than this many milliseconds get the cached value
     * instead of a new PowerManager query.
     */
    private static final int MINIMUM_HEADROOM_TIME_MILLIS = 500;
    private static final int MSG_CHECK_SDK_SERVICE = 101;
    private static final int MSG_THERMAL_EXCEED = 102;
    /**
     * Delay between service lookups after a death; together with RETRY_TIMES, lookups run with
     * counts 1 to 3 and stop at count 4.
     */
    private static final int RETRY_INTERVAL = 5000;
    private static final int RETRY_TIMES = 3;

    // 指示设备当前承受的热量影响级别。温度升高前的临界级别，热缓解前超标的临界级别
    public enum VFXThermalLevel {
        NoImpact,
        LightImpact,
        SignificantImpact,
    }

    // 感知到温度影响的回调接口
    public interface OnThermalLevelChangeListener {
        void onThermalLevelChanged(VFXThermalLevel thermalLevel);
    }

    PowerManager powerManager;
    PowerManager.OnThermalStatusChangedListener listener;
    Context applicationContext;
    ThermalCallback thermalCallback;
    OnThermalLevelChangeListener onThermalLevelChangeListener = null;
    int awareResId = 3034;
    /**
     * Written on the binder thread by ThermalCallback and read later by a main-thread runnable;
     * reset to 0 when the service dies, so a new high level counts as a change.
     */
    private int currentTemperatureLevel = 0;
    Handler uiHandler = null;
    /**
     * Prevents adding the PowerManager listener twice across repeated onCreate calls, and removing
     * one that was never added.
     */
    boolean listenerAdded = false;
    /**
     * elapsedRealtime of the last real query; starting at 0 makes the first call query
     * PowerManager unless less than 500 ms have passed since boot.
     */
    private final AtomicLong mLastHeadroomUpdate = new AtomicLong(0L);
    private float lastHeadroomValue = 0.0f;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * that thread needs one.
     */
    private AwareCheckHandler awareCheckHandler = new AwareCheckHandler();

    /**
     * listener is built only on API 30 and above and stays null otherwise; every use of it sits
     * behind the same version check.
     */
    MAGEADPFManager(Context context) {
        this.applicationContext = context.getApplicationContext();
        this.uiHandler = new Handler(applicationContext.getMainLooper());
        this.powerManager = (PowerManager) context.getSystemService("power");
        if (Build.VERSION.SDK_INT >= 30) {
            this.listener = new PowerManager.OnThermalStatusChangedListener() {
                @Override
                public void onThermalStatusChanged(int newStatus) {
                    float headroom = getThermalHeadroom();
                    Log.d(TAG, "ThermalStatus changed: " + newStatus + "," + (Float.isNaN(headroom) ? -1 : headroom));
                    // NONE maps to NoImpact, LIGHT and MODERATE to LightImpact, SEVERE through
                    // SHUTDOWN to SignificantImpact; any other status produces no callback.
                    if (newStatus == PowerManager.THERMAL_STATUS_NONE) {
                        if (onThermalLevelChangeListener != null) {
                            onThermalLevelChangeListener.onThermalLevelChanged(VFXThermalLevel.NoImpact);
                        }
                    } else if (newStatus == PowerManager.THERMAL_STATUS_SEVERE || newStatus == PowerManager.THERMAL_STATUS_CRITICAL
                            || newStatus == PowerManager.THERMAL_STATUS_EMERGENCY || newStatus == PowerManager.THERMAL_STATUS_SHUTDOWN) {
                        if (onThermalLevelChangeListener != null) {
                            onThermalLevelChangeListener.onThermalLevelChanged(VFXThermalLevel.SignificantImpact);
                        }
                    } else if ((newStatus == PowerManager.THERMAL_STATUS_LIGHT || newStatus == PowerManager.THERMAL_STATUS_MODERATE)
                            && onThermalLevelChangeListener != null) {
                        onThermalLevelChangeListener.onThermalLevelChanged(VFXThermalLevel.LightImpact);
                    }
                }
            };
        }
    }

    /**
     * Does nothing and schedules no retry if ServiceManagerEx has no IAwareSdkService. Otherwise
     * it links the callback for death notification before registering it under awareResId and this
     * package. Missing extension APIs are only logged, and thermalCallback stays set, so onCreate
     * will not try again.
     */
    void registerAwareThermalCallback(Context context) {
        Object object = ServiceManagerEx.getService("IAwareSdkService");
        if (object != null) {
            Log.i(TAG, "[iAware] register iaware callback");
            if (thermalCallback == null) {
                thermalCallback = new ThermalCallback();
            }
            thermalCallback.linkToSdkService();
            try {
                IAwareSdkEx.registerCallback(awareResId, context.getPackageName(), thermalCallback);
            } catch (NoExtAPIException exception) {
                Log.i(TAG, "registerCallback iaware NoExtAPIException.");
            } catch (NoSuchMethodError exception) {
                Log.i(TAG, "registerCallback iaware NoSuchMethodError.");
            }
        }
    }

    /**
     * 判断当前手机是否支持获取温度信息
     *
     * @return true 匹配 false 不匹配
     */
    public boolean isAPISupported() {
        // Support means API 30 or above plus a headroom that is not 0; because getThermalHeadroom
        // turns NaN into 0, a NaN reading also gives false.
        if (Build.VERSION.SDK_INT >= 30) {
            float thermalHeadroom = getThermalHeadroom();
            if (thermalHeadroom != 0 && !Float.isNaN(thermalHeadroom)) {
                Log.d(TAG, "isAPISupported ThermalHeadroom:" + thermalHeadroom);
                return true;
            }
            Log.w(TAG, "ThermalStatus isAPISupported Not Supported !!!");
            return false;
        }
        return false;
    }

    /**
     * 获取当前设备的温度信息
     *
     * @return float 热余量
     */
    public float getThermalHeadroom() {
        // Example: a query at elapsed 10,000 ms stores that time; a call at 10,300 ms is 300 ms
        // later and gets the stored value; a call at 10,600 ms queries again.
        if (Build.VERSION.SDK_INT >= 30) {
            long now = SystemClock.elapsedRealtime();
            long timeSinceLastUpdate = now - mLastHeadroomUpdate.get();
            if (timeSinceLastUpdate < MINIMUM_HEADROOM_TIME_MILLIS) {
                return !Float.isNaN(lastHeadroomValue) ? lastHeadroomValue : 0;   // 小于最小时间间隔，直接返回上次的
            }
            // Forecasts one second ahead; the raw result is cached, NaN included, and mapped to 0
            // only for the caller.
            float headroom = powerManager.getThermalHeadroom(1);
            mLastHeadroomUpdate.set(SystemClock.elapsedRealtime()); // 更新记录的更新时间戳
            lastHeadroomValue = headroom;   // 更新记录的值
            return !Float.isNaN(headroom) ? headroom : 0;   // 是NaN的话，返回0
        } else {
            return 0;
        }
    }

    // 设置回调函数
    public void setThermalLevelChangeListener(OnThermalLevelChangeListener onThermalLevelChangeListener) {
        this.onThermalLevelChangeListener = onThermalLevelChangeListener;
    }

    // 生命周期的onCreate
    public void onCreate() {
        // Devices whose headroom reads 0 or NaN never get the status listener, even on API 30 or
        // above.
        if (listenerAdded == false && isAPISupported() && Build.VERSION.SDK_INT >= 30) {
            powerManager.addThermalStatusListener(listener);
            listenerAdded = true;
        }
        // Registers only while no callback exists; onDestroy clears it, so a later onCreate
        // registers again.
        if (thermalCallback == null) {
            registerAwareThermalCallback(applicationContext);
        }
    }

    // 生命周期的onDestroy
    public void onDestroy() {
        if (listenerAdded == true && Build.VERSION.SDK_INT >= 30) {
            powerManager.removeThermalStatusListener(listener);
            listenerAdded = false;
        }
        if (thermalCallback != null) {
            // Unlinking first keeps the service's later disappearance from firing binderDied and
            // starting a retry chain after destruction.
            if (thermalCallback.mSdkService != null) {
                thermalCallback.mSdkService.unlinkToDeath(thermalCallback, 0);
            }
            try {
                IAwareSdkEx.unregisterCallback(awareResId, applicationContext.getPackageName(), thermalCallback);
            } catch (NoExtAPIException exception) {
                Log.i(TAG, "unregisterCallback iaware NoExtAPIException.");
            } catch (NoSuchMethodError exception) {
                Log.i(TAG, "unregisterCallback iaware NoSuchMethodError.");
            }
        }
        // Cleared even if unregistering failed, so the next onCreate creates and registers a fresh
        // callback.
        thermalCallback = null;
    }

    /**
     * Probes for the service through the hidden android.os.ServiceManager.getService by
     * reflection; the method is static, so the Object passed as receiver is ignored. Returns null
     * on a non-binder result or any of the four caught reflection exceptions.
     */
    private IBinder getSdkService() {
        final String classServiceManager = "android.os.ServiceManager";
        final String methodGetService = "getService";
        IBinder sdkService = null;
        try {
            Object iawareServiceManager = new Object();
            Class<?> ServiceManager = Class.forName(classServiceManager);
            Method getService = ServiceManager.getMethod(methodGetService, String.class);
            Object result = getService.invoke(iawareServiceManager, "IAwareSdkService");
            if (result instanceof IBinder) {
                sdkService = (IBinder) result;
            } else {
                Log.e(TAG, "failed to get IAwareSdkService.");
            }
        } catch (ClassNotFoundException exception) {
            Log.e(TAG, "Initialize sdkService class name invalid!");
        } catch (NoSuchMethodException exception) {
            Log.e(TAG, "Initialize sdkService method name invalid!");
        } catch (InvocationTargetException exception) {
            Log.e(TAG, "Initialize sdkService target invalid!");
        } catch (IllegalAccessException exception) {
            Log.e(TAG, "Initialize sdkService operation inaccessible!");
        }
        return sdkService;
    }

    /**
     * Trace: a death at time t runs lookups at t+5 s, t+10 s and t+15 s with counts 1, 2 and 3. If
     * all three fail, count 4 runs at t+20 s, exceeds RETRY_TIMES and stops without a lookup. On
     * success it re-registers through registerAwareThermalCallback.
     */
    private void checkAwareSdkService(int retryTimes) {
        if (applicationContext == null) {
            return;
        }
        if (retryTimes > RETRY_TIMES) {
            Log.e(TAG, "failed to get IAwareSdkService. Out of count " + RETRY_TIMES);
            return;
        }
        Log.e(TAG, "checkSdkService retry time: " + retryTimes);
        IBinder sdkService = getSdkService();
        if (sdkService != null) {
            Log.e(TAG, "IAwareSdkService on");
            registerAwareThermalCallback(applicationContext);
        } else {
            Message msg = awareCheckHandler.obtainMessage(MSG_CHECK_SDK_SERVICE, retryTimes + 1, 0);
            awareCheckHandler.sendMessageDelayed(msg, RETRY_INTERVAL);
        }
    }

    /**
     * Runs retry steps on its Looper's thread; MSG_THERMAL_EXCEED is only logged.
     */
    private class AwareCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHECK_SDK_SERVICE: {
                    checkAwareSdkService(msg.arg1);
                    break;
                }
                case MSG_THERMAL_EXCEED: {
                    Log.i(TAG, "Thermal notify level : handleMessage 102");
                    break;
                }
                default: {
                    Log.i(TAG, "unknown msg: " + msg.what);
                    break;
                }
            }
        }
    }

    /**
     * Receives thermal reports from the service and also serves as the death recipient for the
     * service binder it links to.
     */
    class ThermalCallback extends Binder implements IBinder.DeathRecipient {
        private IBinder mSdkService;
        private static final String IAWARE_SDK_SERVICE_NAME = "IAwareSdkService";
        /**
         * Only this code carries a report; other codes fall through to Binder's default handling.
         */
        private static final int TRANSACTION_ASYNC_THERMAL_REPORT_CALLBACK = IBinder.FIRST_CALL_TRANSACTION;

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Log.i(TAG, "[iAware] onTransact enter");
            if (data == null || reply == null) {
                Log.i(TAG, "onTransact input null");
                return false;
            }
            switch (code) {
                case TRANSACTION_ASYNC_THERMAL_REPORT_CALLBACK: {
                    // Throws SecurityException when the caller wrote a different interface token,
                    // so such calls never reach reportThermalData.
                    data.enforceInterface("com.hihonor.iaware.sdk.ThermalCallback");
                    int notifyLevel = data.readInt();
                    reportThermalData(notifyLevel);
                    Log.i(TAG, "[iAware] temperature level = " + notifyLevel);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    Log.w(TAG, "get temperature error");
                    break;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Runs on the binder thread. The exceed message is sent only for a level of 4 or more that
         * differs from the previous one: 3 then 5 sends it, 5 then 5 does not.
         */
        private void reportThermalData(int notifyLevel) {
            if (notifyLevel >= THERMAL_EXCEED_LEVEL && notifyLevel != currentTemperatureLevel) {
                Log.i(TAG, "[iAware] Thermal change level:" + notifyLevel);
                awareCheckHandler.sendEmptyMessage(MSG_THERMAL_EXCEED);
            }
            currentTemperatureLevel = notifyLevel;
            // The runnable reads currentTemperatureLevel when it runs, so each run maps the latest
            // level. Levels 2 and 3 map to LightImpact, 4 and up to SignificantImpact, and
            // anything else, including 0, 1 and negative values, to NoImpact.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "[iAware] Thermal change level:" + MAGEADPFManager.this.currentTemperatureLevel);
                    if (MAGEADPFManager.this.onThermalLevelChangeListener != null) {
                        VFXThermalLevel thermalLevel = VFXThermalLevel.NoImpact;
                        if (MAGEADPFManager.this.currentTemperatureLevel == 2 || MAGEADPFManager.this.currentTemperatureLevel == 3) {
                            thermalLevel = VFXThermalLevel.LightImpact;
                        } else if (MAGEADPFManager.this.currentTemperatureLevel >= THERMAL_EXCEED_LEVEL) {
                            thermalLevel = VFXThermalLevel.SignificantImpact;
                        }
                        MAGEADPFManager.this.onThermalLevelChangeListener.onThermalLevelChanged(thermalLevel);
                    }
                }
            });
        }

        /**
         * Links only while no binder is held; binderDied clears mSdkService, so a later
         * registration links to the new service instance.
         */
        private void linkToSdkService() {
            if (mSdkService != null) {
                return;
            }
            try {
                mSdkService = ServiceManagerEx.getService(IAWARE_SDK_SERVICE_NAME);
                if (mSdkService != null) {
                    mSdkService.linkToDeath(this, 0);
                } else {
                    Log.d(TAG, "failed to get IAwareSdkService.");
                }
            } catch (RemoteException exception) {
                Log.d(TAG, "RemoteException");
            }
        }

        @Override
        public void binderDied() {
            Log.d(TAG, "ThermalSDK died, retry register callback.");
            mSdkService = null;
            currentTemperatureLevel = 0;
            Message msg = awareCheckHandler.obtainMessage(MSG_CHECK_SDK_SERVICE, 1, 0);
            awareCheckHandler.sendMessageDelayed(msg, RETRY_INTERVAL);
        }
    }
}
