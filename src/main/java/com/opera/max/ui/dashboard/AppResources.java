/*
 * Collects resource ids from the global R class into nested holders, one per resource kind:
 * colours, dimensions, drawables, view ids, layouts, strings and styleable attributes. Each field
 * copies exactly one R entry and nothing is computed, so callers can reach these resources as
 * AppResources.Kind.name. Renaming or removing an R entry breaks the matching field here.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;

/**
 * Resource ids of the month picker, the feature hints and the Wi-Fi alerts list, grouped by type.
 */
public final class AppResources {

    /**
     * Colour ids; each is the same value as its R.color entry.
     */
    public static final class ColorRes {
        public static final int disabledColorRes = R.color.disabledColorRes;
        public static final int enabledColorRes = R.color.enabledColorRes;
        public static final int year_selector_background = R.color.year_selector_background;
    }

    /**
     * Dimension ids; each is the same value as its R.dimen entry.
     */
    public static final class DimenRes {
        public static final int dividerSizeRes = R.dimen.dividerSizeRes;
        public static final int edgePadding = R.dimen.edgePadding;
        public static final int innerPadding = R.dimen.innerPadding;
    }

    /**
     * Drawable ids. Several field names differ from their resource names, for example dividerRes
     * maps to divider_res, so search by resource name when tracing a use.
     */
    public static final class Drawables {
        public static final int dividerRes = R.drawable.divider_res;
        public static final int feature_hint_icon = R.drawable.feature_hint_icon;
        public static final int firstRowBackground = R.drawable.first_row_background;
        public static final int lastRowBackground = R.drawable.last_row_background;
        public static final int middleRowBackground = R.drawable.middle_row_background;
        public static final int singleRowBackground = R.drawable.single_row_background;
    }

    /**
     * View ids, kept under their resource names.
     */
    public static final class Ids {
        public static final int alertIcon = R.id.alertIcon;
        public static final int alertName = R.id.alertName;
        public static final int alertStatus = R.id.alertStatus;
        public static final int alertToggle = R.id.alertToggle;
        public static final int alertsList = R.id.alertsList;
        public static final int groupSubtitle = R.id.groupSubtitle;
        public static final int groupTitle = R.id.groupTitle;
        public static final int headerText = R.id.headerText;
        public static final int next_year = R.id.next_year;
        public static final int previous_year = R.id.previous_year;
        public static final int year_label = R.id.year_label;
        public static final int year_selector = R.id.year_selector;
    }

    /**
     * Layout ids. The field names differ from the layout file names, for example layoutAlertRow is
     * the wifi_alert_row layout.
     */
    public static final class Layouts {
        public static final int layoutAlertRow = R.layout.wifi_alert_row;
        public static final int layoutAlertsHeader = R.layout.wifi_alerts_header;
        public static final int layoutGroupHeader = R.layout.wifi_alerts_group_header;
        public static final int layoutWifiAlerts = R.layout.wifi_alerts_fragment;
        public static final int month_picker_header = R.layout.month_picker_header;
    }

    /**
     * String ids, kept under their resource names.
     */
    public static final class StringIds {
        public static final int disabledGroupSubtitle = R.string.disabledGroupSubtitle;
        public static final int disabledGroupTitle = R.string.disabledGroupTitle;
        public static final int enabledGroupSubtitle = R.string.enabledGroupSubtitle;
        public static final int enabledGroupTitle = R.string.enabledGroupTitle;
        public static final int headerFirstPart = R.string.headerFirstPart;
        public static final int headerSecondPart = R.string.headerSecondPart;
        public static final int this_month = R.string.this_month;
        public static final int unnamedAlertLabel = R.string.unnamedAlertLabel;
    }

    /**
     * FeatureHint is the attribute id array for obtaining styled attributes. FeatureHint_features
     * and FeatureHint_icon are index positions into that array, not attribute ids.
     */
    public static final class Styleable {
        public static final int[] FeatureHint = R.styleable.FeatureHint;
        public static final int FeatureHint_features = R.styleable.FeatureHint_features;
        public static final int FeatureHint_icon = R.styleable.FeatureHint_icon;
    }
}
