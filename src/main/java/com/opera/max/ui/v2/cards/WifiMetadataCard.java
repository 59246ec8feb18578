/*
 * Card that shows the current Wi-Fi connection: SSID, security type, signal, frequency, link
 * speed, IP address, private DNS, and savings and protection status, plus a Details button.
 * onResume registers for location mode broadcasts and DNS changes and then calls refresh; onPause
 * removes both. refresh reads the connection, hides the card when there is none, works out the
 * security type from the WifiInfo or the matching scan result, and fills the icon, title and
 * detail text. The title becomes a clickable location permission request only while location is
 * unavailable, using the callback supplied through setHost. The Details target is chosen at click
 * time from the placement set by setPlacement.
 */
package com.opera.max.ui.v2.cards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import app.ui.listeners.WifiNavigation;
import resources.Attrs;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Strings;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

public final class WifiMetadataCard extends BaseCard implements CardHost {

    /**
     * Dashboard rule: evaluates to 0 while Wi-Fi is connected and to -1 otherwise.
     */
    public static CardRegistry.CardItem scanCardType = new CardRegistry.CardRuleBase(WifiMetadataCard.class) {
        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.WiFiDeviceScanner;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return AuthTypes.isWifiConnected() ? 0 : -1;
        }
    };

    /**
     * Report provider: weighted 0.5 only on privacy reports while Wi-Fi is connected, otherwise
     * 0.
     */
    public static CardFactory.CardProvider reportCardType = new CardFactory.BaseCardProvider(WifiMetadataCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return reportParams.isPrivacy() && AuthTypes.isWifiConnected() ? 0.5f : 0.0f;
        }

        // Both connected-devices cards are excluded whenever this provider is used, whatever the
        // report type or Wi-Fi state.
        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(CardFactory.CardId.WifiConnectedDevicesSummary, CardFactory.CardId.WifiConnectedDevices);
        }
    };

    /**
     * Screen the card sits on, set by setPlacement; while still null, openReport treats it as a
     * screen that is neither WiFiFragment nor WiFiScanResult.
     */
    private CardScreen placement;
    /**
     * Host callback handed to the location permission request. Set only by setHost when the host
     * is a PermissionResultCallback and cleared in onDestroy, so it can be null at click time.
     */
    private PermissionResultCallback cardData;

    /**
     * Registered in onResume for location mode changes and unregistered in onPause; each broadcast
     * re-runs refresh, because whether the SSID is shown depends on location availability.
     */
    private final BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /**
     * One instance is added in onResume and removed in onPause, so the removal matches the
     * registration.
     */
    private final SystemDnsMonitor.DnsChangeListener dnsListener = new WifiMetadataCardDnsListener(this);

    @Keep
    public WifiMetadataCard(Context context) {
        super(context);
    }

    public WifiMetadataCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colors the whole text with one ForegroundColorSpan; color is a color resource id resolved
     * through ContextCompat, not an ARGB value.
     */
    private SpannableString createColoredText(String text, int color) {
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), color)), 0, text.length(), 0);
        return sp;
    }

    /**
     * Open networks get a warning icon, not-secured ones a privacy icon, and the rest a secure
     * icon. With the standard flag on, 11BE links use the ax icon set and 11AX links the ac set,
     * split by band. Any other standard, or the flag off, falls through to the generic set below.
     */
    private static int getWifiIconResource(WifiInfo wifiInfo, AuthTypes.HostState securityType) {
        if (FeatureFlags.wifiStandardEnabled) {
            int wifiStandard = WifiStandardHelper.getStandard(wifiInfo);

            if (wifiStandard == ScanResult.WIFI_STANDARD_11BE) {
                if (securityType.isOpen()) {
                    return Drawables.ic_wifi_ax_warning_24bp;
                } else {
                    return !securityType.isSecured() ? Drawables.ic_wifi_ax_privacy_24dp : Drawables.ic_wifi_ax_secure_24dp;
                }
            } else if (wifiStandard == ScanResult.WIFI_STANDARD_11AX) {
                // The band comes from the current link frequency and only picks the 5 GHz variant
                // inside the 11AX branch.
                AuthTypes.Band channel = AuthTypes.Band.fromFrequency(wifiInfo.getFrequency());

                if (securityType.isOpen()) {
                    return channel.isFiveGhz()? Drawables.ic_wifi_ac_5ghz_warning_24dp : Drawables.ic_wifi_ac_warning_24dp;
                } else {
                    if (!securityType.isSecured()) {
                        return channel.isFiveGhz()? Drawables.ic_wifi_ac_5ghz_privacy_24dp : Drawables.ic_wifi_ac_privacy_24dp;
                    } else {
                        return channel.isFiveGhz()? Drawables.ic_wifi_ac_5ghz_secure_24dp : Drawables.ic_wifi_ac_secure_24dp;
                    }
                }
            }
        }

        if (securityType.isOpen()) {
            return Drawables.ic_open_warning_24dp;
        } else {
            return !securityType.isSecured() ? Drawables.ic_wifi_privacy_24dp : Drawables.ic_wifi_secure_24dp;
        }
    }

    /**
     * Undoes setupClickAction: it removes the ripple background, the end arrow and the listener,
     * so the title reads as plain text.
     */
    private void disableButton() {
        titleView.setBackground(null);
        titleView.setCompoundDrawablesRelative(null, null, null, null);
        titleView.setOnClickListener(null);
        titleView.setClickable(false);
    }

    /**
     * Builds the detail text in one SpannableStringBuilder, each row being an icon span, a label,
     * ": ", a value and a newline. Rows whose data is missing or not positive are skipped. Blank
     * lines separate the SSID, the connection rows and the status rows.
     */
    private void showDetails(AuthTypes.HostState securityType, AuthTypes.ScanInfo scanData, WifiInfo wifiInfo) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        NumberFormat nf = NumberFormat.getNumberInstance();
        Context context = getContext();

        // SSID
        String SSID = null;
        // The SSID is listed only when location is available, the same rule refresh uses for the
        // title.
        if (AuthTypes.isLocationAvailable()) {
            SSID = AuthTypes.getInstance().getSsid();
        }
        if (!TextUtils.isEmpty(SSID)) {
            ssb.append(SSID).append("\n");
            ssb.append("\n");
        }

        // Security Protocol
        if (!securityType.isUnknown()) {
            // Only two icons appear here: warning for open, privacy for every other known type.
            // The title icon also has a secure variant.
            ssb.append(createIconSpan(securityType.isOpen() ? Drawables.ic_open_warning_24dp : Drawables.ic_wifi_privacy_24dp));
            ssb.append(context.getString(Strings.secure_hotspot)).append(": ");
            ssb.append(getSecurityLabel(securityType)).append("\n");
        }

        // scanData is null when the SSID is unknown or no scan result matched, and then the signal
        // row is left out.
        if (scanData != null) {
            // Signal Strength
            ssb.append(createIconSpan(Drawables.ic_signal_strength_18dp));
            ssb.append(context.getString(Strings.signal_strength)).append(": ");
            // The strength is formatted as a percent, so 0.75 prints as 75%. The level follows raw
            // in dBm, giving e.g. "75% (-55 dBm)".
            ssb.append(NumberFormat.getPercentInstance().format(scanData.getStrength())).append(" ");
            ssb.append("(").append(nf.format(scanData.getLevel())).append(" ")
                    .append("dBm").append(")").append("\n");
        }

        int radioFrequency = wifiInfo.getFrequency();
        // WifiInfo reports frequency in MHz. A value that is not positive skips the row; otherwise
        // the frequencyToGhz result is shown with the GHz label in the locale's number format.
        if (radioFrequency > 0) {
            // Radio Channel
            ssb.append(createIconSpan(Drawables.ic_channel_18dp));
            ssb.append(context.getString(Strings.radio_channel)).append(": ");
            ssb.append(nf.format(AuthTypes.Band.frequencyToGhz(radioFrequency)))
                    .append(" ").append(context.getString(Strings.GHz)).append("\n");
        }

        // Link Speed
        int linkSpeedMbps = wifiInfo.getLinkSpeed();
        // WifiInfo gives link speed in Mbps and a negative value when unknown, which this check
        // skips.
        if (linkSpeedMbps > 0) {
            ssb.append(createIconSpan(Drawables.ic_speed_18dp));
            ssb.append(context.getString(Strings.link_speed)).append(": ");
            ssb.append(nf.format(linkSpeedMbps)).append(" ")
                    .append("Mbps").append("\n");
        }

        // IP Address
        String ipAddr = AuthTypes.getIpAddress(wifiInfo);

        if (!StringUtils.isEmpty(ipAddr)) {
            ssb.append(createIconSpan(Drawables.ic_local_address_18dp));
            ssb.append(context.getString(Strings.ip_address)).append(": ");
            ssb.append(ipAddr).append("\n");
        }

        // The private DNS row, preceded by a blank line, appears only while boost is inactive and
        // the system reports private DNS on.
        if (!BoostManager.isActive() && SystemDnsMonitor.getInstance().isPrivateDnsEnabled()) {
            ssb.append("\n");
            // Private DNS
            ssb.append(createIconSpan(Drawables.ic_dns_18dp));
            ssb.append(context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_ANDROID_PRIVATE_DNS))).append(": ");
            ssb.append(createColoredText(context.getString(Strings.enabled).toUpperCase(), Colors.green)).append("\n");
        }

        ssb.append("\n");

        // Savings status
        ssb.append(createIconSpan(Drawables.ic_state_savings_18dp));
        ssb.append(context.getString(Strings.data_savings)).append(": ");
        ssb.append(getSavingsStatus()).append("\n");

        // The protection row is also hidden while boost is active, so during boost only the
        // savings row follows.
        if (!BoostManager.isActive()) {
            ssb.append(createIconSpan(Drawables.data_protect_18dp));
            ssb.append(context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION))).append(": ");
            ssb.append(getProtectionStatus()).append("\n");
        }

        messageView.setText(ssb);
        messageView.setLineSpacing(ActivityUtils.dpToPx(getContext(), 2), 1f);
    }

    /**
     * Requests location permission through AuthTypes with the host's callback, which is null if
     * setHost never supplied one or onDestroy cleared it.
     */
    private void openWifiSettings(View view) {
        AuthTypes.requestLocationPermission(getContext(), cardData);
    }

    private void openReport(Context context, boolean boostCard, boolean savingsAvailable, boolean privacyAvailable, View v) {
        // Inside ReportActivity the button opens the boost action intent, or its fallback when the
        // mode check fails, and returns before any placement logic.
        if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
            if (FeatureFlags.isNotSamsungGoMode()) {
                ActivityUtils.startActivityWithEnterTransition(context, BoostNotificationManager.getActionIntent(context));
                return;
            } else {
                // The fallback intent is built from the clicked view's context, while the
                // transition starts from the context argument.
                ActivityUtils.startActivityWithEnterTransition(context, BoostNotificationManager.getFallbackActionIntent(v.getContext()));
                return;
            }
        }

        // Connectivity and plan are read at click time; boostCard, savingsAvailable and
        // privacyAvailable were captured at the last refresh.
        boolean wifiConnected = ConnectivityMonitor.getInstance(context).isWifiConnected();
        boolean isPremium = PlanManager.getInstance().isPremiumOrFreemium();
        // The Wi-Fi scan report opens only from WiFiFragment, with Wi-Fi connected, a premium or
        // freemium plan and the enabled-flag check passing.
        if (placement == CardScreen.WiFiFragment &&
                wifiConnected &&
                isPremium &&
                FeatureFlags.isNotSamsungGoEnabled()) {
            WifiNavigation.openWifiScanReport(context);
        } else if (placement != CardScreen.WiFiFragment &&
                FeatureFlags.isNotSamsungGoMode()) {
            // WiFiScanResult starts with an enter transition; every other placement, including
            // null, starts the activity plainly.
            if (placement == CardScreen.WiFiScanResult) {
                ActivityUtils.startActivityWithEnterTransition(context, BoostNotificationManager.getActionIntent(context));
            } else {
                context.startActivity(BoostNotificationManager.getActionIntent(context));
            }
        } else if (!boostCard && (savingsAvailable || privacyAvailable)) {
            ReportActivity.startWithResult(context, ReportActivity.ResultType.Savings, DataMode.Wifi, CardFactory.CardId.WifiMetadata);
        } else {
            ReportActivity.startWithResult(context, ReportActivity.ResultType.Privacy, DataMode.Both, CardFactory.CardId.WifiMetadata);
        }
    }

    /**
     * Makes the title act as a button. It resolves the theme's selectableItemBackground to a
     * resource id (0 if the attribute is absent), adds a tinted forward arrow at the end, and
     * routes clicks to the permission request.
     */
    private void setupClickAction() {
        int[] attrs = new int[] { Attrs.selectableItemBackground };
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int backgroundResourceId = ta.getResourceId(0, 0);
        // The TypedArray is recycled only after the id has been read out.
        ta.recycle();

        titleView.setBackgroundResource(backgroundResourceId);
        Drawable endDrawable = DrawableHelper.getTintedDrawable(
                getContext(),
                Drawables.ic_arrow_forward_20dp,
                Dimens.card_action_drawable_size,
                Colors.colorPrimary);
        titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(Dimens.card_button_end_padding));
        titleView.setCompoundDrawablesRelative(null, null, endDrawable, null);
        titleView.setOnClickListener(new WifiMetadataCardClickListener(this));
    }

    /**
     * A null SSID shows the open Wi-Fi settings label, clickable only while location is
     * unavailable so the click can lead to the permission request. With location available but no
     * SSID, the label stays inert. A known SSID is shown as plain text.
     */
    private void setButtonText(String SSID) {
        if (SSID == null) {
            titleView.setText(Strings.open_wifi_settings);
            if (!AuthTypes.isLocationAvailable()) {
                setupClickAction();
            } else {
                disableButton();
            }
        } else {
            titleView.setText(SSID);
            disableButton();
        }
    }

    /**
     * ENABLED in green when the timeline is allowed for Wi-Fi mode, else DISABLED in colorPrimary;
     * toUpperCase uses the default locale.
     */
    private SpannableString getProtectionStatus() {
        Context context = getContext();
        String str;
        int color;

        if (WebConnectionManager.ensureInstance(context).isTimelineAllowed(DataMode.Wifi)) {
            str = context.getString(Strings.enabled).toUpperCase();
            color = Colors.green;
        } else {
            str = context.getString(Strings.disabled).toUpperCase();
            color = Colors.colorPrimary;
        }
        return createColoredText(str, color);
    }

    /**
     * Same labels and colors as getProtectionStatus, driven by the Wi-Fi savings setting and the
     * VPN state.
     */
    private SpannableString getSavingsStatus() {
        Context context = getContext();
        String str;
        int color;

        // Savings count as enabled only when the Wi-Fi savings setting is on and there is no VPN
        // disconnect reason.
        if (AppSettings.getInstance(context).getSetting(AppSettings.SettingKey.WIFI_SAVINGS)
                && !VpnStateController.getInstance(context).hasDisconnectReason()) {
            str = context.getString(Strings.enabled).toUpperCase();
            color = Colors.green;
        } else {
            str = context.getString(Strings.disabled).toUpperCase();
            color = Colors.colorPrimary;
        }
        return createColoredText(str, color);
    }

    /**
     * Static entry point to private openReport, called by the Details button lambda built in
     * refresh.
     */
    public static void onOpenReportClick(WifiMetadataCard result, Context context, boolean boostCard, boolean savingsAvailable, boolean privacyAvailable, View v) {
        result.openReport(context, boostCard, savingsAvailable, privacyAvailable, v);
    }

    /**
     * Static entry point used by WifiMetadataCardClickListener to reach private openWifiSettings.
     */
    public static void onOpenWifiSettingsClick(WifiMetadataCard result, View v) {
        result.openWifiSettings(v);
    }

    /**
     * The first match wins, so a capability string naming both SAE and PSK reports SAE. Null
     * capabilities give UNKNOWN; capabilities naming none of these types give OPEN.
     */
    private static AuthTypes.HostState getSecurityType(ScanResult scanData) {
        String capabilities = scanData.capabilities;
        AuthTypes.HostState result = AuthTypes.HostState.UNKNOWN;

        // Matching is a case-sensitive substring search, so "[WPA2-PSK-CCMP][ESS]" gives WPA_PSK.
        // This mapping never yields DPP or either WPA3 enterprise state.
        if (capabilities != null) {
            if (capabilities.contains("SAE")) {
                result = AuthTypes.HostState.SAE;
            } else if (capabilities.contains("PSK")) {
                result = AuthTypes.HostState.WPA_PSK;
            } else if (capabilities.contains("WEP")) {
                result = AuthTypes.HostState.WEP;
            } else if (capabilities.contains("EAP")) {
                result = AuthTypes.HostState.WPA_EAP;
            } else if (capabilities.contains("OWE")) {
                result = AuthTypes.HostState.OWE;
            } else {
                result = AuthTypes.HostState.OPEN;
            }
        }
        return result;
    }

    /**
     * WPA_PSK is labelled WPA2 and SAE WPA3. Every protected type is green, OPEN uses the
     * localized open string in colorPrimary, and any other state, UNKNOWN included, falls to "?"
     * in colorSecondary.
     */
    private SpannableString getSecurityLabel(AuthTypes.HostState securityType) {
        String label;
        int color;

        switch (securityType) {
            case WPA_PSK:
                label = "WPA2";
                color = Colors.green;
                break;
            case WPA_EAP:
                label = "EAP";
                color = Colors.green;
                break;
            case WEP:
                label = "WEP";
                color = Colors.green;
                break;
            case OPEN:
                label = getContext().getString(Strings.open);
                color = Colors.colorPrimary;
                break;
            case SAE:
                label = "WPA3";
                color = Colors.green;
                break;
            case DPP:
                label = "DPP";
                color = Colors.green;
                break;
            case OWE:
                label = "OWE";
                color = Colors.green;
                break;
            case WPA3_ENTERPRISE:
                label = "WPA3-Enterprise";
                color = Colors.green;
                break;
            case WPA3_ENTERPRISE_192:
                label = "WPA3-Enterprise 192-bit";
                color = Colors.green;
                break;
            default:
                label = "?";
                color = Colors.colorSecondary;
                break;
        }
        return createColoredText(label, color);
    }

    /**
     * Returns two non-breaking spaces with the tinted icon as a baseline-aligned ImageSpan over
     * the first; the second stays as a gap before the label. If getTintedDrawable returns null,
     * only the spaces remain.
     */
    private SpannableString createIconSpan(int res) {
        Context context = getContext();
        SpannableString spannableString = new SpannableString("\u00A0\u00A0");
        Drawable drawable = DrawableHelper.getTintedDrawable(context,
                res, Dimens.card_icon_size, Colors.dialogIconColor);
        if (drawable != null) {
            spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Rebuilds the whole card from the current connection; a null WifiInfo hides the card (GONE)
     * and skips everything else.
     */
    public void refresh() {
        AuthTypes splitProxyHelper = AuthTypes.getInstance();
        WifiInfo wifiInfo = splitProxyHelper.getConnectionInfo();

        if (wifiInfo != null) {
            setVisibility(View.VISIBLE);

            String SSID = splitProxyHelper.getSsid();
            AuthTypes.ScanInfo scanData = null;

            if (SSID != null) {
                // The scan entry is matched on SSID and the connected BSSID, and can still be null
                // if nothing matches.
                scanData = splitProxyHelper.findScanResult(SSID, wifiInfo.getBSSID());
            }

            AuthTypes.HostState securityType;
            boolean isRisky;

            // Where supported, the security type is read straight from the WifiInfo
            if (FeatureFlags.securityFromWifiInfo) {
                securityType = AuthTypes.HostState.fromWifiInfo(wifiInfo);

                // On this path an unknown type counts as risky as well as an open one.
                isRisky = securityType.isOpen() || securityType.isUnknown();
            } else {
                if (scanData != null) {
                    securityType = getSecurityType(scanData.getResult());
                    // Here only isOpen is checked, so a matched scan result with null capabilities
                    // gives UNKNOWN without being risky, while no match at all is risky.
                    isRisky = securityType.isOpen();
                } else {
                    securityType = AuthTypes.HostState.UNKNOWN;
                    isRisky = true;
                }
            }

            Context context = getContext();
            // These values, with isRisky, are captured now into the Details lambda and stay as of
            // this refresh until the next one.
            boolean savingsAvailable = UiUtils.isNetworkActive(context, false);
            boolean boostCard = !BoostManager.isActive() && UiUtils.shouldShowBoostCard(context);

            iconView.setImageResource(getWifiIconResource(wifiInfo, securityType));
            setIconTint(Colors.dialogIconColor);

            // The SSID is cleared only after the scan lookup, so without location the security
            // type and signal still come from the matched scan result while the title hides the
            // name.
            if (!AuthTypes.isLocationAvailable()) {
                SSID = null;
            }

            setButtonText(SSID);
            showDetails(securityType, scanData, wifiInfo);
            // isRisky is passed as openReport's privacyAvailable argument.
            setPrimaryButtonText(Strings.action_details, v -> onOpenReportClick(this, context, boostCard, savingsAvailable, isRisky, v));
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void setHost(Object data) {
        // Other host types are ignored and leave any earlier callback in place.
        if (data instanceof PermissionResultCallback) {
            cardData = (PermissionResultCallback) data;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the host callback; a later title click passes null to the permission request.
        cardData = null;
    }

    @Override
    public void onPause() {
        // Calls must pair with onResume: unregisterReceiver throws IllegalArgumentException if the
        // receiver is not registered.
        SystemDnsMonitor.getInstance().removeListener(dnsListener);
        getContext().unregisterReceiver(wifiChangeReceiver);
    }

    @Override
    public void onResume() {
        // Both registrations happen before refresh, so a change arriving after this refresh still
        // triggers another one.
        IntentFilter filter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        BitUtils.registerReceiver(getContext(), wifiChangeReceiver, filter);
        SystemDnsMonitor.getInstance().addListener(dnsListener);
        refresh();
    }

    /**
     * Read only by openReport at click time, so it can be set before or after refresh.
     */
    public void setPlacement(CardScreen placement) {
        this.placement = placement;
    }
}
