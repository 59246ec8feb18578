/*
 * Touch listener that hands its ya, the view and the event to the static x1_2.a; a true result
 * tells the view the event was consumed here.
 */
package app.adapters;

import android.view.MotionEvent;
import android.view.View;

import com.chartboost.sdk.impl.x1_2;
import com.chartboost.sdk.impl.ya;

public final class ViewTouchListener implements View.OnTouchListener {

    public final ya listener;

    public ViewTouchListener(final ya listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        return x1_2.a(this.listener, view, event);
    }
}
