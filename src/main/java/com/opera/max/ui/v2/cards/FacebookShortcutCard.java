/*
 * Offers to create a Facebook shortcut on the home screen. On a coin flip per bind, it swaps the
 * default message for one naming the data saved over a recent stats window once that reaches
 * 2097152 bytes. The static descriptor gates the card on policy, opt-out and display history. bind
 * sets fixed content, schedules a delayed display record, registers a time listener and starts the
 * stats request. onResume and onPause toggle the request and track visibility, onDetach cancels
 * the pending record, the request and the listener, and clicking create builds the shortcut,
 * records the display and asks the host to remove the card.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.Keep;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.Analytics;
import com.opera.max.util.AppSettings2;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.DelayedTask;
import com.opera.max.util.FacebookUtils;
import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.web.AppManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UsageStats;
import com.opera.max.web.WebStats;

import java.util.Random;

public class FacebookShortcutCard extends TemplateCard implements Refreshable {

    public static HomeCards.CardDescriptor cardType = new HomeCards.CardDescriptorBase(FacebookShortcutCard.class) {
        @Override
        public int getPriority(Context context, HomeCards.CardState cardState, HomeCards.CardContext cardContext) {
            if (AppSettings2.getInstance().getPolicy().isEnabled()
                    && !SettingsFacade.getSettings().optOut.getValue()) {
                if (cardContext != null) {
                    AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                    if (tracker.getCount(AnalyticsTracker.Feature.FB_SHORTCUT_CARD) >= 10) {
                        return -1;
                    }

                    if (tracker.getTimeSince(AnalyticsTracker.Feature.FB_SHORTCUT_CARD) < 12 * DateUtils.HOUR_IN_MILLIS) {
                        return -1;
                    }
                }
                return 500;
            }
            return -1;
        }

        @Override
        public HomeCards.CardCategory getCategory() {
            return HomeCards.CardCategory.Other;
        }
    };

    /**
     * Kept as Object; it is used only for removal, and only when it is a CardHost.
     */
    private Object cardHost;
    private UsageStats.Request savingsRequest;
    private final DisplayTracker displayTracker = new DisplayTracker();
    /**
     * Chosen anew in each bind; when false, loadSavings makes no request and the no-savings
     * message from bind stays.
     */
    private boolean showSavings;
    /**
     * Lets loadSavings activate a new request only while the card is between onResume and onPause.
     */
    private boolean visible;

    private TimeManager.Listener timeListener = new TimeManager.Listener() {
        @Override
        public void onTimeChanged(int bits) {
            // Only a flags value of exactly 1 reloads the stats; any other value is ignored, even
            // one that includes that bit.
            if (bits == 1) {
                loadSavings();
            }
        }
    };

    @Keep
    public FacebookShortcutCard(Context context) {
        super(context);
    }

    @Override
    public void bind(Object cardHost) {
        this.cardHost = cardHost;
        showSavings = new Random().nextBoolean();

        title.setText(R.string.v2_facebook_webview_card_shortcut_no_savings_title);
        icon.setImageResource(R.drawable.ic_fb_shortcut_white_48);
        setImageBgColorResource(R.color.card_left_color_navy_blue);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        primaryButton.setText(R.string.v2_create);
        message.setText(R.string.v2_facebook_webview_card_shortcut_no_savings_message);

        // The click records the display at once, so creating a shortcut within the 5-second delay
        // still counts as a display.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String launchContextName;
                Activity launchContext = ActivityTransitions.findActivity(getContext());
                launchContextName = launchContext == null ? "?" : launchContext.getClass().getSimpleName();
                FacebookUtils.createShortcut(getContext(),launchContextName);
                // markDisplayed cancels the pending delayed task, so the display is recorded once
                // whether the tap comes before or after 5 seconds.
                displayTracker.markDisplayed();
                Analytics.track(getContext(), Analytics.AnalyticsEvent.HOME_CARD_FACEBOOK_SHORTCUT_CREATE_CLICKED);
                requestRemoval();
            }
        });

        // After 5 seconds on screen the tracker records the display unless onDetach cancels it
        // first.
        displayTracker.scheduleDisplay();
        TimeManager.getInstance().addListener(timeListener);
        // The time listener is registered before the first load so later time changes reload the
        // stats.
        loadSavings();
    }

    @Override
    public void onResume() {
        visible = true;
        if (savingsRequest != null) {
            savingsRequest.setActive(true);
            updateSavingsMessage();
        }
        // Removes the card if the user opted out while it was off screen.
        if (SettingsFacade.getSettings().optOut.getValue()) {
            requestRemoval();
        }
    }

    @Override
    public void onPause() {
        visible = false;
        if (savingsRequest != null) {
            savingsRequest.setActive(false);
        }
    }

    @Override
    public void onDetach() {
        displayTracker.cancel();
        cancelSavingsRequest();
        TimeManager.getInstance().removeListener(timeListener);
    }

    private void loadSavings() {
        // Cancels any earlier request first, so at most one request is live and each time change
        // restarts the query.
        cancelSavingsRequest();
        if (showSavings) {
            Context context = getContext();
            // The stats window runs from TimeSpan.shift(now, -3) to TimeSpan.shift(now, 1), so
            // its length is iTo - iFrom.
            UsageStats.StatsRange range = UsageStats.StatsRange.of(AppManager.getInstance(context).getUsageSource(), null);
            long now = TimeSpan.now();
            long iFrom = TimeSpan.shift(now, -3);
            long iTo = TimeSpan.shift(now, 1);
            TimeSpan period = new TimeSpan(iFrom, iTo - iFrom);

            savingsRequest = WebStats.from(context).requestStats(period, range,
                    new UsageStats.StatsListener() {
                        @Override
                        public void onStatsLoaded(UsageStats.StatsResult result) {
                // Update the message when the statistics has loaded asynchronously.
                updateSavingsMessage();
            }
        });

            // When the card is not visible the request is left for onResume to activate.
            if (visible) {
                savingsRequest.setActive(true);
                updateSavingsMessage();
            }
        }
    }

    private void cancelSavingsRequest() {
        if (savingsRequest != null) {
            savingsRequest.cancel();
            savingsRequest = null;
        }
    }

    /**
     * Overwrites the message only when the result shows at least 2097152 bytes; at 1.5 MiB the
     * no-savings text from bind stays. Nothing here puts the old text back once it has been
     * replaced.
     */
    private void updateSavingsMessage() {
        if (savingsRequest != null) {
            long savedBytes = savingsRequest.getResult().getBytesSaved();
            if (savedBytes >= 2097152L) {
                message.setText(buildSavingsMessage(savedBytes));
            }
        }
    }

    /**
     * Loads the with-savings template and puts the formatted size in place of its %1$s
     * placeholder. The size is bold and in the blue accent colour, with both spans covering its
     * whole length.
     */
    private CharSequence buildSavingsMessage(long savedBytes) {
        CharSequence msgTemplate = getResources().getText(R.string.v2_facebook_webview_card_shortcut_with_savings_message);
        SpannableStringBuilder messageBuilder = new SpannableStringBuilder(msgTemplate);

        SpannableStringBuilder template = (SpannableStringBuilder)ChartFormatter.formatBytes(true,
                ChartFormatter.toDisplaySize(savedBytes));
        int accentColor = androidx.core.content.ContextCompat.getColor(getContext(), R.color.v2_material_blue_primary);
        template.setSpan(new ForegroundColorSpan(accentColor), 0, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        template.setSpan(new StyleSpan(Typeface.BOLD), 0, template.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StringUtils.replacePlaceholder(messageBuilder, "%1$s", template, new CharacterStyle[0]);
        return messageBuilder;
    }

    /**
     * Posts the removal to the view's queue instead of calling the host directly, so it runs after
     * the current click returns; a host that isn't a CardHost gets no request.
     */
    private void requestRemoval() {
        if (cardHost instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) cardHost).requestCardRemoval(FacebookShortcutCard.this);
                }
            });
        }
    }

    /**
     * Records the card's display in the feature counter and the analytics event at most once per
     * tracker, when the delayed task fires or on a create click, whichever comes first.
     */
    private static class DisplayTracker extends DelayedTask {
        private boolean shown;

        @Override
        protected void runTask() {
            markDisplayed();
        }

        void markDisplayed() {
            // The shown flag makes repeated calls, from the timer and from a click, record the
            // display only once.
            if (!shown) {
                cancel();
                shown = true;
                AnalyticsTracker.getInstance().record(AnalyticsTracker.Feature.FB_SHORTCUT_CARD);
                Analytics.track(BoostApplication.getInstance(),
                        Analytics.AnalyticsEvent.HOME_CARD_FACEBOOK_SHORTCUT_DISPLAYED);
            }
        }

        void scheduleDisplay() {
            schedule(5 * DateUtils.SECOND_IN_MILLIS);
        }
    };
}
