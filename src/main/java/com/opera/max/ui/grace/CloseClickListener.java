/*
 * Closes the folder screen by finishing the activity it was built with.
 */
package com.opera.max.ui.grace;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final UltraAppsFolderActivity activity;

    CloseClickListener(UltraAppsFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
