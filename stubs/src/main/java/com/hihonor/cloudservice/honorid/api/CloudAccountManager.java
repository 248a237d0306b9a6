/*
 * Stand-in for the account SDK's com.hihonor.cloudservice.honorid.api.CloudAccountManager, the
 * device's sign-in service. No account is signed in, so a silent sign-in answers an error, unless
 * the device's side signs one in with signIn.
 */
package com.hihonor.cloudservice.honorid.api;

import android.content.Context;
import android.os.Bundle;

import com.hihonor.cloudservice.common.internal.CloudAccount;
import com.hihonor.cloudservice.common.internal.LoginHandler;
import com.hihonor.honorid.core.helper.handler.ErrorStatus;

public final class CloudAccountManager {
    /** The error of a sign-in without a signed-in account. */
    public static final int ERROR_NO_ACCOUNT = 31;

    private static CloudAccount sAccount;

    private CloudAccountManager() {
    }

    public static void getAccountsByType(Context context, String packageName, Bundle options,
            LoginHandler handler, String loginLevel) {
        CloudAccount account;
        synchronized (CloudAccountManager.class) {
            account = sAccount;
        }
        if (account == null) {
            handler.onError(new ErrorStatus(ERROR_NO_ACCOUNT, "no account signed in"));
        } else {
            handler.onLogin(new CloudAccount[] {account}, 0);
        }
    }

    /** The device's side: the account signed in on the device, or null for none. */
    public static synchronized void signIn(CloudAccount account) {
        sAccount = account;
    }
}
