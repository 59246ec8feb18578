/*
 * Keeps a context and a connection state target from construction, and on every click passes both,
 * with the clicked view, to LocationDisconnectedCard.onConnect.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;
import com.opera.max.web.WebConnectionManager;

public final class LocationDisconnectedOptionsClickListener implements View.OnClickListener {
    public final Context context;
    public final WebConnectionManager.StateFlags target;

    public LocationDisconnectedOptionsClickListener(Context context, WebConnectionManager.StateFlags target) {
        this.context = context;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        LocationDisconnectedCard.onConnect(this.context, this.target, view);
    }
}
