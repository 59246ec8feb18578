/*
 * A debug screen that edits the native VPN settings: one checkbox per bit of a debug flag mask, an
 * upload-logs checkbox and a log server text field. onCreate binds each checkbox to its bit, fills
 * the controls from the NativeVpnSettings singleton through loadSettings, and then attaches
 * listeners. Every checkbox click, the enable-all and enable-none buttons, the server field losing
 * focus, and the Done key all go through saveSettings. saveSettings rebuilds the whole state from
 * the controls, copies it onto the singleton and saves the serialized result through
 * ServerSettings.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.max.boost.settings.ServerSettings;
import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityHelper;
import com.opera.max.vpn.NativeVpnSettings;

import java.util.ArrayList;
import java.util.List;

public class NativeVPNDebugActivity extends AppCompatActivity {

    /**
     * Pairs a checkbox with the single bit it controls in the debug mask. The view is looked up in
     * the constructor, so a FlagBox has to be created after setContentView, or findViewById
     * returns null.
     */
    private class FlagBox {
        CheckBox checkBox;
        int flag;

        FlagBox(int id, int flag) {
            this.flag = flag;
            checkBox = (CheckBox) findViewById(id);
        }
    }

    /**
     * The entries are not in numeric bit order (bit 13 comes before 12, and 17 before 15). Each
     * bit is ORed in or tested on its own, so list order has no effect on the stored mask.
     */
    private List<FlagBox> flagBoxes = new ArrayList<FlagBox>();
    private CheckBox uploadLogsBox;
    private EditText logServerInput;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, NativeVPNDebugActivity.class);
        ActivityHelper.startActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_debug_native_vpn);
        Toolbar toolbarView = (Toolbar) findViewById(R.id.v2_toolbar);
        ActivityHelper.setupToolbar(this, toolbarView);

        // Each flag is one distinct bit. For example, checking socket (1 << 0 = 1) and tcp (1 << 3
        // = 8) stores a mask of 9.
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_socket, 1 << 0));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_tun, 1 << 1));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_turbo, 1 << 2));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_tcp, 1 << 3));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_udp, 1 << 4));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_blocking, 1 << 5));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_direct_mode, 1 << 6));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_spdy, 1 << 7));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_dns, 1 << 8));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_video, 1 << 9));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_event_loop, 1 << 10));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_pcap, 1 << 11));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_address_watcher, 1 << 13));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_jni,  1 << 12));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_oem, 1 << 14));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_load_balancing, 1 << 17));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_ffos, 1 << 15));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_routing, 1 << 16));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_rate_limit, 1 << 18));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_ssl, 1 << 19));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_dtls, 1 << 20));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_routing_cache, 1 << 21));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_quic, 1 << 22));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_white_list, 1 << 23));
        flagBoxes.add(new FlagBox(R.id.debug_native_vpn_http, 1 << 24));

        uploadLogsBox = (CheckBox) findViewById(R.id.debug_native_vpn_upload_logs);
        logServerInput = (EditText) findViewById(R.id.debug_native_vpn_log_server);

        // Runs once, after every FlagBox and both other controls have been found, so loadSettings
        // can set all of them.
        loadSettings();

        // One shared listener, so a click on any checkbox saves the full state, not only the bit
        // that changed.
        View.OnClickListener saveSettings = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeVPNDebugActivity.this.saveSettings();
            }
        };

        for (FlagBox flagBox : flagBoxes) {
            flagBox.checkBox.setOnClickListener(saveSettings);
        }
        uploadLogsBox.setOnClickListener(saveSettings);

        Button enableAllButton = (Button)findViewById(R.id.debug_native_vpn_enable_all);
        Button enableNoneButton = (Button)findViewById(R.id.debug_native_vpn_enable_none);

        // setChecked does not fire click listeners, so the loop in setAllFlags triggers no saves.
        // The button then saves once explicitly.
        enableAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllFlags(true);
                saveSettings();
            }
        });

        enableNoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAllFlags(false);
                saveSettings();
            }
        });

        // The text field is saved only when focus leaves it or Done is pressed, not on every
        // keystroke.
        logServerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveSettings();
                }
            }
        });
        logServerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for any action other than Done leaves it to the default
                // handling.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveSettings();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void setAllFlags(boolean checked) {
        for (FlagBox flagBox : flagBoxes) {
            flagBox.checkBox.setChecked(checked);
        }
    }

    /**
     * The mask starts at 0 and gets only the bits of checked boxes, so any bit set in the stored
     * value that has no checkbox is dropped on save. For example, with only tun (2) and dns (256)
     * checked, debugFlags becomes 258.
     */
    private void saveSettings() {
        int flags = 0;
        for (FlagBox flagBox : flagBoxes) {
            flags |= flagBox.checkBox.isChecked() ? flagBox.flag : 0;
        }
        NativeVpnSettings.getInstance().uploadLogs = uploadLogsBox.isChecked();
        NativeVpnSettings.getInstance().debugFlags = flags;
        NativeVpnSettings.getInstance().logServer = logServerInput.getText().toString();
        // The whole settings object is serialized and saved, so fields not shown on this screen
        // are written back with their current values.
        ServerSettings.save(NativeVpnSettings.getInstance().serialize());
    }

    /**
     * A box is checked when its bit is set in the stored mask. For example, a mask of 258 checks
     * tun (2) and dns (256) and clears every other box.
     */
    private void loadSettings() {
        int flags = NativeVpnSettings.getInstance().debugFlags;
        for (FlagBox flagBox : flagBoxes) {
            flagBox.checkBox.setChecked((flagBox.flag & flags) != 0);
        }
        uploadLogsBox.setChecked(NativeVpnSettings.getInstance().uploadLogs);
        logServerInput.setText(NativeVpnSettings.getInstance().logServer);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up item closes the screen. Every other item goes to the default handling.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * ActivityHelper is notified after super.finish, on every path that calls finish, including
     * the Up item.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityHelper.onActivityFinished(this);
    }

}
