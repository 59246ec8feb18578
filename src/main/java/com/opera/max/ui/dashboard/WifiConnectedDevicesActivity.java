/*
 * Shows the devices found on the current Wi-Fi network as a scrolling list, under a summary card
 * at the top. updateDevices works out whether the list should be filled: the plan check and the
 * Wi-Fi connection must both pass. It compares that result with the cached connected flag and
 * reloads the adapter when the state changes or when a caller forces it, for example after a scan
 * event. Plan, connectivity and scan listeners are registered in onResume and removed in onPause,
 * and every card receives the same lifecycle calls. DeviceListAdapter splits devices into three
 * groups, sorts each one, and gives every row a background and padding based on its position in
 * its group.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.RecyclerViewGroupAdapter;
import app.ui.listeners.WifiConnectedDevicesNetworkListener;
import app.ui.listeners.WifiDevicesCallback;
import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.WifiConnectedDevicesSummaryCard;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.DrawableHelper;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiDeviceScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class WifiConnectedDevicesActivity extends BaseActivity {
    private DeviceListAdapter devicesAdapter;
    private WifiDeviceScanner deviceManager;
    /**
     * True between onResume and onPause, so addCard can tell whether a card added later needs its
     * own onResume call.
     */
    private boolean resumed;
    /**
     * Last result of the plan and Wi-Fi check in updateDevices. Comparing against it detects state
     * changes, and onCreateOptionsMenu reads it to decide whether to show the scan action.
     */
    private boolean connected;
    /**
     * Registered with PlanManager in onResume and removed in onPause, so plan changes reach this
     * screen only while it is in the foreground.
     */
    private final PlanManager.PlanListener statsListener = new WifiDevicesCallback(this);

    private final ConnectivityMonitor.NetworkListener connectivityListener =
            new WifiConnectedDevicesNetworkListener(this);

    /**
     * Each scan event forces a reload even when the connected state is unchanged, because the
     * scanner's device lists may have changed. Progress reports are ignored.
     */
    private final WifiDeviceScanner.ScanListener deviceListener = new WifiDeviceScanner.ScanListener() {
        @Override
        public void onEvent(WifiDeviceScanner.ScanEvent event) {
            WifiConnectedDevicesActivity.this.updateDevices(true);
        }

        @Override
        public void onProgress(WifiDeviceScanner.ScanProgress progress) {}
    };
    /**
     * Holds the CardHost headers so onResume, onPause and onDestroy can be passed on to them.
     */
    private final List cards = new ArrayList<CardHost>();

    /**
     * These static entry points let the listener objects reach private refresh methods.
     * networkInfo is not read, and both paths run a non-forced update, so only a change in the
     * connected state reloads the list.
     */
    public static void notifyNetworkChanged(WifiConnectedDevicesActivity activity, NetworkInfo networkInfo) {
        activity.refreshStateFromNetwork(networkInfo);
    }

    public static void notifyChanged(WifiConnectedDevicesActivity activity) {
        activity.refreshState();
    }

    /**
     * A CardHost is registered and given this activity as host before its view is inserted. If the
     * activity is already resumed, the loop in onResume has already run, so the card is resumed
     * here instead. Views that are not CardHost are still added as headers.
     */
    private void addCard(View card) {
        if (card instanceof CardHost) {
            CardHost host = (CardHost) card;
            cards.add(host);
            host.setHost(this);
            if (resumed) {
                host.onResume();
            }
        }
        devicesAdapter.addHeaderView(0, card);
    }

    private void refreshState() {
        updateDevices(false);
    }

    private void refreshStateFromNetwork(NetworkInfo networkInfo) {
        updateDevices(false);
    }

    private void addSummaryCard() {
        WifiConnectedDevicesSummaryCard summaryCard = new WifiConnectedDevicesSummaryCard(this);
        // The summary card is made non-clickable by default on this screen.
        summaryCard.setDefaultClickable(false);
        addCard(summaryCard);
    }

    public static void launch(Context context) {
        ActivityUtils.startActivityWithExitTransition(context, new Intent(context, WifiConnectedDevicesActivity.class));
    }

    /**
     * Example: forceUpdate false, active true, connected false gives connChanged true, so the list
     * reloads and the menu is rebuilt. With forceUpdate true and active unchanged, the list
     * reloads but the menu stays as it is. Known-vendor devices are placed before unknown-vendor
     * ones, and a null list from the scanner is skipped.
     */
    private void updateDevices(boolean forceUpdate) {
        boolean active = PlanManager.getInstance().isPremiumOrFreemium() && ConnectivityMonitor.getInstance(this).isWifiConnected();
        boolean connChanged = active != connected;
        if (connChanged || forceUpdate) {
            connected = active;
            if (connected) {
                List allDevices = new ArrayList();
                List knownVendorDevices = deviceManager.getKnownVendorDevices();
                List unknownVendorDevices = deviceManager.getUnknownVendorDevices();
                if (knownVendorDevices != null) {
                    allDevices.addAll(knownVendorDevices);
                }
                if (unknownVendorDevices != null) {
                    allDevices.addAll(unknownVendorDevices);
                }
                // Nothing is passed as the second list, so the adapter's third group receives no
                // entries from this call.
                devicesAdapter.setDevices(allDevices, null);
            } else {
                // Passing null empties all three groups, leaving only the header cards visible.
                devicesAdapter.setDevices(null, null);
            }
        }
        // The menu is rebuilt only when the connected state flips, because onCreateOptionsMenu
        // depends only on that flag.
        if (connChanged) {
            invalidateOptionsMenu();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The enter transition override is applied after super.finish() so it affects the closing
        // animation.
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_connected_devices);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        UiUtils.setupOptionalToolbar(this, toolbar, true);
        // deviceManager must be assigned before updateDevices or onResume runs, since both use it.
        deviceManager = WifiDeviceScanner.getInstance(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // 1 is LinearLayoutManager.VERTICAL, and the layout is not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, 1, false));
        devicesAdapter = new DeviceListAdapter(this);
        devicesAdapter.setShowHeaders(false);
        recyclerView.setAdapter(devicesAdapter);
        // A divider is drawn only below device rows that are not last in their group. Header and
        // card views do not carry a DeviceViewHolder tag, so they never get one. The last flag
        // comes from bindChildView.
        recyclerView.addItemDecoration(new AbstractDividerItemDecoration(this, true, R.drawable.card_divider, R.dimen.divider_horizontal_padding) {
            @Override
            protected boolean shouldDrawDivider(RecyclerView parent, View view) {
                boolean shouldDraw = false;
                if (view.getTag() instanceof DeviceViewHolder) {
                    shouldDraw = !((DeviceViewHolder) view.getTag()).last ? true : false;
                }
                return shouldDraw;
            }
        });
        // The summary card is added before the first forced update, so it is in place when the
        // device groups are first filled.
        addSummaryCard();
        updateDevices(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The scan action appears only when connected. Otherwise the default menu from the base
        // class is used.
        if (connected) {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.wifi_devices_menu, menu);
            MenuItem updateItem = menu.findItem(R.id.action_reset_toggle);
            if (updateItem != null) {
                // The tinted icon takes the layout direction of the current configuration, so it
                // follows right-to-left layouts.
                Drawable icon = DrawableHelper.getTintedDrawable(this, R.drawable.abc_ic_menu_web_24dp, R.dimen.profile_settings_menu_icon_size, R.color.grey800);
                if (icon != null) {
                    DrawableCompat.setLayoutDirection(icon, getResources().getConfiguration().getLayoutDirection());
                    updateItem.setIcon(icon);
                }
            }
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cards are destroyed after the activity's own teardown.
        Iterator it = cards.iterator();
        while (it.hasNext()) {
            ((CardHost) it.next()).onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        // Starts a new scan. Its results come back through deviceListener, which forces a list
        // reload.
        if (itemId == R.id.action_reset_toggle) {
            deviceManager.startScan();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Listeners are removed so that no list or menu updates happen while the screen is paused.
        ConnectivityMonitor.getInstance(this).removeListener(connectivityListener);
        PlanManager.getInstance().removePlanListener(statsListener);
        deviceManager.removeListener(deviceListener);
        Iterator it = cards.iterator();
        while (it.hasNext()) {
            ((CardHost) it.next()).onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // All listeners are attached before startScan, so no event from this scan is missed. The
        // forced update afterwards shows the scanner's current lists straight away instead of
        // waiting for the first event.
        deviceManager.addListener(deviceListener);
        PlanManager.getInstance().addPlanListener(statsListener);
        ConnectivityMonitor.getInstance(this).addListener(connectivityListener);
        Iterator it = cards.iterator();
        while (it.hasNext()) {
            ((CardHost) it.next()).onResume();
        }
        deviceManager.startScan();
        updateDevices(true);
    }

    /**
     * Attached to each device row as its view tag. bindChildView writes last, and the divider
     * decoration reads it.
     */
    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView iconView;
        boolean last;
        final TextView badgeView;
        final TextView titleText;
        final TextView subtitleText;
        final TextView detailText;

        DeviceViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.text1);
            subtitleText = (TextView) view.findViewById(R.id.text2);
            detailText = (TextView) view.findViewById(R.id.text3);
            iconView = (AppCompatImageView) view.findViewById(R.id.icon);
            badgeView = (TextView) view.findViewById(R.id.badge);
        }
    }

    /**
     * Group 0 holds the phone's own device (isSelf), group 1 all other devices, and group 2 the
     * third list passed to setDevices. The group count is fixed at three, even when a group is
     * empty.
     */
    static class DeviceListAdapter extends RecyclerViewGroupAdapter {
        /**
         * Every group is sorted with this comparator after setDevices fills it.
         */
        private final Comparator comparator = new ConnectedDeviceComparator();
        private final Context context;
        private final LayoutInflater inflater;
        /**
         * The two title strings are loaded once and contain a "%d" placeholder, which
         * bindGroupView replaces with the group's size.
         */
        private final String otherTitle;
        private final String trustedSubtitle;
        private final String trustedTitle;
        private final List trustedDevices = new ArrayList();
        private final List otherDevices = new ArrayList();
        private final List primaryDevices = new ArrayList();

        DeviceListAdapter(Context context) {
            this.context = context;
            this.otherTitle = context.getString(R.string.v2_wifi_section_other);
            this.trustedTitle = context.getString(R.string.v2_wifi_section_saved);
            this.trustedSubtitle = context.getString(R.string.v2_wave_saved_devices_to_profile);
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Public entry point for the address ordering in compareEntryNames.
         */
        public static int compareEntries(WifiDeviceScanner.ScannedDevice entry1, WifiDeviceScanner.ScannedDevice entry2) {
            return compareEntryNames(entry1, entry2);
        }

        // Badged devices come first, then addresses are compared part by part, numerically where possible.
        private static int compareEntryNames(WifiDeviceScanner.ScannedDevice first, WifiDeviceScanner.ScannedDevice second) {
            if (first.isGateway != second.isGateway) {
                return first.isGateway ? -1 : 1;
            } else {
                List firstTokens = StringUtils.split(first.getAddress(), '.', true);
                List secondTokens = StringUtils.split(second.getAddress(), '.', true);
                int length = Math.min(firstTokens.size(), secondTokens.size());
                for (int i = 0; i < length; i++) {
                    String firstToken = (String) firstTokens.get(i);
                    String secondToken = (String) secondTokens.get(i);
                    int compareResult;
                    try {
                        compareResult = Integer.compare(Integer.parseInt(firstToken), Integer.parseInt(secondToken));
                    } catch (NumberFormatException e) {
                        compareResult = firstToken.compareTo(secondToken);
                    }
                    if (compareResult != 0) {
                        return compareResult;
                    }
                }
                // When all shared tokens are equal, the address with fewer tokens comes first, so
                // "10.0" sorts before "10.0.1".
                return Integer.compare(firstTokens.size(), secondTokens.size());
            }
        }

        @Override
        public void onLoadMore() {

        }

        @Override
        public int getChildViewType(int groupPosition, int childPosition) {
            // Every row uses the same layout, so a single child view type is enough.
            return 0;
        }

        @Override
        public View createChildView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.wifi_connected_device_item, parent, false);
            // The holder is stored as the view's tag, so both binding and the divider decoration
            // can read it back from the view.
            view.setTag(new DeviceViewHolder(view));
            return view;
        }

        @Override
        public int getChildCount(int groupPosition) {
            // Group positions map to the lists as described for the class. Any other position
            // reports zero rows.
            switch (groupPosition) {
                case 0:
                    return primaryDevices.size();
                case 1:
                    return otherDevices.size();
                case 2:
                    return trustedDevices.size();
                default:
                    return 0;
            }
        }

        @Override
        public int getGroupCount() {
            return 3;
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
            View view = inflater.inflate(R.layout.section_header, parent, false);
            // Header views carry a SectionHeaderViewHolder tag, which bindGroupView checks for
            // before binding.
            view.setTag(new SectionHeaderViewHolder(view));
            return view;
        }

        @Override
        public void bindChildView(int groupPosition, int childPosition, View view, int viewType) {
            if (view.getTag() instanceof DeviceViewHolder) {
                DeviceViewHolder wifiHolder = (DeviceViewHolder) view.getTag();
                WifiDeviceScanner.ScannedDevice entry;
                switch (groupPosition) {
                    case 2:
                        entry = (WifiDeviceScanner.ScannedDevice) trustedDevices.get(childPosition % trustedDevices.size());
                        break;
                    case 1:
                        entry = (WifiDeviceScanner.ScannedDevice) otherDevices.get(childPosition % otherDevices.size());
                        break;
                    default:
                        // Group 0 is indexed directly with childPosition.
                        entry = (WifiDeviceScanner.ScannedDevice) primaryDevices.get(childPosition);
                        break;
                }
                boolean First = childPosition == 0;
                // First and last are measured within the current group, not across the whole list.
                boolean last = childPosition + 1 == getChildCount(groupPosition);
                // When this flag is off, the vendor name is never shown and the address takes its
                // place.
                boolean showDetails = WifiDeviceScanner.ScannedDevice.isSweepScanEnabled();
                String label = null;
                String name;
                String detail;
                // If the host name differs, it becomes the title. With details enabled, the
                // subtitle is the vendor name (when one is known) and the detail line is the
                // address. With details off, the subtitle is the address. Without a distinct name,
                // the title is the vendor name plus an address detail line, or just the address
                // when details are off.
                if (entry.hasDifferentName()) {
                    name = entry.getHostName();
                    if (showDetails) {
                        if (!entry.hasNoVendor()) {
                            label = entry.getVendorName(context);
                        }
                        detail = entry.getAddress();
                    } else {
                        label = entry.getAddress();
                        detail = null;
                    }
                } else if (showDetails) {
                    name = entry.getVendorName(context);
                    detail = entry.getAddress();
                } else {
                    name = entry.getAddress();
                    detail = null;
                }
                wifiHolder.titleText.setText(name);
                // An empty subtitle or detail hides that view (8 is View.GONE, 0 is View.VISIBLE),
                // so no blank line is left in the row.
                if (StringUtils.isEmpty(label)) {
                    wifiHolder.subtitleText.setVisibility(8);
                } else {
                    wifiHolder.subtitleText.setVisibility(0);
                    wifiHolder.subtitleText.setText(label);
                }
                if (StringUtils.isEmpty(detail)) {
                    wifiHolder.detailText.setVisibility(8);
                } else {
                    wifiHolder.detailText.setVisibility(0);
                    wifiHolder.detailText.setText(detail);
                }
                // The device's own icon gets a darker grey tint than the other devices' icons.
                Drawable icon = DrawableHelper.getTintedDrawable(context, entry.getIconResource(context, true), R.dimen.material_icon_small, entry.isSelf ? R.color.grey600 : R.color.grey400);
                wifiHolder.iconView.setImageDrawable(icon);

                // Only gateway entries show the badge, matching the gateway-first sort order.
                if (entry.isGateway) {
                    wifiHolder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    wifiHolder.badgeView.setVisibility(View.GONE);
                }
                // Stored so the divider decoration skips the final row of each group.
                wifiHolder.last = last;
                View holderView;
                int paddingTop;
                int paddingBottom;
                // A lone row gets the full card background; otherwise the first, middle and last
                // rows get top, middle and bottom pieces. Example for a group of three: row 0 has
                // card padding on top and small spacing below, row 1 has small spacing on both
                // sides, and row 2 has small spacing on top and card padding below. childPosition
                // is reused here to hold the drawable resource id.
                if (First && last) {
                    holderView = wifiHolder.itemView;
                    paddingTop = R.dimen.card_bottom_padding;
                    paddingBottom = R.dimen.card_bottom_padding;
                    childPosition = R.drawable.selectable_card_background;
                } else if (First) {
                    holderView = wifiHolder.itemView;
                    paddingTop = R.dimen.card_bottom_padding;
                    paddingBottom = R.dimen.small_section_spacing;
                    childPosition = R.drawable.card_top_background;
                } else if (last) {
                    holderView = wifiHolder.itemView;
                    paddingTop = R.dimen.small_section_spacing;
                    paddingBottom = R.dimen.card_bottom_padding;
                    childPosition = R.drawable.card_bottom_background;
                } else {
                    holderView = wifiHolder.itemView;
                    paddingTop = R.dimen.small_section_spacing;
                    paddingBottom = R.dimen.small_section_spacing;
                    childPosition = R.drawable.card_middle_background;
                }
                holderView.setBackgroundResource(childPosition);
                // Start and end padding are kept as they are, and only the top and bottom
                // dimensions are converted to pixels and applied.
                wifiHolder.itemView.setPaddingRelative(wifiHolder.itemView.getPaddingStart(), context.getResources().getDimensionPixelOffset(paddingTop), wifiHolder.itemView.getPaddingEnd(), context.getResources().getDimensionPixelOffset(paddingBottom));
            }
        }

        @Override
        public void bindGroupView(int sectionIndex, View view, int sectionPosition) {
            if (view.getTag() instanceof SectionHeaderViewHolder) {
                SectionHeaderViewHolder sectionViewHolder = (SectionHeaderViewHolder) view.getTag();
                switch (sectionIndex) {
                    case 0: {
                        sectionViewHolder.titleText.setText(R.string.v2_wifi_section_phone);
                        sectionViewHolder.subtitleText.setVisibility(8);
                        return;
                    }
                    case 1: {
                        int otherTotal = otherDevices.size();
                        SpannableStringBuilder textBuilder = new SpannableStringBuilder(otherTitle);
                        StringUtils.replacePlaceholder(textBuilder, "%d", StringUtils.formatNumber(otherTotal));
                        sectionViewHolder.titleText.setText(textBuilder);
                        sectionViewHolder.subtitleText.setVisibility(8);
                        return;
                    }
                    case 2: {
                        int savedTotal = trustedDevices.size();
                        SpannableStringBuilder textBuilder = new SpannableStringBuilder(trustedTitle);
                        StringUtils.replacePlaceholder(textBuilder, "%d", StringUtils.formatNumber(savedTotal));
                        sectionViewHolder.titleText.setText(textBuilder);
                        sectionViewHolder.subtitleText.setVisibility(0);
                        sectionViewHolder.subtitleText.setText(trustedSubtitle);
                        return;
                    }
                    default:
                        // Any group beyond the three known ones gets an empty title.
                        sectionViewHolder.titleText.setText("");
                        return;
                }
            }
        }

        /**
         * All three groups are cleared first, so a null device list leaves everything empty. Null
         * entries are skipped, and isSelf decides between group 0 and group 1. The third list is
         * copied only when devices is non-null. refreshGroups runs in every case so the view picks
         * up the new contents.
         */
        void setDevices(List devices, List trustedDeviceList) {
            primaryDevices.clear();
            otherDevices.clear();
            trustedDevices.clear();
            if (devices != null) {
                for (WifiDeviceScanner.ScannedDevice device : (List<WifiDeviceScanner.ScannedDevice>) devices) {
                    if (device != null) {
                        if (device.isSelf) {
                            primaryDevices.add(device);
                        } else {
                            otherDevices.add(device);
                        }
                    }
                }
                Collections.sort(otherDevices, comparator);
                Collections.sort(primaryDevices, comparator);
                if (trustedDeviceList != null) {
                    trustedDevices.addAll(trustedDeviceList);
                    Collections.sort(trustedDevices, comparator);
                }
            }
            refreshGroups();
        }
    }

    /**
     * Attached as the tag of each group header view. bindGroupView fills its title and subtitle.
     */
    private static class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView subtitleText;

        SectionHeaderViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title);
            subtitleText = (TextView) view.findViewById(R.id.subtitle);
        }
    }
}
