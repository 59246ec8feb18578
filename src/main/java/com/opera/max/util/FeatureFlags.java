package com.opera.max.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostManager;
import com.opera.max.web.CountryManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebConnectionManager;

import app.ui.StringUtils;
import com.opera.max.global.R;

/**
 * A feature flags application controller.
 */
@SuppressWarnings("ConstantConditions")
public class FeatureFlags {

    /**
     * Keys for getNotificationText(); each kind maps to a string resource id that can differ per
     * edition.
     */
    public enum NotificationKind {
        PrivacyProgressOn,
        PrivacyProgressOff,
        PrivacyTurnedOn,
        PrivacyTurnedOff,
        PrivacyTurnedOnText,
        PrivacyTurnedOffText,
        MobileSavingsProgressOn,
        MobileSavingsProgressOff,
        MobileSavingsTurnedOn,
        MobileSavingsTurnedOff,
        MobileSavingsTurnedOnText,
        MobileSavingsTurnedOffText,
        SavingsProgressOn,
        SavingsProgressOff,
        SavingsTurnedOn,
        SavingsTurnedOff,
        SavingsTurnedOnText,
        SavingsTurnedOffText
    }

    public enum PrivacyAction {
        PrivacyOn,
        PrivacyOff,
        PrivacyReport
    }

    /**
     * The build edition is detected once from the package name. SAMSUNG_OEM_PUBLIC_MODE is the OEM
     * package running with public features.
     */
    public enum Edition {
        PUBLIC,
        SAMSUNG_OEM,
        SAMSUNG_OEM_PUBLIC_MODE, // OEM APP with public features
        SAMSUNG_GO;

        public boolean isPublic() {
            return this == PUBLIC;
        }

        /**
         * True for every edition except SAMSUNG_OEM.
         */
        public boolean isSupportedPlatform() {
            return isPublic() || isSamsungGoEdition() || isOemPublicMode();
        }

        /**
         * Wi-Fi features exist only in PUBLIC and SAMSUNG_OEM_PUBLIC_MODE.
         */
        public boolean isWifiSupported() {
            return isPublic() || isOemPublicMode();
        }

        public boolean isSamsungGoEdition() {
            return this == SAMSUNG_GO;
        }

        public boolean isSamsungOemEdition() {
            return this == SAMSUNG_OEM;
        }

        /**
         * True for both OEM package editions, SAMSUNG_OEM and SAMSUNG_OEM_PUBLIC_MODE.
         */
        public boolean isOemOrPublicMode() {
            return isSamsungOemEdition() || isOemPublicMode();
        }

        public boolean isSamsungOemOrGo() {
            return isSamsungOemEdition() || isSamsungGoEdition();
        }

        public boolean isOemPublicMode() {
            return this == SAMSUNG_OEM_PUBLIC_MODE;
        }
    }

    /**
     * These constants are computed when the class is first initialized. That calls getEdition(),
     * which reads the package name through BoostApplication.getAppContext(), so the app context
     * must exist before FeatureFlags is first used.
     */
    public static final boolean sandbox = getEdition().isSamsungOemOrGo();
    public static final boolean notSandbox = !getEdition().isSamsungOemOrGo();
    public static final boolean showMobileCard = !getEdition().isSamsungOemOrGo();

    /**
     * 15 * 60000 = 900000 ms, fifteen minutes, for PUBLIC and OEM public mode. There is no delay
     * on SAMSUNG_OEM and SAMSUNG_GO.
     */
    public static final long refreshDelayMs = getEdition().isSamsungOemOrGo()?0:15*60000;
    public static final String preinstallProvider = getEdition().isSamsungOemEdition()?
            ".PreinstallProviderSamsung"
            : getEdition().isSamsungGoEdition()?
            ".PreinstallProviderSamsungGo"
            : ".PreinstallProvider";
    public static final boolean supportsWifi = getEdition().isWifiSupported();
    public static final boolean notSamsungGo = !getEdition().isSamsungGoEdition();
    public static final boolean isSamsungGo = getEdition().isSamsungGoEdition();

    /**
     * No initializer here. The static fields above already set this field through getEdition()
     * during class initialization, and an explicit "= null" would run afterwards and discard that
     * result.
     */
    private static Edition mode;

    private FeatureFlags() {};
    private static FeatureFlags instance;

    /**
     * Synchronized so detection, with its UDS side effect, runs only once even when first calls
     * are concurrent. The result never changes afterwards.
     */
    public static synchronized Edition getEdition() {
        if (mode==null) {
            mode = detectEdition();
        }
        return mode;
    }

    /**
     * Package names must match exactly. Any other package name is treated as PUBLIC.
     */
    private static Edition detectEdition() {
        String pkg = BoostApplication.getAppContext().getPackageName();
        if (StringUtils.equals(pkg, "com.opera.max.oem")) {
            // UDS support is recorded before isUdsMode() is asked, and only for the OEM package
            // with the UDS flag on. Without the flag the OEM package is always SAMSUNG_OEM.
            if (com.opera.max.util.FeatureFlags.udsEnabled) {
                UDSUtils.setUdsSupported(true);
                return UDSUtils.isUdsMode() ?
                        Edition.SAMSUNG_OEM :
                        Edition.SAMSUNG_OEM_PUBLIC_MODE;
            } else {
                return Edition.SAMSUNG_OEM;
            }
        } else if (StringUtils.equals(pkg, "com.samsung.max.go")) {
            return Edition.SAMSUNG_GO;
        } else {
            return Edition.PUBLIC;
        }
    }

    /**
     * Lazy singleton, synchronized so concurrent first callers share one instance.
     */
    public static synchronized FeatureFlags getInstance() {
        return instance==null ? instance = new FeatureFlags() : instance;
    }

    public boolean isSamsungOem() {
        return getEdition().isSamsungOemEdition();
    }

    public static boolean isNotSamsungGo() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoSavings() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoPrivacy() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isWebReady() {
        return BoostManager.isReady();
    }

    public static boolean isNotSamsungGoMode() {
        return !getEdition().isSamsungGoEdition();
    }

    public static boolean isNotSamsungGoEnabled() {
        return isNotSamsungGoMode();
    }

    public static boolean isWebFeatureEnabled() {
        return CountryManager.isAvailable();
    }

    /**
     * Both conditions are required: the SAMSUNG_OEM edition (public mode excluded) and UDS
     * reported available for the app context.
     */
    private boolean isUdsAvailable() {
        return getEdition().isSamsungOemEdition()
                && UDSUtils.isUdsAvailable(BoostApplication.getAppContext());
    }

    public boolean isTestMode() {
        return false;
    }

    public boolean isUdsEnabled() {
        return isUdsAvailable();
    }

    /**
     * True only when UDS is enabled and Wi-Fi is not enabled in WebConnectionManager. Always false
     * otherwise.
     */
    public boolean isWifiUnprotected() {
        if (isUdsEnabled()) {
            return !WebConnectionManager.ensureInstance(BoostApplication.getAppContext())
                        .isNetworkEnabled(WebConnectionManager.NetworkType.Wifi);
        }

        return false;
    }

    public boolean isOemUdsReady() {
        return isUdsAvailable();
    }

    /**
     * Samsung OEM strings go through ResourceMapper; other editions use local resources. Returns
     * 0, not a valid id, for a kind with no case. A null kind throws NullPointerException from the
     * switch.
     */
    public int getNotificationText(NotificationKind type) {
        switch (type) {
            case PrivacyProgressOn:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_progress_on);
            case PrivacyProgressOff:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_progress_off);
            case PrivacyTurnedOn:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_on);
            case PrivacyTurnedOff:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_off);
            case PrivacyTurnedOnText:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_on_text);
            case PrivacyTurnedOffText:
                return ResourceMapper.getSettingsStringId(
                        PromoStringKey.v2_notification_privacy_turned_off_text);
            case MobileSavingsProgressOn:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_progress_on_2)
                        : R.string.v2_notification_mobile_savings_progress_on_2;
            case MobileSavingsProgressOff:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_progress_off_2)
                        : R.string.v2_notification_mobile_savings_progress_off_2;
            case MobileSavingsTurnedOn:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ULTRA_DATA_SAVING_MODE_ENABLED_MBODY_ABB)
                        : R.string.v2_notification_mobile_savings_turned_on_2;
            case MobileSavingsTurnedOff:
                return getEdition().isSamsungOemEdition()
                        ? ResourceMapper.getSettingsStringId(PromoStringKey.v2_samsung_notification_mobile_savings_turned_off)
                        : R.string.v2_notification_mobile_savings_turned_off_2;
            case MobileSavingsTurnedOnText:
                return getEdition().isSamsungGoEdition()
                        ? R.string.v2_new_notification_savings_turned_on_text_abb
                        : R.string.v2_notification_savings_turned_on_text_abb_2;
            case MobileSavingsTurnedOffText:
                return getEdition().isSamsungGoEdition()
                        ? R.string.v2_new_notification_savings_turned_on_text_abb
                        : R.string.v2_notification_savings_turned_on_text_abb_2;
            case SavingsProgressOn:
                return R.string.v2_notification_mobile_savings_progress_on_2;
            case SavingsProgressOff:
                return R.string.v2_notification_mobile_savings_progress_off_2;
            case SavingsTurnedOn:
                return R.string.v2_notification_mobile_savings_turned_on_2;
            case SavingsTurnedOff:
                return R.string.v2_notification_mobile_savings_turned_off_2;
            case SavingsTurnedOnText:
                return R.string.v2_notification_mobile_savings_turned_on_text;

            case SavingsTurnedOffText:
                return R.string.v2_notification_mobile_savings_turned_on_text;
            default:
                return 0;
        }
    }

    /**
     * Wording follows the current timeline mode, so Wi-Fi mode yields the Wi-Fi variants.
     */
    public int getPrivacyText(PrivacyAction action) {
        return getPrivacyLabel(action, UiUtils.getTimelineMode());
    }
    /**
     * Fills the card views only when UDS is enabled; otherwise they are left untouched.
     */
    public void showSecureWifiCard(Context context, ImageView imageView,
                            TextView title, TextView message,
                            TextView action) {
        if (isUdsEnabled()) {
            imageView.setImageResource(R.drawable.ic_mobile_savings_off_active);
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary_blue_dark));
            title.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_privacy_opt_in_card_title));
            message.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_tap_to_open_secure_wifi));
            action.setText(R.string.v2_enable);
        }
    }

    /**
     * Same contract as showSecureWifiCard(): does nothing unless UDS is enabled.
     */
    public void showPrivacyOptInCard(Context context, ImageView imageView,
                            TextView title, TextView message,
                            TextView action) {
        if (isUdsEnabled()) {
            imageView.setImageResource(R.drawable.ic_privacy_off);
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.primary_blue_dark));
            title.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_mobile_privacy_opt_in_card_title));
            message.setText(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_mobile_privacy_opt_in_card_message));
            action.setText(R.string.v2_enable);
        }
    }

    /**
     * Returns null outside SAMSUNG_OEM. The "%1$s" placeholder stays in the text and is covered by
     * an icon span instead of being formatted.
     */
    public CharSequence getMobileSavingsText(Context context) {
        if (isSamsungOem()) {
            SpannableStringBuilder str = new SpannableStringBuilder();
            String label = context.getString(ResourceMapper.getSettingsStringId(
                    PromoStringKey.v2_samsung_turn_on_mobile_savings));
            str.append(label);
            int pos = label.indexOf("%1$s");
            if (pos >= 0) {
                Drawable d = DrawableHelper.getTintedDrawable(context,
                        R.drawable.ic_mobile_savings_on_active,
                        R.dimen.toolbar_icon,
                        R.color.toolbar_icon_color);
                final int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                SpanUtils.TintedImageSpan span = new SpanUtils.TintedImageSpan(context, d, 0);
                // The placeholder is 4 characters, so the span covers pos to pos+4; at index 10 it
                // spans 10 to 14. Without a placeholder the text is returned plain.
                str.setSpan(span, pos, pos+4, flag);
            }

            return str;
        }

        return null;
    }

    /**
     * Does nothing outside SAMSUNG_OEM.
     */
    public void enableMobileSavings(Context context) {
        if (isSamsungOem()) {
            // First tries a VPN connection and clears the user-disconnect flag. If the network
            // turns active right away, nothing else is needed.
            if (!UiUtils.isNetworkActive(context, true)) {
                VpnStateManager.requestConnection();
                SettingsFacade.setDisconnectedByUser(context, false);
                if (UiUtils.isNetworkActive(context, true)) {
                    return; // we're done
                }
            }

            // Network state is read again here. An active network or running UDS leads to the UDS
            // settings screen; otherwise UDS is started.
            if (UiUtils.isNetworkActive(context, true)
                    || UDSUtils.isUdsActive(context)) {
                UDSUtils.openUdsSettings(context);
            } else {
                UDSUtils.startUds(context);
            }
        }
    }

    /**
     * Returns 0 for an action with no case. A null action throws NullPointerException from the
     * switch.
     */
    private int getPrivacyLabel(PrivacyAction action, DataMode mode) {
        switch (action) {
            case PrivacyOn:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_on
                        : PromoStringKey.v2_privacy_on);
            case PrivacyOff:
                return ResourceMapper.getSettingsStringId(mode.isWifi()
                        ? PromoStringKey.v2_wifi_privacy_off
                        : PromoStringKey.v2_privacy_off);
            case PrivacyReport:
                return ResourceMapper.getSettingsStringId(PromoStringKey.v2_privacy_report);
        }

        return 0;
    }

    /**
     * Does nothing unless UDS is available on SAMSUNG_OEM.
     */
    public void stopUds(Context context) {
        if (isUdsAvailable()) {
            UDSUtils.stopUds(context);
        }
    }
}
