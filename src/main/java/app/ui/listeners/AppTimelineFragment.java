/*
 * Lists apps ranked by estimated cost, which is bytes times a per-uid rate, for one DataMode and
 * TimeSpan, below an informational summary card. newInstance stores the mode and span in the
 * arguments, and onCreate lays them over its defaults. onResume and onPause switch a usage tracker
 * on and off, creating it on first use. The tracker's notifier pushes listCounters into the
 * adapter, which sorts and trims the rows. The icon cache is released in onDestroyView and the
 * tracker in onDestroy; a row click opens AppDetailsActivity for that uid.
 */
package app.ui.listeners;

import android.content.Context;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.StripChart;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import com.opera.max.util.StatsDisplayUtils.DisplayVariant;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.NetworkState.SavingsMode;
import com.opera.max.web.WebUsage.UidTracker;
import com.opera.max.web.WebUsage.Notifier;
import com.opera.max.web.WebUsage.TrackerBase;
import com.opera.max.web.WebUsage.UidCounter;
import com.opera.max.web.WebUsage.UsageFilter;
import com.opera.max.web.WebAppComparator;
import com.opera.max.web.WebUsageManager;

import app.ui.ChartFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.opera.max.global.R;

public class AppTimelineFragment extends Fragment {
    /**
     * bind fills the icon, tint, title and message from resource ids and hides the primary button,
     * so the card offers no action.
     */
    private static class SummaryCard extends BaseCard {
        public SummaryCard(Context context) {
            super(context);
        }

        public void bind(int icon, int iconTintId, int titleId, int messageId) {
            this.iconView.setImageResource(icon);
            this.setIconTint(iconTintId);

            this.titleView.setText(titleId);

            this.messageView.setText(messageId);

            this.primaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Backs the ListView with UidCounter rows sorted largest cost first; each row shows name,
     * cost, icon, a two-strip bar scaled to the top row, and a mode icon.
     */
    private static class AppUsageAdapter extends BaseAdapter {

        /**
         * Looks up the row's child views once and stores itself as the row tag, so recycled rows
         * reuse the lookups; the chart gets its strip colors here.
         */
        private class RowHolder {
            public RowHolder(View rowView) {
                nameView = (TextView) rowView.findViewById(R.id.app_name);
                bytesView = (TextView) rowView.findViewById(R.id.app_bytes);
                iconView = (ImageView) rowView.findViewById(R.id.app_icon);
                trendView = (ImageView) rowView.findViewById(R.id.mode_icon);

                chart = (StripChart) rowView.findViewById(R.id.strip_chart);
                chart.setStrips(barColors);

                rowView.setTag(this);
            }

            TextView nameView;
            TextView bytesView;
            ImageView iconView;
            ImageView trendView;
            StripChart chart;
        }

        /**
         * Sorts by estimated cost in descending order and breaks ties by app name. Example: costs
         * 500 and 200 give -1, so 500 sorts first; equal costs fall back to name order.
         */
        private class CostComparator implements Comparator<UidCounter> {

            final WebAppComparator nameComparator;

            public CostComparator() {
                nameComparator = new WebAppComparator(context, WebAppComparator.SortMode.BY_NAME);
            }

            public int compareByCost(UidCounter a, UidCounter b) {
                long costA = estimateCost(a);
                long costB = estimateCost(b);

                if (costA == costB) {
                    return nameComparator.compareCounters(a, b);
                }

                return costA < costB ? 1 : -1;
            }

            @Override
            public int compare(UidCounter a, UidCounter b) {
                return compareByCost(a, b);
            }
        }

        private final Context context;
        private final AppManager nameResolver;
        private final AppIconCache sampler;
        private final LayoutInflater inflater;
        private final SavingsRateCache costModel;
        private final DataMode mode;
        /**
         * Color for strip 0, the row's own cost, and for strip 1, the gap up to the top row.
         */
        private final int[] barColors;

        private List<UidCounter> items = Collections.emptyList();

        AppUsageAdapter(Context context, DataMode mode, AppIconCache sampler) {
            this.context = context;
            this.mode = mode;
            this.costModel = SavingsRateCache.getInstance();
            this.inflater = LayoutInflater.from(context);
            this.nameResolver = AppManager.getInstance(context);
            this.sampler = sampler;

            this.barColors = new int[] {
                    ContextCompat.getColor(context, R.color.accentColor),
                    ContextCompat.getColor(context, R.color.secondaryColor),
            };
        }

        /**
         * Multiplies bytes by the uid's rate and truncates toward zero through the cast. Example:
         * 1000 bytes at 0.25 give 250; 3 bytes at 0.3 give 0.9, which becomes 0 and is later
         * dropped by setItems.
         */
        private long estimateCost(UidCounter entry) {
            return (long) (entry.getBytes() * costModel.getSavingsRate(entry.getUid()));
        }

        private CharSequence formatBytes(long bytes) {
            return ChartFormatter.format(true, ChartFormatter.toDisplayUnits(bytes));
        }

        @Override
        public UidCounter getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when the ListView offers none to recycle; holderOf then
            // reuses or creates the holder.
            View rowView = convertView == null
                    ? inflater.inflate(R.layout.app_usage_item, parent, false) : convertView;
            RowHolder holder = holderOf(rowView);
            UidCounter item = getItem(position);

            holder.nameView.setText(nameResolver.getAppName(item.getUid()));
            // The text shows the estimated cost, not the raw byte count, formatted by
            // ChartFormatter.
            holder.bytesView.setText(formatBytes(estimateCost(item)));
            holder.iconView.setImageDrawable(sampler.getIcon(item.getUid()));

            long itemCost = estimateCost(item);
            // After sorting, items[0] holds the largest cost, so the two strips sum to the peak.
            // Example: peak 800 and row 300 give strips 300 and 500; the top row gets 800 and 0.
            long peakCost = estimateCost(items.get(0));

            holder.chart.setStripValue(0, itemCost);
            holder.chart.setStripValue(1, peakCost - itemCost);

            // Mobile and Wifi get their icons; any other mode, such as Both, clears the image so a
            // recycled row keeps no stale icon.
            switch (mode) {
                case Mobile:
                    holder.trendView.setImageResource(R.drawable.mobileIcon);
                    break;

                case Wifi:
                    holder.trendView.setImageResource(R.drawable.wifiIcon);
                    break;

                default:
                    holder.trendView.setImageDrawable(null);
            }

            return rowView;
        }

        /**
         * Copies the input so that sorting and trimming leave the caller's list untouched, then
         * sorts, trims and notifies the ListView.
         */
        public void setItems(List<UidCounter> items) {
            this.items = new ArrayList<>(items);

            Collections.sort(this.items, new CostComparator());

            // Entries are sorted by cost; drop everything from the first one below 1.
            for (int i = 0; i < this.items.size(); i++) {
                long cost = estimateCost(this.items.get(i));

                if (cost < 1) {
                    // subList keeps entries 0 to i-1 as a view of the copy. Example: costs 900,
                    // 40, 0, 0 stop at i=2 and keep two rows; a first cost below 1 empties the
                    // list.
                    this.items = this.items.subList(0, i);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        /**
         * A tagged row already has a holder from an earlier bind; an untagged row gets a new one,
         * whose constructor sets the tag.
         */
        private RowHolder holderOf(View rowView) {
            return (rowView.getTag() != null)
                    ? (RowHolder) rowView.getTag() : new RowHolder(rowView);
        }
    }

    /**
     * onCreate replaces this value with Mobile before it reads the arguments.
     */
    private DataMode timelineMode = DataMode.Both;
    private TimeSpan timeRange;
    private AppUsageAdapter adapter;
    /**
     * Created lazily in setActive and released only in onDestroy, so it outlives the view.
     */
    private UidTracker usageRequest;
    private AppIconCache sampler;

    public AppTimelineFragment() {
    }

    // Entry point for the list's item click listener.
    public static void handleItemClick(AppTimelineFragment fragment, long rangeStart, boolean adjustedStart,
            AdapterView parent, View view, int position, long id) {
        fragment.openAppDetails(rangeStart, adjustedStart, parent, view, position, id);
    }

    private void openAppDetails(long rangeStart, boolean adjustedStart, AdapterView parent, View view, int position,
            long id) {
        UidCounter item = adapter.getItem(position);
        // Rows whose uid AppManager flags as no-uid are ignored: clicking them opens nothing.
        if (AppManager.isNoUid(item.getUid())) {
            return;
        }
        // Passes this fragment's mode, the wasted-data variant shown in bytes, the uid, and the
        // start that onCreateView chose.
        AppDetailsActivity.launch(getActivity(), timelineMode, DisplayVariant.WASTED_DATA,
                DisplayFormat.BYTES, item.getUid(), rangeStart, adjustedStart);
    }

    private void refreshItems() {
        // The tracker's notifier can fire while no view exists; the update is skipped then.
        if (getView() != null) {
            adapter.setItems(usageRequest.listCounters(false));
        }
    }

    private void createUsageRequest() {
        // Filters to the mode's carriers and SavingsMode OFF_OR_APP_SAVINGS_DISABLED over
        // timeRange; each notification rebuilds the list through refreshItems.
        UsageFilter filter = UsageFilter
                .forCarriersAndSavings(timelineMode.getCarriers(), SavingsMode.OFF_OR_APP_SAVINGS_DISABLED);
        usageRequest = WebUsageManager.getInstance(getActivity()).loadHistory(timeRange, filter, new Notifier() {
            @Override
            public void fire(TrackerBase tracker) {
                refreshItems();
            }
        });
    }

    /**
     * Clearing the field lets a later setActive build a new tracker; a second call finds null and
     * does nothing.
     */
    private void releaseUsageRequest() {
        TrackerBase request = usageRequest;
        if (request != null) {
            request.release();
            usageRequest = null;
        }
    }

    /**
     * Creates the tracker on first use, then toggles it; on activation a dirty tracker triggers an
     * immediate refresh instead of waiting for the notifier.
     */
    private void setActive(boolean active) {
        if (usageRequest == null)
            createUsageRequest();
        usageRequest.setActive(active);
        if (active && usageRequest.isDirty()) {
            refreshItems();
        }
    }

    private void restoreState(Bundle instanceState) {
        if (instanceState == null)
            return;
        timelineMode = DataMode.fromBundle(instanceState, timelineMode);

        // The range changes only when both keys exist. Example: a bundle holding only
        // TIMESTAMP.START keeps start 0 with duration Long.MAX_VALUE.
        if (instanceState.containsKey(BUNDLE_START) && instanceState.containsKey(BUNDLE_DURATION)) {
            long start = instanceState.getLong(BUNDLE_START);
            long duration = instanceState.getLong(BUNDLE_DURATION);
            timeRange = new TimeSpan(start, duration);
        }
    }

    private void addSummaryCard(View view) {
        SummaryCard summaryCard = new SummaryCard(getActivity());
        summaryCard.bind(R.drawable.summaryCardIcon, R.color.accentColor, R.string.v2_saved_summary_short,
                R.string.v2_saved_summary);

        LinearLayout cards = (LinearLayout) view.findViewById(R.id.cards_container);
        cards.addView(summaryCard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults hold when the arguments are missing; restoreState then applies whatever
        // newInstance stored.
        timelineMode = DataMode.Mobile;
        timeRange = new TimeSpan(0L, Long.MAX_VALUE);

        restoreState(getArguments());
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sampler.release();
        sampler = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The tracker is released here, not in onDestroyView, so it survives the view being
        // recreated.
        releaseUsageRequest();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sampler = new AppIconCache(getActivity(), 25);
        View view = inflater.inflate(R.layout.app_usage_list, container, false);

        ListView listView = (ListView) view.findViewById(R.id.app_list);
        listView.setAdapter(adapter = new AppUsageAdapter(getActivity(), timelineMode, sampler));

        boolean adjustedStart;
        long rangeStart;

        // A range starting today or later keeps its own start and sets adjustedStart; anything
        // older, including the default start 0, uses the start of this month.
        if (timeRange.getStart() >= TimeSpan.startOfToday()) {
            adjustedStart = true;
            rangeStart = timeRange.getStart();
        } else {
            adjustedStart = false;
            rangeStart = TimeSpan.startOfThisMonth();
        }

        listView.setOnItemClickListener(new AppListItemClickDelegate(this, rangeStart, adjustedStart));

        addSummaryCard(view);

        return view;
    }

    /**
     * A null mode or span is left out of the arguments, so onCreate's default applies for it.
     */
    public static AppTimelineFragment newInstance(DataMode interfaceType, TimeSpan timeSpan) {
        Bundle args = new Bundle();
        if (interfaceType != null)
            interfaceType.writeTo(args);
        if (timeSpan != null) {
            args.putLong(BUNDLE_START, timeSpan.getStart());
            args.putLong(BUNDLE_DURATION, timeSpan.getDuration());
        }
        AppTimelineFragment fragment = new AppTimelineFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private static final String BUNDLE_START = "TIMESTAMP.START";
    private static final String BUNDLE_DURATION = "TIMESTAMP.DURATION";
}
