/*
 * Click listener forwarding each click, with the captured PlanRowView, to the static
 * PremiumFragment.PlanRowView.onRowClick; PremiumActionClickListener also carries a LayoutGuard.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumSingleClickListener implements View.OnClickListener {
	public final PremiumFragment.PlanRowView planRow;

	public PremiumSingleClickListener(PremiumFragment.PlanRowView planRow) {
		this.planRow = planRow;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		PremiumFragment.PlanRowView.onRowClick(this.planRow, view);
	}
}
