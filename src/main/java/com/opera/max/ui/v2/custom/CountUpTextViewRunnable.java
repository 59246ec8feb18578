/*
 * Each time it runs, it passes its CountUpTextView to the static CountUpTextView.tickView, so it
 * can be posted repeatedly to drive ticks.
 */
package com.opera.max.ui.v2.custom;

public final class CountUpTextViewRunnable
        implements Runnable {
    public final CountUpTextView countUpView;

    public CountUpTextViewRunnable(CountUpTextView countUpView) {
        this.countUpView = countUpView;
    }

    @Override
    public final void run() {
        CountUpTextView.tickView(this.countUpView);
    }
}
