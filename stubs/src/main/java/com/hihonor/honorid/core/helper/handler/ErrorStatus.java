/*
 * Stand-in for the account SDK's com.hihonor.honorid.core.helper.handler.ErrorStatus: why an
 * account request failed.
 */
package com.hihonor.honorid.core.helper.handler;

public class ErrorStatus {
    private final int errorCode;

    private final String errorReason;

    public ErrorStatus(int errorCode, String errorReason) {
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    @Override
    public String toString() {
        return "ErrorStatus{" + errorCode + "," + errorReason + "}";
    }
}
