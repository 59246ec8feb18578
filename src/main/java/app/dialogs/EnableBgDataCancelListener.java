/*
 * Click listener forwarding its DialogEnableBgData owner and the clicked view to the static
 * handleCancelClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogEnableBgData;

public final class EnableBgDataCancelListener implements View.OnClickListener {
    /**
     * Set once in the constructor.
     */
    public final DialogEnableBgData owner;

    public EnableBgDataCancelListener(DialogEnableBgData owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogEnableBgData.handleCancelClick(owner, view);
    }
}
