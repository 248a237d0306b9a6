/*
 * Keeps the signed-in account's birth date and reports it to a listener as a BirthdayInfo. start
 * registers a receiver for account broadcasts and schedules an hourly check, which queries again
 * when nothing is cached or the cached info is more than a day old. query hands queryBirthday to a
 * thread pool. queryBirthday looks up the accounts, fetches user info, and waits up to six seconds
 * on a latch. Results and most failures replace mBirthdayInfo and are passed to the listener;
 * failures arrive as an empty info stamped with the current time. destroy unregisters the receiver
 * and shuts down the scheduler.
 */
package com.hihonor.wallpaper.base.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.hihonor.cloudservice.common.handler.CloudRequestHandler;
import com.hihonor.cloudservice.common.internal.CloudAccount;
import com.hihonor.cloudservice.common.internal.LoginHandler;
import com.hihonor.cloudservice.honorid.api.CloudAccountManager;
import com.hihonor.honorid.core.data.UserInfo;
import com.hihonor.honorid.core.helper.handler.ErrorStatus;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implementation for birthday event.
 */
public class AnniversaryEventImpl implements Event {
    private static final String TAG = AnniversaryEventImpl.class.getSimpleName();

    private static final EventManager.EventType EVENT_TYPE = EventManager.EventType.ANNIVERSARY;

    private static final String PACKAGE_NAME = "com.hihonor.livewallpaper.paradise";

    private static final String ACTION_REMOVE_ACCOUNT = "com.hihonor.id.ACTION_REMOVE_ACCOUNT";

    private static final String ACTION_LOGINSUCCESS_ACCOUNT =
            "com.hihonor.id.loginSuccess.anonymous";

    private static final String ACTION_HEAD_PIC_CHANGE = "com.hihonor.id.ACTION_HEAD_PIC_CHANGE";

    private static final String ACTION_USERINFO_CHANGE = "com.hihonor.id.ACTION_USERINFO_CHANGE";

    private static final String LOGIN_LEVEL = "0";

    private static final int CLIENT_TYPE_ID = 83;

    private static final String QUERY_RANGE_FLAG = "1001";

    /**
     * Derived from the client type: 83 * 1000000 = 83000000, which fits in an int.
     */
    private static final int LOGIN_CHANNEL_ID = CLIENT_TYPE_ID * 1000000;

    private final Context mContext;

    // Value of the query interval, unit: minutes.
    private final int mSchedulePeriod = 60;

    /**
     * Compared with the int selectedIndex from the login callback, where -1 means no account is
     * selected.
     */
    private final long INVALID_INDEX = -1L;

    /**
     * 1000 * 3600 * 24 = 86,400,000 ms, computed in int arithmetic without overflow. It is
     * compared against SystemClock.elapsedRealtime differences.
     */
    private final long MILLIS_IN_DAY = 1000 * 3600 * 24;

    /**
     * A single thread runs only mScheduleRunnable. Once destroy shuts it down, a later start has
     * its scheduling rejected, and that is caught and logged.
     */
    private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool(1);

    private Event.EventListener mListener;

    /**
     * Lets destroy skip unregisterReceiver when start never ran or destroy already ran. Android
     * throws IllegalArgumentException for an unregistered receiver.
     */
    private boolean isRegistered = false;

    /**
     * Volatile because it is written from account callbacks and broadcasts and read on the
     * scheduler thread.
     */
    private volatile EventInfo.BirthdayInfo mBirthdayInfo;

    /**
     * Constructor of AnniversaryEventImpl.
     *
     * @param context context
     */
    public AnniversaryEventImpl(Context context) {
        LogUtil.i(TAG, "AnniversaryEventImpl constructor.");
        mContext = context;
    }

    /**
     * Elapsed realtime is unaffected by wall-clock changes. Example: info stamped at 1,000 ms is
     * still fresh at 86,401,000 but is queried again at 86,401,001. An empty info from a failure
     * also counts as fresh, so a failure is not retried by this task for a day.
     */
    private final Runnable mScheduleRunnable = () -> {
        // If the birthday info not update, or it exist over one day, query again.
        final long currentTime = SystemClock.elapsedRealtime();
        if (mBirthdayInfo == null || currentTime - mBirthdayInfo.mUpdateTimeInMs > MILLIS_IN_DAY) {
            query();
        }
    };

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        registerBroadcast();
        startScheduleTask();
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "birthday, query.");
        // Returns at once. The blocking latch wait in queryBirthday then runs off the caller's
        // thread, including the broadcast receiver's thread.
        ThreadPoolUtil.submit(this::queryBirthday);
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        if (isRegistered) {
            mContext.unregisterReceiver(mReceiver);
            isRegistered = false;
        }

        if (mScheduler != null) {
            // Stops future periodic runs only. A query already submitted to ThreadPoolUtil keeps
            // running and may still call the listener.
            mScheduler.shutdown();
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

    private void startScheduleTask() {
        try {
            if (mScheduler == null || mScheduleRunnable == null) {
                LogUtil.w(TAG, "Scheduler or runnable is null.");
                return;
            }
            // An initial delay of 0 runs the freshness check immediately, then every 60 minutes.
            mScheduler.scheduleAtFixedRate(mScheduleRunnable, 0,
                    mSchedulePeriod, TimeUnit.MINUTES);
        } catch (RejectedExecutionException | IllegalArgumentException error) {
            LogUtil.e(TAG, "ScheduleAtFixedRate error.");
        }
    }

    private void queryBirthday() {
        LogUtil.i(TAG, "queryBirthdayInfo.");
        if (mContext == null) {
            LogUtil.w(TAG, "queryBirthdayInfo, context is null.");
            reportEmptyEvent();
            return;
        }
        // The first callback to fire releases the latch. The wait only bounds how long this worker
        // thread blocks; a timeout is logged and reports nothing.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        long startTime = System.currentTimeMillis();
        Bundle bundle = new Bundle();
        bundle.putInt("loginChannel", LOGIN_CHANNEL_ID);
        bundle.putInt("reqClientType", CLIENT_TYPE_ID);
        bundle.putBoolean("AIDL", true);
        bundle.putBoolean("needAuth", false);
        CloudAccountManager.getAccountsByType(mContext, PACKAGE_NAME, bundle, new LoginHandler() {

            @Override
            public void onLogin(CloudAccount[] cloudAccounts, int selectedIndex) {
                // With no accounts or no selected index, an empty event is reported instead of
                // requesting user info.
                if (cloudAccounts == null || cloudAccounts.length <= 0
                        || selectedIndex == INVALID_INDEX) {
                    LogUtil.e(TAG, "the cloudAccount is not available.");
                    countDownLatch.countDown();
                    reportEmptyEvent();
                    return;
                }

                cloudAccounts[selectedIndex].getUserInfo(mContext, QUERY_RANGE_FLAG,
                        new CloudRequestHandler() {
                            @Override
                            public void onFinish(Bundle bundle) {
                                // The latch is released before the result is processed, so the
                                // waiting thread may finish first. If the bundle has no userInfo,
                                // nothing is reported and the cache is kept.
                                countDownLatch.countDown();
                                UserInfo userInfo = bundle.getParcelable("userInfo");
                                if (userInfo != null) {
                                    EventInfo.BirthdayInfo birthdayInfo =
                                            new EventInfo.BirthdayInfo();
                                    // Null when the date is missing or unparseable, but the info
                                    // is still stored and stamped as fresh.
                                    birthdayInfo.mBirthday =
                                            convertStringToDate(userInfo.getBirthDate());
                                    birthdayInfo.mUpdateTimeInMs = SystemClock.elapsedRealtime();
                                    // Locks the same monitor as the synchronized reportEmptyEvent,
                                    // so each store-and-report pair cannot interleave with an
                                    // empty report.
                                    synchronized (AnniversaryEventImpl.this) {
                                        mBirthdayInfo = birthdayInfo;
                                        reportEvent();
                                    }
                                }
                            }

                            @Override
                            public void onError(ErrorStatus errorStatus) {
                                LogUtil.i(TAG, "getUserInfo error, ErrorStatus:" + errorStatus);
                                countDownLatch.countDown();
                                reportEmptyEvent();
                            }
                        });
            }

            @Override
            public void onLogout(CloudAccount[] cloudAccounts, int selectedIndex) {
                countDownLatch.countDown();
            }

            @Override
            public void onFinish(CloudAccount[] cloudAccounts) {
                countDownLatch.countDown();
            }

            @Override
            public void onError(ErrorStatus errorStatus) {
                LogUtil.e(TAG, "silentSignIn error, errorStatus" + errorStatus);
                countDownLatch.countDown();
                reportEmptyEvent();
            }
        }, LOGIN_LEVEL);
        try {
            if (!countDownLatch.await(6000L, TimeUnit.MILLISECONDS)) {
                long endTime = System.currentTimeMillis();
                LogUtil.e(TAG, "login cost:" + (endTime - startTime));
            }
        } catch (InterruptedException e) {
            long endTime = System.currentTimeMillis();
            LogUtil.e(TAG, "login interrupted,cost:" + (endTime - startTime));
            // Callbacks may still arrive after the interrupt and overwrite this empty report.
            reportEmptyEvent();
        }
    }

    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }
        // Sends whatever mBirthdayInfo holds at that moment. Both callers hold the instance lock,
        // so it is the value they just stored.
        mListener.onEvent(mBirthdayInfo);
    }

    // Report an empty birthday info stamped with the current time.
    private synchronized void reportEmptyEvent() {
        EventInfo.BirthdayInfo emptyInfo = new EventInfo.BirthdayInfo();
        // The timestamp makes the scheduled check treat this empty result as current for a full
        // day.
        emptyInfo.mUpdateTimeInMs = SystemClock.elapsedRealtime();
        mBirthdayInfo = emptyInfo;
        reportEvent();
    }

    // Convert date string in basic ISO format (yyyyMMdd), null if it can't be parsed.
    private LocalDate convertStringToDate(String birthDate) {
        if (birthDate == null) {
            LogUtil.w(TAG, "Invalid birth date string: " + birthDate);
            return null;
        }

        // Expects digits only, for example "19900315" parses to 1990-03-15. A hyphenated
        // "1990-03-15" throws and yields null.
        DateTimeFormatter formatter =  DateTimeFormatter.BASIC_ISO_DATE;

        try {
            return LocalDate.parse(birthDate, formatter);
        } catch (DateTimeParseException e) {
            LogUtil.w(TAG, "Failed to parse birth date.");
            return null;
        }
    }

    private void registerBroadcast() {
        LogUtil.i(TAG, "registerBroadcast!!!");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USERINFO_CHANGE);
        intentFilter.addAction(ACTION_HEAD_PIC_CHANGE);
        intentFilter.addAction(ACTION_REMOVE_ACCOUNT);
        intentFilter.addAction(ACTION_LOGINSUCCESS_ACCOUNT);
        // Exported so account broadcasts sent by other apps reach this receiver.
        mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        isRegistered = true;
    }

    /**
     * Receive broadcast for change after starting query.
     * <ul><li>login.</li>
     * <li>change the account info.</li>
     * <li>logout.</li></ul>
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.i(TAG, "receive broadcast, action: " + action);
            // Login success and profile changes trigger a fresh query, while account removal
            // reports an empty event without querying.
            if (ACTION_LOGINSUCCESS_ACCOUNT.equals(action)) {
                query();
            } else if (ACTION_REMOVE_ACCOUNT.equals(action)) {
                reportEmptyEvent();
            } else if (ACTION_HEAD_PIC_CHANGE.equals(action)
                    || ACTION_USERINFO_CHANGE.equals(action)) {
                query();
            }
        }
    };
}
