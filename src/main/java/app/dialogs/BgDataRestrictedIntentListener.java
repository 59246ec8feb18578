/*
 * Click listener carrying an owner dialog and an Intent, both fixed at construction. It hands
 * them, with the view, to DialogBgDataRestricted.handleSettingsClick.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;

public final class BgDataRestrictedIntentListener implements View.OnClickListener {
    public final DialogBgDataRestricted owner;
    /**
     * Reassigning the caller's variable later does not change this reference.
     */
    public final Intent intent;

    public BgDataRestrictedIntentListener(DialogBgDataRestricted owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        DialogBgDataRestricted.handleSettingsClick(owner, intent, view);
    }
}
