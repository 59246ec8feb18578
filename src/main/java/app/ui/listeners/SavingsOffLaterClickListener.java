package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.SavingsOffActivity;

/**
 * Later button handler routed, with the view, to SavingsOffActivity.handleLaterClick.
 */
public final class SavingsOffLaterClickListener implements View.OnClickListener {
    public final SavingsOffActivity activity;


    public SavingsOffLaterClickListener(SavingsOffActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SavingsOffActivity.handleLaterClick(activity, view);
    }
}
