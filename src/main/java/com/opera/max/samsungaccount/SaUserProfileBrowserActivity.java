/*
 * Gives CustomTabActivity the page to open, taken from the start intent, and a null loading
 * message.
 */
package com.opera.max.samsungaccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.ui.ActivityUtils;

/**
 * Opens the Samsung account profile page in a custom tab, with no loading message.
 */
public class SaUserProfileBrowserActivity extends CustomTabActivity {
    private static final String EXTRA_URL = "url";

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, SaUserProfileBrowserActivity.class).putExtra(EXTRA_URL, url);
        // Starting an activity from a context that is not an activity needs a new task, so the
        // flag is added only then.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityUtils.startActivitySafely(context, intent);
    }

    @Override
    protected CharSequence getDialogMessage() {
        return null;
    }

    @Override
    protected String getUrl() {
        // Null when the activity was started without the extra.
        return getIntent().getStringExtra(EXTRA_URL);
    }
}
