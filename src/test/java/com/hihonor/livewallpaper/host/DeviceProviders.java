package com.hihonor.livewallpaper.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's weather app and assistant, as content providers that answer what an input (or a
 * test) set.
 */
public final class DeviceProviders {
    /** The weather app's answer, the JSON of key_home_city_weather. */
    public static String weatherJson;

    /** Whether the assistant's cards are switched on. */
    public static boolean cardsOn;

    /** The assistant's cards: widgetPackage, business, type, extras6. */
    public static final List<Object[]> CARDS = new ArrayList<>();

    private DeviceProviders() {
    }

    /** Installs the weather app, with no weather yet, and the assistant, with no cards and cards off. */
    public static void install() {
        weatherJson = null;
        cardsOn = false;
        CARDS.clear();
        Robolectric.setupContentProvider(Weather.class, "com.hihonor.android.weather");
        Robolectric.setupContentProvider(AssistantSwitch.class, "com.hihonor.assistant.switchstate");
        Robolectric.setupContentProvider(AssistantCards.class, "com.hihonor.assistant.displaycard");
    }

    /** The weather JSON with one item observed at that time: its icon, sunrise and sunset. */
    public static String weather(long observed, int icon, long sunrise, long sunset) {
        return "{\"weather\":[{\"observation_time\":\"" + observed + "\",\"weather_icon\":\"" + icon
                + "\",\"sunrise_time\":\"" + sunrise + "\",\"sunset_time\":\"" + sunset + "\"}]}";
    }

    /** Answers its home city's weather. */
    public static class Weather extends Answering {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            if ("query_home_city_weather".equals(method) && weatherJson != null) {
                result.putString("key_home_city_weather", weatherJson);
            }
            return result;
        }
    }

    /** Answers whether the user agreed to the assistant's cards. */
    public static class AssistantSwitch extends Answering {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putBoolean("state", "queryAgreement".equals(method) && cardsOn);
            return result;
        }
    }

    /** Answers the cards on the assistant's stack. */
    public static class AssistantCards extends Answering {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"widgetPackage", "business", "type", "extras6"});
            if ("card_business_info".equals(uri.getLastPathSegment())) {
                CARDS.forEach(cursor::addRow);
            }
            return cursor;
        }
    }

    /** A provider that answers only what its subclass overrides. */
    public abstract static class Answering extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
