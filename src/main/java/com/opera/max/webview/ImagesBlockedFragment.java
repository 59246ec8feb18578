/*
 * Shows how many images have been blocked and when that figure was last updated, as one feature
 * page built on FeatureInfoFragment. onCreateView adds a details block inside the base content
 * container. q0 then sets the icon and fills both texts from the host adapter. Later listener
 * events call refreshCount and refreshTotal, and these redraw the count and the date separately.
 */
package com.opera.max.webview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import app.ui.BitUtils;
import app.ui.StringUtils;

import res.Layouts;
import res.Strings;
import res.ViewIds;

import stats.TrafficStats2;

public class ImagesBlockedFragment extends FeatureInfoFragment {
	private TextView valueView;
	private TextView dateView;

	public static Fragment newInstance() {
		return new ImagesBlockedFragment();
	}

	private void updateDateText() {
		// The timestamp comes from the host adapter; setDateText renders it as "today" or as a
		// short date.
		long ms = adapter.getLastUpdated();
		setDateText(r(), dateView, ms);
	}

	private void updateBlockedText() {
		TrafficStats2 stats = adapter.getCountStats();
		// When no stats are available, the existing text is left as it is.
		if (stats != null) {
			// 16 is the count bucket read for this page, while the ads page reads 15.
			long count = stats.getCount(16);
			// The raw count also chooses the quantity form of the styled text.
			CharSequence str = StringUtils.formatStyled(r(), StringUtils.FormatStyle.ImagesBlocked, BitUtils.formatCount(count), StringUtils.getQuantity(count));
			valueView.setText(str);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// contentContainer is set by the base onCreateView, so calling super first is required.
		View root = super.onCreateView(inflater, container, savedInstanceState);
		if (root == null) {
			throw new AssertionError("Base fragment view cannot be null");
		}
		TextView title = (TextView) root.findViewById(ViewIds.description);
		title.setText(Strings.images_blocked_description);
		ViewGroup contentView = (ViewGroup) this.contentContainer.findViewById(ViewIds.details_container);
		D().inflate(Layouts.feature_details, contentView, true);
		valueView = (TextView) contentView.findViewById(ViewIds.details_value);
		// 0 is View.VISIBLE.
		valueView.setVisibility(0);
		dateView = (TextView) contentView.findViewById(ViewIds.details_date);
		return root;
	}

	@Override
	public byte getFeatureType() {
		// 8 is the value the base q0 maps to the image-blocking icon and title, and it keys the
		// enabled flag.
		return 8;
	}

	@Override
	protected void refreshCount() {
		updateBlockedText();
	}

	@Override
	protected void refreshTotal() {
		updateDateText();
	}

	@Override
	public void q0(Bundle savedInstanceState) {
		// super.q0 assigns blockingStats, which the icon line below reads.
		super.q0(savedInstanceState);
		AppCompatImageView iconView = (AppCompatImageView) this.contentContainer.findViewById(ViewIds.details_icon);
		iconView.setImageDrawable(blockingStats.getIcon(r()));
		// Both texts are filled once here, because the listener only reports later changes.
		updateBlockedText();
		updateDateText();
	}
}
