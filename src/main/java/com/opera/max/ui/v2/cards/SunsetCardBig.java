/*
 * Builds a dashboard card that shows a sunset notice. The title carries a bold formatted date, and
 * the message adds an extra sentence and a store link only in some cases. Two static descriptors
 * register it: one gives a fixed weight of 0.5 and excludes the Sunset card id, and the other
 * gives priority 500 only while SubscriptionTextUtils.isPlanActive() holds. Whether the plan was
 * active is captured once in enabled when the card is built. onResume either posts an update, when
 * the plan has since become active, or starts the plan listener and watcher and renders the text;
 * onPause stops both. Host callbacks and click listeners reach the private logic through the
 * static forwarders at the end.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;

import java.util.Collections;
import java.util.List;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import ui.sunset.SunsetPopupFragment;
import app.ui.ActivityUtils;

public final class SunsetCardBig extends TextScalingCard implements CardHost {
    public static CardFactory.CardProvider sunsetCardSpec = new CardFactory.BaseCardProvider(SunsetCardBig.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return 0.5f;
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Collections.singletonList(CardFactory.CardId.Sunset);
        }
    };
    public static CardRegistry.CardItem sunsetCardInfo = new CardRegistry.CardRuleBase(SunsetCardBig.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return SubscriptionTextUtils.isPlanActive() ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Sunset;
        }
    };
    private final PlanManager.PlanListener networkListener = new SunsetCardBigCallback(this);
    private final SubscriptionTextUtils.PlanChangeWatcher scheduler;

    private CardListener removalHandler;
    /**
     * Snapshot of isPlanActive() taken at construction. It picks the button label and the click
     * behaviour, and shouldRefresh compares it with the live value; it is not reassigned anywhere
     * in this class.
     */
    private boolean enabled = SubscriptionTextUtils.isPlanActive();
    /**
     * Chooses showFromSettings over show in the popup, skips markDisplayed on resume, and forces
     * the extra sentence in buildDetailText.
     */
    private boolean expanded;

    @Keep
    public SunsetCardBig(Context context) {
        super(context);
        // The watcher gets a callback bound to this card, but it only runs between onResume and
        // onPause.
        this.scheduler = new SubscriptionTextUtils.PlanChangeWatcher(new SunsetCardBigNestedCallback(this));
        setupViews();
    }

    /*package*/
    static SpannableStringBuilder buildDetailText(Context context, boolean expanded) {
        SpannableStringBuilder detailText = new SpannableStringBuilder();
        if (BoostManager.isEnabled()) {
            detailText.append(context.getString(ResourceIds.sunset_card_message_alt));
        } else {
            detailText.append(context.getString(ResourceIds.sunset_card_message));
        }
        SubscriptionTextUtils.appendFormattedDate(detailText, "%s");
        if (FeatureFlags.isWebFeatureEnabled() && (expanded || PlanManager.getInstance().isPremiumOrAbove())) {
            detailText.append(" ");
            detailText.append(context.getString(ResourceIds.sunset_card_extra_message));
            SubscriptionTextUtils.appendGooglePlayLink(detailText, "%s", false);
        }
        return detailText;
    }

    /**
     * With an active plan, the popup needs a FragmentActivity behind the anchor's context, and any
     * other activity gets nothing. Without an active plan, SubscriptionTextUtils.showSunsetCard is
     * called instead.
     */
    private void showSettingsDialog(View anchor) {
        if (enabled) {
            Activity activity = ActivityUtils.getActivity(anchor.getContext());
            if (activity instanceof FragmentActivity) {
                if (expanded) {
                    SunsetPopupFragment.showFromSettings((FragmentActivity) activity);
                } else {
                    SunsetPopupFragment.show((FragmentActivity) activity);
                }
            }
        } else {
            SubscriptionTextUtils.showSunsetCard();
        }
    }

    private void setupViews() {
        iconView.setImageResource(ResourceIds2.sunset_card_icon);
        titleView.setText(buildTitleText(getContext()));
        titleView.setMaxLines(3);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        // One listener serves both states; only the label differs, and showSettingsDialog decides
        // what a click does from enabled.
        SunsetCardBigClickListener clickListener = new SunsetCardBigClickListener(this);
        if (enabled) {
            setEnabledPrimaryButton(ResourceIds.card_primary_action, clickListener);
        } else {
            setEnabledPrimaryButton(ResourceIds.sunset_card_action, clickListener);
        }
    }

    /*package*/
    static SpannableStringBuilder buildTitleText(Context context) {
        SpannableStringBuilder titleText = new SpannableStringBuilder();
        titleText.append(context.getString(ResourceIds.sunset_card_title));
        SubscriptionTextUtils.appendFormattedDate(titleText, "%s", new StyleSpan(Typeface.BOLD));
        return titleText;
    }

    /**
     * Disables text scaling and allows up to five message lines when the card is shown in its
     * large placement.
     */
    public void applyLargeLayout() {
        setTextScalingEnabled(false);
        messageView.setMaxLines(5);
    }

    /**
     * True only when the card was built while the plan was inactive and the plan is active now,
     * which means its label and click behaviour are out of date.
     */
    private boolean shouldRefresh() {
        return !enabled && SubscriptionTextUtils.isPlanActive();
    }

    @Override
    public void setHost(Object card) {
        if (card instanceof CardListener) {
            removalHandler = (CardListener) card;
        }
    }

    @Override
    public void onDestroy() {
        removalHandler = null;
    }

    @Override
    public void onPause() {
        // Undoes both registrations made by the non-stale branch of onResume.
        scheduler.stopWatching();
        PlanManager.getInstance().removePlanListener(networkListener);
    }

    @Override
    public void onResume() {
        // An out-of-date card registers nothing and posts an update through the host. Otherwise it
        // marks the promo displayed (non-expanded only), starts listening and renders the message.
        if (shouldRefresh()) {
            scheduleUpdate();
        } else {
            if (!expanded) {
                PromoStateStore.Promo.MaxSunset.markDisplayed();
            }
            PlanManager.getInstance().addPlanListener(networkListener);
            scheduler.startWatching();
            updateText();
        }
    }

    private void requestRemoval() {
        if (removalHandler != null) {
            removalHandler.requestCardRemoval(SunsetCardBig.this);
        }
    }

    /**
     * Posts the runnable only while a host is attached; without one the stale card is left as it
     * is.
     */
    private void scheduleUpdate() {
        if (removalHandler != null) {
            post(new SunsetCardBigRunnable(this));
        }
    }

    private void refreshIfNeeded() {
        if (shouldRefresh()) {
            scheduleUpdate();
        }
    }

    private void updateText() {
        messageView.setText(buildDetailText(getContext(), expanded));
    }

    public static void handleClick(SunsetCardBig sunsetCardBig, View sunsetCardBigV) {
        sunsetCardBig.showSettingsDialog(sunsetCardBigV);
    }

    public static void refreshFromHost(SunsetCardBig sunsetCardBig) {
        sunsetCardBig.refreshIfNeeded();
    }

    public static void removeFromHost(SunsetCardBig sunsetCardBig) {
        sunsetCardBig.requestRemoval();
    }

    public static void updateTextFromHost(SunsetCardBig sunsetCardBig) {
        sunsetCardBig.updateText();
    }
}
