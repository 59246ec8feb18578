/*
 * Shows a one-button message screen whose title, value and message come from string resources, and
 * its only button closes it. launch starts it with a plain intent, adding no flags and checking no
 * conditions.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ResourceIds;
import app.resources.ResourceIds4;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.ui.ActivityUtils;

import app.ui.listeners.BaseActivity;

public class DialogDisableThirdPartyVpn extends BaseActivity {
    public static void launch(Context context) {
        ActivityUtils.startActivitySafely(context, new Intent(context, DialogDisableThirdPartyVpn.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the single-button layout, so only setFirstButton is wired.
        setContentView(ResourceIds4.layoutSingleButton);

        DialogViews.setTitleAndValue(this, ResourceIds.resId2131821932, ResourceIds.resId2131821302);
        DialogViews.setMessageResId(this, ResourceIds.resId2131821931);
        DialogViews.setFirstButton(this, ResourceIds.resId2131820714, view -> finish(), DialogViews.ButtonStyle.Normal);
    }

}
