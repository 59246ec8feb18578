/*
 * A card that prompts the user to enable notifications. It is offered only while
 * NotificationHelper reports refresh disabled and the section's card string is non-empty after
 * trimming. Two static descriptors publish it: a CardRegistry rule with priority 0 when shown and
 * -1 otherwise, in the Other category, and a CardFactory provider with weight 0.25 or 0. The host
 * passed to setHost must be a CardListener for the card to request its own removal. onDestroy
 * drops that listener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

import androidx.annotation.Keep;

import app.ui.StringUtils;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.StringKeys;
import com.opera.max.web.NotificationHelper;

public class StatusCardBase extends BaseCard implements CardHost {

    public static CardRegistry.CardItem cardType = new CardRegistry.CardRuleBase(StatusCardBase.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return shouldShowCard(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };
    public static CardFactory.CardProvider priority = new CardFactory.BaseCardProvider(StatusCardBase.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return StatusCardBase.shouldShowCard(context) ? 0.25F : 0.0F;
        }
    };

    /**
     * Both checks must pass. If StringUtils.trimToNull returns null for the card text, the card is
     * hidden even while notifications are off, so it never shows an empty message.
     */
    private static boolean shouldShowCard(Context context) {
        return !NotificationHelper.getInstance().refreshEnabled() &&
               StringUtils.trimToNull(context.getString(StringKeys.Section.Card.getStringId())) != null;
    }

    private CardListener cardListener;

    @Keep
    public StatusCardBase(Context context) {
        super(context);
    }

    /** The card's text asks for notifications; its button asks the system, or opens its settings once the permission is there. */
    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.ic_notification_opt_in);
        titleView.setText(R.string.PERMISSION_TITLE);
        messageView.setText(StringKeys.Section.Card.getStringId());
        setPrimaryButtonText(R.string.enable_notifications_action, view -> {
            if (!StringKeys.showPermissionDialog(getContext(), StringKeys.StringKeyType.MasterNotification))
                StringKeys.showSettingsPrompt(getContext(), StringKeys.StringKeyType.MasterNotification);
        });
    }

    @Override
    public void setHost(Object host) {
        // A host that is not a CardListener leaves any earlier listener in place, so removal
        // requests keep going to that earlier listener.
        if (host instanceof CardListener)
            cardListener = (CardListener) host;
    }

    /** Once notifications are allowed, e.g. in the settings that the button opened, the card asks to go. */
    @Override
    public void onResume() {
        if (cardListener != null && NotificationHelper.getInstance().refreshEnabled())
            cardListener.requestCardRemoval(this);
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // With the listener cleared, a later onResume cannot ask a destroyed card's host to remove
        // it.
        cardListener = null;
    }
}
