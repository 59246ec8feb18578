/*
 * Shows a pink "try it" card for the Instagram app; its primary button records the click, launches
 * the app by package name and logs analytics. bindContent fills the image, title, description and
 * button, then logs a display event each time it runs. The static descriptor decides when the card
 * may appear.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.util.Analytics;
import com.opera.max.util.AppSettings2;

public class InstagramCard extends AppCardBase {

    @Keep
    public InstagramCard(Context context) {
        super(context);
    }

    public InstagramCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstagramCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InstagramCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void bindContent() {
        super.bindContent();
        image.setImageResource(R.drawable.ic_instagram_white_48);
        setImageBgColorResource(R.color.card_left_color_pink_instagram);
        // The app name is passed as the format argument of a shared savings-card title string, not
        // taken from resources.
        title.setText(getContext().getString(R.string.v2_app_savings_card_title, "Instagram"));
        description.setText(R.string.v2_instagram_card_message);

        primaryButton.setText(R.string.v2_try_it);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is marked before launching so it is recorded even if the launch leaves
                // this screen.
                markClicked();
                launchApp("com.instagram.android");
                Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_INSTAGRAM_TRY_CLICKED);
            }
        });

        // Tracking runs on every bind, so one card bound twice counts two displays.
        AnalyticsTracker.getInstance().track(AnalyticsTracker.Event.INSTAGRAM_CARD);
        Analytics.logEvent(getContext(), Analytics.AnalyticsEvent.CARD_INSTAGRAM_DISPLAYED);
    }

    public static CardRegistry.CardDescriptor instagramDescriptor = new CardRegistry.CardDescriptorBase(InstagramCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priority is 0 only when the card state is enabled, its timeline is available and
            // data saving is off; any other combination returns -1.
            return cardState.enabled && cardState.timeline.isAvailable()
                && !AppSettings2.getInstance().isDataSavingEnabled()
                    ? 0
                    : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };
}
