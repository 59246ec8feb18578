/*
 * Stand-in for AndroidX Browser custom tabs (androidx.browser:browser), which no registry here
 * serves, under the names that the app's code calls. No browser is bound: the page opens as a
 * plain view intent, and the look set on the builders is not applied.
 */
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    /** Sets the look of the tab: colours, title, share state, animations; a() builds it. */
    public static final class Builder {
        public Builder setDefaultColorSchemeParams(CustomTabColorSchemeParams params) { return this; }
        public Builder b(int value) { return this; }
        public Builder i(int value) { return this; }
        public Builder j(boolean value) { return this; }
        public Builder l(boolean value) { return this; }
        public Builder k(Context context, int enterAnim, int exitAnim) { return this; }
        public Builder e(Context context, int enterAnim, int exitAnim) { return this; }

        public CustomTabsIntent a() {
            return new CustomTabsIntent();
        }
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }
}
