package app.resources;

import com.opera.max.global.R;

/**
 * Ids of the colours that the code reads through this class, each field holding the id of the
 * resource it names.
 */
public abstract class Resources2 {
    public static int defaultQualityLevel = R.color.defaultQualityLevel;
}
