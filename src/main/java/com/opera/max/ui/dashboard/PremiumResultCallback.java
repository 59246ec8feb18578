/*
 * Turns a generic value notification into PremiumFragment.onLoginResult for the captured fragment
 * and login flow; the value is cast to Boolean, so any other type throws ClassCastException.
 */
package com.opera.max.ui.dashboard;

public final class PremiumResultCallback implements com.opera.max.util.ValueListener {
    public final PremiumFragment fragment;
    public final PremiumFlows.LoginFlow option;

    public PremiumResultCallback(PremiumFragment fragment, PremiumFlows.LoginFlow option) {
        this.fragment = fragment;
        this.option = option;
    }

    @Override
    public final void onValue(Object value) {
        PremiumFragment.onLoginResult(fragment, option, (Boolean) value);
    }
}
