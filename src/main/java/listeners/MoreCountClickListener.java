package listeners;

import android.view.View;

import com.opera.max.ui.lockscreen.LockscreenAdapter;

/**
 * A tap on the "more notifications" row counts as the lock screen's action click.
 */
public final class MoreCountClickListener implements View.OnClickListener {
    public final LockscreenAdapter adapter;

    public MoreCountClickListener(LockscreenAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        LockscreenAdapter.onActionClick(adapter, view);
    }
}
