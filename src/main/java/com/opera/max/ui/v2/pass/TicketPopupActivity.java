/*
 * Shows a popup for a pass that is in the inactive state, with one action button and a close
 * label, and hides the price. Tapping the button closes the popup, then opens a report screen when
 * the VPN is connected or the detached pass detail screen when it is not. The static helpers start
 * the popup from any context. checkPassPopup reports whether the needed icons are loaded, and if
 * they are not it starts loading them.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.pass.AppPass;
import com.opera.max.pass.PassIconFactory;
import com.opera.max.pass.PassIconLoader;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.IntentUtils;
import com.opera.max.util.Analytics;
import com.opera.max.web.ReportIntents;
import com.opera.max.web.VpnState;

public class TicketPopupActivity extends BasePassDetailActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the popup. The pass id and message
     * go in as the "pass_id" and "message" extras, and any failure to start is silently dropped.
     */
    public static void startWithMessage(Context context, String passId, String message) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("message", message);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) { }
    }

    /**
     * Unlike startWithMessage, this adds no extras, runs the intent through IntentUtils.prepare,
     * and lets start failures propagate to the caller.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentUtils.prepare(intent);
        context.startActivity(intent);
    }

    // Returns true only when the needed icons are already available; otherwise starts loading them.
    public static boolean checkPassPopup(Context context, AppPass pass) {
        boolean isValid = true;

        // This checks the store's current pass id, which need not be the given pass; a null id
        // skips this check.
        String passId = PassManager.getInstance(context).getPassStore().getCurrentPassId();
        if (passId != null) {
            PassIconLoader loader = PassIconLoader.getInstance(context);
            if (loader.getIcon(passId) == null) {
                loader.loadIcon(passId);
                isValid = false;
            }
        }

        // Both loads can be started in one call, so a caller that got false is expected to check
        // again later.
        if (pass.getIcon(context, PassIconFactory.IconSize.LARGE, PassIconFactory.IconState.VALID, false) == null) {
            pass.loadIcons(context);
            isValid = false;
        }

        return isValid;
    }

    @Override
    protected AppPass findPass(String passId) {
        // This yields null for any pass whose state is not PASS_INACTIVE.
        return passManager.getPassState(passId) == AppPass.State.PASS_INACTIVE ? passManager.getPassStore().getPasses().get(passId) : null;
    }

    @Override
    protected void onButtonClick(View view) {
        Context c = view.getContext();
        // The popup finishes first, and the view's context is still used afterwards to start the
        // next screen.
        finish();
        if (VpnState.getInstance(c).isConnected()) {
            c.startActivity(ReportIntents.createIntent(c, appPass.passId,
                    Analytics.LaunchContext.CONTEXT_FROM_OVERLAY));
        } else {
            DetachedAppPassDetailActivity.startFromDetails(c,
                    appPass.passId,
                    Analytics.LaunchContext.CONTEXT_FROM_OVERLAY);
        }
    }

    @Override
    protected void initViews() {
        Button button = (Button) findViewById(R.id.v2_ticket_popup_button);
        TextView text = (TextView) findViewById(R.id.v2_ticket_popup_close);

        button.setText(passManager.getActionText(appPass));
        text.setText(R.string.v2_app_pass_popup_close_label);

        priceView.setPriceVisible(false);
    }
}
