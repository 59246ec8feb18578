/*
 * Holds one settings intent and, on each click, passes it with the clicked view to
 * AndroidPrivateDnsCard.onSettingsClicked.
 */
package com.opera.max.ui.v2.cards;

public final class AndroidPrivateDnsCardClickListener implements android.view.View.OnClickListener {
    public final android.content.Intent intent;

    public AndroidPrivateDnsCardClickListener(android.content.Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void onClick(android.view.View view) {
        AndroidPrivateDnsCard.onSettingsClicked(this.intent, view);
    }
}
