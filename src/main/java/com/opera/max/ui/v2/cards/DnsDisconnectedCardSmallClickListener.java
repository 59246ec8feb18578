/*
 * Stateless click handler; DnsDisconnectedCardSmall.dispatchCardClick receives only the clicked
 * view, never a card reference.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsDisconnectedCardSmallClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		DnsDisconnectedCardSmall.dispatchCardClick(view);
	}
}
