/*
 * Keeps the latest weather snapshot for the current user and pushes it to one listener. start
 * registers a settings observer and a package-removal receiver, then runs query, which calls the
 * weather content provider on a pool thread, parses the JSON in the returned bundle into icon,
 * sunrise and sunset, and reports the result. When the brief weather setting changes, the observer
 * queries again only if the setting's timestamp is newer than the cached snapshot. When the
 * weather package is removed, the snapshot is cleared and reported. mWeatherLock serializes each
 * write of mWeatherInfo with its report, and destroy removes the registrations.
 */
package com.hihonor.wallpaper.base.event;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.provider.SettingsEx;
import com.hihonor.android.util.NoExtAPIException;
import com.hihonor.wallpaper.base.event.EventInfo.WeatherInfo;
import com.hihonor.wallpaper.base.event.EventManager.EventType;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherEventImpl implements Event {
    private static final String TAG = WeatherEventImpl.class.getSimpleName();

    private static final EventType EVENT_TYPE = EventType.WEATHER;

    private static final String AUTHORITY_WEATHER = "com.hihonor.android.weather";

    private static final String QUERY_HOME_CITY_WEATHER = "query_home_city_weather";

    private static final String KEY_HOME_CITY_WEATHER = "key_home_city_weather";

    /**
     * Settings.System key whose value is read as two parts joined by '&', the second a millisecond
     * timestamp; see getNewestWeatherCityFromSettings.
     */
    private static final String SETTING_WEATHER_BRIEF = "weather_location_city_info";

    private static final String PACKAGE_WEATHER = "com.hihonor.android.totemweather";

    private static final String ACTION_PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

    private static final Uri SETTING_WEATHER_BRIEF_URI = Settings.System.getUriFor(
            SETTING_WEATHER_BRIEF);

    private static final String WEATHER_ICON = "weather_icon";

    private static final String WEATHER_ITEM_SUNRISE_TIME = "sunrise_time";

    private static final String WEATHER_ITEM_SUNSET_TIME = "sunset_time";

    private static final String WEATHER_ITEM = "weather";

    private static final String WEATHER_ITEM_OBSERVATION_TIME = "observation_time";

    private static final int SECONDS_IN_DAY = 24 * 3600;

    /**
     * Equals 86,400,000; the L suffix makes the multiplication long.
     */
    private static final long MILLIS_IN_DAY = SECONDS_IN_DAY * 1000L;

    private static final String QUERY_CITY_TYPE_PARA = "city_type";

    /**
     * Values sent as city_type in the provider call; queryWeather sends 10 because isQueryHome is
     * fixed at false.
     */
    private static final int HOME_LOCATION_TYPE = 15;

    private static final int CURRENT_LOCATION_TYPE = 10;

    private static final long DEFAULT_VALUE = -1L;

    private final boolean isQueryHome = false;

    private EventListener mListener;

    /**
     * Read and written only inside the synchronized register and unregister methods, so repeated
     * start or destroy calls neither register nor unregister twice.
     */
    private boolean isRegistered = false;

    /**
     * Last snapshot; written only inside mWeatherLock on pool threads, and read by
     * needUpdateWeatherInfo on the observer's handler thread.
     */
    private WeatherInfo mWeatherInfo;

    private final Object mWeatherLock = new Object();

    private final Context mContext;

    public WeatherEventImpl(Context context) {
        LogUtil.i(TAG, "WeatherMoniter constructor.");
        mContext = context;
    }

    @Override
    public void start() {
        LogUtil.i(TAG, "start.");
        // Registration happens before the first query, so a setting change that arrives while that
        // query runs still triggers a refresh.
        registerObserver();
        query();
    }

    @Override
    public void query() {
        LogUtil.i(TAG, "Weather, query.");
        // Provider IPC and JSON parsing run off the caller's thread; the lock stops a clear from
        // the package receiver from running between the assignment and the report.
        ThreadPoolUtil.submit(() -> {
            synchronized (mWeatherLock) {
                mWeatherInfo = queryWeather();
                // Every path in queryWeather returns an object, so this check only guarantees that
                // the listener never receives null.
                if (mWeatherInfo == null) {
                    mWeatherInfo = new WeatherInfo();
                }
                reportEvent();
            }
        });
    }

    /**
     * Returns an empty WeatherInfo with isVaild unset when the context, resolver, client or result
     * is missing or the call throws; only a successful parse yields a valid one.
     */
    private WeatherInfo queryWeather() {
        LogUtil.i(TAG, "queryWeather.");
        WeatherInfo weatherInfo = new WeatherInfo();
        if (mContext == null) {
            LogUtil.i(TAG, "queryWeatherInfo,context is null.");
            return weatherInfo;
        }
        // current location type:10 home location type:15
        Bundle input = new Bundle();
        int cityType = CURRENT_LOCATION_TYPE;
        if (isQueryHome) {
            cityType = HOME_LOCATION_TYPE;
        }
        input.putInt(QUERY_CITY_TYPE_PARA, cityType);
        ContentProviderClient providerClient = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            if (contentResolver == null) {
                LogUtil.w(TAG, "weather contentResolver is null!");
                return weatherInfo;
            }

            Uri weatherUri = getUserUri(AUTHORITY_WEATHER);
            // An unstable client makes a crash of the provider process surface as RemoteException
            // rather than affecting this process; the finally block closes the client on every
            // path.
            providerClient = contentResolver.acquireUnstableContentProviderClient(weatherUri);
            if (providerClient == null) {
                LogUtil.w(TAG, "weather ContentProviderClient is null!");
                return weatherInfo;
            }

            // The provider's reply is expected to hold the weather JSON under
            // key_home_city_weather, which parseWeatherInfoBundle reads.
            Bundle result = providerClient.call(QUERY_HOME_CITY_WEATHER, null, input);
            if (result == null) {
                LogUtil.w(TAG, "result is null!");
                return weatherInfo;
            } else {
                weatherInfo = parseWeatherInfoBundle(result);
            }
        } catch (NoExtAPIException e) {
            LogUtil.w(TAG, "queryWeather NoExtAPIException.");
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "queryWeather IllegalArgumentException.");
        } catch (RemoteException e) {
            LogUtil.w(TAG, "queryWeather RemoteException.");
        } finally {
            if (providerClient != null) {
                providerClient.close();
            }
        }

        return weatherInfo;
    }

    private void reportEvent() {
        if (mListener == null) {
            LogUtil.w(TAG, "listener is null.");
            return;
        }

        mListener.onEvent(mWeatherInfo);
    }

    // Builds the content uri of the authority for the current user
    private Uri getUserUri(String authority) {
        StringBuilder uriString = new StringBuilder();
        uriString.append("content://");
        int userId = getCurrentUser();
        if (userId != 0) {
            uriString.append(userId).append("@");
        }
        uriString.append(authority);
        return Uri.parse(uriString.toString());
    }

    private int getCurrentUser() {
        return ActivityManagerEx.getCurrentUser();
    }

    // Get weatherInfo from the bundle
    private WeatherInfo parseWeatherInfoBundle(Bundle result) {
        WeatherInfo weatherInfo = new WeatherInfo();

        String weatherString = result.getString(KEY_HOME_CITY_WEATHER, "");
        if (TextUtils.isEmpty(weatherString)) {
            LogUtil.w(TAG, "parseWeatherInfoBundle the weatherInfo string is empty!");
            return weatherInfo;
        }

        try {
            JSONObject object = new JSONObject(weatherString);
            JSONArray jsonArray = object.getJSONArray(WEATHER_ITEM);
            // Picks the entry in the weather array observed on today's local date, then reads that
            // entry's string fields as numbers.
            int index = getJsonJobIndex(jsonArray);
            JSONObject jsonSub = jsonArray.getJSONObject(index);
            int weatherIcon = Integer.parseInt(jsonSub.getString(WEATHER_ICON));
            long sunriseTimes = Long.parseLong(jsonSub.getString(WEATHER_ITEM_SUNRISE_TIME));
            long sunsetTimes = Long.parseLong(jsonSub.getString(WEATHER_ITEM_SUNSET_TIME));
            weatherInfo.mWeatherIcon = weatherIcon;
            weatherInfo.mSunriseTime = sunriseTimes;
            weatherInfo.mSunsetTime = sunsetTimes;
            // The update time is this device's clock at parse time, not a provider value;
            // needUpdateWeatherInfo compares the settings timestamp against it.
            weatherInfo.mUpdateTimeInMs = System.currentTimeMillis();
            weatherInfo.isVaild = true;
        } catch (JSONException e) {
            LogUtil.w(TAG, "getWeatherInfoFromJson exception.");
        }

        return weatherInfo;
    }

    // Returns the index of the first item observed on the current day
    private int getJsonJobIndex(JSONArray jsonData) {
        int index = 0;
        try {
            if ((jsonData == null) || (jsonData.length() < 0)) {
                return index;
            }
            long currentTime = System.currentTimeMillis();
            // Scans in array order and stops at the first item whose observation_time falls on the
            // current local day.
            for (; index < jsonData.length(); ++index) {
                JSONObject weatherItem = jsonData.getJSONObject(index);
                long observationTime = Long.parseLong(weatherItem.getString(WEATHER_ITEM_OBSERVATION_TIME));
                if (isSameDayOfMillis(currentTime, observationTime)) {
                    break;
                }
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, "getJsonData of observationTime exception.");
        }
        return index;
    }

    /**
     * Two times match only if they are less than a day apart and fall on the same local day. E.g.
     * in UTC, 90,000,000 and 80,000,000 are 10,000,000 apart, but toDay gives 1 and 0, so the
     * result is false.
     */
    private boolean isSameDayOfMillis(final long time1, final long time2) {
        long interval = time1 - time2;
        return interval < MILLIS_IN_DAY && interval > -1 * MILLIS_IN_DAY
                && toDay(time1) == toDay(time2);
    }

    private long toDay(long millis) {
        // Shifts UTC millis by the default zone's offset at that instant, then divides to get a
        // local day count. E.g. at +8h, 57,600,000 (16:00 UTC on day 0) becomes 86,400,000, which
        // is day 1.
        return (millis + TimeZone.getDefault().getOffset(millis)) / MILLIS_IN_DAY;
    }

    /**
     * True when nothing is cached, when the settings entry is missing or malformed, or when its
     * timestamp is later than the cached mUpdateTimeInMs; false only for a valid timestamp that is
     * not newer.
     */
    private boolean needUpdateWeatherInfo() {
        if (mWeatherInfo == null) {
            return true;
        }
        WeatherInfo weatherInfo = getNewestWeatherCityFromSettings();
        if (weatherInfo != null && weatherInfo.isVaild) {
            if (weatherInfo.mUpdateTimeInMs > mWeatherInfo.mUpdateTimeInMs) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Only the timestamp part is used. E.g. "x&12345" gives a valid WeatherInfo with
     * mUpdateTimeInMs 12345, while a value that does not split into exactly two parts, or whose
     * second part is not numeric, returns an invalid one.
     */
    private WeatherInfo getNewestWeatherCityFromSettings() {
        WeatherInfo newestWeatherInfo = new WeatherInfo();
        String weatherBrief = getSystemString(mContext, SETTING_WEATHER_BRIEF);
        LogUtil.i(TAG, "weatherBrief=" + weatherBrief);
        if (TextUtils.isEmpty(weatherBrief)) {
            LogUtil.w(TAG, "no brief weather info in setting.");
            return newestWeatherInfo;
        }

        String[] weatherBriefArr = weatherBrief.split("&");
        if (weatherBriefArr == null || weatherBriefArr.length != 2) {
            LogUtil.w(TAG, "brief weather info is invalid, weatherBrief=" + weatherBrief);
            return newestWeatherInfo;
        }

        long time;
        try {
            time = Long.parseLong(weatherBriefArr[1]);
        } catch (NumberFormatException e) {
            LogUtil.w(TAG, "brief weather's time is invalid, weatherBrief=" + weatherBrief);
            return newestWeatherInfo;
        }

        newestWeatherInfo.mUpdateTimeInMs = time;
        newestWeatherInfo.isVaild = true;

        return newestWeatherInfo;
    }

    private String getSystemString(Context context, String key) {
        if (context == null)
            return null;
        return SettingsEx.System.getStringForUser(context.getContentResolver(), key,
                getCurrentUser());
    }

    /**
     * onChange runs on the background handler; the observer also receives descendant URIs, so the
     * equality check limits the work to the brief setting itself.
     */
    private final ContentObserver mObserver = new ContentObserver(
            GlobalContext.getBackgroundHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            LogUtil.i(TAG, "weather brief changed : " + uri);
            if (SETTING_WEATHER_BRIEF_URI.equals(uri)) {
                if (needUpdateWeatherInfo()) {
                    query();
                } else {
                    LogUtil.i(TAG, "There is no need to update weatherInfo.");
                }
            }
        }
    };

    /**
     * Package broadcasts carry package:<name> data, so the filter needs the "package" data scheme
     * to match them, and getSchemeSpecificPart yields the package name.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getData() == null) {
                LogUtil.i(TAG, "intent or intent.getData is null.");
                return;
            }

            String action = intent.getAction();
            String pkg = intent.getData().getSchemeSpecificPart();

            if (ACTION_PACKAGE_REMOVED.equals(action) && PACKAGE_WEATHER.equals(pkg)) {
                LogUtil.i(TAG, "receive ACTION_PACKAGE_REMOVED broadcast.");

                // The clear runs on the pool under mWeatherLock, so it cannot interleave with a
                // query's assignment and report; a query that finishes later still replaces the
                // cleared snapshot.
                ThreadPoolUtil.submit(() -> {
                    synchronized (mWeatherLock) {
                        if (mWeatherInfo == null) {
                            mWeatherInfo = new WeatherInfo();
                        }
                        mWeatherInfo.clear();
                        reportEvent();
                    }
                });
            }
        }
    };

    /**
     * The observer is registered through GlobalContext's context but the receiver through
     * mContext, so unRegisterObserver must use the same pair.
     */
    private synchronized void registerObserver() {
        LogUtil.i(TAG, "registerObserver, isRegistered: " + isRegistered);
        if (isRegistered) {
            return;
        }
        GlobalContext.getContext()
                .getContentResolver()
                .registerContentObserver(SETTING_WEATHER_BRIEF_URI, true, mObserver);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Exported, because the package-removal broadcast comes from the system rather than from
        // this app.
        mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        isRegistered = true;
    }

    private synchronized void unRegisterObserver() {
        LogUtil.i(TAG, "unRegisterObserver, isRegistered: " + isRegistered);
        if (!isRegistered) {
            return;
        }
        GlobalContext.getContext().getContentResolver().unregisterContentObserver(mObserver);
        mContext.unregisterReceiver(mReceiver);
        isRegistered = false;
    }

    @Override
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        unRegisterObserver();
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
