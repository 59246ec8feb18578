/*
 * Forwards each view click to VpnDiscountPopupFragment.onDismissClicked, passing the fragment
 * fixed at construction and the clicked view, so one instance serves one fragment.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.VpnDiscountPopupFragment;

public final class CategoryClickListener implements View.OnClickListener {
    public final VpnDiscountPopupFragment categoryHost;

    public CategoryClickListener(VpnDiscountPopupFragment categoryHost) {
        this.categoryHost = categoryHost;
    }

    @Override
    public void onClick(View view) {
        VpnDiscountPopupFragment.onDismissClicked(categoryHost, view);
    }
}
