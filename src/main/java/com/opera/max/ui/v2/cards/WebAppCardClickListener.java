/*
 * Forwards each click to WebAppCard.openWebAppOf with the web app entry captured at construction
 * and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

import com.opera.max.webapps.WebAppManager;

public final class WebAppCardClickListener implements View.OnClickListener {

	public final WebAppManager.WebAppEntry entry;

	@Override
	public final void onClick(View view) {
		WebAppCard.openWebAppOf(entry, view);
	}

	public WebAppCardClickListener(WebAppManager.WebAppEntry webappentry) {
		entry = webappentry;
	}
}
