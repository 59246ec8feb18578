package com.opera.max.util;

import android.content.Context;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.Autopilot;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ReportIntents;

/**
 * The settings that follow from the edition and the OEM flags: which privacy features the
 * boost screens offer and the words they use for them.
 */
public class AppSettings2 {

    public enum TextKey {
        EnablePrivacy,
        EnablePrivacyPrompt,
        EnablePrivacyProgress,
        ScanPrivacyProgress,
        ScanRisksProgress,
        PrivacyOn,
        PrivacyOff,
        PrivacyReport,
        RiskReport,
        DisablePrivacy,
        EnabledPrivacyForTime
    }

    private static AppSettings2 instance;

    public static synchronized AppSettings2 getInstance() {
        return instance == null ? instance = new AppSettings2() : instance;
    }

    /** The edition decides which features run. */
    public FeatureFlags.Edition getPolicy() {
        return FeatureFlags.getEdition();
    }

    /** The OEM flags may hide the extreme image quality level (a flag left unset keeps it). */
    public boolean isExtremeImageSavingsDisabled() {
        BoostManager manager = BoostManager.getInstance();
        return manager.isOemBrandingEnabled()
                && Boolean.FALSE.equals(manager.getOemFlags().showExtremeImageQualitySavings);
    }

    public boolean isWifiMode() {
        return UiUtils.getTimelineMode().isWifi();
    }

    public boolean isDataSavingEnabled() {
        return SettingsFacade.isDataSaverOn();
    }

    /** Autopilot looks after the apps by itself. */
    public boolean isSmartModeEnabled() {
        return Autopilot.getInstance().isActive();
    }

    /** With privacy disabled by the OEM flags, the boost only scans for risks. */
    public boolean isScanOnly() {
        return BoostManager.isPrivacyDisabled();
    }

    /** Where UDS guards the Wi-Fi, the app's own privacy covers the mobile network alone. */
    public boolean isMobileSeparate() {
        return FeatureFlags.getInstance().isUdsEnabled();
    }

    public boolean canDisablePrivacy() {
        return !isScanOnly() && !isMobileSeparate();
    }

    public void showPrivacyInfo(Context context) {
        ActivityTransitions.startWithTransition(context, ReportIntents.getPrivacyReport(context));
    }

    /** Null when no report can be opened to show the risks. */
    public CharSequence getRiskMessage(Context context) {
        return ActivityTransitions.isReportSupported(context)
                ? context.getText(R.string.v2_privacy_risk_card_title) : null;
    }

    public int getText(TextKey key) {
        return getText(key, UiUtils.getTimelineMode());
    }

    public int getText(TextKey key, DataMode mode) {
        switch (key) {
            case EnablePrivacy:
                return ResourceMapper.getSettingsStringId(PromoStringKey.v2_protect);
            case EnablePrivacyPrompt:
                return R.string.v2_touch_to_turn_on_privacy;
            case EnablePrivacyProgress:
                return R.string.v2_turning_on_privacy_progress;
            case ScanPrivacyProgress:
                return R.string.v2_scan_privacy_progress;
            case ScanRisksProgress:
                return R.string.v2_scan_risks_progress;
            case PrivacyOn:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_on : PromoStringKey.v2_privacy_on);
            case PrivacyOff:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_off : PromoStringKey.v2_privacy_off);
            case PrivacyReport:
                return ResourceMapper.getSettingsStringId(PromoStringKey.v2_privacy_report);
            case RiskReport:
                return R.string.v2_risk_report;
            case DisablePrivacy:
                return mode.isMobile() ? R.string.v2_stop_mobile_protection : R.string.v2_stop_protection;
            case EnabledPrivacyForTime:
                return R.string.v2_enabled_privacy_for_time;
        }
        return 0;
    }
}
