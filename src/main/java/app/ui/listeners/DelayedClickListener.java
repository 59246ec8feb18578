/*
 * Thin subclass that adds no behavior. Both constructors pass the wrapped listener, and optionally
 * a waiting period, straight to ActivityUtils.DebouncedClickListener.
 */
package app.ui.listeners;

import android.view.View;

import app.ui.ActivityUtils;

public class DelayedClickListener extends ActivityUtils.DebouncedClickListener {

    public DelayedClickListener(View.OnClickListener listener) {
        super(listener);
    }

    public DelayedClickListener(View.OnClickListener listener, long waitingPeriod) {
        super(listener, waitingPeriod);
    }
    
}
