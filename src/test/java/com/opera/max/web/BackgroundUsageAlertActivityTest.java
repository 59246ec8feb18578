package com.opera.max.web;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.opera.max.ui.v2.timeline.DataMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.resources.ResourceIds;

/** The alert names the app's background data, and "ignore" keeps the app out of later alerts. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUsageAlertActivityTest {
    @Test
    public void alertShowsUsageAndIgnores() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, BackgroundUsageAlertActivity.class).putExtra("bad_app_id", 42).putExtra("bad_app_usage", 5L << 20);
        DataMode.Wifi.writeTo(intent);
        BackgroundUsageAlertActivity activity = Robolectric.buildActivity(BackgroundUsageAlertActivity.class, intent).setup().get();
        String message = ((TextView) activity.findViewById(ResourceIds.bg_usage_alert_message)).getText().toString();
        assertTrue(message, message.contains("5.2 MB"));
        activity.findViewById(ResourceIds.bg_usage_alert_ignore).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(app.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE).getStringSet("ignored", null).contains("42"));
    }
}
