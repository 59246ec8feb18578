/*
 * Wraps BaseViewPager touch handling so that an IllegalArgumentException from the base pager is
 * caught and the event is reported as not handled. Interception is skipped entirely while
 * isSwipeLocked returns true.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.opera.max.util.Logger;

public class SafeViewPager extends BaseViewPager {

    public SafeViewPager(Context context) {
        super(context);
    }

    public SafeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // While swipes are locked the pager never intercepts, so child views keep receiving the
        // gesture.
        if (isSwipeLocked()) {
            return false;
        }

        // IllegalArgumentException thrown by the base pager is logged and the event is not intercepted
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Logger.log("SafeViewPager", e);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Unlike interception, this failure is only printed, then the event is reported as
            // unhandled.
            e.printStackTrace();
        }

        return false;
    }

}
