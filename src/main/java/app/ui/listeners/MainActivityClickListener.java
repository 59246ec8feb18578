/*
 * A View.OnClickListener that forwards every click, with the clicked view, to
 * MainActivity.handleClick on the activity captured at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.handleClick(activity, view);
    }
}
