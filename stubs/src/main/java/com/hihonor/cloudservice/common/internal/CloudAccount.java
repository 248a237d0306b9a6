/*
 * Stand-in for the account SDK's com.hihonor.cloudservice.common.internal.CloudAccount: a
 * signed-in account, which answers its user's profile under "userInfo".
 */
package com.hihonor.cloudservice.common.internal;

import android.content.Context;
import android.os.Bundle;

import com.hihonor.cloudservice.common.handler.CloudRequestHandler;
import com.hihonor.honorid.core.data.UserInfo;

public class CloudAccount {
    private final UserInfo userInfo;

    public CloudAccount(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public void getUserInfo(Context context, String queryRange, CloudRequestHandler handler) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("userInfo", userInfo);
        handler.onFinish(bundle);
    }
}
