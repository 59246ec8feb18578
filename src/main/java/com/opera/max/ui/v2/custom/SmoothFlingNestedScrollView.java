package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

/**
 * The scroll view of the settings, launcher and wifi screens, which nest an app bar over it.
 */
public class SmoothFlingNestedScrollView extends NestedScrollView {
    public SmoothFlingNestedScrollView(Context context) {
        super(context);
    }

    public SmoothFlingNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmoothFlingNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
