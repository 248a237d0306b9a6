/*
 * Stand-in for the device SDK's awareness AwarenessRequest: one operation for the awareness
 * service (add a fence with its listener, remove a fence by key, or ask a snapshot), and the
 * listener that receives its result.
 */
package com.hihonor.awareness.client.serviceInterface;

import android.content.Context;

public class AwarenessRequest {
    public static final String ADD_FENCE = "addFence";

    public static final String REMOVE_FENCE = "rmvFence";

    public static final String GET_SNAPSHOT = "getSnapshot";

    private final Builder mBuilder;

    private WorkingEventListener mWorkingEventListener;

    private AwarenessRequest(Builder builder) {
        mBuilder = builder;
    }

    public void setWorkingEventListener(WorkingEventListener listener) {
        mWorkingEventListener = listener;
    }

    public WorkingEventListener getWorkingEventListener() {
        return mWorkingEventListener;
    }

    public String getOperation() {
        return mBuilder.mOperation;
    }

    /** The key of the fence added or removed, or of the snapshot. */
    public String getKey() {
        return mBuilder.mKey;
    }

    public AwarenessFence getFence() {
        return mBuilder.mFence;
    }

    public FenceEventListener getFenceEventListener() {
        return mBuilder.mFenceEventListener;
    }

    public AwarenessSnapshot getSnapshot() {
        return mBuilder.mSnapshot;
    }

    public SnapshotRspListener getSnapshotRspListener() {
        return mBuilder.mSnapshotRspListener;
    }

    public static final class Builder {
        private final String mOperation;

        private final String mKey;

        private AwarenessFence mFence;

        private FenceEventListener mFenceEventListener;

        private AwarenessSnapshot mSnapshot;

        private SnapshotRspListener mSnapshotRspListener;

        private Builder(String operation, String key) {
            mOperation = operation;
            mKey = key;
        }

        public static Builder addFence(AwarenessFence fence, FenceEventListener listener) {
            Builder builder = new Builder(ADD_FENCE, fence.getKey());
            builder.mFence = fence;
            builder.mFenceEventListener = listener;
            return builder;
        }

        public static Builder rmvFence(String key) {
            return new Builder(REMOVE_FENCE, key);
        }

        public static Builder getSnapshot(AwarenessSnapshot snapshot, SnapshotRspListener listener) {
            Builder builder = new Builder(GET_SNAPSHOT, snapshot.getKey());
            builder.mSnapshot = snapshot;
            builder.mSnapshotRspListener = listener;
            return builder;
        }

        public AwarenessRequest build(Context context) {
            return new AwarenessRequest(this);
        }
    }
}
