/*
 * Close-button listener for the migration popup's single page; every click goes through the
 * adapter's static dispatchDismissClick to onDismissClick, which calls the activity's finish().
 */
package com.opera.max.ui.grace.intro;

import android.view.View;

public final class MigrateDismissClickListener implements View.OnClickListener {
    public final MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter owner;
    public MigrateDismissClickListener(MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        MigrateFromDeluxePlusIntroductionActivity.MigrateFromDeluxePlusPagerAdapter.dispatchDismissClick(owner, v);
    }
}
