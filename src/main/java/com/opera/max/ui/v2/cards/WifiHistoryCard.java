/*
 * A dashboard card that counts the Wi-Fi networks seen since the start of the day one week ago, or
 * asks for a premium plan or for location permission first. updateState() picks the state, and
 * only on a change does it reload the list and re-render. loadUsage() requests the list
 * asynchronously, and usageListener counts valid SSIDs and re-renders when that count changes.
 * onResume registers the alert and plan listeners and updates the state, or reloads the list when
 * the state stays the same; the static descriptors decide weight and priority from the
 * full-version flag and the data mode.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import app.ui.StringUtils;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity.ReportParams;
import com.opera.max.ui.dashboard.WifiNetworksActivity;
import com.opera.max.ui.v2.cards.CardRegistry.CardCategory;
import com.opera.max.ui.v2.cards.CardRegistry.CardContext;
import com.opera.max.ui.v2.cards.CardRegistry.CardItem;
import com.opera.max.ui.v2.cards.CardRegistry.CardRuleBase;
import com.opera.max.ui.v2.cards.CardRegistry.CardState;
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.PluralsRes;
import app.resources.ResourceIds;
import com.opera.max.ui.v2.cards.CardFactory.BaseCardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.AlertManager;
import com.opera.max.web.AsyncWebManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.NotificationActions;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiVendorDatabase;

import java.util.List;

public class WifiHistoryCard extends BaseCard implements CardHost {
    private TimeSpan weekSpan;
    /**
     * Number of valid SSIDs in the last loaded list; it is 0 until the first load finishes.
     */
    private int wifiCount;
    protected int accentColor;
    protected AlertManager wifiMonitor;
    /**
     * Null until the first updateState(), so the constructor's call always counts as a change.
     */
    private HistoryState state;
    /**
     * Set by setHost, cleared in onDestroy, and passed with the location permission request.
     */
    private PermissionResultCallback callback;

    private enum HistoryState {
        NeedPremium,
        NeedPermission,
        ShowWiFiData
    }

    @Keep
    public WifiHistoryCard(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        final Context context = getContext();
        accentColor = ContextCompat.getColor(context, ColorRes.accent);
        wifiMonitor = AlertManager.getInstance(context);
        // The span is computed here. loadUsage() and the details launch recompute it, so it
        // follows the current day.
        weekSpan = getCurrentWeekSpan();

        iconView.setImageResource(DrawableRes.wifiHistoryIcon);
        setIconTint(ColorRes.accent);

        titleView.setText(ResourceIds.wifiHistoryTitle);

        // The click listener is a separate object given this card and the context; clicks come
        // back through handleClick to onButtonClick.
        setPrimaryButtonOnClickListener(new WifiHistoryClickListener(this, context));

        // Because state starts as null, this call always loads the list (in ShowWiFiData) and
        // renders the views.
        updateState();
    }

    /**
     * Starts one week before the start of today; the second argument is Long.MAX_VALUE - start, so
     * start plus it is exactly Long.MAX_VALUE and the span is open-ended without overflowing.
     */
    public static TimeSpan getCurrentWeekSpan() {
        long start = TimeSpan.addWeeks(TimeSpan.startOfToday(), -1);
        return new TimeSpan(start, Long.MAX_VALUE - start);
    }

    private void onButtonClick(Context context, View v) {
        if (state == HistoryState.NeedPremium)
            PremiumActivity.start(context);
        else if (state == HistoryState.NeedPermission)
            AuthTypes.requestLocationPermission(context, callback);
        else if (state == HistoryState.ShowWiFiData) {
            // The details screen opens only once some networks were counted, and the span is
            // recomputed at click time so it follows the current day.
            if (wifiCount > 0)
                WifiNetworksActivity.launch(context, getCurrentWeekSpan());
        }
    }

    /**
     * Returns true only when the state changed; by then the list has already been reloaded and the
     * views rendered, so callers reload only when it returns false.
     */
    private boolean updateState() {
        HistoryState newState;
        if (!PlanManager.getInstance().isPremiumOrFreemium())
            newState = HistoryState.NeedPremium;
        else if (!AuthTypes.isLocationAvailable())
            newState = HistoryState.NeedPermission;
        else
            newState = HistoryState.ShowWiFiData;

        if (state != newState) {
            state = newState;
            loadUsage();
            updateViews();
            return true;
        }
        return false;
    }

    /**
     * Does nothing outside ShowWiFiData; otherwise it recomputes the span and then starts the
     * asynchronous load.
     */
    protected void loadUsage() {
        if (state == HistoryState.ShowWiFiData) {
            weekSpan = getCurrentWeekSpan();
            AsyncWebManager.getInstance(getContext()).loadList(weekSpan, 2, usageListener);
        }
    }

    /**
     * Re-renders only when the count changed, and only if the state is still ShowWiFiData, since
     * the state may have changed while the list was loading.
     */
    private final AsyncWebManager.ListCallback usageListener = new AsyncWebManager.ListCallback() {
        @Override
        public void onList(List list) {
            int count = WifiVendorDatabase.countValidSsids(list);
            if (wifiCount != count) {
                wifiCount = count;
                if (state == HistoryState.ShowWiFiData)
                    updateViews();
            }
        }
    };

    /**
     * The ribbon appears only for NeedPremium, and the title gets the permission icon only for
     * NeedPermission.
     */
    protected void updateViews() {
        if (state == HistoryState.NeedPremium)
            showRibbon(ResourceIds.premiumRibbon);
        else
            hideRibbon();

        if (state == HistoryState.NeedPermission) {
            // The last of the two non-breaking spaces is covered by the tinted icon, which keeps
            // it on the title's line.
            SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(ResourceIds.wifiHistoryTitle));
            builder.append("\u00A0\u00A0");
            Drawable drawable = DrawableHelper.getTintedDrawable(getContext(), DrawableRes.permissionIcon, DimenRes.titleIconSize, ColorRes.titleIcon);
            builder.setSpan(new TextUtil.TintedImageSpan(getContext(), drawable, DynamicDrawableSpan.ALIGN_BASELINE), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(builder);
        } else
            titleView.setText(ResourceIds.wifiHistoryTitle);

        if (state == HistoryState.NeedPremium) {
            messageView.setText(ResourceIds.wifiHistoryPremiumMessage);
            primaryButton.setVisibility(View.VISIBLE);
            applyPrimaryButtonStyle();
            primaryButton.setText(ResourceIds.premiumButton);
        } else if (state == HistoryState.NeedPermission) {
            messageView.setText(ResourceIds.permissionMessage);
            primaryButton.setVisibility(View.VISIBLE);
            applyPrimaryButtonStyle();
            primaryButton.setText(ResourceIds.permissionButton);
        } else if (state == HistoryState.ShowWiFiData) {
            // With no counted networks the message says there is no history and the button is
            // hidden, so no click can open empty details.
            if (wifiCount > 0) {
                SpannableStringBuilder message = new SpannableStringBuilder(getResources().getQuantityString(PluralsRes.wifiNetworks, wifiCount));
                StringUtils.replacePlaceholder(message, "%d", StringUtils.formatCount(wifiCount), new ForegroundColorSpan(accentColor));
                messageView.setText(message);
                primaryButton.setVisibility(View.VISIBLE);
                resetPrimaryButtonStyle();
                primaryButton.setText(ResourceIds.detailsButton);
            } else {
                messageView.setText(ResourceIds.noWifiHistoryMessage);
                primaryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Built with this card; it is added in onResume and removed in onPause.
     */
    private final PlanManager.PlanListener connectivityListener = new WifiHistoryUpdateListener(this);

    private final AlertManager.AlertListener wifiListener = new AlertManager.AlertListener() {
        @Override
        public void onAlert(AlertManager.AlertEvent event) {
            // Any alert event updates the state, or reloads the list when the state stays the
            // same.
            if (!updateState())
                loadUsage();
        }

        @Override
        public void onStop() {
            NotificationActions.handleStop(this);
        }

        @Override
        public void onSelection(AuthTypes.HostState currentHost, String ssid, boolean addToAuthorized) {
            NotificationActions.handleSelection(this, currentHost, ssid, addToAuthorized);
        }

        @Override
        public void onStateChanged() {
            // Only updates the state; unlike onAlert it does not reload the list when the state is
            // unchanged.
            updateState();
        }

        @Override
        public void onDismiss() {
            NotificationActions.handleDismiss(this);
        }
    };

    /**
     * Example: in the full version, period Wifi gives 0.5, and period Both gives 0.5 only while
     * Wi-Fi is connected; every other case gives 0.
     */
    public static final CardProvider weightProvider = new BaseCardProvider(WifiHistoryCard.class) {
        @Override
        public float getWeight(Context context, ReportParams reportParams) {
            if (FeatureFlags.isFullVersion()) {
                if (reportParams.period == DataMode.Wifi || (reportParams.period == DataMode.Both && ConnectivityMonitor.getInstance(context).isWifiConnected()))
                    return 0.5f;
            }
            return 0;
        }
    };

    /**
     * Priority 0 only in the full version with Wifi data mode, otherwise -1; the category is
     * always Other.
     */
    public static CardItem cardDescriptor = new CardRuleBase(WifiHistoryCard.class) {
        @Override
        public int getPriority(Context context, CardState record, CardContext cardContext) {
            if (FeatureFlags.isFullVersion() && record.dataMode == DataMode.Wifi)
                return 0;
            return -1;
        }

        @Override
        public CardCategory getCategory() {
            return CardCategory.Other;
        }
    };

    @Override
    public void setHost(Object owner) {
        if (owner instanceof PermissionResultCallback)
            this.callback = (PermissionResultCallback) owner;
    }

    /**
     * Static entry points that run the private updateState and onButtonClick on the given card.
     */
    public static boolean refreshState(WifiHistoryCard card) {
        return card.updateState();
    }

    public static void handleClick(WifiHistoryCard card, Context context, View v) {
        card.onButtonClick(context, v);
    }

    @Override
    public void onDestroy() {
        callback = null;
    }

    @Override
    public void onPause() {
        PlanManager.getInstance().removePlanListener(connectivityListener);
        wifiMonitor.removeListener(wifiListener);
    }

    /**
     * Listeners are added before the alerts are refreshed; the list is then reloaded, either
     * through a state change or directly, so the count follows the current week.
     */
    @Override
    public void onResume() {
        wifiMonitor.addListener(wifiListener);
        PlanManager.getInstance().addPlanListener(connectivityListener);
        wifiMonitor.refreshAlerts();
        if (!updateState())
            loadUsage();
    }
}
