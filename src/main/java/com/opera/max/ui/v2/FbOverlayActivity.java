/*
 * Shows a full-screen overlay that promotes an app, with a title and two message lines built from
 * string resources, an action button, a close control and a checkbox. launch starts it from the
 * application context. Close, the action button and back each report an analytics event tagged
 * with the checkbox state. The overridden finish clears a debug preference when the box is
 * checked, so the close and action exits both apply the checkbox.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.util.FacebookUtils;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

public class FbOverlayActivity extends BaseActivity {

    private CheckBox overlayCheckBox;

    public static void launch() {
        Context appContext = BoostApplication.getAppContext();
        Intent intent = new Intent(appContext, FbOverlayActivity.class);
        // The application context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_fb_overlay);

        String appName = getString(R.string.v2_facebook);
        // ultra_app formats appName into a label that the title and both message lines reuse.
        String ultraApp = getString(R.string.ultra_app, appName);
        TextView titleView = (TextView)findViewById(R.id.ultra_app_overlay_title);
        titleView.setText(getString(R.string.SS_PS_FOR_SAMSUNG_HEADER, ultraApp));

        TextView m1View = (TextView)findViewById(R.id.ultra_app_overlay_m1);
        m1View.setText(getString(R.string.SS_SAVE_YOUR_MOBILE_DATA_P1SS_COMPRESSES_IMAGES_VIDEOS_AND_AUDIO_IN_P2SS_SAVING_YOU_VALUABLE_DATA, ultraApp, appName));

        TextView m2View = (TextView)findViewById(R.id.ultra_app_overlay_m2);
        m2View.setText(getString(R.string.SS_BLOCK_AD_TRACKERS_MASK_YOUR_DNS_AND_ANONYMISE_YOUR_CONNECTION_TO_PROTECT_YOURSELF_ON_PUBLIC_WI_FI_NETWORKS_WHILE_USING_PS, ultraApp));

        TextView button = (TextView)findViewById(R.id.button);
        // The label is chosen once, at creation; onTryClicked makes the same call whichever label
        // is shown.
        if (AppServices.getInstance().facebookUltraApp.isInstalled()) {
            button.setText(R.string.v2_try_it);
        } else {
            button.setText(R.string.v2_label_install);
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTryClicked();
            }
        });

        // The checkbox is assigned last in onCreate, and reportEvent and finish both read it, so
        // they rely on onCreate having completed.
        overlayCheckBox = (CheckBox) findViewById(R.id.checkbox);

    }

    private void onCloseClicked() {
        finish();

        reportEvent(AnalyticsEvent.FACEBOOK_OVERLAY_CLOSE_CLICKED);
    }

    private void onTryClicked() {
        FacebookUtils.openFacebook(this, "FbOverlayActivity");
        // Passing zero for both animations suppresses the transition while leaving for the other
        // app.
        overridePendingTransition(0, 0);
        finish();

        // The event is sent after finish, which has already applied the preference, and it records
        // the same checkbox state.
        reportEvent(AnalyticsEvent.FACEBOOK_OVERLAY_TRY_CLICKED);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        reportEvent(AnalyticsEvent.FACEBOOK_OVERLAY_BACK_CLICKED);
    }

    private void reportEvent(AnalyticsEvent event) {
        Analytics.event(event).put(AnalyticsParam.MODE, overlayCheckBox.isChecked() ? "CHECKED" : "UNCHECKED").send();
    }

    @Override
    public void finish() {
        super.finish();

        // An unchecked box leaves fbOverlayPref as it was, so the overlay preference is only ever
        // turned off here, never on.
        if (overlayCheckBox.isChecked()) {
            DebugPreferences.getInstance(this).fbOverlayPref.set(false);
        }
    }
}
