/*
 * RowClickListener for a SettingsFragment that also carries an ad-load listener; clicking a row
 * passes the fragment, that listener and the row to SettingsFragment.showAdsConsentFor.
 */
package com.opera.max.ui.grace;

import com.opera.max.ads.AdManager;

public final class SettingsAdCallback implements SettingsFragment.RowClickListener {
    public final AdManager.AdLoadListener adLoadListener;
    public final SettingsFragment fragment;

    /**
     * The constructor takes the fragment first and the listener second, the reverse of the field
     * order, so callers must match this order.
     */
    public SettingsAdCallback(SettingsFragment settingsFragment, AdManager.AdLoadListener adLoadListener) {
        this.fragment = settingsFragment;
        this.adLoadListener = adLoadListener;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.showAdsConsentFor(this.fragment, this.adLoadListener, settingRow);
    }
}
