/*
 * Vertical layout that inflates six privacy cards and acts as their CardHost, forwarding onResume,
 * onPause and onDestroy to each. While resumed it listens to the privacy timer and to
 * WebConnectionManager's active state. On any change it decides again whether the add-time card or
 * the scan card is shown. The caller must pair onResume with onPause so that the two listeners are
 * added and removed symmetrically.
 */
package com.opera.max.ui.grace.intro;

import app.resources.ResourceIds3;
import app.resources.ResourceIds4;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import listeners.ZenBoostListener;

import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.PrivacyTimer;
import com.opera.max.ui.grace.PrivacyAddTimeNarrowCard;
import com.opera.max.ui.grace.PrivacySwitchCardProxy;
import com.opera.max.ui.grace.ScanCard;
import com.opera.max.ui.v2.cards.AndroidPrivateDnsCardWrapper;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.PrivateDnsPausedWarningCardWrapper;
import com.opera.max.ui.v2.cards.SamsungMaxPrivateDnsCardWrapper;
import com.opera.max.web.WebConnectionManager;

public class ZenPrivacy extends LinearLayout implements CardHost {
    private PrivacySwitchCardProxy privacySwitchCard;
    private ScanCard scanCard;
    private PrivacyAddTimeNarrowCard addTimeCard;
    private AndroidPrivateDnsCardWrapper androidDnsCard;
    private SamsungMaxPrivateDnsCardWrapper samsungDnsCard;
    private PrivateDnsPausedWarningCardWrapper dnsWarningCard;
    private PrivacyTimer boostManager;
    private WebConnectionManager dataSaverManager;

    /**
     * Both listeners are held in fields so that onPause removes the same instances that onResume
     * added.
     */
    private final BaseTimer.TimerListener boostListener = new ZenBoostListener(this);

    /**
     * Reacts only to changes in the active state; other StateAdapter callbacks keep their default
     * behaviour.
     */
    private final WebConnectionManager.StateListener dataSaverListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onActiveChanged(boolean active) {
            updateCardVisibility();
        }
    };

    // Entry point for the boost listener class.
    public static void dispatchBoostChanged(ZenPrivacy privacy, BaseTimer timer) {
        privacy.onBoostChanged(timer);
    }

    /**
     * Recomputes from the stored timer and manager rather than from the passed timer.
     */
    private void onBoostChanged(BaseTimer timer) {
        updateCardVisibility();
    }

    /**
     * Exactly one of the two cards is visible: add-time when the timer is enabled and the
     * connection manager is currently active, and scan otherwise. For example, enabled but
     * inactive gives showAddTime false, so the scan card shows.
     */
    private void updateCardVisibility() {
        boolean boostEnabled = boostManager.isEnabled();
        boolean showAddTime = boostEnabled && dataSaverManager.isCurrentActive();

        addTimeCard.setVisibility(showAddTime ? VISIBLE : GONE);
        scanCard.setVisibility(showAddTime ? GONE : VISIBLE);
    }

    private void initCards(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds4.zenPrivacy, this);

        privacySwitchCard = (PrivacySwitchCardProxy)findViewById(ResourceIds3.privacySwitchCard);
        scanCard = (ScanCard)findViewById(ResourceIds3.scanCard);
        addTimeCard = (PrivacyAddTimeNarrowCard)findViewById(ResourceIds3.addTimeCard);
        androidDnsCard = (AndroidPrivateDnsCardWrapper)findViewById(ResourceIds3.androidPrivateDnsCard);
        samsungDnsCard = (SamsungMaxPrivateDnsCardWrapper)findViewById(ResourceIds3.samsungMaxPrivateDnsCard);
        dnsWarningCard = (PrivateDnsPausedWarningCardWrapper)findViewById(ResourceIds3.privateDnsPausedWarningCard);

        // Fetched once here; updateCardVisibility and the listener callbacks rely on both being
        // set.
        boostManager = BoostTimerManager.getInstance().getTimer();
        dataSaverManager = WebConnectionManager.ensureInstance(context);
    }

    public ZenPrivacy(Context context, AttributeSet attrs) {
        super(context, attrs);

        initCards(context);
    }

    /**
     * Only the three private-DNS wrappers receive the host; the switch, scan and add-time cards
     * are not given one.
     */
    @Override
    public void setHost(Object host) {
        androidDnsCard.setHost(host);
        samsungDnsCard.setHost(host);
        dnsWarningCard.setHost(host);
    }

    @Override
    public void onDestroy() {
        privacySwitchCard.onDestroy();
        scanCard.onDestroy();
        addTimeCard.onDestroy();
        samsungDnsCard.onDestroy();
        androidDnsCard.onDestroy();
        dnsWarningCard.onDestroy();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Sets a null host on the DNS cards once inflation finishes; any later setHost call
        // replaces it.
        setHost(null);
    }

    @Override
    public void onPause() {
        // Listeners are removed first, so no visibility update reaches cards while they are being
        // paused.
        dataSaverManager.removeListener(dataSaverListener);
        boostManager.removeListener(boostListener);

        privacySwitchCard.onPause();
        scanCard.onPause();
        addTimeCard.onPause();
        samsungDnsCard.onPause();
        androidDnsCard.onPause();
        dnsWarningCard.onPause();
    }

    @Override
    public void onResume() {
        // Visibility is recomputed right after registering, because changes made while paused were
        // not heard.
        boostManager.addListener(boostListener);
        dataSaverManager.addListener(dataSaverListener);
        updateCardVisibility();

        privacySwitchCard.onResume();
        scanCard.onResume();
        addTimeCard.onResume();
        androidDnsCard.onResume();
        samsungDnsCard.onResume();
        dnsWarningCard.onResume();
    }
}
