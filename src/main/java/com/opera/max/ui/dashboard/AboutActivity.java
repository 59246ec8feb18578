/*
 * Shows the about screen: the installed version, a feedback button, and links to the EULA, the
 * privacy policy and third-party licenses. Each click listener set in onCreate goes through a
 * public static on…Clicked helper, which forwards to a private method on the given activity.
 * launch and finish are a pair: launch starts the screen with an exit transition, and finish
 * applies the matching enter transition override on the way out.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.ActivityUtils;
import app.ui.UrlLauncher;
import com.opera.max.global.R;
import app.ui.listeners.BaseActivity;
import com.opera.max.ui.v2.FeedbackExperienceActivity;

public class AboutActivity extends BaseActivity {

    public static void onThirdPartyClicked(AboutActivity activity, View view) {
        activity.openThirdPartyLicenses(view);
    }

    public static void onFeedbackClicked(View view) {
        sendFeedback(view);
    }

    public static void onEulaClicked(AboutActivity activity, View view) {
        activity.openEula(view);
    }

    public static void onPrivacyClicked(AboutActivity activity, View view) {
        activity.openPrivacyPolicy(view);
    }

    /**
     * Looks up this package's own PackageInfo with no extra flags. Any exception is turned into
     * null, which onCreate takes as a reason to leave the version view unchanged.
     */
    private String getVersionName() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the intent from the clicked view's context rather than the activity, so this helper
     * can stay static.
     */
    private static void sendFeedback(View v) { v.getContext().startActivity(new Intent(v.getContext(), FeedbackExperienceActivity.class)); }

    private void openEula(View v) {
        UrlLauncher.open(this, "https://docs.vendor.example/eula", 0);
    }

    private void openPrivacyPolicy(View v) {
        UrlLauncher.open(this, "https://docs.vendor.example/pp", 0);
    }

    private void openThirdPartyLicenses(View v) { ThirdPartyActivity.start(this); }

    /**
     * Open the screen through this method so the exit transition here pairs with the
     * enter-transition override in finish.
     */
    public static void launch(Context context) {
        ActivityUtils.startActivityWithExitTransition(context, new Intent(context, AboutActivity.class));
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the transition override comes after the finish request.
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.toolbar));

        findViewById(R.id.send_feedback)
                .setOnClickListener( view -> onFeedbackClicked(view) );

        // A null version (lookup failed) skips the formatted text, so the layout's default content
        // stays visible.
        String versionName = getVersionName();
        if (versionName != null) {
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.ui_version_, versionName));
        }

        ((TextView) findViewById(R.id.privacy_policy)).setOnClickListener( view -> onPrivacyClicked(this, view) );
        ((TextView) findViewById(R.id.third_party_licenses)).setOnClickListener( view -> onThirdPartyClicked(this, view) );
        ((TextView) findViewById(R.id.eula)).setOnClickListener( view -> onEulaClicked(this, view) );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through finish, so it gets the same closing transition as
        // back navigation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
