package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.StealthAppRiskDialog;

/**
 * Forwards the back button to onCloseClick on the dialog it was built for.
 */
public final class BackClickListener implements View.OnClickListener {
    public final StealthAppRiskDialog owner;

    public BackClickListener(StealthAppRiskDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        StealthAppRiskDialog.onCloseClick(owner, view);
    }
}
