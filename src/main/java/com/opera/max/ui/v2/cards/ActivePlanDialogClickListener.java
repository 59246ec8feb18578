package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.DialogInterface;

import app.seldevo.PaymentsManager;

/**
 * Dialog button handler that passes its stored context, key and plan product, plus the dialog and
 * button index, to ActivePlanCard.openUrlAndDismissFor.
 */
public final class ActivePlanDialogClickListener implements DialogInterface.OnClickListener {
	public final Context context;
	public final String key;
	public final PaymentsManager.PaymentProduct listener;

	public ActivePlanDialogClickListener(Context context, String key, PaymentsManager.PaymentProduct listener) {
		this.context = context;
		this.key = key;
		this.listener = listener;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		ActivePlanCard.openUrlAndDismissFor(context, key, listener, dialog, which);
	}
}
