/*
 * Stand-in for the device SDK's awareness AwarenessClient, the app's side of the device's
 * awareness service. It behaves like a device with the eye-gaze ability: it keeps the fences and
 * their listeners by key, answers snapshots (the ability query, whether the device is at a place)
 * and reports each request's result to its working-event listener. notifyFenceEvent plays the
 * device's side: an event of a fence type reaches every kept fence of that type whose condition
 * holds the event's parameters; geo-location events also move the device between places.
 */
package com.hihonor.awareness.client;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.hihonor.awareness.client.serviceInterface.AwarenessFence;
import com.hihonor.awareness.client.serviceInterface.AwarenessRequest;
import com.hihonor.awareness.client.serviceInterface.AwarenessSnapshot;
import com.hihonor.awareness.client.serviceInterface.FenceEvent;
import com.hihonor.awareness.client.serviceInterface.FenceEventListener;
import com.hihonor.awareness.client.serviceInterface.SnapshotResponse;
import com.hihonor.awareness.client.serviceInterface.WorkingEvent;
import com.hihonor.awareness.client.serviceInterface.WorkingEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AwarenessClient {
    private static final String TAG = "AwarenessClient";

    /** Snapshot type of the ability query; its answer is JSON under ABILITY_DATA. */
    public static final String QUERY_CAPABILITIES = "queryCapabilities";

    public static final String ABILITY_DATA = "abilityData";

    /** Fence type of the eye gaze; its events carry isEyeGazed, gazeXPosition, gazeYPosition. */
    public static final String EYE_GAZE_FENCE = "AoFence";

    /** Result code of a snapshot type the service does not know. */
    public static final int UNKNOWN_SNAPSHOT = 10001;

    /** Index of the eye gaze in the ability list: 0 none, 1 one area, 2 two areas. */
    private static final int EYE_GAZE_EVENT_TYPE = 4;

    private static final AwarenessClient INSTANCE = new AwarenessClient();

    private final Map<String, Fence> mFences = new LinkedHashMap<>();

    private final Set<String> mPlaces = new HashSet<>();

    private final int[] mAbilities = new int[EYE_GAZE_EVENT_TYPE + 1];

    private AwarenessClient() {
        mAbilities[EYE_GAZE_EVENT_TYPE] = 2;
    }

    public static AwarenessClient getInstance(Context context) {
        return INSTANCE;
    }

    /** The device's side: its eye-gaze ability (0 none, 1 one area, 2 two areas). */
    public static synchronized void setEyeGazeAbility(int ability) {
        INSTANCE.mAbilities[EYE_GAZE_EVENT_TYPE] = ability;
    }

    /** The device's side: an event of a fence type, e.g. the eye gaze or entering home. */
    public static void notifyFenceEvent(String type, Bundle parameters, Bundle extras) {
        List<FenceEventListener> listeners = new ArrayList<>();
        synchronized (AwarenessClient.class) {
            INSTANCE.movePlace(type, parameters);
            for (Fence fence : INSTANCE.mFences.values()) {
                if (fence.mFence.getType().equals(type) && holds(fence.mFence.getBundle(), parameters)) {
                    listeners.add(fence.mListener);
                }
            }
        }
        for (FenceEventListener listener : listeners) {
            try {
                listener.onEvent(new FenceEvent(parameters, extras));
            } catch (RemoteException e) {
                Log.w(TAG, "fence listener failed", e);
            }
        }
    }

    public void dispatchRequest(AwarenessRequest request) {
        int code = WorkingEvent.SUCCESS;
        String type = null;
        switch (request.getOperation()) {
            case AwarenessRequest.ADD_FENCE:
                type = request.getFence().getType();
                synchronized (AwarenessClient.class) {
                    mFences.put(request.getKey(), new Fence(request.getFence(), request.getFenceEventListener()));
                }
                break;
            case AwarenessRequest.REMOVE_FENCE:
                synchronized (AwarenessClient.class) {
                    Fence removed = mFences.remove(request.getKey());
                    type = removed == null ? null : removed.mFence.getType();
                }
                break;
            default:
                AwarenessSnapshot snapshot = request.getSnapshot();
                type = snapshot.getType();
                Bundle content;
                synchronized (AwarenessClient.class) {
                    content = answer(snapshot);
                }
                if (content == null) {
                    code = UNKNOWN_SNAPSHOT;
                } else {
                    try {
                        request.getSnapshotRspListener().onReceive(new SnapshotResponse(content));
                    } catch (RemoteException e) {
                        Log.w(TAG, "snapshot listener failed", e);
                    }
                }
                break;
        }
        WorkingEventListener listener = request.getWorkingEventListener();
        if (listener != null) {
            try {
                listener.onResult(new WorkingEvent(request.getKey(), type, request.getOperation(), code));
            } catch (RemoteException e) {
                Log.w(TAG, "working listener failed", e);
            }
        }
    }

    private Bundle answer(AwarenessSnapshot snapshot) {
        Bundle content = new Bundle();
        if (QUERY_CAPABILITIES.equals(snapshot.getType())) {
            StringBuilder types = new StringBuilder();
            boolean supported = false;
            for (int ability : mAbilities) {
                types.append(types.length() == 0 ? "" : ",").append(ability);
                supported |= ability > 0;
            }
            content.putString(ABILITY_DATA, "{\"isSupport\":" + supported + ",\"eventTypes\":[" + types + "]}");
            return content;
        }
        if (AwarenessSnapshot.TYPE_LOCATION.equals(snapshot.getType())) {
            String location = snapshot.getBundle().getString(AwarenessSnapshot.LOCATION);
            content.putBoolean("isInLocation", mPlaces.contains(location));
            content.putString(AwarenessSnapshot.LOCATION, location);
            return content;
        }
        return null;
    }

    private void movePlace(String type, Bundle parameters) {
        if (!FenceBuilder.GeoLocationFence.TYPE.equals(type)) {
            return;
        }
        String location = parameters.getString(AwarenessSnapshot.LOCATION);
        if (FenceBuilder.GeoLocationFence.ENTER.equals(parameters.getString(FenceBuilder.GeoLocationFence.ACTION))) {
            mPlaces.add(location);
        } else {
            mPlaces.remove(location);
        }
    }

    private static boolean holds(Bundle condition, Bundle parameters) {
        for (String key : parameters.keySet()) {
            if (!String.valueOf(parameters.get(key)).equals(String.valueOf(condition.get(key)))) {
                return false;
            }
        }
        return true;
    }

    private static final class Fence {
        private final AwarenessFence mFence;

        private final FenceEventListener mListener;

        private Fence(AwarenessFence fence, FenceEventListener listener) {
            mFence = fence;
            mListener = listener;
        }
    }
}
