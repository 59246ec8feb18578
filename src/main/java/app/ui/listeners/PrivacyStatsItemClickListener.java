/*
 * List item click listener that passes all four callback arguments (parent, view, position and id)
 * unchanged to PrivacyStatsActivity.forwardItemClick, together with the activity held since
 * construction.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.opera.max.ui.dashboard.PrivacyStatsActivity;

public final class PrivacyStatsItemClickListener implements AdapterView.OnItemClickListener {
    public final PrivacyStatsActivity activity;

    public PrivacyStatsItemClickListener(PrivacyStatsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        PrivacyStatsActivity.forwardItemClick(activity, parent, view, position, id);
    }
}
