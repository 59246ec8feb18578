/*
 * Base screen for one feature, combining an on/off toggle row with a content area that subclasses
 * fill. The host activity must implement FeatureInfoAdapter, and onAttach enforces this.
 * onCreateView binds the shared views and wires the row click to toggleMode. q0 pulls mode state,
 * preferences and resources from the adapter, sets the icon and title by feature type, registers
 * the listener and refreshes. B0 unregisters it. Listener events go to the hooks refreshCount,
 * refreshTotal and onModesChanged, which subclasses may override, or to refreshAll. getFeatureType
 * is the key for every enabled-state read and write.
 */
package com.opera.max.webview;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.ui.TintUtils;

import res.Colors;
import res.Drawables;
import res.Layouts;
import res.Strings;
import attrs.TextViewHelper;
import res.ViewIds;

import features.DeviceInfo;
import features.PreferenceStore;
import features.UrlUtils;

import stats.TrafficStats2;
import stats.UsageSummary;

public abstract class FeatureInfoFragment extends Fragment {
    /**
     * A single instance is created per fragment, so addListener in q0 and removeListener in B0 act
     * on the same object.
     */
    private final FragmentListener listener;
    FeatureInfoAdapter adapter;
    DeviceInfo modeState;
    protected UrlUtils blockingStats;
    PreferenceStore modeInfo;
    View contentView;
    View footerView;
    ViewGroup contentContainer;
    private View toggleRow;
    private AppCompatImageView iconView;
    private TextView titleView;
    private TextView subtitleView;
    private SwitchCompat modeSwitch;

    {
        this.listener = new FragmentListener() {
            @Override
            public void onCountChanged() {
                FeatureInfoFragment.this.refreshCount();
            }

            @Override
            public void onModesChanged() {
                FeatureInfoFragment.this.onModesChanged();
            }

            @Override
            public void onRefresh() {
                FeatureInfoFragment.this.refreshAll();
            }

            @Override
            public void onTotalChanged() {
                FeatureInfoFragment.this.refreshTotal();
            }
        };
    }

    /**
     * Static entry point used by the toggle row's click lambda.
     */
    public static void handleClick(FeatureInfoFragment fragment, View view) {
		fragment.toggleMode(view);
	}

	private void toggleMode(View view) {
		// modeState stays null until q0 runs, so a click before then is ignored.
		if (modeState != null) {
			// Flips the stored flag for this feature type, then repaints the row to match.
			modeState.setEnabled(view.getContext(), getFeatureType(), !modeState.isEnabled(getFeatureType()));
			updateToggleState();
		}
	}

	/**
	 * A subclass that returns false leaves the content container's visibility unchanged in
	 * refreshAll.
	 */
	protected boolean isAvailable() {
		return true;
	}

	public abstract byte getFeatureType();

	protected void onModesChanged() {}

	protected void refreshCount() {}

	protected void refreshTotal() {}

	protected void refreshAll() {
		updateToggleState();
		// contentContainer is null before onCreateView, which skips the visibility update.
		if (contentContainer != null && isAvailable()) {
			boolean active = modeState.isEnabled(getFeatureType());
			// 0 is VISIBLE and 8 is GONE, so the content area is shown only while the feature is
			// enabled.
			contentContainer.setVisibility(active ? 0 : 8);
		}
	}

	// Timestamps since the start of the current day (UTC based) are shown as "today".
	static void setDateText(Context context, TextView dateTextView, long timestamp) {
		long now = System.currentTimeMillis();
		String text;
		// now - now % DAY_IN_MILLIS is midnight of the current UTC day. For example, with now =
		// 129,600,000 the cutoff is 86,400,000. A timestamp of 80,000,000 gets a date, and
		// 90,000,000 gets "today".
		if (timestamp < now - now % DateUtils.DAY_IN_MILLIS) {
			// The date is shown without the year and with an abbreviated month.
			text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE
				| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		} else {
			text = context.getString(Strings.today);
		}
		dateTextView.setText(text);
	}

	/**
	 * Every colour, the status text and the switch follow the same enabled flag, so all of them
	 * change together. Nothing happens while modeState is null.
	 */
	private void updateToggleState() {
		if (modeState != null) {
			boolean active = modeState.isEnabled(getFeatureType());
			TintUtils.setBackgroundTintResource(toggleRow, active ? Colors.toggle_active : Colors.toggle_inactive);
			TintUtils.setImageTintResource(iconView, active ? Colors.active_foreground : Colors.icon_inactive);
			titleView.setTextColor(ContextCompat.getColor(
				titleView.getContext(),
				active ? Colors.active_foreground : Colors.text_inactive
			));
			subtitleView.setTextColor(ContextCompat.getColor(
				titleView.getContext(),
				active ? Colors.active_foreground : Colors.text_inactive
			));
			subtitleView.setText(active ? Strings.feature_on : Strings.feature_off);
			modeSwitch.setChecked(active);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(Layouts.fragment_feature_info, container, false);
		toggleRow = view.findViewById(ViewIds.toggle_row);
		iconView = (AppCompatImageView) view.findViewById(ViewIds.feature_icon);
		titleView = (TextView) view.findViewById(ViewIds.feature_title);
		subtitleView = (TextView) view.findViewById(ViewIds.feature_status);
		modeSwitch = (SwitchCompat) view.findViewById(ViewIds.feature_switch);
		toggleRow.setOnClickListener(v -> handleClick(this, v));
		contentContainer = (ViewGroup) view.findViewById(ViewIds.content_container);
		contentView = view.findViewById(ViewIds.content);
		footerView = view.findViewById(ViewIds.footer);
		// The label text mode is only applied on API 26 and above.
		if (Build.VERSION.SDK_INT >= 26) {
			TextView labelView = (TextView) view.findViewById(ViewIds.description);
			TextViewHelper.setTextMode(labelView, 1);
		}
		return view;
	}

	@Override
	public void q0(Bundle savedInstanceState) {
		super.q0(savedInstanceState);
		// adapter was assigned in onAttach, which runs before this method.
		modeState = adapter.getModeState();
		modeInfo = adapter.getPreferences();
		blockingStats = adapter.getResources();

		// Feature types 2, 4, 8 and 1 each pick an icon and a title. Any other value keeps
		// whatever the layout inflated.
		switch (getFeatureType()) {
			case 2:
				iconView.setImageResource(Drawables.privacy_icon);
				titleView.setText(Strings.privacy_title);
				break;
			case 4:
				iconView.setImageResource(Drawables.ad_blocking_icon);
				titleView.setText(Strings.ad_blocking_title);
				break;
			case 8:
				iconView.setImageResource(Drawables.image_blocking_icon);
				titleView.setText(Strings.image_blocking_title);
				break;
			case 1:
				iconView.setImageResource(Drawables.savings_icon);
				titleView.setText(Strings.savings_title);
				break;
			default:
				break;
		}

		// The listener is registered before the first refreshAll, so changes that arrive from here
		// on reach the hooks.
		adapter.addListener(listener);
		refreshAll();
	}

	@Override
	public void B0() {
		super.B0();
		adapter.removeListener(this.listener);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that does not implement the adapter fails at attach time with an
			// UnsupportedOperationException instead of a later ClassCastException.
			adapter = (FeatureInfoAdapter) context;
		} catch (ClassCastException ignored) {
			throw new UnsupportedOperationException("Activity should implement FeatureInfoAdapter interface");
		}
	}

	/**
	 * Events sent by the host. Each one maps to one refresh hook of the fragment.
	 */
	interface FragmentListener {
		void onCountChanged();

		void onModesChanged();

		void onRefresh();

		void onTotalChanged();
	}

	/**
	 * Implemented by the host activity, which supplies the shared state and accepts listener
	 * registration.
	 */
	interface FeatureInfoAdapter {
		DeviceInfo getModeState();

		PreferenceStore getPreferences();

		long getLastUpdated();

		TrafficStats2 getCountStats();

		UsageSummary getStatsState();

		UrlUtils getResources();

		void addListener(FragmentListener listener);

		void removeListener(FragmentListener listener);
	}
}
