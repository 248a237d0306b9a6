/*
 * Tracks a filtered list of cards from an assistant content provider and reports it to one
 * listener. start registers a receiver for the card-stack-changed broadcast and runs query; each
 * query, including those started by later broadcasts, reads the provider's switch state and card
 * rows on a pool thread. A generation counter, guarded by this object's monitor, lets only the
 * most recently started query publish its result. destroy advances the counter after
 * unregistering, so in-flight results are dropped, and clears the cached info.
 */
package com.hihonor.wallpaper.base.event;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.hihonor.wallpaper.base.event.EventInfo.YoYoInfo;
import com.hihonor.wallpaper.base.event.EventManager.EventType;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class YoYoEventImpl implements Event {
    private static final String TAG = YoYoEventImpl.class.getSimpleName();

    private static final EventType EVENT_TYPE = EventType.YOYO;

    private static final String CARD_BUSINESS_INFO = "card_business_info";

    private static final String CONTENT_URL = "content://com.hihonor.assistant.displaycard";

    private static final String PACKAGE_YOYO_ASSISTANT = "com.hihonor.assistant";

    private static final String ACTION_CARD_CHANGED =
            "com.hihonor.assisant.action.CARDSTACK_CHANAGED";

    private static final String STATE_AUTHORITY = "com.hihonor.assistant.switchstate";

    private static final String QUERY_AGREEMENT = "queryAgreement";

    private EventListener mListener;

    private YoYoInfo mYoYoInfo;

    private final Context mContext;

    private boolean isRegistered = false;

    /**
     * Incremented by each query and by destroy; a pool task publishes only if the value it
     * captured is still current. E.g. queries A (1) and B (2) overlap: if A finishes last, it sees
     * 2 and is dropped.
     */
    private int mQueryGeneration = 0;

    public YoYoEventImpl(Context context) {
        LogUtil.i(TAG, "YoYoMoniter constructor.");
        mContext = context;
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        registerBroadcast();
        query();
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "YoYo, query.");
        final int generation;
        // The increment uses the same monitor as the publish check, so each side sees the other's
        // update.
        synchronized (this) {
            generation = ++mQueryGeneration;
        }
        ThreadPoolUtil.submit(() -> {
            YoYoInfo info = queryInfo();
            if (info == null) {
                info = new YoYoInfo();
            }
            synchronized (YoYoEventImpl.this) {
                if (generation == mQueryGeneration) {
                    mYoYoInfo = info;
                    reportEvent();
                }
            }
        });
    }

    /**
     * Accepts only seven exact business names; null and any other string, including names that
     * differ only in case, are rejected.
     */
    private boolean checkWantedCard(String business) {
        if (business == null) {
            return false;
        }
        if ("express".equals(business)
                || "taxi".equals(business)
                || "movie".equals(business)
                || "flight".equals(business)
                || "QRCodeMetro".equals(business)
                || "train".equals(business)
                || "takeout".equals(business)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns an empty YoYoInfo when the context, resolver or switch state is unavailable, and
     * sets isYoYoEnabled to false only when the switch bundle reports false; otherwise it collects
     * the matching card rows.
     */
    public YoYoInfo queryInfo() {
        LogUtil.i(TAG, "query YoYoInfo.");
        YoYoInfo yoyoInfo = new YoYoInfo();
        if (mContext == null) {
            LogUtil.w(TAG, "queryYoYoInfo, context is null.");
            return yoyoInfo;
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        if (contentResolver == null) {
            LogUtil.w(TAG, "queryYoYoInfo, contentResolver is null");
            return yoyoInfo;
        }

        // check yoyo switch open or close
        Bundle state;
        try {
            // An unknown authority makes this call throw IllegalArgumentException, which is
            // treated the same as a missing state.
            state = contentResolver.call(STATE_AUTHORITY, QUERY_AGREEMENT, null, null);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "YoYo state provider unavailable");
            return yoyoInfo;
        }
        if (state == null) {
            LogUtil.w(TAG, "YoYo state is null");
            return yoyoInfo;
        } else {
            // getBoolean defaults to false, so a bundle without "state" counts as switched off.
            if (!state.getBoolean("state")) {
                yoyoInfo.isYoYoEnabled = false;
                LogUtil.w(TAG, "YoYo is closed");
                return yoyoInfo;
            }
        }

        // the yoyo switch is open
        Uri contentUri = Uri.parse(CONTENT_URL);
        Uri dataUri = contentUri.buildUpon().appendPath(CARD_BUSINESS_INFO).build();
        // Reads every row of the card_business_info path; rows from other widget packages or with
        // unwanted businesses are skipped below.
        Cursor yoyoCursor = contentResolver.query(dataUri, null, null, null, null);

        if (yoyoCursor == null) {
            LogUtil.w(TAG, "query cursor is null:");
            return yoyoInfo;
        }

        try {
            int pkgIdx = yoyoCursor.getColumnIndex("widgetPackage");
            int businessIdx = yoyoCursor.getColumnIndex("business");
            int typeIdx = yoyoCursor.getColumnIndex("type");

            while (yoyoCursor.moveToNext()) {
                if (PACKAGE_YOYO_ASSISTANT.equals(yoyoCursor.getString(pkgIdx))) {
                    String business = yoyoCursor.getString(businessIdx);
                    if (!checkWantedCard(business)) {
                        continue;
                    }
                    String businessType = yoyoCursor.getString(typeIdx);
                    int orderStatus = 0;
                    // Only taxi cards carry an order status. extras6 holds JSON whose viewData
                    // field is itself a JSON string, so it is parsed twice; other cards keep 0.
                    if ("taxi".equals(business)) {
                        String extraInfo = yoyoCursor.getString(
                                yoyoCursor.getColumnIndex("extras6"));
                        if (extraInfo != null) {
                            String viewData = new JSONObject(extraInfo).getString("viewData");
                            orderStatus = new JSONObject(viewData).getInt("orderStatus");
                        }
                    }

                    YoYoInfo.YoYoCard card = yoyoInfo.new YoYoCard(business, businessType, orderStatus);
                    yoyoInfo.mCardList.add(card);
                    LogUtil.i(TAG, "get YoYoCard: " + business + "-" + businessType + "-"
                            + orderStatus);
                }
            }

            // Reached only if every row parses; a JSONException keeps the cards added so far but
            // leaves the update time unset.
            yoyoInfo.mUpdateTimeInMs = System.currentTimeMillis();
        } catch (JSONException e) {
            LogUtil.w(TAG, "getYoYoInfoFromJson exception.");
        } finally {
            if (yoyoCursor != null) {
                yoyoCursor.close();
            }
        }
        LogUtil.i(TAG, "query YoYoInfo: finish.");
        return yoyoInfo;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            if (intent == null) {
                LogUtil.w(TAG, "intent is null.");
                return;
            }

            action = intent.getAction();
            if (ACTION_CARD_CHANGED.equals(action)) {
                LogUtil.i(TAG, "receive ACTION_CARDSTACK_CHANAGED broadcast");
                // Each broadcast starts a new query, so after a burst of broadcasts only the last
                // query's result is published.
                query();
            }
        }
    };

    private void registerBroadcast() {
        LogUtil.i(TAG, "registerBroadcast!!!");

        // The guard stops repeated start calls from registering twice; the receiver is exported
        // because the broadcast comes from another app.
        if (isRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CARD_CHANGED);
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);

        isRegistered = true;
    }

    /**
     * Called only while query holds this object's monitor, so listener callbacks for this event
     * arrive one at a time.
     */
    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }

        mListener.onEvent(mYoYoInfo);
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");

        if (isRegistered) {
            mContext.unregisterReceiver(mReceiver);
            isRegistered = false;
        }

        // Cleared after unregistering, so a late broadcast cannot start a query that refills it
        // through the receiver. Queries still in flight are discarded.
        synchronized (this) {
            mQueryGeneration++;
            if (mYoYoInfo != null) {
                mYoYoInfo.clear();
            }
        }
    }

    @Override
    public EventListener getListener() {
        return mListener;
    }

    @Override
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public EventType getEventType() {
        return EVENT_TYPE;
    }
}
