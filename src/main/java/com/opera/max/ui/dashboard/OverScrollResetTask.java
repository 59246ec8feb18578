/*
 * Posted by OverScrollController 500 ms after the list returns to the top; it turns over-scroll
 * off unless it was cancelled first.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class OverScrollResetTask implements Runnable{

    private final CardsFragment.OverScrollController overScrollController;
    private final View scrollView;

    public OverScrollResetTask(CardsFragment.OverScrollController overScrollController, View view) {
        this.overScrollController = overScrollController;
        this.scrollView = view;
    }

    @Override
    public final void run() {
        CardsFragment.OverScrollController.resetOverScroll(overScrollController, scrollView);
    }
}
