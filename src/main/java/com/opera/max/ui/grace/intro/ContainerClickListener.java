/*
 * Click listener that binds an IntroductionActivity.Callbacks owner to one ViewGroup container
 * and, on every click, passes both plus the clicked view to the static onContainerClick.
 */
package com.opera.max.ui.grace.intro;

import android.view.View;
import android.view.ViewGroup;

public final class ContainerClickListener implements View.OnClickListener {
    public final IntroductionActivity.Callbacks owner;
    public final ViewGroup container;
    public ContainerClickListener(IntroductionActivity.Callbacks owner, ViewGroup container) { this.owner = owner; this.container = container; }

    @Override
    public final void onClick(View v) {
        IntroductionActivity.Callbacks.onContainerClick(owner, container, v);
    }
}
