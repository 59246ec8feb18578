/*
 * Handles a tap on a folder grid cell by reading the tapped AppInfo from the adapter and passing
 * it to the activity's static launchApp.
 */
package com.opera.max.ui.grace;

import android.view.View;
import android.widget.AdapterView;

import com.opera.max.web.AppManager;

class AppItemClickListener implements AdapterView.OnItemClickListener {
    final UltraAppsFolderActivity activity;

    AppItemClickListener(UltraAppsFolderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast holds because AppsAdapter.getItem returns an AppManager.AppInfo.
        AppManager.AppInfo appInfo = (AppManager.AppInfo) parent.getItemAtPosition(position);
        UltraAppsFolderActivity.launchApp(view.getContext(), appInfo);
    }
}
