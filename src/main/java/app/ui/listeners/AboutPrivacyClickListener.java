/*
 * Click listener that passes the activity it was built with, plus the clicked view, to
 * AboutActivity.onPrivacyClicked on every click.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.AboutActivity;

public final class AboutPrivacyClickListener implements View.OnClickListener {
    public final AboutActivity activity;

    public AboutPrivacyClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AboutActivity.onPrivacyClicked(activity, view);
    }
}
