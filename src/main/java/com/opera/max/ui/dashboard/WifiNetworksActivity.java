/*
 * Hosts the Wi-Fi history screen for a time span passed in the launching intent. launch writes the
 * optional span into the intent and onCreate reads it back into timeSpan. The history fragment
 * reads that field and falls back to the current week when it is null. Without the plan and
 * location checks, the screen closes and opens another intent.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.opera.max.util.TimeSpan;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;

import res.Ids;
import res.Layouts;
import app.ui.listeners.BaseActivity;
import app.ui.ActivityUtils;

public class WifiNetworksActivity extends BaseActivity {
    TimeSpan timeSpan;

    /**
     * With a null span nothing is written, so onCreate reads back null.
     */
    public static void launch(Context context, TimeSpan timeSpan) {
        Intent intent = new Intent(context, WifiNetworksActivity.class);
        if (timeSpan != null) {
            timeSpan.putInto(intent);
        }
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after finishing so closing the screen uses the transition that pairs with
        // launch.
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a premium or freemium plan, or when location is unavailable, no content is set.
        // The activity finishes and opens the action intent instead.
        if (PlanManager.getInstance().isPremiumOrFreemium() && AuthTypes.isLocationAvailable()) {
            // Must be set before the content view inflates the fragment, which reads this field
            // when it loads.
            this.timeSpan = TimeSpan.fromIntent(getIntent(), null);
            setContentView(Layouts.wifiNetworksActivity);
            Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);
            UiUtils.setupOptionalToolbar(this, toolbar, true);
            return;
        }
        finish();
        startActivity(BoostNotificationManager.getActionIntent(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home item closes the screen; other items go to the base class.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

}
