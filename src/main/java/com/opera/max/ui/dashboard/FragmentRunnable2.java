/*
 * The field has the plain androidx Fragment type, so any fragment can be given, and the refresh
 * happens only when run is called or the runnable is posted.
 */
package com.opera.max.ui.dashboard;

import androidx.fragment.app.Fragment;

/**
 * Runs DialogActions.onPremiumFragmentRefresh for the captured fragment.
 */
public final class FragmentRunnable2 implements Runnable {
    public final Fragment fragment;

    public FragmentRunnable2(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DialogActions.onPremiumFragmentRefresh(this.fragment);
    }
}
