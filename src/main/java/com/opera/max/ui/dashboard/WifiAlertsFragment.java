/*
 * Lists the Wi-Fi alerts from AlertManager in a RecyclerView, split into an enabled group and a
 * disabled group, below two header views: a WiFiAlertsCard2 card and a title header. onCreate gets
 * the AlertManager and builds the adapter; onCreateView attaches the adapter, adds the headers and
 * sets this fragment as each card's host. onResume registers the alert listener and reloads, and
 * onPause removes it; every listener callback reloads the whole list through refreshAlerts, which
 * re-splits and re-sorts it. Tapping a row or its toggle only writes the alert's enabled flag, and
 * rows change groups on the next reload.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.RecyclerViewGroupAdapter;
import app.ui.StringUtils;
import app.ui.TintUtils;

import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.WiFiAlertsCard2;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.web.AlertManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.NotificationActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiAlertsFragment extends Fragment {
    private AlertsAdapter adapter;
    /**
     * Header cards that must follow this fragment's lifecycle; items are cast to CardHost at each
     * use. Filled in onCreateView and emptied in onDestroyView, so a re-created view does not add
     * a second card.
     */
    private final List cards = new ArrayList<>();
    private AlertManager alertManager;
    /**
     * Registered only between onResume and onPause; each change callback reloads all alerts
     * instead of patching one row.
     */
    private final AlertManager.AlertListener alertListener = new AlertManager.AlertListener() {
        @Override
        public void onAlertAdded() {
            refreshAlerts();
        }

        @Override
        public void onStart() {
            NotificationActions.handleStart(this);
        }

        @Override
        public void onAlertChanged() {
            refreshAlerts();
        }

        @Override
        public void onAlertEvent(AlertManager.AlertEvent event) {
            refreshAlerts();
        }

        @Override
        public void onHostSelected(AuthTypes.HostState hostState, String host, boolean isLongPress) {
            refreshAlerts();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.Layouts.layoutWifiAlerts, container, false);
        Context context = getContext();
        RecyclerView recycler = view.findViewById(AppResources.Ids.alertsList);
        recycler.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recycler.setAdapter(adapter);
        // Draws a divider only under alert rows that are not last in their group. The header views
        // and group headers carry no AlertHolder tag, so they get none. For example, a group of
        // three rows gets dividers under rows 0 and 1.
        recycler.addItemDecoration(new AbstractDividerItemDecoration(context, true, AppResources.Drawables.dividerRes, AppResources.DimenRes.dividerSizeRes) {
            @Override
            protected boolean shouldDrawDivider(RecyclerView recyclerView, View view) {
                Object tag = view.getTag();
                if (tag instanceof AlertHolder) {
                    return !((AlertHolder) tag).isLast;
                }
                return false;
            }
        });
        // Header slot 0 holds the card and slot 1 the title header, so the card appears above the
        // title.
        WiFiAlertsCard2 alertsCard = new WiFiAlertsCard2(context);
        adapter.addHeaderView(0, alertsCard);
        cards.add(alertsCard);
        View headerView = inflater.inflate(AppResources.Layouts.layoutAlertsHeader, recycler, false);
        StringBuilder title = new StringBuilder();
        title.append(getString(AppResources.StringIds.headerFirstPart)).append(" ").append(getString(AppResources.StringIds.headerSecondPart));
        TextView tt = headerView.findViewById(AppResources.Ids.headerText);
        tt.setText(title);
        adapter.addHeaderView(1, headerView);
        // Hosts are set after both headers are added, so every card in the list gets this
        // fragment.
        for (Object card : cards) {
            ((CardHost) card).setHost(this);
        }
        // Fills the list at once; onResume reloads it again after registering the listener.
        refreshAlerts();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each card is destroyed with the view, and the list is cleared so that destroyed cards
        // get no later pause or resume calls.
        for (Object card : cards) {
            ((CardHost) card).onDestroy();
        }
        cards.clear();
    }

    private void refreshAlerts() {
        // Relies on onCreate having set both alertManager and adapter.
        adapter.setAlerts(alertManager.getAlerts());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first means no reload runs while the cards are paused.
        alertManager.removeListener(alertListener);
        for (Object card : cards) {
            ((CardHost) card).onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the reload picks up changes made while paused without missing any
        // that arrive afterwards.
        alertManager.addListener(alertListener);
        refreshAlerts();
        for (Object card : cards) {
            ((CardHost) card).onResume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        alertManager = AlertManager.getInstance(context);
        adapter = new AlertsAdapter(context);
        adapter.setShowHeaders(false);
        // Stable ids come from getChildId. This flag must be set before onCreateView attaches the
        // adapter, because RecyclerView rejects the change once it observes the adapter.
        adapter.setHasStableIds(true);
    }

    /**
     * Two fixed groups: group 0 holds enabled alerts and group 1 disabled ones, each sorted by the
     * label shown on screen.
     */
    class AlertsAdapter extends RecyclerViewGroupAdapter {
        private final LayoutInflater inflater;
        private final List enabledAlerts = new ArrayList();
        private final List disabledAlerts = new ArrayList();
        /**
         * Replaces unnamed labels both when a row is shown and when rows are sorted, so unnamed
         * alerts sort as this string.
         */
        private final String unnamedLabel = getString(AppResources.StringIds.unnamedAlertLabel);
        /**
         * Maps each label to an id given in first-seen order. It is never cleared, so a label
         * keeps its id across reloads for the adapter's lifetime.
         */
        private final Map stableIds = new HashMap();
        private final Comparator alertComparator = new WifiAlertComparator(this);
        private final int enabledColor;
        private final int disabledColor;

        AlertsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            enabledColor = ContextCompat.getColor(context, AppResources.ColorRes.enabledColorRes);
            disabledColor = ContextCompat.getColor(context, AppResources.ColorRes.disabledColorRes);
        }

        public static int compareAlerts(AlertsAdapter adapter, AlertManager.Alert alert1, AlertManager.Alert alert2) {
            return adapter.compareByLabel(alert1, alert2);
        }

        /**
         * String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zeta" sorts
         * before "alpha" because 'Z' is lower than 'a'.
         */
        private int compareByLabel(AlertManager.Alert alert1, AlertManager.Alert alert2) {
            String alertLabel = AlertManager.isUnnamed(alert1.getLabel()) ? unnamedLabel : alert1.getLabel();
            String alertLabel2 = AlertManager.isUnnamed(alert2.getLabel()) ? unnamedLabel : alert2.getLabel();
            return alertLabel.compareTo(alertLabel2);
        }

        @Override
        public void onLoadMore() {

        }

        @Override
        public int getChildViewType(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View createChildView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(AppResources.Layouts.layoutAlertRow, parent, false);
            view.setTag(new AlertHolder(view));
            return view;
        }

        /**
         * Any group other than 0 or 1 has no children.
         */
        @Override
        public int getChildCount(int groupPosition) {
            switch(groupPosition) {
                case 0:
                    return enabledAlerts.size();
                case 1:
                    return disabledAlerts.size();
                default:
                    return 0;
            }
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
            View view = inflater.inflate(AppResources.Layouts.layoutGroupHeader, parent, false);
            view.setTag(new HeaderHolder(view));
            return view;
        }

        /**
         * Finds the alert at the position in its group and returns the id stored for its label. An
         * out-of-range position, or a label with no stored id, gives -1. For example, if "Home"
         * and then "Office" were seen first, they get ids 0 and 1.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            AlertManager.Alert alert = null;
            if (groupPosition == 0 && childPosition >= 0 && childPosition < enabledAlerts.size()) {
                alert = (AlertManager.Alert) enabledAlerts.get(childPosition);
            } else if (groupPosition == 1 && childPosition >= 0 && childPosition < disabledAlerts.size()) {
                alert = (AlertManager.Alert) disabledAlerts.get(childPosition);
            }
            if (alert != null) {
                Integer index = (Integer) stableIds.get(alert.getLabel());
                if (index != null) {
                    return index.intValue();
                }
            }
            return -1;
        }

        @Override
        public void bindChildView(int groupPosition, int childPosition, View view, int viewType) {
            if (view.getTag() instanceof AlertHolder) {
                AlertHolder alertHolder = (AlertHolder) view.getTag();
                List alertList = groupPosition == 0 ? enabledAlerts : disabledAlerts;
                AlertManager.Alert alert = (AlertManager.Alert) alertList.get(childPosition);
                boolean isTopItem = childPosition == 0;
                // With three rows in a group, child 2 is the bottom row because 2 + 1 == 3.
                boolean isBottomItem = childPosition + 1 == getChildCount(groupPosition);
            
                int rowBackgroundRes;
                alertHolder.titleView.setText(AlertManager.isUnnamed(alert.getLabel()) ? unnamedLabel : alert.getLabel());
                // Views are reused across alerts, so the holder is pointed at the alert it now
                // shows; later clicks act on this alert.
                alertHolder.alert = alert;
                AuthTypes.HostState state = alert.getState();
                int subtitleRes = AlertManager.getSubtitleResId(state);
                // A resource id of 0 means the state has no subtitle, and the view is hidden so
                // its space collapses.
                if (subtitleRes == 0) {
                    alertHolder.subtitleView.setVisibility(View.GONE);
                } else {
                    alertHolder.subtitleView.setVisibility(View.VISIBLE);
                    alertHolder.subtitleView.setText(getString(subtitleRes));
                }
                // The icon gets the disabled color when the host state is not secured.
                TintUtils.setImageTintColor(alertHolder.iconView, !state.isSecured() ? disabledColor : enabledColor);
                alertHolder.iconView.setImageResource(AlertManager.getIconResId(state));
                // Set on every bind because a recycled toggle still shows the previous alert's
                // flag.
                alertHolder.alertToggle.setCheckedDirect(alert.isEnabled());
                // Read by the divider decoration to leave out the line under the group's last row.
                alertHolder.isLast = isBottomItem;
                int paddingTopRes;
                int paddingBottomRes;
                // Rows are drawn as one rounded block per group: background and padding depend on the row's position
                if (isTopItem && isBottomItem) {
                    rowBackgroundRes = AppResources.Drawables.singleRowBackground;
                    paddingTopRes = AppResources.DimenRes.edgePadding;
                    paddingBottomRes = AppResources.DimenRes.edgePadding;
                } else if (isTopItem) {
                    rowBackgroundRes = AppResources.Drawables.firstRowBackground;
                    paddingTopRes = AppResources.DimenRes.edgePadding;
                    paddingBottomRes = AppResources.DimenRes.innerPadding;
                } else if (isBottomItem) {
                    rowBackgroundRes = AppResources.Drawables.lastRowBackground;
                    paddingTopRes = AppResources.DimenRes.innerPadding;
                    paddingBottomRes = AppResources.DimenRes.edgePadding;
                } else {
                    rowBackgroundRes = AppResources.Drawables.middleRowBackground;
                    paddingTopRes = AppResources.DimenRes.innerPadding;
                    paddingBottomRes = AppResources.DimenRes.innerPadding;
                }
                alertHolder.itemView.setBackgroundResource(rowBackgroundRes);
                // Only top and bottom padding change; start and end keep their values from the
                // layout. A group with a single row gets edgePadding on both sides.
                alertHolder.itemView.setPaddingRelative(alertHolder.itemView.getPaddingStart(),
                        view.getResources().getDimensionPixelOffset(paddingTopRes),
                        alertHolder.itemView.getPaddingEnd(),
                        view.getResources().getDimensionPixelOffset(paddingBottomRes));
            }
        }

        @Override
        public void bindGroupView(int groupPosition, View view, int flags) {
            if (view.getTag() instanceof HeaderHolder) {
                HeaderHolder headerHolder = (HeaderHolder) view.getTag();
                int titleRes = 0;
                int subtitleRes = 0;
                int groupCount = 0;
                switch(groupPosition) {
                    case 0:
                        titleRes = AppResources.StringIds.enabledGroupTitle;
                        subtitleRes = AppResources.StringIds.enabledGroupSubtitle;
                        groupCount = enabledAlerts.size();
                        break;
                    case 1:
                        titleRes = AppResources.StringIds.disabledGroupTitle;
                        subtitleRes = AppResources.StringIds.disabledGroupSubtitle;
                        groupCount = disabledAlerts.size();
                        break;
                }
                
                if (titleRes != 0) {
                    SpannableStringBuilder title = new SpannableStringBuilder(getString(titleRes));
                    StringUtils.replacePlaceholder(title, "%d", StringUtils.formatCount(groupCount));
                    headerHolder.titleView.setText(title);
                } else {
                    headerHolder.titleView.setText("");
                }
                
                if (subtitleRes != 0) {
                    headerHolder.subtitleView.setText(subtitleRes);
                    headerHolder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.subtitleView.setVisibility(View.GONE);
                }
            }
        }

        void setAlerts(Collection collection) {
            // Both lists are rebuilt from scratch on each call, so an alert that is no longer in
            // the collection disappears from the view.
            enabledAlerts.clear();
            disabledAlerts.clear();
            Iterator it = collection.iterator();
            while (it.hasNext()) {
                AlertManager.Alert alert = (AlertManager.Alert) it.next();
                if (alert.isEnabled()) {
                    enabledAlerts.add(alert);
                } else {
                    disabledAlerts.add(alert);
                }
                // A label keeps the stable id it got when first seen
                if (!stableIds.containsKey(alert.getLabel())) {
                    // The next id is the current map size, so with two labels stored a new label
                    // gets id 2 and ids never repeat.
                    stableIds.put(alert.getLabel(), stableIds.size());
                }
            }
            // Sorting after the split orders each group by label, whatever order the collection
            // had.
            Collections.sort(enabledAlerts, alertComparator);
            Collections.sort(disabledAlerts, alertComparator);
            // Lets the base adapter recompute group and child positions from the new lists.
            refreshGroups();
        }
    }

    /**
     * The subtitle starts visible; bindGroupView hides it when the group has no subtitle.
     */
    private static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView subtitleView;

        HeaderHolder(View view) {
            super(view);
            this.titleView = view.findViewById(AppResources.Ids.groupTitle);
            this.subtitleView = view.findViewById(AppResources.Ids.groupSubtitle);
            this.subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stored as the row view's tag, so both binding and the divider decoration can reach it from
     * the view.
     */
    static class AlertHolder extends RecyclerView.ViewHolder {
        private final AppCompatImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ToggleButton alertToggle;
        private boolean isLast;
        private AlertManager.Alert alert;
        /**
         * Field initializers run before the constructor body, so both listeners exist when the
         * constructor registers them.
         */
        private final ToggleButton.ToggleCheckListener toggleListener = new WifiAlertsToggleListener(this);
        private final View.OnClickListener clickListener = new WifiAlertsClickListener(this);

        AlertHolder(View view) {
            super(view);
            iconView = view.findViewById(AppResources.Ids.alertIcon);
            titleView = view.findViewById(AppResources.Ids.alertName);
            subtitleView = view.findViewById(AppResources.Ids.alertStatus);
            alertToggle = view.findViewById(AppResources.Ids.alertToggle);
            alertToggle.setToggleListener(toggleListener);
            view.setOnClickListener(clickListener);
        }

        /**
         * The static entry points forward to the private handlers; a row tap and a toggle change
         * both end in flipAlert.
         */
        public static void onItemClick(AlertHolder alertHolder, View view) {
            alertHolder.onRowClick(view);
        }

        public static boolean onToggleChanged(AlertHolder alertHolder, ToggleButton toggleButton) {
            return alertHolder.onToggle(toggleButton);
        }

        private boolean onToggle(ToggleButton toggleButton) {
            flipAlert();
            return true;
        }

        private void onRowClick(View view) {
            flipAlert();
        }

        private void flipAlert() {
            // The new value is read from the toggle rather than from the alert, so it is the
            // opposite of what the toggle shows: a checked toggle disables the alert. The adapter
            // is not told here; the row changes groups when a later refreshAlerts runs.
            boolean newState = !alertToggle.isChecked();
            alert.setEnabled(newState);
        }
    }
}
