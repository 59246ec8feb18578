/*
 * Prompts the user to set up autopilot, ranked 1000 in the AutopilotSetup category while autopilot
 * reports that it needs setup, and -1 otherwise. The texts, icon, setup button and display events
 * are all set once in initViews rather than on each refresh.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CardEvents;
import com.opera.max.util.Analytics;
import com.opera.max.web.Autopilot;

public class AutopilotOffCard extends BaseCard {

    public static CardRegistry.CardSpec spec = new CardRegistry.CardSpecImpl(AutopilotOffCard.class) {

        @Override
        public int priority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return Autopilot.getInstance().needsSetup() ? 1000 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AutopilotSetup;
        }
    };

    @Keep
    public AutopilotOffCard(Context context) {
        super(context);
    }

    public AutopilotOffCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutopilotOffCard(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AutopilotOffCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView.setText(R.string.v2_autopilot_setup_card_title);
        iconView.setImageResource(R.drawable.ic_drone_card);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // The color is set directly as the icon view's background, where the other cards call
        // setImageBgColorResource.
        iconView.setBackgroundResource(R.color.v2_material_blue_primary);
        messageView.setText(R.string.v2_autopilot_setup_card_message);

        primaryButton.setText(R.string.v2_set_up);
        // The click launches autopilot with the clicked view's context first and tracks the click
        // afterwards.
        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Autopilot.launch(v.getContext());
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_OFF_SET_UP_CLICKED);
            }
        });

        // Recorded as the views are set up, once per card instance.
        CardEvents.getInstance().record(CardEvents.CardId.AUTOPILOT_OFF_CARD);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_OFF_DISPLAYED);
    }
}
