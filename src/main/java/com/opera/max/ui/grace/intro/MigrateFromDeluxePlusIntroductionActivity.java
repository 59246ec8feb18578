/*
 * Shows a one-page popup that cannot be swiped, built from the migration message, with an upgrade
 * button and a close button. launchIfNeeded gates the launch and records it in a settings flag.
 * onCreate installs MigrateFromDeluxePlusPagerAdapter, whose page wires its buttons to listener
 * classes that call back through the adapter's static dispatch methods. Both buttons call
 * finish(), but only the upgrade path changes popupResult, which onDestroy reports to Analytics.
 */
package com.opera.max.ui.grace.intro;

import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.TrackedAction;

import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import app.ui.ActivityUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.ViewPagerEx;
import com.opera.max.ui.v2.cards.MigrateFromDeluxePlusCard;

public class MigrateFromDeluxePlusIntroductionActivity extends AppCompatActivity {
    /**
     * Outcome reported in onDestroy; it stays PopupClosed on every exit except the upgrade button.
     */
    private TrackedAction popupResult = TrackedAction.PopupClosed;

    private static boolean isIntroSeen() {
        return SettingsFacade.getSettings().migrateFromDPlusFreShown.getValue();
    }

    // Lets the content lay out behind the status bar.
    private void hideSystemUi() {
        // Applied only while the feature flag is on; LAYOUT_STABLE keeps the insets given to the
        // views fixed when the system bars change.
        if (FeatureFlags.immersiveUiEnabled) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static void launch(Context context) {
        ActivityUtils.startActivitySafely(context, new Intent(context, MigrateFromDeluxePlusIntroductionActivity.class));
    }

    /**
     * Returns true only when a deluxe plan is enabled, the seen flag is still false and the
     * migration card reports eligibility. The flag is set before the launch call, so a second call
     * returns false whatever the launch does.
     */
    public static boolean launchIfNeeded(Context context) {
        if (PlanUtils.isDeluxeEnabled() && !isIntroSeen() && MigrateFromDeluxePlusCard.isMigrationEligible()) {
            markIntroShown();
            launch(context);
            return true;
        }

        return false;
    }

    public static void markIntroShown() {
        SettingsFacade.getSettings().migrateFromDPlusFreShown.setValue(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds4.introductionActivity);

        ActivityUtils.setLightNavigationBar(this, false);
        hideSystemUi();

        ViewPagerEx pager = (ViewPagerEx) findViewById(ResourceIds3.viewPager);
        pager.setSwipeEnabled(false);
        pager.setAdapter(new MigrateFromDeluxePlusPagerAdapter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs once per destroyed instance and reports the popupResult the buttons left.
        Analytics.report(AnalyticsEvent.MIGRATE_FROM_DELUXE_PLUS, popupResult);
    }

    /**
     * Adapter for exactly one page; instantiateItem returns the inflated view itself, which
     * isViewFromObject matches by identity. As an inner class it reaches the activity's
     * popupResult and finish().
     */
    class MigrateFromDeluxePlusPagerAdapter extends PagerAdapter {
        private MigrateFromDeluxePlusPagerAdapter() {}

        // Entry points for the page's click listener classes.
        public static void dispatchUpgradeClick(MigrateFromDeluxePlusPagerAdapter adapter, Context context, View view) {
            adapter.onUpgradeClick(context, view);
        }

        public static void dispatchDismissClick(MigrateFromDeluxePlusPagerAdapter adapter, View view) {
            adapter.onDismissClick(view);
        }

        private View createPage(ViewGroup container) {
            Context context = container.getContext();

            View view = LayoutInflater.from(context)
                    .inflate(ResourceIds4.migrateFromDeluxePlusPage, container, false);

            // The upgrade name fills "%1$s" and the current plan name fills "%2$s", each inserted
            // with its own bold StyleSpan.
            String upgradeName = context.getString(PurchaseDialogs.dialogIconRes);
            String planName = PlanUtils.getCurrentName();

            SpannableStringBuilder str1 = new SpannableStringBuilder(context.getString(ResourceIds.migrateFromDeluxePlusMessage));
            StringUtils.replacePlaceholder(str1, "%1$s", upgradeName, new StyleSpan(Typeface.BOLD));
            StringUtils.replacePlaceholder(str1, "%2$s", planName, new StyleSpan(Typeface.BOLD));

            TextView textView = (TextView) view.findViewById(ResourceIds3.migrateMessage);
            textView.setText(str1);

            View btn = view.findViewById(ResourceIds3.upgradeButton);
            // Both listeners hold this adapter; the upgrade one also holds the container's
            // context, which onUpgradeClick later uses to start PremiumActivity.
            btn.setOnClickListener(new MigrateUpgradeClickListener(this, context));

            View btnClose = view.findViewById(ResourceIds3.closeButton);
            btnClose.setOnClickListener(new MigrateDismissClickListener(this));

            // The page is attached here because a PagerAdapter's instantiateItem must add its own
            // view to the container.
            container.addView(view);

            return view;
        }

        private void onUpgradeClick(Context context, View view) {
            // Set before finish() so the later onDestroy reports PopupClicked. finish() only asks
            // the activity to close, so the same context can still start PremiumActivity
            // afterwards.
            popupResult = TrackedAction.PopupClicked;
            finish();
            PremiumActivity.start(context);
        }

        private void onDismissClick(View view) {
            finish();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
