package res;

import com.opera.max.global.R;

/**
 * Ids of the drawables that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class IconRes {
    public static int plan_dialog_icon = R.drawable.plan_dialog_icon;
}
