/*
 * Brightens its image while the view is pressed by applying a lighting colour filter, and removes
 * the filter when the press ends.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.LightingColorFilter;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class HighlightImageView extends AppCompatImageView {
    /**
     * Leaves each colour channel as it is and adds 0x33 to it, so a channel of 0x80 becomes 0xB3;
     * results above 0xFF are capped.
     */
    private final LightingColorFilter highlightFilter = new LightingColorFilter(0xFFFFFF, 0x333333);

    public HighlightImageView(Context context) {
        this(context, null);
    }

    public HighlightImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);

        setColorFilter(pressed ? highlightFilter : null);
    }

}
