/*
 * Click listener that captures, at construction, the values
 * LocationDisconnectedCard.onProtectWithoutDialog needs and passes them with the clicked view to
 * that static method on every click. The fields are final, so a listener holding stale values has
 * to be replaced rather than updated.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import app.dns.AppEntry;

public final class LocationDisconnectedClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final Context context;
    public final AppEntry info;
    public final boolean flag;
    public final com.opera.max.web.WebConnectionManager.StateFlags target;

    public LocationDisconnectedClickListener(boolean enabled, Context context, AppEntry info,
                                             boolean flag, com.opera.max.web.WebConnectionManager.StateFlags target) {
        this.enabled = enabled;
        this.context = context;
        this.info = info;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        LocationDisconnectedCard.onProtectWithoutDialog(enabled, context, info, flag, target, v);
    }
}
