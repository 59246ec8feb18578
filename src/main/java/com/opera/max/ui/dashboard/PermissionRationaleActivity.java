package com.opera.max.ui.dashboard;

import android.os.Bundle;

import com.opera.max.global.R;

import app.ui.listeners.BaseActivity;

/**
 * Tells why the app asks for its permissions; the system opens it from its permission pages.
 */
public class PermissionRationaleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_rationale_activity);
        findViewById(R.id.close_button).setOnClickListener(v -> finish());
    }
}
