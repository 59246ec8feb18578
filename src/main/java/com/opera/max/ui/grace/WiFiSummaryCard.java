/*
 * Shows a Wi-Fi summary card that holds a list of variants, each with a colour, icon, label and
 * count, and binds the selected one. A non-premium user gets only a no-premium prompt. A premium
 * user gets connected devices plus all, protected and unprotected Wi-Fi connections, or only all
 * connections when the host is a WifiFragment. setHost and onResume call rebuildVariants, which
 * rebuilds the list when its kinds change, records location availability and the current SSID, and
 * redraws on any change. It then refreshes the device count and starts an async load of this
 * month's connection list. Listeners for alerts, connectivity and device scans are attached in
 * onResume and removed in onPause; they re-run the rebuild or the counts.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;

import app.ui.StringUtils;
import app.ui.TintUtils;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.WifiFragment;
import com.opera.max.ui.v2.cards.PermissionResultCallback;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AlertManager;
import com.opera.max.web.AsyncWebManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiDeviceScanner;
import com.opera.max.web.WifiVendorDatabase;
import com.opera.max.web.NotificationActions;

import java.util.ArrayList;
import java.util.List;
import com.opera.max.global.R;

public final class WiFiSummaryCard extends SummaryCardBase {
    /**
     * This month's span, set in initView; it is used both for the usage load and for the period
     * shown on the card.
     */
    private TimeSpan resourceHelper;
    /**
     * Premium-or-freemium flag, re-read in setHost and onResume; it chooses between the NO_PREMIUM
     * list and the statistic variants.
     */
    private boolean premium;
    private AsyncWebManager usageLoader;
    private AlertManager wifiStateManager;
    private ConnectivityMonitor connectivityMonitor;
    /**
     * Last seen AuthTypes.isLocationAvailable result; false makes the placeholder SSID or the
     * summary text a link that requests location permission.
     */
    private boolean wifiEnabled;
    /**
     * SSID from getSSID; null in summary mode, when Wi-Fi is not connected, or when no alert is
     * current.
     */
    private String currentSsid;
    /**
     * Callback of the latest usage load; each new request cancels and replaces it, and it is
     * cleared when its result arrives or on pause.
     */
    private UsageCallback pendingRequest;
    /**
     * Variants in display order; they are recreated only when the set or order of kinds changes,
     * so counts survive an unchanged rebuild.
     */
    private final ArrayList<VariantItem> variants = new ArrayList<>();
    /**
     * Clickable background taken from the theme attribute and applied to the action view while it
     * takes clicks.
     */
    private int backgroundResId;
    /**
     * Index of the selected variant; across rebuilds it keeps pointing at the same kind when that
     * kind still exists, and is 0 otherwise.
     */
    private int variantIndex = 0;
    private WifiDeviceScanner connectedDeviceSource;
    /**
     * Receives location permission results; set in setHost only when the host implements
     * PermissionResultCallback, and cleared in onDestroy.
     */
    private PermissionResultCallback cardHost;
    /**
     * True when hosted by a WifiFragment: the card then has one all-connections variant counting
     * every network, and no SSID.
     */
    private boolean summaryMode = false;

    private static enum CardVariant {
        NO_PREMIUM,
        CONNECTED_DEVICES,
        ALL_WIFI_CONNECTIONS,
        PROTECTED_WIFI_CONNECTIONS,
        UNPROTECTED_WIFI_CONNECTIONS,
    }

    /**
     * iconRes holds a colour resource used to tint the icon background. The constructor takes
     * chartRes before labelRes. count starts at 0, and for connected devices it is -1 while a scan
     * runs with nothing found.
     */
    private static class VariantItem {
        final CardVariant variant;
        final int iconRes;
        final int labelRes;
        final int chartRes;
        int count;

        VariantItem(CardVariant variant, int iconRes, int chartRes, int labelRes) {
            this.variant = variant;
            this.iconRes = iconRes;
            this.chartRes = chartRes;
            this.labelRes = labelRes;
        }
    }

    /**
     * Ignores a result once cancel has run, so a superseded or paused load cannot overwrite counts
     * from a newer one.
     */
    private class UsageCallback implements AsyncWebManager.ListCallback {
        private boolean cancelled;

        @Override
        public void onList(List connections) {
            if (cancelled)
                return;
            pendingRequest = null;
            updateWifiCounts(connections);
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Requests location permission with cardHost as the result receiver; cardHost is null when the
     * host never implemented PermissionResultCallback.
     */
    private final View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AuthTypes.requestLocationPermission(view.getContext(), cardHost);
        }
    };

    /**
     * Null when the kind is not in the current list, for example PROTECTED_WIFI_CONNECTIONS when
     * privacy is disabled; callers then skip that count.
     */
    private VariantItem findVariant(CardVariant targetVariant) {
        int index = indexOfVariant(targetVariant);
        if (index < 0) {
            return null;
        } else {
            return variants.get(index);
        }
    }

    /**
     * Linear search by kind; it returns -1 for null or absent kinds, which lets updateVariantList
     * fall back to index 0.
     */
    private int indexOfVariant(CardVariant targetVariant) {
        if (targetVariant == null) {
            return -1;
        }

        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).variant == targetVariant) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The NetworkInfo argument is not used; only the SSID is rechecked.
     */
    private void onNetworkChanged(NetworkInfo networkInfo) {
        onSsidChanged();
    }

    private void onPremiumClick(View view) {
        if (!premium) {
            PremiumActivity.start(getContext());
        }
    }

    /**
     * Redraws at most once, and only if one of the given kinds is the selected one; changes to
     * other variants just update their stored counts.
     */
    private void refreshIfSelected(CardVariant... variants) {
        for (CardVariant variant : variants) {
            if (variantIndex == indexOfVariant(variant)) {
                updateVariant(true);
                break;
            }
        }
    }

    /**
     * Keeps background, listener and clickable flag in step, so the view never looks clickable
     * without a handler.
     */
    private void setClickableStyle(TextView view, boolean isClickable) {
        if (isClickable) {
            view.setBackgroundResource(backgroundResId);
            view.setOnClickListener(actionClickListener);
            view.setClickable(true);
        } else {
            view.setBackground(null);
            view.setOnClickListener(null);
            view.setClickable(false);
        }
    }

    @Keep
    public WiFiSummaryCard(Context context) {
        this(context, null);
    }

    public WiFiSummaryCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WiFiSummaryCard(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public WiFiSummaryCard(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initView();
    }

    public static void handlePremiumClick(WiFiSummaryCard card, View view) {
        card.onPremiumClick(view);
    }

    public static void handleNetworkChanged(WiFiSummaryCard card, NetworkInfo networkInfo) {
        card.onNetworkChanged(networkInfo);
    }

    /**
     * Premium in summary mode gives [ALL]. Premium otherwise gives [CONNECTED_DEVICES, ALL], plus
     * PROTECTED and UNPROTECTED unless privacy is disabled. Non-premium gives [NO_PREMIUM].
     */
    private void rebuildVariants() {
        ArrayList<CardVariant> variantDefs = new ArrayList<>();

        if (premium) {
            if (summaryMode) {
                variantDefs.add(CardVariant.ALL_WIFI_CONNECTIONS);
            } else {
                variantDefs.add(CardVariant.CONNECTED_DEVICES);

                variantDefs.add(CardVariant.ALL_WIFI_CONNECTIONS);

                if (!BoostManager.isPrivacyDisabled()) {
                    variantDefs.add(CardVariant.PROTECTED_WIFI_CONNECTIONS);
                    variantDefs.add(CardVariant.UNPROTECTED_WIFI_CONNECTIONS);
                }
            }
        } else {
            variantDefs.add(CardVariant.NO_PREMIUM);
        }

        boolean changed = updateVariantList(variantDefs.toArray(new CardVariant[0]));
        // Uses |= rather than || so the location and SSID checks always run and store their new
        // values, even when the list already changed.
        changed |= checkWifiStateChanged();
        changed |= checkSsidChanged();

        // A single redraw covers a list change, a location change and an SSID change together.
        if (changed) {
            updateVariant(false);
        }

        // Runs on every rebuild, even an unchanged one, so the counts follow a possibly new SSID.
        updateConnectedDeviceCount();
        requestUsageData();
    }

    /**
     * Sums connectionCount of valid entries into secured and unsecured totals. Outside summary
     * mode only entries whose ssid equals currentSsid count, and none count when currentSsid is
     * null. For example, current-SSID entries of secured 3 and unsecured 2 give protected 3,
     * unprotected 2 and total 5.
     */
    private void updateWifiCounts(List<WifiVendorDatabase.WifiConnection> cards) {
        ArrayList<CardVariant> changedVariants = new ArrayList<>();

        int protectedCount = 0;
        int unprotectCount = 0;

        for (WifiVendorDatabase.WifiConnection card : cards) {
            if (!card.valid) {
                continue;
            }

            // The first branch skips entries for other networks; the later branches test security
            // only for entries that passed.
            if (!summaryMode && (currentSsid == null || !currentSsid.equals(card.ssid))) {
                continue;
            } else if (!card.secured) {
                unprotectCount += card.connectionCount;
            } else {
                protectedCount += card.connectionCount;
            }
        }

        int totalCount = protectedCount + unprotectCount;

        // All wifi connections
        CardVariant variant;

        variant = CardVariant.ALL_WIFI_CONNECTIONS;
        VariantItem connectionCount = findVariant(variant);
        if (connectionCount != null && connectionCount.count != totalCount) {
            connectionCount.count = totalCount;
            changedVariants.add(variant);
        }

        // Protected wifi connections
        variant = CardVariant.PROTECTED_WIFI_CONNECTIONS;
        connectionCount = findVariant(variant);
        if (connectionCount != null && connectionCount.count != protectedCount) {
            connectionCount.count = protectedCount;
            changedVariants.add(variant);
        }

        // Unprotected wifi connections
        variant = CardVariant.UNPROTECTED_WIFI_CONNECTIONS;
        connectionCount = findVariant(variant);
        if (connectionCount != null && connectionCount.count != unprotectCount) {
            connectionCount.count = unprotectCount;
            changedVariants.add(variant);
        }

        // Changed kinds are passed together, so at most one redraw happens.
        refreshIfSelected(changedVariants.toArray(new CardVariant[0]));
    }

    /**
     * Runs only with the full feature set and a CONNECTED_DEVICES variant present. The count is 0
     * with no SSID and the known vendor device list size otherwise, or -1 when that size is 0 and
     * a scan is running.
     */
    public void updateConnectedDeviceCount() {
        if (FeatureFlags.isFullFeatureSet()) {
            CardVariant variant = CardVariant.CONNECTED_DEVICES;
            VariantItem statItem = findVariant(variant);

            if (statItem != null) {
                List<?> allDevices = connectedDeviceSource.getKnownVendorDevices();
                int deviceCount;
                if (currentSsid == null) {
                    deviceCount = 0;
                } else {
                    deviceCount = (allDevices != null ? allDevices.size() : 0);
                    // -1 marks a scan still in progress
                    if (deviceCount == 0 && connectedDeviceSource.isScanning()) {
                        deviceCount = -1;
                    }
                }

                // Redraws only on an actual change, for example from -1 to 4 when devices are
                // found.
                if (statItem.count != deviceCount) {
                    statItem.count = deviceCount;
                    refreshIfSelected(variant);
                }
            }
        }
    }

    /**
     * Stores the new location availability and reports whether it differed, for rebuildVariants to
     * combine with the other checks.
     */
    private boolean checkWifiStateChanged() {
        boolean newState = AuthTypes.isLocationAvailable();
        if (newState != wifiEnabled) {
            wifiEnabled = newState;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the new SSID and reports whether it differs from the stored one; null stands for no
     * SSID.
     */
    private boolean checkSsidChanged() {
        String SSID = getSSID();
        if (!StringUtils.equals(currentSsid, SSID)) {
            currentSsid = SSID;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false and keeps items, counts and selection when the kinds match in order. Otherwise
     * it recreates the items with count 0, reselects the previous kind and returns true. For
     * example, going from [CONNECTED_DEVICES, ALL, PROTECTED, UNPROTECTED] with PROTECTED selected
     * to [CONNECTED_DEVICES, ALL] selects index 0.
     */
    private boolean updateVariantList(CardVariant[] variants) {
        boolean changed;
        if (variants.length == this.variants.size()) {
            changed = false;
            for (int variantIndex = 0; !changed && variantIndex < variants.length; variantIndex++) {
                if (this.variants.get(variantIndex).variant != variants[variantIndex]) {
                    changed = true;
                }
            }
        } else {
            changed = true;
        }

        if (!changed) {
            return false;
        }

        // Read before clear so the selection can be restored; variantIndex must be within the old
        // list here.
        CardVariant prevVariant = (this.variants.isEmpty() ? null : this.variants.get(this.variantIndex).variant);

        this.variants.clear();

        for (CardVariant variant : variants) {
            switch (variant) {
                case NO_PREMIUM:
                    this.variants.add(new VariantItem(variant,
                            R.color.neutral,
                            R.drawable.ic_no_premium,
                            R.string.no_premium));
                    break;
                case CONNECTED_DEVICES:
                    this.variants.add(new VariantItem(variant, R.color.connected_devices, R.drawable.ic_connected_devices, R.string.connected_devices));
                    break;
                case ALL_WIFI_CONNECTIONS:
                    this.variants.add(new VariantItem(variant,
                            R.color.neutral,
                            R.drawable.ic_all_wifi_connections,
                            R.string.all_wifi_connections));
                    break;
                case PROTECTED_WIFI_CONNECTIONS:
                    this.variants.add(new VariantItem(variant,
                            R.color.positive,
                            R.drawable.ic_protected_wifi,
                            R.string.protected_wifi_connections));
                    break;
                case UNPROTECTED_WIFI_CONNECTIONS:
                    this.variants.add(new VariantItem(variant,
                            R.color.negative,
                            R.drawable.ic_unprotected_wifi,
                            R.string.unprotected_wifi_connections));
                    break;
            }
        }

        // Select to the same variant if possible
        this.variantIndex = indexOfVariant(prevVariant);
        if (this.variantIndex < 0) {
            this.variantIndex = 0;
        }

        return true;
    }

    /**
     * Fetches the shared managers and this month's span before setHost or any listener can use
     * them; the theme background is read once and the TypedArray recycled.
     */
    private void initView() {
        inflate(getContext(), R.layout.wifi_summary_card, this);

        // Without the full feature set, the generic Wi-Fi icon is shown, and device counting and
        // its listener are skipped elsewhere.
        if (!FeatureFlags.isFullFeatureSet()) {
            AppCompatImageView icon = (AppCompatImageView) findViewById(R.id.card_icon);
            icon.setImageResource(R.drawable.ic_wifi_card);
        }

        usageLoader = AsyncWebManager.getInstance(getContext());
        wifiStateManager = AlertManager.getInstance(getContext());
        connectedDeviceSource = WifiDeviceScanner.getInstance(getContext());
        connectivityMonitor = ConnectivityMonitor.getInstance(getContext());
        resourceHelper = TimeSpan.thisMonth();

        int[] attrs = new int[]{R.attr.clickableBackground};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        backgroundResId = ta.getResourceId(0, 0);
        ta.recycle();
    }

    /**
     * Outside summary mode and with Wi-Fi connected, the SSID comes from the current alert; every
     * other case gives null.
     */
    private String getSSID() {
        String ssid = null;
        if (!summaryMode && connectivityMonitor.isWifiConnected()) {
            AlertManager.Alert alert = wifiStateManager.getCurrentAlert();
            if (alert != null) {
                ssid = alert.getSsid();
            }
        }
        return ssid;
    }

    /**
     * Rebuilds only when location availability differs from the stored value, and returns whether
     * it did.
     */
    private boolean onWifiStateChanged() {
        if (wifiEnabled != AuthTypes.isLocationAvailable()) {
            rebuildVariants();
            return true;
        }
        return false;
    }

    /**
     * Compares without storing; rebuildVariants stores the new SSID through checkSsidChanged.
     */
    private boolean onSsidChanged() {
        if (!StringUtils.equals(currentSsid, getSSID())) {
            rebuildVariants();
            return true;
        }
        return false;
    }

    /**
     * Cancels any earlier load so only the newest result is applied.
     */
    private void requestUsageData() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        pendingRequest = new UsageCallback();
        usageLoader.loadList(resourceHelper, 0, pendingRequest);
    }

    /**
     * Any scan event recounts; a progress report recounts only when current is 0, not on every
     * step.
     */
    private final WifiDeviceScanner.ScanListener deviceListener = new WifiDeviceScanner.ScanListener() {
        @Override
        public void onEvent(WifiDeviceScanner.ScanEvent event) {
            updateConnectedDeviceCount();
        }

        @Override
        public void onProgress(WifiDeviceScanner.ScanProgress progress) {
            if (progress.current == 0) {
                updateConnectedDeviceCount();
            }
        }
    };

    /**
     * Protection changes recheck location availability; connection and host-state changes recheck
     * the SSID.
     */
    private final AlertManager.AlertListener wifiListener = new AlertManager.AlertListener() {
        @Override
        public void onProtectionChanged() {
            onWifiStateChanged();
        }

        @Override
        public void onConnectionChanged() {
            onSsidChanged();
        }

        @Override
        public void onHostStateChanged(AuthTypes.HostState state, String type, boolean reason) {
            onSsidChanged();
        }

        // Reloads usage only when no rebuild happened, since a rebuild already requests data. The
        // location check runs only in summary mode and only after the SSID check found no change.
        @Override
        public void onAlert(AlertManager.AlertEvent alert) {
            if (!onSsidChanged() && !(summaryMode && onWifiStateChanged())) {
                requestUsageData();
            }
        }

        @Override
        public void onStop() {
            NotificationActions.handleStop(this);
        }
    };

    /**
     * Built with this card and registered with ConnectivityMonitor while resumed.
     */
    private final ConnectivityMonitor.NetworkListener connectivityListener = new WiFiSummaryNetworkListener(this);

    @Override
    protected int getVariantCount() {
        return variants.size();
    }

    @Override
    protected int getVariantIndex() {
        return variantIndex;
    }

    /**
     * summaryMode and cardHost are set before getSSID and rebuildVariants, because both of those
     * read summaryMode. A host that is not a PermissionResultCallback leaves any earlier cardHost
     * in place.
     */
    @Override
    public void setHost(Object data) {
        super.setHost(data);

        summaryMode = data instanceof WifiFragment;

        if (data instanceof PermissionResultCallback) {
            cardHost = (PermissionResultCallback) data;
        }

        premium = PlanManager.getInstance().isPremiumOrFreemium();
        currentSsid = getSSID();

        rebuildVariants();
    }

    /**
     * Moves the chart to sit after the value text on its baseline. Detail and footer are
     * INVISIBLE, so they keep their space.
     */
    @Override
    protected void initViewHolder(ViewHolder holder) {
        holder.periodView.setVisibility(View.VISIBLE);
        holder.titleView.setVisibility(View.VISIBLE);

        holder.detailView.setVisibility(View.INVISIBLE);
        holder.valueContainer.setVisibility(View.VISIBLE);
        holder.valueView.setVisibility(View.VISIBLE);
        holder.messageView.setVisibility(View.VISIBLE);
        holder.chartView.setVisibility(View.VISIBLE);

        holder.actionView.setVisibility(View.VISIBLE);
        holder.footerView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holder.chartView.getLayoutParams());
        params.addRule(RelativeLayout.END_OF, R.id.value_text);
        params.addRule(RelativeLayout.ALIGN_BASELINE, R.id.value_text);
        holder.chartView.setLayoutParams(params);
        holder.chartView.setBaselineAlignBottom(true);

        findViewById(R.id.premium_button).setOnClickListener(new WiFiSummaryClickListener(this));
    }

    /**
     * Records the bound index as the selection. NO_PREMIUM clears value, message and chart and
     * shows the premium button; the other variants hide that button and build the action text.
     */
    @Override
    protected void bindViewHolder(ViewHolder holder, boolean keepDecimal, int index) {
        variantIndex = index;
        VariantItem item = variants.get(index);

        TintUtils.setBackgroundTintResource(holder.iconBackground, item.iconRes);
        holder.titleView.setText(item.labelRes);

        if (item.variant == CardVariant.NO_PREMIUM) {
            holder.valueView.clear();
            holder.valueView.setText(null);
            holder.messageView.setText(null);
            holder.chartView.clear();
            holder.chartView.setImageDrawable(null);

            holder.periodView.setVisibility(View.INVISIBLE);
            holder.actionView.setText(R.string.no_premium_action);

            setClickableStyle(holder.actionView, false);
            findViewById(R.id.premium_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.premium_button).setVisibility(View.GONE);

            SpannableStringBuilder actionBuilder = new SpannableStringBuilder();
            boolean needsAction = false;

            // Outside summary mode, the action shows the SSID, a no-connection text when it is
            // null, or the placeholder text, which becomes a link when location is unavailable. In
            // summary mode it shows the one-or-many networks text (count 1 picks all_networks_one)
            // and is a link when location is unavailable.
            if (!summaryMode) {
                if (currentSsid == null){
                    actionBuilder.append(getContext().getString(R.string.no_wifi_connection));
                } else if (AlertManager.isPlaceholderSsid(currentSsid)){
                    actionBuilder.append(getContext().getString(R.string.placeholder_ssid));
                    needsAction = !wifiEnabled;
                } else {
                    actionBuilder.append(currentSsid);
                }
            } else {
                int stringResId = (item.count == 1 ? R.string.all_networks_one : R.string.all_networks_many);
                actionBuilder.append(getContext().getString(stringResId));
                needsAction = !wifiEnabled;
            }

            if (needsAction) {
                // Two non-breaking spaces keep the icon on the text's line, and the span replaces
                // the last of them with the icon.
                actionBuilder.append("\u00A0\u00A0");

                Drawable actionDrawable = DrawableHelper.getTintedDrawable(
                        getContext(),
                        R.drawable.ic_action,
                        R.dimen.action_icon_size,
                        R.color.action_icon_tint);
                TextUtil.TintedImageSpan iconSpan = new TextUtil.TintedImageSpan(getContext(), actionDrawable, DynamicDrawableSpan.ALIGN_BASELINE);

                actionBuilder.setSpan(iconSpan, actionBuilder.length() - 1, actionBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            setClickableStyle(holder.actionView, needsAction);
            holder.actionView.setText(actionBuilder);

            // A count of -1 from updateConnectedDeviceCount shows the scanning text instead of a
            // number.
            if (item.variant == CardVariant.CONNECTED_DEVICES && item.count == -1) {
                holder.valueView.clear();
                holder.valueView.setText(null);
                holder.messageView.setText(R.string.scanning);
                holder.chartView.clear();
                holder.chartView.setImageDrawable(null);
            } else {
                holder.valueView.setValue(String.valueOf(item.count), TextView.BufferType.NORMAL, keepDecimal);
                holder.messageView.setText((CharSequence) null);
                holder.chartView.setImage(item.chartRes, keepDecimal);
            }

            // Device counts have no period; the other variants show this month's span.
            if (item.variant == CardVariant.CONNECTED_DEVICES) {
                holder.periodView.setVisibility(View.GONE);
            } else {
                holder.setTimeSpan(resourceHelper, true);
                holder.periodView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drops the permission receiver so the card keeps no reference to its host after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cardHost = null;
    }

    /**
     * Removes the three listeners and cancels any pending load so no callback updates a paused
     * card; the device listener follows the same feature check as in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        connectivityMonitor.removeListener(connectivityListener);
        if (FeatureFlags.isFullFeatureSet()) {
            connectedDeviceSource.removeListener(deviceListener);
        }
        wifiStateManager.removeListener(wifiListener);

        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached before the rebuild below reads the state, so a change right after
        // the rebuild is still caught.
        wifiStateManager.addListener(wifiListener);
        if (FeatureFlags.isFullFeatureSet()){
            connectedDeviceSource.addListener(deviceListener);
        }
        connectivityMonitor.addListener(connectivityListener);

        // Plan and SSID may have changed while paused with no listeners attached: the plan is
        // re-read here, the SSID by the rebuild, which redraws when it differs from the stored one.
        premium = PlanManager.getInstance().isPremiumOrFreemium();

        rebuildVariants();
    }
}
