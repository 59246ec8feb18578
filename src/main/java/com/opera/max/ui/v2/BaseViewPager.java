/*
 * Stops the pager from claiming touches while swiping is off. Both touch hooks return false before
 * the ViewPager code runs, so no drag starts, while child views still get their own touches.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping between pages can be switched off; the pages then change only when the
 * screen sets them.
 */
public class BaseViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * This is the inverse of the flag set by setSwipeEnabled.
     */
    public boolean isSwipeLocked() {
        return !swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the gesture with the child views instead of letting the pager take
        // it for a drag.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}
