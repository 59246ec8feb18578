/*
 * Binds one activity to a click handler. Each click goes to
 * SavingsOffActivity.callCloseWithoutChange along with the clicked view, and nothing is stored
 * besides the activity reference.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsOffActivity;

/**
 * Later button handler routed, with the view, to SavingsOffActivity.callCloseWithoutChange.
 */
public final class SavingsOffActivityDisableClickListener implements View.OnClickListener {
    public final SavingsOffActivity activity;


    public SavingsOffActivityDisableClickListener(SavingsOffActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SavingsOffActivity.callCloseWithoutChange(activity, view);
    }
}
