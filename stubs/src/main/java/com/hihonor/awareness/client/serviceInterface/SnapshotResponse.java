/*
 * Stand-in for the device SDK's awareness SnapshotResponse: the content answering a snapshot.
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Bundle;

public class SnapshotResponse {
    private final Bundle mContent;

    public SnapshotResponse(Bundle content) {
        mContent = content;
    }

    public Bundle getContent() {
        return mContent;
    }
}
