/*
 * Upgrade-button listener for the migration page; it holds the adapter and a context, and each
 * click goes to dispatchUpgradeClick, which records PopupClicked, finishes and starts
 * PremiumActivity.
 */
package com.opera.max.ui.grace.intro;

import android.content.Context;
import android.view.View;

public final class MigrateUpgradeClickListener implements View.OnClickListener {
    public final MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter owner;
    public final Context context;
    public MigrateUpgradeClickListener(MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter owner, Context context) { this.owner = owner; this.context = context; }

    @Override
    public final void onClick(View v) {
        MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter.dispatchUpgradeClick(owner, context, v);
    }
}
