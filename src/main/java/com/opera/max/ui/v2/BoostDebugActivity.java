/*
 * A debug screen that loads current VPN, server, cluster and app settings into toggles and fields
 * and writes changes straight back to the same singletons. onCreate wires each control to its
 * setting, then populateInfo fills read-only info and the editable fields. Most text fields commit
 * on focus loss or on the Done action, which is why onDestroy and onWindowFocusChanged clear
 * focus. Changes that affect the tunnel, such as secure mode or a new node name, also reconnect
 * the VPN connection and TurboClient. When the server is not fixed, the activity listens for
 * cluster changes and refreshes the two related fields, registering in onCreate and removing in
 * onDestroy under the same check.
 */
package com.opera.max.ui.v2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.opera.max.AppConfig;
import com.opera.max.boost.settings.ServerSettings;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.debug.NativeVPNDebugActivity;
import com.opera.max.ui.v2.debug.TrafficGeneratorActivity;
import app.ui.StringUtils;
import com.opera.max.util.FacebookUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.MemoryMonitorService;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.TurboClient;
import com.opera.max.util.TurboNodeManager;
import com.opera.max.util.UsageStatsSender;
import com.opera.max.vpn.NativeVpnSettings;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectionRetry;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.StealthMode;
import com.opera.max.web.VpnStateManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BoostDebugActivity extends AppCompatActivity {
    /**
     * Kept as fields because refreshFacebookToggles updates all three together from several
     * listeners.
     */
    private ToggleButton fbSavingsToggle;
    private ToggleButton externalUrlsToggle;
    private ToggleButton webviewsToggle;

    /**
     * Registered with the main looper in onCreate, so it runs on the UI thread and may touch views
     * directly. It reloads the suggested cluster address and the node name after TurboNodeManager
     * reports a cluster change.
     */
    private final TurboNodeManager.ClusterListener clusterListener = new TurboNodeManager.ClusterListener() {
        @Override
        public void onClusterChanged() {
            EditText editText = (EditText) findViewById(R.id.suggested_cluster_address_edit);
            if (editText != null) {
                editText.setText(ServerSettings.getSuggestedClusterAddress());
            }

            editText = (EditText) findViewById(R.id.turbo_node_name_edit);
            editText.setText(TurboNodeManager.getInstance().getNodeName());
        }
    };

    /**
     * Launches this screen through ActivityHelper rather than a plain startActivity call.
     */
    public static void start2(Activity activity) {
        Intent intent = new Intent(activity, BoostDebugActivity.class);
        ActivityHelper.startActivity(activity, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_view);

        // Each toggle's initial state is set before its listener is attached, so loading the
        // current value writes nothing back.
        ToggleButton toggle = (ToggleButton) findViewById(R.id.pcap_record_toggle);
        toggle.setChecked(NativeVpnSettings.getInstance().pcapRecord);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // While permission is being asked, the toggle already shows checked. Request code
                // 1 routes the answer to onRequestPermissionsResult, which either saves the
                // setting or unchecks the toggle.
                if (b && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The setting is enabled only in the permission request callback, if approved
                    androidx.core.app.ActivityCompat.requestPermissions(BoostDebugActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
                else {
                    NativeVpnSettings.getInstance().pcapRecord = b;
                    ServerSettings.setPcapRecord(b);
                }
            }
        });

        toggle = (ToggleButton) findViewById(R.id.spdy_mode_toggle);
        toggle.setChecked(NativeVpnSettings.getInstance().spdyMode);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Spdy mode is kept in memory and also persisted through ServerSettings, the same
                // pairing used for pcap recording and latency.
                NativeVpnSettings.getInstance().spdyMode = b;
                ServerSettings.setSpdyMode(b);
            }
        });

        fbSavingsToggle = (ToggleButton) findViewById(R.id.fb_savings);
        externalUrlsToggle = (ToggleButton) findViewById(R.id.external_urls_savings);
        webviewsToggle = (ToggleButton) findViewById(R.id.webviews_in_separate_process);
        // Runs before the three listeners below are attached, so the initial checked states are
        // not written back as settings.
        refreshFacebookToggles();

        fbSavingsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // refreshFacebookToggles disables the two savings toggles when separate-process
                // mode is off and then calls setChecked on them. This check keeps those
                // programmatic changes on disabled toggles from being stored as user choices.
                if (compoundButton.isEnabled()) {
                    FacebookUtils.setFacebookSavingsEnabled(compoundButton.getContext(), isChecked);
                    refreshFacebookToggles();
                }
            }
        });

        externalUrlsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (compoundButton.isEnabled()) {
                    FacebookUtils.setExternalUrlsSavingsEnabled(compoundButton.getContext(), isChecked);
                    refreshFacebookToggles();
                }
            }
        });

        webviewsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // This toggle is never disabled, so its listener always saves.
                // refreshFacebookToggles then sets it to the value read back, which does not
                // re-enter the listener when the value is unchanged, since CompoundButton notifies
                // only on an actual state change.
                if (compoundButton.isEnabled()) {
                    FacebookUtils.setSeparateProcessEnabled(compoundButton.getContext(), isChecked);
                    refreshFacebookToggles();
                }
            }
        });

        toggle = (ToggleButton) findViewById(R.id.spdy_secure_toggle);
        toggle.setChecked(NativeVpnSettings.getInstance().spdySecure);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unlike spdy mode, this value is not passed to ServerSettings. It takes effect by
                // reconnecting both the VPN connection and TurboClient.
                NativeVpnSettings.getInstance().spdySecure = b;
                VpnStateManager.getInstance(BoostDebugActivity.this).getVpnConnection().reconnect();
                TurboClient.getInstance().reconnect();
            }
        });

        toggle = (ToggleButton) findViewById(R.id.suggested_server_toggle);
        toggle.setChecked(ServerSettings.isSuggestedServerEnabled());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the preference, drops the current suggestion and asks TurboNodeManager to
                // refresh the cluster, in that order.
                AppSettings.getInstance(BoostDebugActivity.this).handleSuggestedServer.setValue(b);
                ServerSettings.resetSuggestedServer();
                TurboNodeManager.getInstance().refreshCluster();
            }
        });

        // The heap dump runs on a worker thread; see MemoryDumpListener.
        View memdump = findViewById(R.id.debug_memdump_button);
        memdump.setOnClickListener(new MemoryDumpListener());

        TextView firstConnectionRetryButton = (TextView) findViewById(R.id.debug_first_connection_retry_button);
        // Once the first-connection retry is done, the button shows the done label and is
        // disabled, so retry can only be started before that.
        if (ConnectionRetry.getInstance().isDone()) {
            firstConnectionRetryButton.setText(R.string.debug_label_done);
            firstConnectionRetryButton.setEnabled(false);
        } else {
            firstConnectionRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectionRetry.getInstance().retry();
                }
            });
        }

        toggle = (ToggleButton) findViewById(R.id.bg_alerts_debug_toggle);
        toggle.setChecked(AppSettings.getInstance(this).bgUsageAlertsDebug.getValue());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                AppSettings.getInstance(BoostDebugActivity.this).bgUsageAlertsDebug.setValue(b);
            }
        });

        TextView textView = (TextView) findViewById(R.id.debug_reset_bg_usage_ignored);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zeroes the daily ignored count, clears the monitor's ignored apps, then confirms
                // with a toast.
                AppSettings.getInstance(BoostDebugActivity.this).dailyIgnoredBgUsageTimes.setValue(0L);
                BackgroundUsageMonitor.getInstance(BoostDebugActivity.this).resetIgnoredApps();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.debug_success), Toast.LENGTH_SHORT).show();
            }
        });

        View stealthModeEntry = findViewById(R.id.debug_stealth_mode_enable_entry);

        ToggleButton stealthModeToggle = (ToggleButton) findViewById(R.id.debug_stealth_mode_enable);
        stealthModeToggle.setChecked(StealthMode.getInstance(this).isEnabled());
        stealthModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                StealthMode.getInstance(BoostDebugActivity.this).setEnabled(b);
            }
        });

        // Hides the whole stealth-mode row, toggle included, when PreinstallHandler reports the
        // app as installed. The toggle stays wired but cannot be reached.
        if (PreinstallHandler.getInstance().isInstalled()) {
            stealthModeEntry.setVisibility(View.GONE);
        }

        final TextView sendUsageStatsView = (TextView) findViewById(R.id.debug_send_usage_stats);
        final UsageStatsSender usageStatsSender = UsageStatsSender.getInstance(this);
        sendUsageStatsView.setText(R.string.debug_label_send);
        sendUsageStatsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // send reports whether sending started. If it did, the button stays disabled with
                // a sending label until the callback shows the outcome and restores the send
                // label. Otherwise the button turns into a retry button at once.
                boolean sending = usageStatsSender.send(new UsageStatsSender.UsageStatsCallback() {
                    @Override
                    public void onResult(boolean success) {
                        int messageResId = success
                                ? R.string.debug_message_usage_stats_sent
                                : R.string.debug_message_usage_stats_failed;
                        Toast.makeText(BoostDebugActivity.this,
                                messageResId, Toast.LENGTH_SHORT).show();
                        sendUsageStatsView.setEnabled(true);
                        sendUsageStatsView.setText(R.string.debug_label_send);
                    }
                });

                if (sending) {
                    sendUsageStatsView.setEnabled(false);
                    sendUsageStatsView.setText(R.string.debug_label_sending);
                } else {
                    sendUsageStatsView.setText(R.string.debug_label_retry);
                    Toast.makeText(BoostDebugActivity.this,
                            R.string.debug_message_usage_stats_blocked, Toast.LENGTH_SHORT).show();
                }
            }
        });

        populateInfo();
        ActivityHelper.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));

        // Register for cluster changes
        if (!ServerSettings.isServerFixed()) {
            // onDestroy removes this listener under the same isServerFixed check, so registration
            // and removal stay paired.
            TurboNodeManager.getInstance().addListener(clusterListener, Looper.getMainLooper());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing focus fires the focus-loss listeners of the text fields, so a value that was
        // typed but not confirmed is still saved before teardown.
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        if (!ServerSettings.isServerFixed()) {
            TurboNodeManager.getInstance().removeListener(clusterListener);
        }
        NativeVpnSettings.unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.v2_menu_debug_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu entry opens another debug screen. The home arrow finishes this one, and the
        // overridden finish also plays the exit transition.
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.v2_menu_debug_view_item_ui_debug:
                    UiDebugActivity.start(this);
                    return true;
                case R.id.v2_menu_debug_view_item_traffic_generator:
                    TrafficGeneratorActivity.start(this);
                    return true;
                case R.id.v2_menu_debug_view_item_native_vpn:
                    NativeVPNDebugActivity.start(this);
                    return true;
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which Android delivers when the request is interrupted,
                // counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    NativeVpnSettings.getInstance().pcapRecord = true;
                    ServerSettings.setPcapRecord(true);
                } else {
                    // Reset toggle
                    ((ToggleButton) findViewById(R.id.pcap_record_toggle)).setChecked(false);
                }
                break;
        }
    }

    private boolean hasPermission(String permission) {
        // Runtime permissions begin at Android M, so on older versions the permission counts as
        // granted and the pcap toggle saves at once.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (androidx.core.content.ContextCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Fills the read-only info rows, binds three header fields to AppSettings, then wires the
     * latency, cluster, memory monitor and turbo node controls.
     */
    private void populateInfo() {
        String version;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shown as the versionName followed by the versionCode in parentheses.
            version = pi.versionName + " (" + pi.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException ex) {
            // Should never happen
            version = "0.1.0";
        }
        setTextById(R.id.debug_version_number,
                version);
        setTextById(R.id.debug_mcc_mnc,
                SimCardTracker.initInstance(this).getMccMnc());
        // A missing referrer is shown as "-".
        setTextById(R.id.debug_referrer,
                PreinstallHandler.getInstance(this).getReferrer() == null ? "-" : PreinstallHandler.getInstance(this).getReferrer());
        setTextById(R.id.debug_artificial_latency,
                Long.toString(NativeVpnSettings.getInstance().artificialLatency));
        // These three fields are persisted through bindProfileField, on focus loss and on Done.
        bindProfileField(R.id.debug_ping_msisdn_header_name,
                AppSettings.getInstance(this).debugPingMsisdnHeaderName);
        bindProfileField(R.id.debug_ping_msisdn_header_value,
                AppSettings.getInstance(this).debugPingMsisdnHeaderValue);
        bindProfileField(R.id.debug_extra_headers,
                AppSettings.getInstance(this).debugExtraHeaders);

        // The latency text is set above, before setupLatencyField attaches its watcher, so loading
        // the initial value does not trigger a write.
        setupLatencyField();
        setupClusterSpinner();
        setupMemoryMonitorToggle();
        setupTurboNodeField();
    }

    void setupMemoryMonitorToggle() {
        final Switch memoryTestToggle = (Switch) findViewById(R.id.debug_memory_monitor_tbtn);
        memoryTestToggle.setChecked(MemoryMonitorService.isRunning(this));
        memoryTestToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    // start returns false when its output file cannot be created. The switch is
                    // then flipped back, which calls this listener again with false and so calls
                    // stop.
                    if (!MemoryMonitorService.start(getApplicationContext())) {
                        compoundButton.setChecked(false);
                        Toast.makeText(getApplicationContext(), "Can't create output file.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    MemoryMonitorService.stop(getApplicationContext());
                }
            }
        });
    }

    void setupLatencyField() {
        EditText latencyEdit = (EditText) findViewById(R.id.debug_artificial_latency);
        latencyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text that does not parse, an empty field included, yields 0. For example
                // "250" gives 250 and "25a" gives 0. The value is applied on every keystroke, so
                // typing "250" first applies 2 and then 25.
                long latency = 0;
                try {
                    latency = Long.parseLong(s.toString());
                } catch (NumberFormatException ex) {
                    // Don't care
                }
                Logger.debug("BoostDebugActivity", "Artificial latency: ", s);
                NativeVpnSettings.getInstance().artificialLatency = latency;
                // ServerSettings takes an int, so the long value is narrowed here.
                ServerSettings.setArtificialLatency((int) latency);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    void setupTurboNodeField() {
        final EditText turboNodeEdit = (EditText) findViewById(R.id.turbo_node_name_edit);
        turboNodeEdit.setText(TurboNodeManager.getInstance().getNodeName());
        turboNodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action commits a new node. Returning false lets the editor go on
                // with its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String address = turboNodeEdit.getText().toString().trim();
                    address = StringUtils.normalize(address);

                    // if a port was not specified - use the default
                    if (address != null && address.indexOf(":") <= 0) {
                        address = address + ":12419";
                    }

                    // The node is changed, and both connections reconnect, only when the address
                    // differs and the server is not fixed. Otherwise nothing is applied, but the
                    // field still shows the normalized text.
                    if (!StringUtils.equals(address, TurboNodeManager.getInstance().getNodeName())
                            && !ServerSettings.isServerFixed()) {
                        TurboNodeManager.getInstance().setNodeName(address);
                        VpnStateManager.getInstance(BoostDebugActivity.this).getVpnConnection().reconnect();
                        TurboClient.getInstance().reconnect();
                    }

                    final String finalAddress = address;
                    // Posted so the field is rewritten and unfocused after the current editor
                    // action has finished.
                    turboNodeEdit.post(new Runnable() {
                        public void run() {
                            turboNodeEdit.setText(finalAddress);
                            turboNodeEdit.clearFocus();
                        }
                    });
                }
                return false;
            }
        });
    }

    /**
     * Binds the cluster spinner to a custom field and a read-only suggested field. Choosing a
     * preset applies it at once, while the custom entry waits for text and a focus change.
     */
    void setupClusterSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.debug_clusters_name);
        final EditText custom_edit = (EditText) findViewById(R.id.cluster_address_edit);
        final EditText suggested_edit = (EditText) findViewById(R.id.suggested_cluster_address_edit);

        // The adapter puts a custom entry at position 0, ahead of AppConfig.SERVERS.
        final ClusterAdapter adapter = new ClusterAdapter(this, AppConfig.SERVERS);
        spinner.setAdapter(adapter);

        String address = NativeVpnSettings.getInstance().clusterSettings.getAddress();
        // findPosition falls back to 0 for an address that matches no preset, so an unknown stored
        // address is shown as custom with its field editable.
        int position = adapter.findPosition(address);
        spinner.setSelection(position, false);

        custom_edit.setText(address);
        custom_edit.setEnabled(position == 0);
        // The custom address is committed only on focus loss, only while the field is enabled and
        // only if it is non-empty. Clearing the field therefore never erases the stored address.
        custom_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    if (custom_edit.isEnabled()) {
                        String address = custom_edit.getText().toString();
                        if (!StringUtils.isEmpty(address)) {
                            NativeVpnSettings.getInstance().clusterSettings.setAddress(address);
                            TurboNodeManager.getInstance().refreshCluster();
                        }
                    }
                }
            }
        });

        suggested_edit.setText(ServerSettings.getSuggestedClusterAddress());
        // The user cannot edit this field; clusterListener refreshes it. Its focus listener writes
        // whatever it shows back to ServerSettings.
        suggested_edit.setEnabled(false);
        suggested_edit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    ServerSettings.setSuggestedClusterAddress(suggested_edit.getText().toString());
                }
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // Choosing custom only empties and unlocks the field, and nothing is stored until
                // the field loses focus with text. Choosing a preset stores its address at once
                // and refreshes the cluster.
                if (position == 0) {
                    custom_edit.setEnabled(true);
                    custom_edit.setText("");
                } else {
                    custom_edit.setEnabled(false);
                    String address = adapter.getAddress(position);
                    custom_edit.setText(address);
                    NativeVpnSettings.getInstance().clusterSettings.setAddress(address);
                    TurboNodeManager.getInstance().refreshCluster();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing window focus, for example to a dialog, clears focus on the custom cluster field
        // so that its focus-loss listener commits a pending address.
        if (!hasFocus) {
            View editText = findViewById(R.id.cluster_address_edit);
            editText.clearFocus();
        }
    }

    /**
     * Assumes the id refers to a TextView or a subclass such as EditText.
     */
    void setTextById(int id, String text) {
        TextView view = (TextView) findViewById(id);
        view.setText(text);
    }

    /**
     * Binds an edit field to a string preference: the field loads the stored value, and the
     * preference is saved on focus loss and again on Done.
     */
    void bindProfileField(int id, final AppSettings.StringPref field) {
        final EditText editText = (EditText) findViewById(id);
        editText.setText(field.getValue());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    field.setValue(editText.getText().toString());
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    field.setValue(v.getText().toString());
                }
                // Returning false keeps the editor's default Done behaviour.
                return false;
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        ActivityHelper.applyFinishTransition(this);
    }

    private void refreshFacebookToggles() {
        // Separate-process mode gates the two savings toggles. While it is off they are disabled
        // and shown unchecked, whatever their stored values.
        boolean isFacebookApp = FacebookUtils.isSeparateProcessEnabled();
        fbSavingsToggle.setEnabled(isFacebookApp);
        externalUrlsToggle.setEnabled(isFacebookApp);

        webviewsToggle.setChecked(isFacebookApp);
        fbSavingsToggle.setChecked(isFacebookApp && FacebookUtils.isFacebookSavingsEnabled());
        externalUrlsToggle.setChecked(isFacebookApp && FacebookUtils.isExternalUrlsSavingsEnabled());
    }

    private final class MemoryDumpListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // getExternalFilesDir returns null when external storage is unavailable, and then
            // nothing is dumped.
            File dir = v.getContext().getExternalFilesDir(null);
            if (dir == null) {
                Toast.makeText(v.getContext(), "Can't create output file.", Toast.LENGTH_SHORT).show();
                return;
            }

            final View view = v;
            // The file name carries a timestamp down to the minute, placed in the app's external
            // files directory.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date());
            final String dumpPath = String.format(Locale.US, "%s/debug-dump-%s.hprof", dir.getAbsolutePath(), timestamp);
            final Handler handler = v.getHandler();

            // A heap dump blocks for a while, so it runs on a new thread. Each view change is
            // posted back through the view's handler to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String message;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the button disabled while the dump is written.
                            view.setEnabled(false);
                        }
                    });
                    try {
                        Debug.dumpHprofData(dumpPath);
                        message = String.format(view.getResources().getString(R.string.debug_dumped_to), dumpPath);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (IOException e) {
                        // On an IOException only a log entry is written and no toast is shown.
                        Logger.error("BoostDebugActivity", "Failed to dump memory!");
                        e.printStackTrace();
                    }

                    // Reached after success or after an IOException, so the button is re-enabled
                    // in both cases.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Holds spinner entries of the form name@address. For example "abc@def" is displayed as "abc"
     * and maps to address "def". Entry 0 is "custom@", displayed as "custom" with an empty
     * address.
     */
    private static class ClusterAdapter extends BaseAdapter {

        final List<String> items = new ArrayList<String>();
        final LayoutInflater inflater;

        ClusterAdapter(Context context, String[] names) {
            inflater = LayoutInflater.from(context);

            // Added first so that the custom entry always has position 0, which the activity
            // relies on.
            items.add("custom@");
            items.addAll(Arrays.asList(names));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // The collapsed spinner shows only the display name, right-aligned.
            tv.setGravity(Gravity.RIGHT);
            tv.setText(getDisplayName(position));

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows use the two-line list layout to show the name above the address.
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            ((TextView)convertView.findViewById(android.R.id.text1)).setText(getDisplayName(position));
            ((TextView)convertView.findViewById(android.R.id.text2)).setText(getAddress(position));
            return convertView;
        }

        public String getDisplayName(int position) {
            String item = items.get(position);
            int sep = item.indexOf("@");
            // An entry without "@" uses the whole string as its display name.
            return sep != -1 ? item.substring(0, sep) : item;
        }

        public String getAddress(int position) {
            String item = items.get(position);
            int sep = item.indexOf("@");
            // An entry without "@" uses the whole string as its address.
            return sep != -1 ? item.substring(sep + 1, item.length()) : item;
        }

        public int findPosition(String address) {
            final int size = items.size();
            for (int i = 0; i < size; ++i) {
                String item = items.get(i);
                // Matches by address suffix or by the whole entry, and the first hit wins. For
                // example an empty address matches "custom@" at 0. When nothing matches the result
                // is 0, the custom entry.
                if (item.endsWith("@" + address) || item.equals(address)) {
                    return i;
                }
            }
            return 0;
        }
    }
}
