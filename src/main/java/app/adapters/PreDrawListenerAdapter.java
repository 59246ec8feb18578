/*
 * Pre-draw listener that defers to the static ld.f for its ld; the boolean it returns decides
 * whether the pending draw goes ahead (true) or is cancelled (false).
 */
package app.adapters;

import android.view.ViewTreeObserver;

import com.chartboost.sdk.impl.ld;

public final class PreDrawListenerAdapter implements ViewTreeObserver.OnPreDrawListener {

    public final ld target;

    public PreDrawListenerAdapter(final ld target) {
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        return ld.f(this.target);
    }
}
