/*
 * Shows a large result card that invites the user to try the Facebook web view. It picks one of
 * three image, title and message sets at random on each bind. Its descriptor borrows the weight of
 * FacebookWebViewCard, so both cards share the same show conditions, and it reports the
 * FacebookWebView action.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.Analytics;
import com.opera.max.util.FacebookUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public final class FacebookWebViewBigCard extends BigTemplateCard {

    /**
     * Each row holds a drawable id, a title string id and a message string id, in that order, read
     * by index 0, 1 and 2 in bindContent.
     */
    private final static int[][] layouts = {
        {
                R.drawable.img_fb_large_card,
                R.string.v2_facebook_webview_card_try_fb_savings_title,
                R.string.v2_facebook_webview_card_big_take_the_cover_message
        },
        {
                R.drawable.img_fb_can_large_card,
                R.string.v2_facebook_webview_card_save_data_title,
                R.string.v2_facebook_webview_card_try_fb_savings_message
        },
        {
                R.drawable.img_fb_like_large_card,
                R.string.v2_facebook_webview_card_three_times_title,
                R.string.v2_facebook_webview_card_big_three_times_message
        }
    };

    public static ResultCards.ResultDescriptor cardType = new ResultCards.ResultDescriptorBase(FacebookWebViewBigCard.class) {
        @Override
        public float getWeight(Context context, ResultActivity.LaunchParams params) {
            // Delegating means this weight is 0 whenever FacebookWebViewCard.shouldShow is false.
            return FacebookWebViewCard.cardType.getWeight(context, params);
        }

        @Override
        public List<ResultCards.ResultAction> getActions(ResultActivity.LaunchParams params) {
            return Arrays.asList(ResultCards.ResultAction.FacebookWebView);
        }
    };

    public FacebookWebViewBigCard(Context context) {
        super(context);
    }

    public FacebookWebViewBigCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FacebookWebViewBigCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FacebookWebViewBigCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void bindContent() {
        super.bindContent();

        // nextInt(layouts.length) yields 0 to 2 here, so each row is equally likely; an added row
        // is picked up with no other change.
        int[] layout = layouts[new Random().nextInt(layouts.length)];

        icon.setImageResource(layout[0]);
        title.setText(layout[1]);
        message.setText(layout[2]);
        primaryButton.setText(R.string.v2_try_it);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name passed along identifies this card as the launch source of the web view.
                FacebookUtils.launchWebView(getContext(), "FacebookWebViewBigCard");
                Analytics.track(getContext(),
                        Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_TRY_FB_BIG_CLICKED);
            }
        });

        // Fires on every bind, so a card bound twice logs two displays.
        Analytics.track(getContext(),
                Analytics.AnalyticsEvent.CARD_FACEBOOK_WEBVIEW_TRY_FB_BIG_DISPLAYED);
    }
}
