/*
 * A large version of the autopilot setup prompt, with the same priority rule and category as the
 * small card but built on BigBaseCard, with a big icon and a drawable background. Unlike the small
 * card, it fills its views, button and display events in refresh, so the events are recorded on
 * every refresh.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CardEvents;
import com.opera.max.util.Analytics;
import com.opera.max.web.Autopilot;

public final class AutopilotOffCardBig extends BigBaseCard {

    public static CardRegistry.CardSpec spec = new CardRegistry.CardSpecImpl(AutopilotOffCardBig.class) {

        @Override
        public int priority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // 1000 while autopilot needs setup, the same rule as the small setup card, and -1
            // otherwise.
            return Autopilot.getInstance().needsSetup() ? 1000 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AutopilotSetup;
        }
    };

    @Keep
    public AutopilotOffCardBig(Context context) {
        super(context);
    }

    public AutopilotOffCardBig(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutopilotOffCardBig(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument view constructor it calls exists only from API level 21.
     */
    @TargetApi(21)
    public AutopilotOffCardBig(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void refresh() {
        super.refresh();

        iconView.setImageResource(R.drawable.ic_drone_big_card);
        iconView.setBackgroundResource(R.drawable.v2_card_top_background_autopilot);
        titleView.setText(R.string.v2_autopilot_setup_card_title);
        messageView.setText(R.string.v2_autopilot_setup_card_message);

        primaryButton.setText(R.string.v2_set_up);
        // Launches autopilot with the clicked view's context, then tracks the click.
        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Autopilot.launch(v.getContext());
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_OFF_BIG_SET_UP_CLICKED);
            }
        });

        CardEvents.getInstance().record(CardEvents.CardId.AUTOPILOT_OFF_CARD_BIG);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_OFF_BIG_DISPLAYED);
    }
}
