/*
 * Robolectric tests that build the main screen, switch to a page and inspect the timeline view
 * shown by that page's fragment. `openTimeline` selects the page and drains the main looper. It
 * then returns the timeline of the first fragment of the requested class that has a view, or null
 * if none matches. The app-usage test records traffic for an installed package before the screen
 * is built, and passes an empty task to `execute` both before and after opening the timeline.
 */
package com.opera.max.ui.v2.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.web.AppManagerTest;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebUsageManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /** Opens page n of the main screen and returns the timeline view that its fragment shows. */
    private static BaseTimelineView openTimeline(MainActivity activity, int page, Class<?> fragmentClass) {
        // The second argument is passed as `false` in every call here.
        activity.selectPage(page, false);
        // Runs the work posted by the page switch before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments without a view are skipped, since their timeline cannot be looked up.
            if (fragmentClass.isInstance(fragment) && fragment.getView() != null)
                return fragment.getView().findViewById(res.Ids.timeline);
        }
        // Null when no fragment of that class has a view. Callers then fail on use or on
        // `assertNotNull`.
        return null;
    }

    @Test
    public void usageTimelineShowsTodayAndTheInstall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No mobile data in the host: page 1 falls back to the Wi-Fi timeline.
        BaseTimelineView timeline = openTimeline(activity, 1, com.opera.max.ui.dashboard.TimelineFragment.class);
        assertTrue(timeline instanceof MixedTimeline);
        assertEquals(DataMode.Wifi, timeline.getDataMode());
        assertTrue(timeline.getChildCount() >= 2);
        // Set when any child is the install item. Each such item must carry the install label.
        boolean installed = false;
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View item = timeline.getChildAt(i);
            if (item instanceof TimelineItemMaxInstalled) {
                installed = true;
                TextView title = item.findViewById(R.id.timeline_item_title);
                assertEquals(activity.getString(R.string.v2_label_install), title.getText().toString());
            }
        }
        assertTrue(installed);
    }

    @Test
    public void usageTimelineShowsTheAppThatUsedData() throws Exception {
        // Puts the host on Wi-Fi so recorded usage lands in the Wi-Fi timeline that page 1 shows.
        WebUsageManagerTest.onNetwork(RuntimeEnvironment.getApplication(), android.net.ConnectivityManager.TYPE_WIFI);
        AppManagerTest.install("com.example.chat", "Chat", 10123);
        WebUsageManager usage = WebUsageManager.getInstance(RuntimeEnvironment.getApplication());
        // The two amounts are 12 MiB (12,582,912 bytes) and 1 MiB (1,048,576 bytes).
        usage.recordWebapp("com.example.chat", 12L << 20, 1L << 20);
        usage.execute(() -> { }, true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseTimelineView timeline = openTimeline(activity, 1, com.opera.max.ui.dashboard.TimelineFragment.class);
        // Called again after the timeline is open, followed by a looper drain, before the children
        // are read.
        usage.execute(() -> { }, true);
        shadowOf(Looper.getMainLooper()).idle();
        boolean listed = false;
        for (int i = 0; i < timeline.getChildCount(); i++) {
            View item = timeline.getChildAt(i);
            if (item instanceof TimelineItemApp) {
                // With `|=`, any one app item titled "Chat" sets the flag. `contentEquals`
                // compares the `CharSequence` without converting it.
                listed |= "Chat".contentEquals(((TextView) item.findViewById(R.id.timeline_item_title)).getText());
            }
        }
        assertTrue(listed);
    }

    @Test
    public void privacyPageShowsTheBlockingTimeline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BaseTimelineView timeline = openTimeline(activity, 11, com.opera.max.ui.dashboard.CardsFragment2.class);
        assertNotNull(timeline);
        assertTrue(timeline instanceof BlockingEventTimeline);
        // The check goes through the adapter's item count, not the laid-out children.
        assertTrue(timeline.getAdapter().getItemCount() > 0);
    }
}
