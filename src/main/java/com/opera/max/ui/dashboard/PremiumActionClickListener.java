/*
 * Click listener that passes the captured PlanRowView and LayoutGuard, together with the clicked
 * view, to the static PremiumFragment.PlanRowView.onActionClick on every click.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class PremiumActionClickListener implements View.OnClickListener {
	public final PremiumFragment.PlanRowView planRow;
	public final PremiumFragment.LayoutGuard layoutGuard;

	public PremiumActionClickListener(PremiumFragment.PlanRowView planRow, PremiumFragment.LayoutGuard layoutGuard) {
		this.planRow = planRow;
		this.layoutGuard = layoutGuard;
	}

	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		PremiumFragment.PlanRowView.onActionClick(this.planRow, this.layoutGuard, view);
	}
}
