/*
 * Robolectric tests of two things. The shared ActivityRegistry counts an activity as registered
 * only while it is not finishing, and drops it when null is registered under its key. Sunset turns
 * on once the stored sunset date has passed.
 */
package res;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.opera.max.BoostApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.LayoutFlags;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistryTest {
    @Test
    public void tracksTheActivitiesThatRegistered() {
        ActivityRegistry registry = ActivityRegistry.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        registry.register(1, activity);
        assertTrue(registry.hasRegisteredActivities());
        // Finishing alone, with no unregister call, must be enough for the registry to report
        // none.
        activity.finish();
        assertFalse(registry.hasRegisteredActivities());
        registry.register(1, Robolectric.buildActivity(Activity.class).create().get());
        // Registering null under key 1 replaces the live activity registered there.
        registry.register(1, null);
        assertFalse(registry.hasRegisteredActivities());
    }

    @Test
    public void sunsetStartsOnItsAnnouncedDate() {
        assertFalse(Sunset.isActive());
        BoostApplication.getInstance().getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE).edit()
                .putLong("PREF_SUNSET_DATE", System.currentTimeMillis() + 86400000L).commit();
        assertFalse(Sunset.isActive());
        BoostApplication.getInstance().getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE).edit()
                .putLong("PREF_SUNSET_DATE", System.currentTimeMillis() - 1000L).commit();
        assertTrue(Sunset.isActive());
        assertTrue(LayoutFlags.isSunset());
    }
}
