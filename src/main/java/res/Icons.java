package res;

import com.opera.max.global.R;

/**
 * Ids of the drawables that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Icons {
    public static int ultraLauncherIcon = R.drawable.ultra_launcher_icon;
}
