/*
 * Runs a three-page swipeable privacy introduction. The static entry points decide whether to show
 * it from a preinstall skip flag and two stored flags. They start the activity with finish actions
 * packed into the intent and mark the introduction as shown. Pages are fragments made by an inner
 * adapter, and their Next buttons call back into the activity to advance. Every way out goes
 * through finish, which runs the finish actions read back from the intent; the last page also
 * clears the pending flag.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.ViewPagerEx;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.global.R;
import com.opera.max.util.AppSettings2;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.ReportIntents;
import com.opera.max.ui.dashboard.AppSettings;

public final class PrivacyIntroductionActivity extends BaseDialogActivity {

	private ViewPagerEx pager;

	/**
	 * Shows the introduction unconditionally, with default finish actions.
	 */
	public static void launchIntro(Context context) {
		startIntro(context, new IntroductionActivity.FinishActions());
	}

	/**
	 * The shown flag is set right after the activity is started, so it counts as shown even if the
	 * user leaves at once. It always returns true so it can end the && chains below.
	 */
	private static boolean startIntro(Context context,
			IntroductionActivity.FinishActions finishActions) {
		Intent intent = new Intent(context, PrivacyIntroductionActivity.class);
		finishActions.applyTo(intent);
		context.startActivity(intent);

		AppSettings.getInstance(context).privacyIntroductionShown.setValue(true);

		return true;
	}

	public static boolean showIfNeeded(Context context) {
		// After the introduction the main screen is opened through the finish actions.
		return showIfFirstRun(context, new IntroductionActivity.FinishActions().nextIntent(ReportIntents.createMainIntent(context)));
	}

	/**
	 * Short-circuits: startIntro runs only if skipping is off and the shown flag is false. For
	 * example, when the shown flag is already true this returns false and starts nothing.
	 */
	public static boolean showIfFirstRun(Context context, IntroductionActivity.FinishActions finishActions) {
		return !PreinstallHandler.shouldSkipIntroduction()
				&& !AppSettings.getInstance(context).privacyIntroductionShown.getValue()
				&& startIntro(context, finishActions);
	}

	/**
	 * Tests the pending flag instead of the shown flag, so the introduction can appear again after
	 * the first run.
	 */
	public static boolean showIfSecondaryFlag(Context context, IntroductionActivity.FinishActions finishActions) {
		return !PreinstallHandler.shouldSkipIntroduction()
				&& AppSettings.getInstance(context).privacyIntroPending.getValue()
				&& startIntro(context, finishActions);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_introduction);

		pager = (ViewPagerEx) findViewById(R.id.v2_introduction_view_pager);
		IntroPagerAdapter adapter = new IntroPagerAdapter(getResources().getConfiguration(), getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Starts on the page mapped from logical position 0, not raw index 0.
		pager.setCurrentItem(adapter.mapPosition(0));
		pager.setSwipeEnabled(true);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The finish actions are rebuilt from the launching intent and run after the activity
	 * finishes. Back, Skip and Continue all end up here.
	 */
	@Override
	public void finish() {
		super.finish();

		new IntroductionActivity.FinishActions(getIntent()).run(this);
	}

	/**
	 * Converts the displayed index to a logical one, adds one, and maps it back. Only the first
	 * two pages call this, because the last page sets its own button.
	 */
	public void showNextPage() {
		IntroPagerAdapter adapter = (IntroPagerAdapter) pager.getAdapter();
		int currentItem = adapter.mapPosition(pager.getCurrentItem());

		if (currentItem < adapter.getCount()) {
			pager.setCurrentItem(adapter.mapPosition(currentItem 	+ 1));
		}
	}

	private final class IntroPagerAdapter extends PagerUtils.FragmentAdapter {
		/**
		 * The order of this array is the logical page order. createPage switches on these ids to
		 * choose each page's fragment.
		 */
		private final int[] titleResIds = new int[]{
			R.string.v2_privacy_introduction_title_apps,
			R.string.v2_privacy_introduction_title_protect_yourself,
			R.string.v2_privacy_introduction_title_be_safe
		};

		public IntroPagerAdapter(Configuration config, androidx.fragment.app.FragmentManager supportFragmentManager) {
			super(config, supportFragmentManager);
		}

		@Override
		public androidx.fragment.app.Fragment createPage(int position) {
			androidx.fragment.app.Fragment fragment;
			// The position is mapped before the array is indexed. The default branch covers the
			// apps title.
			switch (titleResIds[mapPosition(position)]) {
			case R.string.v2_privacy_introduction_title_be_safe:
				fragment = new BeSafeFragment();
				break;
			case R.string.v2_privacy_introduction_title_protect_yourself:
				fragment = new ProtectFragment();
				break;
			default:
				fragment = new AppsFragment();
				break;
			}
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			bundle.putInt("count", titleResIds.length);
			fragment.setArguments(bundle);
			return fragment;
		}

		@Override
		public int getPageCount() {
			return titleResIds.length;
		}
	}

	public static class IntroFragmentBase extends IntroductionActivity.PageFragment {

		/**
		 * The skip button appears only when no pending run is flagged, so a pending run must be
		 * stepped through.
		 */
		void setupButtons() {
			if (!AppSettings.getInstance(getActivity()).privacyIntroPending.getValue()) {
				setSkipButton(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
			}

			setButton(R.string.v2_introduction_next, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((PrivacyIntroductionActivity) getActivity()).showNextPage();
				}
			});
		}
	}

	/**
	 * First page: the apps message with the shared Skip and Next buttons.
	 */
	public static final class AppsFragment extends IntroFragmentBase {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

			setPageColor(R.color.v2_material_blue_primary);
			setImage(R.drawable.privacy_fre1);
			setHeadline(R.string.v2_privacy_introduction_title_apps);
			setMessage(R.string.v2_privacy_introduction_message_apps);
			setupButtons();
			setupIndicator();

			return rootView;
		}
	}

	/**
	 * Second page: the protection message with the shared Skip and Next buttons.
	 */
	public static final class ProtectFragment extends IntroFragmentBase {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);
			setPageColor(R.color.v2_material_red_primary);
			setImage(R.drawable.privacy_fre2);
			setHeadline(R.string.v2_privacy_introduction_title_protect_yourself);
			setMessage(R.string.v2_privacy_introduction_message_protect_yourself);
			setupButtons();
			setupIndicator();

			return rootView;
		}
	}

	/**
	 * Last page. It does not call setupButtons, so it has no Skip or Next. Its message depends on
	 * whether the app is in Wi-Fi mode.
	 */
	public static final class BeSafeFragment extends IntroFragmentBase {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

			setPageColor(R.color.v2_material_green_primary);
			setImage(R.drawable.privacy_fre3);
			setHeadline(R.string.v2_privacy_introduction_title_be_safe);
			if (AppSettings2.getInstance().isWifiMode()) {
				setMessage(R.string.v2_privacy_introduction_message_be_safe_on_wifi);
			} else {
				setMessage(R.string.v2_privacy_introduction_message_be_safe);
			}
			setButton(R.string.v2_migration_continue, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Activity activity = getActivity();
					// The pending flag is cleared before finishing, so showIfSecondaryFlag will
					// not show the introduction again.
					AppSettings.getInstance(activity).privacyIntroPending.setValue(false);
					activity.finish();
				}
			});
			setupIndicator();

			return rootView;
		}
	}
}
