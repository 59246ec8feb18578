/*
 * A ticket-shaped view that inflates its children into itself and shows a pass icon, name,
 * description and one of duration, price or count-down timer. bindPass fills all of them from an
 * AppPass, choosing what to show from the pass state PassManager reports. setPriceVisible stores a
 * visibility that each later bindPass reuses for the price and the timer. setShowDescription, also
 * driven by an XML attribute, toggles the description and shifts the price row's top margin.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.AppResources;
import com.opera.max.global.R;
import com.opera.max.pass.AppPass;
import com.opera.max.pass.PassIconFactory;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassStates;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.util.DurationFormatter;
import app.ui.StringUtils;

public class AppPassTicketWidget extends LinearLayout {

	private ImageView iconView;
	private TextView nameView;
	private TextView descriptionView;
	private TextView durationView;
	private TextView priceView;
	private LinearLayout priceLayout;
	private PassCountDownView countDownView;

	/**
	 * Starts true, so only a change to false (and back) touches the views; until then the inflated
	 * layout's own description visibility and price margin stand.
	 */
	private boolean showDescription = true;
	/**
	 * Set to INVISIBLE rather than GONE when hidden, keeping the space; bindPass applies it to the
	 * price or the timer, so hiding the price also hides the timer at the next bind.
	 */
	private int priceVisibility = View.VISIBLE;

	public AppPassTicketWidget(Context context) {
		super(context);
		initViews(context, null);
	}

	public AppPassTicketWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	public AppPassTicketWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context, attrs);
	}

	private void initViews(Context context, AttributeSet attrs) {
		// With attachToRoot true the returned root is this widget, so the layout's children become
		// its direct children.
		View rootView = LayoutInflater.from(context).inflate(R.layout.v2_pass_ticket_widget, this, true);
		priceLayout = (LinearLayout) rootView.findViewById(R.id.v2_price_layout);
		iconView = (ImageView) rootView.findViewById(R.id.v2_pass_icon);
		nameView = (TextView) rootView.findViewById(R.id.v2_pass_name);
		descriptionView = (TextView) rootView.findViewById(R.id.v2_pass_description);
		durationView = (TextView) rootView.findViewById(R.id.v2_pass_duration);
		priceView = (TextView) rootView.findViewById(R.id.v2_pass_price);
		countDownView = (PassCountDownView) rootView.findViewById(R.id.v2_pass_count_down);

		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.v2_app_pass);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, AppResources.styleable.AppPassTicketWidget);
			try {
				// Index 0 is the styleable's first attribute; the current field value is the
				// default, so an absent attribute changes nothing.
				setShowDescription(a.getBoolean(0, showDescription));
			} finally {
				a.recycle();
			}
		}
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public void setIcon(Drawable drawable) {
		iconView.setImageDrawable(drawable);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setDescription(String description) {
		descriptionView.setText(description);
	}

	public void setDuration(String duration) {
		durationView.setText(duration);
	}

	public void setPrice(String price) {
		priceView.setText(price);
	}

	public void setPriceVisible(boolean visible) {
		priceVisibility = visible ? VISIBLE : INVISIBLE;
		priceView.setVisibility(priceVisibility);
	}

	public void setShowDescription(boolean show) {
		if (show != showDescription) {
			showDescription = show;
			descriptionView.setVisibility(show ? VISIBLE : GONE);
			Resources res = getResources();

			LayoutParams priceLP = (LayoutParams) priceLayout.getLayoutParams();
			int priceTopMargin = (int) (show
					? res.getDimension(R.dimen.v2_margin_ticket_widget_details_top)
					: res.getDimension(R.dimen.v2_margin_ticket_widget_details_top_description_disabled));

			priceLP.setMargins(priceLP.leftMargin,
					priceTopMargin,
					priceLP.rightMargin,
					priceLP.bottomMargin);
			priceLayout.setLayoutParams(priceLP);
		}
	}

	public void bindPass(AppPass pass, boolean largeIcon) {
		Context context = getContext();
		PassManager passManager = PassManager.get(context);

		PassStates.PassState passState = PassStates.getState(passManager, pass);
		// A pass with no state counts as available.
		boolean passUnavailable = passState != null && passState.isUnavailable();

		setName(pass.name);
		setDescription(pass.description);
		setIcon(pass.loadIcon(context,
				(largeIcon ? PassIconFactory.IconSize.LARGE_DOUBLE_WIDTH : PassIconFactory.IconSize.LARGE),
				PassIconFactory.IconState.VALID, true, passUnavailable));

		if (pass.isTimed()) {
			DurationFormatter durationFormatter = DurationFormatter.get(pass.duration);
			setDuration(durationFormatter.format(context));
		} else {
			// Untimed passes get empty text so that a duration from a previous binding does not
			// remain.
			setDuration("");
		}

		// Without a state, only the duration shows.
		if (passState == null) {
			durationView.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.GONE);
			countDownView.setVisibility(View.GONE);
		} else {
			if (passState.isActive()) {
				// Show the timer
				durationView.setVisibility(View.GONE);
				priceView.setVisibility(View.GONE);
				countDownView.setVisibility(priceVisibility);
			} else {
				// Show the price if available
				durationView.setVisibility(View.VISIBLE);
				priceView.setVisibility(priceVisibility);
				countDownView.setVisibility(View.GONE);
				if (passState.isUnavailable()) {
					CharSequence priceText;
					// An unavailable pass shows its own price text if it has any, otherwise a
					// fixed unavailable label; e.g. an empty priceInfo.text gives the label.
					if (!StringUtils.isEmpty(pass.priceInfo.text)) {
						priceText = pass.priceInfo.text;
					} else {
						priceText = context.getText(R.string.v2_app_pass_unavailable_activation_button);
					}
					priceView.setText(priceText);
				} else {
					priceView.setText(passManager.getPriceText(pass));
				}
				// The price stays visible but is disabled while the pass is busy or unavailable.
				priceView.setEnabled(!passState.isBusy() && !passState.isUnavailable());
			}
		}

		// The timer is set up only from the installed copy of the pass, looked up by id; if that
		// copy is missing, the timer is neither set up nor reset.
		if (ActivityTransitions.shouldShowCountDown(countDownView)) {
			AppPass installedPass = passManager.getInstalledPasses().getPassMap().get(pass.id);
			if (installedPass != null) {
				countDownView.setupCountDown(installedPass);
			}
		} else {
			countDownView.reset();
		}
	}

	public boolean isCountingDown() {
		return countDownView.isRunning();
	}

	public void resetCountDown() {
		countDownView.reset();
	}
}
