package base;

import com.opera.max.global.R;

/**
 * The colours of the web app shortcut dialog.
 */
public final class ColorIds {
    public static final int dialogIconTint = R.color.accent;
    public static final int highlightColor = R.color.HIGHLIGHT_COLOR;

    private ColorIds() {
    }
}
