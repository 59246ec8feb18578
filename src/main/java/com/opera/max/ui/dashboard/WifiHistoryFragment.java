/*
 * Shows the device's Wi-Fi connection history as a list split into two groups: networks whose
 * record is valid and all others. reloadHistory picks a time span and asks AsyncWebManager for the
 * list. loadCallback then updates the summary header and hands the list, the current SSID and its
 * validity to NetworkListAdapter. The adapter splits, sorts and numbers the rows. The chosen sort
 * order is saved in settings and changed through the SmartMenu attached to the sort action. While
 * the fragment is resumed, every AlertManager change event except onStop triggers a fresh load.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.WifiHistoryCard;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AlertManager;
import com.opera.max.web.AsyncWebManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.NotificationActions;
import com.opera.max.web.WifiVendorDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import resources.Plurals;
import res.Strings;
import app.ui.listeners.RecyclerViewGroupAdapter;
import app.ui.StringUtils;
import app.ui.TintUtils;

public class WifiHistoryFragment extends Fragment implements SmartMenu.ItemSelectedListener {
    /**
     * Sort orders for the list, kept in settings by ordinal, so reordering these constants changes
     * what stored values mean.
     */
    public enum SortMode {Connections, NameSsid, Security;
        static SortMode fromViewId(int viewId) {
            // Any id other than the two sort items, including unknown ones, maps to Connections.
            return viewId == Ids.sortBySecurity ? Security : viewId == Ids.sortByName ? NameSsid : Connections;
        }

        private static AppSettings.LongPref sortPreference() {
            return SettingsFacade.getSettings().wifiHistorySortMode;
        }

        // The sort mode is stored as the enum ordinal
        static SortMode loadSortMode() {
            long wifiSortMode = sortPreference().getValue();
            // A linear scan, so an out-of-range stored value such as 5 or -1 falls back to
            // Connections instead of throwing.
            for (SortMode m : values()) {
                if (m.ordinal() == wifiSortMode) {
                    return m;
                }
            }
            return Connections;
        }

        /**
         * Inverse of fromViewId, used to check the matching item when the menu is first built.
         */
        int getMenuId() {
            switch (this) {
                case Security:
                    return Ids.sortBySecurity;
                case NameSsid:
                    return Ids.sortByName;
                default:
                    return Ids.sortByConnections;
            }
        }

        /**
         * Writes the ordinal, e.g. Security stores 2, which loadSortMode maps back on the next
         * construction.
         */
        void saveSortMode() {
            sortPreference().setValue(ordinal());
        }
    }
    private NetworkListAdapter adapter;
    /**
     * Every row shares this listener, so a click opens the alerts screen whatever network was
     * tapped.
     */
    private final View.OnClickListener itemClickListener = v -> openWifiAlerts(v);
    private AlertManager historyManager;
    /**
     * Read once when the fragment object is constructed; later changes come only through
     * onItemSelected.
     */
    private SortMode sortMode = SortMode.loadSortMode();
    private SmartMenu smartMenu;
    /**
     * Kept as the row view's tag so bindChildView and the divider decoration can find it again.
     */
    private static class NetworkViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final TextView countView;
        private final AppCompatImageView statusIcon;
        private final TextView statusText;
        private final AppCompatImageView securityIcon;
        private final TextView detailsView;
        /**
         * Set during binding and read by the divider decoration to skip the divider under a
         * group's last row.
         */
        private boolean lastInGroup;

        NetworkViewHolder(View v) {
            super(v);
            this.securityIcon = (AppCompatImageView) v.findViewById(Ids.networkSecurityIcon);
            this.titleView = (TextView) v.findViewById(Ids.networkName);
            this.subtitleView = (TextView) v.findViewById(Ids.networkSecurity);
            this.countView = (TextView) v.findViewById(Ids.networkConnectionCount);
            this.statusIcon = (AppCompatImageView) v.findViewById(Ids.networkStatusIcon);
            this.statusText = (TextView) v.findViewById(Ids.networkStatusText);
            this.detailsView = (TextView) v.findViewById(Ids.networkDetails);
        }
    }
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerTitle;

        HeaderViewHolder(View v) {
            super(v);
            this.headerTitle = (TextView) v.findViewById(Ids.groupTitle);
        }
    }
    /**
     * Group 0 holds networks with valid set and group 1 the rest; rows in each group are sorted by
     * compareNetworkEntries.
     */
    class NetworkListAdapter extends RecyclerViewGroupAdapter {
        private final List<WifiVendorDatabase.WifiConnection> connectedNetworks = new ArrayList<>();
        private final List<WifiVendorDatabase.WifiConnection> otherNetworks = new ArrayList<>();
        private final LayoutInflater inflater;
        private final String unnamedLabel;
        private final int defaultColor;
        private final int accentColor;
        private final int activeColor;
        private final int inactiveColor;
        /**
         * Calls through to the method so each sort reads the fragment's current sortMode, not the
         * one at construction.
         */
        private final Comparator<WifiVendorDatabase.WifiConnection> comparator = (first, second) -> compareNetworkEntries(first, second);
        /**
         * Maps each SSID to the order it was first seen; it is never cleared, so ids stay the same
         * across reloads and re-sorts.
         */
        private final Map<String, Integer> positions = new HashMap<>();
        private boolean connectedOnly;
        /**
         * connectedOnly holds the validity of the current network and connectedSsid its SSID, or
         * null when there is none; both only affect which row shows details.
         */
        private String connectedSsid;

        NetworkListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.unnamedLabel = WifiHistoryFragment.this.getString(Strings.hiddenNetwork);
            this.defaultColor = ContextCompat.getColor(context, Colors.defaultTint);
            this.accentColor = ContextCompat.getColor(context, Colors.accent);
            this.activeColor = ContextCompat.getColor(context, Colors.accent);
            this.inactiveColor = ContextCompat.getColor(context, Colors.inactive);
        }

        @Override
        public void onLoadMore() {
        }

        /**
         * Valid entries come first, then the mode key: ascending auth index for Security,
         * descending count for Connections, none for NameSsid. Ties fall through to the displayed
         * name.
         */
        private int compareNetworkEntries(WifiVendorDatabase.WifiConnection net1, WifiVendorDatabase.WifiConnection net2) {
            String ssid1;
            String ssid2;
            if (net1.valid != net2.valid) {
                return net1.valid ? -1 : 1;
            }
            if (WifiHistoryFragment.this.sortMode == SortMode.Security) {
                int result = Clock.compare(net1.authType.getIndex(), net2.authType.getIndex());
                if (result != 0) {
                    return result;
                }
            } else if (WifiHistoryFragment.this.sortMode == SortMode.Connections) {
                // Arguments are swapped compared with the Security branch, so higher counts sort
                // first: counts 5 and 3 put the 5 entry ahead.
                int result = Clock.compare(net2.connectionCount, net1.connectionCount);
                if (result != 0) {
                    return result;
                }
            }
            // Hidden SSIDs are compared by the same label the row displays, so they sort where the
            // user sees them.
            if (AlertManager.isHiddenSsid(net1.ssid)) {
                ssid1 = this.unnamedLabel;
            } else {
                ssid1 = net1.ssid;
            }
            if (AlertManager.isHiddenSsid(net2.ssid)) {
                ssid2 = this.unnamedLabel;
            } else {
                ssid2 = net2.ssid;
            }
            // String.compareTo is case-sensitive and ordered by character code, so "Zeta" sorts
            // before "alpha".
            return ssid1.compareTo(ssid2);
        }

        @Override
        public int getChildViewType(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View createChildView(ViewGroup parent, int viewChildType) {
            View v = this.inflater.inflate(Layouts.wifiHistoryItem, parent, false);
            v.setTag(new NetworkViewHolder(v));
            // Attached once at creation rather than on every bind, since the listener does not
            // depend on the row.
            v.setOnClickListener(WifiHistoryFragment.this.itemClickListener);
            return v;
        }

        @Override
        public int getChildCount(int groupPosition) {
            // Group indices are fixed: 0 is the valid list, 1 the other list, and any other index
            // has no children.
            if (groupPosition == 0) {
                return this.connectedNetworks.size();
            }
            if (groupPosition == 1) {
                return this.otherNetworks.size();
            }
            return 0;
        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getGroupViewType(int groupPosition) {
            return 0;
        }

        @Override
        public int getGroupHeaderTypeCount() {
            return 1;
        }

        @Override
        public View createGroupView(ViewGroup parent, int viewType) {
            View v = this.inflater.inflate(Layouts.listGroupHeader, parent, false);
            v.setTag(new HeaderViewHolder(v));
            return v;
        }

        // Stable id from the order in which an SSID was first seen, split by group
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // With setHasStableIds(true) in onCreate, ids must stay the same for the same row. An
            // SSID first seen third has position 2, giving id 4 when valid and 5 when not.
            // Out-of-range positions or an SSID missing from the map give -1.
            WifiVendorDatabase.WifiConnection item = null;
            if (groupPosition == 0 && childPosition >= 0 && childPosition < this.connectedNetworks.size()) {
                item = connectedNetworks.get(childPosition);
            } else if (groupPosition == 1 && childPosition >= 0 && childPosition < this.otherNetworks.size()) {
                item = otherNetworks.get(childPosition);
            }
            if (item != null) {
                Integer position = this.positions.get(item.ssid);
                if (position != null) {
                    return (long) ((position * 2) + (item.valid ? 0 : 1));
                }
            }
            return -1;
        }

        @Override
        public void bindChildView(int groupPosition, int childPosition, View view, int viewChildType) {
            // For a group of three rows, child 0 is first, child 2 is last and child 1 is neither;
            // a one-row group is both.
            boolean isLastInGroup = false;
            boolean isFirstInGroup = childPosition == 0;
            if (childPosition + 1 == getChildCount(groupPosition)) {
                isLastInGroup = true;
            }
            if (view.getTag() instanceof NetworkViewHolder) {
                NetworkViewHolder holder = (NetworkViewHolder) view.getTag();
                // Any group other than 0 reads from the other list.
                WifiVendorDatabase.WifiConnection network = groupPosition == 0 ? connectedNetworks.get(childPosition) : otherNetworks.get(childPosition);
                holder.titleView.setText(AlertManager.isHiddenSsid(network.ssid) ? this.unnamedLabel : network.ssid);
                holder.countView.setText(StringUtils.formatNumber(network.connectionCount));
                if (network.valid) {
                    // The singular string is used only for exactly 1; zero and larger counts use
                    // the plural.
                    holder.statusText.setText(network.connectionCount == 1 ? Strings.connectionSingle : Strings.connectionsMultiple);
                    holder.statusIcon.setImageResource(Drawables.connectedIcon);
                    TintUtils.setImageTintColor(holder.statusIcon, this.activeColor);
                    holder.countView.setTextColor(this.activeColor);
                } else {
                    holder.statusText.setText(network.connectionCount == 1 ? Strings.otherConnectionSingle : Strings.otherConnectionsMultiple);
                    holder.statusIcon.setImageResource(Drawables.disconnectedIcon);
                    TintUtils.setImageTintColor(holder.statusIcon, this.inactiveColor);
                    holder.countView.setTextColor(this.inactiveColor);
                }
                int subtitleId = AlertManager.getSecurityLabelRes(network.authType);
                // A zero resource id means the auth type has no label, so the subtitle is hidden
                // (8 is View.GONE, 0 is View.VISIBLE).
                if (subtitleId == 0) {
                    holder.subtitleView.setVisibility(8);
                } else {
                    holder.subtitleView.setVisibility(0);
                    holder.subtitleView.setText(WifiHistoryFragment.this.getString(subtitleId));
                }
                // Secured auth types get the accent tint; all others get the default tint.
                TintUtils.setImageTintColor(holder.securityIcon, network.authType.isSecured() ? this.accentColor : this.defaultColor);
                holder.securityIcon.setImageResource(AlertManager.getSecurityIconRes(network.authType));
                // The current network shows its details instead of the status text
                boolean showDetails = network.valid == this.connectedOnly
                        && (network.ssid.equals(this.connectedSsid)
                        || (AlertManager.isHiddenSsid(network.ssid) && this.connectedSsid == null));
                // A row matches the current network only when its valid flag equals connectedOnly
                // and its SSID equals connectedSsid, or it is hidden and connectedSsid is null.
                // With connectedSsid "Home" and connectedOnly true, only the valid "Home" row
                // shows details.
                holder.detailsView.setVisibility(showDetails ? 0 : 8);
                holder.statusText.setVisibility(showDetails ? 8 : 0);
                // Must be refreshed on every bind because recycled views move between positions.
                holder.lastInGroup = isLastInGroup;
                int backgroundResId = 0;
                int paddingId = 0;
                int paddingId2 = 0;
                // Background and vertical padding depend on the row's place in its group: a lone
                // row gets edge padding above and below; a first row gets edge above and inner
                // below; a last row gets the reverse; middle rows get inner on both sides.
                if (isFirstInGroup && isLastInGroup) {
                    backgroundResId = Drawables.backgroundSingle;
                    paddingId = Dimens.edgePadding;
                    paddingId2 = Dimens.edgePadding;
                } else if (isFirstInGroup) {
                    backgroundResId = Drawables.backgroundFirst;
                    paddingId = Dimens.edgePadding;
                    paddingId2 = Dimens.innerPadding;
                } else if (isLastInGroup) {
                    backgroundResId = Drawables.backgroundLast;
                    paddingId = Dimens.innerPadding;
                    paddingId2 = Dimens.edgePadding;
                } else {
                    backgroundResId = Drawables.backgroundMiddle;
                    paddingId = Dimens.innerPadding;
                    paddingId2 = Dimens.innerPadding;
                }
                holder.itemView.setBackgroundResource(backgroundResId);
                // Only top and bottom padding are replaced; start and end keep the values from the
                // layout.
                holder.itemView.setPaddingRelative(holder.itemView.getPaddingStart(),
                        view.getResources().getDimensionPixelOffset(paddingId),
                        holder.itemView.getPaddingEnd(),
                        view.getResources().getDimensionPixelOffset(paddingId2));
            }
        }

        @Override
        public void bindGroupView(int groupPosition, View view, int viewType) {
            if (view.getTag() instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
                // Group 0 and group 1 get their own titles; any other index gets empty text.
                if (groupPosition == 0) {
                    holder.headerTitle.setText(Strings.connectedNetworksHeader);
                } else if (groupPosition == 1) {
                    holder.headerTitle.setText(Strings.otherNetworksHeader);
                } else {
                    holder.headerTitle.setText("");
                }
            }
        }

        /**
         * Re-sorts both lists with the current sortMode and refreshes. The positions map is not
         * touched, so row ids survive the re-sort.
         */
        void sortItems() {
            Collections.sort(this.connectedNetworks, this.comparator);
            Collections.sort(this.otherNetworks, this.comparator);
            refreshGroups();
        }

        /**
         * Replaces both lists. A null list leaves both empty and null entries are skipped.
         * Positions are assigned in input order before sorting: input A, B, A gives A 0 and B 1.
         * One SSID in both groups shares a position, but its ids differ by the valid bit.
         */
        void setNetworks(List<WifiVendorDatabase.WifiConnection> networks, String connectedSsid, boolean connectedOnly) {
            this.connectedSsid = connectedSsid;
            this.connectedOnly = connectedOnly;
            this.connectedNetworks.clear();
            this.otherNetworks.clear();
            if (networks != null) {
                for (WifiVendorDatabase.WifiConnection network : networks) {
                    if (network != null) {
                        if (network.valid) {
                            this.connectedNetworks.add(network);
                        } else {
                            this.otherNetworks.add(network);
                        }
                        if (!this.positions.containsKey(network.ssid)) {
                            this.positions.put(network.ssid, this.positions.size());
                        }
                    }
                }
                Collections.sort(this.connectedNetworks, this.comparator);
                Collections.sort(this.otherNetworks, this.comparator);
            }
            // Runs even when networks is null, so the list is cleared on screen.
            refreshGroups();
        }
    }
    /**
     * Set in onCreateView; showSummary writes to it, so the view must exist before a load returns.
     */
    private TextView headerText;

    /**
     * Every change event reloads the whole list; onStop is passed to
     * NotificationActions.handleStop instead.
     */
    private final AlertManager.AlertListener managerListener = new AlertManager.AlertListener() {
        @Override
        public void onStop() {
            NotificationActions.handleStop(this);
        }

        @Override
        public void onStateChanged() {
            WifiHistoryFragment.this.reloadHistory();
        }

        @Override
        public void onAlertsChanged() {
            WifiHistoryFragment.this.reloadHistory();
        }

        @Override
        public void onAlert(AlertManager.AlertEvent alertInfo) {
            WifiHistoryFragment.this.reloadHistory();
        }

        @Override
        public void onHostStateChanged(AuthTypes.HostState hostState, String ssid, boolean wildcard) {
            WifiHistoryFragment.this.reloadHistory();
        }
    };
    private final AsyncWebManager.ListCallback loadCallback = new AsyncWebManager.ListCallback() {
        @Override
        public void onList(List result) {
            // The summary is updated first, then the adapter. getCurrentNetwork is read twice; a
            // null result gives a null SSID.
            WifiHistoryFragment.this.showSummary(result);
            String currentSsid = WifiHistoryFragment.this.historyManager.getCurrentNetwork() == null
                    ? null : WifiHistoryFragment.this.historyManager.getCurrentNetwork().getSsid();
            // isCurrentNetworkValid becomes the adapter's connectedOnly, which decides which group
            // the current network's details appear in.
            WifiHistoryFragment.this.adapter.setNetworks(result, currentSsid, WifiHistoryFragment.this.historyManager.isCurrentNetworkValid());
        }
    };

    @Override
    public void onMenuDismissed() {
    }

    /**
     * The adapter is built here, before onCreateView attaches it. Stable ids must be enabled
     * before the RecyclerView registers as an observer, or RecyclerView throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        this.historyManager = AlertManager.getInstance(context);
        this.adapter = new NetworkListAdapter(context);
        this.adapter.setShowHeaders(false);
        this.adapter.setHasStableIds(true);
        // Without this call onCreateOptionsMenu is never invoked and the sort menu never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(Menus.wifiHistory, menu);
        // The sort item uses an action view: it gets a tinted icon mirrored to the view's layout
        // direction, plus the SmartMenu.
        View actionView = menu.findItem(Ids.sortMenu).getActionView();
        if (actionView != null) {
            Drawable icon = DrawableHelper.getTintedDrawable(actionView.getContext(), AppSettings.defaultImageQualityLevel, Dimens.iconSize, AppSettings.defaultQualityLevel);
            if (icon != null) {
                DrawableCompat.setLayoutDirection(icon, actionView.getLayoutDirection());
            }
            ((AppCompatImageButton) actionView.findViewById(Ids.sortMenuButton)).setImageDrawable(icon);
            // The SmartMenu is created once and checked with the current mode; later menu rebuilds
            // only reattach it to the new action view.
            if (this.smartMenu == null) {
                this.smartMenu = (SmartMenu) getLayoutInflater().inflate(Layouts.smartMenu, null);
                this.smartMenu.setItemSelectedListener(this);
                this.smartMenu.setItemChecked(this.sortMode.getMenuId(), true);
            }
            this.smartMenu.attachTo(actionView);
        }
    }

    @Override
    public void onItemSelected(int itemId) {
        SortMode newSort = SortMode.fromViewId(itemId);
        // Choosing the current mode does nothing; otherwise the mode is stored, the menu check
        // moves and the adapter re-sorts in place without reloading.
        if (sortMode != newSort) {
            this.sortMode = newSort;
            newSort.saveSortMode();
            SmartMenu currentMenu = this.smartMenu;
            if (currentMenu != null) {
                currentMenu.setItemChecked(itemId, true);
            }
            NetworkListAdapter networkListAdapter = this.adapter;
            if (networkListAdapter != null) {
                networkListAdapter.sortItems();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(Layouts.wifiHistoryFragment, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(Ids.wifiHistoryList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(this.adapter);
        // Dividers are drawn only under network rows that are not last in their group; header
        // views carry other tags and get none.
        recyclerView.addItemDecoration(new AbstractDividerItemDecoration(getContext(), true, Drawables.listDivider, Dimens.dividerSize) {
            @Override
            protected boolean shouldDrawDivider(RecyclerView parent, View view) {
                if (!(view.getTag() instanceof NetworkViewHolder)) {
                    return false;
                }
                return !((NetworkViewHolder) view.getTag()).lastInGroup;
            }
        });
        // The summary header is added as the adapter's first header view and keeps a reference to
        // its text for showSummary.
        View header = LayoutInflater.from(getContext()).inflate(Layouts.wifiHistoryHeader, recyclerView, false);
        this.headerText = (TextView) header.findViewById(Ids.wifiHistorySummary);
        this.adapter.addHeaderView(0, header);
        // Starts a load as soon as the view exists; onResume starts another after the listener is
        // registered.
        reloadHistory();
        return rootView;
    }

    @Override
    public void onPause() {
        // The listener is registered only while resumed, so no reloads run when the fragment is
        // off screen.
        super.onPause();
        this.historyManager.removeListener(this.managerListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.historyManager.addListener(this.managerListener);
        // Reloads to pick up changes made while paused, when no listener events arrived.
        reloadHistory();
    }

    /**
     * Builds the header text from the number of valid SSIDs returned by countValidSsids. For a
     * count of 3, the quantity string's "%d" is replaced by the formatted "3" in the accent
     * colour. A count of 0 shows the no-networks string instead.
     */
    private void showSummary(List<WifiVendorDatabase.WifiConnection> networkHistory) {
        int count = WifiVendorDatabase.countValidSsids(networkHistory);
        if (count > 0) {
            SpannableStringBuilder summaryText = new SpannableStringBuilder(getResources().getQuantityString(Plurals.wifiNetworks, count));
            StringUtils.replacePlaceholder(summaryText, "%d", StringUtils.formatNumber(count), new ForegroundColorSpan(ContextCompat.getColor(this.headerText.getContext(), Colors.accent)));
            this.headerText.setText(summaryText);
            return;
        }
        this.headerText.setText(Strings.noWifiNetworks);
    }

    /**
     * Uses the hosting WifiNetworksActivity's timeSpan when it is set; under any other activity,
     * or with no span, the current week's span is used. Results arrive in loadCallback.
     */
    private void reloadHistory() {
        TimeSpan currentWeekSpan;
        TimeSpan timeSpan = null;
        if (getActivity() instanceof WifiNetworksActivity) {
            WifiNetworksActivity activity = (WifiNetworksActivity) getActivity();
            timeSpan = activity.timeSpan;
        }
        if (timeSpan == null) {
            currentWeekSpan = WifiHistoryCard.getCurrentWeekSpan();
        } else {
            currentWeekSpan = timeSpan;
        }
        AsyncWebManager.getInstance(getContext()).loadList(currentWeekSpan, 2, this.loadCallback);
    }

    /**
     * Ignores which row was clicked; the view only supplies a Context.
     */
    private void openWifiAlerts(View v) {
        WifiAlertsActivity.start(v.getContext());
    }


}
