/*
 * A header row that, after every layout pass, checks whether the date text would run into the
 * horizontally centred page indicator. On a collision it hides the next arrow and pins the
 * indicator to the end edge; once there is room again it shows the arrow and recentres the
 * indicator. The three children are looked up in onFinishInflate, so the inflated layout must
 * contain all three ids before onLayout runs.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CirclePageTabIndicator;

public class SummaryCardDateRangeLayout extends RelativeLayout {

	private CirclePageTabIndicator viewsIndicator;
	private TextView dateText;
	private ImageView nextArrow;

	public SummaryCardDateRangeLayout(Context context) {
		super(context);

	}

	public SummaryCardDateRangeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public SummaryCardDateRangeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@TargetApi(21)
	public SummaryCardDateRangeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		dateText = (TextView) findViewById(R.id.v2_card_summary_date);
		viewsIndicator = (CirclePageTabIndicator) findViewById(R.id.v2_card_summary_views_indicator);
		nextArrow = (ImageView) findViewById(R.id.v2_card_summary_arrow_next);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		LayoutParams v = (LayoutParams) this.viewsIndicator.getLayoutParams();
		LayoutParams d = (LayoutParams) this.dateText.getLayoutParams();

		int viewsWidth = this.viewsIndicator.getWidth() + v.leftMargin + v.rightMargin;
		Rect bounds = new Rect();
		// Measures the pixel width of the text itself, independent of how wide the TextView was
		// laid out.
		dateText.getPaint().getTextBounds(dateText.getText().toString(), 0, dateText.getText().length(), bounds);
		int dateWidth = bounds.width() + dateText.getPaddingLeft() + dateText.getPaddingRight() + d.leftMargin;
		dateWidth += d.rightMargin;

		// The date is taken to start at the left and the indicator to sit centred, so they meet
		// when the date plus half the indicator passes half the content width; with content 400,
		// date 180 and indicator 60, 180 + 30 = 210 exceeds 200.
		boolean collision = ((dateWidth + viewsWidth / 2) > (getWidth() - getPaddingLeft() - getPaddingRight()) / 2);

		// The arrow's visibility records which arrangement is current: visible means the indicator
		// is centred.
		boolean hidden = this.nextArrow.getVisibility() != View.VISIBLE;
		// Rules change only when the arrangement must switch, so the requestLayout below causes
		// one more pass that finds nothing to do unless the widths changed.
		if (!hidden && collision) {
			this.nextArrow.setVisibility(View.GONE);
			v.removeRule(RelativeLayout.CENTER_HORIZONTAL);
			v.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
			// Both the relative and the absolute end rules are set here and both are removed
			// below, so neither lingers after recentring.
			v.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			this.viewsIndicator.setLayoutParams(v);
			this.viewsIndicator.requestLayout();
		} else if (hidden && !collision) {
			this.nextArrow.setVisibility(View.VISIBLE);
			v.removeRule(RelativeLayout.ALIGN_PARENT_END);
			v.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			v.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			this.viewsIndicator.setLayoutParams(v);
			this.viewsIndicator.requestLayout();
		}
	}
}
