/*
 * Runs a swipeable pager of introduction pages in two modes chosen by the "introduction" extra. In
 * first-run mode, launched by showIfFirstRun, the last page accepts the terms, records that first
 * run is done, starts background services, and back only sends the task to the background. In
 * introduction mode, launched by launchIntroduction, the last page and back simply close the
 * screen with a transition. In both modes, finishing runs a FinishActions bundle read from the
 * launching intent, which can expire or extend timers and start a follow-up activity.
 */
package com.opera.max.ui.v2;

import com.opera.max.ui.dashboard.ViewPagerEx;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.boost.BoostHolder;
import com.opera.max.boost.NotificationReporter;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManagerUtils;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public final class IntroductionActivity extends VpnStateManagerUtils.VpnActivity {
    /**
     * Set from the "introduction" extra in onCreate and read by pages, back handling and
     * finishIntroduction to tell the two modes apart.
     */
    private boolean introductionMode;
    private ViewPagerEx pager;

    /**
     * Deferred work stored as flags in a Bundle that travels inside the launching intent, so it
     * survives until the introduction finishes.
     */
    public static class FinishActions {
        private final Bundle extras;

        public FinishActions() {
            extras = new Bundle();
        }

        public FinishActions(Intent intent) {
            // An intent without the bundle yields empty actions, so run then does nothing.
            Bundle bundle = intent.getBundleExtra("finish.actions");
            if (bundle == null)
                bundle = new Bundle();

            extras = bundle;
        }

        /**
         * Setters return this so calls can be chained before applyTo.
         */
        public FinishActions expireTimers(boolean expire) {
            extras.putBoolean("expire.timers", expire);
            return this;
        }

        public FinishActions extendSavingsTimeSilently(boolean extend) {
            extras.putBoolean("extend.savings.time.silent", extend);
            return this;
        }

        /**
         * Passing null removes an earlier follow-up intent instead of storing null.
         */
        public FinishActions nextIntent(Intent nextIntent) {
            if (nextIntent != null) {
                extras.putParcelable("next.intent", nextIntent);
            } else {
                extras.remove("next.intent");
            }
            return this;
        }

        /**
         * Must be called before startActivity, since the bundle is copied into the intent as an
         * extra.
         */
        public void applyTo(Intent intent) {
            intent.putExtra("finish.actions", extras);
        }

        public void run(Context context) {
            // Expiry runs before extension, so when both flags are set the savings boost is
            // expired and then extended.
            if (extras.getBoolean("expire.timers")) {
                BoostHolder.getInstance().getSavingsBoost().expire();
                BoostHolder.getInstance().getPrivacyBoost().expire();

                PreferenceStore.setSavingsTimerActive(false);
                PreferenceStore.setPrivacyTimerActive(false);

                // This flag is set only after both boosts are expired and both timer preferences
                // are cleared.
                SavingsManager.getInstance(context).timersExpired.set(true);
            }

            if (extras.getBoolean("extend.savings.time.silent")) {
                SavingsManager.getInstance(context).savingsTimeExtendedSilently.set(true);
                // 60,000 ms × 60 × 24 × 90 = 7,776,000,000 ms, which is 90 days. The value is too
                // large for an int, and the long constant keeps the product in long arithmetic.
                long time3months = DateUtils.MINUTE_IN_MILLIS * 60 * 24 * 90;
                BoostHolder.getInstance().getSavingsBoost().extendBy(time3months);
            }

            // The follow-up activity starts last, after the timer changes above.
            Intent nextIntent = extras.getParcelable("next.intent");
            if (nextIntent != null)
                context.startActivity(nextIntent);
        }
    }

    /**
     * Returns true only when it launched the first-run flow; after markFirstRunDone has saved its
     * setting it returns false.
     */
    public static boolean showIfFirstRun(Context context, FinishActions finishActions) {
        AppSettings savingsManager = AppSettings.getInstance(context);

        // The check rests on the persisted setting that markFirstRunDone writes.
        if (!savingsManager.getSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN)) {
            AppSettings.getInstance(context);

            Intent intent = new Intent(context, IntroductionActivity.class);
            finishActions.applyTo(intent);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * Opens the flow in introduction mode without finish actions.
     */
    public static void launchIntroduction(Context context) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.putExtra("introduction", true);
        context.startActivity(intent);

        // The enter transition applies only when the caller is an Activity; other contexts just
        // start the screen.
        if (context instanceof Activity)
            ActivityTransitions.applyEnterTransition((Activity)context);
    }

    public IntroductionActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_introduction);

        introductionMode = getIntent().getBooleanExtra("introduction", false);

        pager = (ViewPagerEx)findViewById(R.id.v2_introduction_view_pager);
        PagerAdapter adapter = new PagerAdapter(getResources().getConfiguration(), getSupportFragmentManager());
        pager.setAdapter(adapter);
        // Starts on the pager item that adapter position 0 maps to, and the same mapping is used
        // again in showNextPage.
        pager.setCurrentItem(adapter.mapPosition(0));
        pager.setSwipeEnabled(true);
    }

    @Override
    public void onBackPressed() {
        if (introductionMode) {
            finish();
            ActivityTransitions.applyExitTransition(this);
        } else {
            // In first-run mode, back keeps this activity alive and sends the task to the
            // background instead of finishing.
            moveTaskToBack(true);
        }
    }

    /**
     * Advances by one adapter position after mapping the pager item back. Example: with three
     * pages, position 0 becomes position 1.
     */
    public void showNextPage() {
        PagerAdapter adapter = ((PagerAdapter)pager.getAdapter());
        int adapterPos = adapter.mapPosition(pager.getCurrentItem());
        if (adapterPos < adapter.getPageCount())
            pager.setCurrentItem(adapter.mapPosition(adapterPos + 1));
    }

    public static class PageFragment extends androidx.fragment.app.Fragment {
        /**
         * Each subclass sets this in onCreateView before calling any of the helpers below, all of
         * which read it.
         */
        View rootView;

        void setPageColor(int colorRes) {
            rootView.setBackgroundColor(androidx.core.content.ContextCompat.getColor(rootView.getContext(), colorRes));
        }

        void setImage(int resId) {
            ImageView image = (ImageView)rootView.findViewById(R.id.v2_introduction_image);
            image.setImageResource(resId);
        }

        void setHeadline(int resId) {
            TextView textView = (TextView)rootView.findViewById(R.id.v2_introduction_headline);
            textView.setText(resId);
        }

        void setMessage(int resId) {
            TextView textView = (TextView)rootView.findViewById(R.id.v2_introduction_message);
            textView.setText(resId);
        }

        void setButton(int resId, View.OnClickListener onClickListener) {
            Button button = (Button)rootView.findViewById(R.id.v2_introduction_button);
            button.setText(resId);
            button.setOnClickListener(onClickListener);
        }

        void setSkipButton(View.OnClickListener onClickListener) {
            View button = rootView.findViewById(R.id.v2_introduction_skip_button);
            button.setOnClickListener(onClickListener);
            button.setVisibility(View.VISIBLE);
        }

        /**
         * Shows the page dots only when createPage supplied both arguments; the position is the
         * pager index passed to createPage.
         */
        void setupIndicator() {
            Bundle bundle = getArguments();
            if (bundle != null && bundle.containsKey("position") && bundle.containsKey("count")) {
                CirclePageTabIndicator tabIndicator = (CirclePageTabIndicator)rootView.findViewById(R.id.v2_page_tabs);
                tabIndicator.setTabCount(getArguments().getInt("count"));
                tabIndicator.setCurrentItem(getArguments().getInt("position"), 0.0f);
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState)
        {
            // Keeps the saved state from being empty.
            outState.putString("google.issue.19211", "1");
            super.onSaveInstanceState(outState);
        }
    }

    public static final class DataSavingsPage extends PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_material_green_primary);
            setImage(R.drawable.new_users_fre1);
            setHeadline(R.string.v2_preinstall_discovery_notification_title);
            setMessage(R.string.v2_introduction_data_savings_message);

            setButton(R.string.v2_introduction_next,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The pages assume they are hosted by IntroductionActivity and cast
                            // the host directly.
                            IntroductionActivity activity = (IntroductionActivity)getActivity();
                            activity.showNextPage();
                        }
                    }
            );

            setupIndicator();

            return rootView;
        }
    }

    public static final class PrivacyPage extends PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_material_red_primary);
            setImage(R.drawable.privacy_fre2);
            setHeadline(R.string.v2_drawer_menu_privacy_mode);
            setMessage(R.string.v2_introduction_privacy_message);

            setButton(R.string.v2_introduction_next,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IntroductionActivity activity = (IntroductionActivity)getActivity();
                            activity.showNextPage();
                        }
                    }
            );

            setupIndicator();

            return rootView;
        }
    }

    public static final class EulaPage extends PageFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setPageColor(R.color.v2_material_blue_primary);
            setImage(R.drawable.new_users_fre2);
            setHeadline(R.string.v2_introduction_cloud_headline);
            // Preinstalled builds, which have no privacy page, use the message variant without
            // privacy.
            setMessage(PreinstallHandler.getInstance().isInstalled() ? R.string.v2_introduction_cloud_message_without_privacy
                                      : R.string.v2_introduction_cloud_message);

            setupLegalLinks();

            // The button label depends on the host's mode, and a click in either mode ends the
            // flow through finishIntroduction.
            setButton(((IntroductionActivity)getActivity()).introductionMode ? R.string.v2_migration_continue
                                                                             : R.string.v2_first_run_oem_eula_button,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            IntroductionActivity activity = (IntroductionActivity)getActivity();
                            activity.finishIntroduction();
                        }
                    }
            );

            setupIndicator();

            return rootView;
        }

        // Turns the terms of service and privacy policy parts of the text into links.
        private void setupLegalLinks() {
            // Formats the sentence around both phrases and then links each phrase where it occurs.
            Resources res = getResources();

            String terms = res.getString(R.string.v2_first_run_3_eula_terms_of_service);
            String privacyPolicy = res.getString(R.string.v2_first_run_3_eula_privacy_policy);
            String something = res.getString(R.string.v2_first_run_3_eula, terms, privacyPolicy);

            SpannableString ss = new SpannableString(something);

            // Links only the first match. Example: in "Read the Terms and Policy", "Terms" starts
            // at 9, so the span covers 9 to 14. A phrase that is missing from the sentence returns
            // -1 and stays plain.
            int start = something.indexOf(terms);
            if (start >= 0) {
                ss.setSpan(new URLSpan("http://www.company.example/eula"),
                        start,
                        start + terms.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            start = something.indexOf(privacyPolicy);
            if (start >= 0) {
                ss.setSpan(new URLSpan("https://www.company.example/privacy"),
                        start,
                        start + privacyPolicy.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView textView = (TextView)rootView.findViewById(R.id.v2_introduction_additional_message);
            textView.setVisibility(View.VISIBLE);
            textView.setText(ss, TextView.BufferType.SPANNABLE);
            // Without a link movement method the spans would show but not respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * The activity finishes first, and the finish actions run afterwards in both modes.
     */
    private void finishIntroduction() {
        finish();
        if (introductionMode) {
            ActivityTransitions.applyExitTransition(this);
        } else {
            // First-run mode only: saves acceptance, then starts the reporter and the background
            // service.
            markFirstRunDone();
            NotificationReporter.getInstance().start();
            BoostUIService.start(this);
        }
        // Intents built by launchIntroduction carry no bundle, so in that path this does nothing.
        new FinishActions(getIntent()).run(this);
    }

    private void markFirstRunDone() {
        AppSettings savingsManager = AppSettings.getInstance(this);
        // Persisting this setting stops showIfFirstRun from launching the flow again; the two
        // flags below record the same change.
        savingsManager.setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        savingsManager.firstRunPending.set(false);
        savingsManager.firstRunCompleted.set(true);
        PreferenceStore.setTermsAccepted(this, true);
        Analytics.logEvent(AnalyticsEvent.FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED);
    }

    private final class PagerAdapter extends PagerUtils.FragmentAdapter {
        /**
         * Holds the page order, keyed by each page's headline string resource; createPage turns
         * each key into a fragment.
         */
        final List<Integer> pages = new ArrayList<>();
        private final int[] titles = new int[] {
                R.string.v2_preinstall_discovery_notification_title,
                R.string.v2_drawer_menu_privacy_mode,
                R.string.v2_introduction_cloud_headline
        };

        public PagerAdapter(Configuration configuration, androidx.fragment.app.FragmentManager fm) {
            super(configuration, fm);

            boolean isPreinstall = PreinstallHandler.getInstance().isInstalled();

            // Preinstalled builds leave out the privacy page.
            for (int title : titles) {
                // Every title is kept except the privacy entry on preinstalled builds, which
                // leaves 3 pages or 2.
                if (title != R.string.v2_drawer_menu_privacy_mode || !isPreinstall)
                    pages.add(title);
            }
        }

        @Override
        public androidx.fragment.app.Fragment createPage(int i) {
            androidx.fragment.app.Fragment fragment;
            // Picks the fragment by the key at the mapped position; any key not matched here
            // becomes the data savings page.
            switch (pages.get(mapPosition(i))) {
                case R.string.v2_drawer_menu_privacy_mode:
                    fragment = new PrivacyPage();
                    break;
                case R.string.v2_introduction_cloud_headline:
                    fragment = new EulaPage();
                    break;
                default:
                    fragment = new DataSavingsPage();
                    break;
            }

            Bundle bundle = new Bundle();
            // Passes the raw pager index and total count for setupIndicator.
            bundle.putInt("position", i);
            bundle.putInt("count", pages.size());
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getPageCount() {
            // The size of the filtered list, 3 or 2, which also bounds showNextPage.
            return pages.size();
        }
    }
}
