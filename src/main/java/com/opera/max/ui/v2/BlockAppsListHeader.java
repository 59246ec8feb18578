/*
 * Builds the header card shown above the block-apps lists: a thin grey stripe along its left edge,
 * plus a help button and an acknowledge button inflated into the footer that the base card
 * provides. Both buttons forward their clicks to one optional listener. The views only exist after
 * initViews has run, and clicks made before a listener is set are ignored.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.BaseCard;

public class BlockAppsListHeader extends BaseCard {

	/**
	 * Callbacks for the two footer buttons. Each method is called once per click on its button.
	 */
	public interface HeaderActionListener {
		public void onHelpClicked();
		public void onGotItClicked();
	}

	/**
	 * May be null. It is read at click time, so a listener set after the views are built still
	 * receives later clicks.
	 */
	private HeaderActionListener listener;
	private View leftColorView;
	private TextView helpButton;
	private TextView okButton;


	@SuppressLint("NewApi")
	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlockAppsListHeader(Context context) {
		super(context);
	}

	@Override
	protected void initViews() {
		// The base card must set up its views first: the stripe goes left of its content and the
		// buttons into its footer.
		super.initViews();
		leftColorView = new View(getContext());
		// Index 0 puts the stripe before the card's existing children. Its width is 4 dp converted
		// to pixels and rounded; for example, density 2.625 gives 10.5, which rounds to 11 px.
		addView(leftColorView, 0, new LayoutParams(Math.round(4 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT));
		inflate(getContext(), R.layout.v2_block_apps_list_header, footerContainer);
		// These lookups search the whole card, so these ids must be unique within it, including in
		// the base card's own views.
		helpButton = (TextView) findViewById(R.id.v2_block_apps_help);
		okButton = (TextView) findViewById(R.id.v2_block_apps_ok);

		leftColorView.setBackgroundResource(R.color.card_left_color_grey);

		helpButton.setText(R.string.v2_pref_help_header);
		okButton.setText(R.string.v2_ok_got_it);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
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
	 * Replaces any earlier listener. Passing null turns off both button callbacks.
	 */
	public void setOnHeaderActionListener(HeaderActionListener listener) {
		this.listener = listener;
	}
}
