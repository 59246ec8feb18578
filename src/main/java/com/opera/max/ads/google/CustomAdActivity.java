package com.opera.max.ads.google;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdActivity;
import com.opera.max.ads.AdIntentRouter;
import com.opera.max.util.DebugLog;

public class CustomAdActivity extends AdActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.debug("MaxAdApplicationContext", "CustomAdActivity.onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void startActivity(Intent intent) {
        DebugLog.debug("MaxAdApplicationContext", "CustomAdActivity.startActivity intent=", intent, " extras=", intent.getExtras());
        if (!AdIntentRouter.handleIntent(this, intent)) {
            super.startActivity(intent);
        }
    }
}
