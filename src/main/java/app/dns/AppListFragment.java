/*
 * Shows the DNS server list from DnsManager in a RecyclerView and lets the user turn one server on
 * or clear the selection with per-row toggles. AppListAdapter listens to VPN state, the web
 * connection, client configuration, DnsManager and SystemDnsMonitor, and redraws rows only when a
 * value that affects them changes. A toggle tap does not select a server at once: it records a
 * pending choice, waits 100 ms and any running item animation, may show a warning dialog or toast,
 * and only then passes the choice to DnsManager. The host activity, if it implements
 * AppListCallback, is registered in onCreate and unregistered in onDestroy. A new adapter is built
 * in onCreateView and torn down in onDestroyView, which removes its listeners and applies any
 * pending choice.
 */
package app.dns;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.LayoutRes;
import app.resources.ResourceIds;
import res.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.graphics.drawable.ColorDrawable;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.StringUtils;
import app.ui.UrlLauncher;

import com.opera.max.BoostApplication;
import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.LooperTask;
import com.opera.max.util.MainThread;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListFragment extends Fragment {
    /**
     * Stays null when the host activity does not implement AppListCallback.
     */
    private AppListCallback listener;
    private RecyclerView appList;
    /**
     * Exists only between onCreateView and onDestroyView; each new view gets a fresh adapter with
     * its own listener registrations.
     */
    private AppListAdapter adapter;
    /**
     * Read by scheduleHintDialog; no hint is posted until this is true.
     */
    private boolean showAll;

    /**
     * Implemented by the host activity, which is told when this fragment is created and destroyed.
     */
    public interface AppListCallback {
        void register(AppListFragment fragment);
        void unregister(AppListFragment fragment);
    }

    public static AppListFragment newInstance() {
        return new AppListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.adapter = new AppListAdapter(getContext());
        View view = inflater.inflate(LayoutRes.layoutAppList, container, false);
        this.appList = (RecyclerView) view.findViewById(ViewIds.appList);
        this.appList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.appList.addItemDecoration(new AppListDecoration(getContext()));
        this.appList.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppListCallback listener2 = this.listener;
        if (listener2 != null) {
            listener2.unregister(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter before destroying it stops the list from binding rows against an
        // adapter whose listeners are gone; clearing appList also makes the adapter's delayed task
        // and scrollToTop skip the list.
        if (this.appList != null) {
            this.appList.setAdapter(null);
            this.appList = null;
        }
        if (this.adapter != null) {
            // Removes every listener, cancels the 100 ms timer and applies any pending choice so
            // it is not lost.
            this.adapter.onDestroy();
            this.adapter = null;
        }
    }

    /**
     * Calling this with true before the view exists still works, because the adapter constructor
     * calls scheduleHintDialog too.
     */
    public void setShowAll(boolean showAll2) {
        this.showAll = showAll2;
        if (this.adapter != null) {
            this.adapter.scheduleHintDialog();
        }
    }

    public void scrollToTop() {
        if (this.appList != null) {
            this.appList.scrollToPosition(0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback is tolerated; listener simply stays
            // null.
            this.listener = (AppListCallback) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so listener is already set by this point.
        AppListCallback listener2 = this.listener;
        if (listener2 != null) {
            listener2.register(this);
        }
    }

    /**
     * Row layout depends on the entry list, the current selection (pending or committed) and three
     * state flags. Rows 0 and 1 are placeholders, one row counts servers, and the rest are app
     * rows, including one with no entry that stands for having no server selected.
     */
    class AppListAdapter extends RecyclerView.Adapter implements VpnStateController.StateListener, DnsManager.DnsChangeListener, ClientConfiguration.ConfigListener, WebConnectionManager.StateListener, SystemDnsMonitor.DnsChangeListener {
        private final LayoutInflater inflater;
        private final VpnStateController vpnState;
        private final WebConnectionManager webManager;
        /**
         * Copy of DnsManager.getServers(), refreshed by reloadEntries.
         */
        private final List entries;
        /**
         * Maps each package name to a stable row id. Ids are handed out from 0 in first-seen order
         * and never removed, so a server keeps its id across reloads.
         */
        private final Map positions;
        /**
         * Defers a pending choice by 100 ms; requestSelection schedules it only once per pending
         * cycle.
         */
        private final LooperTask delayedNotifier;
        /**
         * Committed selection read from DnsManager; currentEntry returns it unless a choice is
         * pending.
         */
        private AppEntry defaultEntry;
        /**
         * True when DnsManager.isCompatibleWithPrivacyMode() holds or the web connection is not
         * currently active.
         */
        private boolean dataAvailable;
        private boolean dnsActive;
        private boolean selectionPending;
        private boolean vpnActive;
        /**
         * Set after the system-DNS dialog is shown once; later choices in that state get only a
         * short toast.
         */
        private boolean vpnDialogShown;
        /**
         * Same as vpnDialogShown, for the dialog shown when dataAvailable is false.
         */
        private boolean clickHintShown;
        /**
         * Limits scheduleHintDialog to one hint per adapter.
         */
        private boolean hintScheduled;
        /**
         * Package chosen by the user but not yet passed to DnsManager; null while pending means
         * the choice is to clear the selection.
         */
        private String pendingPackage;

        AppListAdapter(Context context) {
            this.entries = new ArrayList();
            this.positions = new HashMap();
            // Created before any listener is added because the callbacks and requestSelection can
            // schedule it.
            this.delayedNotifier = new LooperTask() {
                @Override
                protected void runTask() {
                    if (AppListAdapter.this.selectionPending) {
                        RecyclerView.ItemAnimator animator = null;
                        if (AppListFragment.this.appList != null) {
                            animator = AppListFragment.this.appList.getItemAnimator();
                        }
                        // Wait until running item animations are over
                        if (animator != null && animator.isRunning()) {
                            AppListAdapter.this.delayedNotifier.schedule(100L);
                            return;
                        }
                        // The dialog must come first: showPendingDialog needs selectionPending and
                        // pendingPackage, and applyPendingSelection clears both.
                        AppListAdapter.this.showPendingDialog();
                        AppListAdapter.this.applyPendingSelection();
                    }
                }
            };
            this.vpnState = VpnStateController.getInstance(context);
            this.vpnState.addListener(this);
            // The VPN flag is the controller's disconnect reason, not a plain connected state.
            this.vpnActive = this.vpnState.hasDisconnectReason();
            this.webManager = WebConnectionManager.ensureInstance(context);
            this.webManager.addListener(this);
            ClientConfiguration.getInstance().addListener(this);
            this.dnsActive = SystemDnsMonitor.getInstance().isActive();
            this.dataAvailable = DnsManager.isCompatibleWithPrivacyMode() || !this.webManager.isCurrentActive();
            DnsManager.getInstance().addListener(this);
            SystemDnsMonitor.getInstance().addListener(this);
            reloadEntries();
            this.inflater = LayoutInflater.from(context);
            // getItemId is overridden to give stable ids. RecyclerView rejects this call once an
            // observer is registered, so it must run here, before onCreateView attaches the
            // adapter.
            setHasStableIds(true);
            // showAll is usually still false here, so this often does nothing; setShowAll tries
            // again later.
            scheduleHintDialog();
        }

        /**
         * Static entry points used by Runnables and click listeners defined outside this adapter;
         * each forwards to the matching instance method.
         */
        public static void showLimitToast(AppListAdapter adapter) {
            adapter.showNoLimitToast();
        }

        public static void dismissOnClick(DialogInterface dialog, int which) {
            dismissDialog(dialog, which);
        }

        public static void showStatusToast(AppListAdapter adapter) {
            adapter.showPermissionToast();
        }

        public static void showUnsupportedToastOf(AppListAdapter adapter) {
            adapter.showUnsupportedToast();
        }

        public static void closeOnClick(DialogInterface dialog, int which) {
            closeDialog(dialog, which);
        }

        // Maps an adapter position to its entry; while the header shows, the selected entry sits apart from the list
        private AppEntry entryAt(int position) {
            int entryIndex;
            int entryIndex2;
            AppEntry selectedEntry = currentEntry();
            // With a selection and the header state: row 2 is the row with no entry, row 3 is the
            // selection, row 4 is the count row, and rows from 5 list the other entries.
            if (isShowingHeader() && selectedEntry != null) {
                if (position == 2) {
                    return null;
                }
                if (position == 3) {
                    return selectedEntry;
                }
                // The selection is shown apart from the list, so only size - 1 entry rows follow.
                if (position < 5 || (entryIndex2 = position - 5) >= this.entries.size() - 1) {
                    return null;
                }
                // Rows after the selection's list index shift by one to skip it. With entries [A,
                // B, C] and B selected, row 5 maps to index 0 (A); for row 6 the scan finds B at
                // index 1 and moves to index 2 (C).
                int i = 0;
                while (true) {
                    if (i > entryIndex2) {
                        break;
                    } else if (StringUtils.equals(((AppEntry) this.entries.get(i)).packageName, selectedEntry.packageName)) {
                        entryIndex2 = position - 4;
                        break;
                    } else {
                        i++;
                    }
                }
                return (AppEntry) this.entries.get(entryIndex2);
            } else if (position == 2) {
                return selectedEntry;
            } else {
                // Rows 0, 1 and 3 and rows past the list have no entry.
                if (position < 4 || (entryIndex = position - 4) >= this.entries.size()) {
                    return null;
                }
                // With no selection, rows from 4 map straight to the list, so row 4 is entries[0].
                if (selectedEntry == null) {
                    return (AppEntry) this.entries.get(entryIndex);
                }
                // With a selection outside the header state, row 4 is the row with no entry, and
                // rows from 5 skip the selection the same way as above.
                if (position == 4) {
                    return null;
                }
                int entryIndex3 = position - 5;
                int i2 = 0;
                while (true) {
                    if (i2 > entryIndex3) {
                        break;
                    } else if (StringUtils.equals(((AppEntry) this.entries.get(i2)).packageName, selectedEntry.packageName)) {
                        entryIndex3 = position - 4;
                        break;
                    } else {
                        i2++;
                    }
                }
                return (AppEntry) this.entries.get(entryIndex3);
            }
        }

        private AppEntry currentEntry() {
            // A pending choice wins over DnsManager's. A pending null means no entry. A pending
            // package missing from the list falls back to defaultEntry.
            if (this.selectionPending) {
                if (this.pendingPackage == null) {
                    return null;
                }
                for (AppEntry entry : (List<AppEntry>) this.entries) {
                    if (StringUtils.equals(entry.packageName, this.pendingPackage)) {
                        return entry;
                    }
                }
            }
            return this.defaultEntry;
        }

        /**
         * True while the VPN has a disconnect reason, system DNS is active, or data is not
         * available; it decides where the selection is shown and how the selected row looks.
         */
        private boolean isShowingHeader() {
            return this.vpnActive || this.dnsActive || !this.dataAvailable;
        }

        /**
         * True exactly when rows are laid out with the selection at row 3 and the count row at row
         * 4.
         */
        private boolean hasSelectedEntry() {
            return isShowingHeader() && currentEntry() != null;
        }

        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private static void closeDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        private void applyPendingSelection() {
            if (this.selectionPending) {
                // Cleared first so currentEntry and the toggles go back to DnsManager's own state.
                this.selectionPending = false;
                // pendingPackage is already null in this branch, so nothing needs resetting after
                // clearing the selection.
                if (this.pendingPackage == null) {
                    DnsManager.getInstance().clearSelection();
                    return;
                }
                DnsManager.getInstance().selectServer(this.pendingPackage);
                this.pendingPackage = null;
                // The selection is applied even while the VPN has a disconnect reason; the user is
                // only told with a toast.
                if (this.vpnState.hasDisconnectReason()) {
                    showPermissionToast();
                }
            }
        }

        private void selectPackage(String packageName) {
            requestSelection(packageName);
            // Redraws right away because currentEntry already reflects the pending choice.
            notifyDataSetChanged();
        }

        private void requestSelection(String packageName) {
            // A later tap within the 100 ms window only replaces the choice, so the last tap wins
            // and the timer is not restarted.
            if (this.selectionPending) {
                this.pendingPackage = packageName;
                return;
            }
            this.selectionPending = true;
            this.pendingPackage = packageName;
            this.delayedNotifier.schedule(100L);
        }

        /**
         * Each toast here is skipped when the fragment is not added; 1 is Toast.LENGTH_LONG.
         */
        private void showPermissionToast() {
            if (AppListFragment.this.isAdded()) {
                Toast.makeText(AppListFragment.this.getContext(), ResourceIds.dnsAppliedWithVpnToast, 1).show();
            }
        }

        private void showUnsupportedToast() {
            // Shown only while DnsManager reports a selected server.
            if (AppListFragment.this.isAdded() && DnsManager.getInstance().getSelectedServer() != null) {
                Toast.makeText(AppListFragment.this.getContext(), ResourceIds.dnsNeedsConnectionText, 1).show();
            }
        }

        private void showNoLimitToast() {
            if (AppListFragment.this.isAdded()) {
                Toast.makeText(AppListFragment.this.getContext(), ResourceIds.dnsOverriddenText, 1).show();
            }
        }

        /**
         * Redraws only when the flag actually changes.
         */
        private void refreshVpnState() {
            boolean active = this.vpnState.hasDisconnectReason();
            if (this.vpnActive != active) {
                this.vpnActive = active;
                notifyDataSetChanged();
            }
        }

        private void reloadEntries() {
            // Replaces the list in place; entries keeps the same object.
            this.entries.clear();
            this.entries.addAll(DnsManager.getInstance().getServers());
            this.defaultEntry = DnsManager.getInstance().getSelectedServer();
            for (AppEntry entry : (List<AppEntry>) this.entries) {
                // New packages get the next id, positions.size(); packages seen before keep theirs
                // even if they left the list.
                if (!this.positions.containsKey(entry.packageName)) {
                    this.positions.put(entry.packageName, this.positions.size());
                }
            }
        }

        private void refreshNetworkState() {
            boolean available = DnsManager.isCompatibleWithPrivacyMode() || !this.webManager.isCurrentActive();
            if (available != this.dataAvailable) {
                this.dataAvailable = available;
                // While the VPN or DNS flag is set, dataAvailable changes neither the layout nor
                // any count-row hint, so there is nothing to redraw.
                if (!this.vpnActive && !this.dnsActive) {
                    notifyDataSetChanged();
                }
            }
        }

        private void refreshDnsState() {
            boolean active = SystemDnsMonitor.getInstance().isActive();
            if (active != this.dnsActive) {
                this.dnsActive = active;
                // While vpnActive is set, the header state and the count-row hints do not depend
                // on dnsActive.
                if (!this.vpnActive) {
                    notifyDataSetChanged();
                }
            }
        }

        private void showPendingDialog() {
            Context context;
            // Needs an added fragment, a context and a pending package that DnsManager still
            // knows; a pending clear never shows anything.
            if (AppListFragment.this.isAdded() && this.selectionPending && this.pendingPackage != null && (context = AppListFragment.this.getContext()) != null && DnsManager.getInstance().findServer(this.pendingPackage) != null) {
                // The system DNS state takes precedence over missing data; the VPN flag is not
                // checked here.
                if (this.dnsActive) {
                    if (!this.vpnDialogShown) {
                        this.vpnDialogShown = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                        builder.setIcon(DrawableHelper.getTintedDrawable(context, DrawableRes.iconWarning, DimenRes.iconSize, ColorRes.colorWarning));
                        builder.setTitle(ResourceIds.systemDnsDialogTitle);
                        // Message is the dialog text (the tablet variant on tablets), a blank
                        // line, then the same text the later toasts use.
                        builder.setMessage(String.valueOf(new StringBuilder().append(AppListFragment.this.getString(UiUtils.isTablet(AppListFragment.this.getResources()) ? ResourceIds.systemDnsDialogTextTablet : ResourceIds.systemDnsDialogText)).append("\n").append("\n").append(AppListFragment.this.getString(ResourceIds.dnsOverriddenText))));
                        builder.setPositiveButton(ResourceIds.buttonOk, new DnsDialogPositiveListener());
                        builder.show();
                        return;
                    }
                    // 0 is Toast.LENGTH_SHORT, used for every repeat after the first dialog.
                    Toast.makeText(context, ResourceIds.dnsOverriddenText, 0).show();
                } else if (!this.dataAvailable) {
                    if (!this.clickHintShown) {
                        this.clickHintShown = true;
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                        builder2.setIcon(DrawableHelper.getTintedDrawable(context, DrawableRes.iconWarning, DimenRes.iconSize, ColorRes.colorWarning));
                        builder2.setTitle(ResourceIds.connectionDialogTitle);
                        builder2.setMessage(String.valueOf(new StringBuilder().append(AppListFragment.this.getString(ResourceIds.connectionDialogText)).append("\n").append("\n").append(AppListFragment.this.getString(ResourceIds.dnsNeedsConnectionText))));
                        builder2.setPositiveButton(ResourceIds.buttonOk, new DnsDialogNegativeListener());
                        builder2.show();
                        return;
                    }
                    Toast.makeText(context, ResourceIds.dnsNeedsConnectionText, 0).show();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0 and 1 are the two placeholder rows, 2 is the count row, and anything else is
            // an app row.
            if (viewType == 0) {
                return new PlaceholderViewHolder(this.inflater.inflate(LayoutRes.layoutPlaceholderSmall, parent, false));
            }
            if (viewType == 1) {
                return new PlaceholderViewHolder(this.inflater.inflate(LayoutRes.layoutPlaceholderLarge, parent, false));
            }
            if (viewType == 2) {
                View itemView = this.inflater.inflate(LayoutRes.layoutCount, parent, false);
                // Each of the three hint badges gets a plain colorText background.
                itemView.findViewById(ViewIds.vpnHintBadge).setBackground(new ColorDrawable(ContextCompat.getColor(itemView.getContext(), ColorRes.colorText)));
                itemView.findViewById(ViewIds.connectionHintBadge).setBackground(new ColorDrawable(ContextCompat.getColor(itemView.getContext(), ColorRes.colorText)));
                itemView.findViewById(ViewIds.okayBadge).setBackground(new ColorDrawable(ContextCompat.getColor(itemView.getContext(), ColorRes.colorText)));
                return new CountViewHolder(itemView);
            }
            return new AppViewHolder(this.inflater.inflate(LayoutRes.layoutApp, parent, false));
        }

        @Override
        public int getItemCount() {
            // n entries give n + 4 rows: two placeholders, a count row, and n + 1 app rows, which
            // are every entry plus the row with no entry. An empty list gives only the
            // placeholders and row 2, which is 3 rows.
            return this.entries.size() + 3 + (this.entries.isEmpty() ? 0 : 1);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            if (position == 1) {
                return 1;
            }
            // The count row sits at 4 when the selection has its own row at 3, otherwise at 3; row
            // 2 is always an app row.
            if (position == 3) {
                if (hasSelectedEntry()) {
                    return 3;
                }
                return 2;
            } else if (position != 4) {
                return 3;
            } else {
                if (hasSelectedEntry()) {
                    return 2;
                }
                return 3;
            }
        }

        // Rows without an entry get fixed ids from the top of the range
        @Override
        public long getItemId(int position) {
            if (position == 0) {
                return Long.MAX_VALUE;
            }
            if (position == 1) {
                return Long.MAX_VALUE - 1;
            }
            if ((position == 3 && !hasSelectedEntry()) || (position == 4 && hasSelectedEntry())) {
                return Long.MAX_VALUE - 2;
            }
            AppEntry entry = entryAt(position);
            if (entry == null) {
                return Long.MAX_VALUE - 3;
            }
            // Ids in the map start at 0, so they never meet the fixed ids near Long.MAX_VALUE.
            Integer positionId = (Integer) this.positions.get(entry.packageName);
            if (positionId == null) {
                return Long.MAX_VALUE - 4;
            }
            return (long) positionId.intValue();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 2) {
                ((CountViewHolder) holder).bindCount();
            } else if (holder.getItemViewType() == 3) {
                // Rows that start a block get the large top: row 2 and the first row after the
                // count row (5 when the selection has its own row, otherwise 4).
                boolean topDivider = position == 2 || position == (hasSelectedEntry() ? 5 : 4);
                // The selected row is 3 when hasSelectedEntry(), otherwise 2. The selected row and
                // the very last row get the large bottom.
                boolean isSelected = position == (hasSelectedEntry() ? 3 : 2);
                ((AppViewHolder) holder).bind(entryAt(position), isSelected, topDivider, isSelected || position + 1 == getItemCount());
            }
        }

        @Override
        public void onStateChanged() {
            // The other state callbacks below likewise funnel into one refresh method each, which
            // recomputes the flag and redraws only on a change.
            refreshVpnState();
        }

        @Override
        public void onServersChanged() {
            // Reload before notifyDataSetChanged() so it sees the new list and ids.
            reloadEntries();
            notifyDataSetChanged();
        }

        @Override
        public void onActiveChanged(boolean active) {
            refreshNetworkState();
        }

        @Override
        public void onConfigChanged() {
            refreshNetworkState();
        }

        /**
         * These connection callbacks need no reaction; only onActiveChanged and onConfigChanged
         * affect dataAvailable.
         */
        @Override
        public void onMobileConnectedChanged(boolean connected) {
        }

        @Override
        public void onWifiConnectedChanged(boolean connected) {
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onMobileChanged(boolean active) {
        }

        @Override
        public void onWifiChanged(boolean active) {
        }

        @Override
        public void onDnsChanged() {
            refreshDnsState();
        }

        /**
         * Removes each of the five listeners added in the constructor.
         */
        void onDestroy() {
            SystemDnsMonitor.getInstance().removeListener(this);
            DnsManager.getInstance().removeListener(this);
            ClientConfiguration.getInstance().removeListener(this);
            this.webManager.removeListener(this);
            this.vpnState.removeListener(this);
            // Cancelling the timer and then applying at once commits a pending choice that would
            // otherwise be dropped with the view.
            this.delayedNotifier.cancel();
            applyPendingSelection();
        }

        void scheduleHintDialog() {
            // Runs once per adapter and only after showAll is set; a recreated view gets a new
            // adapter and may hint again.
            if (!this.hintScheduled && AppListFragment.this.showAll) {
                this.hintScheduled = true;
                // Needs a server selected in DnsManager and a plan that is not basic.
                if (DnsManager.getInstance().getSelectedServer() != null && !PlanManager.getInstance().isBasic()) {
                    // Only one hint is posted, checked in this order: VPN disconnect reason, then
                    // system DNS, then missing data. Each is posted on the main thread after 500
                    // ms.
                    if (this.vpnActive) {
                        MainThread.get().handler().postDelayed(new StatusToastRunnable(this), 500);
                    } else if (this.dnsActive) {
                        MainThread.get().handler().postDelayed(new LimitToastRunnable(this), 500);
                    } else if (!this.dataAvailable) {
                        MainThread.get().handler().postDelayed(new SettingsRefreshTask(this), 500);
                    }
                }
            }
        }

        class PlaceholderViewHolder extends RecyclerView.ViewHolder {
            PlaceholderViewHolder(View view) {
                super(view);
            }
        }

        class CountViewHolder extends RecyclerView.ViewHolder {
            private final View vpnHintView;
            private final View dataHintView;
            private final View okayView;
            private final TextView countText;

            CountViewHolder(View itemView) {
                super(itemView);
                this.vpnHintView = itemView.findViewById(ViewIds.vpnHint);
                this.dataHintView = itemView.findViewById(ViewIds.connectionHint);
                this.okayView = itemView.findViewById(ViewIds.okayHint);
                this.countText = (TextView) itemView.findViewById(ViewIds.serverCount);
            }

            /**
             * The current entry includes a pending choice, so the hints follow a tap before it is
             * applied.
             */
            void bindCount() {
                AppEntry selectedEntry = AppListAdapter.this.currentEntry();
                if (selectedEntry == null) {
                    this.vpnHintView.setVisibility(8);
                    this.dataHintView.setVisibility(8);
                    this.okayView.setVisibility(8);
                } else {
                    // 8 is View.GONE and 0 is View.VISIBLE. With an entry, exactly one of the
                    // three views shows: okay when the VPN flag is set, the VPN hint when only
                    // system DNS is active, the data hint when neither is set and data is
                    // unavailable, and okay otherwise.
                    this.vpnHintView.setVisibility((AppListAdapter.this.vpnActive || !AppListAdapter.this.dnsActive) ? 8 : 0);
                    this.dataHintView.setVisibility((AppListAdapter.this.vpnActive || AppListAdapter.this.dnsActive || AppListAdapter.this.dataAvailable) ? 8 : 0);
                    this.okayView.setVisibility((AppListAdapter.this.vpnActive || (!AppListAdapter.this.dnsActive && AppListAdapter.this.dataAvailable)) ? 0 : 8);
                }
                this.countText.setText(this.countText.getContext().getString(ResourceIds.serverCountFormat, new Object[]{Integer.valueOf(AppListAdapter.this.entries.size())}));
                // The count is hidden only when the selection has its own row and it is the only
                // entry.
                this.countText.setVisibility((!AppListAdapter.this.hasSelectedEntry() || AppListAdapter.this.entries.size() != 1) ? 0 : 8);
            }
        }

        class AppViewHolder extends RecyclerView.ViewHolder {
            /**
             * Same object as the ViewHolder's own itemView, kept as a field for the padding and
             * background calls.
             */
            final View itemView;
            final AppCompatImageView icon;
            final TextView title;
            final TextView subtitle;
            final ToggleButton toggle;
            final View divider;
            /**
             * Null for the row that stands for having no server selected.
             */
            AppEntry entry;
            boolean selected;
            /**
             * Set to the bottomLarge flag from bind; AppListDecoration draws no divider under rows
             * where it is true.
             */
            boolean showDivider;
            private final ToggleButton.ToggleCheckListener toggleListener = new ToggleButton.ToggleCheckListener() {
                @Override
                public boolean onToggle(ToggleButton button) {
                    // The choice depends on the button's checked state as read here: a checked
                    // entry row clears the selection and an unchecked one selects this entry.
                    boolean checked = button.isChecked();
                    // On the row with no entry, a checked button returns false and requests
                    // nothing; an unchecked one requests a clear.
                    if (AppViewHolder.this.entry == null) {
                        if (checked) {
                            return false;
                        }
                        AppViewHolder.this.getAdapter().selectPackage(null);
                        return true;
                    } else if (checked) {
                        AppViewHolder.this.getAdapter().selectPackage(null);
                        return true;
                    } else {
                        AppViewHolder.this.getAdapter().selectPackage(AppViewHolder.this.entry.packageName);
                        return true;
                    }
                }
            };
            private final View.OnClickListener clickListener = new ActivityUtils.ClickThrottleListener() {
                @Override
                protected void onThrottledClick() {
                    // Opens the entry's link only while the list still exists and the link is not
                    // empty, using the list's context.
                    if (AppViewHolder.this.entry != null && AppViewHolder.this.getAdapter().getFragment().appList != null && !StringUtils.isEmpty(AppViewHolder.this.entry.url)) {
                        UrlLauncher.launch(AppViewHolder.this.getAdapter().getFragment().appList.getContext(), AppViewHolder.this.entry.url, 0);
                    }
                }
            };

            AppViewHolder(View itemView2) {
                super(itemView2);
                this.itemView = itemView2;
                this.icon = (AppCompatImageView) itemView2.findViewById(ViewIds.icon);
                this.title = (TextView) itemView2.findViewById(ViewIds.title);
                this.subtitle = (TextView) itemView2.findViewById(ViewIds.subtitle);
                this.toggle = (ToggleButton) itemView2.findViewById(ViewIds.toggle);
                this.divider = itemView2.findViewById(ViewIds.toggleDivider);
                this.toggle.setToggleListener(this.toggleListener);
            }

            /**
             * Skips empty parts and ends each part with a period, separated by spaces: "A" then
             * "B" gives "A. B.".
             */
            private void appendPart(StringBuilder builder, String part) {
                if (!StringUtils.isEmpty(part)) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(part);
                    builder.append(".");
                }
            }

            /**
             * Picks one of four backgrounds from the large-top and large-bottom flags.
             */
            private int backgroundFor(boolean top, boolean bottom) {
                if (top && bottom) {
                    return DrawableRes.backgroundRoundedAll;
                }
                if (top) {
                    return DrawableRes.backgroundRoundedTop;
                }
                if (bottom) {
                    return DrawableRes.backgroundRoundedBottom;
                }
                return DrawableRes.backgroundPlain;
            }

            private String describeFlags(Context context, int flags) {
                StringBuilder builder = new StringBuilder();
                // Bit 32 is described only where SystemDnsMonitor.SUPPORTED holds. Parts come in
                // the order 32, 1, 2, 4, 8, so flags 5 give the bit-1 text and then the bit-4
                // text.
                if (SystemDnsMonitor.SUPPORTED && BitUtils.hasFlag(flags, 32)) {
                    appendPart(builder, context.getString(ResourceIds.flagBit32Text));
                }
                if (BitUtils.hasFlag(flags, 1)) {
                    appendPart(builder, context.getString(ResourceIds.flagBit1Text));
                }
                if (BitUtils.hasFlag(flags, 2)) {
                    appendPart(builder, context.getString(ResourceIds.flagBit2Text));
                }
                if (BitUtils.hasFlag(flags, 4)) {
                    appendPart(builder, context.getString(ResourceIds.flagBit4Text));
                }
                if (BitUtils.hasFlag(flags, 8)) {
                    appendPart(builder, context.getString(ResourceIds.flagBit8Text));
                }
                return builder.toString();
            }

            /**
             * Keeps the start and end padding and switches only the top and bottom between the
             * large and small sizes.
             */
            private void setItemPadding(boolean topLarge, boolean bottomLarge) {
                this.itemView.setPaddingRelative(this.itemView.getPaddingStart(), this.itemView.getResources().getDimensionPixelOffset(topLarge ? DimenRes.paddingLarge : DimenRes.paddingSmall), this.itemView.getPaddingEnd(), this.itemView.getResources().getDimensionPixelOffset(bottomLarge ? DimenRes.paddingLarge : DimenRes.paddingSmall));
            }

            private void updateViews(boolean topLarge, boolean bottomLarge) {
                Context context;
                // Falls back to the application context once the list is gone.
                if (AppListFragment.this.appList != null) {
                    context = AppListFragment.this.appList.getContext();
                } else {
                    context = BoostApplication.getAppContext();
                }
                if (this.entry == null) {
                    this.icon.setImageResource(DrawableRes.iconPlaceholder);
                    this.title.setText(context.getString(ResourceIds.noServerTitle));
                    this.subtitle.setTextColor(ContextCompat.getColor(context, ColorRes.colorText));
                    this.subtitle.setText(context.getString(ResourceIds.noServerSubtitle));
                    this.toggle.setTrackResource(DrawableRes.trackOff);
                    this.toggle.setThumbResource(DrawableRes.thumbOff);
                    this.toggle.refreshDrawableState();
                    // 4 is View.INVISIBLE, so the toggle keeps its space. It is hidden on the
                    // selected row with no entry and whenever the header state holds.
                    this.toggle.setVisibility((this.selected || AppListAdapter.this.isShowingHeader()) ? 4 : 0);
                    this.divider.setVisibility(4);
                    this.itemView.setOnClickListener(null);
                    this.itemView.setClickable(false);
                    this.itemView.setBackgroundResource(backgroundFor(topLarge, bottomLarge));
                    setItemPadding(topLarge, bottomLarge);
                } else {
                    this.icon.setImageDrawable(this.entry.loadIcon(context));
                    this.title.setText(this.entry.label);
                    // The active styling is used only when this row is selected and the header
                    // state holds; otherwise even the selected row uses the off styling.
                    if (this.selected && AppListAdapter.this.isShowingHeader()) {
                        this.subtitle.setTextColor(ContextCompat.getColor(context, ColorRes.colorAccent));
                        this.subtitle.setText(ResourceIds.serverActiveText);
                        this.toggle.setTrackResource(DrawableRes.trackOn);
                        this.toggle.setThumbResource(DrawableRes.thumbOn);
                        this.toggle.refreshDrawableState();
                        this.toggle.setVisibility(0);
                        this.divider.setVisibility(0);
                        // The active row never gets the large bottom, so it stays attached to
                        // whatever follows.
                        this.itemView.setBackgroundResource(backgroundFor(topLarge, false));
                        setItemPadding(topLarge, false);
                    } else {
                        this.subtitle.setTextColor(ContextCompat.getColor(context, ColorRes.colorText));
                        this.subtitle.setText(describeFlags(context, this.entry.flags));
                        this.toggle.setTrackResource(DrawableRes.trackOff);
                        this.toggle.setThumbResource(DrawableRes.thumbOff);
                        this.toggle.refreshDrawableState();
                        this.toggle.setVisibility(0);
                        this.divider.setVisibility(0);
                        // The selected row does not take the large bottom here either.
                        this.itemView.setBackgroundResource(backgroundFor(topLarge, bottomLarge && !this.selected));
                        setItemPadding(topLarge, bottomLarge && !this.selected);
                    }
                    // Only rows with a link react to clicks; recycled holders must have the old
                    // listener cleared.
                    if (!StringUtils.isEmpty(this.entry.url)) {
                        this.itemView.setClickable(true);
                        this.itemView.setOnClickListener(this.clickListener);
                    } else {
                        this.itemView.setOnClickListener(null);
                        this.itemView.setClickable(false);
                    }
                }
                // Runs for every row, so the toggle's checked state always matches selected after
                // a bind.
                this.toggle.setCheckedDirect(this.selected);
            }

            void bind(AppEntry appEntry, boolean selected2, boolean topLarge, boolean bottomLarge) {
                this.entry = appEntry;
                this.selected = selected2;
                // Stored before updateViews so the divider decoration reads the value for this
                // bind.
                this.showDivider = bottomLarge;
                updateViews(topLarge, bottomLarge);
            }

            final AppListAdapter getAdapter() {
                return AppListAdapter.this;
            }
        }

        final AppListFragment getFragment() {
            return AppListFragment.this;
        }
    }

    /**
     * Draws dividers only under app rows that do not end a block.
     */
    private static class AppListDecoration extends AbstractDividerItemDecoration {
        AppListDecoration(Context context) {
            super(context, true, DrawableRes.dividerDrawable, DimenRes.dividerSize);
        }

        @Override
        protected boolean shouldDrawDivider(RecyclerView parent, View view) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            // The selected row and the last row have showDivider set, so they get no divider
            // below.
            return holder != null && holder.getItemViewType() == 3 && (holder instanceof AppListAdapter.AppViewHolder) && !((AppListAdapter.AppViewHolder) holder).showDivider;
        }
    }
}
