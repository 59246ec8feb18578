/*
 * Runs a swipeable three-page introduction shown after an upgrade, gated by the showUpgradeFre
 * setting. launchIfEligible starts the activity only while that setting is true, and onCreate
 * builds a pager whose adapter maps each position to a title resource and creates the matching
 * page fragment. The Thanks and TimeLimited pages' buttons call showNextPage on the host activity.
 * The Gift page's button clears showUpgradeFre and finishes the activity, so later
 * launchIfEligible calls return false. Back presses are ignored, so that button is the activity's
 * own way out.
 */
package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;
import com.opera.max.util.IntentUtils;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ViewPagerEx;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.global.R;

public class UpgradeFreActivity extends BaseActivity {
    private ViewPagerEx viewPager;

    /**
     * Starts the introduction and returns true only while showUpgradeFre is set; unlike launch,
     * the intent goes to startActivity without IntentUtils.prepare.
     */
    public static boolean launchIfEligible(Context context) {
        if (AppSettings.getInstance(context).showUpgradeFre.getValue()) {
            context.startActivity(new Intent(context, UpgradeFreActivity.class));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts the introduction whatever the value of showUpgradeFre.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, UpgradeFreActivity.class);
        IntentUtils.prepare(intent);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_introduction);

        UpgradeFreAdapter adapter = new UpgradeFreAdapter(getResources().getConfiguration(), getSupportFragmentManager());
        viewPager = (ViewPagerEx) findViewById(R.id.v2_introduction_view_pager);
        viewPager.setAdapter(adapter);
        // Starts at the pager slot that mapPosition gives for page index 0.
        viewPager.setCurrentItem(adapter.mapPosition(0));
        viewPager.setSwipeEnabled(true);
    }

    /**
     * Back does nothing, so leaving from within the activity goes through the Gift page's continue
     * button, which also clears showUpgradeFre.
     */
    @Override
    public void onBackPressed() {
        // Disabled
    }

    /**
     * Converts the pager's current slot to a page index with mapPosition, then maps index + 1 back
     * to a slot; for example, from page 0 it moves to the slot for page 1. NextPageListener calls
     * this from the Next buttons.
     */
    public void showNextPage() {
        UpgradeFreAdapter adapter = (UpgradeFreAdapter) viewPager.getAdapter();
        int current = adapter.mapPosition(viewPager.getCurrentItem());
        if (current < adapter.getPageCount()) {
            viewPager.setCurrentItem(adapter.mapPosition(current + 1));
        }
    }

    private final class UpgradeFreAdapter extends PagerUtils.FragmentAdapter {
        /**
         * Page order; each title string id also selects the fragment class in createPage.
         */
        private final int[] titleResIds = {
                R.string.v2_app_name,
                R.string.v2_upgrade_fre_time_limited_title,
                R.string.v2_upgrade_fre_gift_title
        };

        public UpgradeFreAdapter(Configuration configuration, androidx.fragment.app.FragmentManager fragmentManager) {
            super(configuration, fragmentManager);
        }

        @Override
        public int getPageCount() {
            return titleResIds.length;
        }

        @Override
        public Fragment createPage(int i) {
            Fragment fragment;
            // The title id at the mapped position picks the page class; any id that matches
            // neither of the first two cases yields GiftFragment.
            switch (titleResIds[mapPosition(i)]) {

                case R.string.v2_upgrade_fre_time_limited_title:
                    fragment = new TimeLimitedFragment();
                    break;
                case R.string.v2_app_name:
                    fragment = new ThanksFragment();
                    break;
                default:
                    fragment = new GiftFragment();
                    break;
            }

            // Each page gets its pager index and the total page count, 3 here, as arguments.
            Bundle args = new Bundle();
            args.putInt("position", i);
            args.putInt("count", titleResIds.length);
            fragment.setArguments(args);
            return fragment;
        }
    }

    /** Steps to the next page from a page's button. */
    private static class NextPageListener implements View.OnClickListener {
        private final Fragment page;

        NextPageListener(Fragment page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // getActivity is null once the fragment is detached, and the click is then ignored;
            // the cast assumes the page is hosted by UpgradeFreActivity.
            UpgradeFreActivity activity = (UpgradeFreActivity) page.getActivity();
            if (activity != null)
                activity.showNextPage();
        }
    }

    /**
     * Adds no members and behaves exactly like NextPageListener.
     */
    private static final class ThanksNextListener extends NextPageListener {
        ThanksNextListener(Fragment page) {
            super(page);
        }
    }

    private static final class TimeLimitedNextListener extends NextPageListener {
        TimeLimitedNextListener(Fragment page) {
            super(page);
        }
    }

    /** The last page's button: the upgrade introduction is done and is not shown again. */
    private static final class GiftContinueListener implements View.OnClickListener {
        private final Fragment page;

        GiftContinueListener(Fragment page) {
            this.page = page;
        }

        @Override
        public void onClick(View v) {
            // Clearing the flag before finishing makes later launchIfEligible calls return false.
            AppSettings.getInstance(v.getContext()).showUpgradeFre.setValue(false);
            if (page.getActivity() != null)
                page.getActivity().finish();
        }
    }

    public static final class ThanksFragment extends IntroductionActivity.PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // rootView is assigned from the shared introduction layout first, and then the
            // inherited setters fill in this page's color, image, headline, message, button and
            // indicator.
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_material_blue_primary);
            setImage(R.drawable.new_users_fre2);
            setHeadline(R.string.v2_app_name);
            setMessage(R.string.v2_upgrade_fre_thanks_msg);
            setButton(R.string.v2_introduction_next, new ThanksNextListener(this));
            setupIndicator();

            return rootView;
        }
    }

    public static final class GiftFragment extends IntroductionActivity.PageFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_boost_orange);
            setImage(R.drawable.upgrade_fre3);
            setHeadline(R.string.v2_upgrade_fre_gift_title);
            setMessage(R.string.v2_upgrade_fre_gift_msg);
            // This is the only page whose button ends the introduction instead of moving to the
            // next page.
            setButton(R.string.v2_migration_continue, new GiftContinueListener(this));
            setupIndicator();

            return rootView;
        }
    }

    public static final class TimeLimitedFragment extends IntroductionActivity.PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_material_green_primary);
            setImage(R.drawable.upgrade_fre2);
            setHeadline(R.string.v2_upgrade_fre_time_limited_title);
            setMessage(R.string.v2_upgrade_fre_time_limited_msg);
            setButton(R.string.v2_introduction_next, new TimeLimitedNextListener(this));
            setupIndicator();

            return rootView;
        }
    }
}
