package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * Whether the user chose to save in all apps, rather than in the apps Autopilot looks after.
 * Kept in preferences.
 */
public class VipPrefs {
    private static final VipPrefs instance = new VipPrefs();

    public static VipPrefs getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences("com.opera.max.vip", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs().getBoolean("enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs().edit().putBoolean("enabled", enabled).apply();
    }
}
