/*
 * Listens for VpnManager plan changes and calls the card class's static handlePlanChanged for the
 * card given at construction.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class SignInSamsungCallback implements VpnManager.PlanListener {
    public final SignInSamsungCard card;

    public SignInSamsungCallback(SignInSamsungCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        SignInSamsungCard.handlePlanChanged(this.card);
    }
}
