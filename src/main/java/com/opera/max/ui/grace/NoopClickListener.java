/*
 * Click handler with an empty body; being set as a listener still makes its view take the click.
 */
package com.opera.max.ui.grace;

import android.view.View;

class NoopClickListener implements View.OnClickListener {
    final UltraAppsFolderActivity activity;

    NoopClickListener(UltraAppsFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
    }
}
