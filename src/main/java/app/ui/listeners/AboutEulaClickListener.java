/*
 * Click listener that hands each click, with the clicked view, to AboutActivity.onEulaClicked
 * together with the activity captured at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.AboutActivity;

public final class AboutEulaClickListener implements View.OnClickListener {
    public final AboutActivity activity;


    public AboutEulaClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AboutActivity.onEulaClicked(activity, view);
    }
}
