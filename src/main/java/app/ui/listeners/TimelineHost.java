/*
 * Contract for a host that can attach a WebSubscription and supplies its timeline DataMode and its
 * Context.
 */
package app.ui.listeners;

import android.content.Context;

import com.opera.max.ui.dashboard.WebSubscription;
import com.opera.max.ui.v2.timeline.DataMode;

public interface TimelineHost {

    void attachView(WebSubscription subscription);

    DataMode getTimelineCategory();

    Context getContext();
}
