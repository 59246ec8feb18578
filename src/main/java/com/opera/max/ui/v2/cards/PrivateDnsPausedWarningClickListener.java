package com.opera.max.ui.v2.cards;

import android.content.Intent;
import android.view.View;

/**
 * The intent is built beforehand; every click passes that same intent to onSettingsClicked.
 */
public final class PrivateDnsPausedWarningClickListener implements View.OnClickListener {
    public final Intent intent;

    public PrivateDnsPausedWarningClickListener(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        PrivateDnsPausedWarningCard.onSettingsClicked(this.intent, view);
    }
}
