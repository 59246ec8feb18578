/*
 * Reports the bytes counted by WastedDataStats for the bound network mode. wastedBytes gates both
 * the home rule and the report provider, and fills the message in showReport. setDataMode redraws
 * at once, and onResume redraws again. The button opens the intent that enables savings. The card
 * registers no listeners, so setHost, onPause and onDestroy do nothing.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.WastedDataStats;

import app.ui.ChartFormatter;

/**
 * Report of the data that went unsaved because savings were off on the network the card is bound
 * to. The button turns savings on.
 */
public class WastedReportCard extends BaseCard implements CardHost {

    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(WastedReportCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Needs savings unavailable and a positive count for the state's mode; zero bytes
            // keeps the card out even with savings off.
            return !state.savingsAvailable && wastedBytes(state.dataMode) > 0 ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Savings;
        }

        @Override
        public void bind(View view, CardRegistry.CardState state) {
            ((WastedReportCard) view).setDataMode(state.dataMode);
        }
    };

    public static CardFactory.CardProvider wastedReportProvider = new CardFactory.BaseCardProvider(WastedReportCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Same test in reports, using the report period as the mode; the weight is 0.5 when it
            // passes.
            return params.isSavingsScanOff() && wastedBytes(params.period) > 0 ? 0.5f : 0;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((WastedReportCard) view).setDataMode(params.period);
        }
    };

    /**
     * Both until a rule binds a mode.
     */
    private DataMode dataMode = DataMode.Both;

    @Keep
    public WastedReportCard(Context context) {
        super(context);
    }

    public WastedReportCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both adds the two networks.
     */
    private static long wastedBytes(DataMode dataMode) {
        // Example: a mode where includesMobile() is true and isMobile() is false adds both counts,
        // e.g. 3,000 + 2,000 bytes gives 5,000.
        long bytes = 0;
        if (dataMode.includesMobile())
            bytes += WastedDataStats.getInstance().getMobileBytes();
        // The Wi-Fi count is added for any mode whose isMobile() is false.
        if (!dataMode.isMobile())
            bytes += WastedDataStats.getInstance().getWifiBytes();
        return bytes;
    }

    public static void onPrimaryClick(WastedReportCard card, View view) {
        Context context = view.getContext();
        // The card argument is unused; the intent starts from the clicked view's context.
        context.startActivity(BoostNotificationManager.createEnableSavingsIntent(context));
    }

    public static void showReport(WastedReportCard card) {
        // The formatted byte count fills the message string's placeholder.
        card.messageView.setText(card.getContext().getString(R.string.v2_wasted_report_message,
                ChartFormatter.toFormatted(wastedBytes(card.dataMode))));
    }

    public void setDataMode(DataMode dataMode) {
        // Null is ignored; unlike the savings report, even an unchanged mode redraws.
        if (dataMode != null) {
            this.dataMode = dataMode;
            showReport(this);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_wasted);
        setIconTint(R.color.v2_card_wasted);
        titleView.setText(R.string.v2_wasted_report_title);
        setPrimaryButtonText(R.string.v2_turn_on_savings, new WastedReportCardPrimaryClickListener(this));
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        // The stats move on while the card is hidden.
        showReport(this);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
