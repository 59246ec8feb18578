/*
 * Reports a measured height equal to the sum of the rows it shows, rather than the viewport, by
 * measuring each adapter row itself after the normal ListView pass. expandable or maxElemCount
 * choose how many rows count. Scrolling is separate: by default drag moves are refused, so a
 * parent scroll view handles them.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list that is as tall as its first maxElemCount rows (all rows once expanded), so it can sit in
 * a scrolling page. Without setScrollEnabled(true) it doesn't scroll by itself.
 */
public class FixedElemCountListView extends ListView {
    /**
     * MAX_VALUE means no limit, so every row is measured until a smaller count is set.
     */
    private int maxElemCount = Integer.MAX_VALUE;
    private boolean expandable;
    private boolean scrollEnabled;

    public FixedElemCountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxElemCount(int count) {
        maxElemCount = count;
        requestLayout();
    }

    /** An expandable list shows every row, whatever maxElemCount says. */
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
        requestLayout();
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drag moves are refused, so the list never scrolls itself. Downs and ups still reach
        // ListView, so taps keep working.
        if (!scrollEnabled && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs the normal pass first so that the measured width is known for the rows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        // Example: 10 items and maxElemCount 3 give 3 rows; when expanded, all 10 count.
        int count = expandable ? adapter.getCount() : Math.min(adapter.getCount(), maxElemCount);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        for (int i = 0; i < count; ++i) {
            // With a null convertView each row is built fresh on every measure, so measuring costs
            // one row creation per counted item.
            View row = adapter.getView(i, null, this);
            row.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // Dividers sit only between rows: 3 rows add 2 divider heights.
            height += row.getMeasuredHeight() + (i > 0 ? getDividerHeight() : 0);
        }
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
