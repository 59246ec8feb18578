/*
 * Runs the first-run introduction as one activity that swaps page fragments into a single
 * container, with each page reporting its button choice back through package-private callbacks on
 * the activity. The welcome page accepts the terms, and then the user picks VIP for all apps or
 * Autopilot for selected apps. Autopilot goes through a confirm page, a timed scanning page and an
 * app picker. Either path may stop at a page asking to turn savings on when the VPN controller
 * reports a disconnect reason. Finishing a flow from a page calls finishAndLaunch, which in normal
 * mode starts the trial and background services and opens the next intent carried in the launch
 * intent's finish actions, while back press only finishes.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatRadioButton;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.boost.NotificationReporter;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.v2.custom.AnimatedGif;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import com.opera.max.util.MainThread;
import com.opera.max.util.TextUtil;
import com.opera.max.web.Autopilot;
import com.opera.max.web.VipPrefs;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.Random;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

/**
 * The activity holds the state shared across pages: appCount from the picker, the debug flag, and
 * whether an approval result is awaited. It is also the AppsConfigFragment listener, so the
 * picker's positive button lands in onSetupResult and its negative button ends the flow.
 */
public final class AutopilotIntroductionActivity extends VpnStateManagerUtils.VpnActivity
        implements AppsConfigFragment.PositiveActionListener, AppsConfigFragment.NegativeActionListener {
    /**
     * Carries what to do after the introduction: a Bundle stored in an intent under
     * "finish.actions" that holds an optional Intent under "next.intent". Callers attach it to the
     * start intent, and the activity rebuilds it from getIntent() to add extras and to launch.
     */
    public static class FinishActions {
        private final Bundle extras;

        public FinishActions() {
            extras = new Bundle();
        }

        /**
         * An intent without the bundle yields empty actions, so later calls find no next intent
         * and do nothing instead of failing on null.
         */
        public FinishActions(Intent intent) {
            Bundle bundle = intent.getBundleExtra("finish.actions");
            extras = bundle != null ? bundle : new Bundle();
        }

        /**
         * Passing null clears any earlier next intent, so launchNext will then start nothing.
         * Returns this so calls can be chained.
         */
        public FinishActions setNextIntent(Intent nextIntent) {
            if (nextIntent != null) {
                extras.putParcelable("next.intent", nextIntent);
            } else {
                extras.remove("next.intent");
            }
            return this;
        }

        /**
         * Does nothing when no next intent was set, so an extra meant for the follow-up screen is
         * dropped in that case.
         */
        public void putNextExtra(String key, boolean value) {
            Intent nextIntent = extras.getParcelable("next.intent");
            if (nextIntent != null) {
                nextIntent.putExtra(key, value);
            }
        }

        public void putNextExtra(String key, int value) {
            Intent nextIntent = extras.getParcelable("next.intent");
            if (nextIntent != null) {
                nextIntent.putExtra(key, value);
            }
        }

        /**
         * Must be called before the intent is used to start the activity, because the Intent
         * constructor above only reads the bundle back from this extra.
         */
        public void attachToIntent(Intent intent) {
            intent.putExtra("finish.actions", extras);
        }

        /**
         * Starts nothing when no next intent is stored, as with debug starts, which attach no
         * finish actions.
         */
        public void launchNext(Context context) {
            Intent nextIntent = extras.getParcelable("next.intent");
            if (nextIntent != null) {
                context.startActivity(nextIntent);
            }
        }
    }

    /**
     * First page, at position 0: it shows the terms links, and its OK button calls
     * onFirstRunAccepted, which records the first run as shown and moves on to the method choice.
     */
    public static final class WelcomeFragment extends BaseIntroductionFragment {
        @Override
        protected String getAnalyticsName() {
            return "WelcomeFragment";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_introduction_autopilot_welcome, container, false);

            gifView = (AnimatedGif) rootView.findViewById(R.id.gif_image_view);
            gifView.setMovieResource(R.drawable.vik_gif_welcome_nodpi, R.drawable.vik_circle_welcome_nodpi);
            gifView.play();

            bindButton(R.id.v2_introduction_button_ok, R.string.v2_first_run_oem_eula_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AutopilotIntroductionActivity activity = (AutopilotIntroductionActivity) getActivity();
                    activity.onFirstRunAccepted();
                }
            });

            // Must run after inflation because it looks up the message view in rootView.
            showEulaLinks();

            setupPageIndicator();

            return rootView;
        }

        /**
         * Builds the terms sentence from two formatted link labels and turns the first occurrence
         * of each label into a URL span. A label missing from the translated text stays plain.
         * Example: labels "Terms" and "Privacy" in "Accept Terms and Privacy" give spans 7 to 12
         * and 17 to 24.
         */
        private void showEulaLinks() {
            String tos = getResources().getString(R.string.v2_first_run_3_eula_terms_of_service);
            String privacy = getResources().getString(R.string.v2_first_run_3_eula_privacy_policy);
            String eulaText = getResources().getString(R.string.v2_first_run_3_eula, tos, privacy);

            SpannableString linkString = new SpannableString(eulaText);

            int index;
            index = eulaText.indexOf(tos);
            if (index >= 0) {
                linkString.setSpan(new URLSpan("http://www.vendor.example/eula/app"), index, index + tos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            index = eulaText.indexOf(privacy);
            if (index >= 0) {
                linkString.setSpan(new URLSpan("https://www.vendor.example/privacy"), index, index + privacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView additionalMessageView = (TextView) rootView.findViewById(R.id.v2_introduction_additional_message);
            additionalMessageView.setVisibility(View.VISIBLE);
            additionalMessageView.setText(linkString, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the URL spans are drawn, but tapping them does not open
            // the links.
            additionalMessageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Confirm page shown after choosing Autopilot. "Later" ends the flow and "Yes" moves to the
     * scanning page, both through onWelcomeResult with the result codes noted below.
     */
    public static final class SetupAutopilotFragment extends BaseIntroductionFragment {
        @Override
        protected String getAnalyticsName() {
            return "SetupAutopilotFragment";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_introduction_autopilot_setup, container, false);

            gifView = (AnimatedGif) rootView.findViewById(R.id.gif_image_view);
            gifView.setMovieResource(R.drawable.vik_gif_pilot_nodpi, R.drawable.vik_circle_pilot_nodpi);
            gifView.play();

            ((TextView) rootView.findViewById(R.id.v2_introduction_headline)).setText(
                    R.string.introduction_autopilot_setup_autopilot_headline);

            ((TextView) rootView.findViewById(R.id.v2_introduction_message)).setText(
                    R.string.introduction_autopilot_setup_autopilot_msg);

            // 1 = negative, 0 = positive
            bindButton(R.id.v2_introduction_button_cancel, R.string.v2_later, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AutopilotIntroductionActivity)getActivity()).onWelcomeResult(1);
                }
            });

            bindButton(R.id.v2_introduction_button_ok, R.string.v2_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AutopilotIntroductionActivity)getActivity()).onWelcomeResult(0);
                }
            });

            setupPageIndicator();

            return rootView;
        }
    }

    /**
     * Scanning page with no buttons. On creation it schedules the activity's advanceRunnable for
     * 3000 ms, after which the app picker replaces it. If the activity pauses first, the callback
     * is removed and onResume opens the picker at once.
     */
    public static final class FindingAppsFragment extends BaseIntroductionFragment {
        @Override
        protected String getAnalyticsName() {
            return "FindingAppsFragment";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_introduction_autopilot_scanning, container, false);

            gifView = (AnimatedGif) rootView.findViewById(R.id.gif_image_view);
            gifView.setMovieResource(R.drawable.vik_gif_drone_nodpi, R.drawable.vik_circle_drone_nodpi);
            gifView.play();

            ((AutopilotIntroductionActivity) getActivity()).postAdvance(3000);

            return rootView;
        }
    }

    /**
     * Method choice page, at position 1: a radio group with a VIP (all apps) option and an
     * Autopilot (some apps) option created in code. Its buttons report a result code plus the
     * checked option id to onStepResult.
     */
    public static final class HowToSaveFragment extends BaseIntroductionFragment {
        /**
         * The ids are generated once when the class loads, so they stay the same for every
         * instance and onStepResult can compare against them.
         */
        static final int ID_VIP_OPTION = View.generateViewId();
        static final int ID_AUTOPILOT_OPTION = View.generateViewId();

        private RadioGroup radioGroup;

        @Override
        protected String getAnalyticsName() {
            return "HowToSaveFragment";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_introduction_autopilot_how_to_save, container, false);

            // radioGroup must be assigned before populateRadioOptions runs and before the button
            // listeners read the checked id.
            radioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);

            gifView = (AnimatedGif) rootView.findViewById(R.id.gif_image_view);
            gifView.setMovieResource(R.drawable.vik_gif_gold_nodpi, R.drawable.vik_circle_gold_nodpi);
            gifView.play();

            populateRadioOptions(radioGroup.getContext());

            // The listener is added after populateRadioOptions has checked the preselected option,
            // so only later changes are logged. Any id other than the VIP one is logged as
            // Autopilot.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Analytics.event(AnalyticsEvent.AUTOPILOT_INTRODUCTION_METHOD_CHANGED).put(AnalyticsParam.USER_ACTION, ID_VIP_OPTION == checkedId ? "VIP" : "AUTOPILOT").send();
                }
            });

            // 2 = skip, 0 = positive
            bindButton(R.id.v2_introduction_skip_button, R.string.v2_skip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AutopilotIntroductionActivity)getActivity()).onStepResult(2, radioGroup.getCheckedRadioButtonId());
                }
            });

            bindButton(R.id.v2_introduction_button_ok, R.string.v2_introduction_next, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.getCheckedRadioButtonId();
                    ((AutopilotIntroductionActivity)getActivity()).onStepResult(0, radioGroup.getCheckedRadioButtonId());
                }
            });

            setupPageIndicator();

            return rootView;
        }

        /**
         * Builds both options and indents each label by adding the margin dimension to the
         * button's existing start padding. Both labels are top-aligned because each holds two
         * styled lines.
         */
        private void populateRadioOptions(Context context) {
            RadioButton vipOption = new AppCompatRadioButton(context);
            vipOption.setId(ID_VIP_OPTION);
            RadioButton autopilotOption = new AppCompatRadioButton(context);
            autopilotOption.setId(ID_AUTOPILOT_OPTION);

            CharSequence vipLabel = buildOptionLabel(context,
                    getString(R.string.introduction_autopilot_how_to_save_option_all_apps_title),
                    getString(R.string.introduction_autopilot_how_to_save_option_all_apps_msg));

            CharSequence autopilotLabel = buildOptionLabel(context,
                    getString(R.string.introduction_autopilot_how_to_save_option_some_apps_title),
                    getString(R.string.introduction_autopilot_how_to_save_option_some_apps_msg));

            vipOption.setText(vipLabel);
            autopilotOption.setText(autopilotLabel);

            vipOption.setGravity(Gravity.TOP);
            autopilotOption.setGravity(Gravity.TOP);

            int margin = getResources().getDimensionPixelSize(R.dimen.autopilot_introduction_button_margin);
            int shift = margin;

            int start;
            int top;
            int end;

            start = vipOption.getPaddingStart() + shift;
            top = vipOption.getPaddingTop();
            end = vipOption.getPaddingEnd();
            vipOption.setPaddingRelative(start, top, end, vipOption.getPaddingBottom());

            start = autopilotOption.getPaddingStart() + shift;
            top = autopilotOption.getPaddingTop();
            end = autopilotOption.getPaddingEnd();
            autopilotOption.setPaddingRelative(start, top, end, autopilotOption.getPaddingBottom());

            RadioGroup.LayoutParams params1 = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            RadioGroup.LayoutParams params2 = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);

            // Preselect the currently active method, otherwise pick one at random
            int checkedId;
            // Autopilot is tested before VIP, so when both are enabled the Autopilot option is
            // preselected.
            if (Autopilot.getInstance().isEnabled()) {
                checkedId = ID_AUTOPILOT_OPTION;
            } else if (VipPrefs.getInstance().isEnabled()) {
                checkedId = ID_VIP_OPTION;
            } else {
                checkedId = new Random().nextInt(2) == 0 ? ID_VIP_OPTION : ID_AUTOPILOT_OPTION;
            }

            // In either branch the checked option is added first, so the preselected method sits
            // at the top of the group, and each option keeps its own layout params.
            if (checkedId == ID_VIP_OPTION) {
                radioGroup.addView(vipOption, params1);
                radioGroup.addView(autopilotOption, params2);

                vipOption.setChecked(true);
            } else {
                radioGroup.addView(autopilotOption, params2);
                radioGroup.addView(vipOption, params1);

                autopilotOption.setChecked(true);
            }
        }

        /**
         * Returns a two-part label: the title in the title text appearance, a newline, then the
         * message in the message text appearance. Example: title "All apps" (length 8) and message
         * "Save everywhere" give "All apps\nSave everywhere", with the title span from 0 to 8 and
         * the message span from 9 to 24, skipping the newline at 8.
         */
        private CharSequence buildOptionLabel(Context context, String titleStr, String messageStr) {
            SpannableStringBuilder labelStringBuilder = new SpannableStringBuilder();
            // When a title is present, titleEnd also marks the newline's index, which is why the
            // message span starts one past it.
            int titleEnd = titleStr == null ? 0 : titleStr.length();

            if (titleStr != null && titleStr.length() > 0) {
                labelStringBuilder.append(titleStr);
                TextAppearanceSpan span = new TextAppearanceSpan(context, R.style.text_appearance_autopilot_introduction_radio_button_title);
                labelStringBuilder.setSpan(span, 0, titleEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (messageStr != null && messageStr.length() > 0) {
                if (titleEnd > 0) {
                    labelStringBuilder.append("\n");
                }
                labelStringBuilder.append(messageStr);
                TextAppearanceSpan span = new TextAppearanceSpan(context, R.style.text_appearance_autopilot_introduction_additional_message);
                labelStringBuilder.setSpan(span, titleEnd + 1, labelStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return labelStringBuilder;
        }
    }

    /**
     * Page asking to turn savings on, shown at position 2 after picking VIP or at 4 after the app
     * picker, when the VPN controller reports a disconnect reason. Both buttons pass the page's
     * position to onSavingsStepResult so the activity can tell which path led here.
     */
    public static final class TurnOnSavingsFragment extends BaseIntroductionFragment {
        @Override
        protected String getAnalyticsName() {
            return "TurnOnSavingsFragment";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_introduction_autopilot_turn_on_savings, container, false);

            gifView = (AnimatedGif) rootView.findViewById(R.id.gif_image_view);
            gifView.setMovieResource(R.drawable.vik_gif_gold_nodpi, R.drawable.vik_circle_gold_nodpi);
            gifView.play();

            // Without arguments the position falls back to -1. onSavingsStepResult then matches
            // neither path and finishes without adding a follow-up extra.
            final int position;
            Bundle args = getArguments();
            if (args != null && args.containsKey("position")) {
                position = args.getInt("position");
            } else {
                position = -1;
            }

            ((TextView) rootView.findViewById(R.id.v2_introduction_headline)).setText(
                    R.string.introduction_autopilot_turn_on_savings_headline);
            ((TextView) rootView.findViewById(R.id.v2_introduction_message)).setText(
                    buildSavingsMessage());

            // 1 = negative, 0 = positive
            bindButton(R.id.v2_introduction_button_cancel, R.string.v2_later, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AutopilotIntroductionActivity) getActivity()).onSavingsStepResult(1, position);
                }
            });

            bindButton(R.id.v2_introduction_button_ok, R.string.v2_yes, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AutopilotIntroductionActivity) getActivity()).onSavingsStepResult(0, position);
                }
            });

            setupPageIndicator();

            return rootView;
        }

        /**
         * Replaces the "%1$s" placeholder in the message with an inline key icon, and returns a
         * template that lacks it unchanged. Example: "Tap %1$s to begin" becomes "Tap " plus two
         * no-break spaces, the second drawn as the icon, then two more no-break spaces and "to
         * begin" with its surrounding whitespace trimmed.
         */
        private CharSequence buildSavingsMessage() {
            Context context = getContext();
            String msgTemplate = context.getString(R.string.introduction_autopilot_turn_on_savings_msg);
            String formatKey = "%1$s";
            int keyIndex = msgTemplate.indexOf(formatKey);

            if (keyIndex <= -1) {
                return msgTemplate;
            }

            // A drawable made from the constant state is a separate instance, so the bounds set
            // below apply to it alone.
            Drawable keyDrawable = ContextCompat.getDrawable(context, R.drawable.vpn_key).getConstantState().newDrawable();

            int width = keyDrawable.getIntrinsicWidth();
            int height = keyDrawable.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, so they get a square of the inline
            // icon dimension instead.
            if (width > 0 && height > 0) {
                keyDrawable.setBounds(0, 0, width, height);
            } else {
                int size = getResources().getDimensionPixelSize(R.dimen.autopilot_introduction_msg_inline_icon_size);
                keyDrawable.setBounds(0, 0, size, size);
            }

            // Replace the placeholder with the inline key icon
            SpannableStringBuilder builder = new SpannableStringBuilder(msgTemplate.substring(0, keyIndex));
            builder.append("\u00a0\u00a0");
            // The span covers only the second no-break space (length - 1 to length), so that one
            // character is drawn as the tinted icon while the first keeps a gap before it.
            builder.setSpan(new TextUtil.TintedImageSpan(context, keyDrawable, 0), builder.length() - 1, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("\u00a0\u00a0");
            builder.append(msgTemplate.substring(keyIndex + formatKey.length(), msgTemplate.length()).trim());

            return builder;
        }
    }

    /**
     * Shared base for every page: subclasses set rootView and gifView in onCreateView and then
     * call bindButton and setupPageIndicator. Both helpers read rootView, so they must come after
     * inflation.
     */
    public static abstract class BaseIntroductionFragment extends Fragment {
        View rootView;
        AnimatedGif gifView;

        abstract protected String getAnalyticsName();

        /**
         * Each page reports itself as a screen view, under its getAnalyticsName value, every time
         * it starts.
         */
        @Override
        public void onStart() {
            super.onStart();
            Analytics.trackScreen(getContext(), getAnalyticsName(), null, null);
        }

        /**
         * The animation plays only while the page is resumed, and onPause disables it again. The
         * null check keeps both hooks working before a view has been created.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (gifView != null) {
                gifView.enablePlayback();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (gifView != null) {
                gifView.disablePlayback();
            }
        }

        /**
         * Casting to TextView lets any button view that extends it be bound. The id must exist in
         * the inflated layout.
         */
        void bindButton(int id, int message, View.OnClickListener clickListener) {
            TextView button = (TextView) rootView.findViewById(id);
            button.setText(message);
            button.setOnClickListener(clickListener);
        }

        /**
         * Draws the dots only when both "position" and "count" are present. showFragment always
         * sets both keys.
         */
        void setupPageIndicator() {
            CirclePageTabIndicator tabIndicator;
            int position;
            int count;
            Bundle args = getArguments();
            if (args != null && args.containsKey("position") && args.containsKey("count")) {
                tabIndicator = (CirclePageTabIndicator) rootView.findViewById(R.id.v2_page_tabs);
                count = args.getInt("count");
                position = args.getInt("position");
                tabIndicator.setTabCount(count);
                tabIndicator.setCurrentItem(position, 0);
            }
        }
    }

    /**
     * Result codes shared with the page buttons. The fragments pass these as literal numbers, so
     * changing a value here means changing the matching literals in the pages.
     */
    private final int RESULT_POSITIVE = 0;
    private final int RESULT_NEGATIVE = 1;
    private final int RESULT_SKIP = 2;

    /**
     * Page positions for the dot indicator, out of PAGE_COUNT. The Autopilot and VIP paths both
     * use position 2 for their third page. onSavingsStepResult compares against
     * STEP_TURN_ON_SAVINGS and STEP_TURN_ON_SAVINGS_AFTER_APPS to tell which path opened the
     * savings page.
     */
    private final int STEP_AUTOPILOT = 2;
    private final int STEP_TURN_ON_SAVINGS = 2;
    private final int STEP_APPS_CONFIG = 3;
    private final int STEP_TURN_ON_SAVINGS_AFTER_APPS = 4;
    private final int PAGE_COUNT = 5;

    /**
     * Animations for forward page changes. The first page is shown with -1 for both, which skips
     * custom animations.
     */
    private final int SLIDE_IN_ANIM = R.anim.slide_in_end_to_start;
    private final int SLIDE_OUT_ANIM = R.anim.slide_out_end_to_start;

    /**
     * Starts false. It is set true in onSavingsStepResult just before the approval dialog and
     * cleared in onApprovalResult once an approval arrives.
     */
    private boolean awaitingSavingsResult;
    private boolean debugMode;
    /**
     * Number of apps chosen in the picker, written in onSetupResult. It stays 0 until then, and
     * onResume only resumes the picker step when it is above 0.
     */
    private int appCount;

    public AutopilotIntroductionActivity() {
        super(false);
        awaitingSavingsResult = false;
    }

    @Override
    public void onPositiveAction() {
        onSetupResult(RESULT_POSITIVE);
    }

    @Override
    public void onNegativeAction() {
        finishAndLaunch();
    }

    /**
     * Starts the introduction only while FIRST_RUN_EXPERIENCE_SHOWN is false, and returns whether
     * it did so the caller can skip its own navigation. The finish actions travel in the start
     * intent to be launched when the flow ends. The flag is set once the terms are accepted, not
     * when the activity starts.
     */
    public static boolean startIfFirstRun(Context context, FinishActions finishActions) {
        AppSettings debugFlags = AppSettings.getInstance(context);
        boolean firstRunExperienceShown = debugFlags.getSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN);

        if (!firstRunExperienceShown) {
            VpnStateManager.initialize();
            Intent startIntent = new Intent(context, AutopilotIntroductionActivity.class);
            finishActions.attachToIntent(startIntent);
            context.startActivity(startIntent);
            return true;
        }

        return false;
    }

    /**
     * Debug start skips the first-run check and attaches no finish actions. The "debug" extra
     * makes finishAndLaunch and back press just close with a transition, without starting the
     * trial or services.
     */
    public static void startDebug(Context context) {
        Intent startIntent = new Intent(context, AutopilotIntroductionActivity.class);
        startIntent.putExtra("debug", true);
        context.startActivity(startIntent);

        // The open transition can only be applied when the caller is an Activity.
        if (context instanceof Activity) {
            UiUtils.applyOpenTransition((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_autopilot_introduction);

        debugMode = getIntent().getBooleanExtra("debug", false);

        UiUtils.applyThemeColors(this, ContextCompat.getColor(this,  R.color.v2_material_blue_primary), ContextCompat.getColor(this,  R.color.v2_material_blue_primary_dark));

        // Created once per activity. postAdvance posts this object and onPause removes it, and
        // removeCallbacks only matches this same instance.
        advanceRunnable = new Runnable() {
            @Override
            public void run() {
                showAutopilotPicker();
            }
        };

        // Welcome page at position 0, with -1 for both animations so it appears without a slide.
        showFragment(0, new WelcomeFragment(), -1, -1, null);
    }

    /**
     * On return to the activity, resumes an interrupted step. The picker continues to savings if
     * apps were already chosen and Autopilot is not pending. The scanning page, whose delayed
     * advance onPause removed, opens the picker immediately.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f instanceof AppsConfigFragment && appCount > 0) {
            if (!Autopilot.getInstance().isPending()) {
                continueToSavings();
            }
        } else if (f instanceof FindingAppsFragment) {
            showAutopilotPicker();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removing the pending advance keeps the picker from being swapped in while the activity
        // is in the background. onResume takes over that step.
        MainThread.getInstance().getHandler().removeCallbacks(advanceRunnable);
    }

    /**
     * Marks the Autopilot trial as started and pending. Each caller runs it right before
     * finishAndLaunch, on paths where savings are already on or have just been approved.
     */
    private void applySettings() {
        AutopilotTrial.setStarted(true);
        AutopilotTrial.setPending(true);
    }

    /**
     * Because the first run is recorded here and not when the activity starts, a user who leaves
     * before accepting sees the introduction again next time.
     */
    void onFirstRunAccepted() {
        markFirstRunShown();
        showFragment(1, new HowToSaveFragment(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, null);
    }

    /**
     * Handles the method choice. Skip finishes at once. Autopilot enables and unpauses it, then
     * moves to the confirm page. VIP enables VIP mode and either asks to turn savings on, when the
     * VPN controller reports a disconnect reason, or applies settings and finishes with a flag
     * asking the next screen to show savings. An id matching neither option does nothing.
     */
    void onStepResult(int action, int selectedId) {
        if (action == RESULT_SKIP) {
            finishAndLaunch();
        } else if (selectedId == HowToSaveFragment.ID_AUTOPILOT_OPTION) {
            Analytics.event(AnalyticsEvent.AUTOPILOT_INTRODUCTION_METHOD_SELECTED).put(AnalyticsParam.USER_ACTION, "AUTOPILOT").send();

            Autopilot.getInstance().setEnabled(true);
            Autopilot.getInstance().setPaused(false);

            showFragment(STEP_AUTOPILOT, new SetupAutopilotFragment(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, null);
        } else if (selectedId == HowToSaveFragment.ID_VIP_OPTION) {
            Analytics.event(AnalyticsEvent.AUTOPILOT_INTRODUCTION_METHOD_SELECTED).put(AnalyticsParam.USER_ACTION, "VIP").send();

            VipPrefs.getInstance().setEnabled(true);

            VpnStateController vpnStatus = VpnStateController.getInstance(this);
            if (vpnStatus.hasDisconnectReason()) {
                showFragment(STEP_TURN_ON_SAVINGS, new TurnOnSavingsFragment(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, null);
            } else {
                applySettings();
                // The extra is set on the next intent held in the launch intent's finish actions,
                // which finishAndLaunch reads again from getIntent().
                Intent nextIntent = getIntent();
                new FinishActions(nextIntent)
                        .putNextExtra("show_savings_on_alert_if_needed", true);
                finishAndLaunch();
            }
        }
    }

    /**
     * Handles the savings page. On Yes with a disconnect reason still present, it waits for the
     * approval dialog. Otherwise the page's position picks the follow-up extra: 2 adds the savings
     * flag, and 4 adds the app count when apps were chosen. Settings are then applied and the flow
     * ends. Later just ends the flow.
     */
    void onSavingsStepResult(int action, int position) {
        if (action == RESULT_POSITIVE) {
            VpnStateController vpnStatus = VpnStateController.getInstance(this);
            if (vpnStatus.hasDisconnectReason()) {
                awaitingSavingsResult = true;
                // Activation completes outside this call. The outcome arrives in
                // onApprovalResult, which acts only while this flag is set.
                vpnStatus.showPendingDialog(this, this, null);
            } else {
                if (position == STEP_TURN_ON_SAVINGS) {
                    Intent nextIntent = getIntent();
                    new FinishActions(nextIntent)
                            .putNextExtra("show_savings_on_alert_if_needed", true);
                } else if (position == STEP_TURN_ON_SAVINGS_AFTER_APPS && appCount > 0) {
                    Intent nextIntent = getIntent();
                    new FinishActions(nextIntent)
                            .putNextExtra("apps_on_autopilot", appCount);
                }

                applySettings();
                finishAndLaunch();
            }
        } else if (action == RESULT_NEGATIVE) {
            finishAndLaunch();
        }
    }

    /**
     * Receives the Autopilot confirm page result. Yes shows the scanning page at position 2, and
     * Later ends the flow.
     */
    void onWelcomeResult(int action) {
        if (action == RESULT_POSITIVE) {
            showFragment(STEP_AUTOPILOT, new FindingAppsFragment(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, null);
        } else if (action == RESULT_NEGATIVE) {
            finishAndLaunch();
        }
    }

    /**
     * Schedules advanceRunnable on the main thread handler. The scanning page calls it with 3000
     * ms, and onCreate creates the runnable before any page is shown.
     */
    void postAdvance(long delayMilis) {
        MainThread.getInstance().getHandler().postDelayed(advanceRunnable, delayMilis);
    }

    Runnable advanceRunnable;

    /**
     * Opens the app picker at position 3, with arguments asking it to preselect recommended apps
     * and enable its buttons. showFragment adds position and count to a copy of these.
     */
    private void showAutopilotPicker() {
        Bundle args = new Bundle();
        args.putBoolean("extra_preselect_recommended", true);
        args.putBoolean("extra_enable_buttons", true);
        showFragment(STEP_APPS_CONFIG, AppsConfigFragment.newInstance(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, args);
    }

    /**
     * Reads the selected count from the picker now in the container, and keeps the previous
     * appCount if another page is there. With no apps chosen the flow ends without applying
     * anything. On the positive result the selection is applied before continuing.
     */
    void onSetupResult(int action) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f != null && f instanceof AppsConfigFragment) {
            appCount = ((AppsConfigFragment) f).getSelectedCount();
        }

        if (appCount == 0) {
            finishAndLaunch();
        } else if (action == RESULT_POSITIVE) {
            ((AppsConfigFragment) f).applySelection();
            continueToSavings();
        } else if (action == RESULT_NEGATIVE) {
            finishAndLaunch();
        }
    }

    /**
     * If a blocking dialog is shown for app management, the picker stays on screen, and onResume
     * calls this again later when appCount is above 0 and Autopilot is not pending. Otherwise it
     * either asks to turn savings on at position 4 or applies settings and finishes, passing the
     * app count to the next screen.
     */
    private void continueToSavings() {
        if (BlockingDialogs.showIfBlocked(this, BlockingDialogs.Feature.APP_MANAGEMENT)) {
            return;
        }

        VpnStateController vpnStatus = VpnStateController.getInstance(this);
        if (vpnStatus.hasDisconnectReason()) {
            showFragment(STEP_TURN_ON_SAVINGS_AFTER_APPS, new TurnOnSavingsFragment(), SLIDE_IN_ANIM, SLIDE_OUT_ANIM, null);
        } else {
            applySettings();

            if (appCount > 0) {
                Intent nextIntent = getIntent();
                new FinishActions(nextIntent)
                        .putNextExtra("apps_on_autopilot", appCount);
            }
            finishAndLaunch();
        }
    }

    /**
     * Copies extra so the caller's bundle is not changed, adds position and PAGE_COUNT for the
     * indicator, and replaces whatever page is in the container. Animations apply only when
     * neither id is -1.
     */
    private void showFragment(int position, Fragment fragment, int inAnimation, int outAnimation, Bundle extra) {
        Bundle args = extra != null ? new Bundle(extra) : new Bundle();
        args.putInt("position", position);
        args.putInt("count", PAGE_COUNT);
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (inAnimation != -1 && outAnimation != -1) {
            transaction.setCustomAnimations(inAnimation, outAnimation);
        }
        transaction.replace(R.id.fragment_container, fragment).commit();
    }

    /**
     * Back press bypasses finishAndLaunch. Normal mode sends the whole task to the background and
     * finishes without the finish actions, trial start or services. Debug mode just closes with
     * the transition.
     */
    @Override
    public void onBackPressed() {
        if (debugMode) {
            finish();
            UiUtils.applyCloseTransition(this);
        } else {
            moveTaskToBack(true);
            finish();
        }
    }

    /**
     * Acts only on an approval that the savings page requested. A denial leaves the flag set and
     * the page open. With apps chosen, the next screen gets the app count; otherwise it gets the
     * savings flag.
     */
    @Override
    public void onApprovalResult(boolean on) {
        if (on && awaitingSavingsResult) {
            awaitingSavingsResult = false;
            if (appCount > 0) {
                Intent nextIntent = getIntent();
                new FinishActions(nextIntent)
                        .putNextExtra("apps_on_autopilot", appCount);
            } else {
                Intent nextIntent = getIntent();
                new FinishActions(nextIntent)
                        .putNextExtra("show_savings_on_alert_if_needed", true);
            }

            applySettings();
            finishAndLaunch();
        }
    }

    /**
     * Besides the persisted flag that startIfFirstRun checks, this clears firstRunPending and logs
     * acceptance of the terms.
     */
    private void markFirstRunShown() {
        AppSettings debugFlags = AppSettings.getInstance(this);
        debugFlags.setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        debugFlags.firstRunPending.setValue(false);
        Analytics.logEvent(AnalyticsEvent.FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED);
    }

    /**
     * Shared exit for completed flows. It finishes, then in normal mode starts the Autopilot
     * trial, the notification reporter and BoostUIService, and finally opens the next intent from
     * the launch intent's finish actions.
     */
    private void finishAndLaunch() {
        finish();

        if (debugMode) {
            UiUtils.applyCloseTransition(this);
        } else {
            AutopilotTrial.start(this, true);

            NotificationReporter.getInstance().start();
            BoostUIService.start(this);
        }

        // Runs after finish() so the next activity starts as this one closes. With no next intent
        // stored, nothing is launched.
        new FinishActions(getIntent()).launchNext(this);
    }
}
