/*
 * Stand-in for the account SDK's com.hihonor.cloudservice.common.handler.CloudRequestHandler: the
 * answer to an account request, a Bundle or an error.
 */
package com.hihonor.cloudservice.common.handler;

import android.os.Bundle;

import com.hihonor.honorid.core.helper.handler.ErrorStatus;

public interface CloudRequestHandler {
    void onFinish(Bundle bundle);

    void onError(ErrorStatus errorStatus);
}
