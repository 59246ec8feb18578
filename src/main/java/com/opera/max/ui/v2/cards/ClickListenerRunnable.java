package com.opera.max.ui.v2.cards;

import android.view.View;

// Runnable для отложенного вызова слушателя; создаётся в BaseCard.postDelayedClickWithView().
public final class ClickListenerRunnable implements Runnable {
    public final View.OnClickListener listener;  // слушатель, который нужно вызвать после задержки
    public final View view;                      // view, передаваемое в onClick()

    public ClickListenerRunnable(View.OnClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public final void run() {
        // Runs on the UI thread through View.postDelayed. The listener must be non-null, because
        // performClick calls it without a check.
        BaseCard.performClick(this.listener, this.view);
    }
}
