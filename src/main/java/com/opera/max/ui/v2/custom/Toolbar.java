/*
 * An app toolbar that draws hint icons over its navigation button and its launch-application
 * button. In drawer mode, the navigation badge depends on blockingFeatures or upgradeBanners. The
 * launch badge depends on the launchButton condition. Listeners are bound on attach and cleared on
 * detach. Their callbacks, run() and onChanged(), only invalidate, so dispatchDraw re-checks every
 * condition on the next frame.
 */
package com.opera.max.ui.v2.custom;

import app.resources.ResourceIds3;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.util.TextUtil;

import java.util.ArrayList;

public class Toolbar extends androidx.appcompat.widget.Toolbar implements FeatureHintManager.HintListener, PromoStateStore.Callback {

    /**
     * Built once per toolbar from the app-wide FeatureHintManager over the listed features.
     * Whether it is satisfied decides the navigation badge.
     */
    private final FeatureHintManager.HintCondition blockingFeatures
            = FeatureHintManager.getInstance(BoostApplication.getAppContext()).createCondition(
                new FeatureHintManager.Feature[]{
                FeatureHintManager.Feature.AppSavingsBlocking,
                FeatureHintManager.Feature.AppPrivacyBlocking,
                FeatureHintManager.Feature.AppMobileBlocking,
                FeatureHintManager.Feature.AppWifiBlocking,
                FeatureHintManager.Feature.AppBackgroundBlocking,
                FeatureHintManager.Feature.SavingsNotificationSetting,
                FeatureHintManager.Feature.Privacy,
                FeatureHintManager.Feature.VIPMode,
                FeatureHintManager.Feature.DNSPicker,
                FeatureHintManager.Feature.WiFiScan,
                FeatureHintManager.Feature.CountrySelector}, 0);

    private final FeatureHintManager.HintCondition launchButton =
            FeatureHintManager.Feature.LaunchApplicationButton.toCondition();

    /**
     * The navigation badge is also shown when this promo trigger's check() passes.
     */
    private final PromoStateStore.PromoTrigger upgradeBanners = PromoStateStore.PromoTrigger.of(
            PromoStateStore.Promo.ShouldUpgradeFromDeluxe,
            PromoStateStore.Promo.MigrateFromDeluxePlus,
            PromoStateStore.Promo.VpnDiscount,
            PromoStateStore.Promo.NewVpnPlans
    );

    private boolean drawerMode = false;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finds the navigation button by matching its content description. Returns null when no
     * description is set or nothing matches, and takes the first match if several do.
     */
    private View findNavigationButton() {
        CharSequence contentDescription = getNavigationContentDescription();
        if (TextUtil.isEmpty(contentDescription))
            return null;

        ArrayList<View> outViews = new ArrayList<>();
        findViewsWithText(outViews, contentDescription, FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        if (outViews.isEmpty())
            return null;

        return outViews.get(0);
    }

    @Override
    public void run() {
        invalidate();
    }

    @Override
    public void onChanged() {
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after super.dispatchDraw so the icon sits on top of the child views.
        if (drawerMode && (blockingFeatures.isSatisfied() || upgradeBanners.check())) {
            View navigationButton = findNavigationButton();
            if (navigationButton != null) {
                FeatureHintManager.getInstance(getContext()).drawIcon(canvas, navigationButton, this);
            }
        }

        if (launchButton.isSatisfied()) {
            View launchApp = findViewById(ResourceIds3.launchApplicationButton);
            // The launch button may be absent from a given toolbar, in which case no icon is
            // drawn.
            if (launchApp != null) {
                FeatureHintManager.getInstance(getContext()).drawIcon(canvas, launchApp, this);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bound here, and unbound in onDetachedFromWindow, so a detached toolbar stops receiving
        // invalidation callbacks.
        launchButton.setListener(this);
        blockingFeatures.setListener(this);
        upgradeBanners.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        upgradeBanners.unbind();
        launchButton.setListener(null);
        blockingFeatures.setListener(null);
    }

    /**
     * Does not invalidate, so the change shows on the next draw.
     */
    public void setDrawerMode(boolean drawerMode) {
        this.drawerMode = drawerMode;
    }
}
