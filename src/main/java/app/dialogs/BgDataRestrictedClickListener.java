/*
 * Click listener bound to one DialogBgDataRestricted; it forwards that owner and the clicked view
 * to handleCloseClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;

public final class BgDataRestrictedClickListener implements View.OnClickListener {
    /**
     * Passed through unchanged on every click.
     */
    public final DialogBgDataRestricted owner;

    public BgDataRestrictedClickListener(DialogBgDataRestricted owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogBgDataRestricted.handleCloseClick(owner, view);
    }
}
