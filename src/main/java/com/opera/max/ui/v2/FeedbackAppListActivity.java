/*
 * A dialog-style screen that lists installed apps sorted by label, each with a checkbox, and
 * returns the uids of the checked apps to its caller. refreshAppList rebuilds the list from
 * AppManager on create, on resume, and whenever the SettingsObserver reports app changes between
 * onResume and onPause; it also drops checked uids whose apps are gone. The adapter reads and
 * writes the activity's checkedApps set directly, so that set is the one record of selection
 * shared by the rows and the result. Both the button and Back go through returnResult, which packs
 * the set into an int array and finishes with RESULT_OK.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.SettingsObserver;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManager.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedbackAppListActivity extends BaseActivity {

    /**
     * Row adapter over the current app list; the list is replaced as a whole through setApps and
     * is not changed in place.
     */
    private class AppListAdapter extends BaseAdapter {
        /**
         * Keeps a row's child views in the view's tag, so recycled rows skip findViewById.
         */
        private class AppViewHolder {
            public final CheckBox checkBox;
            public final TextView nameView;
            public final ImageView iconView;

            public AppViewHolder(View v) {
                checkBox = (CheckBox) v.findViewById(R.id.v2_app_checkbox);
                nameView = (TextView) v.findViewById(R.id.v2_app_name);
                iconView = (ImageView) v.findViewById(R.id.v2_app_icon);

                v.setTag(this);
            }
        }

        private List<AppInfo> apps;

        private final LayoutInflater inflater;

        public AppListAdapter(Context context, List<AppInfo> apps) {
            this.apps = apps;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A recycled row already carries its holder in the tag; a freshly inflated row has none,
         * so one is built and tags itself.
         */
        public AppViewHolder getViewHolder(View v) {
            AppViewHolder result = (AppViewHolder) v.getTag();
            if (result != null)
                return result;

            return new AppViewHolder(v);
        }

        public void setApps(List<AppInfo> apps) {
            this.apps = apps;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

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
            // Ids are positions, so they change whenever the list is re-sorted or filtered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            if (v == null)
                v = inflater.inflate(R.layout.v2_dialog_feedback_applist_item, parent, false);

            final AppInfo appInfo = (AppInfo) getItem(position);

            AppViewHolder holder = getViewHolder(v);
            holder.nameView.setText(appInfo.getLabel());

            // Clearing the listener first means that setting the state for the newly bound app
            // fires no checked-change callback.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(checkedApps.contains(appInfo.getId()));

            // Icons come from the activity's cache, keyed by uid.
            holder.iconView.setImageDrawable(iconLoader.getIcon(appInfo.getId()));

            final AppViewHolder finalHolder = holder;

            // The whole row toggles the selection: a click flips the checkbox and mirrors the
            // change into checkedApps, so a recycled row shows the right state when it is rebound.
            // The listener is replaced on every bind, so it always refers to the app at this
            // position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isChecked = finalHolder.checkBox.isChecked();
                    finalHolder.checkBox.setChecked(!isChecked);

                    int uid = appInfo.getId();

                    if (!isChecked) {
                        // Add to the hash set
                        checkedApps.add(uid);
                    } else {
                        // Remove
                        checkedApps.remove(uid);
                    }
                }
            });

            return v;
        }
    }

    /**
     * Uids of the checked apps. It starts empty in onCreate and survives list refreshes, except
     * for apps that are no longer installed.
     */
    private final Set<Integer> checkedApps = new HashSet<>();

    /**
     * The optional title is a string resource id. The result carries a Bundle under EXTRA_PARAMS,
     * which holds an int array under KEY_CHECKED_APPS.
     */
    public static final String EXTRA_TITLE_ID = "com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID";
    public static final String EXTRA_PARAMS = "com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS";
    public static final String KEY_CHECKED_APPS = "com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS";

    private AppManager appManager;
    private AppIconCache iconLoader;
    private SettingsObserver appListener;
    private ListView listView;

    /**
     * The array follows the HashSet's iteration order, not the on-screen order.
     */
    private void returnResult() {
        Bundle params = new Bundle();
        int[] checkedApps = new int[FeedbackAppListActivity.this.checkedApps.size()];
        int index = 0;
        for (Integer uid : this.checkedApps) {
            checkedApps[index++] = uid;
        }

        params.putIntArray(KEY_CHECKED_APPS, checkedApps);

        Intent result = new Intent();
        result.putExtra(EXTRA_PARAMS, params);

        setResult(RESULT_OK, result);

        finish();
    }

    private void refreshAppList() {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        for (AppInfo appInfo : appManager.getApps(3)) {
            // Keeps installed apps, except those that are both system and core apps (no launcher
            // entry).
            if (appInfo.isInstalled() && (!appInfo.isSystemApp() || !appInfo.isHidden()))
                apps.add(appInfo);
        }

        // Labels are compared ignoring case; Collections.sort is stable, so equal labels keep
        // AppManager's order.
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo lhs, AppInfo rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });

        // Clear checked apps for uninstalled apps
        Iterator<Integer> checkedI = checkedApps.iterator();
        while (checkedI.hasNext()) {
            Integer uid = checkedI.next();
            // A uid counts as gone when AppManager no longer knows it or the app is not installed.
            // Removing through the iterator avoids the ConcurrentModificationException a direct
            // set removal would cause mid-loop.
            AppInfo appInfo = appManager.getAppByUid(uid);
            if (appInfo == null || !appInfo.isInstalled()) {
                checkedI.remove();
            }
        }

        // The first call creates and attaches the adapter; later calls swap in the new list and
        // notify the view.
        AppListAdapter adapter = (AppListAdapter) listView.getAdapter();
        if (adapter == null) {
            adapter = new AppListAdapter(this, apps);
            listView.setAdapter(adapter);
        } else {
            adapter.setApps(apps);
        }
    }

    /**
     * ActivityHelper.onFinish runs after every finish, including the one in returnResult.
     */
    @Override
    public void finish() {
        super.finish();
        ActivityHelper.onFinish(this);
    }

    /**
     * Back confirms rather than cancels: the current selection is returned.
     */
    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appManager = AppManager.getInstance(this);
        checkedApps.clear();
        iconLoader = new AppIconCache(this, 24);

        // Created here but only listening between onResume and onPause.
        appListener = new SettingsObserver(this) {

            @Override
            public void onAppsChanged(AppManager appManager) {
                refreshAppList();
            }
        };

        setContentView(R.layout.v2_dialog_feedback_applist);

        // Touching outside does not dismiss, so the screen is only left through the button or
        // Back, both of which return a result.
        setFinishOnTouchOutside(false);

        listView = (ListView) findViewById(R.id.v2_feedback_applistview);

        Button button = (Button) findViewById(R.id.v2_feedback_applist_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        assert (getIntent() != null);
        if (getIntent() != null) {
            // -1 means no title extra was given, and the layout's own title stays.
            int title = getIntent().getIntExtra(EXTRA_TITLE_ID, -1);
            if (title != -1) {
                ((TextView) findViewById(R.id.v2_feedback_applist_title)).setText(title);
            }
        }

        refreshAppList();
    }

    @Override
    protected void onDestroy() {
        // The icon cache is released once and the field cleared.
        if (iconLoader != null) {
            iconLoader.release();
            iconLoader = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        appListener.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before the observer restarts catches apps installed or removed while the
        // screen was paused.
        refreshAppList();
        appListener.start();
    }

}
