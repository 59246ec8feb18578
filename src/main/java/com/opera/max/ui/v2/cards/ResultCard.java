/*
 * Shows a boost result card that reports how much data was saved or used during the current
 * savings timer, or an "all apps optimal" message otherwise. resultDescriptor.bind calls setMode
 * to store the boost kind and data mode, and refresh starts a stats request for the current
 * timer's uid, only for the savings-timer kind. The request result is bound either at once, if
 * already ready, or from updateListener, and the request is then cancelled so one snapshot is
 * shown. bindContent shows the optimal state first so the card has content before stats arrive,
 * and onStop drops any outstanding request.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.boost.BoostTimerManager;
import meters.TimerKind;
import com.opera.max.global.R;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.dashboard.AppsUsageActivity;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimeSpanFormatter;
import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.web.UsageStats;
import com.opera.max.web.WebStats;

import java.util.List;

public class ResultCard extends CardStyles implements Refreshable {
    /**
     * True only when setMode got DataMode.Mobile; every other mode is treated as Wifi by
     * getDataMode.
     */
    private boolean mobileMode;
    private TimerKind boostMode;
    /**
     * At most one outstanding stats request; null when none is pending or after its result was
     * bound.
     */
    private UsageStats.StatsRequest pendingRequest;

    @Keep
    public ResultCard(Context context) {
        super(context);
    }

    public ResultCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ResultCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        // Optimal is the default view until a stats result replaces it.
        showOptimal();

        AnalyticsTracker.getInstance().track(AnalyticsTracker.Event.BOOST_RESULT_CARD);
        Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_BOOST_RESULT_DISPLAYED);
    }

    public void setMode(TimerKind boostMode, DataMode dataMode) {
        this.boostMode = boostMode;
        this.mobileMode = dataMode == DataMode.Mobile;
    }

    @Override
    public void refresh(Object arg) {
        // The argument is ignored; every refresh restarts the stats request.
        startSavingsTimer();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
        // Cancelling here stops updateListener from rebinding the card after it is stopped.
        cancelPending();
    }

    private DataMode getDataMode() {
        return mobileMode ? DataMode.Mobile : DataMode.Wifi;
    }

    private void startSavingsTimer() {
        // Drops any earlier request first so repeated refreshes never leave two requests
        // delivering results.
        cancelPending();
        // For any other boost kind nothing is requested and the card keeps its current content.
        if (boostMode == TimerKind.SavingsTimerMeter) {
            pendingRequest = WebStats.getInstance(getContext()).requestStats(
                BoostTimerManager.getInstance().getCurrent().getSummary().getUid(),
                UsageStats.StatsRange.of(getDataMode().getCode()), updateListener);
            pendingRequest.setAutoUpdate(true);

            // The request may already be ready; otherwise updateListener binds it when results
            // arrive.
            bindPendingResult();
        }
    }

    private void bindPendingResult() {
        // Binds only once the request reports ready, then cancels it so later auto-updates do not
        // rebind the card.
        if (pendingRequest != null && pendingRequest.isReady()) {
            bindUsage(pendingRequest.usage, pendingRequest.getEntries(false));
            cancelPending();
        }
    }

    private void cancelPending() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private final UsageStats.StatsListener updateListener = new UsageStats.StatsListener() {
        @Override
        public void onResult(UsageStats.StatsResult result) {
            // The result argument is unused; data is read back from pendingRequest, which is null
            // if the request was already cancelled.
            bindPendingResult();
        }
    };

    private void bindUsage(final TimeSpan usage, List<UsageStats.StatsEntry> entries) {
        long savedBytes = UsageStats.getSavedBytes(entries);
        long usedBytes = UsageStats.getUsedBytes(entries);
        int appsTotal = entries.size();

        // Saved bytes win over used bytes, and the tests differ: saved needs at least 5120, used
        // needs more than 5120. With saved 5120 and used 1 MB the saved message shows; with saved
        // 4000 and used 5121 the used message shows; with saved 4000 and used 5120 the optimal
        // view shows.
        if (savedBytes >= 5120) {
            showSavedMessage(savedBytes, usage);
        } else if (usedBytes > 5120) {
            showUsedMessage(usedBytes, appsTotal, usage);
        } else {
            showOptimal();
        }
    }

    private void showSavedMessage(long savedBytes, final TimeSpan usage) {

        image.setImageResource(R.drawable.ic_leaf_white_48x48);
        setImageBgColorResource(R.color.v2_boost_green);

        title.setText(R.string.v2_hurray_card_title);
        // Relies on ChartFormatter.format returning a SpannableStringBuilder; any other
        // CharSequence throws ClassCastException here.
        SpannableStringBuilder savedSizeText = (SpannableStringBuilder) ChartFormatter
                .format(true, ChartFormatter.toSizeInfo(savedBytes));
        // A drawable from resources has empty bounds, so they are set to its intrinsic size before
        // it is appended to the text as an icon.
        Drawable leafDrawable = getResources()
                .getDrawable(R.drawable.ic_leaf_green_16x16);
        leafDrawable.setBounds(0, 0, leafDrawable.getIntrinsicWidth(),
                leafDrawable.getIntrinsicHeight());
        StringUtils.appendIcon(getContext(), savedSizeText, leafDrawable, 0);

        // The saved amount in the description is styled bold in this green.
        int savedColor = ContextCompat.getColor(getContext(), R.color.v2_material_green_primary);
        // The timed message is used only when usage is present and lasts from one minute up to
        // just under ten days; 30 seconds, 12 days or a null usage fall back to the plain message.
        if (usage == null || usage.getDuration() < (DateUtils.MINUTE_IN_MILLIS)
                || usage.getDuration() >= (10 * DateUtils.DAY_IN_MILLIS)) {
            SpannableStringBuilder descriptionText = new SpannableStringBuilder(
                    getContext().getString(mobileMode ?
                            R.string.v2_result_card_message_saved_mobile
                            : R.string.v2_result_card_message_saved_wifi));
            StringUtils.replacePlaceholder(descriptionText, "%1$s", savedSizeText,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(savedColor));
            description.setText(descriptionText);
        } else {
            SpannableStringBuilder descriptionText = new SpannableStringBuilder(
                    getContext().getString(mobileMode ?
                            R.string.v2_result_card_message_saved_mobile_with_time
                            : R.string.v2_result_card_message_saved_wifi_with_time));
            StringUtils.replacePlaceholder(descriptionText, "%1$s", savedSizeText,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(savedColor));
            // The duration replaces the second placeholder without extra styling.
            StringUtils.replacePlaceholder(descriptionText, "%2$s",
                    TimeSpanFormatter.format(getContext(), usage.getDuration(), false, false, true)
            );
            description.setText(descriptionText);
        }

        // Made visible again because showOptimal hides the button.
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.v2_see_details);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_BOOST_RESULT_SEE_DETAILS_CLICKED);
                // The same usage span shown in the text is passed on, so the details screen covers
                // the same period.
                AppsUsageActivity.startForSavings(v.getContext(), getDataMode(), usage,
                        R.string.v2_app_savings);
            }
        });
    }

    /**
     * Same layout as the saved message, but the icon, background and highlight colour follow the
     * data mode: blue for mobile, teal for Wi-Fi.
     */
    private void showUsedMessage(long usedBytes, int appsTotal, final TimeSpan usage) {
        if (mobileMode) {
            image.setImageResource(R.drawable.ic_mobile_white_48x48);
            setImageBgColorResource(R.color.v2_material_blue_primary);
        } else {
            image.setImageResource(R.drawable.ic_wireless_white_48);
            setImageBgColorResource(R.color.v2_material_teal_primary);
        }

        title.setText(mobileMode ? R.string.v2_pref_mobile_data_header : R.string.v2_pref_wifi_data_header);
        SpannableStringBuilder usedSizeText = (SpannableStringBuilder) ChartFormatter
                .format(true, ChartFormatter.toSizeInfo(usedBytes));
        Drawable dataDrawable = getResources()
                .getDrawable(mobileMode ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small);
        dataDrawable.setBounds(0, 0, dataDrawable.getIntrinsicWidth(),
                dataDrawable.getIntrinsicHeight());
        StringUtils.appendIcon(getContext(), usedSizeText, dataDrawable, 0);

        // Matches the image background colour chosen above so the highlighted amount and the icon
        // agree.
        int usedColor = ContextCompat.getColor(getContext(),
                mobileMode ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary);

        // Same one-minute to ten-day window as the saved message decides whether the duration is
        // shown.
        if (usage == null || usage.getDuration() < (DateUtils.MINUTE_IN_MILLIS)
                || usage.getDuration() >= (10 * DateUtils.DAY_IN_MILLIS)) {
            SpannableStringBuilder descriptionText = new SpannableStringBuilder(
                    getContext().getString(mobileMode ?
                            R.string.v2_result_card_message_used_mobile
                            : R.string.v2_result_card_message_used_wifi));
            StringUtils.replacePlaceholder(descriptionText, "%1$s", usedSizeText,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(usedColor));

            description.setText(descriptionText);
        } else {
            SpannableStringBuilder descriptionText = new SpannableStringBuilder(
                    getContext().getString(mobileMode ?
                            R.string.v2_result_card_message_used_mobile_with_time
                            : R.string.v2_result_card_message_used_wifi_with_time));
            StringUtils.replacePlaceholder(descriptionText, "%1$s", usedSizeText,
                    new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(usedColor));
            StringUtils.replacePlaceholder(descriptionText, "%2$s",
                    TimeSpanFormatter.format(getContext(), usage.getDuration(), false, false, true)
            );
            description.setText(descriptionText);
        }

        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.v2_see_details);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_BOOST_RESULT_SEE_DETAILS_CLICKED);
                // Opens the usage view rather than the savings view used by showSavedMessage.
                AppsUsageActivity.startForUsage(v.getContext(), getDataMode(), usage,
                        R.string.v2_app_usage);
            }
        });
    }

    private void showOptimal() {
        image.setImageResource(R.drawable.ic_checkbox_white_48x48);
        setImageBgColorResource(R.color.v2_boost_green);

        title.setText(R.string.v2_all_apps_optimal);
        description.setText(R.string.v2_result_card_message_optimal);

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        primaryButton.setVisibility(View.INVISIBLE);
    }

    public static ReportTracker.ResultDescriptor resultDescriptor = new ReportTracker.ResultDescriptorBase(ResultCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams launchParams) {
            // Weight 0 for every launch; the card is still bound through bind below.
            return 0f;
        }

        @Override
        public void bind(View card, ResultActivity.LaunchParams launchParams) {
            ((ResultCard) card).setMode(launchParams.boostType, launchParams.timeline);
        }
    };
}
