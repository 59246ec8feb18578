/*
 * Click listener that forwards each click, with the clicked view, to
 * SavingsOffActivity.handleCancelClick for the activity supplied when the listener was created.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsOffActivity;

public final class SavingsOffCancelClickListener implements View.OnClickListener {
    public final SavingsOffActivity activity;


    public SavingsOffCancelClickListener(SavingsOffActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SavingsOffActivity.handleCancelClick(activity, view);
    }
}
