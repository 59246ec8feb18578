/*
 * From plans with positive priority, picks the lowest- and highest-ranked Android-scope plan and a
 * discount and badge shared by all of them. update resets and recomputes everything, and the
 * getters return its last result.
 */
package app.seldevo;

import java.util.ArrayList;
import java.util.List;

class PlanSelection {
	static class RankedPlan {
		final SeldeVo plan;
		final int priority;

		RankedPlan(SeldeVo plan, int priority) {
			this.plan = plan;
			this.priority = priority;
		}
	}

	private final List<RankedPlan> candidates = new ArrayList<>();
	private RankedPlan priciest;
	private RankedPlan cheapest;
	private SeldeVo.Badge commonBadge;
	private DiscountInfo commonDiscount;

	private void reset() {
		candidates.clear();
		priciest = cheapest = null;
		commonDiscount = null;
		commonBadge = null;
	}

	SeldeVo.Badge getCommonBadge() {
		return commonBadge;
	}

	DiscountInfo getCommonDiscount() {
		return commonDiscount;
	}

	RankedPlan findMatching(SeldeVo matchPlan) {
		for (RankedPlan rankedPlan : candidates) {
			SeldeVo plan = rankedPlan.plan;
			if (plan.matches(matchPlan)) {
				return rankedPlan;
			}
		}
		return null;
	}

	RankedPlan getPriciest() {
		return priciest;
	}

	RankedPlan getCheapest() {
		return cheapest;
	}

	/**
	 * The same Android plan sets both ends first, so this is true exactly when update saw at least
	 * one Android plan.
	 */
	boolean hasRange() {
		return cheapest != null && priciest != null;
	}

	/**
	 * Plans with priority zero or below are dropped, and non-Android plans can only be found
	 * through findMatching. Example: Android priorities 3, 1, 5 give cheapest 1 and priciest 5. On
	 * a tie, the first plan seen stays.
	 */
	void update(List<RankedPlan> candidates) {
		reset();
		boolean discountSame = true;
		boolean badgeSame = true;
		for (RankedPlan ranked : candidates) {
			if (ranked.priority <= 0) {
				continue;
			}

			this.candidates.add(ranked);
			SeldeVo plan = ranked.plan;
			if (!plan.androidScope) {
				continue;
			}

			if (cheapest == null || ranked.priority < cheapest.priority) {
				cheapest = ranked;
			}
			if (priciest == null || ranked.priority > priciest.priority) {
				priciest = ranked;
			}

			// A discount or badge is only kept when all Android plans share it
			DiscountInfo discount = plan.getDiscount();
			// Plans without a discount leave the common one untouched. After a mismatch,
			// discountSame stops later plans from setting it again.
			if (discount != null && discountSame) {
				if (commonDiscount == null) {
					commonDiscount = discount;
				} else if (!DiscountInfo.isSame(commonDiscount, discount)) {
					commonDiscount = null;
					discountSame = false;
				}
			}

			SeldeVo.Badge badge = plan.buildBadge();
			if (badge != null && badgeSame) {
				if (commonBadge == null) {
					commonBadge = badge;
				} else if (!commonBadge.matches(badge)) {
					commonBadge = null;
					badgeSame = false;
				}
			}
		}
	}
}
