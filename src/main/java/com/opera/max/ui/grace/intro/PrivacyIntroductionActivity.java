/*
 * Shows a two-page privacy introduction in a pager that only code advances: the first page's
 * button moves to the second, whose button launches an optional follow-up and closes.
 * startWithNext, used by the first-run and pending-upgrade paths, may attach the caller's intent
 * as a PendingIntent and updates two AppSettings flags. launchIntroduction instead sets the
 * introduction extra, which shows a skip button, relabels the final button and adds a closing
 * transition in finish(). Page buttons reach the activity through listener classes calling the
 * adapter's static dispatch methods.
 */
package com.opera.max.ui.grace.intro;

import app.resources.ResourceIds;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;

import listeners.SkipClickListener;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.PendingIntents;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ViewPagerEx;
import com.opera.max.util.DeviceCapabilities;
import com.opera.max.web.BoostManager;

public class PrivacyIntroductionActivity extends AppCompatActivity {
    /**
     * Extra keys: the first carries the PendingIntent read back in proceedToNext, the second the
     * boolean that selects introduction mode.
     */
    private static final String INTENTEXTRA_CALLERINTENT = "next_activity";
    private static final String INTENTEXTRA_INTRODUCTION = "introduction";

    private ViewPagerEx pager;
    private boolean introductionMode;

    /**
     * Static entry point that closes the screen through closeScreen, which finishes the activity.
     */
    public static void onCloseClick(final PrivacyIntroductionActivity owner, final View v) {
        owner.closeScreen(v);
    }

    private void closeScreen(View v) {
        finish();
    }

    // Lets the content lay out behind the status bar.
    private void hideSystemUi() {
        if (FeatureFlags.immersiveUiEnabled) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Always starts the activity; the caller's intent, wrapped with request code 102, is attached
     * only when it is non-null and yields a non-null PendingIntent. Both flags are written after
     * the start call, so launchIfNotSeen and launchIfPending then return false until the flags
     * change.
     */
    private static void startWithNext(Context context, Intent callerIntent) {
        Intent intent = new Intent(context, PrivacyIntroductionActivity.class);
        if (callerIntent != null) {
            PendingIntent pending = PendingIntents
                    .getActivity(context,
                            102, callerIntent,
                            BitUtils.flagMask);
            if (pending != null) {
                intent.putExtra(INTENTEXTRA_CALLERINTENT, pending);
            }
        }
        context.startActivity(intent);

        AppSettings.getInstance(context).privacyIntroductionShown.setValue(true);
        AppSettings.getInstance(context).showUpgradeFre.setValue(false);
    }

    /**
     * True only when BoostManager reports boost disabled and the introduction was never shown;
     * launching then sets the shown flag.
     */
    public static boolean launchIfNotSeen(Context context, Intent callerIntent) {
        if (!BoostManager.isBoostEnabled()
                && !AppSettings.getInstance(context).privacyIntroductionShown.getValue()) {
            startWithNext(context, callerIntent);
            return true;
        }

        return false;
    }

    /**
     * Replay path that attaches no follow-up intent and writes no settings, only the introduction
     * extra.
     */
    public static void launchIntroduction(Context context) {
        Intent intent = new Intent(context, PrivacyIntroductionActivity.class);
        intent.putExtra(INTENTEXTRA_INTRODUCTION, true);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Same launch as launchIfNotSeen but gated on showUpgradeFre, which startWithNext clears, so a
     * pending request is shown once.
     */
    public static boolean launchIfPending(Context context, Intent callerIntent) {
        if (!BoostManager.isBoostEnabled() && AppSettings.getInstance(context).showUpgradeFre.getValue()) {
            startWithNext(context, callerIntent);
            return true;
        }

        return false;
    }

    void showNextPage() {
        // Index 1 is the final page, since instantiateItem sends every non-zero position there.
        pager.setCurrentItem(1);
    }

    void proceedToNext() {
        // Launches the stored follow-up before closing. In replay mode the extra is never put, so
        // nothing is launched.
        PendingIntent next = getIntent().getParcelableExtra(INTENTEXTRA_CALLERINTENT);
        if (next != null) {
            BitUtils.send(next, true);
        }
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Only an instance started by launchIntroduction, which uses an exit transition, overrides
        // its closing transition, and only after super.finish().
        if (introductionMode) {
            ActivityUtils.overrideEnterTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResourceIds4.introductionActivity);

        ActivityUtils.setLightNavigationBar(this, false);

        hideSystemUi();

        // Read before the adapter is set, because createFinalPage checks introductionMode when the
        // pager builds the last page.
        introductionMode = getIntent().getBooleanExtra(INTENTEXTRA_INTRODUCTION, false);
        if (introductionMode) {
            View skipButton = findViewById(ResourceIds3.skipButton);
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new SkipClickListener(this));
        }

        pager = (ViewPagerEx) findViewById(ResourceIds3.viewPager);
        // Swiping is off, so pages change only through showNextPage.
        pager.setSwipeEnabled(false);
        pager.setAdapter(new PrivacyIntroductionPagerAdapter());
    }

    /**
     * Two-page adapter: position 0 is the intro page and any other position is the final page;
     * each returns the view it added, matched by identity in isViewFromObject.
     */
    class PrivacyIntroductionPagerAdapter extends PagerAdapter {
        private PrivacyIntroductionPagerAdapter() {}

        // Entry points for the pages' click listener classes.
        public static void dispatchNextClick(PrivacyIntroductionPagerAdapter adapter, View view) {
            adapter.onNextClick(view);
        }

        public static void dispatchProceedClick(PrivacyIntroductionPagerAdapter adapter, View view) {
            adapter.onProceedClick(view);
        }

        private View createIntroPage(ViewGroup container) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(ResourceIds4.privacyIntroductionPage, container, false);
            TextView btnNext = (TextView) view.findViewById(ResourceIds3.nextButton);
            btnNext.setOnClickListener(new PrivacyNextClickListener(this));
            container.addView(view);

            return view;
        }

        private View createFinalPage(ViewGroup container) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(ResourceIds4.privacyIntroductionFinalPage, container, false);
            TextView btnFinishIntro = (TextView) view.findViewById(ResourceIds3.nextButton);
            // On devices where DeviceCapabilities reports OEM UDS ready, the subtitle is replaced
            // with the OEM text.
            if (DeviceCapabilities.getInstance().isOemUdsReady()) {
                TextView privacySubtitle = (TextView) view.findViewById(ResourceIds3.privacySubtitle);
                privacySubtitle.setText(ResourceIds.privacyIntroductionSubtitleOem);
            }
            btnFinishIntro.setOnClickListener(new PrivacyProceedClickListener(this));
            // Replay mode relabels the proceed button; proceeding still runs proceedToNext, which
            // finds no follow-up extra.
            if (introductionMode) {
                btnFinishIntro.setText(ResourceIds.privacyIntroductionDone);
            }
            container.addView(view);

            return view;
        }

        private void onNextClick(View view) {
            showNextPage();
        }

        private void onProceedClick(View view) {
            proceedToNext();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                return createIntroPage(container);
            } else {
                return createFinalPage(container);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
