package com.opera.max.ui.dashboard;

import androidx.fragment.app.Fragment;

/**
 * Wraps the fragment so onShowPlanDetails can run wherever a Runnable is accepted.
 */
public final class FragmentRunnable
    implements Runnable {

    public final Fragment fragment;

    public FragmentRunnable(Fragment fragment1) {
        fragment = fragment1;
    }

    public final void run() {
        DialogActions.GoogleLoginHandler.onShowPlanDetails(fragment);
    }
}
