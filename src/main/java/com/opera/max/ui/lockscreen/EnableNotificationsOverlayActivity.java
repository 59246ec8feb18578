package com.opera.max.ui.lockscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.opera.max.global.R;

/**
 * Shown over the notification access settings: tells the user to turn access on for the app. A tap
 * anywhere closes it.
 */
public class EnableNotificationsOverlayActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enable_notifications_overlay);
        findViewById(R.id.enable_notifications_overlay).setOnClickListener(v -> finish());
    }
}
