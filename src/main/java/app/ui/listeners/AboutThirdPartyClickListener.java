/*
 * Click listener that passes the activity supplied at construction, along with the clicked view,
 * to AboutActivity.onThirdPartyClicked on every click.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.AboutActivity;

public final class AboutThirdPartyClickListener implements View.OnClickListener {
    public final AboutActivity activity;


    public AboutThirdPartyClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AboutActivity.onThirdPartyClicked(activity, view);
    }
}
