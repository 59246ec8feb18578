/*
 * Lists the apps from AppSavingsStats with a check box each and lets the user change which ones
 * Autopilot manages. onCreate loads the entries and copies the apps Autopilot manages into the
 * selection, so it must run before onCreateView, whose list and adapter index into those entries.
 * Row clicks only toggle the in-memory selection. Autopilot changes only when applyChanges runs,
 * and the host can first ask hasChanges and getSelectedCount. The buttons just forward to the host
 * activity, and onDestroy frees the icon cache.
 */
package com.opera.max.ui.v2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.opera.max.global.R;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppSavingsStats;
import com.opera.max.web.Autopilot;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The apps that Autopilot can look after, each with its savings and a check box; the checked ones
 * go to Autopilot when the host applies them. The arguments "extra_enable_buttons" add a positive
 * and a negative button, each shown only when the host listens to it, and
 * "extra_preselect_recommended" checks the apps that save at least 10%, the ratio from which
 * AutopilotOverlayActivity offers Autopilot for an app.
 */
public class AppsConfigFragment extends Fragment {
    private static final float RECOMMENDED_SAVINGS = 0.1f;

    /** Told when the positive button asks for the checked apps to be applied. */
    public interface ConfigListener {
        void onApply();
    }

    public interface PositiveActionListener {
        void onPositiveAction();
    }

    public interface NegativeActionListener {
        void onNegativeAction();
    }

    /**
     * managed holds what Autopilot managed at onCreate or at the last applyChanges, and selected
     * holds the user's current checks; hasChanges compares the two.
     */
    private final Set<Integer> managed = new HashSet<>();
    private final Set<Integer> selected = new HashSet<>();
    private List<AppSavingsStats.Entry> entries;
    private AppIconCache iconCache;
    /**
     * Set only by applyChanges and never cleared, so it stays true for the rest of the fragment's
     * life.
     */
    private boolean applied;

    public static AppsConfigFragment newInstance() {
        return new AppsConfigFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Row positions are indexes into this list, both in the adapter and in the click handler
        // below.
        entries = AppSavingsStats.getInstance(requireContext()).getEntries();
        managed.addAll(Autopilot.getInstance().getActiveApps());
        selected.addAll(managed);
        // Recommended apps are only added to the selection, so an app that is already managed
        // stays checked even below 10%. Because the test is >=, a ratio of exactly 0.1 is checked
        // and 0.09 is not.
        if (getArguments() != null && getArguments().getBoolean("extra_preselect_recommended", false)) {
            for (AppSavingsStats.Entry entry : entries) {
                if (entry.getSavingsRatio() >= RECOMMENDED_SAVINGS)
                    selected.add(entry.getApp().getId());
            }
        }
        // The cache is sized to the number of rows, and onDestroy releases it.
        iconCache = new AppIconCache(requireContext(), entries.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_apps_config, container, false);

        ListView list = (ListView) view.findViewById(R.id.v2_list);
        final AppsAdapter adapter = new AppsAdapter(inflater);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> {
            int appId = entries.get(position).getApp().getId();
            // remove returns false when the id was not checked, and only then is it added, so one
            // click flips the state. For example, id 7 in {7} gives {}, and a second click gives
            // {7}.
            if (!selected.remove(appId))
                selected.add(appId);
            adapter.notifyDataSetChanged();
        });

        boolean buttons = getArguments() != null && getArguments().getBoolean("extra_enable_buttons", false);
        View positive = view.findViewById(R.id.v2_button_positive);
        View negative = view.findViewById(R.id.v2_button_negative);
        // The positive button appears for either listener type; if the host implements both, the
        // click handler below prefers PositiveActionListener over ConfigListener.
        boolean positiveHeard = getActivity() instanceof PositiveActionListener || getActivity() instanceof ConfigListener;
        boolean negativeHeard = getActivity() instanceof NegativeActionListener;
        positive.setVisibility(buttons && positiveHeard ? View.VISIBLE : View.GONE);
        negative.setVisibility(buttons && negativeHeard ? View.VISIBLE : View.GONE);
        // The host is looked up on each click, so a fragment with no activity does nothing,
        // because instanceof on null is false.
        positive.setOnClickListener(v -> {
            if (getActivity() instanceof PositiveActionListener)
                ((PositiveActionListener) getActivity()).onPositiveAction();
            else if (getActivity() instanceof ConfigListener)
                ((ConfigListener) getActivity()).onApply();
        });
        negative.setOnClickListener(v -> {
            if (getActivity() instanceof NegativeActionListener)
                ((NegativeActionListener) getActivity()).onNegativeAction();
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        iconCache.release();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public boolean hasChanges() {
        // This is set equality, so order does not count, and checking then unchecking the same app
        // leaves no change.
        return !selected.equals(managed);
    }

    public boolean isApplied() {
        return applied;
    }

    /** Hands the checked apps to Autopilot and takes the unchecked ones from it. */
    public void applyChanges() {
        Autopilot autopilot = Autopilot.getInstance();
        // The union covers apps to drop and apps to add. With managed {1,2} and selected {2,3},
        // app 1 is set false and apps 2 and 3 true. managed then becomes {2,3}, so hasChanges
        // turns false.
        Set<Integer> ids = new HashSet<>(managed);
        ids.addAll(selected);
        for (int id : ids)
            autopilot.setManaged(id, selected.contains(id));
        managed.clear();
        managed.addAll(selected);
        applied = true;
    }

    public void applySelection() {
        applyChanges();
    }

    private class AppsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        AppsAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public AppSavingsStats.Entry getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the app id, not the row position.
            return getItem(position).getApp().getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so the item layout's root must be an
            // AutopilotConfigAppsItem for the cast to hold.
            AutopilotConfigAppsItem item = (AutopilotConfigAppsItem) (convertView != null ? convertView
                    : inflater.inflate(R.layout.v2_autopilot_config_apps_item, parent, false));
            AppSavingsStats.Entry entry = getItem(position);
            // The last flag is true only for the final row.
            item.bind(iconCache, entry, selected.contains(entry.getApp().getId()), false, position == getCount() - 1);
            return item;
        }
    }
}
