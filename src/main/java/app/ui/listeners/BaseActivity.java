/*
 * Gives activities a shared base. On create it applies the locale and a light navigation bar, on
 * resume it reapplies the locale and refreshes notification state, and on start it records a user
 * interaction. Each of these steps is skipped in test builds. Subclasses also get an overridable
 * map of analytics parameters and a static lookup from permission request codes to runtime
 * permissions.
 */
package app.ui.listeners;

import android.Manifest;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityUtils;

import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BuildFlags;

import com.opera.max.util.UsageStatsTracker;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsParam;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!BuildFlags.isTestBuild()) {
            LocaleUtils.updateLocale(this);

            ActivityUtils.applyLightNavigationBar(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!BuildFlags.isTestBuild()) {
            LocaleUtils.updateLocale(this);
            NotificationHelper.getInstance().refreshEnabled();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!BuildFlags.isTestBuild()) UsageStatsTracker.getInstance().onUserInteraction();
    }

    /** The parameters that this screen's analytics events carry; a screen adds its own. */
    protected Map<AnalyticsParam, String> getEventParams() {
        // A new empty map is built on every call, so entries a subclass adds to one result never
        // show up in another.
        return new HashMap<>();
    }

    // Maps a permission request code to the runtime permission it asks for; null where none applies.
    public static String getPermissionForRequestCode(int requestCode) {
        switch (requestCode) {
            case 1001:
            case 1004:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            case 1002:
                // When FeatureFlags.backgroundLocation is false, code 1002 gives null, the same
                // result as an unknown code.
                return FeatureFlags.backgroundLocation ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : null;
            case 1003:
                return Manifest.permission.READ_EXTERNAL_STORAGE;
            default:
                return null;
        }
    }
}
