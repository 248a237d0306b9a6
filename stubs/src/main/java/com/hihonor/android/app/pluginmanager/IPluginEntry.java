/*
 * Stand-in for the plug-in host SDK's com.hihonor.android.app.pluginmanager.IPluginEntry: the
 * class the host loads from a plug-in, which gives it the plug-in and the SDK versions it needs.
 */
package com.hihonor.android.app.pluginmanager;

import android.content.Context;

public interface IPluginEntry {
    IPlugin loadPlugin(Context context);

    int releasePlugin();

    int getMinMagicuiSdkVersion();

    int getTargetMagicuiSdkVersion();

    int getMinPluginSdkVersion();

    int getTargetPluginSdkVersion();
}
