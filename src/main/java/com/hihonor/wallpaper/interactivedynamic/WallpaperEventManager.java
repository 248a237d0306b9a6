/*
 * Registers SensorEventListeners with the system SensorManager and remembers each one, so it can
 * be unregistered alone or together with all the others. Each registration and removal runs under
 * the listener list's monitor, so the SensorManager call and the list update happen together
 * across threads. The SensorManager is fetched once from the context at construction.
 */
package com.hihonor.wallpaper.interactivedynamic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.hihonor.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 传感器数据采集工具类
 *
 */
public class WallpaperEventManager {
    private static final String TAG = WallpaperEventManager.class.getSimpleName();

    private final Context mContext;
    /**
     * Gets one entry per registerSensor call, so a listener registered twice appears twice. Its
     * monitor is the lock for every register and unregister method.
     */
    private final List<SensorEventListener> mListenersList = new ArrayList<>();
    private final SensorManager mSensorManager;

    /**
     * WallpaperEventManager
     */
    public WallpaperEventManager(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * registerSensor
     */
    public void registerSensor(int sensorType, SensorEventListener listener, int period) {
        LogUtil.i(TAG, "registerSensor, type: %d.", sensorType);
        // The listener is added to the list whatever getDefaultSensor returns and whatever
        // registerListener reports. period is passed on as the sampling period.
        Sensor sensor = mSensorManager.getDefaultSensor(sensorType);
        synchronized (mListenersList) {
            mSensorManager.registerListener(listener, sensor, period);
            mListenersList.add(listener);
        }
    }


    /**
     * unRegisterSensor
     */
    public void unRegisterSensor(SensorEventListener listener) {
        LogUtil.i(TAG, "unRegisterSensor single lisener.");
        synchronized (mListenersList) {
            mSensorManager.unregisterListener(listener);
            // unregisterListener detaches the listener from every sensor, while List.remove drops
            // only its first list entry.
            mListenersList.remove(listener);
        }
    }

    /**
     * unRegisterSensor
     */
    public void unRegisterSensor() {
        LogUtil.i(TAG, "unRegisterSensor all lisener.");
        synchronized (mListenersList) {
            for (int i = 0; i < mListenersList.size(); ++i) {
                mSensorManager.unregisterListener(mListenersList.get(i));
            }
            mListenersList.clear();
        }
    }
}
