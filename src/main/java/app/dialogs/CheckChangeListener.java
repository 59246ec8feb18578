package app.dialogs;

import android.view.View;
import android.widget.CompoundButton;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;

/**
 * Passes the auto-approve box's new state to onAutoApproveToggle with the preference and the
 * warning view it was built with.
 */
public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AppSettings.BoolPref pref;
    public final View warning;

    public CheckChangeListener(AppSettings.BoolPref pref, View warning) {
        this.pref = pref;
        this.warning = warning;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DialogVpnApproval.onAutoApproveToggle(pref, warning, buttonView, isChecked);
    }
}
