package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.max.ui.dashboard.FeatureHintManager;

import java.util.Collections;

/**
 * The screens' names for the feature hints that FeatureHintManager keeps: a Hint is the manager's
 * Feature of the same name, a FeatureHintSet one of its conditions, read from a view's XML.
 */
public final class FeatureHintAttributes {

    public enum Hint {
        SummaryCardToggle,
        SavingsNotificationSetting,
        VIPMode;

        private FeatureHintManager.Feature feature() {
            return FeatureHintManager.Feature.valueOf(name());
        }

        /** The screen with the hinted setting is open: the hint is opened. */
        public void onScreenShown(Context context) {
            feature().defer(context);
        }

        /** The screen was left: the hint has been displayed. */
        public void onScreenHidden(Context context) {
            feature().pause(context);
        }

        /** The user used the setting: the hint is done with. */
        public void onSettingChanged(Context context) {
            feature().hide(context);
        }

        public void markDisplayed(Context context) {
            feature().pause(context);
        }

        /** The user used the hinted feature: the hint is done with. */
        public void show(Context context) {
            feature().hide(context);
        }
    }

    /** A hint condition as the screens hold it; it answers as the manager's condition does. */
    public static class FeatureHintSet extends FeatureHintManager.HintCondition {
        private final FeatureHintManager.HintCondition condition;

        private FeatureHintSet(FeatureHintManager.HintCondition condition) {
            super(Collections.<FeatureHintManager.Feature>emptySet());
            this.condition = condition;
        }

        public static FeatureHintSet of(FeatureHintManager.HintCondition condition) {
            return condition instanceof FeatureHintSet ? (FeatureHintSet) condition : new FeatureHintSet(condition);
        }

        @Override
        public void setListener(FeatureHintManager.HintListener listener) {
            condition.setListener(listener);
        }

        @Override
        public boolean isSatisfied() {
            return condition.isSatisfied();
        }
    }

    public static final FeatureHintSet DEFAULT = new FeatureHintSet(FeatureHintManager.NONE);
    public static final FeatureHintSet HIDDEN = new FeatureHintSet(FeatureHintManager.NONE);

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private static FeatureHintAttributes instance;

    private final FeatureHintManager manager;

    private FeatureHintAttributes(Context context) {
        manager = FeatureHintManager.getInstance(context);
    }

    public static synchronized FeatureHintAttributes get(Context context) {
        if (instance == null)
            instance = new FeatureHintAttributes(context.getApplicationContext());
        return instance;
    }

    public FeatureHintSet getFeatureSet(AttributeSet attrs) {
        return FeatureHintSet.of(manager.parseCondition(attrs));
    }

    /**
     * The id of the child that carries the hint icon (app:featureHintWidget); -1 when the view
     * itself carries it.
     */
    public int getFeatureHintWidgetId(AttributeSet attrs) {
        return attrs == null ? -1 : attrs.getAttributeResourceValue(RES_AUTO, "featureHintWidget", -1);
    }
}
