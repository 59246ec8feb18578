package com.opera.max.ui.grace.intro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ActivityUtils;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;

/**
 * First-run introduction: a welcome page, then a page with the mobile and Wi-Fi savings switches.
 * Finishing stores the chosen savings, skipping keeps the current ones; either way the first run
 * counts as shown and the next intent, if any, is started.
 */
public class IntroductionActivity extends AppCompatActivity {
    private static final String EXTRA_NEXT_INTENT = "com.opera.max.ui.grace.intro.next";
    private static final String EXTRA_SAVINGS_PAGE = "com.opera.max.ui.grace.intro.savings";

    private Callbacks callbacks;

    public static void launch(Context context) {
        start(context);
    }

    public static void start(Context context) {
        start(context, IntroductionActivity.class, null, true);
    }

    static void start(Context context, Class<?> activityClass, Intent next, boolean savingsPage) {
        Intent intent = new Intent(context, activityClass);
        if (next != null) {
            intent.putExtra(EXTRA_NEXT_INTENT, next);
        }
        intent.putExtra(EXTRA_SAVINGS_PAGE, savingsPage);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the introduction while the first run was not shown yet. next opens once it is done;
     * without the savings page the start button ends the introduction at once. With finishCaller
     * the calling activity is closed. Returns whether the introduction was opened.
     */
    public static boolean showIfNeeded(Activity activity, Intent next, boolean savingsPage, boolean finishCaller) {
        if (SettingsFacade.isFirstRunShown()) {
            return false;
        }
        start(activity, IntroductionActivity.class, next, savingsPage);
        if (finishCaller) {
            activity.finish();
        }
        return true;
    }

    /**
     * For screens opened from outside before the first run: the introduction opens instead, and
     * the screen's own intent follows it.
     */
    public static boolean shouldRedirect(Activity activity, Intent intent, boolean savingsPage, boolean finishCaller) {
        return showIfNeeded(activity, intent, savingsPage, finishCaller);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grace_intro_activity);
        callbacks = new Callbacks(this, getIntent().getBooleanExtra(EXTRA_SAVINGS_PAGE, true));
    }

    /**
     * Holds the pages and the chosen savings; the listeners of this package route every click and
     * switch change here.
     */
    public static class Callbacks {
        private final IntroductionActivity activity;
        private final boolean savingsPage;
        private final View welcomePage;
        private final View choicePage;
        private boolean mobileSavings;
        private boolean wifiSavings;

        Callbacks(IntroductionActivity activity, boolean savingsPage) {
            this.activity = activity;
            this.savingsPage = savingsPage;
            welcomePage = activity.findViewById(R.id.intro_welcome_page);
            choicePage = activity.findViewById(R.id.intro_savings_page);
            mobileSavings = SettingsFacade.isMobileSavingsOn();
            wifiSavings = SettingsFacade.isWifiSavingsOn();

            activity.findViewById(R.id.intro_start).setOnClickListener(new StartClickListener(this));
            activity.findViewById(R.id.intro_skip).setOnClickListener(new IntroSkipClickListener(this));
            activity.findViewById(R.id.intro_finish).setOnClickListener(new FinishClickListener(this));
            bindSwitch(R.id.intro_mobile_container, mobileSavings, new MobileToggledListener(this));
            bindSwitch(R.id.intro_wifi_container, wifiSavings, new WifiToggledListener(this));
        }

        private void bindSwitch(int containerId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
            ViewGroup container = activity.findViewById(containerId);
            CompoundButton button = container.findViewById(R.id.intro_switch);
            button.setChecked(checked);
            button.setOnCheckedChangeListener(listener);
            container.setOnClickListener(new ContainerClickListener(this, container));
        }

        public static void onStartClick(Callbacks owner, View v) {
            if (owner.savingsPage) {
                owner.welcomePage.setVisibility(View.GONE);
                owner.choicePage.setVisibility(View.VISIBLE);
            } else {
                owner.complete(false);
            }
        }

        /**
         * A tap anywhere on a switch row flips its switch.
         */
        public static void onContainerClick(Callbacks owner, ViewGroup container, View v) {
            ((CompoundButton) container.findViewById(R.id.intro_switch)).toggle();
        }

        public static void onMobileToggled(Callbacks owner, CompoundButton button, boolean isChecked) {
            owner.mobileSavings = isChecked;
        }

        public static void onWifiToggled(Callbacks owner, CompoundButton button, boolean isChecked) {
            owner.wifiSavings = isChecked;
        }

        public static void onSkipClick(Callbacks owner, View v) {
            owner.complete(false);
        }

        public static void onFinishClick(Callbacks owner, View v) {
            owner.complete(true);
        }

        /**
         * True ends the introduction with the chosen savings, false or null without them.
         */
        public static void onBooleanResult(Callbacks owner, Boolean apply) {
            owner.complete(Boolean.TRUE.equals(apply));
        }

        private void complete(boolean applySavings) {
            if (applySavings) {
                SettingsFacade.setMobileSavings(mobileSavings);
                SettingsFacade.setWifiSavings(wifiSavings);
            }
            SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
            SettingsFacade.enableAutoStart(activity, true, true);

            Intent next = activity.getIntent().getParcelableExtra(EXTRA_NEXT_INTENT);
            if (next != null) {
                ActivityUtils.startActivitySafely(activity, next);
            }
            activity.finish();
        }
    }
}
