/*
 * A dialog saying IPv6 is enabled, with buttons for the system APN settings and for keeping IPv6
 * on. Unless it was launched forced, it closes itself once the warning no longer applies: a
 * settings change shows IPv6 handled, the VPN goes inactive, IPv6 is already off at creation, or
 * the checks in onResume pass. The IPv6Manager listener lives from onCreate to onDestroy, and the
 * AppSettings listener from onResume to onPause.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.web.ConnectionChecks;
import com.opera.max.web.IPv6Manager;
import com.opera.max.web.IPv6Support;
import com.opera.max.web.VpnStateManager;

public class IPv6DialogActivity extends BaseActivity implements IPv6Manager.Listener {

    /**
     * A forced dialog skips every automatic close, and Back finishes it normally.
     */
    private boolean isForced;

    private final AppSettings.SettingsListener stateListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey key, boolean val) {
            if (!isForced && IPv6Support.isHandled())
                finish();
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, IPv6DialogActivity.class));
    }

    @Override
    public void onVpnStateChanged(boolean isActive) {
        if (!isForced && !isActive) {
            finish();
        }
    }

    /**
     * A non-forced dialog is not closed by Back; the task moves to the background and the dialog
     * remains for when the user returns.
     */
    @Override
    public void onBackPressed() {
        if (!isForced) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isForced = DialogIntents.isForced(getIntent());

        if (!isForced) {
            setFinishOnTouchOutside(false);
        }

        setContentView(R.layout.v2_dialog_ipv6_enabled);

        ((TextView) findViewById(R.id.v2_dialog_ipv6_line1)).setText(R.string.v2_ipv6_not_supported_line1_kitkat);

        findViewById(R.id.v2_vpn_not_supported_goto_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("android.settings.APN_SETTINGS");
                startActivity(intent);
            }
        });

        findViewById(R.id.v2_vpn_not_supported_keep_ipv6_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a forced dialog closes at once here; otherwise it stays until one of the
                // automatic checks closes it.
                IPv6Manager.getInstance(IPv6DialogActivity.this).setKeepIPv6On(true);
                if (isForced)
                    finish();
            }
        });

        IPv6Manager.getInstance(this).addListener((IPv6Manager.Listener) this);

        if (!isForced && !IPv6Manager.getInstance(this).isIPv6Enabled()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        IPv6Manager.getInstance(this).removeListener((IPv6Manager.Listener) this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppSettings.getInstance(this).removeListener(stateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppSettings.getInstance(this).addListener(stateListener);

        // Closes when IPv6 is handled, the VPN is disabled, or the connection passes the
        // compatibility check; the single | evaluates both sides.
        boolean finish = IPv6Support.isHandled() | (!VpnStateManager.isVpnEnabled() || ConnectionChecks.isCompatible(this));

        if (!isForced && finish) {
            finish();
        }
    }

}
