/*
 * Click listener that captures connection state flags, a timed flag, a context and an app entry at
 * construction. On each click it passes all four, plus the clicked view, to
 * LocationDisconnectedCard.onProtectClicked, so the card needs no reference to this listener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import app.dns.AppEntry;
import com.opera.max.web.WebConnectionManager;

public final class LocationDisconnectedCardClickListener implements View.OnClickListener {
    public final WebConnectionManager.StateFlags flags;
    public final boolean timed;
    public final Context context;
    public final AppEntry entry;

    public LocationDisconnectedCardClickListener(WebConnectionManager.StateFlags flags, boolean timed, Context context, AppEntry entry) {
        this.flags = flags;
        this.timed = timed;
        this.context = context;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        LocationDisconnectedCard.onProtectClicked(flags, timed, context, entry, v);
    }
}
