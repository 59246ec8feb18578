package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.StringUtils;

/**
 * Keeps the referrer that the store hands over at install (the INSTALL_REFERRER broadcast), for
 * BoostManager and PreinstallHandler to fall back on.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    private static final String PREFS = "com.opera.max.referrer";
    private static final String KEY_REFERRER = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (!StringUtils.isEmpty(referrer)) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).apply();
            BoostManager.getInstance(context).refresh();
        }
    }

    /** The referrer received at install; null before one came. */
    public static String getReferrer(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
    }
}
