/*
 * Models one plan: its id, texts, subscription products, Android scope, an icon, and an optional
 * discount text and promo background. Instances come from server JSON through readPlan, from a
 * packed string through parse, or from createDeluxe. withIconPath, withPromoUrl and withActive
 * return changed copies instead of setting fields. resolveIcons turns image values that are
 * neither resources nor files into cached file paths. loadDrawables borrows drawables already
 * loaded by an older plan set, and the drawable getters load lazily and hold only weak references.
 */
package app.seldevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.JsonReader;
import android.util.JsonToken;

import com.opera.max.global.R;
import app.ui.StringUtils;
import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.JSONUtils;
import com.opera.max.util.PngResizer;
import com.opera.max.util.FileCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SeldeVo implements StringUtils.Encodable {
    final String planId;
    final String title;
    final String shortDescription;
    final List<String> descriptions = new ArrayList<>();
    private final List<SubscriptionProduct> subscriptions = new ArrayList<>();
    final boolean androidScope;
    /**
     * Not part of encode, so parse restores it as false; of the shown creation paths, only
     * withActive can produce true.
     */
    final boolean active;
    private final Icon2 icon;
    private final DiscountInfo discount;
    private final MaxSubInfo promo;
    /**
     * Chosen by findDefaultSubscription during construction; null when no subscription lasts at
     * least one month.
     */
    private final SubscriptionProduct defaultSubscription;
    /**
     * True when getVisibleSubscriptions, called with no active id, hides at least one
     * subscription.
     */
    private final boolean hasDuplicates;
    private final boolean deferred;
    /**
     * Weak references let these drawables be reclaimed; buildBadge and getIconDrawable load the
     * image again once a reference has been cleared.
     */
    private WeakReference<Drawable> discountIconRef;
    private WeakReference<Drawable> iconRef;

    private SeldeVo(String planId, String title, String shortDescription, List<String> descriptions, List<SubscriptionProduct> subscriptions, boolean androidScope, boolean active, Icon2 icon, DiscountInfo discount, MaxSubInfo promo) {
        this(planId, title, shortDescription, descriptions, subscriptions, androidScope, active, icon, discount, promo, false);
    }

    /**
     * Order matters here: subscriptions must be copied in before findDefaultSubscription and
     * getVisibleSubscriptions read them. Both lists are copied, so later changes to the caller's
     * lists do not reach this plan.
     */
    private SeldeVo(String planId, String title, String shortDescription, List<String> descriptions, List<SubscriptionProduct> subscriptions, boolean androidScope, boolean active, Icon2 icon, DiscountInfo discount, MaxSubInfo promo, boolean deferred) {
        this.planId = planId;
        this.title = title;
        this.shortDescription = shortDescription;
        this.descriptions.addAll(descriptions);
        this.subscriptions.addAll(subscriptions);
        this.androidScope = androidScope;
        this.active = active;
        this.icon = icon;
        this.discount = discount;
        this.promo = promo;
        this.defaultSubscription = findDefaultSubscription();
        this.hasDuplicates = getVisibleSubscriptions(null).size() < this.subscriptions.size();
        this.deferred = deferred;
    }

    /**
     * Accepts either a JSON array of strings or a single string value. Any previous contents of
     * result are cleared, and a null single value adds nothing.
     */
    private static void readStringsInto(List<String> result, JsonReader reader) throws IOException {
        result.clear();
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            result.addAll(JSONUtils.readStringList(reader));
        } else {
            String value = JSONUtils.readString(reader);
            if (value != null) {
                result.add(value);
            }
        }
    }

    /**
     * Reads each array element as a SubscriptionProduct; an empty array yields an empty list.
     */
    private static List<SubscriptionProduct> readSubscriptions(JsonReader reader) throws IOException {
        ArrayList<SubscriptionProduct> subscriptions = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            subscriptions.add(SubscriptionProduct.fromJson(reader));
        }
        reader.endArray();
        return subscriptions;
    }

    /**
     * Restores a plan packed by encode: ten parts are the version plus nine fields, and index 0 is
     * skipped. The result is null if any subscription fails to deserialize, if the id, title or
     * short description is blank, or if the icon does not parse. A discount that does not parse
     * just becomes null.
     */
    static SeldeVo parse(String data) {
        List<String> parts = StringUtils.split(data);
        if (!StringUtils.isNotEmpty(parts) || parts.size() != 10) {
            return null;
        }

        String planId = parts.get(1);
        String title = parts.get(2);
        String shortDescription = parts.get(3);
        List<String> descriptions = StringUtils.split(parts.get(4));
        List<String> subscriptionParts = StringUtils.split(parts.get(5));
        List<SubscriptionProduct> subscriptions = new ArrayList<>(subscriptionParts.size());
        for (String serializedSubscription : subscriptionParts) {
            SubscriptionProduct subscription = SubscriptionProduct.fromSerialized(serializedSubscription);
            if (subscription == null) {
                return null;
            }
            subscriptions.add(subscription);
        }
        // Boolean.parseBoolean gives false for anything but a case-insensitive "true", including
        // null.
        boolean androidScope = Boolean.parseBoolean(parts.get(6));
        Icon2 icon = Icon2.parse(parts.get(7));
        DiscountInfo discount = DiscountInfo.parse(parts.get(8));
        MaxSubInfo promo = MaxSubInfo.fromString(parts.get(9));
        if (StringUtils.isBlank(planId) || StringUtils.isBlank(title) || StringUtils.isBlank(shortDescription) || icon == null) {
            return null;
        }
        return new SeldeVo(planId, title, shortDescription, descriptions, subscriptions, androidScope, false, icon, discount, promo);
    }

    /**
     * Among subscriptions lasting at least one month, keeps the one with the largest perUnitMicros
     * for its own month count. The strict comparison keeps the earlier one on a tie, and the
     * result is null when none qualifies.
     */
    private SubscriptionProduct findDefaultSubscription() {
        SubscriptionProduct best = null;
        for (SubscriptionProduct subscription : subscriptions) {
            if (subscription.duration.compareDuration(ProductState.SubscriptionPeriod.SD_1_month) >= 0
                    && (best == null || subscription.perUnitMicros(subscription.duration.monthCount()) > best.perUnitMicros(best.duration.monthCount()))) {
                best = subscription;
            }
        }
        return best;
    }

    /**
     * Builds the deluxe+ plan from app resources. The first feature line is a plural driven by
     * AdTiming.getCount, and the single subscription comes from createHighPriceProduct. The plan
     * is Android-scoped and inactive.
     */
    static SeldeVo createDeluxe() {
        Context context = BoostApplication.getAppContext();
        int count = AdTiming.getCount();
        List<String> descriptions = Arrays.asList(context.getResources().getQuantityString(R.plurals.deluxe_plan_feature_1, count, count),
                context.getString(R.string.deluxe_plan_feature_2),
                context.getString(R.string.deluxe_plan_feature_3),
                context.getString(R.string.deluxe_plan_feature_4));
        List<SubscriptionProduct> subscriptions = Collections.singletonList(SubscriptionProduct.createHighPriceProduct());
        // The '#' prefix marks the icon as a resource, so resolveIcons and collectResources leave
        // it alone.
        return new SeldeVo("deluxe+", context.getString(R.string.deluxe_plan_title),
                context.getString(R.string.deluxe_plan_short_description),
                descriptions, subscriptions, true, false, new Icon2("#android_vpn_plan", null), null, null);
    }

    private MaxSubInfo getPromo() {
        if (promo != null) {
            return promo;
        }
        return null;
    }

    private Drawable getDiscountIcon() {
        return discountIconRef != null ? discountIconRef.get() : null;
    }

    private Drawable getIcon() {
        return iconRef != null ? iconRef.get() : null;
    }

    /**
     * Null-tolerant wrapper over equalsPlan: identical references, including two nulls, are equal,
     * and a single null is not.
     */
    static boolean isSamePlan(SeldeVo a, SeldeVo b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equalsPlan(b);
    }

    /**
     * Returns a copy built with promo.withUrl(promoUrl). It returns this instead when there is no
     * promo, when the background is a resource, or when that path is already set.
     */
    private SeldeVo withPromoUrl(String promoUrl) {
        if (promo != null && !promo.background.isResource()
        && !StringUtils.equals(promo.background.filePath, promoUrl)) {
            return new SeldeVo(planId, title, shortDescription, descriptions, subscriptions, androidScope, active, icon, discount,
                    promo.withUrl(promoUrl));
        }
        return this;
    }

    /**
     * Keeps the icon value and replaces only its file path. Like every copy, the new instance
     * starts with empty drawable caches.
     */
    private SeldeVo withIconPath(String iconPath) {
        if (StringUtils.equals(icon.filePath, iconPath)) {
            return this;
        }
        return new SeldeVo(planId, title, shortDescription, descriptions, subscriptions, androidScope, active,
                new Icon2(icon.value, iconPath), discount, promo);
    }

    /**
     * Parses one plan object from server JSON. A discount inside strings is read as DiscountInfo,
     * while a top-level discount is read as the MaxSubInfo promo. The icon starts with no file
     * path, and the plan starts inactive.
     */
    static SeldeVo readPlan(JsonReader reader, boolean hasSubscriptions) throws IOException {
        String planId = null;
        String title = null;
        String shortDescription = null;
        List<String> descriptions = new ArrayList<>();
        List<String> scopes = new ArrayList<>();
        List<SubscriptionProduct> subscriptions = null;
        String iconUrl = null;
        DiscountInfo discount = null;
        MaxSubInfo promo = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String ref = reader.nextName();
            if (StringUtils.equals(ref, "plan_id")) {
                planId = JSONUtils.readString(reader);
            } else if (StringUtils.equals(ref, "strings")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    String strRef = reader.nextName();
                    if (StringUtils.equals(strRef, "title")) {
                        title = JSONUtils.readString(reader);
                    } else if (StringUtils.equals(strRef, "short_description")) {
                        shortDescription = JSONUtils.readString(reader);
                    } else if (StringUtils.equals(strRef, "descriptions")) {
                        readStringsInto(descriptions, reader);
                    } else if (StringUtils.equals(strRef, "discount")) {
                        discount = DiscountInfo.read(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } else if (StringUtils.equals(ref, "subscriptions")) {
                subscriptions = readSubscriptions(reader);
                // An empty array is treated like a missing one.
                if (subscriptions.isEmpty()) {
                    subscriptions = null;
                }
            } else if (StringUtils.equals(ref, "scopes")) {
                readStringsInto(scopes, reader);
            } else if (StringUtils.equals(ref, "icon_url")) {
                iconUrl = JSONUtils.readString(reader);
            } else if (StringUtils.equals(ref, "discount")) {
                promo = MaxSubInfo.parse(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // When hasSubscriptions is true, a missing or empty subscriptions array becomes an empty
        // list. When it is false, null reaches requireField below.
        if (subscriptions == null && hasSubscriptions) {
            subscriptions = new ArrayList<>();
        }
        JSONUtils.requireField(planId, "SeldeVo", "plan_id");
        JSONUtils.requireField(title, "SeldeVo", "title");
        JSONUtils.requireField(shortDescription, "SeldeVo", "short_description");
        JSONUtils.requireField(iconUrl, "SeldeVo", "icon_url");
        JSONUtils.requireField(subscriptions, "SeldeVo", "subscriptions");
        // Android scope needs an exact "android" entry, whether scopes came as an array or as a
        // single string.
        boolean androidScope = scopes.contains("android");
        return new SeldeVo(planId, title, shortDescription, descriptions, subscriptions, androidScope, false,
                new Icon2(iconUrl, null), discount, promo);
    }

    /**
     * Matches by plan id only, unlike equalsPlan, which compares every field.
     */
    boolean matches(SeldeVo other) {
        return other != null && (this == other || StringUtils.equals(planId, other.planId));
    }

    boolean isPlan(String planId) {
        return StringUtils.equals(this.planId, planId);
    }

    @Override
    public String encode() {
        final int VERSION = 1;
        // Packs ten values in the order parse reads them. active and the cached drawables are not
        // stored, and a missing discount or promo is packed as null.
        return StringUtils.pack(VERSION, planId, title, shortDescription,
                StringUtils.joinStrings(descriptions), StringUtils.joinAll(subscriptions),
                androidScope,
                icon.encode(),
                (discount != null ? discount.encode() : null),
                (promo != null ? promo.serialize() : null));
    }

    /**
     * Adds the icon and promo background values that do not start with '#', even when a file path
     * has already been resolved for them.
     */
    void collectResources(Set<String> result) {
        if (!icon.isResource()) {
            result.add(icon.value);
        }
        if (promo != null && !promo.background.isResource()) {
            result.add(promo.background.value);
        }
    }

    // Reuses drawables already loaded by the first old plan with the same image
    void loadDrawables(VpnPlans oldPlans) {
        // Only the first older plan with the same icon value and file path is considered. If its
        // drawable has been reclaimed, the icon stays unset and loads lazily later.
        if (getIcon() == null) {
            for (SeldeVo old : oldPlans.getPlans()) {
                if (icon.sameAs(old.icon)) {
                    Drawable background = old.getIcon();
                    if (background != null) {
                        this.iconRef = new WeakReference<>(background);
                    }
                    break;
                }
            }
        }
        MaxSubInfo promo = getPromo();
        if (promo != null && getDiscountIcon() == null) {
            for (SeldeVo old : oldPlans.getPlans()) {
                MaxSubInfo oldPromo = old.getPromo();
                if (oldPromo != null && promo.background.sameAs(oldPromo.background)) {
                    Drawable background = old.getDiscountIcon();
                    if (background != null) {
                        this.discountIconRef = new WeakReference<>(background);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Images that are neither resources nor files are fetched from the cache: the icon with the
     * given resizer, the promo background without one. A lookup with an error leaves that image
     * unresolved. Otherwise the absolute path goes into a copy, so the result is this, one copy,
     * or two chained copies.
     */
    SeldeVo resolveIcons(FileCache cache, PngResizer resizer) {
        SeldeVo result = this;
        if (!icon.isResource() && !icon.isFile()) {
            FileCache.CacheEntry iconResult = cache.get(icon.value, resizer);
            if (iconResult.error == null) {
                result = result.withIconPath(iconResult.file.getAbsolutePath());
            }
        }
        if (promo != null && !promo.background.isResource() && !promo.background.isFile()) {
            FileCache.CacheEntry promoResult = cache.get(promo.background.value, null);
            if (promoResult.error == null) {
                result = result.withPromoUrl(promoResult.file.getAbsolutePath());
            }
        }
        return result;
    }

    /**
     * Returns the internal list, not a copy.
     */
    List<SubscriptionProduct> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Loads the promo background when no live cached drawable exists and caches it weakly. Returns
     * null when there is no promo or the image cannot be loaded. The badge label is the background
     * value, which Badge.matches compares.
     */
    Badge buildBadge() {
        MaxSubInfo promo = getPromo();
        if (promo == null) {
            return null;
        }
        Drawable drawable = getDiscountIcon();
        if (drawable == null) {
            drawable = promo.background.loadDrawable(BoostApplication.getAppContext());
            if (drawable != null) {
                discountIconRef = new WeakReference<>(drawable);
            }
        }
        if (drawable != null) {
            return new Badge(promo.background.value, drawable, promo.primaryColor, promo.secondaryColor);
        }
        return null;
    }

    DiscountInfo getDiscount() {
        if (discount != null) {
            return discount;
        }
        return null;
    }

    /**
     * Uses the cached drawable if it is still reachable; otherwise it loads the icon. For deluxe+,
     * a bundled icon is the fallback when that load fails. Only a non-null result is cached.
     */
    Drawable getIconDrawable() {
        Drawable result = getIcon();
        if (result != null) {
            return result;
        }
        Context context = BoostApplication.getAppContext();
        result = icon.loadDrawable(context);
        if (result == null && isPlan("deluxe+")) {
            result = DrawableHelper.getDrawable(context, R.drawable.deluxe_plan_icon);
        }
        if (result != null) {
            iconRef = new WeakReference<>(result);
        }
        return result;
    }

    SubscriptionProduct getDefaultSubscription() {
        return defaultSubscription;
    }

    /**
     * Counts how many of the two images are available locally, as a resource or a resolved file,
     * so the result is 0 to 2. Example: a resource icon plus a promo background that is neither a
     * resource nor a file gives 1.
     */
    int getFeatureCount() {
        int count = (icon.isResource() || icon.isFile()) ? 1 : 0;
        MaxSubInfo promo = getPromo();
        if (promo != null && (promo.background.isResource() || promo.background.isFile())) {
            count++;
        }
        return count;
    }

    // Hides subscriptions that another subscription is a discount for, except the active one
    List<SubscriptionProduct> getVisibleSubscriptions(String activeSubscriptionId) {
        if (subscriptions.isEmpty()) {
            return subscriptions;
        }
        // Collects the ids that other subscriptions name as discountFor. When there are none, the
        // internal list is returned unchanged.
        Set<String> hiddenIds = new HashSet<>();
        for (SubscriptionProduct sub : subscriptions) {
            String discountFor = sub.getDiscountFor();
            if (!StringUtils.isBlank(discountFor)) {
                hiddenIds.add(discountFor);
            }
        }
        if (hiddenIds.isEmpty()) {
            return subscriptions;
        }
        List<SubscriptionProduct> visible = new ArrayList<>(subscriptions.size());
        int visibleCount = 0;
        for (SubscriptionProduct sub : subscriptions) {
            if (!hiddenIds.contains(sub.subscriptionId)) {
                visibleCount++;
                visible.add(sub);
            } else if (activeSubscriptionId != null && StringUtils.equals(activeSubscriptionId, sub.subscriptionId)) {
                visible.add(sub);
            }
        }
        // If every subscription is hidden, the full list is returned. Example: for A, B, C where C
        // is discountFor B, the result is A, C; with active id B, it is A, B, C.
        return visibleCount > 0 ? visible : subscriptions;
    }

    boolean hasDuplicateSubscriptions() {
        return hasDuplicates;
    }

    boolean hasSubscription(String productId) {
        for (SubscriptionProduct sub : subscriptions) {
            if (StringUtils.equals(sub.subscriptionId, productId)) {
                return true;
            }
        }
        return false;
    }

    boolean hasSubscriptions() {
        return !subscriptions.isEmpty();
    }

    boolean equalsPlan(SeldeVo other) {
        if (this == other) {
            return true;
        }
        // Subscriptions must match pairwise in the same order, so a reordered list is unequal.
        // other must be non-null; isSamePlan checks that first.
        if (subscriptions.size() != other.subscriptions.size()) {
            return false;
        }
        for (int i = 0; i < subscriptions.size(); i++) {
            if (!subscriptions.get(i).matches(other.subscriptions.get(i))) {
                return false;
            }
        }
        // Also compares active, so the same plan in a different activation state is unequal.
        return StringUtils.equals(planId, other.planId)
                && StringUtils.equals(title, other.title)
                && StringUtils.equals(shortDescription, other.shortDescription)
                && descriptions.equals(other.descriptions)
                && androidScope == other.androidScope
                && active == other.active
                && icon.sameAs(other.icon)
                && DiscountInfo.isSame(discount, other.discount)
                && MaxSubInfo.sameAs(promo, other.promo);
    }

    SeldeVo withExtra(boolean extra) {
        return this;
    }

    SeldeVo withActive(boolean active) {
        if (this.active == active) {
            return this;
        }
        return new SeldeVo(planId, title, shortDescription, descriptions, subscriptions, androidScope, active, icon, discount, promo);
    }

    /**
     * Image reference: value is either a '#'-prefixed resource name or the icon_url string.
     * filePath is its locally resolved copy.
     */
    static class Icon2 implements StringUtils.Encodable {
        final String value;
        final String filePath;

        Icon2(String value, String filePath) {
            this.value = value;
            this.filePath = StringUtils.nullToEmpty(filePath);
        }

        private Drawable loadDrawable(Context context) {
            if (isResource()) {
                // The name after '#' is looked up as a drawable in the app's own package.
                // getIdentifier returns 0 when it does not exist, which leads to null.
                int resId = context.getResources().getIdentifier(value.substring(1), "drawable", context.getPackageName());
                if (resId != 0) {
                    return DrawableHelper.getDrawable(context, resId);
                }
            } else if (isFile()) {
                // decodeFile returns null when the file is missing or cannot be decoded, which
                // also leads to null.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    return new BitmapDrawable(context.getResources(), bitmap);
                }
            }
            return null;
        }

        /**
         * A resource value takes precedence over a file path, even when one is set.
         */
        private boolean isFile() {
            return !isResource() && !StringUtils.isBlank(filePath);
        }

        /**
         * Reverses encode: the three parts are version, value and path. The value is unescaped and
         * must not be blank, or the result is null.
         */
        static Icon2 parse(String data) {
            List<String> parts = StringUtils.split(data);
            if (!StringUtils.isNotEmpty(parts) || parts.size() != 3) {
                return null;
            }
            String value = StringUtils.unescape(parts.get(1));
            String filePath = parts.get(2);
            if (StringUtils.isBlank(value)) {
                return null;
            }
            return new Icon2(value, filePath);
        }

        @Override
        public String encode() {
            final int VERSION = 1;
            return StringUtils.pack(VERSION, value, filePath);
        }

        // Values starting with '#' name a bundled drawable resource
        boolean isResource() {
            return value.startsWith("#");
        }

        /**
         * Compares both the value and the resolved path, so the same image before and after
         * resolveIcons does not count as the same.
         */
        boolean sameAs(Icon2 other) {
            return StringUtils.equals(value, other.value) && StringUtils.equals(filePath, other.filePath);
        }
    }

    /**
     * Display data for a promo badge: the background drawable, two colours, and the background
     * value as the label used by matches.
     */
    static class Badge {
        final Drawable drawable;
        final int primaryColor;
        final int secondaryColor;
        private final String label;

        private Badge(String label, Drawable drawable, int primaryColor, int secondaryColor) {
            this.label = label;
            this.drawable = drawable;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
        }

        /**
         * Compares the label and the two colours only, never the drawable.
         */
        boolean matches(Badge other) {
            return other != null && StringUtils.equals(label, other.label) && primaryColor == other.primaryColor && secondaryColor == other.secondaryColor;
        }
    }
}
