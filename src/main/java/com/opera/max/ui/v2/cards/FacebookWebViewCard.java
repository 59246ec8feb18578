/*
 * Shows a result card that either invites the user to try the Facebook web view or, once the web
 * view has been used, offers a shortcut whose message can name recent data savings. The card state
 * moves only forward through updateState, which runs on bind, on resume, when stats load and after
 * time changes. bind registers the time listener and starts a stats request, pause and resume
 * toggle the request, and onDetach cancels both. Each state change rebuilds the views through
 * updateViews and logs a display event.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.Keep;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.Analytics;
import com.opera.max.util.AppSettings2;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.FacebookUtils;
import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.web.AppManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageStats;
import com.opera.max.web.WebStats;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class FacebookWebViewCard extends TemplateCard implements Refreshable {

    public static ResultCards.ResultDescriptor cardType = new ResultCards.ResultDescriptorBase(FacebookWebViewCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams params) {
            if (!shouldShow()) {
                return 0.0f;
            }

            if (params.isSavingsScanOff() || params.isStealthScanOff()) {
                return 0.5f;
            } else if (params.isSavingsTimerNotReport()) {
                return 2.0f;
            }

            return 0.75f;
        }

        @Override
        public List<ResultCards.ResultAction> getActions(ResultActivity.LaunchParams params) {
            return Arrays.asList(ResultCards.ResultAction.FacebookWebViewBig);
        }
    };

    private UsageStats.Request savingsRequest;
    private Object cardHost;
    /**
     * Null until the first updateState, then the state currently shown.
     */
    private FacebookCardState state;
    private TimeManager.Listener timeListener = new TimeManager.Listener() {
        @Override
        public void onTimeChanged(int bits) {
            // Only a flags value of exactly 1 replaces the request; the old one is cancelled
            // before the new one starts.
            if (bits == 1) {
                cancelSavingsRequest();
                requestSavings();
            }
        }
    };
    /**
     * True only while the policy is enabled, the user hasn't opted out, and the web view feature
     * has been recorded at most 5 times. A sixth record hides both this card and
     * FacebookWebViewBigCard.
     */
    public static boolean shouldShow() {
        return AppSettings2.getInstance().getPolicy().isEnabled()
                && !SettingsFacade.getSettings().optOut.getValue()
                && AnalyticsTracker.getInstance().getCount(AnalyticsTracker.Feature.WEBVIEW_FACEBOOK) <= 5;
    }

    public enum FacebookCardState { TRY_FB_SAVINGS, SHORTCUT_NO_SAVINGS_YET, SHORTCUT_WITH_SAVINGS }

    @Keep
    public FacebookWebViewCard(Context context) {
        super(context);
    }

    public FacebookWebViewCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookWebViewCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FacebookWebViewCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void bind(Object cardHost) {
        this.cardHost = cardHost;
        TimeManager.getInstance().addListener(timeListener);
        // The request must exist before updateState so the first decision can use savings. Its
        // result may still be loading, and onStatsLoaded calls updateState again.
        requestSavings();
        updateState();
    }

    @Override
    public void onResume() {
        if (savingsRequest != null) {
            savingsRequest.setActive(true);
        }
        // Re-evaluates on every resume, because the web view count and the savings may have
        // changed while the card was paused.
        updateState();
    }

    @Override
    public void onPause() {
        if (savingsRequest != null) {
            savingsRequest.setActive(false);
        }
    }

    @Override
    public void onDetach() {
        cancelSavingsRequest();
        TimeManager.getInstance().removeListener(timeListener);
    }

    /**
     * Overwrites savingsRequest without cancelling the old request; the time listener cancels it
     * before calling this.
     */
    private void requestSavings() {
        Context context = getContext();
        UsageStats.StatsRange range = UsageStats.StatsRange.of(AppManager.getInstance(context).getUsageSource(), null);
        long now = TimeSpan.now();
        long iFrom = TimeSpan.shift(now, -3);
        long iTo = TimeSpan.shift(now, 1);
        // Same window as the shortcut card: it starts at TimeSpan.shift(now, -3) and runs for the
        // span up to TimeSpan.shift(now, 1).
        TimeSpan period = new TimeSpan(iFrom, iTo - iFrom);

        savingsRequest = WebStats.from(context).requestStats(period, range,
                new UsageStats.StatsListener() {
                    @Override
                    public void onStatsLoaded(UsageStats.StatsResult result) {
                // Update the message when the statistics has loaded asynchronously.
                updateState();
            }
        });
    }

    private void cancelSavingsRequest() {
        if (savingsRequest != null) {
            savingsRequest.cancel();
            savingsRequest = null;
        }
    }

    private void updateState() {
        // TRY_FB_SAVINGS never changes, and SHORTCUT_WITH_SAVINGS skips the block below, so it
        // keeps its state too. Only null or SHORTCUT_NO_SAVINGS_YET can move.
        if (state == FacebookCardState.TRY_FB_SAVINGS) {
            // Keep the "try fb" state
            return;
        }

        FacebookCardState newState = state;
        if (state == null
                || state == FacebookCardState.SHORTCUT_NO_SAVINGS_YET) {
            // A shortcut state needs a web view count above 0 and a request. Savings above 2097152
            // bytes give the with-savings state, so exactly 2097152 still gives no-savings.
            if (AnalyticsTracker.getInstance().getCount(AnalyticsTracker.Feature.WEBVIEW_FACEBOOK) > 0) {
                // User used fb in the past
                if (savingsRequest != null) {
                    // Change to shortcut card state if we have savings.
                    if (savingsRequest.getResult().getBytesSaved() > 2097152L) {
                        newState = FacebookCardState.SHORTCUT_WITH_SAVINGS;
                    } else {
                        newState = FacebookCardState.SHORTCUT_NO_SAVINGS_YET;
                    }
                }
            }
        }

        // This branch is reached on a first call with no web view use or no request, and the try
        // state it sets then lasts for the card's life because of the early return above.
        if (state == null && newState == null) {
            // Default to "try fb" card if we didn't show a card yet and we don't have anything to show.
            newState = FacebookCardState.TRY_FB_SAVINGS;
        }

        // Views are rebuilt only when the state changes. An unchanged SHORTCUT_WITH_SAVINGS only
        // refreshes the message, so newer byte counts appear without logging another display.
        if (state != newState) {
            state = newState;
            updateViews();
        } else if (state == FacebookCardState.SHORTCUT_WITH_SAVINGS) {
            message.setText(getNiceJobCardMessage());
        }
    }

    /**
     * Builds the with-savings text from the current result, with the size in bold and the blue
     * accent colour. Without a request it falls back to the no-savings text.
     */
    private CharSequence getNiceJobCardMessage() {
        CharSequence savingsMsg;

        if (savingsRequest != null) {
            CharSequence msgTemplate = getResources().getText(R.string.v2_facebook_webview_card_shortcut_with_savings_message);
            SpannableStringBuilder messageBuilder = new SpannableStringBuilder(msgTemplate);

            SpannableStringBuilder template = (SpannableStringBuilder) ChartFormatter.formatBytes(true,
                    ChartFormatter.toDisplaySize(savingsRequest.getResult().getBytesSaved()));
            int accentColor = getResources().getColor(R.color.v2_material_blue_primary);
            template.setSpan(new ForegroundColorSpan(accentColor), 0, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            template.setSpan(new StyleSpan(Typeface.BOLD), 0, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StringUtils.replacePlaceholder(messageBuilder, "%1$s", template, new CharacterStyle[0]);
            savingsMsg = messageBuilder;
        } else {
            savingsMsg = getResources().getString(R.string.v2_facebook_webview_card_shortcut_no_savings_message);
        }
        return savingsMsg;
    }

    /**
     * Picks the title, icon, background, scale, button text, message and display event from the
     * state, then applies them together. Any state other than TRY_FB_SAVINGS and
     * SHORTCUT_WITH_SAVINGS, null included, gets the no-savings shortcut content.
     */
    protected void updateViews() {
        CharSequence msgString;
        int title, icon;
        int primaryAction;
        int bgResourceId;
        boolean scaleDown;
        Analytics.AnalyticsEvent displayEvent;

        if (state == FacebookCardState.TRY_FB_SAVINGS) {
            title = R.string.v2_facebook_webview_card_try_fb_savings_title;
            msgString = getResources().getString(R.string.v2_facebook_webview_card_try_fb_savings_message);
            primaryAction = R.string.v2_try_it;

            // Coin flip between a white icon on navy, shrunk with CENTER_INSIDE, and a full image
            // on the Facebook colour drawn with FIT_CENTER.
            if (new Random().nextBoolean()) {
                icon = R.drawable.ic_fb_white_48;
                bgResourceId = R.color.card_left_color_navy_blue;
                scaleDown = true;
            } else {
                icon = R.drawable.img_fb_card;
                bgResourceId = R.color.card_left_color_fb;
                scaleDown = false;
            }

            displayEvent = Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_TRY_FB_SAVINGS_DISPLAYED;
        } else if (state == FacebookCardState.SHORTCUT_WITH_SAVINGS) {
            msgString = getNiceJobCardMessage();
            title = R.string.v2_facebook_status_nice_job;
            icon = R.drawable.ic_fb_shortcut_white_48;
            scaleDown = true;
            displayEvent = Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_SHORTCUT_WITH_SAVINGS_DISPLAYED;
            primaryAction = R.string.v2_create;
            bgResourceId = R.color.card_left_color_navy_blue;
        } else {
            title = R.string.v2_facebook_webview_card_shortcut_no_savings_title;
            icon = R.drawable.ic_fb_shortcut_white_48;
            msgString = getResources().getString(R.string.v2_facebook_webview_card_shortcut_no_savings_message);
            scaleDown = true;
            displayEvent = Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_SHORTCUT_NO_SAVINGS_DISPLAYED;
            primaryAction = R.string.v2_create;
            bgResourceId = R.color.card_left_color_navy_blue;
        }

        this.title.setText(title);
        this.icon.setImageResource(icon);
        setImageBgColorResource(bgResourceId);
        this.icon.setScaleType(scaleDown ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.FIT_CENTER);
        primaryButton.setText(primaryAction);
        message.setText(msgString);

        // The listener reads state when tapped: the try state opens the web view and logs the
        // launching activity's name, while both shortcut states create a shortcut and then remove
        // the card.
        setPrimaryAction(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String launchContextName;
                Activity launchContext = ActivityTransitions.findActivity(getContext());
                launchContextName = launchContext == null ? "?" : launchContext.getClass().getSimpleName();
                if (state == FacebookCardState.TRY_FB_SAVINGS) {
                    FacebookUtils.launchWebView(getContext(), "FacebookWebViewCard");
                    Analytics.track(getContext(),
                            Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_CLICKED,
                            Analytics.TrackingKey.LAUNCH_CONTEXT, launchContextName);
                } else {
                    FacebookUtils.createShortcut(getContext(), launchContextName);
                    requestRemoval();
                }
            }
        }, true);
        // Logged on each state change, so one card can log several display events as it moves from
        // one state to the next.
        Analytics.track(getContext(), displayEvent);
    }

    /**
     * Posts the removal rather than calling the host directly, so it runs after the click handler
     * returns; a host that isn't a CardHost gets no request.
     */
    private void requestRemoval() {
        if (cardHost instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) cardHost).requestCardRemoval(FacebookWebViewCard.this);
                }
            });
        }
    }
}
