/*
 * Routes each click to PrivacyProtectionFragment.onPrivacyClick, passing both the clicked view and
 * the anchor view fixed at construction.
 */
package attrs;

import android.view.View;

import com.opera.max.webview.PrivacyProtectionFragment;

public final class PrivacyClickListener implements View.OnClickListener {
    private final View anchor;

    public PrivacyClickListener(View anchor) {
        this.anchor = anchor;
    }

    @Override
    public void onClick(View view) {
        PrivacyProtectionFragment.onPrivacyClick(view, anchor);
    }
}
