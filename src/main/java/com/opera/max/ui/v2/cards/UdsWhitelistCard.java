/*
 * Shows a dashboard card with a grid of up to six apps from a uid list kept by UidListManager,
 * under a plural title that counts all of them. The nested FACTORY gives the card its priority
 * from the mode, a settings flag and a feature flag. onShow registers a list listener and calls
 * refreshWhitelist, and every list change after that calls it again. refreshWhitelist maps each
 * uid to its active primary app and passes the result to WhitelistAdapter and the title only when
 * the set of uids differs from the last one shown. onHide removes the listener, onDestroy closes
 * the adapter's icon loader, and onRefresh creates a new one if it was closed.
 */
package com.opera.max.ui.v2.cards;

import android.app.Activity;
import android.content.Context;
import androidx.annotation.Keep;
import androidx.appcompat.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.shared.utils.Strings;
import com.opera.max.shared.utils.UiUtils;
import com.opera.max.ui.v2.IntentLauncher;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PluralFormatter;
import com.opera.max.web.AppIconLoader;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.UidListManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UdsWhitelistCard extends FrameLayout implements Card {
    private TextView titleView;
    private WhitelistAdapter adapter;
    /**
     * Uid set last passed to the adapter; it starts empty, so a refresh that finds no apps leaves
     * the adapter and title as initViews set them.
     */
    private Set<Integer> whitelistedUids = new HashSet<>();

    @Keep
    public UdsWhitelistCard(Context context) {
        super(context);
        initViews(context);
    }

    public static CardRegistry.Factory FACTORY = new CardRegistry.BaseFactory(UdsWhitelistCard.class) {

        @Override
        public CardRegistry.CardType getType() {
            return CardRegistry.CardType.UDSWhitelist;
        }

        // Returns 1999 only in UDS mode with mobile savings on and the UDS feature flag on;
        // otherwise 0 when the environment accepts any card, else -1.
        @Override
        public int getPriority(Context context, CardRegistry.Environment env, CardRegistry.Layout layout) {
            if (env.mode == CardRegistry.Mode.UDS && SettingsFacade.isMobileSavingsOn() && FeatureFlags.getInstance().isUdsEnabled()) {
                return 1999;
            }

            if (env.acceptsAnyCard()) {
                return 0;
            }

            return -1;
        }
    };

    /**
     * Reads list 2 and looks up each uid with AppManager, then reduces each app to its primary
     * app, keeping only active primaries and only one entry per primary uid.
     */
    private void refreshWhitelist() {
        AppManager appManager = AppManager.getInstance(getContext());
        UidListManager webAppManager = UidListManager.getInstance(getContext());

        Set<Integer> uids = new HashSet<>();
        List<AppManager.AppInfo> apps = new ArrayList<>();
        UidListManager.UidList whitelist = webAppManager.getList(2);
        if (whitelist != null && whitelist.uids != null) {
            for (int uid : whitelist.uids) {
                AppManager.AppInfo app = appManager.getApp(uid, 3);
                if (app != null) {
                    AppManager.AppInfo baseApp = app.getPrimary();
                    // Set.add returns false for a primary uid already seen, so if two listed uids
                    // share one primary app, the app is listed once and the count is 1.
                    if (baseApp.isActive() && uids.add(baseApp.getUid())) {
                        apps.add(baseApp);
                    }
                }
            }
        }
        // The comparison covers only the uid set, not the order of apps; order does not matter
        // because setItems sorts what it shows.
        if (!whitelistedUids.equals(uids)) {
            whitelistedUids = uids;
            adapter.setItems(apps);
            updateTitle(uids.size());
        }
    }

    /**
     * The count can be larger than the six grid cells, for example 9 apps allowed while only six
     * icons are drawn.
     */
    private void updateTitle(int count) {
        CharSequence title = PluralFormatter.format(getContext(),
                Strings.Plural.AppsAllowedToUseBackgroundMobileData, count, null);
        titleView.setText(title);
    }

    /**
     * Inflates the layout into this FrameLayout and makes the grid non-clickable and disabled; the
     * click listener set below is on the card as a whole.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.card_uds_whitelist, this);
        titleView = (TextView) findViewById(R.id.title);
        adapter = new WhitelistAdapter(context);
        GridView grid = (GridView) findViewById(R.id.grid);
        grid.setAdapter(adapter);
        grid.setClickable(false);
        grid.setEnabled(false);

        setOnClickListener(new UiUtils.ClickListener() {
            @Override
            protected void onClicked() {
                // Inside MainActivity the card navigates within that activity; from any other
                // context it starts the whitelist intent instead.
                Activity activity = IntentLauncher.findActivity(getContext());
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).navigateTo(10, true, null, 12);
                } else {
                    getContext().startActivity(BoostNotificationManager.getWhitelistIntent(getContext()));
                }
            }
        });

        // whitelistedUids is still empty here, so the title first shows a count of zero.
        updateTitle(whitelistedUids.size());
    }

    @Override
    public void onShow() {
        // The listener is added before the first refresh, so list changes from this point on also
        // lead to a refresh.
        UidListManager.getInstance(getContext()).addListener(webAppListener);
        refreshWhitelist();
    }

    @Override
    public void onHide() {
        // While hidden, list changes are not applied; the next onShow refreshes and catches up.
        UidListManager.getInstance(getContext()).removeListener(webAppListener);
    }

    @Override
    public void onDestroy() {
        // After release the loader is null and getView shows default icons until onRefresh creates
        // a new loader.
        adapter.release();
    }

    @Override
    public void onRefresh(Object refreshReason) {
        adapter.ensureIconLoader(getContext());
    }

    private final UidListManager.Listener webAppListener = new UidListManager.Listener() {
        @Override
        public void onListChanged() {
            refreshWhitelist();
        }
    };

    /**
     * Caches the name and icon views of one grid cell and stores itself as the view's tag so that
     * getHolder can reuse it.
     */
    private static class ViewHolder {
        public final TextView name;
        public final AppCompatImageView icon;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.name);
            icon = (AppCompatImageView) view.findViewById(R.id.icon);
            view.setTag(this);
        }
    }

    public static class WhitelistAdapter extends BaseAdapter {

        /**
         * Fixes the number of grid slots; the items array and the icon loader are both sized from
         * it.
         */
        private final int maxItems = 6;
        private final AppManager.AppInfo[] items = new AppManager.AppInfo[maxItems];
        private final LayoutInflater inflater;
        private AppIconLoader iconLoader;

        public WhitelistAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            iconLoader = new AppIconLoader(context, maxItems);
        }

        ViewHolder getHolder(View view) {
            // A convertView from the grid already carries its holder as tag; a freshly inflated
            // one gets a new holder.
            return (view.getTag() != null) ? (ViewHolder) view.getTag() : new ViewHolder(view);
        }

        public AppManager.AppInfo itemAt(int position) {
            return items[position];
        }

        public void release() {
            if (iconLoader != null) {
                iconLoader.close();
                iconLoader = null;
            }
        }

        public void ensureIconLoader(Context context) {
            if (iconLoader == null) {
                iconLoader = new AppIconLoader(context, maxItems);
            }
        }

        // Shows at most maxItems apps sorted by name; the remaining slots stay empty.
        public void setItems(List<AppManager.AppInfo> inputItems) {
            int count;
            // Copies the first items in input order and sorts only those, so with eight inputs the
            // six shown are the first six of the input list, ordered by label.
            for (count = 0; count < inputItems.size() && count < maxItems; count++) {
                items[count] = inputItems.get(count);
            }
            // Labels are compared ignoring case, so "alpha" sorts before "Beta".
            Arrays.sort(items, 0, count, new Comparator() {
                public int compareInfos(AppManager.AppInfo lhs, AppManager.AppInfo rhs) {
                    return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
                }

                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareInfos((AppManager.AppInfo) lhs, (AppManager.AppInfo) rhs);
                }
            });

            // Clears slots left from a longer earlier list: if five apps were shown and now two
            // are, slots 2 to 5 become null.
            for ( ; count < maxItems ; count++) {
                items[count] = null;
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Always six, so the grid draws six cells and unused slots appear as placeholders.
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.card_uds_whitelist_item, parent, false);
            }
            ViewHolder holder = getHolder(convertView);
            AppManager.AppInfo item = itemAt(position);
            // An empty slot shows the add-app icon with no name.
            if (item == null) {
                holder.name.setText(null);
                holder.icon.setImageResource(R.drawable.ic_add_app_24);
            } else {
                holder.name.setText(item.getLabel());
                // Uses the icon cached by uid while a loader exists, otherwise the default app
                // icon.
                holder.icon.setImageDrawable(iconLoader != null
                        ? iconLoader.getIcon(item.getUid())
                        : AppIconLoader.getDefaultIcon(convertView.getContext()));
            }
            return convertView;
        }
    }
}
