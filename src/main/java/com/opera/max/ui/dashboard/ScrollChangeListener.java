/*
 * Adapts NestedScrollView's scroll callback to CardsFragment.handleScroll. The fragment and its
 * over-scroll controller are fixed at construction and passed on with every event, along with the
 * new and old offsets.
 */
package com.opera.max.ui.dashboard;

import androidx.core.widget.NestedScrollView;

/**
 * Hands every scroll change of the cards list to CardsFragment.handleScroll, with the fragment's
 * over-scroll controller.
 */
public final class ScrollChangeListener implements NestedScrollView.OnScrollChangeListener {

    private final CardsFragment fragment;
    private final CardsFragment.OverScrollController overScrollController;

    public ScrollChangeListener(CardsFragment fragment, CardsFragment.OverScrollController overScrollController) {
        this.fragment = fragment;
        this.overScrollController = overScrollController;
    }

    @Override
    public final void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Passes every change, including ones where the offset is unchanged.
        CardsFragment.handleScroll(fragment, overScrollController, view, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
