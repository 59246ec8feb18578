/*
 * Stand-in for AndroidX Browser custom tabs (androidx.browser:browser), which no registry here
 * serves, under the names that the app's code calls. No browser is bound: the page opens as a
 * plain view intent, and the look set on the builders is not applied.
 */
package androidx.browser.customtabs;

import android.content.Context;

import java.util.List;

public final class CustomTabsClient {
    private CustomTabsClient() {
    }

    /** The first of the packages whose browser supports custom tabs: none does here. */
    public static String getPackageName(Context context, List<String> packages, boolean ignoreDefault) {
        return null;
    }
}
