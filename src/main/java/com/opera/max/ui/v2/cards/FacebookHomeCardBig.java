/*
 * Builds the large variant of the Facebook Ultra card on top of LargeCard, with a large image and
 * a longer description. Its descriptor and update flow match the small card: a fixed priority, the
 * web-view type, an action icon chosen by VIP mode, a button that launches Facebook Ultra and logs
 * a click, and a display event on every update.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import androidx.annotation.Keep;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.AppServices;
import com.opera.max.util.Analytics;
import com.opera.max.util.FacebookUtils;

public final class FacebookHomeCardBig extends LargeCard {

    public static CardFactory.CardInfo cardInfo = new CardFactory.CardInfoBase(FacebookHomeCardBig.class) {
        @Override
        public int getPriority(Context context, CardFactory.CardData cardData, CardFactory.CardOptions cardOptions) {
            return 1000;
        }

        @Override
        public CardFactory.ViewType getViewType() {
            return CardFactory.ViewType.WebView;
        }
    };

    @Keep
    public FacebookHomeCardBig(Context context) {
        super(context);
    }

    @Override
    protected void updateContent() {
        super.updateContent();
        iconView.setImageResource(R.drawable.img_fb_large_card);
        titleView.setText(R.string.SS_FACEBOOK_ULTRA_HEADER);
        descriptionView.setText(R.string.SS_ULTRA_FAST_ULTRA_LIGHT_AND_ULTRA_PRIVATE_SAVE_MOBILE_DATA_SAVE_STORAGE_SPACE_AND_ENHANCE_YOUR_PRIVACY_IN_FACEBOOK);

        actionIconView.setImageResource(
                AppServices.getInstance().vipManager.isVipMode()? R.drawable.ic_launch_white_24 : R.drawable.ic_action_install_white_24);


        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This source string tells this launch apart from the small card's, which passes
                // its own class name.
                FacebookUtils.launchFacebookUltra(getContext(), "FacebookHomeCardBig");

                Analytics.logEvent(getContext(), Analytics.Event.HOME_CARD_FACEBOOK_TRY_FB_BIG_CLICKED);
            }
        });
        // Logged on each updateContent call, so repeated updates count as repeated displays.
        Analytics.logEvent(getContext(), Analytics.Event.HOME_CARD_FACEBOOK_TRY_FB_BIG_DISPLAYED);
    }
}
