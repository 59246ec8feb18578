/*
 * Stand-in for the Play billing client (com.android.billingclient:billing), which no registry
 * here serves. It holds only what the app calls. The store is never reached: it answers unpaid,
 * with no purchases, and only a test's own call (BillingClient.setPurchasesForTest) sets any.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++)
            products.add(ids.optString(i));
        return products;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
    }
}
