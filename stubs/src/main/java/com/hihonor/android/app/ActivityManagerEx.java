/*
 * Stand-in for the device SDK's com.hihonor.android.app.ActivityManagerEx, answered from the
 * framework's ActivityManager and DisplayManager. It keeps the activity notifiers it is given, by
 * reason, and notifyActivityEvent plays the system's side that calls them.
 */
package com.hihonor.android.app;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Process;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ActivityManagerEx {
    private static final Map<IHwActivityNotifierEx, String> NOTIFIERS = new LinkedHashMap<>();

    private ActivityManagerEx() {
    }

    public static int getCurrentUser() {
        return ActivityManager.getCurrentUser();
    }

    /** Sets a thread's scheduling policy and priority, forwarded to android.os.Process. */
    public static void setThreadScheduler(int tid, int policy, int priority) {
        Process.setThreadScheduler(tid, policy, priority);
    }

    /** Packages of the processes that are in the foreground or visible. */
    public static List<String> getVisiblePackages() {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        List<String> packages = new ArrayList<>();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                        && process.pkgList != null) {
                    Collections.addAll(packages, process.pkgList);
                }
            }
        }
        return packages;
    }

    /** The top task's activity under "activityInfo", or null when there is none. */
    public static Bundle getTopActivity() {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager().getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        ComponentName top = tasks.get(0).topActivity;
        try {
            ActivityInfo info = context().getPackageManager().getActivityInfo(top, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("activityInfo", info);
            return bundle;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A cast is on while a display of that name exists. */
    public static boolean isMirrorCast(String name) {
        return getVirtualDisplayId(name) != -1;
    }

    /** The id of the display of that name, or -1. */
    public static int getVirtualDisplayId(String name) {
        DisplayManager displayManager = context().getSystemService(DisplayManager.class);
        for (Display display : displayManager.getDisplays()) {
            if (name.equals(display.getName())) {
                return display.getDisplayId();
            }
        }
        return -1;
    }

    public static synchronized void registerHwActivityNotifier(IHwActivityNotifierEx notifier, String reason) {
        NOTIFIERS.put(notifier, reason);
    }

    public static synchronized void unregisterHwActivityNotifier(IHwActivityNotifierEx notifier) {
        NOTIFIERS.remove(notifier);
    }

    /** The system's side: an activity event of this reason, e.g. "focusAppChange" with "app". */
    public static void notifyActivityEvent(String reason, Bundle extras) {
        List<IHwActivityNotifierEx> notifiers = new ArrayList<>();
        synchronized (ActivityManagerEx.class) {
            NOTIFIERS.forEach((notifier, registered) -> {
                if (registered.equals(reason)) {
                    notifiers.add(notifier);
                }
            });
        }
        for (IHwActivityNotifierEx notifier : notifiers) {
            notifier.call(extras);
        }
    }

    private static Context context() {
        return ActivityThread.currentApplication();
    }

    private static ActivityManager activityManager() {
        return context().getSystemService(ActivityManager.class);
    }
}
