/*
 * A switch preference whose row is wrapped in a FeatureHintLayout and whose switch is a
 * SwitchCompat kept in step with the preference value. The constructors read the feature set and
 * hint widget id from XML attributes, and onCreateView hands both to the wrapping layout.
 * onBindView resyncs the switch each time the row is bound. Toggling the switch goes through
 * checkedChangeListener, which asks the preference change listener first and then either keeps or
 * reverts the new state.
 */
package com.opera.max.ui.v2.custom;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.SwitchPreference;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.FeatureHintAttributes;
import com.opera.max.ui.v2.FeatureHintAttributes.FeatureHintSet;
import com.opera.max.util.SwitchCompatUtils;

public class FeatureHintSwitchPreference extends SwitchPreference {

	private FeatureHintSet featureSet;
	/**
	 * Stays -1 when the preference is built without attributes, as the single-argument constructor
	 * does, which also falls back to the default feature set.
	 */
	private int featureHintWidgetId = -1;

	public FeatureHintSwitchPreference(Context context) {
		super(context);
		featureSet = FeatureHintAttributes.DEFAULT;
	}

	public FeatureHintSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		featureSet = FeatureHintAttributes.get(context).getFeatureSet(attrs);
		featureHintWidgetId = FeatureHintAttributes.get(context).getFeatureHintWidgetId(attrs);
	}

	public FeatureHintSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		featureSet = FeatureHintAttributes.get(context).getFeatureSet(attrs);
		featureHintWidgetId = FeatureHintAttributes.get(context).getFeatureHintWidgetId(attrs);
	}

	@TargetApi(21)
	public FeatureHintSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		featureSet = FeatureHintAttributes.get(context).getFeatureSet(attrs);
		featureHintWidgetId = FeatureHintAttributes.get(context).getFeatureHintWidgetId(attrs);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		Context context = getContext();
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The frame is inflated against parent only to get matching layout params and is not
		// attached; the standard preference row is then created with the frame as its parent and
		// added to it.
		FeatureHintLayout featureHintFrame = (FeatureHintLayout) layoutInflater.inflate(R.layout.v2_preference_layout, parent, false);
		View preferenceView = super.onCreateView(featureHintFrame);
		featureHintFrame.addView(preferenceView);
		featureHintFrame.setFeatureSet(featureSet);
		featureHintFrame.setFeatureHintWidgetId(featureHintWidgetId);
		return featureHintFrame;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Split long names into two lines
		View titleView = view.findViewById(android.R.id.title);
		if (titleView != null && titleView instanceof TextView) {
			TextView titleText = (TextView) titleView;
			titleText.setSingleLine(false);
		}

		View toggleView = view.findViewById(android.R.id.toggle);
		// Only a SwitchCompat toggle is resynced here; any other toggle view keeps the superclass
		// binding.
		if (toggleView != null && toggleView instanceof SwitchCompat) {
			SwitchCompat switchView = (SwitchCompat) toggleView;
			SwitchCompatUtils.apply(switchView);
			// The listener is detached while the checked state is copied from the preference,
			// otherwise setChecked would fire checkedChangeListener and report a change the user
			// never made.
			switchView.setOnCheckedChangeListener(null);
			switchView.setChecked(isChecked());
			switchView.setTextOn(getSwitchTextOn());
			switchView.setTextOff(getSwitchTextOff());
			switchView.setOnCheckedChangeListener(checkedChangeListener);
		}
	}

	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// callChangeListener returns false when a registered preference change listener
			// rejects the value; e.g. switching on with a rejecting listener flips the switch
			// straight back off.
			if (!callChangeListener(isChecked)) {
				// Listener did not process the change,
				// SwitchCompat has changed its state, so it must be reverted.
				buttonView.setChecked(!isChecked);
			} else {
				// Preference will post the new value to shared preferences and then
				// re-synchronize the switch state by calling onBindView()
				setChecked(isChecked);
			}
		}
	};

}
