package app.dialogs;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.Analytics;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsParam;
import app.resources.ScreenTracker;

/**
 * Tracker enter and leave calls and the analytics event all use getDialogName, which is the simple
 * class name unless a subclass overrides it.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void B0() {
        super.B0();
        ScreenTracker.leave(getDialogName());
    }

    @Override
    public void T0() {
        super.T0();
        Analytics.event(AnalyticsEvent.DIALOG_DISPLAYED).param(AnalyticsParam.MODE, getDialogName()).send();
    }

    protected String getDialogName() {
        return getClass().getSimpleName();
    }

    /**
     * When fm.F0() is true, nothing is added and the caller gets no signal.
     */
    public void showDialog(FragmentManager fm, String tag) {
        if (!fm.F0()) {
            FragmentTransaction transaction = fm.o();
            transaction.e(this, tag);
            transaction.i();
        }
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        ScreenTracker.enter(getDialogName());
    }
}
