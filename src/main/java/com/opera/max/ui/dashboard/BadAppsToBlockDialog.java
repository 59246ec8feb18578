/*
 * Shows a dialog listing the apps with the most background data use, lets the user untick any of
 * them, and hands the still-ticked uids back to the target fragment. show() stores the row limit
 * and data mode in the arguments, and onCreateView reads them back to rank usage and build the
 * list adapter. The adapter owns the selection set, and confirm() turns it into an int array
 * result or a cancel. An icon cache is created with the view and released in onDestroyView, so the
 * two calls must stay paired.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.BaseDialogFragment;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.WebUsage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BadAppsToBlockDialog extends BaseDialogFragment {

	/**
	 * Result extra key; its value is an int array of the selected uids.
	 */
	static final public String EXTRA_BAD_APPS_TO_BLOCK = "EXTRA_BAD_APPS_TO_BLOCK";
	static final private String EXTRA_MAX_BAD_APPS_TO_SHOW = "EXTRA_MAX_BAD_APPS_TO_SHOW";

	static final private String TAG = "BadAppsToBlockDialog";

    /**
     * Icon cache sized to the row limit and shared with the adapter; it lives from onCreateView
     * until onDestroyView releases it.
     */
    private AppIconCache trafficLimiter;
	private BlockedAppsAdapter appsAdapter;
	private TextView confirmButton;

    /**
     * Finds the dialog by the same tag show() uses; does nothing if none is showing.
     */
    public static void dismissExisting(FragmentActivity activity) {
		BadAppsToBlockDialog d = (BadAppsToBlockDialog) activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (d != null) d.dismiss();
	}

    /**
     * Passing true disables the confirm button and greys its text, false re-enables it in the
     * accent color; the adapter calls it only when the selection becomes empty or stops being
     * empty.
     */
    private void updateConfirmState(boolean empty) {
		if (empty) {
			confirmButton.setEnabled(false);
			confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(), R.color.text_disabled));
		} else {
			confirmButton.setEnabled(true);
			confirmButton.setTextColor(ContextCompat.getColor(confirmButton.getContext(), R.color.accent));
		}
	}
	/**
	 * Delivers the result through the target fragment's onActivityResult with the request code
	 * given to show(); the dialog is dismissed even when there is no target.
	 */
	private void finishWithResult(int resultCode, Intent resultData) {
		Fragment target = getTargetFragment();
		if (target != null) {
        	target.onActivityResult(getTargetRequestCode(), resultCode, resultData);
		}
        dismiss();
	}
	/**
	 * An empty selection is reported as a cancel. Otherwise, for example, a selection of uids
	 * 10123 and 10200 becomes a two-element array in HashSet iteration order, so callers must not
	 * rely on its order.
	 */
	private void confirm(View v) {
		Set<Integer> selectedIds = appsAdapter.getSelectedIds();
        if (selectedIds.size() == 0) {
            finishWithResult(Activity.RESULT_CANCELED, null);
        } else {
            int[] uids = new int[selectedIds.size()];
            int i = 0;

            for (Integer id : selectedIds) {
                uids[i++] = id;
            }

            Intent extras = new Intent();
            extras.putExtra(EXTRA_BAD_APPS_TO_BLOCK, uids);
            finishWithResult(Activity.RESULT_OK, extras);
        }
	}
	private void cancel(View v) {
        finishWithResult(Activity.RESULT_CANCELED, null);
	}

    class BlockedAppsAdapter extends BaseAdapter {
		/**
		 * Uids stay in this set while their rows are scrolled away, which is how getView restores
		 * each checkbox on a recycled row.
		 */
		private HashSet<Integer> selectedIds = new HashSet<Integer>();
        private List<WebUsage.UidCounter> items;
		private final LayoutInflater inflater;
        private final AppManager appInfo;
		private final AppIconCache iconLoader;

        BlockedAppsAdapter(Context context, List<WebUsage.UidCounter> items, AppIconCache trafficCalculator) {
            this.items = items;
			this.inflater = LayoutInflater.from(context);
            this.appInfo = AppManager.getInstance(context);
			this.iconLoader = trafficCalculator;

            // Every listed app starts out selected
            for (WebUsage.UidCounter item : items) {
                selectedIds.add(item.getUid());
            }
        }

		/**
		 * ViewHolder's constructor tags the view with itself, so later calls reuse that holder.
		 */
		private ViewHolder getViewHolder(View view) {
            if (view.getTag() != null) {
                return (ViewHolder) view.getTag();
            } else {
                return new ViewHolder(view);
            }
		}
		/**
		 * The checkbox's current state decides the direction. The confirm button changes only at
		 * the empty boundary: removing the last uid (size 1 to 0) disables it, and adding to an
		 * empty set enables it.
		 */
		void toggleSelection(View rowView) {
            ViewHolder viewHolder = (ViewHolder)rowView.getTag();
			if (viewHolder == null) {
				return;
			}

			if (!viewHolder.checkBox.isChecked()) {
				if (selectedIds.size() == 0) {
					updateConfirmState(false);
	            }
                selectedIds.add(viewHolder.appId);
				viewHolder.checkBox.setChecked(true);
			} else {
                selectedIds.remove(viewHolder.appId);
				if (selectedIds.isEmpty()) {
	           		updateConfirmState(true);
				}
				viewHolder.checkBox.setChecked(false);
			}
		}

        @Override
		public int getCount() {
			return items.size();
		}
        @Override
		public WebUsage.UidCounter getItem(int position) {
			return items.get(position);
		}
        @Override
		public long getItemId(int position) {
			// Uses the uid as the row id.
			return items.get(position).getUid();
		}

		/**
		 * Returns the live set, not a copy, so confirm() sees every toggle.
		 */
		Set<Integer> getSelectedIds() {
			return selectedIds;
		}

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bad_apps_to_block_item, parent, false);
                // The listener is attached once, at inflation. A recycled row keeps it, and
                // toggleSelection reads whichever holder is currently bound through the view's
                // tag.
                convertView.setOnClickListener(this::toggleSelection);
			}
            ViewHolder viewHolder = getViewHolder(convertView);
            WebUsage.UidCounter item = getItem(position);

            viewHolder.nameView.setText(appInfo.getAppName(item.getUid()));
            viewHolder.iconView.setImageDrawable(iconLoader.getIcon(item.getUid()));
            // Rebinding the uid on every call is needed because a recycled row may have shown
            // another app before.
            viewHolder.appId = item.getUid();
            viewHolder.checkBox.setChecked(selectedIds.contains(item.getUid()));

			return convertView;
		}

		private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            CheckBox checkBox;
            int appId;

            public ViewHolder(View view) {
                iconView = (ImageView) view.findViewById(R.id.bad_app_icon);
                nameView = (TextView) view.findViewById(R.id.bad_app_name);
                checkBox = (CheckBox) view.findViewById(R.id.bad_app_checkbox);
                view.setTag(this);
            }
		}
	}



	/**
	 * Does nothing if a dialog with this tag already exists or if maxBadApps is zero or negative.
	 */
	static public void show(FragmentActivity activity, final Fragment target, int requestCode, int maxBadApps, DataMode dataMode) {
		Fragment existedDialog = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		if (existedDialog == null && maxBadApps > 0) {
			Bundle extras = new Bundle();
			extras.putInt(EXTRA_MAX_BAD_APPS_TO_SHOW, maxBadApps);
            // Stored in the same bundle so that DataMode.fromBundle can read it in onCreateView.
            dataMode.writeTo(extras);
            BadAppsToBlockDialog dialog = new BadAppsToBlockDialog();
			dialog.setArguments(extras);
			dialog.setTargetFragment(target, requestCode);
			dialog.show(activity.getSupportFragmentManager(), TAG);
		}
	}

    @Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle extras = getArguments();
        // Missing arguments give -1, which is handled the same as any non-positive limit.
        int maxRows = extras == null ? -1 : extras.getInt(EXTRA_MAX_BAD_APPS_TO_SHOW, -1);
        DataMode dataMode = DataMode.fromBundle(extras, DataMode.Both);
        
        if (maxRows <= 0) {
			finishWithResult(Activity.RESULT_CANCELED, null);
			return null;
		}
		ListView listView;
        View v = inflater.inflate(R.layout.bad_apps_to_block_dialog, container, false);
        Context context = v.getContext();

        trafficLimiter = new AppIconCache(context, maxRows);
        // Usage for the chosen data mode is ranked and cut to at most maxRows entries.
        List<WebUsage.UidCounter> srcItems = BackgroundUsageMonitor.UsageRanker.rank(BackgroundUsageMonitor.getInstance(context).getUsage(dataMode), maxRows);
        appsAdapter = new BlockedAppsAdapter(context, srcItems, trafficLimiter);

		listView = (ListView) v.findViewById(R.id.bad_apps_list);
        listView.setAdapter(appsAdapter);

		// The button's enabled state is not set here; if the ranked list is empty, confirm() still
		// reports a cancel through its empty check.
		confirmButton = (TextView) v.findViewById(R.id.bad_apps_confirm);
		confirmButton.setOnClickListener(this::confirm);
        v.findViewById(R.id.bad_apps_cancel).setOnClickListener(this::cancel);
        return v;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing here ties the icon cache to the view's lifetime, matching its creation in
        // onCreateView.
        trafficLimiter.release();
        trafficLimiter = null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStyle(2, R.style.dialog_theme);
	}

}
