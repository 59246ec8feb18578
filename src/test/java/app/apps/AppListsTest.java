/*
 * Checks that each of the five app-list fragments can be placed in a fully set-up MainActivity and
 * inflates a view there.
 */
package app.apps;

import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;

import com.opera.max.ui.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app lists that the main screen's tabs show open in it. */
@RunWith(RobolectricTestRunner.class)
public class AppListsTest {
    @Test
    public void everyAppListOpensInTheMainScreen() {
        // setup() drives the activity through create, start and resume, so each fragment is
        // attached to a live host.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment[] lists = { new SavingsAppsFragment(), new AppUsageFragment(), new UsageAppsFragment(),
                new BlockedAppsFragment(), new RequestsFragment() };
        for (Fragment list : lists) {
            // commitNow runs the replace at once, and the looper idle that follows lets work
            // posted by the fragment run before its view is checked.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, list).commitNow();
            ShadowLooper.idleMainLooper();
            // The class name is the failure message, so a failing run names the list whose view is
            // null.
            assertNotNull(list.getClass().getSimpleName(), list.getView());
        }
    }
}
