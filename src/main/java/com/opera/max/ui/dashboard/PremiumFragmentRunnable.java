/*
 * Wraps a PremiumFragment so that running or posting this Runnable calls refreshContent on that
 * fragment.
 */
package com.opera.max.ui.dashboard;

public final class PremiumFragmentRunnable implements Runnable {

    public PremiumFragmentRunnable(PremiumFragment premiumFragment) {
        fragment = premiumFragment;
    } 

    @Override
    public final void run() 
    {
        fragment.refreshContent();
    }

    public final PremiumFragment fragment;
}
