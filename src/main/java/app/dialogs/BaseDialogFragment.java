/*
 * Base for dialogs that report their visibility, all keyed by getDialogName. Screen tracking
 * enters in onCreate and leaves in onDestroy, and each onStart sends a display event.
 */
package app.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.resources.ScreenTracker;

public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onDestroy() {
        super.onDestroy();
        ScreenTracker.leave(getDialogName());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fires on every start, so a dialog that starts again after its activity returns to the
        // foreground is counted again.
        Analytics.event(AnalyticsEvent.DIALOG_DISPLAYED).param(AnalyticsParam.MODE, getDialogName()).send();
    }

    /**
     * A subclass that overrides this changes the key used for both screen tracking and analytics.
     */
    protected String getDialogName() {
        return getClass().getSimpleName();
    }

    /**
     * When fm.isStateSaved() is true, nothing is added and the caller gets no signal.
     */
    public void showDialog(FragmentManager fm, String tag) {
        if (!fm.isStateSaved()) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, tag);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenTracker.enter(getDialogName());
    }
}
