/*
 * A FrameLayout that shows a private-DNS card only while five conditions hold together. The card
 * is created lazily on first show and after that is only toggled between VISIBLE and GONE. In
 * onResume the wrapper registers five listeners on configuration, DNS, plan, connection and
 * system-DNS state, then refreshes once; onPause removes them in reverse order. The static refresh
 * entry points let listener objects trigger refreshVisibility. On Samsung Go builds none of this
 * runs, so the card is never created.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.FeatureFlags;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WebConnectionManager;
import app.dns.DnsManager;
import app.resources.DimenRes;
import app.resources.ResourceIds;

public class SamsungMaxPrivateDnsCardWrapper extends FrameLayout implements CardHost {
    /**
     * Each listener holds this wrapper and ends in refreshVisibility, directly or through a static
     * refreshOn method.
     */
    private final ClientConfiguration.ConfigListener settingsListener = new SamsungMaxPrivateDnsDismissListener(this);

    private final DnsManager.DnsChangeListener accountListener = new SamsungMaxPrivateDnsCallback(this);

    private final PlanManager.PlanListener privacyListener = new SamsungMaxPrivateDnsPlanListener(this);

    /**
     * Recomputes visibility whenever the connection's active state flips.
     */
    private final WebConnectionManager.StateListener boostListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onActiveChanged(boolean active) {
            refreshVisibility();
        }
    };

    private final SystemDnsMonitor.DnsChangeListener dnsListener = new SamsungMaxPrivateDnsMonitorListener(this);
    private SamsungMaxPrivateDnsCard dnsCard;

    @Keep
    public SamsungMaxPrivateDnsCardWrapper(Context context) {
        super(context);
    }

    public SamsungMaxPrivateDnsCardWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the private-DNS activity from any view's context.
     */
    public static void launchBoostFromView(View view) {
        startBoostActivity(view);
    }

    public static void refreshOnSettingsChanged(SamsungMaxPrivateDnsCardWrapper wrapper) {
        wrapper.refreshVisibility();
    }

    public static void refreshOnNetworkChanged(SamsungMaxPrivateDnsCardWrapper wrapper) {
        wrapper.refreshVisibility();
    }

    public static void refreshOnAccountChanged(SamsungMaxPrivateDnsCardWrapper wrapper) {
        wrapper.refreshVisibility();
    }

    public static void refreshOnDnsChanged(SamsungMaxPrivateDnsCardWrapper wrapper) {
        wrapper.refreshVisibility();
    }

    private static void startBoostActivity(View view) {
        view.getContext().startActivity(BoostNotificationManager.getPrivateDnsIntent(view.getContext()));
    }

    /**
     * The card is created once, with setupUi(false) and an action button; later calls only change
     * its visibility. Hiding before it exists does nothing.
     */
    private void setDnsCardVisible(boolean state) {
        if (state) {
            if (dnsCard == null) {
                this.dnsCard = new SamsungMaxPrivateDnsCard(getContext());
                this.dnsCard.setupUi(false);
                this.dnsCard.setPrimaryButtonText(ResourceIds.actionButton, new SamsungMaxPrivateDnsClickListener());
                // MATCH_PARENT width (-1) and WRAP_CONTENT height (-2), with a top margin of
                // cardMarginTop.
                LayoutParams layoutParams = new LayoutParams(-1, -2);
                layoutParams.setMargins(0, getResources().getDimensionPixelOffset(DimenRes.cardMarginTop), 0, 0);
                this.dnsCard.setLayoutParams(layoutParams);
                addView(this.dnsCard);
            }
            this.dnsCard.setVisibility(View.VISIBLE);
        } else if (this.dnsCard != null) {
            this.dnsCard.setVisibility(GONE);
        }
    }

    /**
     * Shows the card only when all of these hold: a DNS server is selected, the plan is not basic,
     * DNS is not compatible with privacy mode, the connection is active, and system DNS monitoring
     * is inactive. If any one fails, the card is hidden.
     */
    private void refreshVisibility() {
        if (FeatureFlags.isNotSamsungGo()) {
            setDnsCardVisible(
                    DnsManager.getInstance().getSelectedServer() != null
                            && !PlanManager.getInstance().isBasic()
                            && !DnsManager.isCompatibleWithPrivacyMode()
                            &&
                            WebConnectionManager.ensureInstance(getContext()).isCurrentActive()
                            && !SystemDnsMonitor.getInstance().isActive()
            );
        }
    }

    @Override
    public void setHost(Object owner) {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {
        // Unregisters in reverse order of registration, mirroring onResume.
        if (FeatureFlags.isNotSamsungGo()) {
            SystemDnsMonitor.getInstance().removeListener(dnsListener);
            WebConnectionManager.ensureInstance(getContext()).removeListener(boostListener);
            PlanManager.getInstance().removePlanListener(privacyListener);
            DnsManager.getInstance().removeListener(accountListener);
            ClientConfiguration.getInstance().removeListener(settingsListener);
        }
    }

    @Override
    public void onResume() {
        if (FeatureFlags.isNotSamsungGo()) {
            ClientConfiguration.getInstance().addListener(settingsListener);
            DnsManager.getInstance().addListener(accountListener);
            PlanManager.getInstance().addPlanListener(privacyListener);
            WebConnectionManager.ensureInstance(getContext()).addListener(boostListener);
            SystemDnsMonitor.getInstance().addListener(dnsListener);
            // Refreshes after registering, so the state is current even if nothing changes while
            // paused.
            refreshVisibility();
        }
    }
}
