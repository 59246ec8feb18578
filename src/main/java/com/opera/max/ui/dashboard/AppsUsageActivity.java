/*
 * Hosts one of three app-usage fragments, chosen by a string extra that the static launch helpers
 * write into the intent. Each helper packs the fragment name, an optional title resource, the data
 * mode and an optional time span. onCreate reads these back, falling back to Mobile mode and a
 * null span, and adds the fragment only when the container is empty. The toolbar title comes from
 * the title extra or a default, and the Up button finishes the activity with a custom transition.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import res.Ids;
import res.Layouts;
import res.Strings;
import app.ui.listeners.AppUsageFragment;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.AppTimelineFragment;
import app.ui.listeners.AppUsageFragment2;
import app.ui.ActivityUtils;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

public class AppsUsageActivity extends BaseActivity {

    private static final String EXTRA_FRAGMENT_NAME = "AppsUsageActivity.FRAGMENT";
    private static final String EXTRA_TITLE = "AppsUsageActivity.TITLE_ID";

    /**
     * A titleId of 0 writes no title extra, so initActionBar falls back to the default title. A
     * null span is simply left out.
     */
    public static void launchTopSavings(Context context, DataMode initialTimeline,
                                        TimeSpan span, int titleId) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, "TopSavingsFragment");
        if (titleId != 0)
            intent.putExtra(EXTRA_TITLE, titleId);
        initialTimeline.writeTo(intent);
        if (span != null)
            span.putInto(intent);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Uses the top-savings title and no span.
     */
    public static void startTopSavings(Context context, DataMode initialTimeline) {
        launchTopSavings(context, initialTimeline, null, Strings.top_savings_title);
    }

    public static void launchAppUsage(Context context, DataMode initialTimelone,
                                      TimeSpan span, int titleId) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, "AppUsageFragment");
        if (titleId != 0)
            intent.putExtra(EXTRA_TITLE, titleId);
        initialTimelone.writeTo(intent);
        if (span != null)
            span.putInto(intent);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Passes 0, so the toolbar shows the default apps-usage title.
     */
    public static void startAppUsage(Context context, DataMode initialTimeline) {
        launchAppUsage(context, initialTimeline, null, 0);
    }

    public static void launchTopWasted(Context context, DataMode initialTimelone,
                                       TimeSpan span, int titleId) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_NAME, "TopWastedFragment");
        if (titleId != 0)
            intent.putExtra(EXTRA_TITLE, titleId);
        initialTimelone.writeTo(intent);
        if (span != null)
            span.putInto(intent);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getIntExtra(EXTRA_TITLE, Strings.apps_usage_title));
    }

    /**
     * The transition override runs after super.finish so that it applies to this closing activity.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_apps_usage);
        DataMode dataMode = DataMode.fromIntent(getIntent(), DataMode.Mobile);
        TimeSpan span = TimeSpan.fromIntent(getIntent(), null);

        // After recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (getSupportFragmentManager().findFragmentById(Ids.fragment_container) == null) {
            Fragment fragment;
            // TopSavingsFragment maps to AppUsageFragment and TopWastedFragment to
            // AppTimelineFragment. Any other value, including AppUsageFragment or a missing extra,
            // falls through to AppUsageFragment2.
            if ("TopSavingsFragment".equals(getIntent().getStringExtra(EXTRA_FRAGMENT_NAME))) {
                fragment = AppUsageFragment.newInstance(dataMode, span);
            } else if ("TopWastedFragment".equals(getIntent().getStringExtra(EXTRA_FRAGMENT_NAME))) {
                fragment = AppTimelineFragment.newInstance(dataMode, span);
            } else {
                fragment = AppUsageFragment2.newInstance(dataMode, span, -1, true);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(Ids.fragment_container, fragment).commit();
        }
        // Must follow setContentView because it looks up the toolbar in the inflated layout.
        initActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
