/*
 * Opens each small screen the way its caller does: a static start, launch or launchIfNeeded helper
 * records an intent on the host activity or on the application. started() takes that intent from
 * the Robolectric queue, and open() checks the target class and builds the activity through setup.
 * Each test then presses a button, a menu item or back, and checks whether the screen finishes and
 * which settings changed. host is built lazily, so tests that start only from the application
 * never create it.
 */
package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.WiFiAlertsCard2;
import com.opera.max.util.AdTiming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** The small dialog-like screens, each opened with the intent its own starter builds. */
@RunWith(RobolectricTestRunner.class)
public class DashboardDialogsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stays null until host() is first called, and started() uses that to choose which queue to
     * read.
     */
    private Activity host;

    /** The activity that the real callers (MainActivity, AboutActivity, ...) start from. */
    private Activity host() {
        if (host == null) {
            host = Robolectric.buildActivity(Activity.class).setup().get();
        }
        return host;
    }

    private Intent started() {
        // Once host exists, only host's queue is read. An intent started from the application
        // after that is missed here, so such a test reads the application's queue directly.
        Intent intent = host != null ? shadowOf(host).getNextStartedActivity() : shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = started();
        // Checking the component class catches a helper that starts the wrong screen before it is
        // built.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void usageAccessOverlayExplainsAndClosesOnItsButton() {
        UsageAccessOverlayActivity.start(app);
        UsageAccessOverlayActivity activity = open(UsageAccessOverlayActivity.class);
        TextView text = activity.findViewById(R.id.overlayText);
        assertEquals(app.getString(R.string.usageAccessMessage), text.getText().toString());
        activity.findViewById(R.id.overlayButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingsOffPageTurnsSavingsOnOnlyFromItsActivateButton() {
        // While savings are on, the helper starts nothing and returns false. Turning mobile
        // savings off makes it start the page and return true.
        assertFalse(SavingsOffActivity.launchIfNeeded(host()));
        SettingsFacade.setMobileSavings(false);
        assertTrue(SavingsOffActivity.launchIfNeeded(host()));
        SavingsOffActivity later = open(SavingsOffActivity.class);
        // The later button closes the page and leaves savings off, so the helper launches the page
        // again below.
        later.findViewById(R.id.premium_mode_later_button).performClick();
        assertTrue(later.isFinishing());
        assertFalse(SettingsFacade.isMobileSavingsOn());

        assertTrue(SavingsOffActivity.launchIfNeeded(host()));
        SavingsOffActivity activate = open(SavingsOffActivity.class);
        // Only the activate button turns savings on, and after that launchIfNeeded stops starting
        // the page.
        activate.findViewById(R.id.premium_mode_activate_button).performClick();
        assertTrue(activate.isFinishing());
        assertTrue(SettingsFacade.isMobileSavingsOn());
        assertFalse(SavingsOffActivity.launchIfNeeded(host()));
    }

    @Test
    public void forceUpdateOpensTheStoreAndBackKeepsTheScreen() {
        // No update is required, so the helper returns false and the screen is built from an
        // explicit intent instead.
        assertFalse(ForceUpdateActivity.launchIfRequired(host()));
        ForceUpdateActivity activity = Robolectric.buildActivity(ForceUpdateActivity.class,
                new Intent(app, ForceUpdateActivity.class)).setup().get();
        activity.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        // Back does not finish this screen, so the user cannot leave the update prompt that way.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void vpnNotSupportedShowsItsDialogFromAnActivity() {
        VpnNotSupportedActivity.start(host());
        VpnNotSupportedActivity activity = open(VpnNotSupportedActivity.class);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("VpnNotSupportedDialogFragment"));
        // From the application the start is restricted: a notification (here its toast fallback)
        // takes its place.
        VpnNotSupportedActivity.start(app);
        // Nothing is queued on the application, and the message appears as the latest toast
        // instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.vpnNotSupportedMessage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void informationScreensCloseFromHomeOrTheirButton() {
        ThirdPartyActivity.start(app);
        ThirdPartyActivity thirdParty = open(ThirdPartyActivity.class);
        // clickMenuItem with android.R.id.home simulates the action bar's up button.
        shadowOf(thirdParty).clickMenuItem(android.R.id.home);
        assertTrue(thirdParty.isFinishing());

        WifiAlertsActivity.start(app);
        WifiAlertsActivity alerts = open(WifiAlertsActivity.class);
        shadowOf(alerts).clickMenuItem(android.R.id.home);
        assertTrue(alerts.isFinishing());

        // This screen is built from a default intent, without going through a start helper.
        PermissionRationaleActivity rationale = Robolectric.buildActivity(PermissionRationaleActivity.class).setup().get();
        rationale.findViewById(R.id.close_button).performClick();
        assertTrue(rationale.isFinishing());

        NoDisplayActivity.start(app);
        assertTrue(open(NoDisplayActivity.class).isFinishing());
    }

    @Test
    public void systemPermissionUsageRequestOpensTheRationale() {
        Intent request = new Intent("android.intent.action.VIEW_PERMISSION_USAGE").setPackage(app.getPackageName());
        // resolveActivity looks the action up in the manifest, limited to this package. The match
        // must be PermissionRationaleActivity, guarded by the START_VIEW_PERMISSION_USAGE
        // permission.
        ActivityInfo target = app.getPackageManager().resolveActivity(request, 0).activityInfo;
        assertEquals(PermissionRationaleActivity.class.getName(), target.name);
        assertEquals("android.permission.START_VIEW_PERMISSION_USAGE", target.permission);
        PermissionRationaleActivity rationale = Robolectric.buildActivity(PermissionRationaleActivity.class, request).setup().get();
        assertTrue(((TextView) rationale.findViewById(R.id.rationale_text)).getText().length() > 0);
    }

    @Test
    public void wifiNetworksNeedAPlanAndSendTheUnpaidUserOn() {
        // With a null second argument and no plan, the screen finishes during create and starts
        // another activity.
        WifiNetworksActivity.launch(host(), null);
        ActivityController<WifiNetworksActivity> controller =
                Robolectric.buildActivity(WifiNetworksActivity.class, started()).create();
        assertTrue(controller.get().isFinishing());
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Without the notification permission, the user's tap that turns Wi-Fi alerts back on is refused, and they stay off. */
    @Test
    public void wifiAlertsStayOffWhenTurningThemOnIsRefused() {
        WifiAlertsActivity.start(app);
        WifiAlertsActivity alerts = open(WifiAlertsActivity.class);
        ShadowLooper.idleMainLooper();
        View card = find(alerts.getWindow().getDecorView(), WiFiAlertsCard2.class);
        CompoundButton toggle = find(card, CompoundButton.class);
        assertTrue(toggle.isChecked());
        // The first click turns alerts off. The second click's turn-on is refused, so the toggle
        // and the stored setting must both stay off. The one-second idles let any delayed work
        // from each click run.
        card.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(AdTiming.isWifiAlertsEnabled());
        card.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(toggle.isChecked());
        assertFalse(AdTiming.isWifiAlertsEnabled());
    }

    /**
     * Depth-first search of the view tree that checks a view before its children, in child order.
     * It returns the first view of the given type, or null when no view matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
