/*
 * VpnManager.VerifyCallback that, when onVerified fires, hands the helper and the account string
 * captured at construction to the static PremiumFragment.RegistrationHelper.onAccountVerified.
 */
package com.opera.max.ui.dashboard;

import app.seldevo.VpnManager;

public final class PremiumCallback implements VpnManager.VerifyCallback {
    public final PremiumFragment.RegistrationHelper helper;
    public final String account;

    public PremiumCallback(PremiumFragment.RegistrationHelper helper, String account) {
        this.helper = helper;
        this.account = account;
    }

    @Override // seldevo.VpnManager.VerifyCallback
    public final void onVerified() {
        PremiumFragment.RegistrationHelper.onAccountVerified(this.helper, this.account);
    }
}
