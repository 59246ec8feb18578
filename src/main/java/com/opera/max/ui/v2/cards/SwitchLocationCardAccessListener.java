/*
 * Turns each ConfigLoader configuration change into SwitchLocationCard.refreshFromHost for the
 * card held since construction; no configuration data is forwarded.
 */
package com.opera.max.ui.v2.cards;

import rules.ConfigLoader;

public final class SwitchLocationCardAccessListener implements ConfigLoader.ConfigListener {
	public final SwitchLocationCard card;

	public SwitchLocationCardAccessListener(SwitchLocationCard card) {
		this.card = card;
	}

	@Override
	public final void onConfigChanged() {
		SwitchLocationCard.refreshFromHost(card);
	}
}
