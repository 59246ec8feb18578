/*
 * Hosts the settings screen. It shows the settings layout with an optional toolbar, and on first
 * creation it hands an alert type from the starting intent to the settings fragment. start puts
 * the optional NotificationSettingType into the intent and launches with an exit transition;
 * finish and the toolbar home button pair that with an enter-transition override. An
 * ActivityTracker created in onCreate is told about onStart and onStop, and permission results go
 * on to StringKeys.handlePermissionResult.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.ui.ActivityUtils;

import com.opera.max.shared.activityTracker.ActivityTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.StringKeys;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.global.R;

public class SettingsActivity extends VpnStateManagerUtils.VpnDialogActivity {
    private ActivityTracker tracker;

    public SettingsActivity() {
        super(false);
    }

    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        UiUtils.setupOptionalToolbar(this, toolbar, true);
    }

    /**
     * Same as start with a null type, so no alert type is put into the intent.
     */
    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, NotificationSettings.NotificationSettingType type) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (type != null) {
            type.putInto(intent);
        }
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Created in onCreate, before onStart can run and call tracker.onStart.
        tracker = ActivityTracker.create(this);

        // Pass the alert requested by the starting intent on to the settings fragment
        if (savedInstanceState == null) {
            NotificationSettings.NotificationSettingType type = NotificationSettings.NotificationSettingType.fromIntent(getIntent(), null);

            SettingsFragment v2SettingsFragment =
                    (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings_fragment);
            // The fragment is looked up by id in the inflated layout; if it is absent, the alert
            // is dropped.
            if (v2SettingsFragment != null) {
                v2SettingsFragment.showPendingAlert(type, true);
            }
        }

        initToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes through finish, so the enter-transition override also
        // applies there.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Base handling runs first, then StringKeys receives the request code and grant results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StringKeys.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        tracker.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        tracker.onStop();
    }
}
