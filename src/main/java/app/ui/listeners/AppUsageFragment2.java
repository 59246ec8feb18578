/*
 * Shows per-app data usage for one time span and network mode as a list, one row per app with a
 * three-part strip chart, a name, an icon and up to two value labels. Four usage trackers
 * (foreground or background, each with savings on or off) are created the first time
 * setCachesActive runs. Each change they report makes updateList merge their counters by uid into
 * one list, which the adapter sorts and binds. The chosen sort id sets both the comparator order
 * and the display variant, and the variant decides how rows are styled and which values fill each
 * strip and label. Trackers are activated in onResume, paused in onPause and closed in onDestroy;
 * the icon cache and the dismiss-store listener live from onCreateView to onDestroyView.
 */
package app.ui.listeners;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.StripChart;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineStyles;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Preconditions;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.CardDismissStore;
import com.opera.max.web.NetworkState;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.WebItemComparator;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.MenuRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;

public class AppUsageFragment2 extends Fragment implements SmartMenu.ItemSelectedListener {
    /**
     * Field default only; onCreate overwrites it with DataMode.Mobile before the bundles are read.
     */
    private DataMode timelineMode = DataMode.Both;
    private TimeSpan timeSpan = null;
    /**
     * Holds a menu item id, not a comparator mode; every value stored here passes through
     * validateSortMode except this default and the one set in onCreate.
     */
    private int sortMode = ResourceIds3.sortByUsage;
    private AppIconCache dataSource;
    /**
     * Redraws the visible rows with the data already in the adapter, without re-merging tracker
     * counters.
     */
    private final CardDismissStore.ScreenStateListener dataListener = new CardDismissStore.ScreenStateListener() {
        @Override
        public void onStateChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Binds merged TrafficDelta items to rows. Each row's strip chart has three strips: 0 is the
     * primary value, 1 the secondary value and 2 the remainder up to the largest item, so bar
     * lengths are relative to the biggest row in the list.
     */
    private class AppListAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final AppManager appInfo;
        private final AppIconCache icons;
        private final TimelineStyles labels;
        /**
         * The three palettes share index 0 and index 2 and differ only in the color of strip 1,
         * matching the strip order used by the bind methods.
         */
        private final int[] usageColors;
        private final int[] savingsColors;
        private final int[] fgBgColors;
        private final SavingsRateCache scaler = SavingsRateCache.getInstance();
        private final DataMode timeFilter;
        /**
         * Changed only through setDisplayMode, which does not redraw; rows pick up a new variant
         * the next time getView runs for them.
         */
        private StatsDisplayUtils.DisplayVariant displayMode = StatsDisplayUtils.DisplayVariant.SAVINGS;
        private WebItemComparator.SortMode sortBy;
        private List items = Collections.emptyList();
        /**
         * Largest getTotal over the current items; zero when the list is empty. Used as the full
         * bar length in usage and foreground/background rows.
         */
        private long maxTotal;
        /**
         * Largest getBytes over the current items, used as the full bar length in savings rows.
         */
        private long maxSavingsTotal;

        AppListAdapter(Context context, AppIconCache icons, WebItemComparator.SortMode sortBy, DataMode filter) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appInfo = AppManager.getInstance(context);
            this.icons = icons;
            this.sortBy = sortBy;
            this.timeFilter = filter;
            this.labels = TimelineStyles.getInstance(context);
            fgBgColors = new int[]{
                    ContextCompat.getColor(context, ColorRes.primaryStrip),
                    ContextCompat.getColor(context, ColorRes.backgroundStrip),
                    ContextCompat.getColor(context, ColorRes.remainderStrip)};
            savingsColors = new int[]{
                    ContextCompat.getColor(context, ColorRes.primaryStrip),
                    ContextCompat.getColor(context, ColorRes.savingsStrip),
                    ContextCompat.getColor(context, ColorRes.remainderStrip)};

            usageColors = new int[]{
                    ContextCompat.getColor(context, ColorRes.primaryStrip),
                    ContextCompat.getColor(context, ColorRes.usageStrip),
                    ContextCompat.getColor(context, ColorRes.remainderStrip)};
        }

        /**
         * Only DataMode.Mobile counts as mobile here, so Both uses the all-network icons.
         */
        private boolean isMobile() {
            return timeFilter == DataMode.Mobile;
        }

        /**
         * Restyles a row only when it is new (force) or its recorded variant differs from the
         * adapter's, so recycled rows skip tinting drawables on every bind.
         */
        private void updateRowStyle(ViewHolder viewHolder, boolean force) {
            if (force || viewHolder.mode != this.displayMode) {
                final StatsDisplayUtils.DisplayVariant newMode = this.displayMode;
                // The new variant is recorded before the context check, so a row that returns
                // early here keeps the new mode and is not restyled on later binds until forced.
                viewHolder.mode = newMode;

                final Context context = AppUsageFragment2.this.getContext();
                if (context == null) return;

                // The three branches follow the same order as bindRow, so a row's style and its
                // bound values always come from the same variant.
                if (viewHolder.mode.isSavings()) {
                    viewHolder.chart.setStrips(savingsColors);

                    Drawable savingsIcon = DrawableHelper.getTintedDrawable(context, ResourceIds2.savingsUsed, DimenRes.rowIconSize, ColorRes.primaryStrip);
                    viewHolder.primaryView.setCompoundDrawablesRelative(savingsIcon, null, null, null);

                    savingsIcon = DrawableHelper.getTintedDrawable(context, ResourceIds2.savingsSaved, DimenRes.rowIconSize, ColorRes.savingsStrip);
                    viewHolder.secondaryView.setCompoundDrawablesRelative(null, null, savingsIcon, null);
                    viewHolder.secondaryView.setTextColor(ContextCompat.getColor(context, ColorRes.savingsStrip));
                } else if (this.displayMode.isFgAndBg() || this.displayMode.isForegroundOnly() || this.displayMode.isBackgroundOnly()) {
                    viewHolder.chart.setStrips(fgBgColors);
                    viewHolder.badgeView.setVisibility(View.GONE);

                    int fgIcon = (isMobile() ? ResourceIds2.foregroundMobile : ResourceIds2.foregroundAll);
                    Drawable fgDrawable = DrawableHelper.getTintedDrawable(context, fgIcon, DimenRes.rowIconSize, ColorRes.primaryStrip);
                    viewHolder.primaryView.setCompoundDrawablesRelative(fgDrawable, null, null, null);
                    viewHolder.primaryView.setVisibility(View.VISIBLE);

                    int bgIcon = (isMobile() ? ResourceIds2.backgroundMobile : ResourceIds2.backgroundAll);
                    Drawable bgDrawable = DrawableHelper.getTintedDrawable(context, bgIcon, DimenRes.rowIconSize, ColorRes.backgroundStrip);
                    viewHolder.secondaryView.setCompoundDrawablesRelative(null, null, bgDrawable, null);
                    viewHolder.secondaryView.setTextColor(ContextCompat.getColor(context, ColorRes.backgroundStrip));
                } else {
                    viewHolder.chart.setStrips(usageColors);
                    Drawable savingsIcon = DrawableHelper.getTintedDrawable(context, isMobile() ? ResourceIds2.foregroundMobile : ResourceIds2.foregroundAll, DimenRes.rowIconSize, ColorRes.primaryStrip);
                    viewHolder.primaryView.setCompoundDrawablesRelative(savingsIcon, null, null, null);

                    savingsIcon = DrawableHelper.getTintedDrawable(context, ResourceIds2.usageSecondary, DimenRes.rowIconSize, ColorRes.usageStrip);
                    viewHolder.secondaryView.setCompoundDrawablesRelative(null, null, savingsIcon, null);

                    viewHolder.secondaryView.setTextColor(ContextCompat.getColor(context, ColorRes.usageStrip));
                }
            }
        }

        /**
         * Recomputed on every setItems call so the remainder strips always measure against the
         * current list. With totals 100 and 40, maxTotal is 100 and the second row's remainder
         * strip is 60.
         */
        private void computeMaxima() {
            maxTotal = 0;
            maxSavingsTotal = 0;
            for (WebUsage.TrafficDelta item : (List<WebUsage.TrafficDelta>) items) {
                maxTotal = Math.max(item.getTotal(), maxTotal);
                maxSavingsTotal = Math.max(item.getBytes(), maxSavingsTotal);
            }
        }

        /**
         * Chooses one of three binders by the same tests as updateRowStyle; each binder fills all
         * three strips and sets visibility of the labels it owns.
         */
        private void bindRow(ViewHolder viewHolder, WebUsage.TrafficDelta item) {
            if (displayMode.isSavings()) {
                bindSavingsRow(viewHolder, item);
            } else if (displayMode.isFgAndBg() || displayMode.isForegroundOnly() || displayMode.isBackgroundOnly()) {
                bindFgBgRow(viewHolder, item);
            } else {
                bindUsageRow(viewHolder, item);
            }
        }

        /**
         * Strip 0 is getBytes, strip 1 getExtraReceived and strip 2 the remainder up to maxTotal.
         */
        private void bindFgBgRow(ViewHolder viewHolder, WebUsage.TrafficDelta item) {
            viewHolder.chart.setStripValue(0, item.getBytes());
            viewHolder.chart.setStripValue(1, item.getExtraReceived());
            viewHolder.chart.setStripValue(2, maxTotal - item.getTotal());
            String usage = labels.getPrimaryText(item, maxTotal);
            // The last text set is cached on the holder, so setText and styling are skipped when a
            // recycled row would show the same string.
            if (!StringUtils.equals(viewHolder.lastPrimaryText, usage)) {
                CharSequence text = ChartFormatter.styleText(true, usage);
                // styleText may return null; the plain string is then set instead.
                if (text != null) {
                    viewHolder.primaryView.setText(text, TextView.BufferType.SPANNABLE);
                } else {
                    viewHolder.primaryView.setText(usage);
                }
                viewHolder.lastPrimaryText = usage;
            }

            // When there are no secondary bytes the label is made INVISIBLE rather than GONE, so
            // it still takes layout space, and strip 1 is zeroed so no empty segment is drawn.
            if (StatsDisplayUtils.getSecondaryBytes(item) > 0) {
                viewHolder.secondaryView.setVisibility(View.VISIBLE);
                String background = UiUtils.withApproxPrefix(item.getUid(), labels.getSecondaryText(item, maxTotal));
                if (!StringUtils.equals(viewHolder.lastSecondaryText, background)) {
                    CharSequence text = ChartFormatter.styleText(true, background);
                    if (text != null) {
                        viewHolder.secondaryView.setText(text, TextView.BufferType.SPANNABLE);
                    } else {
                        viewHolder.secondaryView.setText(background);
                    }
                    viewHolder.lastSecondaryText = background;
                }
            } else {
                viewHolder.secondaryView.setVisibility(View.INVISIBLE);
                viewHolder.chart.setStripValue(1, 0.0F);
            }
        }

        /**
         * Savings is the pending extra bytes times the app's savings rate, truncated to a whole
         * number of bytes. With 1000 pending bytes and a rate of 0.25, savings is 250: strip 0
         * gets getBytes minus 250 and strip 1 gets 250.
         */
        private void bindUsageRow(ViewHolder viewHolder, WebUsage.TrafficDelta item) {
            long savings = (long)(item.getExtraPending() * scaler.getSavingsRate(item.getUid()));
            viewHolder.chart.setStripValue(0, item.getBytes() - savings);
            viewHolder.chart.setStripValue(1, savings);
            // The remainder adds getExtraReceived back, because that amount is part of getTotal
            // but drawn in no other strip of this row.
            viewHolder.chart.setStripValue(2, maxTotal - item.getTotal() + item.getExtraReceived());
            viewHolder.primaryView.setVisibility(View.VISIBLE);

            String usage = ChartFormatter.formatBytes(item.getBytes());
            if (!StringUtils.equals(viewHolder.lastPrimaryText, usage)) {
                CharSequence text = ChartFormatter.styleText(true, usage);
                if (text != null) {
                    viewHolder.primaryView.setText(text, TextView.BufferType.SPANNABLE);
                } else {
                    viewHolder.primaryView.setText(usage);
                }
                viewHolder.lastPrimaryText = usage;
            }

            // No savings leaves nothing to show in the secondary label; the badge is hidden in
            // both branches.
            if (savings == 0) {
                viewHolder.badgeView.setVisibility(View.GONE);
                viewHolder.secondaryView.setVisibility(View.GONE);
            } else {
                viewHolder.badgeView.setVisibility(View.GONE);
                viewHolder.secondaryView.setVisibility(View.VISIBLE);
                // The ratio is savings against the app's total bytes, so with 250 saved of 1000
                // bytes formatRatio receives (250, 1000).
                String savingsRatio = ChartFormatter.formatRatio(savings, item.getBytes());
                if (!StringUtils.equals(viewHolder.lastSecondaryText, savingsRatio)) {
                    CharSequence text = ChartFormatter.styleText(true, savingsRatio);
                    viewHolder.secondaryView.setText(text, TextView.BufferType.SPANNABLE);
                }
                viewHolder.lastSecondaryText = savingsRatio;
            }
        }

        /**
         * Strip 0 is getSentAndPending, strip 1 getSaved, and strip 2 fills up to maxSavingsTotal,
         * the largest getBytes in the list.
         */
        private void bindSavingsRow(ViewHolder viewHolder, WebUsage.TrafficDelta item) {
            viewHolder.chart.setStripValue(0, item.getSentAndPending());
            viewHolder.chart.setStripValue(1, item.getSaved());
            viewHolder.chart.setStripValue(2, maxSavingsTotal - item.getBytes());

            // Both labels are ratios against the larger of the two values. With 300 sent and
            // pending and 100 saved, total is 300, so formatRatio receives (300, 300) for the
            // primary label and (100, 300) for the secondary one. When both are zero, neither
            // label is shown, so no ratio with a zero total is formatted.
            long total = Math.max(item.getSentAndPending(), item.getSaved());
            if (item.getSentAndPending() > 0) {
                viewHolder.primaryView.setVisibility(View.VISIBLE);
                String usage = ChartFormatter.formatRatio(item.getSentAndPending(), total);
                if (!StringUtils.equals(viewHolder.lastPrimaryText, usage)) {
                    CharSequence text = ChartFormatter.styleText(true, usage);
                    if (text != null) {
                        viewHolder.primaryView.setText(text, TextView.BufferType.SPANNABLE);
                    } else {
                        viewHolder.primaryView.setText(usage);
                    }
                    viewHolder.lastPrimaryText = usage;
                }
            } else {
                viewHolder.primaryView.setVisibility(View.GONE);
            }

            if (item.getSaved() > 0) {
                viewHolder.secondaryView.setVisibility(View.VISIBLE);
                viewHolder.badgeView.setVisibility(View.GONE);
                String savings = ChartFormatter.formatRatio(item.getSaved(), total);
                if (!StringUtils.equals(viewHolder.lastSecondaryText, savings)) {
                    CharSequence text = ChartFormatter.styleText(true, savings);
                    if (text != null) {
                        viewHolder.secondaryView.setText(text, TextView.BufferType.SPANNABLE);
                    } else {
                        viewHolder.secondaryView.setText(savings);
                    }
                    viewHolder.lastSecondaryText = savings;
                }
            } else {
                viewHolder.secondaryView.setVisibility(View.GONE);
                // The blocked state is checked only for rows with nothing saved; such rows show a
                // badge in place of the secondary label, for the mobile or all-network setting
                // that matches the adapter's filter.
                if (AppManager.getInstance(context).isBlocked(item.getUid(), isMobile())) {
                    viewHolder.badgeView.setVisibility(View.VISIBLE);
                    final int badgeRes = ResourceIds2.badge;
                    // The tinted badge drawable is built once per holder and reused while the
                    // resource id is unchanged.
                    if (badgeRes != viewHolder.lastIconRes) {
                        viewHolder.badgeView.setClickable(false);
                        final Drawable drawable = DrawableHelper.getTintedDrawable(context, badgeRes, DimenRes.rowIconSize, ColorRes.neutral);
                        viewHolder.badgeView.setCompoundDrawablesRelative(null, null, drawable, null);
                        viewHolder.lastIconRes = badgeRes;
                    }
                } else {
                    viewHolder.badgeView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public WebUsage.TrafficDelta getItem(int position) {
            return (WebUsage.TrafficDelta)items.get(position);
        }

        /**
         * No redraw happens here; the caller follows with setItems (through updateList) or the
         * next layout pass triggers getView.
         */
        public void setDisplayMode(StatsDisplayUtils.DisplayVariant variant) {
            displayMode = variant;
        }

        /**
         * Sorts the given list in place with the current sortBy, so setSortMode must run before
         * this call to take effect. Maxima are computed on the sorted list before the view is told
         * to redraw.
         */
        @SuppressWarnings("unchecked")
        public void setItems(List list) {
            Collections.sort(list, new WebItemComparator(context, sortBy, StatsDisplayUtils.DisplayFormat.BYTES));
            items = list;
            computeMaxima();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The item id is the app's uid, so ids stay stable for an app across re-sorts.
         */
        @Override
        public long getItemId(int position) {
            return ((WebUsage.TrafficDelta)items.get(position)).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WebUsage.TrafficDelta item = getItem(position);

            final ViewHolder viewHolder;
            // A new row is always styled (force is true); a recycled row is restyled only if the
            // display variant changed since it was last bound.
            if (convertView == null) {
                convertView = inflater.inflate(ResourceIds4.appUsageRow, parent, false);
                viewHolder = new ViewHolder(convertView);
                this.updateRowStyle(viewHolder, true);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
                this.updateRowStyle(viewHolder, false);
            }

            // Values are bound after styling so each binder's visibility changes win over those
            // set by updateRowStyle.
            bindRow(viewHolder, item);

            final String title = appInfo.getAppName(item.getUid());
            viewHolder.nameView.setText(title);
            viewHolder.iconView.setImageDrawable(icons.getIcon(item.getUid()));
            return convertView;
        }

        void setSortMode(WebItemComparator.SortMode sortBy) {
            this.sortBy = sortBy;
        }

        /**
         * Holds a row's views plus the last variant, texts and badge icon applied to it, which let
         * the bind methods skip unchanged work on recycled rows.
         */
        private class ViewHolder {
            public StatsDisplayUtils.DisplayVariant mode;
            StripChart chart;
            TextView nameView;
            ImageView iconView;
            TextView primaryView;
            TextView secondaryView;
            TextView badgeView;
            String lastPrimaryText;
            String lastSecondaryText;
            int lastIconRes;

            ViewHolder(View view) {
                chart = (StripChart) view.findViewById(ResourceIds3.rowChart);
                nameView = (TextView) view.findViewById(ResourceIds3.rowName);
                iconView = (ImageView) view.findViewById(ResourceIds3.rowIcon);
                primaryView = (TextView) view.findViewById(ResourceIds3.rowPrimary);
                secondaryView = (TextView) view.findViewById(ResourceIds3.rowSecondary);
                badgeView = (TextView) view.findViewById(ResourceIds3.rowBadge);
                // The primary label color is set once here and never changed by updateRowStyle, so
                // every variant uses the primary strip color for it.
                primaryView.setTextColor(savingsColors[0]);
                view.findViewById(ResourceIds3.rowSeparator).setVisibility(View.GONE);
                view.setBackground(null);
                // getView reads the holder back from this tag when the row is recycled.
                view.setTag(this);
            }
        }
    }

    private WebUsage.UidTracker foregroundSavingsOn;
    private WebUsage.UidTracker foregroundSavingsOff;
    private WebUsage.UidTracker backgroundSavingsOn;
    private WebUsage.UidTracker backgroundSavingsOff;

    /**
     * Closes and drops each tracker. After this, setCachesActive would find them null and build
     * all four again.
     */
    private void releaseCaches() {
        if (foregroundSavingsOn != null) {
            foregroundSavingsOn.close();
            foregroundSavingsOn = null;
        }
        if (foregroundSavingsOff != null) {
            foregroundSavingsOff.close();
            foregroundSavingsOff = null;
        }
        if (backgroundSavingsOn != null) {
            backgroundSavingsOn.close();
            backgroundSavingsOn = null;
        }
        if (backgroundSavingsOff != null) {
            backgroundSavingsOff.close();
            backgroundSavingsOff = null;
        }
    }

    /**
     * Linear scan by uid; returns null when no item matches. mergeItems calls it for every counter
     * after the first list, so merging costs grow with the product of the list sizes.
     */
    private WebUsage.TrafficDelta findItemById(List list, int uid) {
        for (WebUsage.TrafficDelta item : (List<WebUsage.TrafficDelta>)list) {
            if (item.getUid() == uid)
                return item;
        }
        return null;
    }

    /**
     * A null bundle leaves every field as it is. The time span is replaced only when both
     * timestamp keys are present, the sort id is validated with sortByUsage as the default, and
     * the options menu is enabled unless the bundle says otherwise.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            timelineMode = DataMode.fromBundle(savedInstanceState, timelineMode);
            if (savedInstanceState.containsKey("TIMESTAMP.START")
                    && savedInstanceState.containsKey("TIMESTAMP.DURATION")) {
                long start = savedInstanceState.getLong("TIMESTAMP.START");
                long duration = savedInstanceState.getLong("TIMESTAMP.DURATION");
                timeSpan = new TimeSpan(start, duration);
            }
            sortMode = validateSortMode(savedInstanceState.getInt("SORT_MODE_ID", ResourceIds3.sortByUsage));
            setHasOptionsMenu(savedInstanceState.getBoolean("ENABLE_SORT_OPTIONS", true));
        }
    }

    private ImageView actionIcon;

    private boolean isMobileMode() {
        return timelineMode == DataMode.Mobile;
    }

    private SmartMenu sortMenu;

    private AppUsageFragment2.AppListAdapter adapter;

    /**
     * Items whose uid AppManager treats as no-uid are not opened. The details screen always opens
     * in the savings variant with byte format, whatever the list's current display variant.
     */
    private void openAppDetails(long timestamp, boolean hasTimeSpan, AdapterView parent, View view, int position, long id) {
        WebUsage.UidCounter item = adapter.getItem(position);
        if (!AppManager.isNoUid(item.getUid())) {
            AppDetailsActivity.launch(getActivity(), timelineMode, StatsDisplayUtils.DisplayVariant.SAVINGS, StatsDisplayUtils.DisplayFormat.BYTES, item.getUid(), timestamp, hasTimeSpan);
        }
    }

    /**
     * Builds one TrafficDelta per uid. Foreground bytes go in the first amount slot and background
     * bytes in the second; the flag is true for entries first created from a savings-on list. The
     * first pass adds without lookup, and each later pass folds a counter into the entry with the
     * same uid or appends a new one.
     */
    private List mergeItems(List foregroundOn, List foregroundOff, List backgroundOn, List backgroundOff) {
        List target = new ArrayList();
        for (WebUsage.UidCounter item : (List<WebUsage.UidCounter>)foregroundOn) {
            target.add(new WebUsage.TrafficDelta(item, item.getBytes(), 0, true));
        }
        for (WebUsage.UidCounter item : (List<WebUsage.UidCounter>)foregroundOff) {
            WebUsage.TrafficDelta existing = findItemById(target, item.getUid());
            if (existing != null) {
                // Only the savings-off lists pass their sent bytes to addCounter; the savings-on
                // passes pass zero.
                existing.addCounter(item, item.getBytes(), 0, item.getSent());
            } else {
                target.add(new WebUsage.TrafficDelta(item, item.getBytes(), 0, false));
            }
        }
        for  (WebUsage.UidCounter item : (List<WebUsage.UidCounter>)backgroundOn) {
            WebUsage.TrafficDelta existing = findItemById(target, item.getUid());
            if (existing != null) {
                existing.addCounter(item, 0, item.getBytes(), 0);
            } else {
                target.add(new WebUsage.TrafficDelta(item, 0, item.getBytes(), true));
            }
        }
        for (WebUsage.UidCounter item : (List<WebUsage.UidCounter>)backgroundOff) {
            WebUsage.TrafficDelta existing = findItemById(target, item.getUid());
            if (existing != null) {
                existing.addCounter(item, 0, item.getBytes(), item.getSent());
            } else {
                target.add(new WebUsage.TrafficDelta(item, 0, item.getBytes(), false));
            }
        }
        return target;
    }

    /**
     * Static entry point that lets code outside this class reach the private openAppDetails with
     * the timestamp and span flag chosen in onCreateView.
     */
    public static void handleItemClick(AppUsageFragment2 frag, long timestamp, boolean hasTimeSpan, AdapterView parent, View view, int position, long id) {
        frag.openAppDetails(timestamp, hasTimeSpan, parent, view, position, id);
    }

    /**
     * Null mode or span and a sort id of -1 are left out of the arguments, so onCreate keeps its
     * defaults for them. The sort options flag is always stored.
     */
    public static AppUsageFragment2 newInstance(DataMode timelineMode, TimeSpan timeSpan, int sortMode, boolean enableSort) {
        Bundle args = new Bundle();
        if (timelineMode != null) {
            timelineMode.writeTo(args);
        }
        if (timeSpan != null) {
            args.putLong("TIMESTAMP.START", timeSpan.getStart());
            args.putLong("TIMESTAMP.DURATION", timeSpan.getDuration());
        }
        if (sortMode != -1) {
            args.putInt("SORT_MODE_ID", sortMode);
        }
        args.putBoolean("ENABLE_SORT_OPTIONS", enableSort);
        AppUsageFragment2 fragment = new AppUsageFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Skipped when the fragment has no view. All four trackers must already exist, which
     * setCachesActive ensures before any caller here runs.
     */
    private void updateList() {
        if (getView() != null) {
            List list = mergeItems(
                    foregroundSavingsOn.listCounters(false),
                    foregroundSavingsOff.listCounters(false),
                    backgroundSavingsOn.listCounters(false),
                    backgroundSavingsOff.listCounters(false));
            adapter.setItems(list);
        }
    }

    /**
     * If any tracker is missing all four are built, then each is activated or paused. On
     * activation the list is rebuilt only when at least one tracker reports it is dirty.
     */
    private void setCachesActive(boolean active) {
        if (backgroundSavingsOn == null
                || foregroundSavingsOn == null
                || backgroundSavingsOff == null
                || foregroundSavingsOff == null) {
            createCaches();
        }
        foregroundSavingsOn.setActive(active);
        foregroundSavingsOff.setActive(active);
        backgroundSavingsOn.setActive(active);
        backgroundSavingsOff.setActive(active);
        if (active && (foregroundSavingsOn.isDirty()
                || backgroundSavingsOn.isDirty()
                || foregroundSavingsOff.isDirty()
                || backgroundSavingsOff.isDirty())) {
            updateList();
        }
    }

    // One tracker per combination of process state and savings mode
    private void createCaches() {
        // Each filter uses the carriers of the current timeline mode, so the trackers must be
        // rebuilt for a different mode.
        WebUsage.UsageFilter filter;

        filter = new WebUsage.UsageFilter.Builder(timelineMode.getCarriers())
                .networkType(WebUsage.ProcessState.FOREGROUND)
                .savingsMode(NetworkState.SavingsMode.ON_AND_APP_SAVINGS_ON).build();
        // The notifier rebuilds the whole merged list, not just this tracker's part, because one
        // app's row combines all four trackers.
        foregroundSavingsOn = WebUsageManager.getInstance(getContext()).loadHistory(
                timeSpan, filter, new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        updateList();
                    }
                });

        filter = new WebUsage.UsageFilter.Builder(timelineMode.getCarriers())
                .networkType(WebUsage.ProcessState.FOREGROUND)
                .savingsMode(NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED).build();
        foregroundSavingsOff = WebUsageManager.getInstance(getContext()).loadHistory(
                timeSpan, filter, new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        updateList();
                    }
                });

        filter = new WebUsage.UsageFilter.Builder(timelineMode.getCarriers())
                .networkType(WebUsage.ProcessState.BACKGROUND)
                .savingsMode(NetworkState.SavingsMode.ON_AND_APP_SAVINGS_ON).build();
        backgroundSavingsOn = WebUsageManager.getInstance(getContext()).loadHistory(
                timeSpan, filter, new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        updateList();
                    }
                });

        filter = new WebUsage.UsageFilter.Builder(timelineMode.getCarriers())
                .networkType(WebUsage.ProcessState.BACKGROUND)
                .savingsMode(NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED).build();
        backgroundSavingsOff = WebUsageManager.getInstance(getContext()).loadHistory(
                timeSpan, filter, new WebUsage.Notifier() {
                    @Override
                    public void fire(WebUsage.TrackerBase tracker) {
                        updateList();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // Checked before use because the icon cache and the adapter both need the activity as
        // their context.
        Preconditions.check(activity != null);
        dataSource = new AppIconCache(activity, 25);

        View layout = inflater.inflate(ResourceIds4.fragmentAppUsage, container, false);
        View legendContainer = layout.findViewById(ResourceIds3.legendContainer);
        legendContainer.setVisibility(View.GONE);
        ListView listView = (ListView)layout.findViewById(ResourceIds3.appList);
        // The adapter takes both its comparator and its display variant from the same sort id,
        // keeping order and row style in step.
        adapter = new AppUsageFragment2.AppListAdapter(activity, dataSource, WebItemComparator.SortMode.fromSortId(sortMode), timelineMode);
        adapter.setDisplayMode(displayModeFor(WebItemComparator.SortMode.fromSortId(sortMode)));
        listView.setAdapter(adapter);
        // Spans starting today or later pass their own start to the click handler. Earlier starts,
        // such as the default start of 0, pass the start of this month with hasTimeSpan false.
        boolean hasTimeSpan = true;
        long timestamp = timeSpan.getStart();
        if (timestamp < TimeSpan.startOfToday()) {
            timestamp = TimeSpan.startOfThisMonth();
            hasTimeSpan = false;
        }

        listView.setOnItemClickListener(new AppItemClickListener(this, timestamp, hasTimeSpan));
        // Paired with removeListener in onDestroyView, so the listener is attached only while the
        // view exists.
        CardDismissStore.getInstance().addListener(dataListener);

        TextView emptyView = (TextView) layout.findViewById(ResourceIds3.emptyView);
        // Icon and text of the empty view follow the mobile mode; only DataMode.Mobile picks the
        // mobile variants.
        emptyView.setCompoundDrawablesRelative(null,
                DrawableHelper.getTintedDrawable(activity,
                        isMobileMode() ? ResourceIds2.emptyMobile : ResourceIds2.emptyAll,
                        DimenRes.emptyIconSize, ColorRes.neutral),
                null, null);
        emptyView.setText(isMobileMode() ? ResourceIds.noMobileUsage : ResourceIds.noUsage);

        listView.setEmptyView(emptyView);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mobile is the default network mode when neither bundle supplies one.
        this.timelineMode = DataMode.Mobile;
        // Defaults are assigned first, then the arguments, then savedInstanceState, so any key in
        // a later bundle overrides an earlier value. The default span starts at 0, so onCreateView
        // always reads a non-null span.
        this.timeSpan = new TimeSpan(0, Long.MAX_VALUE);
        this.sortMode = ResourceIds3.sortByUsage;
        restoreState(getArguments());
        restoreState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Trackers outlive the view and are closed only here, so they survive onDestroyView and
        // view recreation.
        releaseCaches();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CardDismissStore.getInstance().removeListener(dataListener);
        // The icon cache is released and cleared with the view; onCreateView builds a new one.
        dataSource.release();
        dataSource = null;
    }

    @Override
    public void onItemSelected(int sortMode) {
        // Reselecting the current mode is ignored, which also makes the fallback call in onResume a
        // no-op when the mode already is sortByUsage.
        if (sortMode != this.sortMode) {
            // The action icon is refreshed after the sort change so the icon matches the menu's
            // new state.
            changeSortMode(sortMode);
            updateActionIcon();
        }
    }

    @Override
    public void onMenuDismissed() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused trackers stay open; they are resumed by the setCachesActive(true) call in
        // onResume.
        setCachesActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sort items are enabled or disabled on every resume to match the current usage access,
        // since it can change while the fragment is paused.
        if (sortMenu != null) {
            boolean accessAllowed = UsageAccessHelper.getInstance().isAccessGranted();
            if (!accessAllowed) {
                // Fall back to the default sort when the current one needs access
                if (sortMode == ResourceIds3.sortByForeground
                        || sortMode == ResourceIds3.sortByBackground) {
                    // The menu check is moved before onItemSelected so the checked item and the
                    // fragment's sort mode agree.
                    sortMenu.setItemChecked(ResourceIds3.sortByUsage, true);
                    onItemSelected(ResourceIds3.sortByUsage);
                }
            }
            sortMenu.setItemEnabled(ResourceIds3.sortByForeground, accessAllowed);
            sortMenu.setItemEnabled(ResourceIds3.sortByBackground, accessAllowed);
        }
        // The list is rebuilt here only if a tracker changed while paused.
        setCachesActive(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The sort mode and the sort options flag are saved. After recreation, timelineMode and
        // timeSpan come only from the arguments read in onCreate.
        outState.putInt("SORT_MODE_ID", sortMode);
        Bundle args = getArguments();
        if (args != null) {
            // The flag is copied from the arguments, not from whether the options menu is
            // currently shown.
            outState.putBoolean("ENABLE_SORT_OPTIONS", args.getBoolean("ENABLE_SORT_OPTIONS", true));
        }
    }

    /**
     * Without an action view there is nothing to update, and setActionIconImage assumes actionIcon
     * is set.
     */
    private void updateActionIcon() {
        if (actionIcon == null)
            return;
        // The same default icon and tint values are used for every sort mode.
        setActionIconImage(AppSettings.defaultImageQualityLevel, AppSettings.defaultQualityLevel);
    }

    /**
     * The two ints are passed to getTintedDrawable as the drawable resource and the tint, at the
     * action icon size. The call is skipped when the fragment has no context.
     */
    protected void setActionIconImage(int icon, int color) {
        final Context context = getContext();
        if (context != null) {
            final Drawable drawable = DrawableHelper.getTintedDrawable(context, icon, DimenRes.actionIconSize, color);
            actionIcon.setImageDrawable(drawable);
        }
    }

    /**
     * An invalid id falls back to sortByUsage, and nothing happens when the result equals the
     * current mode. Otherwise the display variant and comparator are updated before updateList
     * re-merges and re-sorts, because setItems sorts with the adapter's current sortBy.
     */
    private void changeSortMode(int sortId) {
        int originalMode = sortMode;
        sortMode = validateSortMode(sortId);

        if (originalMode != sortMode) {
            // This local shadows the int field, so the field is read as this.sortMode.
            WebItemComparator.SortMode sortMode = WebItemComparator.SortMode.fromSortId(this.sortMode);
            adapter.setDisplayMode(displayModeFor(sortMode));
            adapter.setSortMode(sortMode);
            updateList();
        }
    }

    /** SortMode values not listed, such as sort by savings, fall to the USAGE display. */
    private StatsDisplayUtils.DisplayVariant displayModeFor(WebItemComparator.SortMode mode) {
        // Foreground and background sorts share one display variant, so switching between them
        // changes only the order of rows.
        switch (mode) {
            case BY_FOREGROUND:
            case BY_BACKGROUND:
                return StatsDisplayUtils.DisplayVariant.FG_AND_BG;
            case BY_WASTED:
                return StatsDisplayUtils.DisplayVariant.WASTED_DATA;
            case BY_FREE:
                return StatsDisplayUtils.DisplayVariant.SAVINGS;
            default:
                return StatsDisplayUtils.DisplayVariant.USAGE;
        }
    }

    /**
     * Accepts the six known sort menu ids and maps anything else, such as -1 or an id from an
     * older bundle, to sortByUsage.
     */
    private int validateSortMode(int mode) {
        if (mode != ResourceIds3.sortByUsage
                && mode != ResourceIds3.sortBySavings
                && mode != ResourceIds3.sortByFree
                && mode != ResourceIds3.sortByBackground
                && mode != ResourceIds3.sortByForeground
                && mode != ResourceIds3.sortByWasted) {
            return ResourceIds3.sortByUsage;
        }
        return mode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.sortOptions, menu);

        // The sort entry may have no action view; then the icon and the menu anchor are skipped
        // but the checked item is still set.
        MenuItem menuItem = menu.findItem(ResourceIds3.sortMenuItem);
        final View view = menuItem.getActionView();

        // The sort menu is inflated once and reused whenever the options menu is recreated, so it
        // keeps its listener and item states.
        if (sortMenu == null) {
            Activity activity = getActivity();
            Preconditions.check(activity != null);
            // Returns if the check above did not stop execution, because the menu cannot be
            // inflated without an activity.
            if (activity == null)
                return;

            sortMenu = (SmartMenu)activity.getLayoutInflater().inflate(ResourceIds4.sortMenu, null);
            sortMenu.setItemSelectedListener(this);
        }

        // Items are only disabled here, never re-enabled. onResume enables them again once access is
        // granted.
        if (!UsageAccessHelper.getInstance().isAccessGranted()) {
            sortMenu.setItemEnabled(ResourceIds3.sortByForeground, false);
            sortMenu.setItemEnabled(ResourceIds3.sortByBackground, false);
        }

        if (view != null) {
            actionIcon = (ImageView)view.findViewById(ResourceIds3.sortActionIcon);
            updateActionIcon();
            // The sort menu is attached to the new action view each time the options menu is
            // created.
            sortMenu.attachTo(view);
        }
        // Marks the current sort id, which may have come from the arguments or saved state rather
        // than a menu selection.
        sortMenu.setItemChecked(sortMode, true);
    }
}
