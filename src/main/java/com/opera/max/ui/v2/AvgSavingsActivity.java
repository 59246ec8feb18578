/*
 * Shows a list of up to five installed apps with the highest savings from SavingsReport, each with
 * its icon and savings percentage. launch builds the intent and may tag it through ScanExtras.
 * onCreate picks which report entries to read from that intent and builds the adapter, then closes
 * the activity at once when fewer than three apps qualify. The adapter filters and sorts the
 * entries once, at construction, and warms the AppIconCache; getView then reads that cache and
 * onDestroy releases it.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.opera.max.global.R;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;
import com.opera.max.webapps.WebAppUtils;

import common.PercentFormatter;
import common.ActivityNavigator;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AvgSavingsActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an activity.
     * When ifNoConnectivity is true, ScanExtras writes its extras into the intent, and onCreate
     * later inspects the intent again through ScanExtras.isFullScan.
     */
    public static void launch(Context context, boolean ifNoConnectivity) {
        Intent intent = new Intent(context, AvgSavingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (ifNoConnectivity) {
            ScanExtras.putExtras(intent);
        }

        ActivityNavigator.start(context, intent);
    }

    /**
     * Pairs an installed app's info with the report entry it came from, so getView can show the
     * app's label and icon next to the entry's savings value.
     */
    private static class SavingsItem {
        public final AppInfo webApp;
        public final SavingsReport.SavingsEntry savings;

        SavingsItem(AppInfo webApp, SavingsReport.SavingsEntry savings) {
            this.webApp = webApp;
            this.savings = savings;
        }

    }

    private AppIconCache iconCache;

    /**
     * Also notifies ActivityNavigator after the normal finish, whether the home button or
     * onCreate's too-few-apps branch triggered it.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityNavigator.exit(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_scan_results);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);

        // Must be created before the adapter below, because loadItems already asks this cache for
        // each kept app's icon.
        iconCache = new AppIconCache(this, 5);

        SavingsReport report = SavingsReport.get(this);
        // When ScanExtras.isFullScan reports false, the full entry list is used; otherwise the
        // recent entries are used.
        List<SavingsReport.SavingsEntry> entries = !ScanExtras.isFullScan(getIntent()) ? report.getEntries() : report.getRecentEntries();

        // The screen is only shown when there are at least three apps to list
        SavingsAdapter adapter = new SavingsAdapter(getLayoutInflater(), entries);
        if (adapter.getCount() >= 3) {
            ListView listView = (ListView) findViewById(R.id.v2_list);
            listView.setAdapter(adapter);
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (iconCache != null) {
            iconCache.release();
            iconCache = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class SavingsAdapter extends BaseAdapter {

        private class ViewHolder {
            public TextView appName;
            public TextView savings;
            public ImageView icon;

            public ViewHolder(View view) {
                appName = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savings = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                icon = (ImageView) view.findViewById(R.id.v2_widget_item_icon);
                view.setTag(this);

            }
        }

        private final LayoutInflater inflater;
        private final List<SavingsItem> items;

        SavingsAdapter(LayoutInflater inflater, List<SavingsReport.SavingsEntry> entries) {
            this.inflater = inflater;
            this.items = loadItems(entries);
        }

        /**
         * Sorts the given list in place, highest savings first, then walks it. Because of that
         * order, the first entry below 0.3 ends the loop, since every later entry is lower. For
         * example, 0.8, 0.25, 0.6, 0.5 sorts to 0.8, 0.6, 0.5, 0.25 and stops at 0.25. Entries
         * whose app is unknown, not installed or a web app are skipped without counting, and the
         * loop stops once five items are kept.
         */
        private List<SavingsItem> loadItems(List<SavingsReport.SavingsEntry> entries) {
            sortBySavings(entries);

            List<SavingsItem> items = new ArrayList<>();

            AppManager store = AppManager.getInstance(AvgSavingsActivity.this);

            for (SavingsReport.SavingsEntry entry : entries) {

                if (entry.savings < 0.3f) {
                    break;
                }

                AppInfo webApp = store.findAppByPackage(entry.packageName, 0);

                if (webApp == null || !webApp.isInstalled() || WebAppUtils.findWebApp(AvgSavingsActivity.this, entry.packageName) != null) {
                    continue;
                }

                // Fetches the icon now so the cache already holds it when getView asks for it
                // again.
                iconCache.getIcon(webApp.getId());

                items.add(new SavingsItem(webApp, entry));

                if (items.size() == 5) {
                    break;
                }
            }

            return items;
        }

        /**
         * Reuses the holder stored in the view's tag. A freshly inflated view has no tag, and the
         * new ViewHolder stores itself there.
         */
        ViewHolder getHolder(View view) {
            if (view.getTag() != null) {
                return (ViewHolder) view.getTag();
            }

            return new ViewHolder(view);
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            if (itemView == null) {
                itemView = inflater.inflate(R.layout.v2_activity_scan_savings_item, parent, false);
            }

            SavingsItem item = getItem(position);
            ViewHolder holder = getHolder(itemView);

            holder.appName.setText(item.webApp.getLabel());
            holder.savings.setText(formatSavings(item.savings.savings));
            holder.icon.setImageDrawable(iconCache.getIcon(item.webApp.getId()));

            // Picks the card shape from the row's place in the list: a lone row gets a full card,
            // the first row a top piece, the last row a bottom piece, and rows between a flat
            // background color. Together the rows look like one card.
            if (getCount() == 1) {
                itemView.setBackgroundResource(R.drawable.card_base_background_not_clickable);
            } else if (position == 0) {
                itemView.setBackgroundResource(R.drawable.card_background_top_not_clickable);
            } else if (position == getCount() - 1) {
                itemView.setBackgroundResource(R.drawable.card_background_bottom_not_clickable);
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.oneui_card_background));
            }

            return itemView;
        }

        /**
         * Converts a fraction to a whole percent by truncation, so 0.456 becomes 45 before
         * PercentFormatter renders it.
         */
        private String formatSavings(float savings) {
            return PercentFormatter.format((int) (savings * 100));
        }

        /**
         * The arguments are swapped in Float.compare, so larger savings sort first.
         */
        private static int compareByScore(SavingsReport.SavingsEntry se1, SavingsReport.SavingsEntry se2) {
            return Float.compare(se2.savings, se1.savings);
        }

        private void sortBySavings(List<SavingsReport.SavingsEntry> savings) {
            Collections.sort(savings, (se1, se2) -> compareByScore(se1, se2));
        }

        @Override
        public SavingsItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
