/*
 * Shows a card about wasted data for one timeline data mode and gives its primary button one of
 * three setups. bindTimeline sets the title and message, works out turnOnSavings, clears the
 * stored state and then applies TURN_ON_SAVINGS, SCAN_SAVINGS or HIDDEN through applyState.
 * applyState wires the button to one of three click listeners. Two static specs feed the card into
 * the dashboard registry, which binds index 0, and into the report screen, which binds index 1.
 * The click listeners and applyState read timelineItem, so bindTimeline must run before any state
 * is applied or a click arrives.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.WastedDataStats;

import app.ui.BitUtils;
import app.resources.ColorRes;
import resources.DrawableRes;
import app.resources.ResourceIds;

import java.util.Random;

public class WastedDataCard extends BaseCard {
    /**
     * Data mode last bound; it stays null until bindTimeline has run.
     */
    private DataMode timelineItem;
    /**
     * Index bound with the data mode; its flag 1 chooses between the scan and hidden states, and a
     * change of index alone is enough to rebind.
     */
    private int timelineIndex;
    /**
     * True when the button turns savings on directly instead of handing the click to the secondary
     * listener; set in bindTimeline.
     */
    private boolean turnOnSavings;
    /**
     * State last applied; null means none, so the next applyState call with a non-null state
     * always takes effect.
     */
    private SavingsCardState state;
    private final View.OnClickListener savingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent;
            // Wi-Fi, or mobile while ConnectivityMonitor reports a connection, gets the intent
            // that opens savings directly; any other case, such as mobile without a connection,
            // gets the intent that enables savings first.
            if (timelineItem.isWifi() || (timelineItem.isMobile() && ConnectivityMonitor.getInstance(context).isConnected()))
                intent = BoostNotificationManager.createSavingsIntent(context);
            else
                intent = BoostNotificationManager.createEnableSavingsIntent(context);
            context.startActivity(intent);
        }
    };
    private final View.OnClickListener secondaryClickListener = new WastedDataCardClickListener();
    private final View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            Intent intent;
            // Makes the same choice as the savings listener, but between the scan intent and the
            // intent that enables scanning first.
            if (timelineItem.isWifi() || (timelineItem.isMobile() && ConnectivityMonitor.getInstance(context).isConnected()))
                intent = BoostNotificationManager.createScanIntent(context);
            else
                intent = BoostNotificationManager.createEnableScanIntent(context);
            context.startActivity(intent);
        }
    };

    @Keep
    public WastedDataCard(Context context) {
        super(context);
    }

    public WastedDataCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyState(SavingsCardState newState) {
        // Skips null and repeats, so the button is not restyled or rewired for a state it already
        // shows.
        if (newState == null || state == newState)
            return;

        state = newState;
        switch (state) {
            case TURN_ON_SAVINGS:
                primaryButton.setVisibility(View.VISIBLE);
                // With turnOnSavings the button reads turn on and opens savings itself; otherwise
                // it reads enable savings and the secondary listener handles the click.
                primaryButton.setText(turnOnSavings
                        ? ResourceIds.wasted_data_turn_on
                        : ResourceIds.wasted_data_enable_savings);
                applyPrimaryButtonStyle();
                setPrimaryClickListenerWithDebounce(turnOnSavings
                        ? savingsClickListener
                        : secondaryClickListener, true);
                // Runs after bindTimeline has set the mobile message, so the message is rebuilt as
                // that text, a space and the feature text; when the feature text is null the
                // earlier message stays.
                if (timelineItem.isMobile()) {
                    CharSequence mobileSavingsText = FeatureFlags.getInstance().getMobileSavingsText(getContext());
                    if (mobileSavingsText != null) {
                        SpannableStringBuilder messageString = new SpannableStringBuilder(getContext().getString(ResourceIds.wasted_data_message_mobile) + " ");
                        messageString.append(mobileSavingsText);
                        messageView.setText(messageString);
                    }
                }
                break;

            case SCAN_SAVINGS:
                primaryButton.setVisibility(View.VISIBLE);
                resetPrimaryButtonStyle();
                primaryButton.setText(ResourceIds.wasted_data_scan);
                setPrimaryClickListenerWithDebounce(scanClickListener, true);
                break;

            case HIDDEN:
                // GONE also frees the button's layout space, and clearing the listener means a
                // hidden button cannot act.
                primaryButton.setVisibility(View.GONE);
                clearClickListener();
                break;
        }
    }

    /**
     * Turns on mobile savings through FeatureFlags, using the context of the given view.
     */
    public static void triggerSavingsUpdate(View view) {
        performSavingsUpdate(view);
    }

    private static void performSavingsUpdate(View view) {
        FeatureFlags.getInstance().enableMobileSavings(view.getContext());
    }

    private void updateSavingsState() {
        // Continues only in the OEM edition and only when savings are not turned on directly.
        if (turnOnSavings || !FeatureFlags.getInstance().isOemEdition())
            return;

        // Without an active network the card offers to turn savings on; with one, flag 1 of
        // timelineIndex hides the button, and its absence shows scan.
        if (!UiUtils.isNetworkActive(this.getContext(), true)) {
            applyState(SavingsCardState.TURN_ON_SAVINGS);
        } else {
            boolean indexFlagged = BitUtils.hasFlag(timelineIndex, 1);
            if (!indexFlagged) {
                applyState(SavingsCardState.SCAN_SAVINGS);
            } else {
                applyState(SavingsCardState.HIDDEN);
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(DrawableRes.ic_wasted_data);
        setIconTint(ColorRes.wasted_data_icon_tint);
    }

    public void bindTimeline(DataMode timelineItem, int timelineIndex) {
        // Ignores null, and ignores a rebind with the same item and index, which keeps the
        // randomly chosen title stable across repeated binds.
        if (timelineItem == null || (this.timelineItem == timelineItem && this.timelineIndex == timelineIndex))
            return;

        this.timelineItem = timelineItem;
        this.timelineIndex = timelineIndex;
        // Cleared so that applyState below takes effect even when the new state equals the old
        // one.
        state = null;

        // && binds tighter than ||, so this is true for any non-mobile mode, and for mobile only
        // when the web side is not ready and traffic policy is off.
        turnOnSavings = !timelineItem.isMobile()
                || !FeatureFlags.isWebReady()
                && !TrafficPolicy.isEnabled();

        // Half the time the generic title is used whatever the mode; otherwise the title follows
        // mobile, alternate edition or other.
        if (new Random().nextBoolean()) {
            titleView.setText(ResourceIds.wasted_data_title_generic);
        } else if (timelineItem.isMobile()) {
            if (FeatureFlags.getEdition().isAlternate()) {
                titleView.setText(ResourceIds.wasted_data_title_mobile_alt);
            } else {
                titleView.setText(ResourceIds.wasted_data_title_mobile);
            }
        } else {
            titleView.setText(ResourceIds.wasted_data_title_other);
        }

        if (timelineItem.isMobile()) {
            if (FeatureFlags.getEdition().isAlternate()) {
                messageView.setText(ResourceIds.wasted_data_message_mobile_alt);
            } else {
                messageView.setText(ResourceIds.wasted_data_message_mobile);
            }
        } else {
            messageView.setText(ResourceIds.wasted_data_message_other);
        }

        if (turnOnSavings) {
            applyState(SavingsCardState.TURN_ON_SAVINGS);
        } else if (!FeatureFlags.getInstance().isOemEdition()) {
            boolean indexFlagged = BitUtils.hasFlag(timelineIndex, 1);
            if (!indexFlagged) {
                applyState(SavingsCardState.SCAN_SAVINGS);
            } else {
                applyState(SavingsCardState.HIDDEN);
            }
        } else {
            updateSavingsState();
        }
    }

    public static CardRegistry.CardItem savingsCardSpec = new CardRegistry.CardRuleBase(WastedDataCard.class) {

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((WastedDataCard) view).bindTimeline(cardState.dataMode, 0);
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // -1 keeps the card out while savings are on. Otherwise it gets a fixed priority of
            // 500.
            if (cardState.savingsAvailable) {
                return -1;
            } else {
                return 500;
            }
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }
    };

    public static CardFactory.CardProvider savingsReportSpec = new CardFactory.BaseCardProvider(WastedDataCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Requires at least 1024 wasted bytes on the report's own network, for Wi-Fi without a
            // banner or for mobile without a tip. Example: a Wi-Fi report with no banner and 2048
            // wasted bytes weighs 0.75 with the savings scan off, 0.25 with only the privacy scan
            // off, and 0 with both scans on.
            if ((reportParams.isWifi() && !reportParams.showsBanner && WastedDataStats.getInstance().getWifiBytes() >= 1024L)
                    || (reportParams.isMobile() && !reportParams.showsTip && WastedDataStats.getInstance().getMobileBytes() >= 1024L)) {
                if (reportParams.isSavingsScanOff()) {
                    return 0.75f;
                } else if (reportParams.isPrivacyScanOff()) {
                    return 0.25f;
                }
            }
            return 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams reportParams) {
            ((WastedDataCard) view).bindTimeline(reportParams.period, 1);
        }

    };

    /**
     * Button setups that applyState can apply, one per constant.
     */
    private enum SavingsCardState {
        TURN_ON_SAVINGS,
        SCAN_SAVINGS,
        HIDDEN
    }
}
