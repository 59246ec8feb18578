/*
 * Binds one activity to a click handler. Every click, from whichever view it comes, goes to
 * callDisableAndClose together with that view, and only the activity reference is stored.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsOffActivity;

/**
 * Activate button handler routed, with the view, to SavingsOffActivity.callDisableAndClose.
 */
public final class SavingsOffActivityCloseClickListener implements View.OnClickListener {
    public final SavingsOffActivity activity;


    public SavingsOffActivityCloseClickListener(SavingsOffActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SavingsOffActivity.callDisableAndClose(activity, view);
    }
}
