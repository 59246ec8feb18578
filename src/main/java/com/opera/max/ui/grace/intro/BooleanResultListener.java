/*
 * Adapts a BooleanCallback to IntroductionActivity.Callbacks: onResult casts the result to
 * Boolean, so any other type fails, and passes it with the stored owner to onBooleanResult.
 */
package com.opera.max.ui.grace.intro;

import com.opera.max.util.BooleanCallback;

public final class BooleanResultListener implements BooleanCallback {
    public final IntroductionActivity.Callbacks owner;
    public BooleanResultListener(IntroductionActivity.Callbacks owner) { this.owner = owner; }

    @Override
    public final void onResult(Object result) {
        IntroductionActivity.Callbacks.onBooleanResult(owner, (Boolean) result);
    }
}
