/*
 * Tracks whether the device is at home, at the workplace, both or neither, and pushes each change
 * to the listener as a fresh LocationInfo. It learns this in two ways from the awareness client:
 * enter and exit fences for home and workplace, and on-demand snapshot queries. start() removes
 * the four fence keys, registers the fences again and listens for the awareness service start
 * broadcast, which repeats the remove-and-register step. Fence events carry an action and a
 * location; snapshot replies carry isInLocation and a location. Both paths update the home and
 * company flags, derive mLocationStatus and report, all under the instance lock. destroy() removes
 * the fences and unregisters the receiver.
 */
package com.hihonor.wallpaper.base.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.hihonor.awareness.client.AwarenessClient;
import com.hihonor.awareness.client.FenceBuilder;
import com.hihonor.awareness.client.serviceInterface.AwarenessFence;
import com.hihonor.awareness.client.serviceInterface.AwarenessRequest;
import com.hihonor.awareness.client.serviceInterface.AwarenessSnapshot;
import com.hihonor.awareness.client.serviceInterface.FenceEvent;
import com.hihonor.awareness.client.serviceInterface.FenceEventListener;
import com.hihonor.awareness.client.serviceInterface.SnapshotResponse;
import com.hihonor.awareness.client.serviceInterface.SnapshotRspListener;
import com.hihonor.awareness.client.serviceInterface.WorkingEvent;
import com.hihonor.awareness.client.serviceInterface.WorkingEventListener;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 地理位置停留数据查询
 */
public class LocationEventImpl implements Event {
    private static final String TAG = LocationEventImpl.class.getSimpleName();

    private static final EventManager.EventType EVENT_TYPE = EventManager.EventType.LOCATION;

    /**
     * Bundle key read from both fence events and snapshot replies; its value is matched against
     * LOCATION_HOME and LOCATION_COMPANY.
     */
    private static final String KEY_LOCATION = "location";

    private static final String LOCATION_HOME = "home";

    /**
     * These four keys name the fences built in registerLocationFence and are also the exact list
     * removed in removeAllFences, so a key added in one place must be added in the other.
     */
    private static final String FENCE_KEY_HOME_ENTER = "WallpaperLocationQuery_homeEnter";
    private static final String FENCE_KEY_HOME_EXIT = "WallpaperLocationQuery_homeExit";

    private static final String FENCE_KEY_COMPANY_ENTER = "WallpaperLocationQuery_companyEnter";
    private static final String FENCE_KEY_COMPANY_EXIT = "WallpaperLocationQuery_companyExit";

    /**
     * Bundle key in fence events whose value is compared against ACTION_ENTER and ACTION_EXIT.
     */
    private static final String KEY_ACTION = "action";

    private static final String ACTION_ENTER = "enter";

    private static final String ACTION_EXIT = "exit";

    private static final String SNAPSHOT_KEY_HOME = "WallpaperLocationSnapshot_home";

    /**
     * Bundle key in snapshot replies; only a Boolean TRUE value counts as being at the location.
     */
    private static final String KEY_IS_IN_LOCATION = "isInLocation";

    private static final String SNAPSHOT_KEY_COMPANY = "WallpaperLocationSnapshot_company";

    private static final String LOCATION_COMPANY = "company";
    /**
     * When this broadcast arrives, the receiver clears and registers all four fences again.
     */
    private static final String ACTION_AWARENESS_START = "com.hihonor.awareness.action.service.start";

    /**
     * 是否在家。
     * true：在家， false：不在家。
     */
    private boolean isAtHome;

    /**
     * 是否在公司。
     * true：在公司， false：不在公司。
     */
    private boolean isAtCompany;

    /**
     * Derived from isAtHome and isAtCompany by updateLocationStatus and never set directly by
     * callbacks; it stays OUTSIDE until the first fence event or snapshot reply.
     */
    private EventInfo.LocationInfo.LocationStatus mLocationStatus;

    /**
     * 保存listener对象
     */
    private Event.EventListener mListener;

    /**
     * 保存上报必要参数。
     */
    private EventInfo.LocationInfo mLocationInfo;

    /**
     * Used to build and dispatch every awareness request; it falls back to the constructor's
     * context when GlobalContext has none.
     */
    private Context mGlobalContext;

    /**
     * The receiver is registered and unregistered on this same context, which unregisterReceiver
     * requires.
     */
    private final Context mContext;

    /**
     * Lets destroy skip unregisterReceiver when the receiver was never registered or has already
     * been removed, since unregistering an unknown receiver throws on Android.
     */
    private boolean isRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_AWARENESS_START.equals(intent.getAction())) {
                LogUtil.i(TAG, "receive ACTION_AWARENESS_START broadcast");
                // Removes the old fences under the same keys before adding them again, so the keys
                // are not registered twice.
                removeAllFences(mGlobalContext, mReportListener);
                registerLocationFence();
            }
        }
    };

    /**
     * Receives the result of each dispatched add or remove request; it only logs and changes no
     * location state.
     */
    private final WorkingEventListener mReportListener = new WorkingEventListener.Stub() {
        @Override
        public void onResult(WorkingEvent workingEvent) {
            if (workingEvent == null) {
                LogUtil.w(TAG, "workingEvent is null.");
                return;
            }
            LogUtil.i(TAG, "ReportListener workingEvent.");

            LogUtil.i(TAG, "key:" + workingEvent.getKey());
            LogUtil.i(TAG, "type:" + workingEvent.getType());
            LogUtil.i(TAG, "event:" + workingEvent.getEvent());
        }
    };

    /**
     * These three flags are passed unchanged as the boolean arguments of both snapshot builders in
     * queryLocation.
     */
    private final boolean isGeo = true;

    private final boolean isWifi = true;

    private final boolean isCell = true;

    private final FenceEventListener fenceEventListener = new FenceEventListener.Stub() {
        @Override
        public void onEvent(FenceEvent fenceEvent) {
            if (fenceEvent == null) {
                LogUtil.w(TAG, "fenceEvent is null.");
                return;
            }
            if (fenceEvent.getParameters() == null) {
                LogUtil.w(TAG, "parameters is null.");
                return;
            }

            Bundle parameters = fenceEvent.getParameters();
            Object action = parameters.get(KEY_ACTION);
            Object location = parameters.get(KEY_LOCATION);
            // Both values are required; an event with only one of them changes nothing and is not
            // reported.
            if (action == null || location == null) {
                LogUtil.w(TAG, "action or location is null.");
                return;
            }

            // Locks the outer instance so that a fence event and a snapshot reply cannot
            // interleave their flag update, status derivation and report.
            synchronized (LocationEventImpl.this) {
                updateStatus((String)action, (String)location);
                // A new LocationInfo is built for every report, so an object the listener already
                // received is never changed afterwards.
                EventInfo.LocationInfo locationInfo = new EventInfo.LocationInfo();
                locationInfo.mLocationStatus = mLocationStatus;
                locationInfo.mUpdateTimeInMs = System.currentTimeMillis();
                mLocationInfo = locationInfo;
                reportEvent();
            }
        }
    };

    private final SnapshotRspListener mSnapshotListener = new SnapshotRspListener.Stub() {
        @Override
        public void onReceive(SnapshotResponse snapshotResponse) {
            LogUtil.i(TAG, "snapshot onReceive.");
            Bundle bundle = snapshotResponse.getContent();
            if (bundle == null) {
                return;
            }

            Object isInLocation = bundle.get(KEY_IS_IN_LOCATION);
            Object location = bundle.get(KEY_LOCATION);
            if (isInLocation == null || location == null) {
                LogUtil.w(TAG, "isInLocation or location is null.");
                return;
            }
            // Only a Boolean TRUE counts as present; false or any other type, such as the String
            // "true", sets the flag to false.
            boolean isAtLocation = Boolean.TRUE.equals(isInLocation);
            String locationString = location.toString();
            synchronized (LocationEventImpl.this) {
                updateStatus(isAtLocation, locationString);
                EventInfo.LocationInfo locationInfo = new EventInfo.LocationInfo();
                locationInfo.mLocationStatus = mLocationStatus;
                locationInfo.mUpdateTimeInMs = System.currentTimeMillis();
                mLocationInfo = locationInfo;
                reportEvent();
            }
        }
    };

    public LocationEventImpl(Context context) {
        LogUtil.i(TAG, "LocationEventImpl constructor.");
        mGlobalContext = GlobalContext.getContext();
        this.isAtHome = false;
        this.isAtCompany = false;
        isRegistered = false;
        this.mLocationStatus = EventInfo.LocationInfo.LocationStatus.OUTSIDE;
        this.mContext = context;
        if (mGlobalContext == null) {
            LogUtil.i(TAG, "GlobalContext is null.");
            mGlobalContext = context;
        }
    }

    /**
     * Builds one request per fence, all sharing fenceEventListener, so enter and exit events for
     * both places reach the same handler; each request also reports its dispatch result to
     * mReportListener.
     */
    private void registerLocationFence() {
        LogUtil.i(TAG, "registerLocationFence.");
        AwarenessFence backHome =
            FenceBuilder.GeoLocationFence.backHome(FENCE_KEY_HOME_ENTER);
        AwarenessFence leaveHome =
            FenceBuilder.GeoLocationFence.leaveHome(FENCE_KEY_HOME_EXIT);
        AwarenessFence arriveWorkplace =
            FenceBuilder.GeoLocationFence.arriveWorkplace(FENCE_KEY_COMPANY_ENTER);
        AwarenessFence leaveWorkplace =
            FenceBuilder.GeoLocationFence.leaveWorkplace(FENCE_KEY_COMPANY_EXIT);

        AwarenessRequest arriveWork = AwarenessRequest.Builder.addFence(
                arriveWorkplace, fenceEventListener).build(mGlobalContext);
        AwarenessRequest leaveWorkP = AwarenessRequest.Builder.addFence(
                leaveWorkplace, fenceEventListener).build(mGlobalContext);
        AwarenessRequest backHomeRequest = AwarenessRequest.Builder.addFence(backHome,
                fenceEventListener).build(mGlobalContext);
        AwarenessRequest leaveHomeRequest = AwarenessRequest.Builder.addFence(leaveHome,
                fenceEventListener).build(mGlobalContext);

        arriveWork.setWorkingEventListener(mReportListener);
        leaveWorkP.setWorkingEventListener(mReportListener);
        backHomeRequest.setWorkingEventListener(mReportListener);
        leaveHomeRequest.setWorkingEventListener(mReportListener);

        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(arriveWork);
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(leaveWorkP);
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(backHomeRequest);
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(leaveHomeRequest);
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        // Clearing before registering means repeated start calls, or a start after an earlier run,
        // do not leave duplicate fences.
        removeAllFences(mGlobalContext, mReportListener);
        registerLocationFence();
        registerBroadcast();
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "location, query.");
        // Returns at once; the snapshot results come back later through mSnapshotListener, which
        // is where the report happens.
        ThreadPoolUtil.submit(this::queryLocation);
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        // Fence removal runs even if start never ran; only the receiver removal depends on
        // isRegistered.
        removeAllFences(mGlobalContext, mReportListener);
        if (isRegistered) {
            mContext.unregisterReceiver(mReceiver);
            isRegistered = false;
        }
    }

    @Override
    public Event.EventListener getListener() {
        return mListener;
    }

    @Override
    public void setListener(Event.EventListener listener) {
        mListener = listener;
    }

    @Override
    public EventManager.EventType getEventType() {
        return EVENT_TYPE;
    }

    private void registerBroadcast() {
        LogUtil.i(TAG, "registerBroadcast!!!");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_AWARENESS_START);
        // RECEIVER_EXPORTED lets the broadcast reach this receiver when it is sent from outside
        // this app.
        mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        isRegistered = true;
    }

    /**
     * Sends two independent snapshot requests, workplace first and then home, and both replies go
     * to mSnapshotListener. Each reply changes only its own flag, and each one is reported. For
     * example, if the workplace reply is true it reports AT_COMPANY, and a later home reply that
     * is also true reports AT_COMPANY_HOME.
     */
    private void queryLocation() {
        LogUtil.i(TAG, "queryLocation.");
        AwarenessRequest workplaceRequest = AwarenessRequest.Builder.getSnapshot(
                AwarenessSnapshot.Builder.isInWorkplace(SNAPSHOT_KEY_COMPANY, isGeo, isWifi, isCell),
                mSnapshotListener).build(mGlobalContext);
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(workplaceRequest);

        AwarenessRequest homeRequest = AwarenessRequest.Builder.getSnapshot(
            AwarenessSnapshot.Builder.isAtHome(SNAPSHOT_KEY_HOME, isGeo, isWifi, isCell),
                mSnapshotListener).build(mGlobalContext);
        AwarenessClient.getInstance(mGlobalContext).dispatchRequest(homeRequest);
    }

    /**
     * 围栏回调数据解析,更新位置状态
     * @param action 进入或离开
     * @param location 位置类型
     */
    private void updateStatus(String action, String location) {
        // Callers reject a null location before calling, which a String switch needs, because it
        // throws on null.
        switch (location) {
            case LOCATION_HOME:
                if (ACTION_ENTER.equals(action)) {
                    isAtHome = true;
                } else if (ACTION_EXIT.equals(action)) {
                    isAtHome = false;
                } else {
                    // An unknown action leaves the flag unchanged, but the status is still
                    // recomputed below and the caller still reports it.
                    LogUtil.i(TAG, "Unknown action type.");
                }
                break;
            case LOCATION_COMPANY:
                if (ACTION_ENTER.equals(action)) {
                    isAtCompany = true;
                } else if (ACTION_EXIT.equals(action)) {
                    isAtCompany = false;
                } else {
                    LogUtil.i(TAG, "Unknown action type.");
                }
                break;
            default:
                LogUtil.i(TAG, "Unknown location type.");
                break;
        }

        // Recomputed on every call, even when no flag changed, so each fence event produces a
        // report.
        updateLocationStatus();
    }

    /**
     * Snapshot variant: sets the matching flag directly to the reported boolean instead of
     * interpreting enter or exit.
     */
    private void updateStatus(boolean isInLocation, String location) {
        switch (location) {
            case LOCATION_HOME:
                this.isAtHome = isInLocation;
                break;
            case LOCATION_COMPANY:
                this.isAtCompany = isInLocation;
                break;
            default:
                LogUtil.i(TAG, "Unknown location type.");
                break;
        }

        updateLocationStatus();
    }

    /**
     * Maps the two flags to one status: both true gives AT_COMPANY_HOME, only one true gives
     * AT_HOME or AT_COMPANY, and neither gives OUTSIDE.
     */
    private void updateLocationStatus(){
        if (isAtHome && isAtCompany) {
            this.mLocationStatus = EventInfo.LocationInfo.LocationStatus.AT_COMPANY_HOME;
        } else if (isAtHome) {
            this.mLocationStatus = EventInfo.LocationInfo.LocationStatus.AT_HOME;
        } else if (isAtCompany) {
            this.mLocationStatus = EventInfo.LocationInfo.LocationStatus.AT_COMPANY;
        } else {
            this.mLocationStatus = EventInfo.LocationInfo.LocationStatus.OUTSIDE;
        }
    }

    /**
     * Sends one removal request per fence key; with a null context or listener nothing is sent.
     */
    private void removeAllFences(Context context, WorkingEventListener listener) {
        if (context == null || listener == null) {
            LogUtil.w(TAG, "removeAllFences: context or listener is null.");
            return;
        }
        List<String> fenceCodeList = new ArrayList<>();
        fenceCodeList.add(FENCE_KEY_COMPANY_ENTER);
        fenceCodeList.add(FENCE_KEY_COMPANY_EXIT);
        fenceCodeList.add(FENCE_KEY_HOME_ENTER);
        fenceCodeList.add(FENCE_KEY_HOME_EXIT);

        for (String fenceCode : fenceCodeList) {
            AwarenessRequest request = AwarenessRequest.Builder.rmvFence(fenceCode).build(context);
            request.setWorkingEventListener(listener);
            AwarenessClient.getInstance(context).dispatchRequest(request);
        }
    }

    /**
     * Without a listener the update is only stored in mLocationInfo and is not delivered.
     */
    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }
        mListener.onEvent(mLocationInfo);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the output the same whatever the device locale is.
        return String.format(java.util.Locale.ROOT,
                "%s{ mLocationStatus:%s}", LocationEventImpl.class.getSimpleName(),
                this.mLocationStatus);
    }
}
