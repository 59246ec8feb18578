/*
 * Stateless click listener: each click's view goes straight to the static
 * AboutActivity.onFeedbackClicked, and no activity reference is held.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.AboutActivity;

public final class AboutFeedbackClickListener implements View.OnClickListener {
    public AboutFeedbackClickListener() {
    }

    @Override
    public final void onClick(View view) {
        AboutActivity.onFeedbackClicked(view);
    }
}
