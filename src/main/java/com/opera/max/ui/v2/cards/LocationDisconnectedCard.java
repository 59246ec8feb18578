/*
 * Card shown while a current country id is set and VPN use is on but no VPN country id exists; it
 * names one reason from the connection state and offers a matching action button.
 * updateCardContent turns the current country, the WebConnectionManager state bits and the system
 * DNS state into that message and button. It caches those inputs so unchanged state is not
 * redrawn. onResume registers country, plan, connection and DNS listeners only when content could
 * be built, and onPause removes all four. If content cannot be built, a
 * LocationDisconnectedRunnable is posted while a host is attached. Listener classes reach the
 * private handlers through the public static methods at the end.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.dns.AppEntry;
import app.dns.DnsManager;
import app.dns.DnsUtils;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableIds;
import app.resources.ResourceIds;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

public class LocationDisconnectedCard extends BaseCard implements CardHost {
    /**
     * A debugReason equal to this value means real state is shown; any other value forces debug
     * rendering.
     */
    private static final int DEBUG_NONE = 0;

    private final CountryManager.CountryListener vpnStateListener;
    private final PlanManager.PlanListener pacListener;
    private final WebConnectionManager.StateAdapter connectionListener;
    private final SystemDnsMonitor.DnsChangeListener dnsListener;

    /**
     * When nonzero, it stands in for the connection state bits and leaves the country null, so the
     * fixed "BE" name and a generic location icon are drawn.
     */
    private int debugReason;
    private CardListener cardHost;
    /**
     * location, lastState and lastDnsOn hold the inputs of the last rendering; updateCardContent
     * skips redrawing when all three match.
     */
    private CountryFlag location;
    private int lastState;
    private boolean lastDnsOn;

    @Keep
    public LocationDisconnectedCard(Context context) {
        super(context);
        this.vpnStateListener = new LocationDisconnectedCallback(this);
        this.pacListener = new LocationDisconnectedStateCallback(this);
        // Connection updates rerun ensureCardVisible, which posts the runnable when the card can
        // no longer be filled.
        this.connectionListener = new WebConnectionManager.StateAdapter() {
            @Override
            public void onUpdated() {
                LocationDisconnectedCard.this.ensureCardVisible();
            }
        };
        this.dnsListener = new LocationDisconnectedMonitorCallback(this);
    }

    @Override
    public void setHost(Object listener) {
        if (listener instanceof CardListener) {
            this.cardHost = (CardListener)listener;
        }
    }

    @Override
    protected void initViews() {
        // The icon and title are set only when content could be built at inflation.
        super.initViews();
        if (this.updateCardContent()) {
            this.updateView();
        }
    }

    @Override
    public void onDestroy() {
        this.cardHost = null;
    }

    /**
     * Removes all four listeners, in the reverse order of their registration.
     */
    @Override
    public void onPause() {
        SystemDnsMonitor.getInstance().removeListener(this.dnsListener);
        WebConnectionManager.ensureInstance(this.getContext()).removeListener(this.connectionListener);
        PlanManager.getInstance().removePlanListener(this.pacListener);
        CountryManager.getInstance().removeListener(this.vpnStateListener);
    }

    /**
     * Listeners are added only after a successful ensureCardVisible, so a card that cannot be
     * filled never listens for changes.
     */
    @Override
    public void onResume() {
        if (this.ensureCardVisible()) {
            CountryManager.getInstance().addListener(this.vpnStateListener);
            PlanManager.getInstance().addPlanListener(this.pacListener);
            WebConnectionManager.ensureInstance(this.getContext()).addListener(this.connectionListener);
            SystemDnsMonitor.getInstance().addListener(this.dnsListener);
        }
    }

    /**
     * Shared check used by onResume, the connection listener and three static refresh methods. It
     * returns false when content could not be built, after queuing a post if a host exists.
     */
    private boolean ensureCardVisible() {
        if (!this.updateCardContent()) {
            this.postCardUpdate();
            return false;
        }
        return true;
    }

    /**
     * Skipped after onDestroy clears the host.
     */
    private void postCardUpdate() {
        if (this.cardHost != null) {
            this.post(new LocationDisconnectedRunnable(this));
        }
    }

    /**
     * Returns false without touching views when there is no current country or the state bits are
     * 0. State is read only when VPN use is on, so VPN off counts as 0. Otherwise it returns true,
     * redrawing only when the country object, state bits or DNS flag changed; debug mode always
     * redraws.
     */
    private boolean updateCardContent() {
        Context ctx = this.getContext();
        boolean debug = debugReason != DEBUG_NONE;
        boolean dnsOn = SystemDnsMonitor.getInstance().isEnabled();
        CountryFlag country;
        int state;
        if (!debug) {
            CountryManager countryManager = CountryManager.getInstance();
            country = countryManager.getCurrentCountry();
            if (country == null) {
                return false;
            }
            state = countryManager.isUsingVpn() ? WebConnectionManager.ensureInstance(ctx).getFlags() : 0;
            if (state == 0) {
                return false;
            }
        } else {
            state = debugReason;
            country = null;
        }

        if (!debug && this.location == country && this.lastState == state && dnsOn == this.lastDnsOn) {
            return true;
        }

        // The cache is updated before rendering, so a later call with the same inputs returns true
        // even if no reason branch matched.
        this.location = country;
        this.lastState = state;
        this.lastDnsOn = dnsOn;

        SpannableStringBuilder loc = new SpannableStringBuilder(debug ? CountryFlag.displayCountryName("BE") : country.getCountryName());
        // The country name is colored with the accent color over its full length, then
        // TextUtil.appendIconSpan adds the flag or location icon.
        loc.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, ColorRes.accentColor)), 0, loc.length(), 33);
        int iconSize = UiUtils.getDimensionPixelSize2(DimenRes.textIconSize);
        Drawable icon = debug ? DrawableHelper.getDrawableSized(ctx, DrawableIds.locationIcon, iconSize, iconSize) : country.getDrawable(iconSize);
        TextUtil.appendIconSpan(ctx, loc, icon, 0);

        SpannableStringBuilder msg = new SpannableStringBuilder(ctx.getString(ResourceIds.disconnectedMessage));
        // The %s placeholder in the message resource is replaced by that styled name, then a space
        // separates the reason text.
        StringUtils.replacePlaceholder(msg, "%s", loc);
        msg.append(" ");

        WebConnectionManager.StateFlags stateFlags = WebConnectionManager.StateFlags.fromBits(this.lastState);
        // A DNS issue needs a selected DNS server app (queried only when the feature check
        // allows), DnsManager reporting incompatibility with privacy mode, and system DNS not
        // bypassed. It is passed to the protect listeners to choose whether the DNS info dialog
        // appears.
        AppEntry dnsApp = FeatureFlags.isNotSamsungGo() ? DnsManager.getInstance().getSelectedServer() : null;
        boolean dnsIssue = dnsApp != null && !DnsManager.isCompatibleWithPrivacyMode() && !SystemDnsMonitor.getInstance().isBypassed();

        // Reasons are checked in a fixed order, and only the first match sets text and button.
        // Example: noMobile plus screenOff, with no network or Wi-Fi flag and outside test mode,
        // skips the test-only noMobile branch and shows the screen-off reason, so the later
        // restricted branch is never reached. If no branch matches, no reason text is added and
        // the previous button stays.
        if (stateFlags.noNetwork || stateFlags.noWifi) {
            msg.append(ctx.getString(ResourceIds.noNetworkReason));
            this.applyPrimaryButtonStyle();
            this.setPrimaryButtonText(ResourceIds.protectButton, new LocationDisconnectedCardClickListener(stateFlags, dnsIssue, ctx, dnsApp));
        } else if (stateFlags.noMobile && (debug || FeatureFlags.getInstance().isTestMode())) {
            msg.append(ctx.getString(ResourceIds.noMobileReason));
            this.applyPrimaryButtonStyle();
            this.setPrimaryButtonText(ResourceIds.protectButton, new LocationDisconnectedClickListener(dnsIssue, ctx, dnsApp, debug, stateFlags));
        } else if (stateFlags.screenOff) {
            msg.append(ctx.getString(ResourceIds.screenOffReason));
            this.applyPrimaryButtonStyle();
            this.setPrimaryButtonText(ResourceIds.connectButton, new LocationDisconnectedOptionsClickListener(ctx, stateFlags));
        } else if (stateFlags.privacyOff) {
            msg.append(ctx.getString(ResourceIds.privacyOffReason));
            this.applyPrimaryButtonStyle();
            this.setPrimaryButtonText(ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time), new LocationDisconnectedClickListener2(this, ctx));
        } else if (stateFlags.restricted || (stateFlags.noMobile && !FeatureFlags.getInstance().isTestMode())) {
            msg.append(ctx.getString(ResourceIds.restrictedReason));
            this.resetPrimaryButtonStyle();
            this.setPrimaryButtonText(ResourceIds.detailsButton, new LocationDisconnectedViewClickListener(ctx));
        }

        // When system DNS is on, a note follows after a blank line, whatever reason was chosen.
        if (dnsOn) {
            msg.append("\n").append("\n").append(ctx.getString(ResourceIds.systemDnsNote));
        }

        this.messageView.setText(msg);
        return true;
    }

    /**
     * The title falls back to the fixed "BE" name when no country has been shown.
     */
    private void updateView() {
        this.iconView.setImageResource(DrawableIds.disconnectedIcon);
        this.setIconTint(ColorRes.iconTintColor);
        this.titleView.setText(this.getContext().getString(ResourceIds.disconnectedTitle, this.location != null ? this.location.getCountryName() : CountryFlag.displayCountryName("BE")));
    }

    /**
     * Refills the boost timer only when status is true and returns what refill reports, else 0.
     * Callers pass privacyOff, so time is added only when privacy was off; onAddTime is the
     * exception and always passes true.
     */
    private static long addPrivacyTime(boolean status) {
        if (status) {
            return BoostTimerManager.getInstance().getTimer().refill(false);
        }
        return 0;
    }

    /**
     * When there is network and UDS is enabled, it only stops UDS and returns; for example, noWifi
     * with UDS on does nothing else. Otherwise, with a DNS issue and a buildable dialog, it defers
     * to the dialog's continue button. Without a dialog, it turns on Wi-Fi privacy, also mobile
     * privacy for noMobile in test mode, then connects and refills time if privacy was off.
     */
    private static void protectClick(WebConnectionManager.StateFlags stateFlags, boolean show, Context ctx, AppEntry dnsApp, View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_DISCONNECTED_PROTECT_CLICKED);
        if (!(stateFlags.noNetwork || !FeatureFlags.getInstance().isUdsEnabled())) {
            FeatureFlags.getInstance().stopUds(ctx);
            return;
        }
        // A null builder falls through to acting at once, even when there is a DNS issue.
        AlertDialog.Builder builder = show ? DnsUtils.buildInfoDialog(ctx, dnsApp) : null;
        if (builder != null) {
            builder.setPositiveButton(ResourceIds.dialogContinueButton, new LocationDisconnectedDialogClickListener(ctx, stateFlags));
            builder.setNegativeButton(ResourceIds.dialogCancelButton, new LocationDisconnectedDialogListener());
            builder.show();
        } else {
            WebConnectionManager.ensureInstance(ctx).setWifiPrivacy(true);
            if (stateFlags.noMobile && FeatureFlags.getInstance().isTestMode()) {
                WebConnectionManager.ensureInstance(ctx).setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
            }
            connectVpn(ctx);
            addPrivacyTime(stateFlags.privacyOff);
        }
    }

    private static void dismissDialogQuietly(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Same pattern for the mobile reason: the dialog comes first when there is a DNS issue.
     * Otherwise mobile privacy is enabled (skipped in debug), then it connects and refills time if
     * privacy was off.
     */
    private static void protectNoDialog(boolean show, Context ctx, AppEntry dnsApp, boolean debug, WebConnectionManager.StateFlags stateFlags, View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_DISCONNECTED_PROTECT_CLICKED);

        AlertDialog.Builder builder = show ? DnsUtils.buildInfoDialog(ctx, dnsApp) : null;
        if (builder != null) {
            builder.setPositiveButton(ResourceIds.dialogContinueButton, new LocationDisconnectedOptionDialogListener(debug, ctx, stateFlags));
            builder.setNegativeButton(ResourceIds.dialogCancelButton, new LocationDisconnectedDialogListener());
            builder.show();
        } else {
            if (!debug) {
                WebConnectionManager.ensureInstance(ctx).setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
            }
            connectVpn(ctx);
            addPrivacyTime(stateFlags.privacyOff);
        }
    }

    /**
     * Screen-off action: connects without changing any privacy setting.
     */
    private static void connectClick(Context ctx, WebConnectionManager.StateFlags stateFlags, View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_DISCONNECTED_CONNECT_CLICKED);
        connectVpn(ctx);
        addPrivacyTime(stateFlags.privacyOff);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Dialog-confirmed form of protectClick's direct path; the dialog is dismissed only after all
     * steps run.
     */
    private static void protectPrivacy(Context ctx, WebConnectionManager.StateFlags stateFlags, DialogInterface dialog, int which) {
        WebConnectionManager.ensureInstance(ctx).setWifiPrivacy(true);
        if (stateFlags.noMobile && FeatureFlags.getInstance().isTestMode()) {
            WebConnectionManager.ensureInstance(ctx).setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
        }
        connectVpn(ctx);
        addPrivacyTime(stateFlags.privacyOff);
        dialog.dismiss();
    }

    /**
     * Dialog-confirmed form of protectNoDialog's direct path.
     */
    private static void confirmPrivacy(boolean debug, Context ctx, WebConnectionManager.StateFlags stateFlags, DialogInterface dialog, int which) {
        if (!debug) {
            WebConnectionManager.ensureInstance(ctx).setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
        }
        connectVpn(ctx);
        addPrivacyTime(stateFlags.privacyOff);
        dialog.dismiss();
    }

    /**
     * Always refills the timer; the toast shows the added span formatted in full and appears only
     * when refill reported a positive amount.
     */
    private void onAddTime(Context ctx, View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_DISCONNECTED_ADD_TIME_CLICKED);
        connectVpn(ctx);
        long added = addPrivacyTime(true);
        if (added > 0) {
            String duration = TimeSpanFormatter.formatDurationFull(this.getContext(), added, false, false, false);
            String msg = ctx.getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER), duration);
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens details with the enter transition inside a ReportActivity, else with a plain
     * startActivity.
     */
    private static void openReportDetails(Context ctx, View view) {
        Analytics.logEvent(AnalyticsEvent.CARD_LOCATION_DISCONNECTED_DETAILS_CLICKED);
        Intent intent = BoostNotificationManager.getDetailsIntent(ctx);
        if (ActivityUtils.getActivity(ctx) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(ctx, intent);
        } else {
            ctx.startActivity(intent);
        }
    }

    private void requestRemoval() {
        if (this.cardHost != null) {
            this.cardHost.requestCardRemoval(this);
        }
    }

    // Debug hook: forces the card to show the given privacy-off state.
    private void setDebugPrivacyOffReason(int reason) {
        this.debugReason = reason;
        this.updateView();
        this.updateCardContent();
    }

    /**
     * Does anything only when the VPN state controller has a disconnect reason. It then shows the
     * pending dialog and passes the hosting activity if that activity is VpnStateAware.
     */
    private static void connectVpn(Context ctx) {
        if (VpnStateController.getInstance(ctx).hasDisconnectReason()) {
            VpnStateManagerUtils.VpnStateAware aware = null;
            Activity activity = ActivityUtils.getActivity(ctx);
            if (activity instanceof VpnStateManagerUtils.VpnStateAware) {
                aware = (VpnStateManagerUtils.VpnStateAware) activity;
            }
            VpnStateController.getInstance(ctx).showPendingDialog(ctx, aware, null);
        }
    }
    /**
     * Priority 998 while isDisconnectedState holds, -1 otherwise.
     */
    public static CardRegistry.CardItem visibilityRule = new CardRegistry.CardRuleBase(LocationDisconnectedCard.class) {
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext ctx) {
            return LocationDisconnectedCard.isDisconnectedState() ? 998 : -1;
        }

        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    /**
     * Weight 0.5 under the same condition, 0 otherwise.
     */
    public static CardFactory.CardProvider widthRule = new CardFactory.BaseCardProvider(LocationDisconnectedCard.class) {
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return LocationDisconnectedCard.isDisconnectedState() ? 0.5f : 0.0f;
        }
    };

    /**
     * Needs a current country id, VPN use and a null VPN country id. LocationBrowsingFromCard
     * needs a non-null VPN country id, so the two cards never qualify together.
     */
    private static boolean isDisconnectedState() {
        return CountryManager.isAvailable() && CountryManager.getInstance().getCurrentCountryId() != null && CountryManager.getInstance().isUsingVpn() && CountryManager.getInstance().getVpnCountryId() == null;
    }

    /**
     * Static bridges for the listener and runnable classes; refreshCardState, checkCard and
     * validateCard all just run ensureCardVisible.
     */
    public static void onConfirmDisconnected(Context context, WebConnectionManager.StateFlags flags, DialogInterface dialog, int which) {
        protectPrivacy(context, flags, dialog, which);
    }

    public static void onDetailsClick(Context context, View view) {
        openReportDetails(context, view);
    }

    public static void dismissPrompt(DialogInterface dialog, int which) {
        dismissDialog(dialog, which);
    }

    public static boolean refreshCardState(LocationDisconnectedCard card) {
        return card.ensureCardVisible();
    }

    public static void onConfirmTimed(boolean debug, Context context, WebConnectionManager.StateFlags flags, DialogInterface dialog, int which) {
        confirmPrivacy(debug, context, flags, dialog, which);
    }

    public static void onProtectWithoutDialog(boolean dnsIssue, Context context, AppEntry dnsApp, boolean debug, WebConnectionManager.StateFlags flags, View view) {
        protectNoDialog(dnsIssue, context, dnsApp, debug, flags, view);
    }

    public static void onProtectClicked(WebConnectionManager.StateFlags flags, boolean dnsIssue, Context context, AppEntry dnsApp, View view) {
        protectClick(flags, dnsIssue, context, dnsApp, view);
    }

    public static boolean checkCard(LocationDisconnectedCard card) {
        return card.ensureCardVisible();
    }

    public static void onConnect(Context context, WebConnectionManager.StateFlags flags, View view) {
        connectClick(context, flags, view);
    }

    public static void onDismissClick(DialogInterface dialog, int which) {
        dismissDialogQuietly(dialog, which);
    }

    public static void onAddTimeClick(LocationDisconnectedCard card, Context context, View view) {
        card.onAddTime(context, view);
    }

    public static void removeCard(LocationDisconnectedCard card) {
        card.requestRemoval();
    }

    public static boolean validateCard(LocationDisconnectedCard card) {
        return card.ensureCardVisible();
    }
}
