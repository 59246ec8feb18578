/*
 * Fetches plan and subscription data from the server with a conditional request keyed by
 * per-channel hashes, then merges the reply into the device's plan list. FetchRequest snapshots
 * the VPN connection, current plans, settings store and language, and seeds the hash set sent as
 * If-None-Match. fetchPlans checks that the default request matches that snapshot, sends it and
 * branches on the status. On a 200 reply, the changed channels read from the Etag header are
 * saved, override the slot counts and decide whether subscriptions are parsed. A 304 reply only
 * reapplies language and settings. PlanParser turns the nested subscription JSON into
 * ParsedSubscription values.
 */
package app.seldevo;

import android.util.JsonReader;

import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import com.opera.max.util.HttpUtils;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.FileCache;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TurboClient;
import com.opera.max.vpn.VpnType;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

abstract class PlanFetcher {

    /**
     * Snapshot of what one fetch is made for. hashes is filled once in the constructor, then read
     * to build the If-None-Match header and to parse the Etag reply.
     */
    static class FetchRequest {
        final VpnType cluster;
        final ConnectionKey connection;
        private final VpnPlans plans;
        private final FileCache settings;
        private final ServerConnection.ChannelHashes hashes = new ServerConnection.ChannelHashes();
        private final String language;

        /**
         * Identifies the connected device: token is the plan id from the VPN state's key, and
         * index is the state's level, which is also sent as the active-subscriptions channel hash.
         */
        static class ConnectionKey {
            final String token;
            final int index;

            private ConnectionKey(VpnStateHolder.State state) {
                this.token = state.planKey.planId;
                this.index = state.level;
            }

            /**
             * Used by withToken, which always passes index 0.
             */
            private ConnectionKey(String token, int index) {
                this.token = token;
                this.index = index;
            }
        }

        private FetchRequest(VpnType cluster, ConnectionKey connection, VpnPlans plans, FileCache settings, String language) {
            this.cluster = cluster;
            this.connection = connection;
            this.plans = plans;
            this.settings = settings;
            this.language = language;
            // Only with a connection are the subscription and active-plan channels announced. The
            // available-plans channel below is added in every case, so without a connection the
            // header carries that channel alone.
            if (connection != null) {
                hashes.put(TurboClient.DCChannelId.ACTIVE_SUBSCRIPTIONS, connection.index);
                hashes.put(TurboClient.DCChannelId.ACTIVE_PLANS, plans.getSlotCount());
            }
            hashes.put(TurboClient.DCChannelId.AVAILABLE_PLANS, plans.getSlotLimit());
        }

        /**
         * Parses the server's Etag value against the hashes that were sent. A missing or empty
         * header, or a parse that finds no changed channel, throws IOException, so a 200 reply
         * without usable channel data fails the whole fetch.
         */
        private ServerConnection.ChannelHashes readChangedChannels(ServerConnection.Response response) throws IOException {
            String headerValue = StringUtils.nullToEmpty(response.getHeader("Etag"));
            if (StringUtils.isEmpty(headerValue))
                throw new IOException("getChangedChannels() : responseHashes == null");

            ServerConnection.ChannelHashes changedChannels = ServerConnection.ChannelHashes.parse(headerValue, hashes);
            if (changedChannels.isEmpty())
                throw new IOException("getChangedChannels() : changedChannels.isEmpty()");

            // Saving happens before fetchPlans reads the body, so the stored hashes are updated
            // even if later body parsing throws.
            saveChannels(changedChannels);
            return changedChannels;
        }

        /**
         * With a VPN state, the cluster and connection come from its plan key and level. Without
         * one, the cluster is derived from a default ConnectionTarget and the request carries no
         * device token.
         */
        static FetchRequest fromConnection(VpnManager vpnManager) {
            VpnType cluster;
            ConnectionKey connection = null;
            VpnStateHolder.State vpnStatus = vpnManager.getVpnStatusStore().getState();
            if (vpnStatus != null) {
                cluster = vpnStatus.planKey.type;
                connection = new ConnectionKey(vpnStatus);
            } else {
                cluster = VpnType.fromTarget(new ServerConnection.ConnectionTarget());
            }
            return new FetchRequest(cluster, connection, vpnManager.getDevicePlan(), vpnManager.getPlanFileStore(), VpnPlans.getDefaultLanguage());
        }

        /**
         * Persists under this request's cluster, passing both the sent hashes and the changed
         * ones; fetchPlans passes null here after a 304.
         */
        private void saveChannels(ServerConnection.ChannelHashes changedChannels) throws IOException {
            ServerConnection.ChannelHashes.save(cluster, hashes, changedChannels);
        }

        /**
         * Checks that the default request targets this snapshot's cluster and carries the same
         * device token it would build (null when there is no connection). Either mismatch throws
         * IOException before anything is sent.
         */
        private void verifyConnection2(ServerConnection.Request spdy) throws IOException {
            if (VpnType.fromTarget(spdy.getEndpoint().target) != cluster)
                throw new IOException("verifyConnection() : spdyCluster != cluster");
            PlanKey spdyDeviceToken = spdy.getDeviceToken();
            PlanKey requestDeviceToken = connection != null ? new PlanKey(cluster, connection.token) : null;
            if (!PlanKey.isSameKey(spdyDeviceToken, requestDeviceToken))
                throw new IOException("verifyConnection() : spdyDeviceToken != requestDeviceToken");
        }

        /**
         * Builds a new PlanKey on each call from the cluster and connection token; returns null
         * when there is no connection.
         */
        PlanKey getDeviceToken() {
            return connection != null ? new PlanKey(cluster, connection.token) : null;
        }

        /**
         * Sends the request for this snapshot's device, so the server answers for that token.
         */
        void authorize(ServerConnection.Request request) {
            request.setDeviceToken(getDeviceToken());
        }

        /**
         * Copy for another device token that keeps the cluster, plans, settings and language;
         * index 0 is seeded as the active-subscriptions hash.
         */
        FetchRequest withToken(String token) {
            return new FetchRequest(cluster, new ConnectionKey(token, 0), plans, settings, language);
        }
    }

    /**
     * Current subscription with its expiry and remaining time in milliseconds, both zero when they
     * can't be derived. plan is the only mutable field and is replaced by updateEnabled.
     */
    static class SubscriptionPlan {
        PaymentsManager.PlanState plan;
        final long expiryTime;
        final long timeLeft;

        private SubscriptionPlan(PaymentsManager.PlanState plan, long expiryTime, long timeLeft) {
            this.plan = plan;
            this.expiryTime = expiryTime;
            this.timeLeft = timeLeft;
        }

        /**
         * Stores and returns whatever plan.withAutoRenew(enabled) gives back, so later reads of
         * plan see the new auto-renew state.
         */
        PaymentsManager.PlanState updateEnabled(boolean enabled) {
            plan = plan.withAutoRenew(enabled);
            return plan;
        }
    }

    /**
     * count is the server's active-subscriptions channel value. subscription is the first reported
     * subscription whose plan id is known, or null.
     */
    static class ActiveSubscriptions {
        final int count;
        final SubscriptionPlan subscription;

        private ActiveSubscriptions(int count, SubscriptionPlan subscription) {
            this.count = count;
            this.subscription = subscription;
        }

        /**
         * Null-tolerant accessor: a null argument or an absent matched subscription both give
         * null.
         */
        static PaymentsManager.PlanState getPlan(ActiveSubscriptions subscriptions) {
            return subscriptions != null && subscriptions.subscription != null ? subscriptions.subscription.plan : null;
        }
    }

    /**
     * subscriptions is null unless channel data arrived for a connected device. changedPlans is
     * null when resolving produced the request's own VpnPlans instance.
     */
    static class FetchResult {
        final FetchRequest request;
        final long timestamp;
        final ActiveSubscriptions subscriptions;
        final VpnPlans changedPlans;

        FetchResult(FetchRequest request, long timestamp, ActiveSubscriptions subscriptions, VpnPlans changedPlans) {
            this.request = request;
            this.timestamp = timestamp;
            this.subscriptions = subscriptions;
            this.changedPlans = changedPlans;
        }
    }

    static FetchResult fetchPlans(FetchRequest request) throws IOException {
        // Taken before the network call, so it marks when the fetch started, not when the reply
        // arrived.
        long timestamp = BackoffTimer.now();
        ServerConnection.Request spdy = ServerConnection.createDefaultRequest();
        // Runs before any header is set, so a mismatched request is never sent.
        request.verifyConnection2(spdy);
        // Under standard If-None-Match handling, the server can answer 304 when none of these
        // channel hashes changed.
        spdy.setHeader("If-None-Match", request.hashes.toHeaderValue());
        spdy.setHeader("Accept-Language", request.language);
        ServerConnection.Response response = spdy.prepare().execute();

        int responseCode = response.getResponseCode();
        if (responseCode == 200) {
            response.verifyContent();
            ActiveSubscriptions subscriptions = null;
            // Must precede reading the body; a 200 reply with no changed channel throws here.
            ServerConnection.ChannelHashes changedChannels = request.readChangedChannels(response);
            String whole = HttpUtils.readBody(response);

            Integer activePlansCount = changedChannels.get(TurboClient.DCChannelId.ACTIVE_PLANS);
            Integer availablePlansCount = changedChannels.get(TurboClient.DCChannelId.AVAILABLE_PLANS);

            // Channels missing from the changed set keep their current values. For example, a
            // reply that changes only available plans to 5 keeps the current slot count and sets
            // the limit to 5.
            int slotCount = activePlansCount != null ? activePlansCount : request.plans.getSlotCount();
            int slotLimit = availablePlansCount != null ? availablePlansCount : request.plans.getSlotLimit();
            // withOverrides applies the body text, the counts and the language, then resolveFor
            // applies the settings store.
            VpnPlans newPlans = request.plans.withOverrides(whole, slotCount, slotLimit, request.language)
                    .resolveFor(request.settings);
            Integer subscriptionIndex = changedChannels.get(TurboClient.DCChannelId.ACTIVE_SUBSCRIPTIONS);
            // Subscriptions are parsed only for a connected device and only when their channel is
            // in the changed set; otherwise subscriptions stays null.
            if (request.connection != null && subscriptionIndex != null) {
                Date serverDate = response.getDate();
                List<PlanParser.ParsedSubscription> dcSubscriptions = PlanParser.parseActiveSubscriptions2(whole, serverDate);
                SubscriptionPlan currentSubscription = null;
                // The first parsed subscription whose plan id exists in the new plans wins, and
                // entries with unknown ids are skipped. If none match, the result still carries
                // the count with a null subscription.
                if (!newPlans.getPlans().isEmpty() && !dcSubscriptions.isEmpty()) {
                    for (PlanParser.ParsedSubscription dcSubscription : dcSubscriptions) {
                        SeldeVo plan = newPlans.getPlan(dcSubscription.planId);
                        if (plan != null) {
                            // PlanState receives the negations of cancelled and onHold.
                            PaymentsManager.PlanState planState = new PaymentsManager.PlanState(plan, dcSubscription.planId,
                                    dcSubscription.price, dcSubscription.duration, !dcSubscription.cancelled,
                                    !dcSubscription.onHold, dcSubscription.billing, dcSubscription.priceInfo);
                            currentSubscription = new SubscriptionPlan(planState, dcSubscription.expiryMillis, dcSubscription.remainingMillis);
                            break;
                        }
                    }
                }
                subscriptions = new ActiveSubscriptions(subscriptionIndex, currentSubscription);
            }
            // Reference comparison: a plan list identical to the request's own is reported as no
            // change.
            return new FetchResult(request, timestamp, subscriptions, newPlans != request.plans ? newPlans : null);
        } else if (responseCode == 304) {
            // Nothing changed on the server, yet saveChannels still runs, with null as the changed
            // set.
            request.saveChannels(null);
            // Reapplies only language-dependent naming and settings; no subscription data is
            // reported.
            VpnPlans newPlans = request.plans.withName(request.language).resolveFor(request.settings);
            return new FetchResult(request, timestamp, null, newPlans != request.plans ? newPlans : null);
        } else {
            // Any other status becomes HTTPException, carrying the server's parsed error message
            // when the reply has a body.
            if (response.hasBody()) {
                String whole = HttpUtils.readBody(response);
                throw new ServerConnection.HTTPException(responseCode, ResponseUtils.parseErrorMessage(whole));
            } else {
                throw new ServerConnection.HTTPException(responseCode);
            }
        }
    }

    /**
     * Stateless helpers that parse subscription JSON from the response body with
     * android.util.JsonReader.
     */
    private abstract static class PlanParser {
        /**
         * One subscription entry after validation; both time fields are in milliseconds.
         */
        private static class ParsedSubscription {
            final String planId;
            final String price;
            final ProductState.SubscriptionPeriod duration;
            final boolean cancelled;
            final boolean onHold;
            final PaymentsManager.PaymentProduct billing;
            final PaymentsManager.PromoOffer priceInfo;
            final long expiryMillis;
            final long remainingMillis;

            ParsedSubscription(String planId, String price, ProductState.SubscriptionPeriod duration,
                               boolean cancelled, boolean onHold, PaymentsManager.PaymentProduct billing,
                               PaymentsManager.PromoOffer priceInfo, long expiryMillis, long remainingMillis) {
                this.planId = planId;
                this.price = price;
                this.duration = duration;
                this.cancelled = cancelled;
                this.onHold = onHold;
                this.billing = billing;
                this.priceInfo = priceInfo;
                this.expiryMillis = expiryMillis;
                this.remainingMillis = remainingMillis;
            }
        }

        /**
         * Reads one subscription object at the reader's current position, keeping known fields and
         * skipping the rest. It then runs JSONUtils.checkField on the fields it needs and derives
         * the billing product, price info and timing.
         */
        private static ParsedSubscription parseSubscription(JsonReader reader, Date serverDate) throws IOException {
            String planId = null;
            String purchaseType = null;
            String price = null;
            String duration = null;
            String expiryTime = null;
            String manageUrl = null;
            String prefetchManageUrl = null;
            String subscriptionId = null;
            String purchaseToken = null;
            String cancelled = null;
            String onHold = null;
            Long priceAmount = null;
            String priceCurrencyCode = null;
            String packageName = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (StringUtils.equals(name, "plan_id")) {
                    planId = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "price")) {
                    price = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "duration")) {
                    duration = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "expiry_time")) {
                    expiryTime = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "manage_url")) {
                    manageUrl = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "prefetch_manage_url")) {
                    prefetchManageUrl = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "purchase_type")) {
                    purchaseType = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "subscription_id")) {
                    subscriptionId = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "purchase_token")) {
                    purchaseToken = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "cancelled")) {
                    cancelled = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "on_hold")) {
                    onHold = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "price_amount_micros")) {
                    // Read as a JSON number, unlike the other fields, which are read as strings.
                    priceAmount = reader.nextLong();
                } else if (StringUtils.equals(name, "price_currency_code")) {
                    priceCurrencyCode = JSONUtils.readString(reader);
                } else if (StringUtils.equals(name, "package_name")) {
                    packageName = JSONUtils.readString(reader);
                } else {
                    // Unknown keys are skipped, so extra server fields don't break parsing.
                    reader.skipValue();
                }
            }
            reader.endObject();

            JSONUtils.checkField(planId, "MaxSub", "plan_id");
            JSONUtils.checkField(price, "MaxSub", "price");
            JSONUtils.checkField(duration, "MaxSub", "duration");
            // Without an explicit purchase type, Google Play data implies Google Play billing
            if (StringUtils.isEmpty(purchaseType) && !StringUtils.isEmpty(subscriptionId) && !StringUtils.isEmpty(purchaseToken))
                purchaseType = "gp_billing";
            JSONUtils.checkField(purchaseType, "MaxSub", "purchase_type");
            // subscription_id and purchase_token are checked only for gp_billing entries.
            if (StringUtils.equals(purchaseType, "gp_billing")) {
                JSONUtils.checkField(subscriptionId, "MaxSub", "subscription_id");
                JSONUtils.checkField(purchaseToken, "MaxSub", "purchase_token");
            }
            JSONUtils.checkField(cancelled, "MaxSub", "cancelled");
            // A missing on_hold counts as not on hold; cancelled gets no such default and is
            // checked above.
            if (StringUtils.isEmpty(onHold))
                onHold = "0";
            // Duration is checked twice: first as present text, then as text that parses into a
            // SubscriptionPeriod.
            ProductState.SubscriptionPeriod parsedDuration = ProductState.SubscriptionPeriod.parse(duration);
            JSONUtils.checkField(parsedDuration, "MaxSub", "duration");

            // Remaining time is measured against the server's response date
            long expiryMillis = 0;
            long remainingMillis = 0;
            if (serverDate != null && !StringUtils.isEmpty(expiryTime)) {
                // Expects weekday, day, month name, year, time and zone. Locale.US keeps the names
                // English whatever the device locale, and a new formatter per call means no
                // SimpleDateFormat instance is shared.
                DateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                try {
                    Date expiryDate = format.parse(expiryTime);
                    if (expiryDate != null) {
                        long serverMillis = serverDate.getTime();
                        expiryMillis = expiryDate.getTime();
                        // Example: a server time of 1,000,000 ms and an expiry of 1,060,000 ms
                        // give remainingMillis 60,000. An expiry at or before the server time, or
                        // a non-positive server time, zeroes both values.
                        if (serverMillis > 0 && expiryMillis > serverMillis)
                            remainingMillis = expiryMillis - serverMillis;
                        else
                            expiryMillis = remainingMillis = 0;
                    }
                } catch (Exception e) {
                    // A malformed expiry zeroes both times instead of failing the subscription.
                    expiryMillis = remainingMillis = 0;
                }
            }

            PaymentsManager.PaymentProduct billing;
            if (StringUtils.equals(purchaseType, "gp_billing")) {
                // A package_name sent by the server takes precedence; otherwise it is resolved
                // from subscription_id and manage_url.
                if (packageName == null)
                    packageName = PaymentsManager.GooglePlayProduct.resolvePackageName(subscriptionId, manageUrl);
                billing = PlanFactory.googlePlayProduct(subscriptionId, purchaseToken, packageName);
            } else {
                PaymentsManager.PurchaseMode mode = PaymentsManager.PurchaseMode.Direct;
                // A non-empty prefetch_manage_url replaces manage_url and switches the mode to
                // Prefetch.
                if (!StringUtils.isEmpty(prefetchManageUrl)) {
                    mode = PaymentsManager.PurchaseMode.Prefetch;
                    manageUrl = prefetchManageUrl;
                }
                billing = PlanFactory.otherProduct(manageUrl, mode);
            }
            // Either argument may be null when its field was absent from the object.
            PaymentsManager.PromoOffer priceInfo = PaymentsManager.PromoOffer.create(priceAmount, priceCurrencyCode);
            // Any value other than the string "0" counts as true; for example, "1" marks the
            // subscription cancelled.
            return new ParsedSubscription(planId, price, parsedDuration,
                    !StringUtils.equals(cancelled, "0"), !StringUtils.equals(onHold, "0"), billing, priceInfo,
                    expiryMillis, remainingMillis);
        }

        /**
         * Scans the body's top-level object for the active-subscriptions channel key. Its value is
         * a string holding a JSON array, which a second reader parses. An empty string gives an
         * empty list, a missing key throws IOException, and an exception from any entry
         * propagates. Both readers are closed in finally blocks.
         */
        static List<ParsedSubscription> parseActiveSubscriptions2(String whole, Date serverDate) throws IOException {
            List<ParsedSubscription> subscriptions = null;
            JsonReader reader = new JsonReader(new StringReader(whole));
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Only the first matching key is used; a repeated key fails the null check and
                    // falls through to skipValue.
                    if (subscriptions == null && TurboClient.DCChannelId.ACTIVE_SUBSCRIPTIONS.sameValue(name)) {
                        subscriptions = new ArrayList<>();
                        String str = JSONUtils.readString(reader);
                        if (!StringUtils.isEmpty(str)) {
                            JsonReader strReader = new JsonReader(new StringReader(str));
                            try {
                                strReader.beginArray();
                                while (strReader.hasNext()) {
                                    ParsedSubscription subscription = PlanParser.parseSubscription(strReader, serverDate);
                                    subscriptions.add(subscription);
                                }
                                strReader.endArray();
                            } finally {
                                IoUtils.close(strReader);
                            }
                        }
                        // The value has already been consumed, so skipValue must not run for this
                        // key.
                        continue;
                    }
                    reader.skipValue();
                }
                reader.endObject();
            } finally {
                IoUtils.close(reader);
            }
            if (subscriptions == null)
                throw new IOException("parseActiveSubscriptions() : no data found for active subscriptions");
            return subscriptions;
        }
    }
}
