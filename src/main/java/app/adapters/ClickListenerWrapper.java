/*
 * Wraps another View.OnClickListener and passes every click, with the clicked View, straight
 * through to it, adding nothing and filtering nothing.
 */
package app.adapters;

import android.view.View;

public final class ClickListenerWrapper implements View.OnClickListener {
    public final View.OnClickListener listener;

    public ClickListenerWrapper(View.OnClickListener clickListener) {
        this.listener = clickListener;
    }

    @Override
    public final void onClick(View view) {
        this.listener.onClick(view);
    }
}
