/*
 * Screen that shows the usage access message with one button that closes it. start launches it as
 * a new task from any context. onStop closes it once it goes to the background while the screen is
 * on and the device unlocked, so it does not linger after the user moves on.
 */
package com.opera.max.ui.dashboard;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.UsageAccessOverlayClickListener;
import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import app.ui.ActivityUtils;

public final class UsageAccessOverlayActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, UsageAccessOverlayActivity.class);
        // NEW_TASK lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityUtils.startActivitySafely(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds4.usageAccessOverlayActivity);

        TextView content1View = (TextView) findViewById(ResourceIds3.overlayText);
        content1View.setText(ResourceIds.usageAccessMessage);
        View okButton = findViewById(ResourceIds3.overlayButton);
        okButton.setOnClickListener(new UsageAccessOverlayClickListener(this));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped when the activity is already finishing; when the screen is off or locked the
        // overlay stays, so it is still there after unlocking.
        if (!isFinishing()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (powerManager != null && keyguardManager != null
                    && powerManager.isScreenOn() && UiUtils.isDeviceUnlocked(keyguardManager)) {
                finish();
            }
        }
    }

    /**
     * Static entry point that closes the given overlay through dismiss.
     */
    public static void onButtonClicked(UsageAccessOverlayActivity activity, View button) {
        activity.dismiss(button);
    }

    private void dismiss(View button) {
        finish();
    }

}
