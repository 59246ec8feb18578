package resources;

import com.opera.max.global.R;

/**
 * Ids of the styles that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class StyleRes {
    public static int textAppearance = R.style.textAppearance;
}
