/*
 * Click listener that passes its owning DialogBgDataRestricted and the clicked view to the static
 * handleCancelClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;

public final class BgDataRestrictedCancelListener implements View.OnClickListener {
    /**
     * Fixed at construction; the listener holds no other state.
     */
    public final DialogBgDataRestricted owner;

    public BgDataRestrictedCancelListener(DialogBgDataRestricted owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogBgDataRestricted.handleCancelClick(owner, view);
    }
}
