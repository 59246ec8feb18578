/*
 * Points to the system privacy settings only on OEM builds, and only when an intent for that
 * screen can be made. The home rule and the report provider share isOffered. A click builds the
 * intent again and starts it only when it is not null.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IntentUtils;

import app.ui.ActivityUtils;

/**
 * On a device maker's build, points to the system privacy settings, where the app's privacy
 * protection is managed.
 */
public class OemManagePrivacyCard extends BaseCard {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(OemManagePrivacyCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            // Priority 0 when offered; -1 hides the card.
            return isOffered(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Privacy;
        }
    };

    public static CardFactory.CardProvider oemManagePrivacyProvider = new CardFactory.BaseCardProvider(OemManagePrivacyCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight 0.25, and only on privacy reports.
            return params.isPrivacy() && isOffered(context) ? 0.25f : 0;
        }
    };

    @Keep
    public OemManagePrivacyCard(Context context) {
        super(context);
    }

    private static Intent settingsIntent(Context context) {
        // A null result means there is no screen to open; both isOffered and onPrivacyClick check
        // for it.
        return IntentUtils.createSettingsIntent(context, Settings.ACTION_PRIVACY_SETTINGS, null);
    }

    private static boolean isOffered(Context context) {
        // The flag is tested first, so the intent is never built on other builds.
        return FeatureFlags.getInstance().isOemBuild() && settingsIntent(context) != null;
    }

    public static void onPrivacyClick(View view) {
        Intent intent = settingsIntent(view.getContext());
        // Checked again at click time; without an intent the click does nothing.
        if (intent != null) {
            ActivityUtils.startActivitySafely(view.getContext(), intent);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_privacy);
        titleView.setText(R.string.v2_oem_manage_privacy_title);
        messageView.setText(R.string.v2_oem_manage_privacy_message);
        setPrimaryButtonText(R.string.v2_open, new OemManagePrivacyClickListener());
    }
}
