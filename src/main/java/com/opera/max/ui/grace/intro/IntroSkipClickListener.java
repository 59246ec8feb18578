/*
 * Click listener that forwards every click, along with its stored IntroductionActivity.Callbacks
 * owner, to the static Callbacks.onSkipClick.
 */
package com.opera.max.ui.grace.intro;

import android.view.View;

public final class IntroSkipClickListener implements View.OnClickListener {
    public final IntroductionActivity.Callbacks owner;
    public IntroSkipClickListener(IntroductionActivity.Callbacks owner) { this.owner = owner; }

    @Override
    public final void onClick(View v) {
        IntroductionActivity.Callbacks.onSkipClick(owner, v);
    }
}
