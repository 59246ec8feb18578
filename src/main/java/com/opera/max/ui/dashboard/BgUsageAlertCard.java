/*
 * Provides a dashboard card for background usage alerts: it fixes the icon, accent tint and both
 * button labels once the layout is inflated. It then forwards each button click to an optional
 * listener as a primary or secondary action.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.cards.CardLayout;

public class BgUsageAlertCard extends CardLayout {
	private OnCardActionListener listener;
	public interface OnCardActionListener {
		public void onPrimaryAction();
		public void onSecondaryAction();
	}

	public BgUsageAlertCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void inflateLayout(Context context) {
		super.inflateLayout(context);
        icon.setImageResource(R.drawable.bg_usage_alert_icon);
		setIconTint(R.color.accent);
        secondaryButton.setText(R.string.bg_usage_alert_secondary);
        primaryButton.setText(R.string.bg_usage_alert_primary);
		secondaryButton.setOnClickListener(this::notifySecondary);
		primaryButton.setOnClickListener(this::notifyPrimary);
	}
	
	/**
	 * Passing null, or never calling this, means button clicks are ignored.
	 */
	public void setOnCardActionListener(OnCardActionListener l) {
		listener = l;
	}
	
	private void notifySecondary(View view) {
		if (listener != null) {
			listener.onSecondaryAction();
		}
	}
	private void notifyPrimary(View view) {
		if (listener != null) {
			listener.onPrimaryAction();
		}
	}
}
