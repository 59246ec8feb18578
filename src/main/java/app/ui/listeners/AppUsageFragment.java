/*
 * Shows a list of apps ranked by saved bytes for one data mode and time span, under a header card,
 * and opens app details when a row is tapped. onCreate sets the defaults, Mobile and a span
 * starting at 0 with duration Long.MAX_VALUE, and then lets the arguments written by newInstance
 * override them. onCreateView builds the icon cache, adapter, click listener and header, and
 * registers for dismiss-store changes. onResume and onPause go through refresh, which creates the
 * usage loader on first use and toggles whether it is active. Counters reach the adapter only
 * through refreshApps, which runs when the loader's notifier fires or when refresh finds the
 * loader dirty.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.StripChart;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.CardDismissStore;
import com.opera.max.web.WebAppComparator;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsage.Notifier;
import com.opera.max.web.WebUsage.TrackerBase;
import com.opera.max.web.WebUsage.UidCounter;
import com.opera.max.web.WebUsage.UsageFilter;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ui.ChartFormatter;

public class AppUsageFragment extends Fragment {
    /**
     * Any dismiss-store change redraws the rows from the current list. Registered in onCreateView and
     * unregistered in onDestroyView.
     */
    private final CardDismissStore.ScreenStateListener usageChangeListener = new CardDismissStore.ScreenStateListener() {
        @Override
        public void onStateChanged() {
            appAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Both holds only until onCreate, which sets Mobile before reading the arguments, so every
     * view is built with Mobile or with the mode DataMode.fromBundle returns.
     */
    private DataMode timeframe = DataMode.Both;
    /**
     * Built lazily by refresh and kept across pause and resume; it is null before the first
     * refresh and after onDestroy.
     */
    private WebUsage.UidTracker usageLoader;
    /**
     * Created anew in each onCreateView and handed to the adapter for row icons; onDestroyView
     * releases it and sets the field to null.
     */
    private AppIconCache usageManager;
    /**
     * Replaced on each onCreateView; both usageChangeListener and refreshApps update the rows
     * through it.
     */
    private AppListAdapter appAdapter;
    /**
     * This span is passed to loadHistory when the loader is built, and onCreateView reads its
     * start to pick the date for app details.
     */
    private TimeSpan timeRange;

    /**
     * Each argument is written only when it is non-null. Start and duration are written together
     * and restoreState needs both keys, so a null timeRange leaves the default span from 0 in
     * place.
     */
    public static AppUsageFragment newInstance(DataMode timeframe, TimeSpan timeRange) {
        Bundle extras = new Bundle();
        if (timeframe != null) {
            timeframe.writeTo(extras);
        }
        if (timeRange != null) {
            extras.putLong("TIMESTAMP.START", timeRange.getStart());
            extras.putLong("TIMESTAMP.DURATION", timeRange.getDuration());
        }
        AppUsageFragment result = new AppUsageFragment();
        result.setArguments(extras);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The defaults must be set before restoreState, because it replaces only what the
        // arguments actually carry.
        timeframe = DataMode.Mobile;
        timeRange = new TimeSpan(0L, Long.MAX_VALUE);
        this.restoreState(this.getArguments());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // A new cache is made for each view; onDestroyView releases it and clears the field.
        usageManager = new AppIconCache(getActivity(), 25);
        int layoutId = R.layout.app_list_fragment;
        View result = inflater.inflate(layoutId, container, false);

        final ListView appListView = (ListView) result.findViewById(R.id.list_view);
        appListView.setAdapter(appAdapter = new AppListAdapter(getActivity(), timeframe, usageManager));
        long start = timeRange.getStart();
        boolean useRangeStart = true;
        // The range start is kept for the details screen only when it falls today or later;
        // anything older is replaced by the start of this month, with useRangeStart false. With
        // the default span starting at 0, the listener gets startOfThisMonth() and false.
        if (start >= TimeSpan.startOfToday()) {
            start = timeRange.getStart();
        } else {
            start = TimeSpan.startOfThisMonth();
            useRangeStart = false;
        }
        // The chosen start and flag are captured once per view, so every tap on this view uses the
        // values computed here.
        appListView.setOnItemClickListener(new AppListItemClickListener(this, start, useRangeStart));
        addHeaderCard(result, timeframe);
        // Paired with the unregister in onDestroyView, so the listener is registered only while a
        // view exists.
        CardDismissStore.getInstance().register(usageChangeListener);
        return result;
    }

    /** Callback handling clicks on individual list items */
    public static void handleItemClick(AppUsageFragment fragment, final long start, final boolean useRangeStart, final AdapterView<?> av, final View v, final int position, final long id) {
        // Static entry point used by AppListItemClickListener; it only forwards to the instance
        // method openAppDetails.
        fragment.openAppDetails(start, useRangeStart, av, v, position, id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader is dropped here; refresh builds a new one on the next onResume or onPause.
        releaseLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView before the icon cache is released.
        CardDismissStore.getInstance().unregister(usageChangeListener);
        usageManager.release();
        usageManager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the loader active and, if it reports dirty data, reloads the rows at once.
        this.refresh(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing false only deactivates the loader; rows are never reloaded on pause.
        this.refresh(false);
    }

    private void releaseLoader() {
        if (usageLoader != null) {
            usageLoader.release();
            usageLoader = null;
        }
    }

    private void addHeaderCard(View parentView, DataMode timeframe) {
        final HeaderCard titleCard = new HeaderCard(this.getActivity());
        // The mode passed in picks the icon, and the tint, title and subtitle resources are the
        // same for every mode.
        int icon = resolveResIcon(timeframe);
        int iconColor = R.color.mds_apple_blue;
        int headerText = R.string.app_list_title;
        int headerSubtext = R.string.choose_app_to_view_details;
        titleCard.bind(icon, iconColor, headerText, headerSubtext);
        int headerContainerId = R.id.header_container;
        LinearLayout layout = (LinearLayout) parentView.findViewById(headerContainerId);
        layout.addView(titleCard, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Only Wifi gets the wifi icon; every other mode, Both included, gets the mobile icon.
     */
    private static int resolveResIcon(DataMode mode) {
        if (mode == DataMode.Wifi) {
            return R.drawable.card_icon_wifi;
        }
        return R.drawable.card_icon_mobile;
    }

    /**
     * A null bundle leaves both fields as they were; the mode goes through DataMode.fromBundle
     * with the current value passed in.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            timeframe = DataMode.fromBundle(savedState, timeframe);
            // The span is replaced only when both timestamp keys exist, so a bundle holding only
            // TIMESTAMP.START keeps the default span.
            if (savedState.containsKey("TIMESTAMP.START")
                    && savedState.containsKey("TIMESTAMP.DURATION")) {
                long tsStart = savedState.getLong("TIMESTAMP.START");
                long tsDuration = savedState.getLong("TIMESTAMP.DURATION");
                timeRange = new TimeSpan(tsStart, tsDuration);
            }
        }
    }

    private void openAppDetails(
            final long start1, final boolean useRangeStart1, final AdapterView<?> av, final View v, final int position, final long id) {
        // The position indexes straight into the adapter's sorted and trimmed list.
        final UidCounter item = appAdapter.getItem(position);
        // A row whose uid AppManager.isNoUid accepts is ignored, and the tap opens nothing.
        final boolean excluded = AppManager.isNoUid(item.getUid());
        if (!excluded) {
            final DataMode dm = this.timeframe;
            // Details always open with the SAVINGS variant, the BYTES format, the fragment's
            // current mode, and the start chosen in onCreateView.
            AppDetailsActivity.launch(getActivity(),
                    dm,
                    StatsDisplayUtils.DisplayVariant.SAVINGS,
                    StatsDisplayUtils.DisplayFormat.BYTES,
                    item.getUid(), start1, useRangeStart1);
        }
    }

    private void refresh(final boolean visible) {
        // The loader survives onPause and is reused on the next onResume; only onDestroy drops it.
        if (usageLoader == null) {
            createLoader();
        }
        // setActive runs on every call, before the dirty check.
        usageLoader.setActive(visible);
        // Rows reload here only when the fragment is visible and the loader is dirty; other
        // updates arrive through the notifier set in createLoader.
        if (visible && usageLoader.isDirty()) {
            refreshApps();
        }
    }

    private void createLoader() {
        final WebUsageManager webUsageManager = WebUsageManager.getInstance(getActivity());
        // The carriers come from the current mode, read once when the loader is built, so the
        // loader keeps that mode until it is rebuilt.
        final UsageFilter filter = UsageFilter.forCarriers(timeframe.getCarriers());
        // Every time the notifier fires, the rows reload through refreshApps, which does nothing
        // while no view exists.
        usageLoader = webUsageManager.loadHistory(timeRange, filter, new Notifier() {
            @Override
            public void fire(TrackerBase tracker) {
                refreshApps();
            }
        });
    }

    private void refreshApps() {
        // The update is skipped when getView() returns null.
        if (getView() != null) {
            // The listCounters(false) result is passed whole; setItems copies it before sorting
            // and trimming, so this list itself is not changed.
            final List data = usageLoader.listCounters(false);
            appAdapter.setItems(data);
        }
    }

    private static class HeaderCard extends BaseCard {
        public HeaderCard(Context context) {
            super(context);
        }

        /**
         * Sets the icon, tint, title and message from resource ids, and hides the primary button
         * so the header shows no action.
         */
        public void bind(int iconSrc, int iconColor, int title, int message) {
            iconView.setImageResource(iconSrc);
            setIconTint(iconColor);
            titleView.setText(title);
            messageView.setText(message);
            primaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter over the usage counters; each row shows the app name, an approximate saved size, the
     * app icon, a two-strip bar and a connection icon chosen by mode.
     */
    private static class AppListAdapter extends BaseAdapter {
        AppListAdapter(Context ctx, DataMode timeframe, AppIconCache iconLoader) {
            this.context = ctx;
            this.timeframe = timeframe;
            inflater = LayoutInflater.from(ctx);
            appHelper = AppManager.getInstance(ctx);
            this.iconLoader = iconLoader;
            // Strip 0 uses the blue color and strip 1 the free-strip color; getView fills them
            // with the row's saved bytes and the remainder up to the first row.
            barColors = new int[2];
            barColors[0] = androidx.core.content.ContextCompat.getColor(ctx, R.color.mds_apple_blue);
            barColors[1] = androidx.core.content.ContextCompat.getColor(ctx, R.color.mds_apple_app_list_free_strip);
        }

        /** A custom view holder that persists the views associated with each row */
        private class ViewHolder {
            TextView nameView;
            TextView detailView;
            ImageView iconView;
            ImageView typeIconView;
            StripChart usageChart;

            /**
             * Tagging the row with its holder lets viewHolderFor reuse it when ListView recycles
             * the view, so the view lookups and setStrips run once per row view.
             */
            public ViewHolder(View base) {
                nameView = base.findViewById(R.id.app_name);
                detailView = base.findViewById(R.id.app_detail);
                iconView = base.findViewById(R.id.app_logo);
                typeIconView = base.findViewById(R.id.connection_icon);
                usageChart = base.findViewById(R.id.app_chart);
                usageChart.setStrips(barColors);
                base.setTag(this);
            }
        }

        private final DataMode timeframe;
        private final Context context;
        private final LayoutInflater inflater;
        private final AppManager appHelper;
        private final int[] barColors;
        private final AppIconCache iconLoader;
        /**
         * Empty until setItems runs, so getCount is 0 and no rows are drawn before the first load.
         */
        private List apps = Collections.emptyList();

        /**
         * A recycled row already carries its holder as a tag; a freshly inflated row has none, so
         * it gets a new holder, which tags it.
         */
        private ViewHolder viewHolderFor(View view) {
            if (view.getTag() != null) {
                return (ViewHolder) view.getTag();
            }
            return new ViewHolder(view);
        }

        private CharSequence formatSubtitle(int appUid, long usageBytes) {
            // Formats the byte count, lets UiUtils.withApproxPrefix add a prefix for this uid, and
            // wraps the text with ChartFormatter.wrap(true, ...).
            return ChartFormatter.wrap(true, UiUtils.withApproxPrefix(appUid, ChartFormatter.formatSize(usageBytes)));
        }

        @Override
        public UidCounter getItem(int pos) {
            return (UidCounter) apps.get(pos);
        }

        public void setItems(List usageBreakdown) {
            // Copying first leaves the caller's list unsorted; the sort and the cut below act only
            // on the copy.
            final List apps = new ArrayList(usageBreakdown);
            Collections.sort(apps, new WebAppComparator(context, WebAppComparator.SortMode.BY_FREE));
            this.apps = apps;
            // cut the sorted list at the first app without usage
            for (int i = 0; i < this.apps.size(); ++i) {
                // Everything from the first entry below 1 on is dropped, whatever comes after it.
                // Savings 500, 0, 300 show only the first app.
                if (((UidCounter) this.apps.get(i)).getSaved() < 1L) {
                    // subList is a view over the sorted copy, which nothing else holds.
                    this.apps = this.apps.subList(0, i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public long getItemId(int position) {
            // The app's uid serves as the row id.
            return ((UidCounter) apps.get(position)).getUid();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                int appListRowId = R.layout.app_list_row;
                convertView = inflater.inflate(appListRowId, parent, false);
            }
            final ViewHolder vh = viewHolderFor(convertView);
            final UidCounter usageRecord = this.getItem(pos);
            vh.nameView.setText(appHelper.getAppName(usageRecord.getUid()));
            vh.detailView.setText(formatSubtitle(usageRecord.getUid(), usageRecord.getSaved()));
            vh.iconView.setImageDrawable(iconLoader.getIcon(usageRecord.getUid()));
            // compute size of bar chart metrics
            long rxTx = usageRecord.getSaved();
            // Both strips are sized against the first entry, so every bar sums to that entry's
            // saved value. If the first entry saved 800 bytes and this row 200, strip 0 gets 200
            // and strip 1 gets 600; on the first row, strip 1 is 0.
            final UidCounter topApp = (UidCounter) apps.get(0);
            final long maxVal = topApp.getSaved();
            final long savings = maxVal - rxTx;
            vh.usageChart.setStripValue(0, rxTx);
            vh.usageChart.setStripValue(1, savings);
            Drawable connIcon;
            Context ctx = inflater.getContext();
            // Mobile and Wifi set a tinted connection icon and their own card icon; any other
            // mode, Both included, shows the mobile card icon and no connection icon.
            switch (timeframe) {
                case Mobile: {
                    // use the mobile icon
                    connIcon = DrawableHelper.getTintedDrawable(ctx, R.drawable.ic_mobile, R.dimen.list_connection_icon_size, R.color.mds_apple_blue);
                    int mobileRes = R.drawable.card_icon_mobile;
                    vh.typeIconView.setImageResource(mobileRes);
                    break;
                }
                case Wifi: {
                    connIcon = DrawableHelper.getTintedDrawable(ctx, R.drawable.ic_wifi, R.dimen.list_connection_icon_size, R.color.mds_apple_blue);
                    int wifiRes = R.drawable.card_icon_wifi;
                    vh.typeIconView.setImageResource(wifiRes);
                    break;
                }
                default: {
                    int mobileRes = R.drawable.card_icon_mobile;
                    vh.typeIconView.setImageResource(mobileRes);
                    connIcon = null;
                    break;
                }
            }
            // Passing null in the default case clears any icon left on a recycled row.
            vh.detailView.setCompoundDrawablesRelative(connIcon, null, null, null);
            return convertView;
        }
    }
}
