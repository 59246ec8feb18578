package app.adapters;

import android.view.View;

import com.chartboost.sdk.impl.e6_2;

public final class ClickListenerWrapper implements View.OnClickListener {
    public final e6_2 listener;

    public ClickListenerWrapper(e6_2 clickListener) {
        this.listener = clickListener;
    }

    @Override
    public final void onClick(View view) {
        e6_2.a(this.listener, view);
    }
}
