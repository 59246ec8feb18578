/*
 * Starts the plans screen and passes it one pending request. The static start methods put a
 * Request name, or a plan type, into the intent. The hosted fragment queries it through the
 * is...Requested methods and removes it through the clear... methods, so a request acts once even
 * if the activity's intent is read again. The activity forwards plan picks from the SKU dialog to
 * the fragment in fragment_container and pairs each start and finish with the helper's
 * transitions.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.opera.max.global.R;

import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.ui.ActivityUtils;
import app.ui.listeners.BaseActivity;

/**
 * The plans screen: its layout holds PremiumFragment. The start methods say, through the intent,
 * what the fragment should do first (sign in, show the plans, offer a product, ...); the fragment
 * reads that once and clears it. A plan picked in the SKU dialog, which calls back its activity,
 * goes on to the fragment.
 */
public class PremiumActivity extends BaseActivity implements PlanUtils.PlanSelectListener {
    /** Text of the ribbon on cards that advertise the premium plan. */
    public static final int ribbonText = R.string.premium_ribbon_text;
    /** Name of the premium plan. */
    public static final int planNameRes = R.string.premium_plan_name;

    /**
     * Holds Request.name(); isRequested compares it against that same string.
     */
    private static final String EXTRA_REQUEST = "PremiumActivity.REQUEST";

    /**
     * At most one request fits in the intent at a time, since each is stored under the same key.
     */
    private enum Request {
        ChangeAccount,
        SignIn,
        VpnSignIn,
        Migration,
        PlanSelection,
        PlanScroll
    }

    public static void start(Context context) {
        launch(context, new Intent(context, PremiumActivity.class));
    }

    /**
     * showPlans scrolls the screen to the plans once it opens.
     */
    public static void start(Context context, boolean showPlans) {
        // Without showPlans the intent carries no request, same as start(context).
        launch(context, createIntent(context, showPlans ? Request.PlanScroll : null));
    }

    public static void startVpnPlans(Context context) {
        launch(context, createIntent(context, Request.PlanSelection));
    }

    public static void startDiscount(Context context) {
        launch(context, createIntent(context, Request.PlanScroll));
    }

    public static void startRestore(Context context) {
        launch(context, createIntent(context, Request.SignIn));
    }

    public static void startSubscriptions(Context context) {
        launch(context, createIntent(context, Request.ChangeAccount));
    }

    public static void startPremiumPlus(Context context) {
        launch(context, createIntent(context, Request.Migration));
    }

    /**
     * Asks for a plan type, not a Request, so the request checks below all return false for this
     * intent.
     */
    public static void startUpgrade(Context context) {
        Intent intent = createIntent(context, null);
        PaymentsManager.PlanType.AndroidSeldeVo.putInIntent(intent);
        launch(context, intent);
    }

    public static void launchDeluxe(Context context) {
        Intent intent = createIntent(context, null);
        PaymentsManager.PlanType.DeluxePlan.putInIntent(intent);
        launch(context, intent);
    }

    private static Intent createIntent(Context context, Request request) {
        Intent intent = new Intent(context, PremiumActivity.class);
        if (request != null) {
            // A null request leaves the key absent, so every is...Requested check returns false.
            intent.putExtra(EXTRA_REQUEST, request.name());
        }
        return intent;
    }

    private static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Called with a non-activity context, the intent gets NEW_TASK first, because a start from
        // outside an activity needs a task.
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    private static boolean isRequested(Activity activity, Request request) {
        // A null activity or intent counts as not requested.
        Intent intent = activity != null ? activity.getIntent() : null;
        return intent != null && request.name().equals(intent.getStringExtra(EXTRA_REQUEST));
    }

    private static void clearRequest(Activity activity, Request request) {
        // The extra is removed only when it holds this exact request, so clearing one kind never
        // drops a different one.
        if (isRequested(activity, request)) {
            activity.getIntent().removeExtra(EXTRA_REQUEST);
        }
    }

    public static boolean isChangeAccountRequested(Activity activity) {
        return isRequested(activity, Request.ChangeAccount);
    }

    public static boolean isSignInRequested(Activity activity) {
        return isRequested(activity, Request.SignIn);
    }

    public static boolean isVpnSignInRequested(Activity activity) {
        return isRequested(activity, Request.VpnSignIn);
    }

    public static boolean isMigrationRequested(Activity activity) {
        return isRequested(activity, Request.Migration);
    }

    public static boolean isPlanSelectionRequested(Activity activity) {
        return isRequested(activity, Request.PlanSelection);
    }

    public static boolean isPlanScrollRequested(Activity activity) {
        return isRequested(activity, Request.PlanScroll);
    }

    public static void clearChangeAccountRequest(Activity activity) {
        clearRequest(activity, Request.ChangeAccount);
    }

    public static void clearSignInRequest(Activity activity) {
        clearRequest(activity, Request.SignIn);
    }

    public static void clearVpnSignInRequest(Activity activity) {
        clearRequest(activity, Request.VpnSignIn);
    }

    public static void clearMigrationRequest(Activity activity) {
        clearRequest(activity, Request.Migration);
    }

    /** Clears a plan selection or a plan scroll request. */
    public static void clearPlanRequest(Activity activity) {
        // Both are cleared because either one may be the pending plan request.
        clearRequest(activity, Request.PlanSelection);
        clearRequest(activity, Request.PlanScroll);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_activity);
        UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.toolbar));
    }

    @Override
    public void onPlanSelected(PlanUtils.PlanItem plan, String sku) {
        // Picks go only to a fragment that implements the listener; otherwise they are dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof PlanUtils.PlanSelectListener) {
            ((PlanUtils.PlanSelectListener) fragment).onPlanSelected(plan, sku);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Pairs with the exit transition used in launch.
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }
}
