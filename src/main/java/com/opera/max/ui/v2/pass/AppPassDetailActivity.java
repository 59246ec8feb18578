/*
 * Shows one app pass (title, icon, subtitle, HTML description and terms, state-dependent buttons
 * and up to two other recommended passes) and runs its activation. onCreate resolves the pass from
 * the intent extras and builds the static parts once. onLifecycleEvent then registers pass, time,
 * app and usage listeners on SHOW and drops them on HIDE. Those listeners funnel into refreshAll,
 * which recomputes the buttons, subtitle, countdown and recommendations. Activation goes through
 * startActivation, a progress fragment and a 1500 ms DelayedTask, and ends in onActivationSuccess
 * or onActivationError, which use in-activity fragments while resumed and separate activities
 * otherwise.
 */
package com.opera.max.ui.v2.pass;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.WrapperListAdapter;

import com.opera.max.global.R;
import com.opera.max.pass.AppInstallActivator;
import com.opera.max.pass.AppPass;
import com.opera.max.pass.PassActivation;
import com.opera.max.pass.PassAnalytics;
import com.opera.max.pass.PassCollection;
import com.opera.max.pass.PassIconFactory;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassRecommendations;
import com.opera.max.pass.PassStates;
import com.opera.max.pass.PassTimer;
import com.opera.max.ui.v2.ExpandableWebLayout;
import com.opera.max.ui.dashboard.FixedElemCountListView;
import com.opera.max.ui.v2.FloatingActionButton;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.dialogs.AppListDialog;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Analytics;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.DelayedTask;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.util.ListenerRegistration;
import app.ui.ChartFormatter;
import app.ui.StringUtils;
import com.opera.max.web.ActivationBlocker;
import com.opera.max.web.AppListObserver;
import com.opera.max.web.AppManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.ReportIntents;
import com.opera.max.web.UsageStats;
import com.opera.max.web.VpnState;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hosts blocking dialogs and receives callbacks from the activation-blocked and activation-confirm
 * dialogs; the listener fields below are the only path by which external changes reach the UI.
 */
public class AppPassDetailActivity extends VpnStateManagerUtils.VpnActivity implements BlockingDialogs.Host, ActivationBlockedDialog.Listener, ActivationConfirmDialog.Listener {

    /**
     * One-shot watcher for a pass icon that was not ready at creation; it is subscribed only from
     * onCreate when getIcon returned null, and is unsubscribed on REMOVE.
     */
    private class PassStatusListener implements PassManager.PassUpdateListener {
        /**
         * Guards against double add or remove on PassManager, so setSubscribed can be called
         * repeatedly with the same value.
         */
        private boolean subscribed;

        @Override
        public void onPassUpdated(String trialId) {
            // Ignores updates for ids the icon does not depend on; on a matching id it rebuilds
            // the icon, greyed if the pass state is unavailable.
            if (pass.usesIcon(trialId)) {
                PassStates.PassState state = PassStates.getState(passManager, pass);
                boolean unavailable = (state != null && state.isUnavailable());
                iconView.setImageDrawable(pass.getIcon(AppPassDetailActivity.this,
                        PassIconFactory.IconSize.SMALL, PassIconFactory.IconState.VALID, true, unavailable));

                // Unsubscribes after the first matching update, because the icon only needs
                // replacing once.
                setSubscribed(false);
            }
        }

        /**
         * Changes the registration only when the requested state differs from the current one; for
         * example, setSubscribed(true) twice adds the listener once.
         */
        public void setSubscribed(boolean subscribe) {
            if (subscribe && !subscribed) {
                passManager.addUpdateListener(this);
                subscribed = true;
            } else if (!subscribe && subscribed) {
                passManager.removeUpdateListener(this);
                subscribed = false;
            }
        }
    }

    /**
     * Launch context is stored as the enum name, because findPassById compares it by name against
     * CONTEXT_FROM_MY_PASSES.
     */
    public static void start(Context context, String passId, Analytics.LaunchContext context_from_trial) {
        Intent intent = new Intent(context, AppPassDetailActivity.class);
        // These keys must match EXTRA_PASS_ID and EXTRA_LAUNCH_CONTEXT, which onCreate reads back.
        intent.putExtra("pass_id", passId);
        intent.putExtra("launch_context", context_from_trial.name());
        context.startActivity(intent);
    }

    /**
     * Opening a recommended pass starts a new instance of this activity tagged as launched from
     * details.
     */
    protected void launchForPass(String passId) {
        start(this, passId, Analytics.LaunchContext.CONTEXT_FROM_DETAILS);
    }

    static final String EXTRA_PASS_ID = "pass_id";
    static final String EXTRA_LAUNCH_CONTEXT = "launch_context";

    /**
     * Enum name read from the intent; it is added to analytics params only when non-empty.
     */
    private String launchContext;

    /**
     * Reused "connect first" toast, created lazily on the first disconnected tap and dropped by
     * cancelToast.
     */
    private Toast toast;
    /**
     * Caches the last VpnState.isDisconnected() result seen by updateFab; it starts false, so the
     * FAB stays uncreated until the VPN is first seen disconnected.
     */
    private boolean connected;

    /**
     * True between onResume and onPause; fragment lookups and dialogs are only attempted while it
     * is set.
     */
    private boolean resumed;

    private PassManager passManager;
    private AppPass pass;
    /**
     * Tracks which of the pass's packages are installed or missing and their uids; refreshed from
     * AppManager on SHOW and on app list changes.
     */
    private PassStates.PassListFilter passStatus;

    private FloatingActionButton fab;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView activateButton;
    private LinearLayout postActivationButtons;
    private TextView shareAppButton;
    private TextView openAppButton;
    private TextView installAppButton;
    private PassCountDownView countDownView;
    private ExpandableWebLayout descriptionLayout;
    private ExpandableWebLayout termsLayout;
    private View othersHeader;
    private FixedElemCountListView othersList;

    /**
     * Created in onCreate, started on SHOW and stopped on HIDE.
     */
    private AppListObserver appManagerCallback;
    private UsageStats.Query usageSubscription;
    /**
     * Prefix and suffix of the usage string around its "%1$s" placeholder, or null when the string
     * has no placeholder.
     */
    private Pair<String, String> usageTextParts;

    /**
     * Both strings are loaded once in onCreate and chosen between in updateUsageText.
     */
    private String noUsageText;
    private String usageMoreText;

    /**
     * Green theme colours, read once and reused for the status bar and the FAB action.
     */
    private int primaryColor;
    private int primaryColorDark;

    /**
     * Non-null from a successful activate() call until the activation result arrives; together
     * with activationTimer it marks an activation as in progress.
     */
    private PassActivation.Callback activationCallback;
    /**
     * Non-null for the 1500 ms minimum display of the progress fragment; it clears itself when it
     * fires.
     */
    private DelayedTask activationTimer;

    /**
     * Scheduled after the success screen is shown, so the progress/success fragment closes by
     * itself.
     */
    private final DelayedTask autoDismissTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            cancelActivationProgress();
        }
    };

    /**
     * Server time shifts can change expiry and availability, so the whole screen is refreshed.
     */
    private final ServerTimeManager.Listener serverTimeListener = new ServerTimeManager.Listener() {
        @Override
        public void onServerTimeChanged() {
            refreshAll();
        }
    };

    /**
     * Shared by the activated and available collections; either changing refreshes everything.
     */
    private final PassCollection.PassListener passListener = new PassCollection.PassListener() {
        @Override
        public void onPassesChanged() {
            refreshAll();
        }
    };

    /**
     * Periodic time ticks only touch the recommendations, not the main buttons.
     */
    private final PassTimer.Listener passTimeListener = new PassTimer.Listener() {
        @Override
        public void onPassTimeChanged() {
            refreshOthersList();
        }
    };

    private final PassManager.PassStateListener passStateListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(AppPass pass, AppPass.Status state) {
            refreshAll();
        }
    };

    /**
     * Fires when the open usage query gets new totals; only the subtitle text is rewritten.
     */
    private final UsageStats.StatsListener usageListener = new UsageStats.StatsListener() {
        @Override
        public void onStatsChanged(UsageStats.StatsResult result) {
            updateUsageText();
        }
    };

    /**
     * Registrations returned by registerListeners, released and cleared in unregisterListeners.
     */
    private final List<ListenerRegistration> listenerCallbacks = new ArrayList<ListenerRegistration>();

    private final PassStatusListener passStatusListener = new PassStatusListener();

    /**
     * Registered in onResume and removed in onPause, so the FAB tracks VPN state only while the
     * screen is resumed.
     */
    private final VpnState.VpnStateListener connectivityListener = new VpnState.VpnStateListener() {
        @Override
        public void onVpnStateChanged() {
            updateFab();
        }
    };

    /**
     * Forwards taps on a recommended pass ticket to onOtherPassSelected, which opens its details.
     */
    private final OtherPassesAdapter.OnOtherPassSelectedListener othersAdapterListener = new OtherPassesAdapter.OnOtherPassSelectedListener() {
        @Override
        public void onPassSelected(AppPassTicketWidget passTicketWidget, AppPass pass) {
            onOtherPassSelected(pass);
        }
    };
    /**
     * Set just before finishing through the action bar's up button.
     */
    protected boolean navigatingHome;
    /**
     * Wraps description or terms HTML as a full document with small grey text; the single %s
     * receives the body.
     */
    private final String htmlWrapperFormat = "<!DOCTYPE html><html><body style=\"margin: 0; font-size: 12px; line-height: 16px; color: #777777; padding: 0; @font-face: {font-family: sans-serif-thin} \">%s</body></html>";
    /**
     * Bold block used to put the unavailable message above the description.
     */
    private final String sectionTitleFormat = "<div style=\"padding-bottom: 6px;font-weight: bold;\">%s</div>";

    public AppPassDetailActivity() {
        super(false);
    }

    /**
     * Hook returning false here; false makes finish() animate the close and lets updateFab manage
     * the FAB.
     */
    protected boolean shouldKeepSession() {
        return false;
    }

    /**
     * Hook returning false here; when true, a successful activation finishes the activity instead
     * of showing the success fragment.
     */
    protected boolean isStandalone() {
        return false;
    }

    /**
     * Repeats the last step of the activate flow: confirmation dialog when the pass requires it,
     * otherwise a direct start.
     */
    @Override
    public void onConnectRequired() {
        // The confirm dialog carries the pass id so its listener callback can continue the
        // activation.
        if (pass.confirmation.isRequired()) {
            ActivationConfirmDialog.show(this, pass.id);
        } else {
            startActivation(this);
        }
    }

    /**
     * Retries go straight to startActivation, which still blocks duplicates and re-checks
     * connectivity.
     */
    @Override
    public void onRetryClicked() {
        startActivation(this);
    }

    @Override
    protected Map<Analytics.TrackingKey, String> getAnalyticsParams() {
        Map<Analytics.TrackingKey, String> params = super.getAnalyticsParams();
        // Adds the pass's own analytics fields to the base set; the same map is later sent with
        // activation results.
        PassAnalytics.addParams(params, pass);
        if (!StringUtils.isEmpty(launchContext))
            params.put(Analytics.TrackingKey.LAUNCH_CONTEXT, launchContext);
        return params;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate must run before setContentView and setSupportActionBar below.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        passManager = PassManager.get(this);

        // Read before findPassById because the lookup order depends on the launch context.
        launchContext = getExtra(EXTRA_LAUNCH_CONTEXT, intent);
        String passId = getExtra(EXTRA_PASS_ID, intent);
        if (passId != null) {
            pass = findPassById(passId);
        }
        // Without a pass nothing can be shown, so a missing extra or an unknown id ends the
        // activity before any view or listener is set up.
        if (pass == null) {
            finish();
            return;
        }

        noUsageText = getString(R.string.v2_app_pass_active_data_usage_zero);
        usageMoreText = getString(R.string.v2_app_pass_active_data_usage_more);

        // Splits the usage string around its size placeholder so the byte count can be inserted as
        // styled text; for "Used %1$s today" this gives ("Used ", " today").
        int size_pos = usageMoreText.indexOf("%1$s");
        if (size_pos >= 0) {
            usageTextParts = Pair.create(usageMoreText.substring(0, size_pos), usageMoreText.substring(size_pos + "%1$s".length()));
        }

        // The filter is created here; its package data is filled by update() on SHOW and on app
        // list changes.
        passStatus = new PassStates.PassListFilter(pass);

        appManagerCallback = new AppListObserver(this) {
            @Override
            public void onApplicationsChanged(AppManager appManager) {
                // Installing or removing an app can change the open/install buttons and the usage
                // uids, so the filter is refreshed before refreshAll.
                passStatus.update(appManager.getInstalledApps());
                refreshAll();
            }
        };

        // All findViewById calls below depend on this layout being set.
        setContentView(R.layout.v2_activity_app_pass_details);

        primaryColor = getResources().getColor(R.color.v2_material_green_primary);
        primaryColorDark = getResources().getColor(R.color.v2_material_green_primary_dark);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Status bar colours follow the green toolbar theme.
        ActivityTransitions.setStatusBarColors(this, primaryColor, primaryColorDark);

        titleView = (TextView) findViewById(R.id.v2_app_pass_details_title);
        subtitleView = (TextView) findViewById(R.id.v2_app_pass_details_subtitle);
        iconView = (ImageView) findViewById(R.id.v2_app_pass_details_icon);
        activateButton = (TextView) findViewById(R.id.v2_app_pass_details_activate_button);
        postActivationButtons = (LinearLayout) findViewById(R.id.v2_app_pass_details_post_activation_buttons);
        shareAppButton = (TextView) findViewById(R.id.v2_app_pass_details_share_app_button);
        openAppButton = (TextView) findViewById(R.id.v2_app_pass_details_open_app_button);
        installAppButton = (TextView) findViewById(R.id.v2_app_pass_details_install_app_button);
        countDownView = (PassCountDownView) findViewById(R.id.v2_app_pass_details_count_down);
        descriptionLayout = (ExpandableWebLayout) findViewById(R.id.v2_app_pass_description);
        termsLayout = (ExpandableWebLayout) findViewById(R.id.v2_app_pass_terms);

        othersHeader = findViewById(R.id.v2_app_pass_details_others_header);
        othersList = (FixedElemCountListView) findViewById(R.id.v2_app_pass_details_others);
        // Keeps the embedded list from taking focus inside the scrolling page.
        othersList.setFocusable(false);

        // Only layout size changes are animated on API 16 and above, so expanding description or
        // terms animates without fading views in or out.
        if (Build.VERSION.SDK_INT >= 16) {
            LinearLayout rootContainer = (LinearLayout) findViewById(R.id.v2_layout_root);
            LayoutTransition lt = new LayoutTransition();
            lt.disableTransitionType(LayoutTransition.APPEARING);
            lt.disableTransitionType(LayoutTransition.DISAPPEARING);
            lt.enableTransitionType(LayoutTransition.CHANGING);

            // The expandable web layouts listen to the transition so they can react when the
            // root's layout changes.
            lt.addTransitionListener(descriptionLayout);
            lt.addTransitionListener(termsLayout);
            rootContainer.setLayoutTransition(lt);
        }

        titleView.setText(pass.name);

        // An unavailable pass gets the greyed variant of its icon.
        PassStates.PassState state = PassStates.getState(passManager, pass);
        boolean isObsolete = (state != null && state.isUnavailable());
        // The first request passes false, then true after loadIcon; when still missing, the second
        // call's result is shown while the loaded icon arrives through passStatusListener.
        Drawable icon = pass.getIcon(this, PassIconFactory.IconSize.SMALL, PassIconFactory.IconState.VALID, false, isObsolete);
        if (icon == null) {
            // Subscribes before loading so an update delivered during loadIcon is not missed.
            passStatusListener.setSubscribed(true);
            pass.loadIcon(this);
            icon = pass.getIcon(this, PassIconFactory.IconSize.SMALL, PassIconFactory.IconState.VALID, true, isObsolete);
        }
        iconView.setImageDrawable(icon);

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // State is re-read on every tap because it may have changed since the buttons were
                // last drawn; a null state ignores the tap.
                PassStates.PassState state = PassStates.getState(passManager, pass);
                if (state == null)
                    return;

                Context context = view.getContext();

                // Activatable passes run a sequence of checks in order: in progress, VPN
                // disconnected, blocked, offline, then confirmation or start.
                if (state.isActivatable()) {
                    // Same duplicate check as startActivation; for an app-install pass still
                    // waiting for the install, the tap repeats the install prompt instead of a
                    // toast.
                    if (activationCallback != null || activationTimer != null || PassActivation.isInProgress(pass.id)) {
                        // There's activation already in progress...
                        if (pass.activator.type.isAppInstall() && PassActivation.getState(pass.id) == PassActivation.State.WAITING_FOR_APP_INSTALL) {
                            // .. if we need app install let's reinforce that again
                            ((AppInstallActivator) pass.activator).promptInstall(context, pass);
                        } else {
                            Toast.makeText(context, R.string.v2_app_pass_activation_in_progress, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }

                    // While the VPN is disconnected the pass cannot be activated, so the user is
                    // pointed to the FAB.
                    if (VpnState.get(context).isDisconnected()) {
                        // The toast is offset upward by the FAB area height so it does not cover
                        // the button.
                        if (toast == null) {
                            String msg = context.getString(R.string.v2_connect_to_get_pass, pass.name);
                            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.BOTTOM, toast.getXOffset(), getResources().getDimensionPixelSize(R.dimen.v2_fab_area_size));
                        }

                        toast.show();

                        // When the FAB is already known to be shown it bounces for attention;
                        // otherwise updateFab creates or shows it.
                        if (connected) {
                            fab.bounce();
                        } else {
                            updateFab();
                        }
                        return;
                    }

                    // A global activation block takes precedence over connectivity and
                    // confirmation.
                    if (ActivationBlocker.get(AppPassDetailActivity.this).isBlocked()) {
                        ActivationBlockedDialog.show(AppPassDetailActivity.this);
                        return;
                    }

                    if (!ConnectivityMonitor.get(context).isConnected()) {
                        NoConnectionDialog.show(AppPassDetailActivity.this);
                        return;
                    }

                    // A pass that needs confirmation continues via onConnectRequired or the
                    // confirm dialog's listener, not directly.
                    if (pass.confirmation.isRequired()) {
                        ActivationConfirmDialog.show(AppPassDetailActivity.this, pass.id);

                    } else
                        startActivation(view.getContext());

                } else {
                    // Non-activatable taps only explain why: conflicting active pass, pending
                    // pass, or unavailability.
                    if (state.isBlockedByActivePass()) {
                        // Reports only the first activated pass that conflicts with this one.
                        for (AppPass activatedPass : passManager.getActivatedPasses().getPasses()) {
                            if (activatedPass.conflictsWith(pass)) {
                                String message = context.getString(R.string.v2_app_pass_another_pass_active,
                                        pass.name, activatedPass.name);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();

                                break;
                            }
                        }

                    } else if (state.isBlockedByPendingPass()) {
                        // No toast is shown if no pending active pass is found.
                        AppPass activePass = PassActivation.getActivePass(pass);
                        if (activePass != null) {
                            String message = context.getString(R.string.v2_app_pass_another_pass_active,
                                    pass.name, activePass.name);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }

                    } else if (state.isUnavailable()) {
                        String message;
                        // A server-provided message replaces the generic unavailable text whenever
                        // it is non-empty.
                        if (StringUtils.isEmpty(pass.unavailableInfo.message)) {
                            message = context.getString(R.string.v2_app_pass_unavailable, pass.name);
                        } else {
                            message = pass.unavailableInfo.message;
                        }

                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Tracked separately from the action bar share so the two entry points can be told apart.
        shareAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.track(AppPassDetailActivity.this, Analytics.AnalyticsEvent.APP_PASS_SHARE_CLICKED);
                sharePass();
            }
        });

        // Offers only the pass's packages that are installed now.
        openAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppListDialog.show(AppPassDetailActivity.this, new ArrayList<String>(passStatus.getInstalledPackages()));
            }
        });

        installAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When several packages are missing, the store page opens for whichever one the
                // set iterates first.
                Set<String> withApps = passStatus.getMissingPackages();
                if (!withApps.isEmpty()) {
                    String targetPackage = withApps.iterator().next();
                    IntentUtils.openStorePage(view.getContext(), targetPackage);
                }
            }
        });

        // Builds the description body: an optional bold unavailable title followed by the pass
        // description.
        StringBuilder sb = new StringBuilder();

        // Uses the pass's own availability flag here, while the buttons use the computed
        // PassState.
        if (pass.availability.isUnavailable()) {
            String marketingMessage;

            if (StringUtils.isEmpty(pass.unavailableInfo.message)) {
                marketingMessage = getString(R.string.v2_app_pass_unavailable, pass.name);
            } else {
                marketingMessage = pass.unavailableInfo.message;
            }
            sb.append(String.format(sectionTitleFormat, marketingMessage));
        }

        sb.append(pass.description);

        // The section is hidden only when both the title and the description are empty.
        if (sb.length() > 0)
            descriptionLayout.setHtml(String.format(htmlWrapperFormat, sb));
        else
            findViewById(R.id.v2_app_pass_details_description_section).setVisibility(View.GONE);

        // Terms are shown only when the pass has any, wrapped in the same HTML shell as the
        // description.
        findViewById(R.id.v2_app_pass_details_terms_and_condition_section).setVisibility(pass.terms == null ? View.GONE : View.VISIBLE);
        if (pass.terms != null)
            termsLayout.setHtml(String.format(htmlWrapperFormat, pass.terms));

        // The adapter is created once here; later refreshes swap its passes through setPasses.
        List<AppPass> others = getOtherPasses();
        othersList.setAdapter(new OtherPassesAdapter(LayoutInflater.from(this), others, othersAdapterListener));
        setOthersVisible(!others.isEmpty());
    }

    /**
     * Adds the share action to the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.v2_menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes this screen and brings the main screen forward, clearing
        // activities above it.
        if (item != null && item.getItemId() == android.R.id.home) {
            navigatingHome = true;

            finish();

            Intent upIntent = ReportIntents.createMainIntent(this, false);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
        } else if (item != null && item.getItemId() == R.id.v2_menu_share) {
            // Action bar share follows the same pass-or-app logic as the share button.
            Analytics.track(AppPassDetailActivity.this, Analytics.AnalyticsEvent.APP_PASS_ACTIONBAR_SHARE_CLICKED);
            sharePass();

        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Shares the pass itself only when it is still in the available collection and marked
     * shareable; otherwise the app is shared.
     */
    private void sharePass() {
        // Looks up the current available copy by id, not the possibly activated copy held in the
        // pass field.
        AppPass activePass = passManager.getAvailablePasses().getPassMap().get(pass.id);
        if (activePass != null && activePass.availability.isShareable()) {
            IntentUtils.sharePass(this, pass);
        } else {
            IntentUtils.shareApp(this);
        }
    }

    /**
     * Starts activation at most once at a time, shows the progress fragment and enforces a minimum
     * progress time before success is shown.
     */
    private void startActivation(Context context) {
        // Any of the three markers means an activation is running, so a second one is not started.
        if (activationCallback != null || activationTimer != null || PassActivation.isInProgress(pass.id)) {
            // There's activation already in progress...
            if (pass.activator.type.isAppInstall() && PassActivation.getState(pass.id) == PassActivation.State.WAITING_FOR_APP_INSTALL) {
                // .. if we need app install let's reinforce that again
                ((AppInstallActivator) pass.activator).promptInstall(context, pass);
            } else {
                Toast.makeText(context, R.string.v2_app_pass_activation_in_progress, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Called with the activation result; it decides whether success can be shown now or must
        // wait for activationTimer.
        PassActivation.Callback callback = new PassActivation.Callback() {
            @Override
            public void onActivationFinished(AppPass pass, PassActivation.Result result) {
                // Success is shown immediately only if no progress fragment is present or the 1500
                // ms timer has already fired; otherwise the timer's runTask shows it.
                if (result.getStatus().isSuccess()) {
                    // For example, a result at 400 ms leaves the timer pending, so success waits
                    // until 1500 ms; a result at 2000 ms finds the timer cleared and shows success
                    // at once.
                    if (getActivationFragment() == null || activationTimer == null)
                        onActivationSuccess();
                } else {
                    onActivationError();
                }
                // Results are reported with the screen's full analytics params, including the
                // launch context.
                Map<Analytics.TrackingKey, String> params = getAnalyticsParams();
                PassAnalytics.reportActivation(AppPassDetailActivity.this, result, params);
                // Clearing the callback tells the pending timer that the result has arrived.
                activationCallback = null;
            }

        };

        // Connectivity is checked again because this path is also reached from dialogs and retry.
        if (!ConnectivityMonitor.get(context).isConnected()) {
            NoConnectionDialog.show(this);
        } else {
            // activate() returning false means the activation could not start, which is handled as
            // an error.
            if (pass.activator.activate(pass, callback)) {
                activationCallback = callback;
                // The progress fragment and the minimum-time timer are only created when no
                // fragment is showing; while not resumed getActivationFragment returns null.
                if (getActivationFragment() == null) {
                    new PassActivationProgressSuccessFragment(pass).show(getSupportFragmentManager(), "PassActivationProgressSuccessFragment");
                    if (activationTimer == null) {
                        activationTimer = new DelayedTask() {
                            @Override
                            protected void runTask() {
                                activationTimer = null;
                                // Shows success only if the result has already arrived; otherwise
                                // the callback will do it.
                                if (activationCallback == null)
                                    onActivationSuccess();
                            }
                        };
                        activationTimer.schedule(1500L);
                    }
                }
            } else {
                onActivationError();
            }
        }
    }

    private PassActivationProgressSuccessFragment getActivationFragment() {
        // Returns null when not resumed or finishing, so callers fall back to separate activities.
        if (!resumed || isFinishing()) {
            return null;
        }
        // Make sure a fragment that is still being added can be found
        while (getSupportFragmentManager().executePendingTransactions()) {
        }
        // The tag must match the one used in show() in startActivation and onActivationSuccess.
        return (PassActivationProgressSuccessFragment) getSupportFragmentManager().findFragmentByTag("PassActivationProgressSuccessFragment");
    }

    /**
     * Dismisses the progress/success fragment and stops the auto-dismiss timer.
     */
    private void cancelActivationProgress() {
        // The fragment is touched only while resumed; the timer is cancelled in every case.
        if (resumed) {
            // Pending transactions are drained so a just-shown fragment is found and dismissed.
            while (getSupportFragmentManager().executePendingTransactions()) {
            }
            PassActivationProgressSuccessFragment fragment = (PassActivationProgressSuccessFragment) getSupportFragmentManager().findFragmentByTag("PassActivationProgressSuccessFragment");
            if (fragment != null)
                fragment.dismiss();
        }
        autoDismissTimer.cancel();
    }

    /**
     * Cancels and clears the minimum-progress timer so it cannot later report success.
     */
    private void cancelPendingTimer() {
        if (activationTimer != null) {
            activationTimer.cancel();
            activationTimer = null;
        }
    }

    /**
     * Shows success in a fragment when one is present or can be added, otherwise in a separate
     * activity.
     */
    private void onActivationSuccess() {
        // The timer is no longer needed once success is shown, and cancelling it prevents a second
        // success call.
        cancelPendingTimer();

        PassActivationProgressSuccessFragment fragment = null;

        // In standalone mode the progress is dismissed and the screen closes, so the separate
        // success activity below is started from it.
        if (isStandalone()) {
            cancelActivationProgress();
            finish();
        } else {
            fragment = getActivationFragment();
            // A fragment is added here only while resumed and not finishing, such as when the
            // progress fragment was already dismissed.
            if (fragment == null && resumed && !isFinishing()) {
                fragment = new PassActivationProgressSuccessFragment(pass);
                fragment.show(getSupportFragmentManager(), "PassActivationProgressSuccessFragment");
            }
        }

        if (fragment != null) {
            fragment.showSuccess();

            // 1500 ms base plus 2500 ms when a success action exists: 4000 ms with an action, 1500
            // ms without.
            long successDelayMs = (PassActivationProgressSuccessFragment.getSuccessAction(this, pass) != null ? 2500L : 0L) + 1500L;
            // With a 1500 ms base the delay is above zero, so the auto-dismiss is scheduled.
            if (successDelayMs > 0L) {
                autoDismissTimer.schedule(successDelayMs);
            }
        } else {
            // Without a fragment, app-install passes get their own success screen with the pass
            // duration in the message.
            if (pass.activator.type.isAppInstall()) {
                String msg = String.format(
                        getString(R.string.v2_label_install_app_pass_activation_success),
                        DurationFormatter.of(pass.duration).format(this));
                AppInstallSuccessActivity.start(this, pass.id, msg);

            } else {
                // Other passes use the generic success activity with a 4000 ms display time.
                PassActivationSuccessActivity.start(this, pass.id, 4000L, isStandalone());
            }
        }
    }

    /**
     * Clears all progress state first so no pending timer can later show success.
     */
    private void onActivationError() {
        cancelActivationProgress();
        cancelPendingTimer();

        // Shows the error as a fragment while resumed and as a separate activity otherwise.
        if (resumed && !isFinishing()) {
            new PassActivationErrorFragment(pass.name).show(getSupportFragmentManager(), null);
        } else {
            PassActivationErrorActivity.start(this, pass.name);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before SHOW so fragment lookups triggered by refreshes see the activity as resumed.
        resumed = true;
        onLifecycleEvent(VisibilityListener.Action.SHOW);
        // The VPN listener is added before updateFab so the FAB reflects the current state
        // immediately.
        VpnState.get(this).addListener(connectivityListener);
        updateFab();

        // Shows a blocking dialog if the passes feature is blocked.
        BlockingDialogs.showIfBlocked(this, BlockingDialogs.Feature.PASSES);
    }

    /**
     * Undoes onResume in reverse order; an open progress fragment is dismissed when the screen is
     * hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Drops the toast so it does not remain after leaving the screen.
        cancelToast();
        cancelActivationProgress();

        VpnState.get(this).removeListener(connectivityListener);
        onLifecycleEvent(VisibilityListener.Action.HIDE);
        // Cleared last so the HIDE handling still runs with the resumed flag set.
        resumed = false;
    }

    /**
     * REMOVE unsubscribes the icon listener before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        onLifecycleEvent(VisibilityListener.Action.REMOVE);
        super.onDestroy();
    }

    /**
     * The close animation is skipped only when shouldKeepSession returns true.
     */
    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(), so it applies to every finish including up navigation.
        if (!shouldKeepSession())
            ActivityTransitions.animateClose(this);
    }

    /**
     * Returns null when the intent or its extras are missing, which leads onCreate to finish.
     */
    private String getExtra(String name, Intent intent) {
        return (intent == null || intent.getExtras() == null) ?
                null : intent.getExtras().getString(name);
    }

    /**
     * Resolves a pass id by searching sources in a fixed order, preferring the activated copy when
     * opened from My Passes.
     */
    private AppPass findPassById(String passId) {
        AppPass result;

        // From My Passes the activated copy is used only while it has not expired; otherwise the
        // normal lookup continues.
        if (StringUtils.equals(launchContext, Analytics.LaunchContext.CONTEXT_FROM_MY_PASSES.name())) {
            result = passManager.getActivatedPasses().getPassMap().get(passId);
            if (result != null && result.getExpiry().isActive()) {
                return result;
            }
        }

        //trying to find pass in available packages
        result = passManager.getAvailablePasses().getPassMap().get(passId);
        // Order is available, then activated, then a linear scan of all passes; null if none
        // matches.
        if (result == null) {
            //trying to find pass in activated packages
            result = passManager.getActivatedPasses().getPassMap().get(passId);
            if (result == null) {
                //trying to find pass in all packages
                List<AppPass> allPasses = passManager.getAllPasses();
                for (AppPass pass : allPasses) {
                    if (pass.id.equals(passId)) {
                        result = pass;
                        break;
                    }
                }
            }
        }
        // May still be null, which makes onCreate finish.
        return result;
    }

    /**
     * Sets button, countdown and subtitle visibility for the current pass state: no state, active,
     * or not active.
     */
    private void updateButtonVisibility() {
        // A null state hides all action controls and the subtitle.
        PassStates.PassState state = PassStates.getState(passManager, pass);
        if (state == null) {
            countDownView.setVisibility(View.GONE);
            activateButton.setVisibility(View.GONE);
            postActivationButtons.setVisibility(View.GONE);
            openAppButton.setVisibility(View.GONE);
            installAppButton.setVisibility(View.GONE);

        } else if (state.isActive()) {
            // An active pass shows the countdown and post-activation buttons; open is preferred
            // over install when both apply.
            countDownView.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            postActivationButtons.setVisibility(View.VISIBLE);

            // At least one installed package shows "open"; none installed but some missing shows
            // "install".
            if (!passStatus.getInstalledPackages().isEmpty()) {
                openAppButton.setVisibility(View.VISIBLE);
                installAppButton.setVisibility(View.GONE);
            } else if (!passStatus.getMissingPackages().isEmpty()) {
                openAppButton.setVisibility(View.GONE);
                installAppButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE instead of GONE keeps the row layout when there is nothing to open or
                // install.
                openAppButton.setVisibility(View.INVISIBLE);
                installAppButton.setVisibility(View.GONE);
            }

        } else {
            // Inactive passes show only the activate button, labelled with either the price or an
            // unavailable label.
            countDownView.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
            postActivationButtons.setVisibility(View.GONE);
            openAppButton.setVisibility(View.GONE);
            installAppButton.setVisibility(View.GONE);

            if (state.isUnavailable()) {
                CharSequence activateButtonNA;
                // A server-provided button label overrides the default unavailable label when
                // non-empty.
                if (StringUtils.isEmpty(pass.unavailableInfo.buttonLabel)) {
                    activateButtonNA = getText(R.string.v2_app_pass_unavailable_activation_button);
                } else {
                    activateButtonNA = pass.unavailableInfo.buttonLabel;
                }
                activateButton.setText(activateButtonNA);

            } else {
                // PassManager supplies the price label for the activate button.
                CharSequence priceText = passManager.getPriceText(pass);
                activateButton.setText(priceText);
            }

            // Disabled or unavailable passes get a flat grey background; others get the green
            // button.
            activateButton.setBackgroundResource(state.isDisabled() || state.isUnavailable() ?
                    R.color.v2_light_grey : R.drawable.v2_button_green_rectangle);
        }

        // Subtitle logic also opens or closes the usage query, so it runs on every refresh.
        updateSubtitle(state);

        // Countdown runs only while visible; it is set up from the activated copy, whose expiry
        // governs the timer.
        if (ActivityTransitions.isVisible(countDownView)) {
            // If no activated copy is found, the countdown view stays visible without being set up
            // here.
            AppPass activatedPass = passManager.getActivatedPasses().getPassMap().get(pass.id);
            if (activatedPass != null) {
                countDownView.setupCountDown(activatedPass);
            }
        } else {
            countDownView.stopCountDown();
        }
    }

    /**
     * Active passes show live data usage in the subtitle; others show duration and data limit.
     */
    private void updateSubtitle(PassStates.PassState state) {
        // Closing the usage query here stops updates for passes without a state.
        if (state == null) {
            updateUsageQuery(false);
            subtitleView.setVisibility(View.GONE);

        } else if (state.isActive()) {
            updateUsageQuery(true);
            // The subtitle appears only if a usage query could be opened.
            subtitleView.setVisibility(usageSubscription != null ? View.VISIBLE : View.GONE);

        } else {
            // Inactive passes need no usage tracking.
            updateUsageQuery(false);

            SpannableStringBuilder descriptionText = new SpannableStringBuilder();
            // A duration of zero or less means the pass does not expire, and that text is shown
            // instead.
            if (pass.duration > 0L) {
                descriptionText.append(TimeSpanFormatter.format(this, pass.duration, false, false));
            } else {
                descriptionText.append(getString(R.string.v2_app_pass_not_expirable_time));
            }

            // A positive data limit is appended after a comma, for example "7 days, 500 MB".
            if (pass.dataLimit > 0L) {
                // The separator is added only when something is already in the text.
                if (descriptionText.length() > 0)
                    descriptionText.append(", ");

                ChartFormatter.append(descriptionText, ChartFormatter.format(pass.dataLimit), ChartFormatter.unitStyle());
            }
            // Hidden when the built text ends up empty.
            subtitleView.setVisibility(descriptionText.length() > 0 ? View.VISIBLE : View.GONE);
            subtitleView.setText(descriptionText);
        }
    }

    /**
     * Closes any open query first, so at most one usage query exists; with subscribe true it may
     * open a new one.
     */
    private void updateUsageQuery(boolean subscribe) {
        if (usageSubscription != null) {
            usageSubscription.close();
            usageSubscription = null;
        }

        if (subscribe) {
            // Usage is measured for the activated copy's usage period.
            AppPass activatedPass = passManager.getActivatedPasses().getPassMap().get(pass.id);
            if (activatedPass != null) {
                Set<Integer> statsUids = passStatus.getUids();
                TimeSpan statsProbe = activatedPass.getUsagePeriod();
                // Needs both the app uids and a usage period; otherwise no query is opened and the
                // subtitle stays hidden.
                if (!statsUids.isEmpty() && statsProbe != null) {
                    // Counts only mobile-network traffic for the pass's app uids within the usage
                    // period.
                    usageSubscription = WebStats.get(this).createQuery(statsProbe,
                            UsageStats.StatsRange.of(statsUids, DataMode.Mobile.getNetworkMask()), usageListener);

                    // The query is activated before reading so updateUsageText can show the
                    // current total at once.
                    usageSubscription.setActive(true);
                    updateUsageText();
                }
            }
        }
    }

    /**
     * Chooses between the zero-usage text, the formatted byte count, and the raw string when it
     * has no placeholder.
     */
    private void updateUsageText() {
        if (usageSubscription != null) {
            UsageStats.Totals stats = usageSubscription.getResult();
            // Zero bytes shows the zero-usage text instead of "0 B".
            if (stats.getTotalBytes() > 0) {
                // The formatted size is placed between the prefix and suffix split in onCreate,
                // keeping ChartFormatter's unit styling.
                if (usageTextParts != null) {
                    SpannableStringBuilder usageText = new SpannableStringBuilder();
                    usageText.append(usageTextParts.first);
                    ChartFormatter.append(usageText, ChartFormatter.format(stats.getTotalBytes()), ChartFormatter.unitStyle());
                    usageText.append(usageTextParts.second);
                    subtitleView.setText(usageText, TextView.BufferType.SPANNABLE);

                } else {
                    subtitleView.setText(usageMoreText);
                }

            } else {
                subtitleView.setText(noUsageText);
            }
        }
    }

    /**
     * Common entry for listener callbacks; buttons and subtitle first, then recommendations.
     */
    private void refreshAll() {
        updateButtonVisibility();
        refreshOthersList();
    }

    /**
     * Updates the existing adapter in place; the header and list hide when no recommendation
     * remains.
     */
    private void refreshOthersList() {
        OtherPassesAdapter othersAdapter = getOthersAdapter();
        if (othersAdapter != null) {
            List<AppPass> others = getOtherPasses();
            othersAdapter.setPasses(others);
            setOthersVisible(!others.isEmpty());
        }
    }

    /**
     * Shows the connect FAB while the VPN is disconnected and hides it otherwise, doing work only
     * when the cached state changes.
     */
    private void updateFab() {
        // When shouldKeepSession returns true the FAB is never touched.
        if (!shouldKeepSession()) {
            // The local is true when the VPN is disconnected; it is compared with the cached field
            // so show and hide run only on transitions.
            boolean vpnActive = VpnState.get(this).isDisconnected();
            // For example, starting with the field false, a disconnected VPN flips it to true,
            // creates the FAB and shows it; a later connect flips it back and hides the FAB.
            if (connected != vpnActive) {
                connected = vpnActive;

                // The FAB and its cloud action are created only once, on the first transition.
                if (fab == null) {
                    fab = (FloatingActionButton) findViewById(R.id.v2_fab);
                    // Tapping the FAB dismisses the hint toast and asks VpnState to connect, with
                    // this activity as both context and host.
                    FloatingActionButton.FabAction action = new FloatingActionButton.FabAction(R.drawable.v2_fab_cloud, primaryColor, primaryColorDark, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelToast();
                            VpnState vpnState = VpnState.get(AppPassDetailActivity.this);
                            vpnState.connect(AppPassDetailActivity.this, AppPassDetailActivity.this, null);
                        }
                    });
                    fab.setContent(action, false);
                }

                if (vpnActive) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }
        }
    }

    /**
     * Nulling the toast makes the next disconnected tap build a fresh one.
     */
    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Asks for three recommendations, drops at most one matching or conflicting pass, and keeps at
     * most two.
     */
    private List<AppPass> getOtherPasses() {
        // Passes this pass as context for the recommendations, requesting three so one can be
        // dropped and two still remain.
        List<AppPass> others = PassRecommendations.recommend(passManager, Arrays.asList(pass), 3);
        for (int i = 0; i < others.size(); i++) {
            AppPass otherPass = others.get(i);
            // Only the first same-id or conflicting entry is removed, because the loop breaks
            // after one removal.
            if (pass.id.equals(otherPass.id) || pass.conflictsWith(otherPass)) {
                others.remove(i);
                break;
            }
        }
        // With three results and none removed, the first two are kept; with two or fewer the list
        // is returned as is.
        return others.size() > 2 ? others.subList(0, 2) : others;
    }

    /**
     * Header and list always share the same visibility.
     */
    private void setOthersVisible(boolean visible) {
        othersHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        othersList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts the details for the selected pass on top of this one with the open animation.
     */
    private void onOtherPassSelected(AppPass pass) {
        launchForPass(pass.id);
        ActivityTransitions.animateOpen(this);
    }

    /**
     * Each registration is kept until HIDE, when unregisterListeners calls release() on it and
     * removes the listeners themselves.
     */
    private void registerListeners() {
        // Both pass collections share one listener; state changes, time ticks and server time are
        // also watched.
        listenerCallbacks.add(passManager.getActivatedPasses().addListener(passListener));
        listenerCallbacks.add(passManager.getAvailablePasses().addListener(passListener));
        listenerCallbacks.add(passManager.addStateListener(passStateListener));
        listenerCallbacks.add(passManager.addTimeListener(passTimeListener));
        listenerCallbacks.add(passManager.getServerTimeManager().addListener(serverTimeListener));
    }

    /**
     * Releases the stored registrations and also removes each listener directly from its source.
     */
    private void unregisterListeners() {
        releaseListenerCallbacks();
        listenerCallbacks.clear();

        passManager.getActivatedPasses().removeListener(passListener);
        passManager.getAvailablePasses().removeListener(passListener);
        passManager.removeStateListener(passStateListener);
        passManager.removeTimeListener(passTimeListener);
        passManager.getServerTimeManager().removeListener(serverTimeListener);
    }

    /**
     * Only releases; the list itself is cleared by unregisterListeners.
     */
    private void releaseListenerCallbacks() {
        for (ListenerRegistration callback : listenerCallbacks) {
            callback.release();
        }
    }

    /**
     * Drives listener lifetime from visibility: SHOW subscribes and refreshes, HIDE unsubscribes
     * and stops timers, REMOVE drops the icon listener.
     */
    private void onLifecycleEvent(VisibilityListener.Action lifecycleEvent) {
        switch (lifecycleEvent) {
            // Package data is refreshed before registering and refreshing, so the first refresh
            // sees current apps.
            case SHOW:
                appManagerCallback.start();
                passStatus.update(AppManager.getInstance(this).getApplications());
                registerListeners();
                refreshAll();
                break;
            // Stops everything SHOW or refreshAll started: listeners, countdown, usage query and
            // the app observer.
            case HIDE:
                unregisterListeners();
                countDownView.stopCountDown();
                updateUsageQuery(false);
                appManagerCallback.stop();
                break;
            // Only the icon subscription outlives HIDE, so it is released here.
            case REMOVE:
                passStatusListener.setSubscribed(false);
                break;
        }

        // The recommendations adapter receives the same event after the activity's own handling.
        OtherPassesAdapter othersAdapter = getOthersAdapter();
        if (othersAdapter != null) {
            othersAdapter.onLifecycleEvent(lifecycleEvent);
        }
    }

    /**
     * Returns null before the list exists or has an adapter.
     */
    private OtherPassesAdapter getOthersAdapter() {
        if (othersList == null) {
            return null;
        }

        ListAdapter listAdapter = othersList.getAdapter();
        if (listAdapter == null) {
            return null;
        }

        // The list may hold the adapter inside a wrapper, so the wrapped adapter is unwrapped and
        // cast.
        return listAdapter instanceof OtherPassesAdapter ? (OtherPassesAdapter) listAdapter :
                (OtherPassesAdapter) (((WrapperListAdapter) listAdapter).getWrappedAdapter());
    }

    /**
     * Finishes through super.finish(), skipping this class's close animation, then opens the home
     * screen.
     */
    @Override
    public void navigateHome() {
        super.finish();
        startActivity(ReportIntents.createHomeIntent(this));
    }
}
