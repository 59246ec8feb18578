/*
 * Builds a debug screen of clickable entries that each trigger one piece of the app's UI on
 * demand: activities, dialogs, toasts, notifications, sample cards and a shortcut. UiDebugActivity
 * only hosts DebugPreferenceFragment inside a toolbar layout. The fragment builds its whole
 * preference tree in code, with five categories, and wires each entry to a static launcher in
 * another class. The checkbox entries instead change static debug state in TimelineDebug: the
 * sample event list, the override flag and the timers flag. These live only as long as the
 * process. The card entry stacks CardsFragment over the screen; it fills a fixed set of cards with
 * sample data and passes its start, resume and pause calls on to each card.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.ForceUpdateActivity;
import app.ui.listeners.OverlayWarningDialog;
import com.opera.max.ui.dashboard.AppBlockedDialogActivity;
import com.opera.max.ui.dashboard.SavingsOffActivity;
import com.opera.max.ui.dashboard.VpnNotSupportedActivity;
import app.ui.listeners.BaseActivity;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import androidx.appcompat.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.max.PreinstallDiscovery;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.global.R;
import com.opera.max.ads.AdManager;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.grace.intro.PrivacyIntroductionActivity;
import com.opera.max.ui.v2.cards.AdCard;
import com.opera.max.ui.v2.cards.Card;
import com.opera.max.ui.v2.cards.HurrayCard;
import com.opera.max.ui.v2.cards.PrivacyRequestCountCard;
import com.opera.max.ui.v2.cards.PrivacyStatsCard;
import com.opera.max.ui.v2.cards.PrivacyStatsList;
import com.opera.max.ui.v2.cards.WastedDataCard;
import com.opera.max.ui.v2.cards.YouAreAtRiskCard;
import app.dialogs.AdblockWarningDialog;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableTetheringProgress;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import app.dialogs.XposedWarningDialog;
import com.opera.max.ui.v2.timeline.TimelineEvents;
import com.opera.max.ui.v2.timeline.TimelineMessages;
import com.opera.max.ui.v2.timeline.TrafficFilter;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.FacebookUtils;
import com.opera.max.web.AppManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.DisconnectedReminder;
import com.opera.max.web.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Thin host activity: the layout supplies the toolbar and a content container, and all entries
 * live in the fragment placed into that container.
 */
public class UiDebugActivity extends BaseActivity {
    /**
     * Opens the screen through ActivityHelper with an explicit intent to this class, so callers
     * only need an Activity.
     */
    public static void start(Activity activity) {
        ActivityHelper.openWith(activity, new Intent(activity, UiDebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the transaction, because the transaction targets the
        // container id that this layout defines.
        setContentView(R.layout.v2_activity_toolbar);
        // Uses replace rather than add, so the container holds a single DebugPreferenceFragment.
        // When the activity is recreated, the fragment the framework restored is swapped out
        // instead of a second copy being stacked on it.
        getFragmentManager().beginTransaction()
                .replace(R.id.v2_activity_toolbar_content, new DebugPreferenceFragment())
                .commit();

        // The toolbar lookup only works after setContentView has inflated the layout. Setting it
        // up here also provides the home button handled below.
        ActivityHelper.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
    }

    @Override
    public void finish() {
        // The framework finish runs first and the ActivityHelper hook runs after it, paired with
        // the openWith call in start.
        super.finish();
        ActivityHelper.onFinish(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home or up arrow closes the screen. A null item or any other id falls
        // through to the default handling.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Preference list built entirely in code rather than from XML. Every entry is created
     * non-persistent, so no value is written to shared preferences, and the checkboxes read their
     * initial state from the static debug fields each time.
     */
    public static class DebugPreferenceFragment extends PreferenceFragment {

        @Override
        @TargetApi(17)
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Forces the list to lay out left to right even under a right-to-left locale.
            // View.setLayoutDirection exists only from API 17, hence the PlatformCompat flag and
            // the TargetApi annotation. The null checks cover a missing root view or a layout
            // without the standard list id.
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null && PlatformCompat.supportsLayoutDirection) {
                View list = v.findViewById(android.R.id.list);
                if (list != null)
                    list.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }
            return v;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The host is cast to the androidx FragmentActivity, so some entries can reach
            // getSupportFragmentManager. A host of any other type throws ClassCastException here.
            final androidx.fragment.app.FragmentActivity activity = (androidx.fragment.app.FragmentActivity) getActivity();
            // The screen is filled below and handed to the fragment only at the end of this
            // method.
            PreferenceScreen screen = this.getPreferenceManager().createPreferenceScreen(activity);

            // Five categories: only the first uses the first-category layout, and the rest share
            // the normal category layout.
            PreferenceCategory activities = new PreferenceCategory(activity);
            activities.setTitle(R.string.v2_label_ui_debug_activities);
            activities.setLayoutResource(R.layout.v2_pref_first_category_layout);
            PreferenceCategory states = new PreferenceCategory(activity);
            states.setTitle(R.string.v2_label_ui_debug_states);
            states.setLayoutResource(R.layout.v2_pref_category_layout);
            PreferenceCategory popups = new PreferenceCategory(activity);
            popups.setTitle(R.string.v2_label_ui_debug_popups);
            popups.setLayoutResource(R.layout.v2_pref_category_layout);
            PreferenceCategory cards = new PreferenceCategory(activity);
            cards.setTitle(R.string.v2_label_ui_debug_cards);
            cards.setLayoutResource(R.layout.v2_pref_category_layout);
            PreferenceCategory shortcuts = new PreferenceCategory(activity);
            shortcuts.setTitle(R.string.v2_label_ui_debug_shortcuts);
            shortcuts.setLayoutResource(R.layout.v2_pref_category_layout);

            // The categories are attached to the screen before any child is added to them, since
            // adding a child attaches it to its parent's preference manager.
            screen.addPreference(activities);
            screen.addPreference(states);
            screen.addPreference(popups);
            screen.addPreference(cards);
            screen.addPreference(shortcuts);

            // Starts the first-run introduction flow.
            activities.addPreference(createPreference(R.string.v2_label_ui_debug_fre,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            IntroductionActivity.start(activity);
                            return true;
                        }
                    }));

            // The box starts checked when samples already exist. Checking it rebuilds the shared
            // sample list from scratch; unchecking empties it.
            states.addPreference(createCheckBoxPreference(R.string.v2_label_ui_debug_timeline_data, !TimelineDebug.samples.isEmpty(),
                    new ToggleListener() {
                        @Override
                        public void accept(boolean value) {
                            if (value)
                                addTimelineSamples();
                            else
                                TimelineDebug.samples.clear();
                        }
                    }));

            // Writes the flag straight into the static field, with no other side effect.
            states.addPreference(createCheckBoxPreference(R.string.v2_label_ui_debug_timeline_data_override, TimelineDebug.overrideTimeline,
                    new ToggleListener() {
                        @Override
                        public void accept(boolean value) {
                            TimelineDebug.overrideTimeline = value;
                        }
                    }));

            // Toggles the debug timers flag. The listener also calls applyMode on the shared timer
            // from BoostTimerManager.
            states.addPreference(createCheckBoxPreference(R.string.v2_label_ui_debug_timers, TimelineDebug.timersEnabled,
                    new ToggleListener() {
                        @Override
                        public void accept(boolean value) {
                            // Every toggle, on or off, also sets the boost timer to its minimum.
                            TimelineDebug.timersEnabled = value;
                            BoostTimerManager.getInstance().getTimer().applyMode(BaseTimer.RefillMode.Min);
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_background_data_alert_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Derives a pseudo-random size from the clock. millis % 200000 is in
                            // 0..199999, so kilobytes is in 1..200000. For example, a clock ending
                            // in 123456 gives 123457 KB.
                            int kilobytes = (int) (System.currentTimeMillis() % 200000L) + 1;

                            // Picks an app by a second clock reading modulo the set size, taking
                            // the app at that position in the set's iteration order. An empty set
                            // makes the modulo throw ArithmeticException.
                            Set<AppManager.AppInfo> apps =
                                    AppManager.getInstance(getActivity()).getApps(3);
                            int index = (int) (System.currentTimeMillis() % apps.size());
                            int uid = ((AppManager.AppInfo) apps.toArray()[index]).getUid();

                            // Kilobytes are converted to bytes before being recorded as mobile
                            // usage. The largest value, 200000 * 1024 = 204,800,000, still fits in
                            // an int.
                            BackgroundUsageMonitor.getInstance(getActivity()).addUsage(uid, kilobytes * 1024, TrafficFilter.Mobile);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_vpn_not_supported_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Starts the VPN-not-supported screen directly with the hosting
                            // activity.
                            VpnNotSupportedActivity.start(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_vpn_approval_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Launches the approval flow with a null second argument.
                            DialogVpnApproval.launchApproval(activity, null);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_savings_off_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Starts the savings-off screen with a plain explicit intent instead
                            // of a helper.
                            Intent intent = new Intent(activity, SavingsOffActivity.class);
                            activity.startActivity(intent);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_force_update_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            ForceUpdateActivity.show(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_ipv6_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            IPv6DialogActivity.start(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_no_savings_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the no-savings dialog for the mobile traffic filter only.
                            NoSavingsDialog.show(activity, TrafficFilter.Mobile);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_tethering_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the tethering-activated dialog. The entry at 287 shows the
                            // toast variant from the same class.
                            DialogTetheringActivated.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_disable_tethering_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDisableTethering.show(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_disable_tethering_progress_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the progress dialog on its own, without first going through
                            // the disable dialog.
                            DialogDisableTetheringProgress.launch(activity);
                            return true;
                        }
                    }));
            popups.addPreference(createPreference(R.string.v2_label_ui_debug_tethering_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogTetheringActivated.showActivatedToast(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_app_blocked_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppBlockedDialogActivity.show(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_app_blocked_cellular_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The boolean picks between two toast variants. This entry, titled
                            // with the cellular label, passes true, and the next one passes false.
                            AppBlockedDialogActivity.showToast(activity, true);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_app_blocked_wifi_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            AppBlockedDialogActivity.showToast(activity, false);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_disconnected_reminder,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the reminder straight away, with no wait for a real
                            // disconnect.
                            DisconnectedReminder.show(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_vpn_connect_oem,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Opens the OEM VPN screen in its CONNECTING mode.
                            OemVpnConnectActivity.start(activity, OemVpnConnectActivity.Mode.CONNECTING);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_privacy_introduction,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            PrivacyIntroductionActivity.launchIntroduction(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_xposed_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the dialog through the support fragment manager obtained via
                            // the cast above, tagged with its class name. The adblock entry below
                            // follows the same pattern.
                            new XposedWarningDialog().showDialog(activity.getSupportFragmentManager(), "XposedWarningDialog");
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_adblock_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new AdblockWarningDialog().showDialog(activity.getSupportFragmentManager(), "AdblockWarningDialog");
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_overlay_warning_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the overlay warning with a null second argument.
                            OverlayWarningDialog.show(activity, null);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_third_party_vpn_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogThirdPartyVpnActivated.launchActivatedAlert(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_disable_third_party_vpn_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDisableThirdPartyVpn.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_bg_data_restricted,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the background-data-restricted dialog. The next entry shows
                            // its toast form.
                            DialogBgDataRestricted.launchRestrictedDialog(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_bg_data_restricted_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogBgDataRestricted.showRestrictedToast(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_enable_bg_data,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogEnableBgData.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_preinstall_discovery_notification,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Posts the preinstall notification directly. The following entry
                            // shows the matching dialog.
                            PreinstallDiscovery.showNotification(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_preinstall_discovery_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogPreinstallDiscovery.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_restart_phone,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogRestartPhone.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_device_blocked,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DialogDeviceBlockedActivity.launch(activity);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_unlock_blocking_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The three unlock dialogs use the same method and differ only in the
                            // feature passed: APP_BLOCKING here, APP_MANAGEMENT, and null for the
                            // generic unlock entry.
                            BlockingDialogs.show(activity, BlockingDialogs.Feature.APP_BLOCKING);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_unlock_blocking_notification,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Posts the APP_BLOCKING unlock notification. The activity is passed
                            // with Context as its static type.
                            BlockingDialogs.showNotification((Context) activity, BlockingDialogs.Feature.APP_BLOCKING);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_unlock_app_management_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            BlockingDialogs.show(activity, BlockingDialogs.Feature.APP_MANAGEMENT);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_unlock_feature_dialog,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            BlockingDialogs.show(activity, null);
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_allow_usage_access_toast,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Shows the usage-access hint as a long toast built right here, not
                            // through a helper class.
                            Toast.makeText(activity, R.string.v2_usage_access_hint, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }));

            popups.addPreference(createPreference(R.string.v2_label_ui_debug_facebook_overlay,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The overlay launcher is called with no context argument.
                            FbOverlayActivity.launch();
                            return true;
                        }
                    }));

            cards.addPreference(createPreference(R.string.v2_label_ui_debug_action_cards,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Stacks the cards screen over android.R.id.content, which covers the
                            // whole preference list. It goes through the support fragment manager,
                            // which is separate from the framework manager that holds this
                            // preference fragment. Adding it to the back stack makes Back remove
                            // it and return to the list.
                            androidx.fragment.app.FragmentTransaction t = ((androidx.fragment.app.FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
                            t.add(android.R.id.content, new CardsFragment());
                            t.addToBackStack((String) null);
                            t.commit();
                            return true;
                        }
                    }));

            shortcuts.addPreference(createPreference(R.string.v2_label_ui_debug_create_fb_shortcut,
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Creates the shortcut, passing this activity's simple class name as
                            // the second argument.
                            FacebookUtils.createShortcut(getActivity(), UiDebugActivity.class.getSimpleName());
                            return true;
                        }
                    }));

            // Installs the finished tree as the last step, so the list appears with every category
            // and entry already in place.
            this.setPreferenceScreen(screen);
        }

        /**
         * Minimal boolean callback. The no-op body is overridden by each anonymous subclass passed
         * to createCheckBoxPreference.
         */
        private static class ToggleListener {
            public void accept(boolean value) {}
        }

        /**
         * Builds a non-persistent checkbox whose initial state comes from the caller. The change
         * listener unboxes newValue, which a CheckBoxPreference supplies as a Boolean, and hands
         * it to the callback. Returning true accepts the change so the box visibly flips;
         * returning false would leave the box unchanged even though the callback had run.
         */
        private Preference createCheckBoxPreference(int titleRes, boolean isChecked, final ToggleListener toggleListener) {
            CheckBoxPreference p = new CheckBoxPreference(getActivity());
            p.setPersistent(false);
            p.setTitle(titleRes);
            p.setChecked(isChecked);
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    toggleListener.accept((Boolean) newValue);
                    return true;
                }
            });

            return p;
        }

        /**
         * Builds a plain, non-persistent entry with a title and a click listener. Each listener in
         * onCreate returns true to report the click as handled.
         */
        private Preference createPreference(int titleRes, Preference.OnPreferenceClickListener listener) {
            Preference p = new Preference(getActivity());
            p.setPersistent(false);
            p.setTitle(titleRes);
            p.setOnPreferenceClickListener(listener);

            return p;
        }

        /**
         * Fills the shared TimelineDebug list with one sample of each event kind, all stamped with
         * the same current time.
         */
        private void addTimelineSamples() {
            long now = System.currentTimeMillis();
            List<TimelineEvents.Event> samples = TimelineDebug.samples;

            // Clearing first means re-checking the box rebuilds the list instead of appending a
            // second set.
            samples.clear();

            samples.add(new TimelineEvents.NoConnection(now, TimelineEvents.ConnectionState.NO_CONNECTION));
            // Both message samples carry the current plan's id, read fresh from SettingsStore each
            // time.
            samples.add(new TimelineEvents.Message(now,
                    new TimelineMessages.MessageData(TimelineEvents.MessageType.RATE_US,
                            SettingsStore.getInstance(getActivity()).getPlan().getId())));
            samples.add(new TimelineEvents.Message(now,
                    new TimelineMessages.MessageData(TimelineEvents.MessageType.SHARE,
                            SettingsStore.getInstance(getActivity()).getPlan().getId())));
            samples.add(TimelineEvents.Summary.create(now));
            // The second timestamp is now plus 15 * 60000 = 900000 ms, which is 15 minutes after
            // now. The same pattern repeats at 586 and 590 between groups.
            samples.add(new TimelineEvents.Event(now, now + 15 * 60000));
            // A progress sample at the halfway value 0.5.
            samples.add(new TimelineEvents.Progress(now, 0.5f));
            // An event whose two timestamps differ by a single millisecond.
            samples.add(new TimelineEvents.Event(now, now + 1));
            // The eight network samples cover all four combinations of the two boolean flags, for
            // both the TURBO and ROAMING kinds.
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.TURBO, true, true));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.TURBO, true, false));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.TURBO, false, true));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.TURBO, false, false));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.ROAMING, true, true));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.ROAMING, true, false));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.ROAMING, false, true));
            samples.add(new TimelineEvents.Network(now, TimelineEvents.Network.Kind.ROAMING, false, false));
            samples.add(new TimelineEvents.Event(now, now + 15 * 60000));
            // App usage built from the current plan and stats, with zero numeric values and an
            // empty SparseArray.
            samples.add(new TimelineEvents.AppUsage(now,
                    new TimelineEvents.AppUsageData(SettingsStore.getInstance(getActivity()).getPlan(),
                            SettingsStore.getInstance(getActivity()).getStats(), 0L, 0, new SparseArray<>())));
            samples.add(new TimelineEvents.Event(now, now + 15 * 60000));
        }
    }

    /**
     * Demonstration screen for action cards. It inflates a layout that already contains the cards
     * and gives several of them fixed or random sample data. It then collects the cards and passes
     * its lifecycle calls on to them.
     */
    public static class CardsFragment extends androidx.fragment.app.Fragment {
        /**
         * Filled in onCreateView and read by onStart, onResume and onPause, so those calls reach
         * every card collected there.
         */
        private List<Card> cards = new ArrayList<Card>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.action_cards_debug_view, container, false);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.v2_cards);

            // On non-OEM builds, the OEM manage-privacy card is removed before the cards are
            // collected, so it is never bound and never receives lifecycle calls.
            if (!FeatureFlags.getInstance().isOem()) {
                // Remove Manage Privacy card
                layout.removeView(view.findViewById(R.id.v2_oem_manage_privacy_card));
            }

            // Initialize Hurray card with meaningful data
            HurrayCard hurrayCard = (HurrayCard) view.findViewById(R.id.v2_hurray_card);
            // Picks a random app from getApps(0) for the hurray card and pairs it with a fixed
            // sample amount on the mobile filter. An empty app list makes nextInt(0) throw
            // IllegalArgumentException.
            AppManager.AppInfo[] entries = AppManager.getInstance(getContext()).getApps(0).toArray(new AppManager.AppInfo[0]);
            hurrayCard.setData(entries[new Random().nextInt(entries.length)].getUid(), 12345678L, TrafficFilter.Mobile);

            // Initialize Privacy Request Count card with meaningful data
            PrivacyRequestCountCard prCount = (PrivacyRequestCountCard) view.findViewById(R.id.v2_privacy_request_count_card);
            // Picks one of the Count enum constants at random, so repeated visits show different
            // variants of the card.
            PrivacyRequestCountCard.Count[] counts = PrivacyRequestCountCard.Count.values();
            prCount.setData(TrafficFilter.Mobile, counts[new Random().nextInt(counts.length)]);

            // Initialize You Are At Risk card with meaningful data
            YouAreAtRiskCard atRisk = (YouAreAtRiskCard) view.findViewById(R.id.v2_you_are_at_risk_card);
            // The at-risk card is given a zero value on the mobile filter.
            atRisk.setData(TrafficFilter.Mobile, 0);

            PrivacyStatsCard privStatsProtected = (PrivacyStatsCard) view.findViewById(R.id.v2_privacy_stats_card);
            // Two instances of the same card class show the TOP_PROTECTED and TOP_RISKY modes side
            // by side, both over the Both filter.
            privStatsProtected.setData(PrivacyStatsList.Mode.TOP_PROTECTED, TrafficFilter.Both);

            PrivacyStatsCard privStatsRisky = (PrivacyStatsCard) view.findViewById(R.id.v2_privacy_stats_card_risky);
            privStatsRisky.setData(PrivacyStatsList.Mode.TOP_RISKY, TrafficFilter.Both);

            WastedDataCard wasted = (WastedDataCard) view.findViewById(R.id.v2_wasted_data_card);
            wasted.setData(TrafficFilter.Mobile, 0);

            AdCard ad = (AdCard) view.findViewById(R.id.v2_ad_card);
            // The ad card takes the ad manager for the BoostResult source.
            ad.setAdManager(AdManager.getInstance(AdManager.AdSource.BoostResult));

            // Collects only the layout's direct children that implement Card. This runs after the
            // data setup and the OEM removal, so only cards still in the layout are collected.
            for (int i=0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (v instanceof Card)
                    cards.add((Card) v);
            }
            // Each card is bound to this fragment after all of them are collected.
            for (Card c : cards)
                c.bind(this);

            return view;
        }

        @Override
        public void onStart() {
            // The fragment's own lifecycle step runs first, then each collected card gets the
            // matching call. onResume and onPause follow the same order.
            super.onStart();
            for (Card c : cards)
                c.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            for (Card c : cards)
                c.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            for (Card c : cards)
                c.onPause();
        }
    }
}
