/*
 * Click listener that binds an activity and a URL at construction and passes both, with the
 * clicked view, to ForceUpdateActivity.onUpdateClick.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.ForceUpdateActivity;

public final class ForceUpdateClickListener implements View.OnClickListener {
    public final ForceUpdateActivity activity;
    /**
     * The same URL is sent on every click; to change it, build a new listener.
     */
    public final String url;

    public ForceUpdateClickListener(ForceUpdateActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        ForceUpdateActivity.onUpdateClick(activity, url, view);
    }
}
