/*
 * Tests PaymentsManager against the billing client, with purchases set through
 * setPurchasesForTest. Each test starts the manager and idles the main looper, then checks the
 * connection, the purchase state or the plan tier. tearDown stops the manager and clears the
 * purchases, so no test sees another's.
 */
package app.seldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.opera.max.web.PlanManager.PlanTier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PaymentsManagerTest {
    private PaymentsManager pm;

    private PaymentsManager startAndIdle() {
        pm = new PaymentsManager();
        pm.start();
        // Runs the main looper's queued work, so the results of start() are in place before any
        // check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return pm;
    }

    @After
    public void tearDown() {
        if (pm != null) pm.stop();
        BillingClient.setPurchasesForTest(Collections.emptyList());
    }

    @Test
    public void startConnectsToBillingAndLeavesThePlanUnpaid() {
        startAndIdle();
        assertTrue(pm.isConnected());
        // Connected: billing is not reported as failing, the state is not frozen.
        assertFalse(pm.isActive());
        assertTrue(pm.getPurchaseState().isUnfrozen());
        assertFalse(pm.getPurchaseState().getStatus(SubscriptionProduct.PRODUCT_ID_LOW).isActive());
    }

    @Test
    public void purchaseWithoutTheStoreSignatureKeepsThePlanLocked() throws Exception {
        // A purchased entry for the low-tier product whose signature string the store key did not
        // make; the product must still read as not active.
        BillingClient.setPurchasesForTest(Collections.singletonList(new Purchase(
                "{\"productIds\":[\"" + SubscriptionProduct.PRODUCT_ID_LOW + "\"],\"purchaseToken\":\"tok\","
                        + "\"purchaseState\":" + Purchase.PurchaseState.PURCHASED + ",\"purchaseTime\":1}",
                "bm90IGEgc2lnbmF0dXJl")));
        startAndIdle();
        assertTrue(pm.isConnected());
        assertFalse(pm.getPurchaseState().getStatus(SubscriptionProduct.PRODUCT_ID_LOW).isActive());
    }

    @Test
    public void aPremiumTierWithoutAPurchaseIsTakenAwayAtTheNextRefresh() {
        // Sets Premium before start with no purchase at all; the refresh that start triggers is
        // expected to lower the plan to Basic.
        com.opera.max.web.PlanManager.getInstance().setPlan(PlanTier.Premium);
        startAndIdle();
        assertEquals(PlanTier.Basic, com.opera.max.web.PlanManager.getInstance().getCurrentPlan());
    }
}
