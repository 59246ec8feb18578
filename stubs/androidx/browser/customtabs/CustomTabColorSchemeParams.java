/*
 * Stand-in for AndroidX Browser custom tabs (androidx.browser:browser), which no registry here
 * serves, under the names that the app's code calls. No browser is bound: the page opens as a
 * plain view intent, and the look set on the builders is not applied.
 */
package androidx.browser.customtabs;

public final class CustomTabColorSchemeParams {
    /** b, c, d and e set the toolbar and bar colours. */
    public static final class Builder {
        public Builder b(int color) { return this; }
        public Builder c(int color) { return this; }
        public Builder d(int color) { return this; }
        public Builder e(int color) { return this; }

        public CustomTabColorSchemeParams build() {
            return new CustomTabColorSchemeParams();
        }
    }
}
