/*
 * Stand-in for the plug-in host SDK's com.hihonor.android.app.pluginmanager.IPlugin: what a
 * plug-in's entry hands the host.
 */
package com.hihonor.android.app.pluginmanager;

public interface IPlugin {
}
