/*
 * Click listener that forwards each click, with the clicked view, to
 * SunsetActivity.handleCloseClick for the activity it was built with.
 */
package ui.sunset;

import android.view.View;

import com.opera.max.ui.SunsetActivity;

public final class SunsetActivityClickListener implements View.OnClickListener {
    public final SunsetActivity activity;

    public SunsetActivityClickListener(SunsetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SunsetActivity.handleCloseClick(activity, view);
    }
}
