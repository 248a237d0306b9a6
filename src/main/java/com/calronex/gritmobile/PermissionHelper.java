/*
 * Asks the user only for the permissions still denied and keeps one callback. It reports the
 * outcome at once, or later when the activity forwards its permission result. setActivity must be
 * called first; otherwise requests are ignored and the callback is never called.
 */
package com.calronex.gritmobile;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static Activity activity;
    /**
     * Only the latest callback is kept; a new request replaces it even if an earlier one has not
     * been answered.
     */
    private static PermissionCallback callback;

    public static void setActivity(Activity mainActivity) {
        activity = mainActivity;
    }

    public interface PermissionCallback {
        void onPermissionResult(boolean allGranted,int permissionCode);
    }

    public static void requestPermissions(String[] permissions,int permissionCode, PermissionCallback cb) {
        if (activity == null) return;

        callback = cb;
        List<String> needRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED) {
                needRequest.add(permission);
            }
        }

        if (needRequest.size() > 0) {
            String[] requestArray = needRequest.toArray(new String[needRequest.size()]);
            // The result arrives later through the activity's permission result, which the activity
            // hands to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, requestArray, permissionCode);
        } else {
            // Every permission is already held, so the callback runs synchronously with allGranted
            // true.
            callback.onPermissionResult(true, permissionCode);
        }
    }

    /**
     * Called by the activity with its permission result. An empty result, as for a request that
     * was cancelled, grants nothing.
     */
    public static void onRequestPermissionsResult(int permissionCode, String[] permissions, int[] grantResults) {
        // Nothing is reported unless a request has stored a callback.
        if (callback == null) return;

        boolean allGranted = grantResults.length > 0;
        // Example: results {GRANTED, DENIED} give false, and {GRANTED, GRANTED} gives true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        callback.onPermissionResult(allGranted, permissionCode);
    }
}
