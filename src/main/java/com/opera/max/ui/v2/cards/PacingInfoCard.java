/*
 * Shows a per-app pacing message with a mobile or Wi-Fi icon and one action. Construction runs
 * initViews, which sets the default text and wires the action as a debounced card click. setAppId
 * may then swap in a YouTube-specific message, and updateIconForType switches the icon. Dismissal
 * is keyed by whatever appId holds at click time, which is -3 until setAppId is called.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.AppManager;
import com.opera.max.web.CardDismissStore;

import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Strings;

// Pacing info card for a single app; can be dismissed per app.
public class PacingInfoCard extends BaseCard {

    // App the card refers to; set through setAppId().
    private int appId = -3;

    public PacingInfoCard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public static void handleClick(PacingInfoCard pacingInfoCard, View view) {
        pacingInfoCard.dismissCard(view);
    }

    // Marks the card as dismissed for the app and hides it once the store confirms it.
    private void dismissCard(View view) {
        // Ids that AppManager.isNoUid flags are neither stored nor hidden.
        if (!AppManager.isNoUid(this.appId)) {
            CardDismissStore cardDismissStore = CardDismissStore.getInstance();
            cardDismissStore.setDismissed(this.appId, true);
            // The card hides only when the store reads back as dismissed, so a write that does not
            // take leaves it visible and logs no close event.
            if (cardDismissStore.isDismissed(this.appId)) {
                Analytics.trackEvent(AnalyticsEvent.PACING_INFO_CARD_CLOSED);
                setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initViews() {
        // Runs inside BaseCard's constructor, before this class's field initializers, so it must
        // not read appId; the super call inflates every view used below.
        super.initViews();
        findViewById(Ids.cardSummary).setVisibility(View.GONE);
        TextView textView = this.messageView;
        // Only the top padding changes, to the messagePaddingTop dimension; start, end and bottom
        // keep their current values.
        textView.setPaddingRelative(textView.getPaddingStart(), getResources().getDimensionPixelOffset(Dimens.messagePaddingTop), this.messageView.getPaddingEnd(), this.messageView.getPaddingBottom());
        this.iconView.setImageResource(Drawables.mobileIcon);
        setIconTint(Colors.iconColor);
        messageView.setText(Strings.pacingInfoMessage);
        // Through BaseCard this becomes the card's own click listener with a 1000 ms debounce, not
        // a listener on the button view.
        setPrimaryButtonText(Strings.pacingInfoButton, new PacingInfoClickListener(this));
    }

    /**
     * For YouTube, replaces the message with one where the app is inserted in place of "%1$s".
     */
    public void setAppId(int appId) {
        this.appId = appId;
        Context context = getContext();
        AppManager appManager = AppManager.getInstance(context);
        AppManager.AppInfo appInfo = appManager.getAppByUid(appId);
        // Any other app, or a uid with no AppInfo, keeps the generic message set in initViews.
        if (appInfo != null && appInfo.getPackageSet().contains("com.google.android.youtube")) {
            AppManager.AppInfo appInfoByPackage = appManager.findAppByPackage("com.google.android.youtube", 0);
            if (appInfoByPackage != null) {
                String string = context.getString(Strings.pacingInfoYoutubeMessage);
                int first = string.indexOf("%1$s");
                // Example: for "Save on %1$s" first is 8, and the 4 passed next equals the length
                // of "%1$s".
                if (first >= 0) {
                    int textSize = context.getResources().getDimensionPixelSize(Dimens.spanTextSize);
                    int accentColor = ContextCompat.getColor(getContext(), Colors.accentColor);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(accentColor);
                    SpannableStringBuilder spannableStringBuilder = UiUtils.buildSpannable(getContext(), appInfoByPackage, string, first, 4, textSize, 0, colorSpan);
                    UiUtils.setExtraLineSpacing(this.messageView, textSize);
                    this.messageView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
                    return;
                }
                // Reached when the localized string lacks the placeholder, so no literal %1$s is
                // ever shown.
                this.messageView.setText(Strings.pacingInfoYoutubeMessagePlain);
            }
        }
    }

    /**
     * Shows the mobile or Wi-Fi icon for the given data mode.
     */
    public void updateIconForType(DataMode dataMode) {
        // Values other than Mobile and Wifi, such as DataMode.Both, leave the current icon in
        // place.
        if (dataMode == DataMode.Mobile) {
            this.iconView.setImageResource(Drawables.mobileIcon);
        } else if (dataMode == DataMode.Wifi) {
            this.iconView.setImageResource(Drawables.wifiIcon);
        }
    }
}
