/*
 * Maps the names that the launcher code reads to string resource ids. Several field names differ
 * from their resource names, so renaming a resource means updating only the matching field here.
 */
package base;

import com.opera.max.global.R;

/**
 * The strings of the web app launcher and its shortcut dialog.
 */
public final class StringIds {
    public static final int webAppsLabel = R.string.V2_WEB_APPS;
    public static final int ultraLauncherShortcutName = R.string.launcherTitle;
    public static final int shortcutDialogTitle = R.string.addShortcutButton;
    public static final int shortcutDialogMessage = R.string.ultra_app;
    public static final int dialogNegativeButton = R.string.v2_cancel;
    public static final int dialogPositiveButton = R.string.button_ok;
    public static final int locationRationale = R.string.locationNeededMessage;

    private StringIds() {
    }
}
