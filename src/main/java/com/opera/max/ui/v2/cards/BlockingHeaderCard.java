/*
 * Routes taps on the inflated overlay child to one externally set listener and reports the card
 * itself as the clicked view. The overridden setOnClickListener only stores the listener instead
 * of registering it on the frame, so clicks reach it only through the overlay.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.global.R;

public class BlockingHeaderCard extends FrameLayout implements View.OnClickListener {

	private OnClickListener clickListener;
	private View overlay;

	public BlockingHeaderCard(Context context) {
		super(context);
	}

	public BlockingHeaderCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlockingHeaderCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		clickListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The inflated layout must contain a child with id v2_overlay, or the next call fails on a
		// null view.
		overlay = findViewById(R.id.v2_overlay);
		overlay.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (clickListener != null) {
			clickListener.onClick(this);
		}
	}
}
