/*
 * Tip card about Facebook video autoplay with two buttons: the secondary one hides the tip by
 * storing a setting, the primary one opens a Facebook link through WebAppUtils. The click
 * listeners hold no card reference and reach the static onEnableAutoplayClick and
 * onFacebookOpenClick entry points.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.AdTiming;
import com.opera.max.webapps.WebAppUtils;
import app.ui.StringUtils;
import res.Colors;
import res.Drawables;
import res.Strings;
import model.UrlUtils;

public class FacebookVideoAutoplayCard
		extends CardLayout {
    @Keep
    public FacebookVideoAutoplayCard(Context context) {
        super(context);
    }

    /**
     * Only stores hideFbVideoTipCard as true, which makes canEnableAutoplay return false from then
     * on.
     */
    private static void enableAutoplay(View view) {
        SettingsFacade.getSettings().hideFbVideoTipCard.setValue(true);
    }

    private static void openFacebookPage(String url, View view) {
        WebAppUtils.openUrl(view.getContext(), UrlUtils.find("facebook"), url, true);
    }

    /**
     * True only while AdTiming is available and the tip has not been hidden.
     */
    public static boolean canEnableAutoplay() {
        return AdTiming.isAvailable() && !SettingsFacade.getSettings().hideFbVideoTipCard.getValue();
    }

    public static void onFacebookOpenClick(String url, View v) {
        FacebookVideoAutoplayCard.openFacebookPage(url, v);
    }

    public static void onEnableAutoplayClick(View v) {
        FacebookVideoAutoplayCard.enableAutoplay(v);
    }

    @Override // CardLayout
    protected void inflateLayout(Context context) {
        super.inflateLayout(context);
        setImage(Drawables.facebook_autoplay_image);
        setIconTint(Colors.facebook_autoplay_tint);
        message.setText(Strings.facebook_autoplay_message);
        secondaryButton.setText(Strings.facebook_autoplay_secondary_button);
        secondaryButton.setOnClickListener(new FacebookAutoplayClickListener());
        // An empty link hides the buttons through setButtonsVisible(false), and the primary button
        // then gets no text or listener.
        String facebookUrl = AdTiming.getFacebookLink();
        if (StringUtils.isEmpty(facebookUrl)) {
            setButtonsVisible(false);
        } else {
            primaryButton.setText(Strings.facebook_autoplay_primary_button);
            primaryButton.setOnClickListener(new FacebookAutoplayUrlClickListener(facebookUrl));
        }
    }
}
