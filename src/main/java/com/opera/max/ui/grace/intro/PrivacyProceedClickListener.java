/*
 * Final-page button listener; each click goes through dispatchProceedClick to proceedToNext, which
 * sends any stored follow-up PendingIntent and then finishes.
 */
package com.opera.max.ui.grace.intro;

import android.view.View;

public final class PrivacyProceedClickListener implements View.OnClickListener {
    public final PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter owner;
    public PrivacyProceedClickListener(PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter.dispatchProceedClick(owner, v);
    }
}
