package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.opera.max.BoostApplication;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UltraLauncherActivity;
import com.opera.max.web.AppManager;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;

import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Card with a grid of the web apps, or of the web games only, each opening on a tap; its button
 * opens the web apps launcher. It is offered once there are at least two, where the single web
 * app card gives way to it.
 */
public class WebAppsCard extends BaseCard implements CardHost {
    public static CardRegistry.CardItem factory = new HomeRule(false);
    public static CardRegistry.CardItem gamesFactory = new HomeRule(true);
    public static CardFactory.CardProvider webAppsProvider = new ReportRule(false);
    public static CardFactory.CardProvider webGamesProvider = new ReportRule(true);

    private final WebAppBadges.BadgeListener badgeListener = new WebAppBadgeCallback(this);
    private final AppsAdapter adapter = new AppsAdapter();

    /** The sections of the web apps launcher: the web apps that are no games, and the games. */
    public static final AppFilter APPS_FILTER = app -> !app.getWebAppEntry().config.isGame();
    public static final AppFilter GAMES_FILTER = app -> app.getWebAppEntry().config.isGame();

    private boolean showTitles = true;
    private boolean showBadges = true;

    /** Picks the web apps of one section of the launcher. */
    public interface AppFilter {
        boolean accepts(AppManager.AppInfo app);
    }

    @Keep
    public WebAppsCard(Context context) {
        super(context);
        // Built here, not in initViews: that runs in BaseCard's constructor, before the adapter.
        GridView grid = new GridView(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // In the scrolling list of cards the grid shows all its rows, not a scrolling one.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            }
        };
        grid.setNumColumns(4);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new WebAppsItemClickListener());
        footerContainer.addView(grid);
        footerContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A card of the launcher with the given apps, in their order; the launcher sets its header.
     */
    public WebAppsCard(Context context, List<AppManager.AppInfo> apps) {
        this(context);
        adapter.apps = apps;
        primaryButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    /** Whether the cells show the apps' titles and badge counts (both shown by default). */
    public void setOptions(boolean showTitles, boolean showBadges) {
        this.showTitles = showTitles;
        this.showBadges = showBadges;
        adapter.notifyDataSetChanged();
    }

    public void setHeader(int iconRes, String title, String message) {
        iconView.setImageResource(iconRes);
        titleView.setText(title);
        messageView.setText(message);
    }

    /**
     * The web apps that can be installed; with games, only the games among them.
     */
    static List<AppManager.AppInfo> getApps(Context context, boolean games) {
        List<AppManager.AppInfo> apps = new ArrayList<>();
        for (AppManager.AppInfo app : (List<AppManager.AppInfo>) WebAppUtils.listWebApps(context, null)) {
            WebAppManager.WebAppEntry entry = app.getWebAppEntry();
            if (!games || (entry != null && entry.config.isGame())) {
                apps.add(app);
            }
        }
        return apps;
    }

    public static boolean isAvailable() {
        return !getApps(BoostApplication.getAppContext(), false).isEmpty();
    }

    public static boolean canShow() {
        return getApps(BoostApplication.getAppContext(), false).size() >= 2;
    }

    public static void onAppItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        WebAppManager.WebAppEntry entry = ((AppManager.AppInfo) adapterView.getItemAtPosition(position)).getWebAppEntry();
        if (entry != null) {
            WebAppUtils.launch(view.getContext(), entry.config.getId(), "WebAppsCard");
        }
    }

    public static void onCardClick(WebAppsCard card, View view) {
        UltraLauncherActivity.startLauncher(view.getContext());
    }

    public static void onBadgesChanged(WebAppsCard card) {
        card.adapter.notifyDataSetChanged();
    }

    private void bindApps(boolean games) {
        titleView.setText(games ? ResourceIds.gamesTitle : ResourceIds.webAppsTitle);
        messageView.setText(games ? ResourceIds.gamesMessage : ResourceIds.webAppsMessage);
        adapter.apps = getApps(getContext(), games);
        adapter.notifyDataSetChanged();
        setPrimaryButtonText(R.string.v2_apps_see_all, new WebAppsCardClickListener(this));
    }

    @Override
    public void setHost(Object host) {
    }

    @Override
    public void onResume() {
        WebAppBadges.getInstance().addListener(badgeListener);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        WebAppBadges.getInstance().removeListener(badgeListener);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * One cell a web app: its icon over its title, with its badge count when it has one.
     */
    private class AppsAdapter extends BaseAdapter {
        List<AppManager.AppInfo> apps = new ArrayList<>();

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return apps.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            WebAppManager.WebAppEntry entry = apps.get(position).getWebAppEntry();
            if (entry != null) {
                int badges = showBadges ? WebAppBadges.getInstance().getBadgeCount(entry) : 0;
                String title = showTitles ? entry.config.getTitle(context) : "";
                cell.setText(badges > 0 ? title + " (" + badges + ")" : title);
                cell.setCompoundDrawablesWithIntrinsicBounds(null, entry.config.getIcon(context), null, null);
            }
            return cell;
        }
    }

    /**
     * Home screen: shown (priority 0) when there are at least two apps to list, in the category
     * of the web app cards.
     */
    private static class HomeRule extends CardRegistry.CardRuleBase {
        private final boolean games;

        HomeRule(boolean games) {
            super(WebAppsCard.class);
            this.games = games;
        }

        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return getApps(context, games).size() >= 2 ? 0 : -1;
        }

        @Override
        public void bind(View view, CardRegistry.CardState cardState) {
            ((WebAppsCard) view).bindApps(games);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.UltraApp;
        }
    }

    /**
     * Reports: as the single web app card, only with both scans on; it keeps the other web app
     * cards out.
     */
    private static class ReportRule extends CardFactory.BaseCardProvider {
        private final boolean games;

        ReportRule(boolean games) {
            super(WebAppsCard.class);
            this.games = games;
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            if (params.isSavingsScanOff() || params.isPrivacyScanOff() || getApps(context, games).size() < 2) {
                return 0.0f;
            }
            return 0.5f;
        }

        @Override
        public void bindView(View view, ReportActivity.ReportParams params) {
            ((WebAppsCard) view).bindApps(games);
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            return Arrays.asList(CardFactory.CardId.WebApp, CardFactory.CardId.WebAppBig,
                    games ? CardFactory.CardId.WebApps : CardFactory.CardId.WebGames, CardFactory.CardId.UltraLauncherLink);
        }
    }
}
