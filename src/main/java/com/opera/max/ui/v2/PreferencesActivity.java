/*
 * Builds the settings screen. The activity adds one preference fragment under the tag
 * "MainPreferencesFragment" and passes its launch extras to it as arguments. The fragment appends
 * several XML preference resources in a fixed order and attaches listeners that write each choice
 * through SettingsFacade and related singletons. A caller can launch with a preference key, which
 * the fragment switches on shortly after it resumes. The background-alerts switch is brought back
 * in line with the stored alert state on every resume and whenever onBackgroundAlertsChanged
 * fires.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.opera.max.global.R;
import com.opera.max.shared.activityTracker.ActivityTracker;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import com.opera.max.util.IntentUtils;
import app.ui.StringUtils;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.DataSaverStatus;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.ProtectionState;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.ThirdPartyActivity;
import com.opera.max.ui.dashboard.VisibilityListener;

public class PreferencesActivity extends VpnStateManagerUtils.VpnActivity implements BlockingDialogs.BlockingDialogListener {
	/**
	 * Created in onCreate and told about every start and stop. onCreate always runs before
	 * onStart, so the field is set by the time onStart uses it.
	 */
	private ActivityTracker activityTracker;

	public PreferencesActivity() {
		super(false);
	}

	public static void launch(Context context) {
		launchWithPreference(context, null);
	}

	@Override
	public void onBackgroundAlertsChanged() {
		// Uses the same tag as onCreate. The result is null if the fragment has not been added
		// yet, and then the callback does nothing.
		SettingsFragment mainPreferencesFragment = (SettingsFragment) getFragmentManager()
		.findFragmentByTag("MainPreferencesFragment");

		if (mainPreferencesFragment != null) {
			mainPreferencesFragment.activatePreference(getApplicationContext(), "v2_pref_background_usage_alerts");
		}
	}

	/**
	 * A null or empty key starts the screen with no extra, so no preference is activated. The open
	 * transition runs only when the caller is an Activity, because an application context has no
	 * transition to override.
	 */
	public static void launchWithPreference(Context context, String preferenceKey) {
		Intent intent = new Intent(context, PreferencesActivity.class);

		if (!StringUtils.isEmpty(preferenceKey)) {
			intent.putExtra("extra.activate.pref.key", preferenceKey);
		}

		context.startActivity(intent);

		if (context instanceof Activity) {
			ActivityTransitions.animateOpen((Activity) context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_toolbar);

		activityTracker = ActivityTracker.forActivity(this);

		// initialize top level preferences fragment
		if (getFragmentManager().findFragmentByTag("MainPreferencesFragment") == null) {
			SettingsFragment mainPreferencesFragment = new SettingsFragment();
			mainPreferencesFragment.setArguments(getIntent().getExtras());

			getFragmentManager().beginTransaction()
			.replace(R.id.v2_activity_toolbar_content, mainPreferencesFragment, "MainPreferencesFragment")
			.commit();
		}

		ActivityTransitions.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));

		AnalyticsTracker analytics = AnalyticsTracker.getInstance();
		analytics.reportScreen(AnalyticsTracker.Screen.SETTINGS_SCREEN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen through finish, so the close animation still
		// plays.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every route that finishes the activity, including the up arrow, goes through here, so the
	 * close transition runs after each one.
	 */
	@Override
	public void finish() {
		super.finish();
		ActivityTransitions.animateClose(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityTracker.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		activityTracker.onStop();
	}

	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * One-shot key. It is read from the arguments only on a fresh creation (bundle is null),
		 * so a restored fragment does not activate the preference again. onResume clears it before
		 * posting.
		 */
		private String activatePreferenceKey;
		/**
		 * Stays null when the device has no mobile data, because it is looked up only in that
		 * branch of addSavingsPreferences. Callers must check for null.
		 */
		private SavingsPreference mobileSavingsPreference;
		private SavingsPreference wifiSavingsPreference;

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);

			Bundle arguments = getArguments();
			if (arguments != null && bundle == null) {
				activatePreferenceKey = arguments.getString("extra.activate.pref.key");
			}

			// The order of these calls sets the order of the sections on screen, because each
			// resource is appended to the same hierarchy.
			initEmpty();

			addBasicPreferences();
			addSavingsPreferences();
			addPrivacyPreferences();
			addHelpPreferences();
			addAboutPreferences();

			FeatureHintAttributes.Hint.SavingsNotificationSetting.onScreenShown(getActivity());
		}

		@Override
		public void onResume() {
			super.onResume();

			// The key is copied and the field cleared before posting, so later resumes do not
			// repeat the activation. The 800 ms delay runs the action once the screen has settled,
			// and isResumed skips it if the user has already left.
			if (!StringUtils.isEmpty(activatePreferenceKey)) {
				final String key = activatePreferenceKey;
				activatePreferenceKey = null;

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed()) {
							activatePreference(getActivity(), key);
						}
					}
				}, 800);
			}

			// Reconciles the alert switch with the current state. The two checks below need
			// opposite isChecked values, so at most one delayed action is posted per resume.
			SwitchPreference useAlertsPreference = (SwitchPreference) findPreference("v2_pref_background_usage_alerts");
			if (useAlertsPreference != null) {
				// The switch shows on, but alerts should now be off: it is unchecked after the
				// delay.
				if (useAlertsPreference.isChecked() && DataSaverStatus.getInstance().shouldTurnOffAlerts()) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isResumed()) {
								deactivateAlertPreference(getActivity(), "v2_pref_background_usage_alerts");
							}
						}
					}, 800);
				}

				// The stored setting is on and alerting is not blocked, but the switch shows off:
				// it is re-activated after the delay.
				if (!useAlertsPreference.isChecked() && SettingsFacade.isBackgroundAlertsOn(getActivity())
						&& !DataSaverStatus.getInstance().isAlertingBlocked()) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isResumed()) {
								activatePreference(getActivity(), "v2_pref_background_usage_alerts");
							}
						}
					}, 800);
				}
			}

			// SHOW here is paired with HIDE in onPause, so the savings rows are told they are
			// visible only while the fragment is resumed.
			if (mobileSavingsPreference != null) {
				mobileSavingsPreference.onAction(VisibilityListener.Action.SHOW);
			}

			if (wifiSavingsPreference != null) {
				wifiSavingsPreference.onAction(VisibilityListener.Action.SHOW);
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (mobileSavingsPreference != null) {
				mobileSavingsPreference.onAction(VisibilityListener.Action.HIDE);
			}

			if (wifiSavingsPreference != null) {
				wifiSavingsPreference.onAction(VisibilityListener.Action.HIDE);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Paired with onScreenShown in onCreate, so the hint sees one shown/hidden pair for
			// each fragment instance.
			FeatureHintAttributes.Hint.SavingsNotificationSetting.onScreenHidden(getActivity());
		}

		private void initEmpty() {
		}

		@SuppressWarnings("deprecation")
		private void addBasicPreferences() {
			addPreferencesFromResource(R.xml.pref_basic);

			// Relies on pref_basic declaring this key as a SwitchPreference.
			SwitchPreference persistentNotificationPreference = (SwitchPreference) findPreference("v2_pref_persistent_notification");
			persistentNotificationPreference.setChecked(SettingsFacade.getNotificationState().isPinnedToTop());
			persistentNotificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A switch delivers a Boolean: true maps to PinnedToTop and false to Disabled.
					// Returning true lets the switch take the new state.
					SettingsFacade.setNotificationState((Boolean) newValue ? AppSettings.NotificationState.PinnedToTop : AppSettings.NotificationState.Disabled);
					FeatureHintAttributes.Hint.SavingsNotificationSetting.onSettingChanged(getActivity());
					return true;
				}
			});

			SwitchPreference useAlertsPreference = (SwitchPreference) findPreference("v2_pref_background_usage_alerts");
			
			PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(getActivity());
			// When the preinstall config is active with ads enabled, the alert switch is removed
			// entirely. Otherwise it shows the stored setting, unless alerting is blocked.
			boolean adsEnabled = preinstallHandler.isActive() && preinstallHandler.getConfig().adsEnabled;
			if (!adsEnabled) {
				// set checked state
				useAlertsPreference.setChecked(SettingsFacade.isBackgroundAlertsOn(getActivity())
						&& !DataSaverStatus.getInstance().isAlertingBlocked());

				// set listener
				useAlertsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean newSetting = (Boolean) newValue;
						// Returning false rejects the toggle, so the switch keeps its previous
						// state.
						if (BlockingDialogs.showIfBlocked(getActivity(), BlockingDialogs.Feature.APP_BLOCKING)) {
							// the feature is blocked, keep the setting unchanged
							return false;
						}

						SettingsFacade.setBackgroundUsageAlerts(getActivity(), newSetting);
						return true;
					}
				});
			} else {
				PreferenceCategory generalCategory = (PreferenceCategory) findPreference("v2_pref_general");
				generalCategory.removePreference(useAlertsPreference);
			}

			// VIP mode preference is not shown
			SwitchPreference vipPreference = (SwitchPreference) findPreference("v2_pref_vip");
			// Runs whether or not the alert switch was removed, so the VIP switch never appears in
			// the general category.
			PreferenceCategory generalCategory = (PreferenceCategory) findPreference("v2_pref_general");
			generalCategory.removePreference(vipPreference);
		}

		@SuppressWarnings("deprecation")
		private void addSavingsPreferences() {
			// Picks the layout by mobile-data support. Only the mobile layout is searched for the
			// mobile savings row.
			if (ActivityTransitions.hasMobileData((Context) getActivity())) {
				addPreferencesFromResource(R.xml.pref_savings);
				mobileSavingsPreference = (SavingsPreference) findPreference("mobile_savings");
			} else {
				addPreferencesFromResource(R.xml.pref_savings_no_mobile);
			}

			// Looked up after either layout, so both must provide this key for the Wi-Fi row to
			// receive SHOW/HIDE.
			wifiSavingsPreference = (SavingsPreference) findPreference("wifi_savings");
		}

		@SuppressWarnings("deprecation")
		private void addPrivacyPreferences() {
			addPreferencesFromResource(R.xml.pref_privacy);

			setupUsageReportsPreference();
			findPreference("v2_pref_privacy_policy").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							IntentUtils.openUrl(getActivity(), "https://www.vendor.example/privacy", 0);
							return true;
						}
					});
		}

		private void setupUsageReportsPreference() {
			final ListPreference listPreference = (ListPreference) findPreference("v2_pref_privacy_usage_reports");
			listPreference.setNegativeButtonText(getString(R.string.v2_cancel));
			final String enabledText = getString(R.string.v2_enabled);
			final String disabledText = getString(R.string.v2_disabled);

			// Entries and values are matched by index: the first label stands for "enabled" and
			// the second for "disabled".
			listPreference.setEntries(new CharSequence[] {enabledText, disabledText});
			listPreference.setEntryValues(new CharSequence[] {"enabled", "disabled"});

			// The initial value and summary come from the main switch. The summary is set by hand
			// to the matching label, both here and in the listener.
			boolean usageReportsEnabled = SettingsFacade.isMainSwitchOn();
			if (usageReportsEnabled) {
				listPreference.setValue("enabled");
				listPreference.setSummary(enabledText);
			} else {
				listPreference.setValue("disabled");
				listPreference.setSummary(disabledText);
			}

			listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Any value other than "enabled" is treated as disabled.
					boolean enable = "enabled".equals(newValue);

					SettingsFacade.setEnabled(enable);

					listPreference.setSummary(enable ? enabledText : disabledText);
					return true;
				}
			});
		}

		@SuppressWarnings("deprecation")
		private void addHelpPreferences() {
			addPreferencesFromResource(R.xml.pref_help);

			Preference reportProblemPreference = findPreference("v2_pref_help_report_problem");
			reportProblemPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					FeedbackExperienceActivity.start(getActivity());
					return true;
				}
			});

			findPreference("v2_pref_help_introduction").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					IntroductionActivity.launchIntroduction(getActivity());
					return true;
				}
			});

			Preference highSavingsPreference = findPreference("v2_pref_help_high_savings");
			// The row is removed when the checker reports the feature unavailable. Otherwise a
			// click opens the average-savings screen.
			if (!shouldShowHighSavings()) {
				PreferenceCategory highSavingsCategory = (PreferenceCategory) findPreference("v2_pref_help_category");
				highSavingsCategory.removePreference(highSavingsPreference);
			} else {
				highSavingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AvgSavingsActivity.launch(getActivity(), false);
						return true;
					}
				});
			}

			findPreference("v2_pref_help_faq").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the FAQ page only when the fragment is attached to an activity. The
					// click counts as handled exactly in that case.
					boolean success = false;
					Activity activity = getActivity();
					assert activity != null;
					if (activity != null) {
						IntentUtils.openUrl(getActivity(), "http://www.vendor.example/help/app/faq", 0);
					}
					return success || (activity != null);
				}
			});
		}

		private boolean shouldShowHighSavings() {
			HighSavingsChecker savingsChecker = HighSavingsChecker.getInstance(getActivity());
			return savingsChecker.isAvailable(getActivity(), false);
		}

		@SuppressWarnings("deprecation")
		private void addAboutPreferences() {
			addPreferencesFromResource(R.xml.pref_about);

			findPreference("v2_pref_about_third_party_licenses").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ThirdPartyActivity.start(getActivity());
					return true;
				}
			});

			// Shows the installed versionName as the summary. If the package lookup fails, the
			// summary keeps whatever the XML set.
			Context context = getActivity();
			try {
				String packageName = context.getPackageName();
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				String version = packageInfo.versionName;

				Preference versionPreference = findPreference("v2_pref_about_version");
				versionPreference.setSummary(version);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		/**
		 * Called from the activity callback and from the delayed runnables in onResume. Only three
		 * keys are handled and any other key is ignored. Each branch returns early when its
		 * preference is absent; the VIP switch is removed during setup, so that branch finds
		 * nothing.
		 */
		public void activatePreference(Context context, String key) {
			if (StringUtils.equals(key, "v2_pref_persistent_notification")) {
				Preference pref = findPreference(key);
				if (pref == null) {
					return;
				}

				SwitchPreference switchPreference = (SwitchPreference) pref;
				if (switchPreference.isChecked()) {
					return;
				}

				// setChecked called from code does not fire the change listener, so the
				// notification state is written directly here. It always resolves to PinnedToTop.
				switchPreference.setChecked(true);
				SettingsFacade.setNotificationState(switchPreference.isChecked() ? AppSettings.NotificationState.PinnedToTop
						: AppSettings.NotificationState.Disabled);
				Toast.makeText(context, R.string.v2_persistent_notification_enabled, Toast.LENGTH_LONG).show();
			} else if (StringUtils.equals(key, "v2_pref_background_usage_alerts")) {

				Preference pref = findPreference(key);
				if (pref == null) {
					return;
				}

				SwitchPreference switchPreference = (SwitchPreference) pref;
				// Checked before anything is written, so a blocked feature leaves the alerts
				// setting untouched.
				if (BlockingDialogs.showIfBlocked(getActivity(), BlockingDialogs.Feature.APP_BLOCKING)) {
					// the feature is blocked, leave alerts off
					return;
				}

				// enable background alerts without interaction
				SettingsFacade.setBackgroundUsageAlerts(getActivity(), true);

				if (!switchPreference.isChecked()) {
					switchPreference.setChecked(true);
					Toast.makeText(context, R.string.v2_bg_data_alert_enabled_toast, Toast.LENGTH_LONG).show();
				}
			} else if (StringUtils.equals(key, "v2_pref_vip")) {

				Preference pref = findPreference(key);
				if (pref == null) {
					return;
				}

				SwitchPreference switchPreference = (SwitchPreference) pref;

				// Besides checking the switch, this branch turns on the global ProtectionState.
				// Both are skipped if the switch is already on.
				if (!switchPreference.isChecked()) {
					switchPreference.setChecked(true);
					ProtectionState protectionState = ProtectionState.getInstance();
					protectionState.setEnabled(true);

					Toast.makeText(context, R.string.v2_vip_mode_is_now_enabled, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Only the alerts key is handled. It unchecks the switch and shows a toast, but writes no
		 * setting. Because setChecked from code does not fire the listener, the stored alert
		 * settings are left as they are.
		 */
		private void deactivateAlertPreference(Context context, String key) {
			if (StringUtils.equals(key, "v2_pref_background_usage_alerts")) {
				Preference pref = findPreference(key);
				if (pref == null) {
					return;
				}

				SwitchPreference checkbox = (SwitchPreference) pref;
				if (checkbox == null || !checkbox.isChecked()) {
					return;
				}

				checkbox.setChecked(false);
				Toast.makeText(context, R.string.v2_bg_data_alert_disabled_toast, Toast.LENGTH_LONG).show();
			}
		}
	}
}
