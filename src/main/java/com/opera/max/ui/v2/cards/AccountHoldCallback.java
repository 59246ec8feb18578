/*
 * Listens for plan changes from VpnManager and hands each one to AccountHoldCard.refreshStateFor
 * for the card given at construction.
 */
package com.opera.max.ui.v2.cards;

import app.seldevo.VpnManager;

public final class AccountHoldCallback implements VpnManager.PlanListener {
    public final AccountHoldCard card;

    public AccountHoldCallback(AccountHoldCard card) {
        this.card = card;
    }

    @Override
    public final void onPlanChanged() {
        AccountHoldCard.refreshStateFor(this.card);
    }
}
