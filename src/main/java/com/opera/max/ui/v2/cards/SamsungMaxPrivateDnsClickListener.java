/*
 * Stateless click listener whose only action is calling launchBoostFromView with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class SamsungMaxPrivateDnsClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        SamsungMaxPrivateDnsCardWrapper.launchBoostFromView(view);
    }
}
