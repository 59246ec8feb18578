package resources;

import com.opera.max.global.R;

/**
 * Ids of the animations that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class AnimationResources {
    public static int exitEnter = R.anim.exit_enter;
    public static int exitExit = R.anim.exit_exit;
    public static int startEnter = R.anim.start_enter;
    public static int startExit = R.anim.start_exit;
}
