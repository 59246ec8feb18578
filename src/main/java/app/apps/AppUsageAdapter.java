/*
 * Lists the installed apps in a RecyclerView, split into an inactive section and an active
 * section. Each section has a count header, and above them sit a toggle-all row and an optional
 * custom view. rebuildLists takes the apps from the app manager, keeps those that pass
 * isSelectable, splits them by the subclass's isActive and sorts each list with its comparator. A
 * usage loader and a traffic task fill loadedById and statsById, which the comparators and the
 * visibility check read. When either reports, the lists are re-sorted or rebuilt. setHost,
 * onPause, onResume and onDestroy start, suspend and release these sources, and getItemCount,
 * getItemViewType and getItemAt must agree on the same row layout.
 */
package app.apps;

import com.opera.max.global.R;

import app.events.StateListener;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.timeline.TimelineBuilder;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Clock;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.TimedTask;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Adapter that lists apps in two sections, inactive apps first and active apps second, each
 * preceded by a count header. Above them sit a "toggle all" row and, optionally, a custom view.
 *
 * <p>View types: 0 custom view, 1 app row, 2 toggle-all row, 3 active count header,
 * 4 inactive count header.
 */
public abstract class AppUsageAdapter extends RecyclerView.Adapter implements CardHost {
    /** Bottom margin given to the custom view when it has no layout params of its own. */
    private static final int itemMarginRes = R.dimen.header_bottom_margin;
    /** The holder of the row with the toggle-all control, while it is bound. */
    private ToggleHeaderHolder toggleHolder;
    /**
     * Current usage tracker; startUsageLoader replaces it and releaseUsageLoader sets it to null.
     */
    private WebUsage.UidTracker usageLoader;
    /**
     * Filter handed to each new usage tracker; changing it through setUsageFilter restarts the
     * tracker.
     */
    private WebUsage.UsageFilter usageFilter;
    /**
     * Current traffic task, created by startTrafficLoader and null once released; onStatsLoaded
     * does nothing while it is null.
     */
    private UidTrafficStore trafficStats;
    /**
     * Last sort mode applied; setSortMode ignores a repeat of it.
     */
    private SortMode sortMode;
    /** Comparator used when sorting the inactive list. */
    private Comparator inactiveComparator;
    /** Comparator used when sorting the active list. */
    private Comparator activeComparator;
    /**
     * Drawable shown beside the detail text of active rows; null until loadStyles runs.
     */
    private Drawable activeBackground;
    /**
     * Text colour of active rows' detail text; 0 until loadStyles runs.
     */
    private int activeTextColor;
    private Drawable inactiveBackground;
    private int inactiveTextColor;
    /** Whether the first row is the custom view. */
    private boolean showHeader;
    /** All apps that pass {@link #isSelectable}, unsorted. */
    protected ArrayList visibleItems = new ArrayList<>();
    /** Apps listed as active, in display order. */
    private final ArrayList activeItems = new ArrayList<>();
    /** Apps listed as inactive, in display order. */
    private final ArrayList inactiveItems = new ArrayList<>();
    /** Usage counters, indexed by app uid. */
    private final SparseArray loadedById = new SparseArray<>();
    /** Per-uid traffic snapshot used by the comparators and the visibility check. */
    private SparseArray statsById = new SparseArray<>();
    /** Whether rows open the app on click; otherwise a click on the row toggles it. */
    boolean showCheckboxes = true;
    /**
     * String resource formatted with the inactive count in the inactive section header.
     */
    int inactiveCountFormat = R.string.inactive_apps_count;
    /**
     * String resource formatted with the active count in the active section header.
     */
    int activeCountFormat = R.string.active_apps_count;
    /**
     * Registered with the app manager in setHost and removed in onDestroy.
     */
    private final StateListener usageListener = new RefreshOnDataChangeListener(this);
    /**
     * Set on every app row in onCreateViewHolder while showCheckboxes is true.
     */
    private final View.OnClickListener itemClickListener = new AppItemClickListener(this);
    protected Context context;
    /**
     * Supplies the icon for each row by uid in bindItem.
     */
    private final AppIconCache iconCache;
    protected AppManager appManager;
    protected LayoutInflater inflater;

    /**
     * Subclasses call this and then configure styles, comparators and loaders through the
     * package-private setters.
     */
    AppUsageAdapter(Context context, AppIconCache iconCache) {
        this.context = context;
        this.iconCache = iconCache;
        appManager = AppManager.getInstance(context);
        inflater = LayoutInflater.from(context);
        // Stable ids come from getItemId: the uid for app rows and the negated view type for every
        // other row.
        setHasStableIds(true);
    }

    /**
     * Rebuilds the lists from the app manager and redraws; other classes reach it through
     * accessRefreshLists.
     */
    private void refreshLists() {
        rebuildLists();
        notifyDataSetChanged();
    }

    /**
     * Reads the app that bindItem stored in the row's tag; clicks on views without such a tag are
     * ignored.
     */
    private void onRowClick(View view) {
        Object tag = view.getTag(R.id.app_info_tag);
        if (tag instanceof AppManager.AppInfo) {
            onItemClick((AppManager.AppInfo) tag);
        }
    }

    /**
     * Called when the traffic task expires; the new snapshot replaces statsById inside the size
     * check below.
     */
    private void onStatsLoaded() {
        if (trafficStats == null) {
            return;
        }
        // A changed number of entries can change which apps are visible, so rebuild then
        if (statsById.size() == (statsById = trafficStats.getUidStats(true)).size() && !visibleItems.isEmpty()) {
            // The entry count is unchanged and the lists are already built, so the same apps stay;
            // only their order can move with the new numbers, and re-sorting is enough.
            Comparator inactiveComparator = this.inactiveComparator;
            if (inactiveComparator != null) {
                Collections.sort(inactiveItems, inactiveComparator);
            }
            Comparator activeComparator = this.activeComparator;
            if (activeComparator != null) {
                Collections.sort(activeItems, activeComparator);
            }
        } else {
            rebuildLists();
        }
        // Redraws in both branches, because numbers shown or used for order may have changed.
        notifyDataSetChanged();
    }

    /**
     * Called by the usage tracker's listener; it copies the tracker's counters into loadedById
     * keyed by uid.
     */
    private void onUsageLoaded() {
        if (usageLoader == null) {
            return;
        }
        // The old count is kept to decide between re-sorting and rebuilding; for example 40
        // counters before and 41 after means a new uid appeared, so the lists are rebuilt.
        int previousSize = loadedById.size();
        loadedById.clear();
        for (WebUsage.UidCounter counter : (List<WebUsage.UidCounter>) usageLoader.getCounters()) {
            // If two counters share a uid, the later one wins.
            loadedById.put(counter.getUid(), counter);
        }
        // Same rule as onStatsLoaded: an unchanged count with lists already built only needs
        // re-sorting.
        if (previousSize == loadedById.size() && !visibleItems.isEmpty()) {
            Comparator inactiveComparator = this.inactiveComparator;
            if (inactiveComparator != null) {
                Collections.sort(inactiveItems, inactiveComparator);
            }
            Comparator activeComparator = this.activeComparator;
            if (activeComparator != null) {
                Collections.sort(activeItems, activeComparator);
            }
        } else {
            rebuildLists();
        }
        notifyDataSetChanged();
    }

    /**
     * Static bridge that lets ReloadCallback restart the usage tracker when the time manager
     * reports a change.
     */
    public static void accessStartUsageLoader(AppUsageAdapter adapter) {
        adapter.startUsageLoader();
    }

    public static void accessRefreshLists(AppUsageAdapter adapter) {
        adapter.refreshLists();
    }

    private void enableAll() {
        // Selects apps from getApps(3) that pass isSelectable without the traffic check, in bulk
        // mode, then rebuilds once at the end.
        for (AppManager.AppInfo app : (Set<AppManager.AppInfo>) appManager.getApps(3)) {
            if (isSelectable(app, false)) {
                setItemSelected(app, true, true);
            }
        }
        // Lists are rebuilt once after the whole loop rather than per app.
        rebuildLists();
        notifyDataSetChanged();
    }

    /**
     * Static bridges like this one expose the private comparison methods to the comparator
     * classes.
     */
    public static int accessCompareByRequests(AppUsageAdapter adapter, boolean primaryOnly,
                                              AppManager.AppInfo first, AppManager.AppInfo second) {
        return adapter.compareByRequests(primaryOnly, first, second);
    }

    private void disableAll() {
        // Like enableAll, this deselects only apps that pass isSelectable without the traffic
        // check.
        for (AppManager.AppInfo app : (Set<AppManager.AppInfo>) appManager.getApps(3)) {
            if (isSelectable(app, false)) {
                setItemSelected(app, false, true);
            }
        }
        rebuildLists();
        notifyDataSetChanged();
    }

    public static int accessCompareBySavings(AppUsageAdapter adapter, AppManager.AppInfo first,
                                             AppManager.AppInfo second) {
        return adapter.compareBySavings(first, second);
    }

    public static void accessOnRowClick(AppUsageAdapter adapter, View view) {
        adapter.onRowClick(view);
    }

    /** Applies the new state and moves the app to the other list if that succeeded. */
    private boolean toggleItem(AppManager.AppInfo app, boolean active) {
        // bulk is false because this is a single user toggle; a false result leaves both lists
        // untouched and makes onToggle reject the change.
        if (setItemSelected(app, active, false)) {
            if (active) {
                inactiveItems.remove(app);
                // The app is moved by sorted insertion, so the target list keeps its order without
                // a full re-sort.
                insertSorted(activeItems, app, activeComparator);
            } else {
                activeItems.remove(app);
                insertSorted(inactiveItems, app, inactiveComparator);
            }
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public static int accessCompareByDuration(AppUsageAdapter adapter, AppManager.AppInfo first,
                                              AppManager.AppInfo second) {
        return adapter.compareByDuration(first, second);
    }

    public static int accessCompareByName(AppManager.AppInfo first, AppManager.AppInfo second) {
        return compareByName(first, second);
    }

    /**
     * Does nothing while no toggle-all row is bound; otherwise the button shows checked only when
     * every counted app is active.
     */
    private void updateHeaderCheck() {
        if (toggleHolder != null) {
            Pair pair = getToggleState();
            toggleHolder.toggleButton.setCheckedDirect((Boolean) pair.first);
        }
    }

    /**
     * Binary search only works because the target list is already sorted by the same comparator,
     * which rebuildLists and setComparators keep true.
     */
    private void insertSorted(ArrayList list, AppManager.AppInfo app, Comparator comparator) {
        if (comparator != null) {
            int index = Collections.binarySearch(list, app, comparator);
            // A negative result encodes the insertion point; for example -3 means insert at index
            // 2. A non-negative result means the app is already there, so it is not added twice.
            if (index < 0) {
                list.add(-index - 1, app);
            }
        } else if (!list.contains(app)) {
            list.add(app);
        }
    }

    /** Returns whether all eligible apps are active (first) and whether none is (second). */
    private Pair getToggleState() {
        boolean allActive = true;
        boolean noneActive = true;
        // Only apps that pass isSelectable without the traffic check and also pass isItemVisible
        // count. With none, both values stay true; with two apps where one is active, the result
        // is (false, false).
        for (AppManager.AppInfo app : (Set<AppManager.AppInfo>) appManager.getApps(3)) {
            if (isSelectable(app, false) && isItemVisible(app)) {
                boolean active = isActive(app);
                allActive &= active;
                noneActive &= !active;
            }
        }
        return new Pair<>(allActive, noneActive);
    }

    /**
     * Keeps the bound toggle-all holder so later item toggles can refresh its check, and refreshes
     * it at once.
     */
    private void setHeaderHolder(ToggleHeaderHolder holder) {
        toggleHolder = holder;
        updateHeaderCheck();
    }

    private void bindItem(AppItemHolder holder, AppManager.AppInfo app, boolean isLast, boolean isFirst) {
        boolean active = isActive(app);
        // The tag on the row feeds onRowClick; the tag on the toggle button feeds
        // AppItemHolder.onToggle.
        holder.itemView.setTag(R.id.app_info_tag, app);
        holder.iconView.setImageDrawable(iconCache.getIcon(app.getUid()));
        holder.nameView.setText(app.getLabel());
        holder.detailView.setText(getSubtitle(app));
        holder.updateDetailStyle(app, active);
        holder.toggleButton.setCheckedDirect(active);
        holder.toggleButton.setTag(app);
        // First and last flags decide which rounded background updateBackground picks.
        holder.isLast = isLast;
        holder.isFirst = isFirst;
        holder.updateBackground();
    }

    /**
     * Releases the traffic task and clears the field, so late callbacks see null and return early.
     */
    private void releaseTrafficStats() {
        TimedTask stats = trafficStats;
        if (stats != null) {
            stats.release();
            trafficStats = null;
        }
    }

    private void releaseUsageLoader() {
        WebUsage.Loader loader = usageLoader;
        if (loader != null) {
            loader.release();
            usageLoader = null;
        }
    }

    /**
     * Replaces the usage tracker with a new one for the current month. The new tracker becomes
     * active only if the old one was.
     */
    private void startUsageLoader() {
        WebUsage.Loader current = usageLoader;
        // Read before release, because releasing clears the field.
        boolean wasActive = current != null && current.isActive();
        releaseUsageLoader();
        TimeSpan span = TimeSpan.thisMonth();
        (usageLoader = WebUsageManager.getInstance(context).createUidTracker(span, usageFilter, new WebUsage.LoaderListener() {
            @Override
            public void onLoaderUpdated(WebUsage.Loader loader) {
                AppUsageAdapter.this.onUsageLoaded();
            }
        })).setListener(new ReloadCallback(this));
        if (wasActive) {
            usageLoader.setActive(true);
            // Data the new tracker already has is processed at once instead of waiting for its
            // next update. A tracker that was never active waits for onResume.
            if (usageLoader.isDirty()) {
                onUsageLoaded();
            }
        }
    }

    /** Maps an adapter position to its app, or null for rows that show no app. */
    private AppManager.AppInfo getItemAt(int position) {
        if (showHeader) {
            if (position == 0) {
                return null;
            }
            position--;
        }
        if (position == 0) {
            return null;
        }
        // rest counts rows after the toggle-all row.
        int rest = position - 1;
        if (!inactiveItems.isEmpty()) {
            if (rest == 0) {
                return null;
            }
            // Skips the toggle-all and inactive header rows, turning position into an index within
            // inactiveItems.
            position -= 2;
            if (position < inactiveItems.size()) {
                return (AppManager.AppInfo) inactiveItems.get(position);
            }
            // rest becomes the offset past the inactive section, where 0 is the active header.
            rest = position - inactiveItems.size();
        }
        if (rest == 0) {
            return null;
        }
        rest--;
        return (AppManager.AppInfo) activeItems.get(rest);
    }

    /**
     * Each factory returns a new comparator instance that the lists are sorted with.
     */
    private Comparator nameComparator() {
        return new DefaultAppComparator();
    }

    private Comparator requestComparator(boolean primaryOnly) {
        return new FilteredAppComparator(this, primaryOnly);
    }

    private Comparator savingsComparator() {
        return new AppUsageComparator(this);
    }

    private Comparator usageComparator() {
        return new AppSortComparator(this);
    }

    /**
     * Names are compared ignoring case; the uid breaks ties so two different apps never compare
     * equal. insertSorted relies on this, since a result of 0 counts as already present. For
     * example "Mail" and "mail" are then ordered by uid.
     */
    private static int compareByName(AppManager.AppInfo first, AppManager.AppInfo second) {
        int labelOrder = first.getLabel().compareToIgnoreCase(second.getLabel());
        return labelOrder == 0 ? Clock.compareInts(first.getUid(), second.getUid()) : labelOrder;
    }

    /**
     * Apps for which UiUtils.isHostAllowed is true come first. Among the others, the higher picked
     * priority level comes first, then more bytes, and then name and uid.
     */
    private int compareByRequests(boolean primaryOnly, AppManager.AppInfo first, AppManager.AppInfo second) {
        boolean firstPreferred = UiUtils.isHostAllowed(first);
        boolean secondPreferred = UiUtils.isHostAllowed(second);
        int before = -1;
        if (firstPreferred && !secondPreferred) {
            return -1;
        }
        if (!firstPreferred && secondPreferred) {
            return 1;
        }
        if (!firstPreferred) {
            // primaryOnly picks whether only the unprotected counters are used; see getStats.
            TimelineBuilder.BlockingSegment.LevelBucket level = getStats(first.getUid(), primaryOnly).pickLevel();
            TimelineBuilder.BlockingSegment.LevelBucket otherLevel = getStats(second.getUid(), primaryOnly).pickLevel();
            TimelineBuilder.BlockingSegment.PriorityLevel type = level.level;
            TimelineBuilder.BlockingSegment.PriorityLevel otherType = otherLevel.level;
            if (type != otherType) {
                // If the higher of the two levels is not the first app's level, the second app
                // ranks higher and goes first.
                return TimelineBuilder.BlockingSegment.PriorityLevel.maxLevel(type, otherType) != level.level ? 1 : before;
            }
            long bytes = level.bytes;
            long otherBytes = otherLevel.bytes;
            if (bytes != otherBytes) {
                // More bytes sort earlier; with 500 against 200 bytes the first app gets -1 and
                // comes first.
                return bytes < otherBytes ? 1 : before;
            }
        }
        int labelOrder = first.getLabel().compareToIgnoreCase(second.getLabel());
        return labelOrder == 0 ? Clock.compareInts(first.getUid(), second.getUid()) : labelOrder;
    }

    /**
     * Flagged apps come first. Unflagged apps sort by the value getDuration returns, largest
     * first, then by name and uid.
     */
    private int compareByDuration(AppManager.AppInfo first, AppManager.AppInfo second) {
        boolean firstFlagged = first.getAccessRule().isFlagged();
        boolean secondFlagged = second.getAccessRule().isFlagged();
        int before = -1;
        if (firstFlagged && !secondFlagged) {
            return -1;
        }
        if (!firstFlagged && secondFlagged) {
            return 1;
        }
        if (!firstFlagged) {
            long duration = getDuration(first.getUid());
            long otherDuration = getDuration(second.getUid());
            if (duration != otherDuration) {
                // An app with no loaded counter has -1 and sorts after any app with a counter of
                // zero or more.
                return duration < otherDuration ? 1 : before;
            }
        }
        int labelOrder = first.getLabel().compareToIgnoreCase(second.getLabel());
        return labelOrder == 0 ? Clock.compareInts(first.getUid(), second.getUid()) : labelOrder;
    }

    /**
     * Largest savings first; a missing counter gives -1 and sorts after zero savings, then name
     * and uid break ties.
     */
    private int compareBySavings(AppManager.AppInfo first, AppManager.AppInfo second) {
        long savings = getSavings(first.getUid());
        long otherSavings = getSavings(second.getUid());
        if (savings != otherSavings) {
            return savings < otherSavings ? 1 : -1;
        }
        int labelOrder = first.getLabel().compareToIgnoreCase(second.getLabel());
        return labelOrder == 0 ? Clock.compareInts(first.getUid(), second.getUid()) : labelOrder;
    }

    /**
     * View types 3 and 4 get the count header layouts, 0 the subclass's custom view, 2 the
     * toggle-all row, and anything else an app row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            View view = inflater.inflate(R.layout.active_header, parent, false);
            return new CountHeaderHolder(view);
        }
        if (viewType == 4) {
            View view = inflater.inflate(R.layout.inactive_header, parent, false);
            return new CountFooterHolder(view);
        }
        if (viewType == 0) {
            View view = createCustomView(inflater, parent);
            // The subclass's view is only given full width, wrap-content height and a bottom
            // margin when it brings no layout params of its own.
            if (view.getLayoutParams() == null) {
                int itemMargin = context.getResources().getDimensionPixelSize(itemMarginRes);
                // -1 and -2 are the MATCH_PARENT width and WRAP_CONTENT height constants.
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(-1, -2);
                params.setMargins(0, 0, 0, itemMargin);
                view.setLayoutParams(params);
            }
            return new CustomViewHolder(view);
        }
        if (viewType == 2) {
            View view = inflater.inflate(R.layout.toggle_all_header, parent, false);
            return new ToggleHeaderHolder(view);
        }
        View view = inflater.inflate(R.layout.app_item, parent, false);
        AppItemHolder holder = new AppItemHolder(view);
        if (showCheckboxes) {
            view.setOnClickListener(itemClickListener);
        } else {
            // 8 is View.GONE. In this mode the indicator is hidden and a click anywhere on the row
            // flips the toggle.
            view.findViewById(R.id.click_indicator).setVisibility(8);
            holder.attachRowClick();
        }
        return holder;
    }

    /** Override in subclasses to fill the custom first row. */
    protected void bindCustomView(View view) {}

    /**
     * Called from onRowClick with the app stored in the clicked row.
     */
    protected abstract void onItemClick(AppManager.AppInfo app);

    /**
     * Called only when a view of type 0 is created, which happens only while showHeader is true.
     */
    protected abstract View createCustomView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Drops the toggle-all holder when it is recycled, so updateHeaderCheck stops writing into a
     * view that may be reused elsewhere.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder == toggleHolder) {
            toggleHolder = null;
        }
    }

    /** Gate for the toggle-all action; the default allows it. */
    protected boolean confirmToggle(boolean active, ArrayList<AppManager.AppInfo> inactiveApps) {
        return true;
    }

    /**
     * Applies the state for one app and returns whether it took effect; bulk is true for the
     * toggle-all loops and false for single toggles.
     */
    protected abstract boolean setItemSelected(AppManager.AppInfo app, boolean active, boolean bulk);

    /**
     * Two passes: first keep apps that pass isSelectable with the traffic check, then split them
     * by isActive. Each list starts in the iteration order of the app set and is then sorted, if a
     * comparator is set.
     */
    void rebuildLists() {
        Set apps = appManager.getApps(3);
        visibleItems.clear();
        for (AppManager.AppInfo app : (Set<AppManager.AppInfo>) apps) {
            if (isSelectable(app, true)) {
                visibleItems.add(app);
            }
        }
        inactiveItems.clear();
        activeItems.clear();
        for (AppManager.AppInfo app : (ArrayList<AppManager.AppInfo>) visibleItems) {
            if (!isActive(app)) {
                inactiveItems.add(app);
                continue;
            }
            activeItems.add(app);
        }
        Comparator inactiveComparator = this.inactiveComparator;
        if (inactiveComparator != null) {
            Collections.sort(inactiveItems, inactiveComparator);
        }
        Comparator activeComparator = this.activeComparator;
        if (activeComparator != null) {
            Collections.sort(activeItems, activeComparator);
        }
    }

    /**
     * Always reports success, so once confirmToggle allows it the toggle-all button accepts the
     * new state.
     */
    protected boolean toggleAll(boolean active) {
        if (active) {
            enableAll();
        } else {
            disableAll();
        }
        return true;
    }

    /**
     * Must run before rows are bound, because the detail style reads these fields; both drawables
     * are tinted with their state's colour at the status icon size.
     */
    void loadStyles(int activeDrawableRes, int activeColorRes, int inactiveDrawableRes, int inactiveColorRes) {
        activeTextColor = ContextCompat.getColor(context, activeColorRes);
        inactiveTextColor = ContextCompat.getColor(context, inactiveColorRes);
        activeBackground = DrawableHelper.getTintedDrawable(context, activeDrawableRes, R.dimen.status_icon_size, activeColorRes);
        inactiveBackground = DrawableHelper.getTintedDrawable(context, inactiveDrawableRes, R.dimen.status_icon_size, inactiveColorRes);
    }

    /**
     * Re-sorts the current lists in place; a null comparator leaves that list in its present order
     * and makes insertSorted append.
     */
    void setComparators(Comparator inactiveComparator, Comparator activeComparator) {
        this.inactiveComparator = inactiveComparator;
        this.activeComparator = activeComparator;
        if (inactiveComparator != null) {
            Collections.sort(inactiveItems, inactiveComparator);
        }
        if (activeComparator != null) {
            Collections.sort(activeItems, activeComparator);
        }
        notifyDataSetChanged();
    }

    /**
     * The inactive list gets comparatorForReversed and the active list comparatorFor; they differ
     * only for REQUESTS, where the inactive list counts only the unprotected traffic.
     */
    void setSortMode(SortMode sortMode) {
        if (this.sortMode != sortMode) {
            this.sortMode = sortMode;
            setComparators(comparatorForReversed(sortMode), comparatorFor(sortMode));
        }
    }

    /**
     * Adds or removes the custom first row, which shifts every other position by one.
     */
    void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        notifyDataSetChanged();
    }

    /**
     * Restarts the usage tracker so the new filter applies to the data.
     */
    void setUsageFilter(WebUsage.UsageFilter usageFilter) {
        this.usageFilter = usageFilter;
        startUsageLoader();
    }

    /**
     * In the code here only getToggleState consults this, so it narrows which apps count toward
     * the toggle-all state.
     */
    protected boolean isItemVisible(AppManager.AppInfo app) {
        return true;
    }

    /**
     * Without the traffic check, an app passes if it is eligible and not a system, removed or
     * virtual app.
     */
    protected boolean isSelectable(AppManager.AppInfo app, boolean checkTraffic) {
        boolean eligible = app.isEligible();
        boolean result = false;
        if (eligible && !app.isSystemApp() && !app.isRemoved() && !app.isVirtual()) {
            if (checkTraffic) {
                // With the traffic check, such an app is dropped only when it is both metered and
                // unmetered, is active, and either has loaded savings of zero or less or has zero
                // or fewer bytes at its picked level. A source that is not running passes its own
                // test.
                return !app.isMetered() || !app.isUnmetered()
                        || (usageLoader == null || getSavings(app.getUid()) > 0L) && (trafficStats == null || getStats(app.getUid(), false).pickLevel().bytes > 0L) || !isActive(app)
                        ? true : result;
            }
            return true;
        }
        return false;
    }

    /**
     * Same pattern as startUsageLoader: a new traffic task for this month, active only if the old
     * one was, with expiry callbacks going to onStatsLoaded.
     */
    void startTrafficLoader() {
        TimedTask current = trafficStats;
        boolean wasActive = current != null && current.isActive();
        releaseTrafficStats();
        TimeSpan span = TimeSpan.thisMonth();
        (trafficStats = WebConnectionManager.ensureInstance(context).requestBool(span, null, new HandlerQueue() {
            @Override
            public void onExpired(TimedTask task) {
                AppUsageAdapter.this.onStatsLoaded();
            }
        })).setListener(new TrafficReloadListener(this));
        if (wasActive) {
            trafficStats.setActive(true);
            // A task that is already scheduled is handled at once instead of waiting for its next
            // expiry.
            if (trafficStats.isScheduled()) {
                onStatsLoaded();
            }
        }
    }

    /**
     * The host argument is not used; this only starts listening to app changes, balanced by
     * removal in onDestroy.
     */
    @Override
    public void setHost(Object host) {
        appManager.addListener(usageListener);
    }

    /** Comparator for the active list in the given sort mode. */
    Comparator comparatorFor(SortMode sortMode) {
        // A null mode gives no comparator, so that list keeps its insertion order.
        if (sortMode == null) {
            return null;
        }
        switch (sortMode) {
            case SAVINGS:
                return savingsComparator();
            case USAGE:
                return usageComparator();
            case REQUESTS:
                return requestComparator(false);
            case NAME:
                return nameComparator();
            default:
                return null;
        }
    }

    /**
     * Returns the drawable that loadStyles prepared for the given state.
     */
    Drawable getBackgroundFor(AppManager.AppInfo app, boolean active) {
        return active ? activeBackground : inactiveBackground;
    }

    protected abstract CharSequence getSubtitle(AppManager.AppInfo app);

    /** Comparator for the inactive list in the given sort mode. */
    Comparator comparatorForReversed(SortMode sortMode) {
        if (sortMode == null) {
            return null;
        }
        switch (sortMode) {
            case SAVINGS:
                return savingsComparator();
            case USAGE:
                return usageComparator();
            case REQUESTS:
                return requestComparator(true);
            case NAME:
                return nameComparator();
            default:
                return null;
        }
    }

    SortMode getSortMode() {
        return sortMode;
    }

    /**
     * One row for the optional custom view and one for toggle-all; each non-empty section adds its
     * apps plus a header. For example 1 + 1 + (2 + 1) + (3 + 1) = 9.
     */
    @Override
    public int getItemCount() {
        return (showHeader ? 1 : 0) + 1 + (inactiveItems.isEmpty() ? 0 : inactiveItems.size() + 1) + (!activeItems.isEmpty() ? activeItems.size() + 1 : 0);
    }

    /**
     * Releases both data sources and unregisters the listener added in setHost.
     */
    @Override
    public void onDestroy() {
        releaseTrafficStats();
        releaseUsageLoader();
        appManager.removeListener(usageListener);
    }

    /**
     * Pauses both sources without releasing them, so onResume can reuse them.
     */
    @Override
    public void onPause() {
        TimedTask stats = trafficStats;
        if (stats != null) {
            stats.setActive(false);
        }
        WebUsage.Loader loader = usageLoader;
        if (loader != null) {
            loader.setActive(false);
        }
    }

    /**
     * Reactivates both sources and processes any data that arrived while paused, then rebuilds
     * anyway, so the lists follow the current isActive state even when neither source had news.
     */
    @Override
    public void onResume() {
        WebUsage.Loader loader = usageLoader;
        if (loader != null) {
            loader.setActive(true);
            if (usageLoader.isDirty()) {
                onUsageLoaded();
            }
        }
        TimedTask stats = trafficStats;
        if (stats != null) {
            stats.setActive(true);
            if (trafficStats.isScheduled()) {
                onStatsLoaded();
            }
        }
        rebuildLists();
        notifyDataSetChanged();
    }

    /**
     * Non-app rows use their negated view type as id: 0 for the custom view, -2 for toggle-all, -4
     * for the inactive header and -3 for the active header.
     */
    @Override
    public long getItemId(int position) {
        AppManager.AppInfo app = getItemAt(position);
        return app == null ? -getItemViewType(position) : app.getUid();
    }

    /**
     * Follows the same walk as getItemAt; any change to the row layout must be made in both
     * methods and in getItemCount.
     */
    @Override
    public int getItemViewType(int position) {
        if (showHeader) {
            if (position == 0) {
                return 0;
            }
            position--;
        }
        if (position == 0) {
            return 2;
        }
        int rest = position - 1;
        if (!inactiveItems.isEmpty()) {
            if (rest == 0) {
                return 4;
            }
            position -= 2;
            if (position < inactiveItems.size()) {
                return 1;
            }
            rest = position - inactiveItems.size();
        }
        if (rest == 0) {
            return 3;
        }
        return 1;
    }

    /** Traffic summary of an app; unless {@code primaryOnly}, both counts are added up. */
    TimelineBuilder.BlockingSegment.LevelSummary getStats(int uid, boolean primaryOnly) {
        // The protection value passed on is true when both counter sets are combined.
        TimelineBuilder.BlockingSegment.Protection protection = TimelineBuilder.BlockingSegment.Protection.fromFlag(!primaryOnly);
        UidTrafficStore.UidStats stats = (UidTrafficStore.UidStats) statsById.get(uid);
        // An app with no snapshot entry gets all-zero counts.
        if (stats == null) {
            return new TimelineBuilder.BlockingSegment.LevelSummary(protection, 0L, 0L, 0L);
        }
        if (primaryOnly) {
            UidTrafficStore.UidStats.TrafficCounters primary = stats.unprotectedCounters;
            long high = primary.high;
            long medium = primary.medium;
            long low = primary.normal;
            return new TimelineBuilder.BlockingSegment.LevelSummary(protection, high, medium, low);
        }
        // Sums protected and unprotected counts level by level; for example high counts of 10 and
        // 5 give 15.
        UidTrafficStore.UidStats.TrafficCounters secondary = stats.protectedCounters;
        long secondaryHigh = secondary.high;
        UidTrafficStore.UidStats.TrafficCounters primary = stats.unprotectedCounters;
        long high = secondaryHigh + primary.high;
        long medium = secondary.medium + primary.medium;
        long secondaryLow = secondary.normal;
        long low = primary.normal + secondaryLow;
        return new TimelineBuilder.BlockingSegment.LevelSummary(protection, high, medium, low);
    }

    /** Returns -1 when no counter is loaded for the uid. */
    long getSavings(int uid) {
        WebUsage.Counter counter = (WebUsage.UidCounter) loadedById.get(uid);
        if (counter == null) {
            return -1L;
        }
        return counter.getSavings();
    }

    /** Returns -1 when no counter is loaded for the uid. */
    long getDuration(int uid) {
        WebUsage.Counter counter = (WebUsage.UidCounter) loadedById.get(uid);
        if (counter == null) {
            return -1L;
        }
        return counter.getNetReceived();
    }

    /**
     * Decides which section an app goes into and the state of its row's toggle.
     */
    protected abstract boolean isActive(AppManager.AppInfo app);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Used as the false branch when computing isLast.
        boolean notMatched = false;
        if (holder.getItemViewType() == 3) {
            ((CountHeaderHolder) holder).countView.setText(context.getString(activeCountFormat, Integer.valueOf(activeItems.size())));
        } else if (holder.getItemViewType() == 4) {
            ((CountFooterHolder) holder).countView.setText(context.getString(inactiveCountFormat, Integer.valueOf(inactiveItems.size())));
        } else if (holder.getItemViewType() == 0) {
            bindCustomView(holder.itemView);
        } else if (holder.getItemViewType() == 2) {
            // The toggle-all row has nothing else to bind; storing the holder lets its check
            // follow later changes.
            setHeaderHolder((ToggleHeaderHolder) holder);
        } else if (holder.getItemViewType() == 1) {
            // First and last rows of each section get rounded backgrounds
            boolean isFirst = position == (showHeader ? 1 : 0) + 2 || !inactiveItems.isEmpty() && position == (showHeader ? 1 : 0) + 3 + inactiveItems.size();
            // With no custom view, 2 inactive and 3 active apps, the first rows are positions 2
            // and 5 and the last rows are positions 3 and 7.
            boolean isLast = position + 1 == getItemCount() || !inactiveItems.isEmpty() && position == (showHeader ? 1 : 0) + 1 + inactiveItems.size() ? true : notMatched;
            bindItem((AppItemHolder) holder, getItemAt(position), isLast, isFirst);
        }
    }

    /**
     * Each mode picks a pair of comparators through setSortMode.
     */
    public enum SortMode {
        SAVINGS,
        USAGE,
        REQUESTS,
        NAME
    }

    /** Header above the active apps, showing their count. */
    static class CountHeaderHolder extends RecyclerView.ViewHolder {
        final TextView countView;

        CountHeaderHolder(View view) {
            super(view);
            countView = (TextView) view.findViewById(R.id.count_text);
        }
    }

    /** Header above the inactive apps, showing their count. */
    static class CountFooterHolder extends RecyclerView.ViewHolder {
        final TextView countView;

        CountFooterHolder(View view) {
            super(view);
            countView = (TextView) view.findViewById(R.id.count_text);
        }
    }

    /**
     * Plain holder for the subclass's view; its content is filled through bindCustomView.
     */
    static class CustomViewHolder extends RecyclerView.ViewHolder {
        CustomViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Row with the "toggle all" button, forwarding toggles to {@link AppUsageAdapter#toggleAll(boolean)}
     * once {@link AppUsageAdapter#confirmToggle(boolean, ArrayList)} allows them.
     */
    class ToggleHeaderHolder extends RecyclerView.ViewHolder {
        /**
         * Routed through ToggleHeaderListener back to onToggle.
         */
        private final ToggleButton.ToggleCheckListener toggleListener = new ToggleHeaderListener(this);
        private final ToggleButton toggleButton;

        ToggleHeaderHolder(View view) {
            super(view);
            toggleButton = (ToggleButton) view.findViewById(R.id.toggle_button);
            toggleButton.setToggleListener(toggleListener);
        }

        /**
         * Static bridge used by ToggleHeaderListener to reach the private onToggle.
         */
        public static boolean accessOnToggle(ToggleHeaderHolder holder, ToggleButton button) {
            return holder.onToggle(button);
        }

        /**
         * The requested state is the opposite of the current check. The return value tells the
         * button whether to accept it, so a declined confirmation leaves the button as it was.
         */
        private boolean onToggle(ToggleButton button) {
            boolean active = !button.isChecked();
            if (AppUsageAdapter.this.confirmToggle(!button.isChecked(), AppUsageAdapter.this.inactiveItems)) {
                return AppUsageAdapter.this.toggleAll(active);
            }
            return false;
        }
    }

    /**
     * Holder for one app row; the flags below are set by bindItem before updateBackground reads
     * them.
     */
    class AppItemHolder extends RecyclerView.ViewHolder {
        boolean isFirst;
        boolean isLast;
        private final ToggleButton.ToggleCheckListener toggleListener = new ToggleItemListener(this);
        /**
         * Installed only when showCheckboxes is false; a row click then behaves like tapping the
         * toggle.
         */
        private final View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppItemHolder.this.toggleButton.toggle();
            }
        };
        AppCompatImageView iconView;
        TextView nameView;
        TextView detailView;
        ToggleButton toggleButton;

        AppItemHolder(View view) {
            super(view);
            iconView = (AppCompatImageView) view.findViewById(R.id.app_icon);
            nameView = (TextView) view.findViewById(R.id.app_name);
            detailView = (TextView) view.findViewById(R.id.app_details);
            (toggleButton = (ToggleButton) view.findViewById(R.id.toggle_button)).setToggleListener(toggleListener);
        }

        /**
         * Static bridge used by ToggleItemListener to reach the private onToggle.
         */
        public static boolean accessOnToggle(AppItemHolder holder, ToggleButton button) {
            return holder.onToggle(button);
        }

        /**
         * Works only on buttons whose tag bindItem set to an app. On success it refreshes the
         * toggle-all check and this row's detail style; toggleItem has already moved the app and
         * redrawn the list.
         */
        private boolean onToggle(ToggleButton button) {
            Object tag = button.getTag();
            if (tag instanceof AppManager.AppInfo) {
                AppManager.AppInfo app = (AppManager.AppInfo) tag;
                boolean newState = !button.isChecked();
                if (AppUsageAdapter.this.toggleItem(app, newState)) {
                    AppUsageAdapter.this.updateHeaderCheck();
                    updateDetailStyle(app, newState);
                    return true;
                }
            }
            return false;
        }

        void attachRowClick() {
            itemView.setOnClickListener(rowClickListener);
        }

        /**
         * A row that is both first and last of its section gets the single background, and
         * otherwise it gets top, bottom or middle.
         */
        void updateBackground() {
            boolean isFirst = this.isFirst;
            if (isFirst && isLast) {
                itemView.setBackgroundResource(R.drawable.item_bg_single);
            } else if (isFirst) {
                itemView.setBackgroundResource(R.drawable.item_bg_top);
            } else if (isLast) {
                itemView.setBackgroundResource(R.drawable.item_bg_bottom);
            } else {
                itemView.setBackgroundResource(R.drawable.item_bg_middle);
            }
        }

        /**
         * Puts the state's drawable at the start of the detail text and colours the text to match.
         */
        void updateDetailStyle(AppManager.AppInfo app, boolean active) {
            detailView.setCompoundDrawablesRelative(AppUsageAdapter.this.getBackgroundFor(app, active), null, null, null);
            detailView.setTextColor(active ? AppUsageAdapter.this.activeTextColor : AppUsageAdapter.this.inactiveTextColor);
        }
    }
}
