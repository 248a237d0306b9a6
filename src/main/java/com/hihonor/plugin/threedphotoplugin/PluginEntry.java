/*
 * Gives the host its wallpaper player. loadPlugin creates one player on the first call and returns
 * that same instance until releasePlugin clears it. The version methods report fixed minimum and
 * target SDK levels.
 */
package com.hihonor.plugin.threedphotoplugin;

import android.content.Context;

import com.hihonor.android.app.pluginmanager.IPlugin;
import com.hihonor.android.app.pluginmanager.IPluginEntry;
import com.dorbebex.threedphotowallpaperengine.ThreeDPhotoPluginPlayer;

public class PluginEntry implements IPluginEntry {
    ThreeDPhotoPluginPlayer plugin = null;

    @Override
    public IPlugin loadPlugin(Context context) {
        // While a player exists, the context passed on later calls is ignored.
        if(plugin == null){
            plugin = new ThreeDPhotoPluginPlayer(context);
        }
        return plugin;
    }

    @Override
    public int releasePlugin() {
        plugin = null;
        return 0;
    }

    @Override
    public int getMinMagicuiSdkVersion() {
        return 0;
    }

    @Override
    public int getTargetMagicuiSdkVersion() {
        return 0;
    }

    @Override
    public int getMinPluginSdkVersion() {
        return 2;
    }

    @Override
    public int getTargetPluginSdkVersion() {
        return 2;
    }
}
