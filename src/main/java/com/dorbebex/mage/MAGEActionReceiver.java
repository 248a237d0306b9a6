/*
 * Forwards the com.dorbebex.mage.adb.cmd broadcast's CMD_KEY and CMD_VALUE extras to the engine's
 * sendAdbCmd, doing nothing while VFXEngineApi has no valid instance.
 */
package com.dorbebex.mage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MAGEActionReceiver extends BroadcastReceiver {
    private final String TAG = "MAGEActionReceiver";
    public static final String ACTION_ADB_CMD = "com.dorbebex.mage.adb.cmd";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!VFXEngineApi.isInstanceValid()) {
            Log.w(TAG, "VFXEngineApi is invalid !!!");
            return;
        }
        if (ACTION_ADB_CMD.equals(intent.getAction())) {
            if (intent.getExtras() == null) {
                Log.w(TAG, "intent.getExtras() == null");
                return;
            }

            // A missing key becomes the empty string; the value becomes a decimal string for an
            // Integer, the string itself for a String, and null for any other type or when absent.
            Object keyValue = intent.getExtras().get("CMD_KEY");
            String cmdKey = keyValue == null ? "" : keyValue.toString();
            String cmdValue = null;
            Object valueObj = intent.getExtras().get("CMD_VALUE");
            if (valueObj instanceof Integer) {
                cmdValue = String.valueOf(intent.getIntExtra("CMD_VALUE", Integer.MIN_VALUE));
            } else if (valueObj instanceof String) {
                cmdValue = intent.getStringExtra("CMD_VALUE");
            }
            // Any Throwable from the engine is printed and swallowed, so it does not escape
            // onReceive.
            try {
                VFXEngineApi.getInstance().sendAdbCmd(cmdKey, cmdValue);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
