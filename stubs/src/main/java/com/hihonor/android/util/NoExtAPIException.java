/*
 * Stand-in for the device SDK's com.hihonor.android.util.NoExtAPIException: what a device SDK
 * call throws where the device lacks that API.
 */
package com.hihonor.android.util;

public class NoExtAPIException extends RuntimeException {
    public NoExtAPIException(String message) {
        super(message);
    }
}
