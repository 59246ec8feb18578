/*
 * Forwards a click on an app row to the adapter's onAppInfoClicked with the app captured at bind
 * time, and that call ends in the card's onAppClicked.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.web.AppManager;

public final class AppToggleClickListener implements View.OnClickListener {

	public final AppListCard.AppAdapter adapter;
	public final AppManager.AppInfo info;

	@Override
	public final void onClick(View view) {
		AppListCard.AppAdapter.onAppInfoClicked(adapter, info, view);
	}

	public AppToggleClickListener(AppListCard.AppAdapter appadapter, AppManager.AppInfo appinfo) {
		adapter = appadapter;
		info = appinfo;
	}
}
