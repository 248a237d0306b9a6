/*
 * Stand-in for the account SDK's com.hihonor.cloudservice.common.internal.LoginHandler: the
 * answer to a sign-in, the accounts with the selected one, or an error.
 */
package com.hihonor.cloudservice.common.internal;

import com.hihonor.honorid.core.helper.handler.ErrorStatus;

public interface LoginHandler {
    void onLogin(CloudAccount[] accounts, int selectedIndex);

    void onLogout(CloudAccount[] accounts, int selectedIndex);

    void onFinish(CloudAccount[] accounts);

    void onError(ErrorStatus errorStatus);
}
