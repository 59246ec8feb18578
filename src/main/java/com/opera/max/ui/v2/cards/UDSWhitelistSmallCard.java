/*
 * A small card that shows how many apps may use background mobile data, refreshed from
 * AppPolicyManager while it is attached. The count comes from policy 2 and is rendered as a plural
 * string with the number in sky blue. Tapping the button opens a page in MainActivity when the
 * card is hosted there, and otherwise starts the background data intent. CARD_SPEC shows the card
 * only when the options are active, and it marks the cards it sets up as reached by tap.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.shared.utils.PluralStrings;
import com.opera.max.ui.v2.IntentLauncher;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppPolicyManager;
import com.opera.max.web.BoostNotificationManager;

public class UDSWhitelistSmallCard extends BaseCard implements Card {
	public static CardRegistry.Spec CARD_SPEC = new CardRegistry.BaseSpec(UDSWhitelistSmallCard.class) {
		@Override
		public CardRegistry.Type getType() {
			return CardRegistry.Type.UDSWhitelist;
		}

		@Override
		public int getPriority(Context context, CardRegistry.Options spec, CardRegistry.Extras extra) {
			// Returns 0 when the options are active, and -1 otherwise.
			return spec.isActive() ? 0 : -1;
		}

		@Override
		public void setup(View card, CardRegistry.Options reportSpec) {
			((UDSWhitelistSmallCard) card).allowedViaTap = true;
		}
	};

	private boolean allowedViaTap;
	/**
	 * Starting at -1, which no real count can equal, makes the first refreshCount always set the
	 * text.
	 */
	private int lastCount = -1;

	private final AppPolicyManager.Listener usageListener = new AppPolicyManager.Listener() {
		@Override
		public void onPoliciesChanged() {
			refreshCount();
		}
	};

	@Keep
	public UDSWhitelistSmallCard(Context context) {
		super(context);
	}

	private void refreshCount() {
		AppPolicyManager.Policy settings = AppPolicyManager.getInstance(getContext()).getPolicy(2);
		// A missing policy or a missing app list counts as zero apps.
		int count = settings != null && settings.apps != null ? settings.apps.size() : 0;
		// The text is rebuilt only when the count changes, so repeated policy events with the same
		// count do nothing.
		if (count != lastCount) {
			lastCount = count;

			CharSequence contentText = TextUtil.getQuantityText(getContext(), PluralStrings.Key.AppsAllowedToUseBackgroundMobileData, count,
					TextUtil.applyStyles(TextUtil.formatCount((long) count), new CharacterStyle[]{
							new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.sky_blue))}));
			messageView.setText(contentText);
		}
	}

	@Override
	public void onAttached() {
		AppPolicyManager.getInstance(getContext()).addListener(usageListener);

		// Refreshing right after adding the listener picks up policy changes made while the card
		// was detached.
		refreshCount();
	}

	@Override
	public void onDetached() {
		AppPolicyManager.getInstance(getContext()).removeListener(usageListener);
	}

	@Override
	public void onRecycled() {
	}

	@Override
	protected void init() {
		super.init();

		iconView.setImageResource(R.drawable.ic_background_data_white_24);
		setAccentColor(R.color.sky_blue);
		titleView.setText(R.string.SS_BACKGROUND_DATA_ALLOWED_HEADER);
		actionButton.setImageResource(R.drawable.ic_action_more_white_24);
		setPrimaryButtonOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// allowedViaTap, set by CARD_SPEC.setup, makes the last argument to showPage 12
				// instead of 1.
				Activity activity = IntentLauncher.findActivity(getContext());
				if (activity instanceof MainActivity) {
					((MainActivity) activity).showPage(10, true, null, allowedViaTap ? 12 : 1);
				} else {
					getContext().startActivity(BoostNotificationManager.createBackgroundDataIntent(getContext()));
				}
			}
		});
	}

	@Override
	public void bindHost(Object host) {
	}

	public TextView getTitleView() {
		return titleView;
	}
}
