package base;

import com.opera.max.global.R;

/**
 * The launcher icons of the app's home screen shortcuts.
 */
public final class IconIds {
    public static final int ultraLauncherIcon = R.drawable.ultra_launcher_icon;

    private IconIds() {
    }
}
