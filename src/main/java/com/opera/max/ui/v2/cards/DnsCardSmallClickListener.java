/*
 * Stateless click handler; only the clicked view reaches DnsCardSmall.dispatchCardClick, so one
 * instance can serve any view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsCardSmallClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		DnsCardSmall.dispatchCardClick(view);
	}
}
