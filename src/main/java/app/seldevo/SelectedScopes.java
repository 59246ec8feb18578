/*
 * Tracks which plan ids are selected and which are pending. updateFrom rebuilds the pending set
 * from inactive plans that have subscriptions and are not yet selected, and commitPending moves
 * them into the selected set. Only the selected set is encoded, and a malformed string parses to
 * an empty selection.
 */
package app.seldevo;

import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SelectedScopes implements StringUtils.Encodable {
	private final Set<String> pending = new HashSet<>();
	private final Set<String> selected = new HashSet<>();

	private SelectedScopes(List<String> scopes) {
		selected.addAll(scopes);
	}

	static SelectedScopes parse(String data) {
		List<String> parts = StringUtils.split(data);
		if (!StringUtils.isNotEmpty(parts) || parts.size() != 2) {
			return new SelectedScopes(new ArrayList<>());
		}
		List<String> scopes = StringUtils.split(parts.get(1));
		return new SelectedScopes(scopes);
	}

	@Override
	public String encode() {
		final int VERSION = 1;
		return StringUtils.pack(VERSION, StringUtils.joinStrings(new ArrayList<>(selected)));
	}

	Set<String> getPending() {
		return pending;
	}

	boolean commitPending() {
		if (!pending.isEmpty()) {
			boolean changed = selected.addAll(pending);
			pending.clear();
			// True only when at least one pending id was not already selected.
			return changed;
		}
		return false;
	}

	void updateFrom(VpnPlans plans) {
		pending.clear();
		for (SeldeVo plan : plans.getPlans()) {
			if (!plan.active && plan.hasSubscriptions()
					&& !selected.contains(plan.planId)) {
				pending.add(plan.planId);
			}
		}
	}
}
