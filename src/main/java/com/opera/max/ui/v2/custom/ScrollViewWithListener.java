/*
 * A ScrollView that reports each scroll change to at most one listener, as the difference from the
 * previous position rather than as absolute offsets.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewWithListener extends ScrollView {

	public ScrollViewWithListener(Context context) {
		super(context);
	}

	public ScrollViewWithListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private ScrollListener scrollListener;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (scrollListener != null) {
			// Deltas are signed: scrolling from top 100 to 140 reports yDiff 40, and scrolling
			// back reports -40.
			scrollListener.onScrolled(l - oldl, t - oldt);
		}
	}

	public void setScrollListener(ScrollListener listener) {
		// Replaces any earlier listener; null stops the reports.
		this.scrollListener = listener;
	}

	public interface ScrollListener {
		void onScrolled(int xDiff, int yDiff);
	}
}
