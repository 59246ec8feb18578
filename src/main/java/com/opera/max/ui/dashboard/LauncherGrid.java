package com.opera.max.ui.dashboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A grid of app icons. Expanded, it is as tall as all its rows, so it can sit in a scrolling page.
 */
public class LauncherGrid extends GridView {
    private boolean expanded;

    public LauncherGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        requestLayout();
    }

    /** No app to show: no adapter, or an empty one. */
    public boolean isEmpty() {
        return getAdapter() == null || getAdapter().isEmpty();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
