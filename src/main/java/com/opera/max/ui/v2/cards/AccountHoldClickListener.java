/*
 * Keeps a plan info item and a context from construction and passes both, with the clicked view,
 * to AccountHoldCard.launchLinkFor on every click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;
import app.seldevo.VpnManager;

public final class AccountHoldClickListener implements View.OnClickListener {
    public final VpnManager.PlanInfo item;
    public final Context context;

    public AccountHoldClickListener(VpnManager.PlanInfo planInfo, Context context) {
        this.item = planInfo;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        AccountHoldCard.launchLinkFor(this.item, this.context, view);
    }
}
