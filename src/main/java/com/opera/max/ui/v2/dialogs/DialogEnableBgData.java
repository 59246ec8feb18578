/*
 * Asks the user to turn background data back on, and offers to open data usage settings when the
 * platform supplies an intent for them. Without such an intent it shows only a close button. After
 * the settings button opens settings, onPause sees settingsOpened and finishes, so the prompt is
 * gone when the user comes back. The close button finishes directly.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.ActivityUtils;

import com.opera.max.web.DataRestrictionMonitor;

import app.ui.listeners.BaseActivity;

public class DialogEnableBgData extends BaseActivity {
    /**
     * Set only by the settings button, and cleared in onPause so that a single pause uses it up.
     */
    private boolean settingsOpened;

    public static void launch(Context context) {
        ActivityUtils.startActivitySafely(context, new Intent(context, DialogEnableBgData.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent settingsIntent = DataRestrictionMonitor.getDataUsageSettingsIntent(this);
        boolean oneButton = settingsIntent == null;
        setContentView(oneButton ? ResourceIds4.layoutSingleButton : ResourceIds4.layoutDualButton);

        DialogViews.setTitle(this, ResourceIds.resId2131821626);
        DialogViews.setMessageResId(this, ResourceIds.resId2131821700);

        if (oneButton) {
            DialogViews.setFirstButton(this, ResourceIds.resId2131820714,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        } else {
            DialogViews.setThirdButton(this, ResourceIds.resId2131821716,
                    view -> {
                        // The activity does not finish here; onPause does that once settings
                        // covers this screen.
                        startActivity(settingsIntent);
                        settingsOpened = true;
                    }, DialogViews.ButtonStyle.Blue);
            DialogViews.setSecondButton(this, ResourceIds.resId2131821634,
                    view -> finish(), DialogViews.ButtonStyle.Normal);
        }
    }

    // close once the settings screen has been opened on top
    @Override
    protected void onPause() {
        super.onPause();
        if (settingsOpened) {
            settingsOpened = false;
            finish();
        }
    }
}
