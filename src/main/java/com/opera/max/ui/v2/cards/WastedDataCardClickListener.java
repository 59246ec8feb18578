/*
 * Stateless click handler; only the clicked view reaches WastedDataCard.triggerSavingsUpdate.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WastedDataCardClickListener implements View.OnClickListener {
	@Override
	public final void onClick(View view) {
		WastedDataCard.triggerSavingsUpdate(view);
	}
}
