/*
 * Small card warning about apps that are not protected, with a title and coloured summary built
 * from AppManager's set of unprotected apps. Both static descriptors use one visibility test:
 * boost inactive, a caller-supplied flag true, and a non-empty unprotected set. The dashboard
 * passes privacyOn as the flag, and reports pass whether the timeline is allowed for the report
 * period. A click records an analytics event and opens the unprotected apps screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.WebConnectionManager;

import java.util.Iterator;
import java.util.Set;
import com.opera.max.global.R;

public class UnprotectedAppsCardSmall extends BaseCard {

    @Keep
    public UnprotectedAppsCardSmall(Context context) {
        super(context);
    }

    public UnprotectedAppsCardSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    @Override
    protected void initViews() {
        super.initViews();

        iconView.setImageResource(R.drawable.dashboard_ic_unprotected_apps);
        setIconTint(R.color.dashboard_icon_tint_rejected);

        // The summary is built once here; it changes only when updateSummary is called again.
        updateSummary();

        setPrimaryButtonText(R.string.v2_apps_see_all, UnprotectedAppsCardSmall::onCardClick);
        Analytics.sendEvent(AnalyticsEvent.CARD_UNPROTECTED_APPS_SMALL_DISPLAYED);
    }

    private static void openUnprotectedApps(View view) {
        Context context = view.getContext();
        Analytics.sendEvent(AnalyticsEvent.CARD_UNPROTECTED_APPS_SMALL_CLICKED);
        Intent intent = BoostNotificationManager.getUnprotectedAppsIntent(context);
        // The enter transition is used only when the context resolves to a ReportActivity;
        // elsewhere the intent starts plainly.
        if (ActivityUtils.getActivity(context) instanceof ReportActivity) {
            ActivityUtils.startActivityWithEnterTransition(context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private static boolean isUnprotectedVisible(Context context, boolean hasBeenOnTop) {
        // All three conditions must hold, and the app set is fetched only if the first two pass.
        return !BoostManager.isBoostActive()
                && hasBeenOnTop
                && !AppManager.getInstance(context).getUnprotectedApps().isEmpty();
    }

    public static void onCardClick(View view) {
        openUnprotectedApps(view);
    }

    public static CardRegistry.CardItem unprotectedCardType = new CardRegistry.CardRuleBase(UnprotectedAppsCardSmall.class) {

        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext context2) {
            // privacyOn fills the hasBeenOnTop parameter; a visible card gets priority 0,
            // otherwise -1.
            boolean visible = isUnprotectedVisible(context, state.privacyOn);
            return visible ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    public static CardFactory.CardProvider unprotectedReportType = new CardFactory.BaseCardProvider(UnprotectedAppsCardSmall.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            // Weight is 0.5 when the visibility test passes and 0 otherwise.
            return isUnprotectedVisible(context, WebConnectionManager.ensureInstance(context).isTimelineAllowed(params.period)) ? 0.5f : 0.0f;
        }
    };

    public void updateSummary() {
        AppManager appManager = AppManager.getInstance(getContext());
        Set<AppManager.AppInfo> apps = appManager.getUnprotectedApps();

        // The singular header is used only for exactly one app.
        titleView.setText(apps.size() == 1 ? R.string.v2_app_unprotected_flipper_item_header : R.string.v2_apps_unprotected_flipper_item_header);

        int appColor = ContextCompat.getColor(getContext(), R.color.accent_blue);

        // The label for one app replaces %s and is coloured accent blue.
        if (apps.size() == 1) {
            AppManager.AppInfo app = apps.iterator().next();
            SpannableStringBuilder summary = new SpannableStringBuilder(getContext().getString(R.string.v2_apps_unprotected_summary_short));
            StringUtils.replacePlaceholder(summary, "%s", app.getLabel(), new ForegroundColorSpan(appColor));
            messageView.setText(summary);
        }
        else if (apps.size() == 2) {
            // With two apps, the labels fill %1$s and %2$s in the set's iteration order, so their
            // order depends on the set.
            Iterator<AppManager.AppInfo> iterator = apps.iterator();
            AppManager.AppInfo app1 = iterator.next();
            AppManager.AppInfo app2 = iterator.next();
            SpannableStringBuilder summary = new SpannableStringBuilder(getContext().getString(R.string.v2_apps_unprotected_summary_shorter));
            StringUtils.replacePlaceholder(summary, "%1$s", app1.getLabel(), new ForegroundColorSpan(appColor));
            StringUtils.replacePlaceholder(summary, "%2$s", app2.getLabel(), new ForegroundColorSpan(appColor));
            messageView.setText(summary);
        }
        else {
            // Three or more apps, and also zero, use the plural form with the formatted count in
            // %d. For example, 5 apps select the quantity-5 string, with 5 coloured blue.
            SpannableStringBuilder summary = new SpannableStringBuilder(getResources().getQuantityString(R.plurals.v2_apps_unprotected_summary_long, apps.size()));
            StringUtils.replacePlaceholder(summary, "%d", StringUtils.formatNumber(apps.size()), new ForegroundColorSpan(appColor));
            messageView.setText(summary);
        }
    }

}
