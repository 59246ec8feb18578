/*
 * Click listener that forwards each clicked view to CamouflagedIPCard.onCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class CamouflagedIpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        CamouflagedIPCard.onCardClick(view);
    }
}
