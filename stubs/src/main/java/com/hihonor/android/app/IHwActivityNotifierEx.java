/*
 * Stand-in for the device SDK's com.hihonor.android.app.IHwActivityNotifierEx: what the system
 * calls, through ActivityManagerEx, when an activity event of the registered reason happens.
 */
package com.hihonor.android.app;

import android.os.Bundle;

public abstract class IHwActivityNotifierEx {
    public void call(Bundle extras) {
    }
}
