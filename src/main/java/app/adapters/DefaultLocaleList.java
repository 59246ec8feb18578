/*
 * Static pass-through returning the current default LocaleList.
 */
package app.adapters;

import android.os.LocaleList;

public abstract class DefaultLocaleList {

    public static LocaleList defaultLocales() {
        return LocaleList.getDefault();
    }
}
