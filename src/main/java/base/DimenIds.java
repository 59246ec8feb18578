package base;

import com.opera.max.global.R;

/**
 * The sizes of the web app shortcut dialog.
 */
public final class DimenIds {
    public static final int dialogIconSize = R.dimen.dialog_icon_size;

    private DimenIds() {
    }
}
