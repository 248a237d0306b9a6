/*
 * Stand-in for the device SDK's com.hihonor.android.provider.SettingsEx: per-user settings,
 * forwarded to the framework's own Settings.*ForUser calls so values round-trip.
 */
package com.hihonor.android.provider;

import android.content.ContentResolver;
import android.provider.Settings;

public final class SettingsEx {
    private SettingsEx() {
    }

    public static final class System {
        private System() {
        }

        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            return Settings.System.getIntForUser(resolver, name, def, userId);
        }

        public static String getStringForUser(ContentResolver resolver, String name, int userId) {
            return Settings.System.getStringForUser(resolver, name, userId);
        }
    }

    public static final class Secure {
        private Secure() {
        }

        public static int getIntForUser(ContentResolver resolver, String name, int def, int userId) {
            return Settings.Secure.getIntForUser(resolver, name, def, userId);
        }

        public static String getStringForUser(ContentResolver resolver, String name, int userId) {
            return Settings.Secure.getStringForUser(resolver, name, userId);
        }

        public static boolean putIntForUser(ContentResolver resolver, String name, int value, int userId) {
            return Settings.Secure.putIntForUser(resolver, name, value, userId);
        }

        public static boolean putStringForUser(ContentResolver resolver, String name, String value, int userId) {
            return Settings.Secure.putStringForUser(resolver, name, value, userId);
        }
    }
}
