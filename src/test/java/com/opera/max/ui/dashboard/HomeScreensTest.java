package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.opera.max.global.R;
import com.opera.max.ui.grace.ScanCard;
import com.opera.max.ui.v2.FeedbackExperienceActivity;
import com.opera.max.ui.v2.cards.PrivacyStatsAdapter;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The screens that the home screen opens, each through its own launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void reportOpensFromTheScanCardAndFinishesWithoutParams() throws Exception {
        MainActivity main = MainActivityTest.open(true);
        ((ScanCard) main.findViewById(R.id.mobile_scan_card)).openReport();
        ReportActivity report = openNext(main);
        assertFalse(report.isFinishing());
        assertFalse(title(report).isEmpty());

        // Without params the screen finishes in onCreate, and the system runs none of the later steps.
        Activity host = host();
        ReportActivity.start(host, null);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(ReportActivity.class, next).create().get().isFinishing());
    }

    @Test
    public void privacyStatsShowTheHeaderOfTheirMode() throws Exception {
        Activity host = host();
        PrivacyStatsActivity.startForType(host, TimeSpan.thisMonth(), PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED, DataMode.Wifi, -1);
        PrivacyStatsActivity stats = openNext(host);
        assertEquals(stats.getString(R.string.top_risky_title), title(stats));
        assertTrue(shows(stats.getWindow().getDecorView(), stats.getString(R.string.top_all_protected_header)));
    }

    @Test
    public void appDetailsOpen() throws Exception {
        Activity host = host();
        AppDetailsActivity.launch(host, DataMode.Wifi, StatsDisplayUtils.DisplayVariant.USAGE,
                StatsDisplayUtils.DisplayFormat.BYTES, host.getApplicationInfo().uid, System.currentTimeMillis(), true);
        AppDetailsActivity details = openNext(host);
        assertFalse(details.isFinishing());
        assertTrue(details.findViewById(R.id.viewpager).isShown());
    }

    @Test
    public void appsUsageOpensWithItsDefaultTitle() throws Exception {
        Activity host = host();
        AppsUsageActivity.startAppUsage(host, DataMode.Wifi);
        AppsUsageActivity usage = openNext(host);
        assertEquals(usage.getString(R.string.apps_usage_title), title(usage));
    }

    @Test
    public void aboutSendsFeedback() throws Exception {
        Activity host = host();
        AboutActivity.launch(host);
        AboutActivity about = openNext(host);
        about.findViewById(R.id.send_feedback).performClick();
        Intent next = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(FeedbackExperienceActivity.class.getName(), next.getComponent().getClassName());
    }
}
