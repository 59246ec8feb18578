/*
 * Next-button listener for the privacy intro page; each click goes through the adapter's static
 * dispatchNextClick to showNextPage, which moves the pager to the final page.
 */
package com.opera.max.ui.grace.intro;

import android.view.View;

public final class PrivacyNextClickListener implements View.OnClickListener {
    public final PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter owner;
    public PrivacyNextClickListener(PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        PrivacyIntroductionActivity.PrivacyIntroductionPagerAdapter.dispatchNextClick(owner, v);
    }
}
