/*
 * Shows how many apps autopilot is working on, with a button to manage it, while autopilot is
 * active and the card state is visible. initViews fills the fixed parts and calls updateStatus
 * once. After that, the autopilot listener runs updateStatus again on each change for as long as
 * the card is attached. updateStatus reads the active app count, picks the plural message for it
 * and shows the formatted number in bold blue.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Typeface;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.CardEvents;
import com.opera.max.util.Analytics;
import com.opera.max.util.TextUtil;
import com.opera.max.web.Autopilot;

public class AutopilotOnCard extends BaseCard implements CardLifecycle {

    public static CardRegistry.CardSpec spec = new CardRegistry.CardSpecImpl(AutopilotOnCard.class) {

        @Override
        public int priority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Needs both the card state's visible flag and an active autopilot; 500 sits below the
            // try card's 750 and the setup cards' 1000.
            return cardState.visible && Autopilot.getInstance().isActive() ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.AlwaysVisible;
        }
    };

    /**
     * Keeps the app count current after initViews. It is added in onAttach and removed in
     * onDetach, and the two must stay paired so no listener remains after detach.
     */
    private final Autopilot.AutopilotListener autopilotListener = new Autopilot.AutopilotListener() {
        @Override
        public void onChange() {
            updateStatus();
        }
    };

    @Keep
    public AutopilotOnCard(Context context) {
        super(context);
    }

    public AutopilotOnCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutopilotOnCard(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AutopilotOnCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView.setText(R.string.v2_autopilot_on_card_title);

        iconView.setImageResource(R.drawable.ic_drone_card);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setBackgroundResource(R.color.v2_boost_green);

        updateStatus();

        primaryButton.setText(R.string.v2_manage);
        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Autopilot.launch(v.getContext());
                Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_ON_MANAGE_CLICKED);
            }
        });

        CardEvents.getInstance().record(CardEvents.CardId.AUTOPILOT_ON_CARD);
        Analytics.track(getContext(), Analytics.AnalyticsEvent.CARD_AUTOPILOT_ON_DISPLAYED);
    }

    /**
     * The count both picks the plural form and replaces the %d placeholder as text, not through
     * String.format; for example, 3 active apps select the form for 3 and show a bold blue 3.
     */
    private void updateStatus() {
        Autopilot autopilot = Autopilot.getInstance();
        int appCount = autopilot.getActiveApps().size();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getResources().getQuantityString(R.plurals.v2_autopilot_on_card_message, appCount));
        String appCountStr = TextUtil.formatNumber((long) appCount);
        TextUtil.applySpans(stringBuilder, "%d", appCountStr,
                new StyleSpan(Typeface.BOLD),
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.v2_accent_blue)));
        messageView.setText(stringBuilder);
    }

    @Override
    public void onAttach(Object container) {
        Autopilot.getInstance().addListener(autopilotListener);
    }

    /**
     * Refresh and pause need no work, since count updates arrive only through the listener.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDetach() {
        Autopilot.getInstance().removeListener(autopilotListener);
    }
}
