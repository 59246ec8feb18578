/*
 * List item click listener that forwards each click, with the adapter view, row view, position and
 * id unchanged, to BasePicker.DropdownPopup.onItemClick together with its stored popup.
 */
package com.opera.max.ui.dashboard;

import android.view.View;
import android.widget.AdapterView;

public final class ItemClickForwarder implements AdapterView.OnItemClickListener {
    public final BasePicker.DropdownPopup owner;

    public ItemClickForwarder(BasePicker.DropdownPopup owner) {
        this.owner = owner;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void onItemClick(AdapterView adapterView, View view,
        int i, long l) {
        BasePicker.DropdownPopup.onItemClick(owner, adapterView, view, i, l);
    }
}
