/*
 * Shows the consent question as an alert dialog over an otherwise empty activity. Allow stores
 * consent to personalised ads, No refuses it, and any way of closing the dialog ends the activity.
 */
package com.opera.max.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityUtils;
import com.opera.max.global.R.string;

/**
 * Asks whether ads may be personalised, for the app's own consent (LegacyConsent). Leaving the
 * dialog without an answer keeps the earlier one.
 */
public class EUConsentActivity extends AppCompatActivity {

    /**
     * Adds no new-task flag, so the context must be able to start activities itself;
     * LegacyConsent.showAd passes an activity.
     */
    static void start(Context context) {
        context.startActivity(new Intent(context, EUConsentActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlertDialog dialog = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME)
                .setTitle(string.consent_settings_title)
                .setMessage(string.adunion_manage)
                .setPositiveButton(string.allow, (dlg, which) -> LegacyConsent.setAnswer(true))
                .setNegativeButton(android.R.string.no, (dlg, which) -> LegacyConsent.setAnswer(false))
                .create();
        // Dialog buttons also dismiss the dialog, so this finishes the activity after an answer as
        // well as after back; without it an empty screen would stay.
        dialog.setOnDismissListener(dlg -> finish());
        dialog.show();
    }
}
