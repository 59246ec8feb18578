/*
 * Click listener carrying an owner and an Intent chosen at construction. It passes both, plus the
 * view, to DialogEnableBgData.handleSettingsClick.
 */
package app.dialogs;

import android.content.Intent;
import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogEnableBgData;

public final class EnableBgDataIntentListener implements View.OnClickListener {
    public final DialogEnableBgData owner;
    public final Intent intent;

    public EnableBgDataIntentListener(DialogEnableBgData owner, Intent intent) {
        this.owner = owner;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        DialogEnableBgData.handleSettingsClick(owner, intent, view);
    }
}
