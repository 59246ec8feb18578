/*
 * A dashboard card shows a grid of apps that have savings on and enough savings, each tile with
 * its savings percentage. A See more button opens LauncherActivity with a header. Two static
 * providers decide whether the card appears and copy a data mode into timelineType; both count
 * qualifying apps through CardAdapter.loadSavingsEntries and drop the card below three. While the
 * card is attached and its window visible, a Handler flips a random tile every seven seconds and
 * flips it back three seconds later. Tapping a tile may turn on global savings for the current
 * mode, turns on savings for that app, and launches it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.v2.LauncherActivity;
import com.opera.max.ui.dashboard.LauncherGrid;
import app.ui.ActivityUtils;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.SavingsReport;
import com.opera.max.ui.v2.SavingsReport.SavingsEntry;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.AppSettings.SettingKey;
import com.opera.max.ui.v2.AnalyticsTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.Clock;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;
import com.opera.max.web.RoamingStateMonitor;
import com.opera.max.web.VpnStateController;
import com.opera.max.webapps.WebAppUtils;

import analytics.Analytics;
import analytics.AnalyticsParam;
import analytics.AnalyticsEvent;
import common.PercentFormatter;
import common.ActivityNavigator;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LauncherCard extends LinearLayout implements CardLifecycle {

    /**
     * Returns -1 to leave the card out when no card is enabled or fewer than three apps pass
     * loadSavingsEntries; otherwise it returns priority 0. The entries are rebuilt from the report
     * on every call.
     */
    public static CardRegistry.CardItem launcherCardSpec = new CardRegistry.CardRuleBase(LauncherCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState card, CardRegistry.CardContext cardSettings) {
            if (!card.anyEnabled) {
                return -1;
            }

            boolean enabled = CardAdapter.loadSavingsEntries(context).size() >= 3;
            if (!enabled) {
                return -1;
            }

            return 0;
        }

        @Override
        public void bind(View view, CardRegistry.CardState card) {
            // The mode stored here is what onCardClick later checks to choose between mobile and
            // wifi savings.
            LauncherCard launcherCard = (LauncherCard) view;
            launcherCard.timelineType = card.dataMode;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }

    };

    /**
     * Scores the card for reports. bindView copies the report period into timelineType, the same
     * field the dashboard spec fills from the data mode.
     */
    public static CardFactory.CardProvider launcherCardScorer = new CardFactory.BaseCardProvider(LauncherCard.class) {

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams data) {

            // Scores 0 when fewer than three apps qualify, or on mobile while roaming. Reports
            // other than the low-priority ones score 0.5 and those 0.25. The checks run in this
            // order and the first match returns.
            boolean enabled = CardAdapter.loadSavingsEntries(context).size() >= 3;
            if (!enabled) {
                return 0.0f;
            }

            if (data.isMobile() && isRoaming(context)) {
                return 0.0f;
            }

            if (!data.isLowPriority()) {
                return 0.5f;
            }

            return 0.25f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams data) {
            LauncherCard launcherCard = (LauncherCard) view;
            launcherCard.timelineType = data.period;
        }
    };

    /**
     * Null until one of the providers binds the card. onCardClick treats any value other than
     * DataMode.Mobile, including null, as wifi.
     */
    private DataMode timelineType;

    public static final class CardItem {

        public final AppInfo webApp;
        public final SavingsEntry savings;

        CardItem(AppInfo webApp, SavingsEntry score) {
            this.webApp = webApp;
            this.savings = score;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so
     * posted flips run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single shared Runnable instance lets stopRefresh remove pending runs with removeCallbacks.
     */
    private final Runnable refreshTask = () -> flipRandomChild();

    private LauncherGrid grid;
    private CardAdapter adapter;
    private Animation inAnimUp;
    private Animation outAnimUp;
    private Animation inAnimDown;
    private Animation outAnimDown;

    @Keep
    public LauncherCard(Context context) {
        super(context);
        setup();
    }

    public LauncherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    // Flips the tile up, flips it back after 3 seconds and schedules the next flip
    private void animateFlip(final ViewAnimator flipper) {
        flipper.setInAnimation(inAnimUp);
        flipper.setOutAnimation(outAnimUp);
        flipper.showNext();
        handler.postDelayed(() -> flipBack(flipper), 3000);
        // Schedules the next random flip 7000 ms from now. The tile shows its second face for 3000
        // ms, and the next flip starts 4000 ms after the flip back.
        startRefresh();
    }

    /**
     * Picks a tile uniformly at random. If the grid has no children or the tile has no v2_flipper
     * view, nothing is scheduled, and the cycle stays stopped until attach, a visibility change or
     * resume calls startRefresh again.
     */
    private void flipRandomChild() {
        if (grid.getChildCount() > 0) {
            int idx = new Random().nextInt(grid.getChildCount());
            View v1 = grid.getChildAt(idx);

            ViewAnimator flipper = (ViewAnimator) v1.findViewById(R.id.v2_flipper);
            if (flipper != null) {
                animateFlip(flipper);
            }
        }
    }

    /**
     * Inflates the card layout into this view before looking up the grid and button, then builds
     * the adapter, which loads entries and icons right away. The four animations are loaded once
     * and reused for every flip. Analytics is logged each time a card is constructed.
     */
    private void setup() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.v2_launcher_card, this);

        grid = (LauncherGrid) findViewById(R.id.v2_grid);
        adapter = new CardAdapter(getContext());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onCardClick(parent, view, position, id));

        View button = findViewById(R.id.v2_button_see_more);
        button.setOnClickListener(new ActivityUtils.DebouncedClickListener(v -> onSeeMoreClick(v)));

        inAnimUp = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_up);
        outAnimUp = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_up);
        inAnimDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_down);
        outAnimDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_down);

        AnalyticsTracker.getInstance().track(AnalyticsTracker.Card.LAUNCHER_CARD);
        Analytics.log(AnalyticsEvent.LAUNCHER_CARD_DISPLAYED);
    }

    /**
     * Uses the downward animations for the return; ViewAnimator.showNext wraps past the last child
     * back to the first.
     */
    private void flipBack(ViewAnimator flipper) {
        flipper.setInAnimation(inAnimDown);
        flipper.setOutAnimation(outAnimDown);
        flipper.showNext();
    }

    // Turns savings on where possible before launching the tapped app
    private void onCardClick(AdapterView<?> parent, View view, int position, long id) {
        LauncherCard.CardItem item = (LauncherCard.CardItem) parent.getItemAtPosition(position);
        boolean canTurnedOnSavings;
        boolean turnOnSavings = false;
        SettingKey savingsType;

        // Mobile savings may be turned on only on non-tablets, when not roaming, and when the VPN
        // controller reports no disconnect reason; wifi needs only the last. For example, in
        // Mobile mode while roaming, canTurnedOnSavings is false, so the global setting stays as
        // it is and no toast shows. The app's own savings are still turned on and the app is
        // launched.
        if (timelineType == DataMode.Mobile) {
            canTurnedOnSavings = !Clock.isTablet() && !isRoaming(getContext()) && !VpnStateController.getInstance(getContext()).hasDisconnectReason();
            savingsType = SettingKey.MOBILE_SAVINGS;
        } else {
            canTurnedOnSavings = !VpnStateController.getInstance(getContext()).hasDisconnectReason();
            savingsType = SettingKey.WIFI_SAVINGS;
        }

        // The global setting is written only when it is off and allowed. turnOnSavings records
        // that, so the toast appears only on an actual change.
        if (!AppSettings.getInstance(getContext()).getSetting(savingsType) && canTurnedOnSavings) {
            AppSettings.getInstance(getContext()).setSetting(savingsType, true);
            turnOnSavings = true;
        }

        if (!item.webApp.isSavingsOn()) {
            item.webApp.setSavingsEnabled(true);
        }

        if (turnOnSavings) {
            UiUtils.showToast(getContext(), getContext().getString(R.string.v2_savings_are_on), 3000);
        }

        openApp(item.webApp);
    }

    /**
     * Starts nothing when no launch intent exists for the package, and the launch is logged only
     * after a successful lookup.
     */
    private void openApp(AppInfo webApp) {
        Context context = getContext();
        AppManager store = AppManager.getInstance(context);
        Intent launchIntent = IntentUtils.getLaunchIntent(context, store, webApp.getPackageName());
        if (launchIntent != null) {
            ActivityNavigator.start(context, launchIntent);
            logAppLaunch(webApp);
        }
    }

    private void logAppLaunch(AppInfo webApp) {
        Analytics.start(AnalyticsEvent.LAUNCHER_CARD_APP_LAUNCH)
                .put(AnalyticsParam.APP_NAME, webApp.getLabel())
                .put(AnalyticsParam.APP_PACKAGE_NAME, webApp.getPackageName())
                .send();
    }

    private void onSeeMoreClick(View view) {
        LauncherActivity.startWithHeader(getContext(), R.string.SS_SAVE_DATA_IN_THESE_APPS_HEADER, R.string.SS_TRY_THESE_APPS_FOR_GOOD_SAVINGS, R.drawable.ic_launch_white_24, R.color.oneui_blue);
    }

    private static boolean isRoaming(Context context) {
        return RoamingStateMonitor.getInstance(context).getRoamingState() == RoamingStateMonitor.RoamingState.ROAMING_YES;
    }

    /**
     * Removes any pending run first, so repeated calls from attach, visibility changes, resume and
     * animateFlip keep at most one refreshTask queued.
     */
    private void startRefresh() {
        stopRefresh();
        handler.postDelayed(refreshTask, 7000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startRefresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRefresh();
    }

    /**
     * Removes only pending runs of refreshTask; flip-back tasks already posted by animateFlip stay
     * queued.
     */
    private void stopRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * After every measure pass, hides the See more button bar when the grid has no items and shows
     * it otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (grid.isEmpty()) {
            setButtonBarVisibility(GONE);
        } else {
            setButtonBarVisibility(VISIBLE);
        }
    }

    private void setButtonBarVisibility(int visibility) {
        View buttons = findViewById(R.id.v2_button_see_more_layout);
        buttons.setVisibility(visibility);
    }

    /**
     * Starts the cycle when the window becomes visible and stops it for any other visibility.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startRefresh();
        } else {
            stopRefresh();
        }
    }

    @Override
    public void setHost(Object data) {
        // noop
    }

    /**
     * Releases the adapter's icon cache; onPause and onResume below only stop and restart the flip
     * cycle.
     */
    @Override
    public void onDestroy() {
        adapter.release();
    }

    @Override
    public void onPause() {
        stopRefresh();
    }

    @Override
    public void onResume() {
        startRefresh();
    }

    /**
     * Builds its items once, in the constructor, from the filtered and sorted savings entries.
     * Each item renders as an app name, an icon and colored savings text. Subclasses can change
     * only the row layout, through getLayoutResId.
     */
    public static class CardAdapter extends BaseAdapter {
        private final List<CardItem> items;

        protected final LayoutInflater inflater;
        protected AppIconCache iconCache;
        private final String savingsLabel;

        /**
         * iconCache is assigned before buildItems runs, because buildItems already fetches each
         * app's icon from it.
         */
        public CardAdapter(Context  context) {
            inflater = LayoutInflater.from(context);
            iconCache = new AppIconCache(context, 20);
            items = buildItems(context);
            savingsLabel = context.getString(R.string.v2_savings_lower_case);
        }

        private static class ItemHolder {
            public final TextView appName;
            public final TextView savings;
            public final ImageView icon;

            public ItemHolder(View view) {
                appName = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savings = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                icon = (ImageView) view.findViewById(R.id.v2_widget_item_icon);
                view.setTag(this);

            }
        }

        private ItemHolder getHolder(View view) {
            if (view.getTag() != null) {
                return (ItemHolder) view.getTag();
            }

            return new ItemHolder(view);
        }

        // Keeps launchable apps with enough savings that are not web apps
        private static List<SavingsEntry>  loadSavingsEntries(Context context) {

            final float minSavingsScore = 0.15f;

            // A null entry list yields an empty list, which counts as zero in the three-app
            // checks. Kept entries come back in report order, unsorted. The threshold is
            // inclusive, so an entry at 0.149 is dropped and one at 0.15 is kept.
            List<SavingsEntry> entries = SavingsReport.get(context).getEntries();

            if (entries == null) {
                return Collections.emptyList();
            }

            List<SavingsEntry> items = new ArrayList<>();
            final AppManager store = AppManager.getInstance(context);

            for (SavingsEntry savingsEntry : entries) {
                if (savingsEntry.savings < minSavingsScore) {
                    continue;
                }

                AppInfo webApp = store.findAppByPackage(savingsEntry.packageName, 0);

                // Keeps apps that have saving enabled.
                if (webApp == null || !webApp.isInstalled() || !webApp.isSavingsOn()) {
                    continue;
                }

                Intent launchIntent = IntentUtils.getLaunchIntent(context, store, savingsEntry.packageName);
                if (launchIntent == null) {
                    continue;
                }

                if (WebAppUtils.findWebApp(context, savingsEntry.packageName) != null) {
                    continue;
                }

                items.add(savingsEntry);
            }

            return items;
        }

        /**
         * Sorts the filtered entries, highest savings first, with no cap on the count. Each app is
         * looked up again and skipped if it is now missing. Its icon is requested here so the
         * cache holds it before getView.
         */
        private List<CardItem>  buildItems(Context context) {

            List<SavingsEntry> entries = loadSavingsEntries(context);
            sortBySavings(entries);

            List<CardItem> items = new ArrayList<>();

            final AppManager store = AppManager.getInstance(context);

            for (SavingsEntry savingsEntry : entries) {
                AppInfo webApp = store.findAppByPackage(savingsEntry.packageName, 0);
                if (webApp == null) {
                    continue;
                }

                iconCache.getIcon(webApp.getId());
                items.add(new CardItem(webApp, savingsEntry));
            }

            return items;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            if (itemView == null) {
                itemView = inflater.inflate(getLayoutResId(), parent, false);
            }

            CardItem item = getItem(position);

            ItemHolder holder = getHolder(itemView);

            holder.appName.setText(item.webApp.getLabel());
            holder.savings.setText(formatSavingsText(itemView.getContext(), formatPercent(item.savings.savings)));
            holder.icon.setImageDrawable(iconCache.getIcon(item.webApp.getId()));

            return itemView;
        }

        /**
         * Colors only the first savings.length() characters green, so the percent text is green
         * while the space and label after it keep the default text color.
         */
        CharSequence formatSavingsText(Context context, String savings) {
            SpannableString spannable = new SpannableString(savings + " " + savingsLabel);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,R.color.oneui_green)), 0, savings.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannable;
        }

        /**
         * Float.compare with the arguments swapped sorts savings in descending order.
         */
        private static int compareByScore(SavingsEntry se1, SavingsEntry se2) {
            return Float.compare(se2.savings, se1.savings);
        }

        private void sortBySavings(List<SavingsEntry> savingsEntries) {
            Collections.sort(savingsEntries, (se1, se2) -> compareByScore(se1, se2));
        }

        @Override
        public CardItem getItem(int position) {
            return items.get(position);
        }

        protected int getLayoutResId() {
            return R.layout.v2_widget_launcher_item;
        }

        /**
         * Truncates to a whole percent, so 0.159 becomes 15, not 16.
         */
        String formatPercent(float annoyance) {
            return PercentFormatter.format((int) (annoyance * 100));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void release() {
            iconCache.release();
        }

    }

}
