/*
 * Inflates three privacy cards into a vertical layout and picks which ones to show from the UDS
 * flag. With UDS off, only the switch card is shown. With UDS on, the no-switch Wi-Fi card is
 * shown, and in test mode also the mobile card while Wi-Fi is allowed. The shown cards are
 * collected in a list, and every CardHost lifecycle call is passed to them in that list's order.
 * The Wi-Fi listener is used only in the UDS-plus-test-mode case: it is added on resume and
 * removed on pause.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.resources.DimenRes;
import resources.IdRes;
import resources.LayoutRes;
import app.resources.Styleable;

import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.WebConnectionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrivacySwitchCardProxy extends LinearLayout implements CardHost {
	
	/**
	 * Re-evaluates the mobile card's visibility whenever the Wi-Fi connection changes.
	 */
	private final WebConnectionManager.StateListener vpnListener = new WebConnectionManager.StateAdapter() {
		@Override
		public void onWifiConnectedChanged(boolean state) {
			updateMobileVisibility();
		}
	};

	/**
	 * Cards that receive the forwarded lifecycle calls. It holds one entry, or two when the mobile
	 * card is enabled.
	 */
	private List cards;
	
	private PrivacyMobileSwitchCard mobileCard;
	
	private boolean showSwitchCard;
	private boolean mobileEnabled;

	private WebConnectionManager vpnState;

	public PrivacySwitchCardProxy(Context context) {
		super(context);
		initialize(context, null, 0, 0);
	}
	
	public PrivacySwitchCardProxy(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs, 0, 0);
	}

	private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		cards = new ArrayList(2);
		LayoutInflater.from(context).inflate(LayoutRes.privacy_switch_card_proxy, this, true);
		setOrientation(VERTICAL);

		vpnState = WebConnectionManager.ensureInstance(getContext());
		
		PrivacySwitchCard privacyCard = (PrivacySwitchCard) findViewById(IdRes.privacy_switch_card);
		mobileCard = (PrivacyMobileSwitchCard) findViewById(IdRes.privacy_mobile_switch_card);
		PrivacyWifiNoSwitchCard privacyQuitCard = (PrivacyWifiNoSwitchCard) findViewById(IdRes.privacy_wifi_no_switch_card);
		
		// The two flags never both hold: showSwitchCard needs UDS off, while mobileEnabled needs
		// UDS on. The visibility test for mobileCard therefore reduces to mobileEnabled.
		boolean udsEnabled = FeatureFlags.getInstance().isUdsEnabled();
		showSwitchCard = !udsEnabled;
		mobileEnabled = udsEnabled && FeatureFlags.getInstance().isTestMode();
		
		privacyCard.setVisibility(showSwitchCard ? VISIBLE : GONE);
		mobileCard.setVisibility(!showSwitchCard && mobileEnabled ? VISIBLE : GONE);
		privacyQuitCard.setVisibility(showSwitchCard ? GONE : VISIBLE);

		if (showSwitchCard) {
			cards.add(privacyCard);
		} else {
			if (mobileEnabled) {
				// The mobile card's top padding defaults to card_padding_top. A
				// mobileCardPaddingTop attribute overrides it, but only when attrs is given, so
				// the single-argument constructor always uses the default.
				int paddingTop = context.getResources().getDimensionPixelSize(DimenRes.card_padding_top);
				if (attrs != null) {
					TypedArray a = context.obtainStyledAttributes(attrs, Styleable.PrivacySwitchCardProxy, defStyleAttr, defStyleRes);
					paddingTop = a.getLayoutDimension(Styleable.PrivacySwitchCardProxy_mobileCardPaddingTop, paddingTop);
					a.recycle();
				}
				
				mobileCard.setPadding(mobileCard.getPaddingLeft(), paddingTop, mobileCard.getPaddingRight(), mobileCard.getPaddingBottom());
				cards.add(mobileCard);
				// Immediately narrows the VISIBLE state set above to the current Wi-Fi state.
				updateMobileVisibility();
			}

			cards.add(privacyQuitCard);
		}
	}
	
	private void updateMobileVisibility() {
		// The mobile card is shown only while Wi-Fi is allowed and mobile mode is enabled.
		boolean wifiOn = vpnState.isAllowed(WebConnectionManager.NetworkType.Wifi);
		mobileCard.setVisibility(wifiOn && mobileEnabled ? VISIBLE : GONE);
	}
	
	/**
	 * In switch mode this checks the first view with IdRes.toggle. Otherwise no toggle is shown,
	 * so UDS is stopped instead.
	 */
	public void enableSwitch() {
		if (showSwitchCard) {
			ToggleButton toggleButton = ((ToggleButton) findViewById(IdRes.toggle));
			toggleButton.setChecked(true);
		} else {
			FeatureFlags.getInstance().stopUds(getContext());
		}
	}

	@Override
	public void setHost(Object args) {
		Iterator iter = cards.iterator();
		while (iter.hasNext()) {
			CardHost cardHost = (CardHost) iter.next();
			cardHost.setHost(args);
		}
	}

	@Override
	public void onDestroy() {
		Iterator iter = cards.iterator();
		while (iter.hasNext()) {
			CardHost cardHost = (CardHost) iter.next();
			cardHost.onDestroy();
		}
	}

	@Override
	public void onPause() {
		// Removal uses the same condition as registration in onResume, so the listener is only
		// removed in the mode where it was added.
		if (!showSwitchCard && mobileEnabled) {
			vpnState.removeListener(vpnListener);
		}

		Iterator iter = cards.iterator();
		while (iter.hasNext()) {
			CardHost cardHost = (CardHost) iter.next();
			cardHost.onPause();
		}
	}

	@Override
	public void onResume() {
		if (!showSwitchCard && mobileEnabled) {
			vpnState.addListener(vpnListener);
			updateMobileVisibility();
		}

		Iterator iter = cards.iterator();
		while (iter.hasNext()) {
			CardHost cardHost = (CardHost) iter.next();
			cardHost.onResume();
		}
	}
}
