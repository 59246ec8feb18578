/*
 * Shows a card about switching the VPN location. It renders either an upgrade prompt or the
 * current location, and routes clicks to a premium screen or to a location info or details screen.
 * Two static descriptors decide visibility. Both require CountryManager to be available and four
 * other account and purchase cards to be inactive, then weigh VPN use, the current country and
 * whether the plan is basic. refreshCard is the single renderer. It runs on view init, on resume
 * and on showInfo, and it also runs whenever one of the six listeners registered in onResume
 * fires, through the static refreshFrom forwarders or the inline adapter. onPause removes those
 * same six listeners.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.TextUtil;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WebAppSelection;
import com.opera.max.web.WebConnectionManager;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import rules.ConfigLoader;
import rules.RulesManager;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SwitchLocationCard extends BaseCard implements CardHost {
    public static CardFactory.CardProvider locationCardSpec = new CardFactory.BaseCardProvider(SwitchLocationCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Under the shared gate, the weight is 0.5 when the VPN is off, or when the VPN is on
            // with no current country. A VPN with a known country, or a failed gate, gives 0.0.
            if (CountryManager.isAvailable() && !UnregisteredVpnPurchaseCard.isVisibleNow() && !PurchaseFromAnotherAccountCard.isAvailable() && !SignInSamsungCard.shouldShow() && !AccountHoldCard.isAccountOnHold()) {
                if (CountryManager.getInstance().isUsingVpn()) {
                    if (CountryManager.getInstance().getCurrentCountry() == null) {
                        return 0.5f;
                    }
                } else {
                    if (!PlanManager.getInstance().isBasic()) {
                        CountryManager.getInstance().getCurrentCountry();
                    }
                    return 0.5f;
                }
            }
            return 0.0f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Showing this card keeps the UpgradeFromDeluxe card out of the same report.
            return Collections.singletonList(CardFactory.CardId.UpgradeFromDeluxe);
        }
    };
    public static CardRegistry.CardItem locationCardInfo = new CardRegistry.CardRuleBase(SwitchLocationCard.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priorities under the same gate: VPN on with no country gives 500, and VPN on with a
            // country falls through to -1. With the VPN off, a basic plan or a known country gives
            // 1000, and a non-basic plan with no country gives 500.
            if (CountryManager.isAvailable() && !UnregisteredVpnPurchaseCard.isVisibleNow() && !PurchaseFromAnotherAccountCard.isAvailable() && !SignInSamsungCard.shouldShow() && !AccountHoldCard.isAccountOnHold()) {
                if (CountryManager.getInstance().isUsingVpn()) {
                    if (CountryManager.getInstance().getCurrentCountry() == null) {
                        return 500;
                    }
                } else if (PlanManager.getInstance().isBasic() || CountryManager.getInstance().getCurrentCountry() != null) {
                    return 1000;
                } else {
                    return 500;
                }
            }
            return -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            // Other while the VPN is on or a non-basic plan has no current country; otherwise
            // PremiumAlwaysVisible, for example for a basic plan with the VPN off.
            if (CountryManager.getInstance().isUsingVpn() || (!PlanManager.getInstance().isBasic() && CountryManager.getInstance().getCurrentCountry() == null)) {
                return CardRegistry.CardCategory.Other;
            }
            return CardRegistry.CardCategory.PremiumAlwaysVisible;
        }
    };
    private final PlanManager.PlanListener networkListener = new SwitchLocationCardCallback(this);
    private final WebAppSelection.SelectionListener dataUsageListener = new SwitchLocationCardListener(this);
    private final SystemDnsMonitor.DnsChangeListener dnsListener = new SwitchLocationCardMonitorListener(this);
    private final CountryManager.CountryListener vpnListener = new SwitchLocationCardDeferredCallback(this);
    /**
     * Unlike the other listeners, which are separate classes bound to this card, this adapter
     * calls refreshCard directly.
     */
    private final WebConnectionManager.StateAdapter dataCallback = new WebConnectionManager.StateAdapter() {
        @Override
        public void onUpdated() {
            SwitchLocationCard.this.refreshCard();
        }
    };
    private final ConfigLoader.ConfigListener purchaseListener = new SwitchLocationCardAccessListener(this);

    /**
     * Null unless setDebugMode sets it. When set, it overrides hasPremium: NeedPremiumPlus forces
     * the upgrade prompt, and InfoCard forces premium, info mode and one affected app.
     */
    private LocationMode locationMode;
    /**
     * Optional override for the upgrade click; when it is null, onCardClicked opens
     * PremiumActivity itself.
     */
    private View.OnClickListener upgradeClickListener;
    /**
     * Set by showInfo or by the InfoCard debug mode and never cleared in this class. In the
     * premium state it switches the message to the country detail and clicks to the info intent.
     */
    private boolean infoMode;

    @Keep
    public SwitchLocationCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setIconTint(ColorRes.highlight);
        iconView.setImageResource(ResourceIds2.switch_location_icon);
        titleView.setText(ResourceIds.switch_location_title);
        setPrimaryButtonOnClickListener(new SwitchLocationCardClickListener(this));
        refreshCard();
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.SWITCH_LOCATION_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_SWITCH_LOCATION_DISPLAYED);
    }

    /**
     * Without premium it logs the upgrade event and either defers to upgradeClickListener or
     * starts PremiumActivity with !infoMode. With premium, infoMode picks the info or the details
     * intent and the matching event. A ReportActivity behind the context starts it with an enter
     * transition, and any other context uses plain startActivity.
     */
    private void onCardClicked(View view) {
        Context context = view.getContext();
        if (!hasPremium()) {
            Analytics.logEvent(AnalyticsEvent.CARD_SWITCH_LOCATION_CLICKED_UPGRADE);
            if (upgradeClickListener != null) {
                upgradeClickListener.onClick(view);
            } else {
                PremiumActivity.start(context, !infoMode);
            }
        } else {
            Intent intent;
            AnalyticsEvent event;
            if (infoMode) {
                intent = BoostNotificationManager.getLocationInfoIntent(context);
                event = AnalyticsEvent.CARD_SWITCH_LOCATION_CLICKED_INFO;
            } else {
                intent = BoostNotificationManager.getLocationDetailsIntent(context);
                event = AnalyticsEvent.CARD_SWITCH_LOCATION_CLICKED_DETAILS;
            }
            Analytics.logEvent(event);
            if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
                ActivityUtils.startActivityWithEnterTransition(context, intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Adds a blank line and the DNS note only while SystemDnsMonitor reports DNS as active.
     */
    private void appendDnsNote(SpannableStringBuilder spannableStringBuilder) {
        if (SystemDnsMonitor.getInstance().isDnsActive()) {
            spannableStringBuilder.append("\n").append("\n").append(getContext().getString(ResourceIds.switch_location_dns_note));
        }
    }

    /**
     * When locationMode is set it decides, and anything but NeedPremiumPlus counts as premium.
     * Otherwise premium is inferred from the VPN being in use, so a user with the VPN off sees the
     * upgrade prompt.
     */
    private boolean hasPremium() {
        if (locationMode != null) {
            if (locationMode != LocationMode.NeedPremiumPlus) {
                return true;
            }
            return false;
        }
        return CountryManager.getInstance().isUsingVpn();
    }

    private void refreshCard() {
        SpannableStringBuilder spannableStringBuilder;
        Context context;
        // Upgrade state: ribbon, the upgrade and extra messages on two lines, a highlighted action
        // button, and a clickable card.
        if (!hasPremium()) {
            showRibbon(ResourceIds.switch_location_ribbon);
            messageView.setText(new StringBuilder(getContext().getString(ResourceIds.switch_location_upgrade_message)).append("\n").append(getContext().getString(ResourceIds.switch_location_extra_message)));
            applyPrimaryButtonStyle();
            primaryButton.setText(ResourceIds.switch_location_upgrade_action);
            primaryButton.setVisibility(View.VISIBLE);
            setClickable(true);
        } else {
            hideRibbon();
            spannableStringBuilder = new SpannableStringBuilder(getContext().getString(ResourceIds.switch_location_message));
            // Counts the apps the location affects. The InfoCard debug mode forces 1, and any
            // nonzero WebConnectionManager flags give 0; otherwise the count is the number of
            // upgraded apps, and that app is kept only when there is exactly one.
            if (infoMode) {
                context = getContext();
                Set<AppManager.AppInfo> upgradedWebApps = AppManager.getInstance(context).getUpgradedApps();
                AppManager.AppInfo appInfo = null;
                int affectedAppCount;
                if (locationMode == LocationMode.InfoCard) {
                    affectedAppCount = 1;
                } else if (WebConnectionManager.ensureInstance(context).getFlags() != 0) {
                    affectedAppCount = 0;
                } else {
                    affectedAppCount = upgradedWebApps.size();
                    if (affectedAppCount == 1) {
                        appInfo = upgradedWebApps.iterator().next();
                    }
                }
                // With at least one affected app, the text gains the DNS note, a blank line and a
                // country label, and the button stays active. With none, the extra message and DNS
                // note are added, the button is hidden and the card stops taking clicks.
                if (affectedAppCount > 0) {
                    appendDnsNote(spannableStringBuilder);
                    spannableStringBuilder.append("\n").append("\n");
                    int flagSize = DimenRes.flag_size;
                    CountryFlag countryFlag = CountryManager.getInstance().getCurrentCountry();
                    String currentLabel;
                    Drawable drawable;
                    // Label sources in order: the current country when a VPN country id is set,
                    // then the SPDY country, then the default country name with the tinted default
                    // flag.
                    if (countryFlag != null && CountryManager.getInstance().getVpnCountryId() != null) {
                        currentLabel = countryFlag.getCountryName();
                        drawable = countryFlag.getDrawable(UiUtils.getDimensionPixelSize2(flagSize));
                    } else if ((countryFlag = CountryManager.getInstance().getSpdyCountry()) != null) {
                        currentLabel = countryFlag.getCountryName();
                        drawable = countryFlag.getDrawable(UiUtils.getDimensionPixelSize2(flagSize));
                    } else {
                        currentLabel = context.getString(ResourceIds.switch_location_default_country);
                        drawable = DrawableHelper.getTintedDrawable(context, ResourceIds2.default_country_flag, flagSize, ColorRes.highlight);
                    }
                    SpannableStringBuilder countryLabel = new SpannableStringBuilder(currentLabel);
                    // The whole country name is coloured with the highlight colour before the flag
                    // icon span is appended, so only the name is covered.
                    countryLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.highlight)), 0, countryLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (drawable != null) {
                        TextUtil.appendIconSpan(context, countryLabel, drawable, 0);
                    }
                    // A single known app uses the per-app format. The index of %1$s and the length
                    // 4, which is the length of that token, are passed to buildColoredSpannable
                    // along with the app, and %2$s is then replaced with the country label. For
                    // example, a format beginning with %1$s gives appNameStart 0.
                    if (appInfo != null) {
                        String format = context.getString(ResourceIds.switch_location_app_country_format);
                        int appNameStart = format.indexOf("%1$s");
                        spannableStringBuilder.append(UiUtils.buildColoredSpannable(context, appInfo, format, appNameStart, 4, UiUtils.getDimensionPixelSize2(DimenRes.flag_size)));
                        StringUtils.replacePlaceholder(spannableStringBuilder, "%2$s", countryLabel);
                    } else {
                        // Several apps, or the debug count, use the generic format, whose %s
                        // becomes the country label.
                        spannableStringBuilder.append(context.getString(ResourceIds.switch_location_country_format));
                        StringUtils.replacePlaceholder(spannableStringBuilder, "%s", countryLabel);
                    }
                    resetPrimaryButtonStyle();
                    primaryButton.setText(ResourceIds.card_primary_action);
                    primaryButton.setVisibility(View.VISIBLE);
                    setClickable(true);
                } else {
                    spannableStringBuilder.append(" ").append(getContext().getString(ResourceIds.switch_location_extra_message));
                    appendDnsNote(spannableStringBuilder);
                    primaryButton.setVisibility(View.GONE);
                    setClickable(false);
                }
            } else {
                // Premium outside info mode keeps only the base message and shows a normal action
                // button.
                resetPrimaryButtonStyle();
                primaryButton.setText(ResourceIds.card_primary_action);
                primaryButton.setVisibility(View.VISIBLE);
                setClickable(true);
            }
            messageView.setText(spannableStringBuilder);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
        // Removes the same six listeners that onResume adds, in the reverse order.
        RulesManager.getInstance(getContext()).getConfigLoader().removeListener(purchaseListener);
        WebConnectionManager.ensureInstance(getContext()).removeListener(dataCallback);
        CountryManager.getInstance().removeListener(vpnListener);
        SystemDnsMonitor.getInstance().removeListener(dnsListener);
        AppManager.getInstance(getContext()).removeListener(dataUsageListener);
        PlanManager.getInstance().removePlanListener(networkListener);
    }

    @Override
    public void onResume() {
        // Listeners are added before refreshCard renders the current state, so later changes
        // arrive as further refreshes.
        PlanManager.getInstance().addPlanListener(networkListener);
        AppManager.getInstance(getContext()).addListener(dataUsageListener);
        SystemDnsMonitor.getInstance().addListener(dnsListener);
        CountryManager.getInstance().addListener(vpnListener);
        WebConnectionManager.ensureInstance(getContext()).addListener(dataCallback);
        RulesManager.getInstance(getContext()).getConfigLoader().addListener(purchaseListener);
        refreshCard();
    }

    public void setOnUpgradeClickListener(View.OnClickListener listener) {
        this.upgradeClickListener = listener;
    }

    @Override
    public void setHost(Object card) {
    }

    /**
     * Static forwarders let the separate listener classes reach the private methods; every
     * refreshFrom variant performs the same full refresh.
     */
    public static void handleClick(SwitchLocationCard switchLocationCard, View view) {
        switchLocationCard.onCardClicked(view);
    }

    public static void refreshFromHost(SwitchLocationCard switchLocationCard) {
        switchLocationCard.refreshCard();
    }

    public static void refreshFromVpn(SwitchLocationCard switchLocationCard) {
        switchLocationCard.refreshCard();
    }

    public static void refreshFromDns(SwitchLocationCard switchLocationCard) {
        switchLocationCard.refreshCard();
    }

    public static void refreshFromData(SwitchLocationCard switchLocationCard) {
        switchLocationCard.refreshCard();
    }

    public static void refreshFromPurchase(SwitchLocationCard switchLocationCard) {
        switchLocationCard.refreshCard();
    }

    /**
     * Puts this card into info mode permanently and re-renders it.
     */
    public void showInfo() {
        infoMode = true;
        refreshCard();
    }

    /**
     * Private and unused within this class; apart from the InfoCard case, it only sets the
     * override that hasPremium and refreshCard read.
     */
    private void setDebugMode(LocationMode locationMode) {
        this.locationMode = locationMode;
        if (locationMode == LocationMode.InfoCard) {
            infoMode = true;
        }
        refreshCard();
    }

    private enum LocationMode {
        NeedPremiumPlus,
        InfoCard
    }

}
