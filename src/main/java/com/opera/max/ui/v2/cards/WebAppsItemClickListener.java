/*
 * Stateless item click listener that passes all four arguments unchanged to the static
 * WebAppsCard.onAppItemClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;
import android.widget.AdapterView;

public final class WebAppsItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        WebAppsCard.onAppItemClick(adapterView, view, position, id);
    }
}
