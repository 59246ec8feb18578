/*
 * Runs VpnManager under ServerApplication, whose server the tests fill through putDocument and
 * putSubscriptions. One test signs in and checks that the hourly refresh picks up a plan newly
 * added on the server. The other checks that a subscription marked neither cancelled nor on hold
 * comes through as active and auto-renewing.
 */
package app.seldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.opera.max.ServerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The VPN account against the stand-in server: signing in, its plans and its subscription. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ServerApplication.class)
public class VpnManagerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Collects the store items' titles as the plan list would show them; the items come back as
     * Objects and are cast to PlanItem.
     */
    private List<String> storeTitles() {
        List<String> titles = new ArrayList<>();
        for (Object item : PlanUtils.getStoreItems(app)) {
            titles.add(((PlanUtils.PlanItem) item).getTitle(app));
        }
        return titles;
    }

    @Test
    public void signedInTheHourlyRefreshFetchesTheNewPlansOfTheServer() {
        // The test treats a null result from signIn as success, then checks that the session holds
        // the signed-in user.
        assertNull(ServerApplication.signIn("ann", "Ann"));
        assertEquals("Ann", VpnManager.getInstance().getSessionUser().getName());
        // Replaces the plans document with two plans under the key "3": GOLD, and a copy of GOLD
        // with its names changed to silver.
        ServerApplication.server.putDocument("/max_plans", "{\"3\":[" + ServerApplication.GOLD + ","
                + ServerApplication.GOLD.replace("gold", "silver").replace("Gold", "Silver") + "]}");
        // Advancing the main looper by 61 minutes passes the hourly refresh; waitFor then polls
        // until the new title appears.
        ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES);
        assertTrue(ServerApplication.waitFor(() -> storeTitles().contains("Silver VPN")));
    }

    @Test
    public void aSubscriptionNeitherCancelledNorOnHoldIsActiveAndRenews() {
        // The subscription is set before signIn, so it is already on the server when the account
        // is loaded.
        ServerApplication.server.putSubscriptions("ann", "[{\"plan_id\":\"gold\",\"price\":\"4.99 EUR\",\"duration\":\"P1M\","
                + "\"purchase_type\":\"web\",\"cancelled\":\"0\",\"on_hold\":\"0\"}]");
        assertNull(ServerApplication.signIn("ann", "Ann"));
        PaymentsManager.PlanState subscription = VpnManager.getInstance().getSubscriptionPlan();
        assertTrue(subscription.isActive() && subscription.isAutoRenew());
        assertTrue(!VpnManager.getInstance().isSubscriptionOnHold());
    }
}
