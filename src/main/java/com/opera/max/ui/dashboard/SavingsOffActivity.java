/*
 * Shows a dialog-style screen when mobile savings are off, so the user can turn them back on or
 * leave them as they are. launchIfNeeded starts it only when savings are off, the edition allows
 * the page and the VPN monitor reports inactive. Button listeners from another package reach the
 * private handlers through the static call helpers. onDestroy sends one analytics event that
 * records whether savings ended up on or off.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.ActivityUtils;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.SavingsOffActivityCloseClickListener;
import app.ui.listeners.SavingsOffActivityDisableClickListener;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.VpnMonitor;
import com.opera.max.global.R;

public class SavingsOffActivity extends BaseActivity {
    public static void callDisableAndClose(SavingsOffActivity activity, View view) {
        activity.disableAndClose(view);
    }

    public static void callCloseWithoutChange(SavingsOffActivity activity, View view) {
        activity.closeWithoutChange(view);
    }

    private void closeWithoutChange(View v) {
        this.finish();
    }

    private void disableAndClose(View v) {
        // Turns mobile savings on before finishing, so the later onDestroy reports ALLOWED.
        SettingsFacade.setMobileSavings(true);
        this.finish();
    }

    public static boolean launchIfNeeded(Context context) {
        // All three conditions must hold. The return value only tells the caller that a start was
        // requested, because the result of startActivitySafely is not checked.
        if (!SettingsFacade.isMobileSavingsOn() && FeatureFlags.getEdition().isSavingsOffPageAllowed() && !VpnMonitor.getInstance(context).isActive()) {
            ActivityUtils.startActivitySafely(context, new Intent(context, SavingsOffActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window does not close it, so the screen ends through one of the two
        // buttons or back.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.premium_dialog_mobile_savings_off);

        TextView tv = (TextView) findViewById(R.id.premium_mode_dialog_text);

        String text = getString(R.string.v2_mobile_savings_desc1) + " " + getString(R.string.v2_mobile_savings_desc2);
        tv.setText(text);

            ((TextView)findViewById(R.id.premium_mode_activate_button)).setOnClickListener(
                new SavingsOffActivityCloseClickListener(this));
             ((TextView)findViewById(R.id.premium_mode_later_button)).setOnClickListener(
                new SavingsOffActivityDisableClickListener(this));
    }


    @Override
    protected void onDestroy() {
        // The state is read at destroy time, so it reflects the button pressed. Leaving the screen
        // without turning savings on gives DENIED.
        AnalyticsParam.AccessState accessState = !SettingsFacade.isMobileSavingsOn() ?
                    AnalyticsParam.AccessState.DENIED : AnalyticsParam.AccessState.ALLOWED;
            Analytics.createEvent(AnalyticsEvent.SAVINGS_OFF_PAGE_DISPLAYED)
                    .putEnum(AnalyticsParam.USER_ACTION, accessState)
                    .send();

        super.onDestroy();
    }
}
