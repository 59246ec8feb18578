/*
 * Popup dismiss listener that passes each dismissal to BasePicker.DropdownPopup.clearState along
 * with the popup it was built with.
 */
package com.opera.max.ui.dashboard;

import android.widget.PopupWindow;

public final class DismissForwarder implements PopupWindow.OnDismissListener {
    public final BasePicker.DropdownPopup owner;

    public DismissForwarder(BasePicker.DropdownPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onDismiss() {
        BasePicker.DropdownPopup.clearState(owner);
    }
}
