/*
 * Forwards each click to AddUltraLauncherShortcutCardBig.onCardClick, passing the card given at
 * construction and the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class AddUltraLauncherShortcutClickListener2 implements View.OnClickListener {

	public final AddUltraLauncherShortcutCardBig card;

	@Override
	public final void onClick(View view) {
		AddUltraLauncherShortcutCardBig.onCardClick(card, view);
	}

	public AddUltraLauncherShortcutClickListener2(AddUltraLauncherShortcutCardBig addUltraLauncherShortcutCardBig) {
		card = addUltraLauncherShortcutCardBig;
	}
}
