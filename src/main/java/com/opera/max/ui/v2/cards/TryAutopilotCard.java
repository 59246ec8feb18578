/*
 * Offers autopilot when the VPN controller reports it can be tried, at priority 750 in the
 * always-visible category, and -1 otherwise. refresh sets the title, icon, message and try button,
 * and records display events each time it runs. The button turns autopilot on, opens it and then
 * tracks the click.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CardEvents;
import com.opera.max.ui.v2.VpnController;
import com.opera.max.util.Analytics;
import com.opera.max.web.Autopilot;

public class TryAutopilotCard extends BaseCard {

    public static CardRegistry.CardSpec spec = new CardRegistry.CardSpecImpl(TryAutopilotCard.class) {

        @Override
        public int priority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Only VpnController.canTryAutopilot decides; the context and card state are not
            // consulted.
            return VpnController.canTryAutopilot() ? 750 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    @Keep
    public TryAutopilotCard(Context context) {
        super(context);
    }

    public TryAutopilotCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TryAutopilotCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TryAutopilotCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void refresh() {
        super.refresh();

        titleView.setText(R.string.v2_try_autopilot_card_title);
        iconView.setImageResource(R.drawable.ic_drone_card);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        // The icon background uses the same blue as the small setup prompt.
        setImageBgColorResource(R.color.v2_material_blue_primary);
        messageView.setText(R.string.v2_try_autopilot_card_message);

        primaryButton.setText(R.string.v2_try_it);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Autopilot is set enabled before its screen is launched, and the click is
                // tracked last.
                Autopilot.getInstance().setEnabled(true);
                Autopilot.launch(v.getContext());
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_TRY_AUTOPILOT_TRY_IT_CLICKED);
            }
        });

        CardEvents.getInstance().record(CardEvents.CardId.TRY_AUTOPILOT_CARD);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_TRY_AUTOPILOT_DISPLAYED);
    }
}
