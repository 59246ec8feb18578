/*
 * Shows a card that promotes Facebook Ultra. The static cardInfo gives the card factory a fixed
 * priority and the web-view type. updateContent fills the icon, title and description and picks
 * the action icon from the current VIP mode. It then wires the primary button to launch Facebook
 * Ultra and log a click, and finally logs that the card was displayed.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.AppServices;
import com.opera.max.util.Analytics;
import com.opera.max.util.FacebookUtils;

public final class FacebookHomeCard extends BaseCard {

    public static CardFactory.CardInfo cardInfo = new CardFactory.CardInfoBase(FacebookHomeCard.class) {
        @Override
        public int getPriority(Context context, CardFactory.CardData cardData, CardFactory.CardOptions cardOptions) {
            // Priority is constant at 1000; the context, card data and options are all ignored.
            return 1000;
        }

        @Override
        public CardFactory.ViewType getViewType() {
            return CardFactory.ViewType.WebView;
        }
    };

    @Keep
    public FacebookHomeCard(Context context) {
        super(context);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        iconView.setImageResource(R.drawable.ic_facebook_ultra_color_24);
        titleView.setText(R.string.SS_FACEBOOK_ULTRA_HEADER);
        descriptionView.setText(R.string.SS_SAVE_MOBILE_DATA_SAVE_STORAGE_SPACE_AND_ENHANCE_YOUR_PRIVACY_IN_FACEBOOK);

        // VIP mode is read once per updateContent call, so the launch or install icon only changes
        // on the next update, not when the mode flips.
        actionIconView.setImageResource(
                AppServices.getInstance().vipManager.isVipMode()? R.drawable.ic_launch_white_24 : R.drawable.ic_action_install_white_24);


        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // open FB Ultra
                FacebookUtils.launchFacebookUltra(getContext(), "FacebookHomeCard");

                Analytics.logEvent(getContext(), Analytics.Event.HOME_CARD_FACEBOOK_TRY_FB_CLICKED);
            }
        });
        Analytics.logEvent(getContext(), Analytics.Event.HOME_CARD_FACEBOOK_TRY_FB_DISPLAYED);
    }
}
