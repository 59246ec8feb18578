/*
 * Stateless click handler passing only the clicked view to
 * LocationUnprotectedAppsCard.handleCardClick, so one instance can serve many views.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class LocationUnprotectedAppsClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		LocationUnprotectedAppsCard.handleCardClick(view);
	}
}
