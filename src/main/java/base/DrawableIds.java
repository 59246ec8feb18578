package base;

import com.opera.max.global.R;

/**
 * The art of the web app shortcut dialog.
 */
public final class DrawableIds {
    public static final int dialogIcon = R.drawable.web_apps_icon;

    private DrawableIds() {
    }
}
