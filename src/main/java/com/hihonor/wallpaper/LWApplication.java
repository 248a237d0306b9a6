/*
 * On creation, enables bundle defusing through a hidden platform method and then stores the
 * application context in GlobalContext.
 */
package com.hihonor.wallpaper;

import android.app.Application;
import android.util.Log;

import com.hihonor.wallpaper.utils.GlobalContext;

import java.lang.reflect.InvocationTargetException;

public class LWApplication extends Application {
    private static final String TAG = "LWApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        setShouldDefuse();
        GlobalContext.setContext(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Calls the static BaseBundle.setShouldDefuse(true) by reflection; the receiver argument is
     * ignored for a static method. Every failure, including a class or method missing on this
     * platform version, is only logged, so startup continues.
     */
    private void setShouldDefuse() {
        try {
            Class<?> cls = Class.forName("android.os.BaseBundle");
            cls.getMethod("setShouldDefuse", boolean.class).invoke(cls, true);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "ClassNotFoundException in setShouldDefuse");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "NoSuchMethodException in setShouldDefuse");
        } catch (InvocationTargetException e) {
            Log.w(TAG, "InvocationTargetException in setShouldDefuse");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "IllegalAccessException in setShouldDefuse");
        } catch (Exception e) {
            Log.w(TAG, "setShouldDefuse Exception");
        }
    }
}
