/*
 * Extends the Google Mobile Ads AdActivity to log its creation and to offer every intent it starts
 * to AdManager first.
 */
package com.opera.max.ads.google;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdActivity;
import com.opera.max.ads.AdManager;
import com.opera.max.util.Logger;

public class CustomAdActivity extends AdActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("MaxAdApplicationContext", "CustomAdActivity.onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivity(Intent intent) {
        Logger.debug("MaxAdApplicationContext", "CustomAdActivity.startActivity intent=", intent, " extras=", intent.getExtras());
        // An intent is launched normally only when AdManager.handleIntent returns false; otherwise
        // it is not started here.
        if (!AdManager.handleIntent(this, intent)) {
            super.startActivity(intent);
        }
    }
}
