package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.cards.CardStyles;

/**
 * Card shown above the block lists, with a help button and a "got it" button; clicks go to one
 * HeaderActionListener.
 */
public class BlockAppsListHeader extends BaseCard {

	public interface HeaderActionListener {
		public void onHelpClicked();
		public void onGotItClicked();
	}

	private HeaderActionListener listener;


	@SuppressLint("NewApi")
	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlockAppsListHeader(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		// The base card must set up its views first, because this method styles leftColorView,
		// helpButton and okButton.
		super.init(context);

		leftColorView.setBackground(CardStyles.createColoredBackground(getContext(), R.color.card_left_color_grey));

		helpButton.setText(R.string.v2_pref_help_header);
		okButton.setText(R.string.v2_ok_got_it);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until setOnHeaderActionListener has been called, or after it
				// is given null.
				if (listener != null) {
					listener.onHelpClicked();
				}
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onGotItClicked();
				}
			}
		});
	}

	/**
	 * Only one listener is kept; each call replaces the previous one.
	 */
	public void setOnHeaderActionListener(HeaderActionListener listener) {
		this.listener = listener;
	}
}
