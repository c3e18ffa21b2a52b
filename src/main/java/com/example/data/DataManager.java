/*
 * Stores two boolean flags, first launch and notifications enabled, in a private SharedPreferences
 * file. Both flags read as true until they are written. getInstance is synchronized and builds one
 * shared instance from the application context. Writes use apply, which updates the values in
 * memory at once and saves them to disk in the background.
 */
package com.example.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DataManager {
    private static final String PREF_NAME = "evaluate_capital_prefs";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_NOTIF_ENABLED = "push_notif_enabled";

    private static DataManager instance;
    private final SharedPreferences prefs;

    private DataManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized DataManager getInstance(Context context) {
        if (instance == null) {
            instance = new DataManager(context);
        }
        return instance;
    }

    public boolean isFirstLaunch() {
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setFirstLaunchCompleted() {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
    }

    public boolean isNotificationsEnabled() {
        return prefs.getBoolean(KEY_NOTIF_ENABLED, true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_NOTIF_ENABLED, enabled).apply();
    }
}
