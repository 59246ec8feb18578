/*
 * Stores a sunset date ten days in the past in the ui config preferences. MainActivity must then
 * finish during onCreate and start SunsetActivity. That screen must end its headline with the
 * stored date and close on its close button.
 */
package com.opera.max.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SunsetActivityTest {

    @Test
    public void afterTheSunsetTheHomeScreenGivesWayToTheSunsetScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // 86400000 ms is one day, so the date is ten days before now and the sunset has already
        // passed.
        long sunsetDate = System.currentTimeMillis() - 10 * 86400000L;
        app.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE).edit()
                .putLong("PREF_SUNSET_DATE", sunsetDate).commit();
        // Finished in onCreate: the system then runs none of the later steps.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SunsetActivity.class.getName(), next.getComponent().getClassName());

        SunsetActivity sunset = Robolectric.buildActivity(SunsetActivity.class, next).setup().get();
        // The expected text is the long date format with every ordinary space replaced by U+00A0,
        // which is how the headline must show it.
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(sunsetDate)).replace(" ", "\u00a0");
        assertTrue(((TextView) sunset.findViewById(R.id.headline)).getText().toString().endsWith(date));
        sunset.findViewById(R.id.close_btn).performClick();
        assertTrue(sunset.isFinishing());
    }
}
