/*
 * Builds the plan items shown on the subscription screens and works out their prices, badges,
 * status and purchase path. All plan data comes from the PlanManager singleton at call time. Its
 * subscribed and visible plans become ProductPlan or StorePlanItem wrappers, and its current
 * PlanState becomes a SubscriptionPlanItem; fixed items cover the basic, premium, deluxe and
 * deprecated plans. Every price string goes through formatPrice, which picks a localized text for
 * each billing period and adds a test marker when PaymentsManager reports pending purchases.
 * getPlanStatus and selectPlan take a PlanItem, decide how it is listed, and then either pass a
 * SKU to the caller's PlanSelectListener or post a SKU selection dialog on the main thread. Many
 * items fix their values when they are built, so a list compares older items with fresh ones
 * through isSamePlan and hasChanged.
 */
package app.seldevo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.global.R;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.seldevo.ProductState.ProductDetails;
import app.seldevo.ProductState.SubscriptionPeriod;
import app.seldevo.PaymentsManager.GooglePlayProduct;
import app.seldevo.PaymentsManager.PaymentProduct;
import app.seldevo.PaymentsManager.PlanState;
import app.seldevo.PaymentsManager.PurchaseMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.web.BoostManager;
import com.opera.max.web.CountryManager;

import java.util.ArrayList;
import java.util.List;

// Helpers for listing, describing and selecting subscription plans.
public abstract class PlanUtils {
	/**
	 * A SKU counts as supported only when SubscriptionProduct classifies it as the low product id;
	 * DeluxePlanItem.containsSku gives the same answer through this method.
	 */
	public static boolean isSkuSupported(String sku) {
		return SubscriptionProduct.isLowProductId(sku);
	}

	/**
	 * Receives the chosen item and the SKU to buy. selectPlan calls it at once in two cases: a
	 * single subscription applies, or an active subscription already has a SKU.
	 */
	public interface PlanSelectListener {
		void onPlanSelected(PlanItem selectedPlan, String sku);
	}

	/**
	 * Gates the how-plans-work entry that each feature list appends last.
	 */
	static boolean isWebPlanEnabled() {
		return CountryManager.isAvailable();
	}

	/**
	 * Purchases count as allowed only while the UDS flag in FeatureFlags is off and BoostManager
	 * is not enabled. When they are not allowed, each feature list leaves out its purchase-only
	 * line.
	 */
	static boolean isPurchaseAllowed() {
		return !FeatureFlags.getInstance().isUdsEnabled() && !BoostManager.isEnabled();
	}

	/**
	 * When on, the premium texts use the trusted VPN wording, and getPlanStatus returns NotInList
	 * for the deluxe item of a non-premium user.
	 */
	public static boolean isDeluxeEnabled() {
		return FeatureFlags.isWebFeatureEnabled();
	}

	/**
	 * Basic, Premium and DeprecatedDeluxePlus count as legacy. The subscription and store items
	 * choose between the two SeldeVo kinds from the product's androidScope flag.
	 */
	public enum PlanType {
		Basic,
		Premium,
		Deluxe,
		DeprecatedDeluxePlus,
		NonAndroidSeldeVo,
		AndroidSeldeVo;

		public boolean isLegacy() {
			return this == Basic || this == Premium || this == DeprecatedDeluxePlus;
		}

		public boolean isBasic() {
			return this == Basic;
		}

		public boolean isPremium() {
			return this == Premium;
		}

		public boolean isDeprecatedDeluxePlus() {
			return this == DeprecatedDeluxePlus;
		}

		public boolean isDeluxe() {
			return this == Deluxe;
		}

		public boolean isAndroidVpn() {
			return this == AndroidSeldeVo;
		}

		public boolean isNonAndroidVpn() {
			return this == NonAndroidSeldeVo;
		}

		/**
		 * True for both SeldeVo kinds, with or without Android scope.
		 */
		public boolean isSeldeVo() {
			return this == AndroidSeldeVo || this == NonAndroidSeldeVo;
		}

		/**
		 * Covers Deluxe and both SeldeVo kinds.
		 */
		public boolean isNotLegacy() {
			return !isLegacy();
		}
	}

	/**
	 * Display states returned by getPlanStatus. NotInList is also its fallback for item types it
	 * does not handle.
	 */
	public enum PlanStatus {
		Active,
		Canceled,
		OnHold,
		AvailableHasPurchase,
		Available,
		Unsupported,
		NotInList;

		public boolean isActive() {
			return this == Active;
		}

		public boolean isCanceled() {
			return this == Canceled;
		}

		public boolean isOnHold() {
			return this == OnHold;
		}

		public boolean isAvailableHasPurchase() {
			return this == AvailableHasPurchase;
		}

		public boolean isAvailable() {
			return this == Available;
		}

		public boolean isUnsupported() {
			return this == Unsupported;
		}

		public boolean isNotInList() {
			return this == NotInList;
		}
	}

	/**
	 * Common view of one plan row. Some implementations compute values on each call and others fix
	 * them at construction, which is what hasChanged compares.
	 */
	public interface PlanItem {
		// Plan type: Premium, Deluxe, etc.
		PlanType getType();

		// Plan name
		String getTitle(Context context);

		// Checks if plan contains subscription with specified sku
		boolean containsSku(String sku);

		// true if both items stand for the same plan
		boolean isSamePlan(PlanItem item);

		// Returns an optional badge for this plan
		PlanBadge getBadge();

		// Price and duration
		String getPrice(Context context);

		// List of short feature descriptions
		List getFeatures(Context context);

		// Brief summary of plan
		CharSequence getDescription(Context context);

		// Icon of plan
		Drawable getIcon(Context context, int size);

		// true if the other item stands for the same plan but differs from this one
		boolean hasChanged(PlanItem item);
	}

	/**
	 * Wraps each subscribed plan in a ProductPlan and keeps PlanManager's order; an empty manager
	 * list gives an empty result.
	 */
	public static List getAllProducts() {
		List plans = PlanManager.instance().getSubscribedPlans();
		List result = new ArrayList<>(plans.size());
		// The raw list is cast element by element, so a non-SeldeVo element throws
		// ClassCastException here.
		for (SeldeVo plan : (List<SeldeVo>) plans)
			result.add(new ProductPlan(plan));
		return result;
	}

	/**
	 * Builds one StorePlanItem per visible plan. Each item computes its price label and badge
	 * right away, so the returned list is a snapshot of the offers at this moment.
	 */
	public static List getStoreItems(Context context) {
		List plans = PlanManager.instance().getVisiblePlans();
		List result = new ArrayList<>(plans.size());
		for (SeldeVo plan : (List<SeldeVo>) plans)
			result.add(new StorePlanItem(context, plan));
		return result;
	}

	/**
	 * Returns null when PlanManager has no current plan, so callers must check before using the
	 * item.
	 */
	public static PlanItem createSubscriptionItem(Context context) {
		PlanState plan = PlanManager.instance().getPlan();
		return plan == null ? null : new SubscriptionPlanItem(context, plan);
	}

	/**
	 * Each call creates a new item with its price fixed at creation. isSamePlan treats all deluxe
	 * items as one plan, so hasChanged can detect a price update.
	 */
	public static PlanItem createDeluxeItem(Context context) {
		return new DeluxePlanItem(context);
	}

	public static PlanItem createDeprecatedItem(Context context) {
		return new DeprecatedPlanItem(context);
	}

	/**
	 * The current subscription takes priority. A SKU of the current plan yields a
	 * SubscriptionPlanItem; otherwise the first visible plan holding the SKU is wrapped as a store
	 * item, and if none holds it the result is null.
	 */
	static PlanItem findItemBySku(Context context, String sku) {
		PlanState plan = PlanManager.instance().getPlan();
		if (plan != null && plan.getProduct().isPlan(sku))
			return new SubscriptionPlanItem(context, plan);

		for (SeldeVo vpn : (List<SeldeVo>) PlanManager.instance().getVisiblePlans())
			if (vpn.isPlan(sku))
				return new StorePlanItem(context, vpn);

		return null;
	}

	/**
	 * Shared instance for the free basic tier. isSamePlan compares by identity, so only this
	 * object matches it, and hasChanged is always false.
	 */
	public static final PlanItem basicPlan = new PlanItem() {
		@Override
		public PlanType getType() {
			return PlanType.Basic;
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(R.string.v2_basic_plan);
		}

		@Override
		public boolean containsSku(String sku) {
			return false;
		}

		@Override
		public boolean isSamePlan(PlanItem other) {
			return this == other;
		}

		@Override
		public PlanBadge getBadge() {
			return null;
		}

		@Override
		public String getPrice(Context context) {
			return context.getString(R.string.v2_plan_free);
		}

		@Override
		public List getFeatures(Context context) {
			List result = new ArrayList<>();
			// The free price label is the first line of the feature list.
			result.add(basicPlan.getPrice(context));
			result.add(context.getString(R.string.v2_traffic_management));
			if (isPurchaseAllowed())
				result.add(context.getString(R.string.v2_ad_blocking));
			result.add(context.getString(R.string.v2_desktop_browsing));
			if (isWebPlanEnabled()) result.add(context.getString(R.string.v2_how_plans_work));
			return result;
		}

		@Override
		public CharSequence getDescription(Context context) {
			return context.getString(R.string.v2_basic_description);
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			int labelRes = PurchaseDialogs.planLabelRes(com.opera.max.web.PlanManager.PlanTier.Basic);
			return DrawableHelper.getTintedDrawable(context, labelRes, R.dimen.plan_icon_size, resId);
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			return false;
		}
	};

	/**
	 * Shared instance for the premium tier. Its price also shows the free label, and getPlanStatus
	 * maps it to the freemium tier.
	 */
	public static final PlanItem premiumPlan = new PlanItem() {
		@Override
		public PlanType getType() {
			return PlanType.Premium;
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(R.string.v2_premium_plan);
		}

		@Override
		public boolean containsSku(String sku) {
			return false;
		}

		@Override
		public boolean isSamePlan(PlanItem other) {
			return this == other;
		}

		@Override
		public PlanBadge getBadge() {
			return null;
		}

		@Override
		public String getPrice(Context context) {
			return context.getString(R.string.v2_plan_free);
		}

		@Override
		public List getFeatures(Context context) {
			List result = new ArrayList<>();
			result.add(premiumPlan.getPrice(context));
			// The first feature line switches wording with the deluxe flag; the two later lines
			// depend on purchase and web plan gating.
			result.add(context.getString(isDeluxeEnabled()
					? R.string.v2_trusted_vpn
					: R.string.v2_secure_vpn));
			if (isPurchaseAllowed())
				result.add(context.getString(R.string.v2_fast_response));
			result.add(context.getString(R.string.v2_full_access));
			if (isWebPlanEnabled()) result.add(context.getString(R.string.v2_how_plans_work));
			return result;
		}

		@Override
		public CharSequence getDescription(Context context) {
			// Without the deluxe flag, the description is two feature strings joined by a period
			// and a space.
			if (isDeluxeEnabled()) {
				return context.getString(R.string.v2_vpn_subscription_benefits);
			} else {
				return context.getString(R.string.v2_secure_vpn) + ". " + context.getString(R.string.v2_full_access);
			}
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			int labelRes = PurchaseDialogs.planLabelRes(com.opera.max.web.PlanManager.PlanTier.Freemium);
			return DrawableHelper.getTintedDrawable(context, labelRes, R.dimen.plan_icon_size, resId);
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			return false;
		}
	};

	/**
	 * Item for the low-priced deluxe subscription; its price string is built once in the
	 * constructor and kept.
	 */
	private static class DeluxePlanItem implements PlanItem {
		private final String m_price;

		DeluxePlanItem(Context context) {
			// The price comes from PlanManager.formatPrice for one unit of the low-price product.
			// It is then formatted as price slash duration, and the test suffix is added when
			// PaymentsManager has pending purchases.
			SubscriptionProduct product = SubscriptionProduct.createLowPriceProduct();
			String price = PlanManager.instance().formatPrice(product, 1);
			m_price = PlanUtils.formatPrice(context, PlanUtils.PriceFormat.PriceSlashDuration, price,
					product.duration, PaymentsManager.getInstance().hasPendingPurchases());
		}

		@Override
		public PlanType getType() {
			return PlanType.Deluxe;
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(R.string.v2_premium_vpn_plan);
		}

		@Override
		public boolean containsSku(String sku) {
			// Accepts exactly the SKUs that isSkuSupported accepts.
			return isSkuSupported(sku);
		}

		@Override
		public boolean isSamePlan(PlanItem other) {
			return other instanceof DeluxePlanItem;
		}

		@Override
		public PlanBadge getBadge() {
			return null;
		}

		@Override
		public String getPrice(Context context) {
			return m_price;
		}

		@Override
		public List getFeatures(Context context) {
			List result = new ArrayList<>();
			result.add(context.getString(isDeluxeEnabled()
					? R.string.v2_trusted_vpn
					: R.string.v2_secure_vpn));
			if (isPurchaseAllowed())
				result.add(context.getString(R.string.premium__fast_vpn_connecting_fast____));
			result.add(context.getString(R.string.premium__multi_platform_vpn_support___));
			if (isWebPlanEnabled()) result.add(context.getString(R.string.v2_how_plans_work));
			return result;
		}

		@Override
		public CharSequence getDescription(Context context) {
			return context.getString(isDeluxeEnabled()
					? R.string.v2_premium_vpn_description
					: R.string.setting_data_plan_vpn_saving_tap_to_learn_more);
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			int labelRes = PurchaseDialogs.planLabelRes(com.opera.max.web.PlanManager.PlanTier.Premium);
			return DrawableHelper.getTintedDrawable(context, labelRes, R.dimen.plan_icon_size, resId);
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			// Reports a change only between two different deluxe items whose stored price strings
			// differ, for example a loading price followed by a real one.
			return this != other && other instanceof DeluxePlanItem
					&& !StringUtils.equals(m_price, ((DeluxePlanItem)other).m_price);
		}
	}

	/**
	 * Item for the retired deluxe plus plan. Its description is built at construction and includes
	 * the name of the current plan.
	 */
	private static class DeprecatedPlanItem implements PlanItem {
		private final SpannableStringBuilder m_priceText;

		DeprecatedPlanItem(Context context) {
			// Replaces the %s placeholder with getCurrentName and colours it with the deluxe text
			// colour. The builder is kept as a field and returned as the description.
			m_priceText = new SpannableStringBuilder(context.getString(R.string.premium__future_status_deluxe_plus_message_2___));
			StringUtils.replacePlaceholder(m_priceText, "%s", getCurrentName(),
					new ForegroundColorSpan(ContextCompat.getColor(context, R.color.deluxe_plan_text)));
		}

        @Override
		public PlanType getType() {
			return PlanType.DeprecatedDeluxePlus;
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(PurchaseDialogs.dialogIconRes);
		}

		@Override
		public boolean containsSku(String sku) {
			return false;
		}

		@Override
		public boolean isSamePlan(PlanItem other) {
			return other instanceof DeprecatedPlanItem;
		}

		@Override
		public PlanBadge getBadge() {
			return null;
		}

		@Override
		public String getPrice(Context context) {
			return context.getString(R.string.v2_plan_free);
		}

		@Override
		public List getFeatures(Context context) {
			List result = new ArrayList<>();
			result.add(context.getString(R.string.v2_secure_vpn));
			if (isPurchaseAllowed())
				result.add(context.getString(R.string.premium__fast_vpn_connecting_fast____));
            result.add(context.getString(R.string.premium__multi_platform_vpn_support___));
			// Unlike the other lists, the trailing how-plans-work entry here uses a different
			// string resource.
			if (isWebPlanEnabled()) result.add(context.getString(R.string.premium__how_plans_work___));
            return result;
		}

		@Override
		public CharSequence getDescription(Context context) {
			return m_priceText;
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			return DrawableHelper.getTintedDrawable(context, PurchaseDialogs.alertThemeRes, R.dimen.plan_icon_size, resId);
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			// Compares only the plain text, because toString drops the colour span.
			return this != other && other instanceof DeprecatedPlanItem
					&& !StringUtils.equals(m_priceText.toString(), ((DeprecatedPlanItem)other).m_priceText.toString());
		}
	}

	/**
	 * Wraps the user's current PlanState. Price, badge and descriptions are captured at
	 * construction, while type, title, description and icon are read from the product on each
	 * call.
	 */
	private static class SubscriptionPlanItem implements PlanItem {
		private final PlanState m_planState;
		private final String    m_price;
		private final PlanBadge m_badge;
		private final List	    m_descriptions;

		SubscriptionPlanItem(Context context, PlanState planState) {
			m_planState = planState;
			// The price comes from the plan's own price code and billing period, not from a store
			// offer.
			m_price = PlanUtils.formatPrice(context, PlanUtils.PriceFormat.PriceSlashDuration,
					planState.getCode(), planState.getBillingPeriod(), PaymentsManager.getInstance().hasPendingPurchases());
			m_badge = PlanUtils.getBadge(planState.getProduct());
			m_descriptions = planState.getProduct().descriptions;
		}

		@Override
		public PlanType getType() {
			// The type follows the product's androidScope flag: true gives AndroidSeldeVo, false
			// NonAndroidSeldeVo.
			return m_planState.getProduct().androidScope ? PlanType.AndroidSeldeVo : PlanType.NonAndroidSeldeVo;
		}

		@Override
		public String getTitle(Context context) {
			return m_planState.getProduct().title;
		}

		@Override
		public boolean containsSku(String sku) {
			return m_planState.isPlanFor(sku);
		}

		/**
		 * A subscription item and a store item are the same plan when their products match. This
		 * lets the current subscription line up with its store listing.
		 */
		@Override
		public boolean isSamePlan(PlanItem other) {
			if (this == other) return true;
			if (other instanceof SubscriptionPlanItem)
				return m_planState.getProduct().matches(((SubscriptionPlanItem)other).m_planState.getProduct());
			if (other instanceof StorePlanItem)
				return m_planState.getProduct().matches(((StorePlanItem)other).m_product);
			return false;
		}

		@Override
		public PlanBadge getBadge() {
			return m_badge;
		}

		@Override
		public String getPrice(Context context) {
			return m_price;
		}

		@Override
		public List getFeatures(Context context) {
			return m_descriptions;
		}

		@Override
		public CharSequence getDescription(Context context) {
			return m_planState.getProduct().shortDescription;
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			return m_planState.getProduct().getIconDrawable();
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			// Between two subscription items for a matching product, a change is a different plan
			// state, a different price string or a different badge.
			boolean changed = this != other && other instanceof SubscriptionPlanItem
					&& m_planState.getProduct().matches(((SubscriptionPlanItem)other).m_planState.getProduct())
					&& (!PlanState.isSamePlan(m_planState, ((SubscriptionPlanItem)other).m_planState, true)
						|| !StringUtils.equals(m_price, ((SubscriptionPlanItem)other).m_price)
						|| !PlanBadge.areEqual(m_badge, ((SubscriptionPlanItem)other).m_badge));
			// A store item for the same product also counts as a change, so switching between the
			// store and subscription views of one product is reported.
			return changed || other instanceof StorePlanItem && isSamePlan(other);
		}
	}

	/**
	 * Wraps a visible store product. The price label and badge are fixed at construction from
	 * PlanManager's current offer and discounts.
	 */
	private static class StorePlanItem implements PlanItem {
		private final SeldeVo   m_product;
		private final String    m_price;
		private final PlanBadge m_badge;
		private final List	    m_descriptions;

		StorePlanItem(Context context, SeldeVo product) {
			m_product = product;
			m_price = label(context, product);
			m_badge = PlanUtils.getBadge(product);
			m_descriptions = product.descriptions;
		}

		/**
		 * Shows the loading text until PlanManager has an offer for the product. Aggregated offer
		 * modes add the From prefix through PriceFormat.fromMode.
		 */
		private static String label(Context context, SeldeVo product) {
			PlanManager.PlanInfo offer = PlanManager.instance().getOfferFor(product);
			if (offer == null) return context.getString(R.string.premium__loading___);
			PriceFormat priceFormat = PriceFormat.fromMode(offer.mode);
			return PlanUtils.formatPrice(context, priceFormat, offer.label, offer.interval,
					PaymentsManager.getInstance().hasPendingPurchases());
		}

		@Override
		public PlanType getType() {
			return m_product.androidScope ? PlanType.AndroidSeldeVo : PlanType.NonAndroidSeldeVo;
		}

		@Override
		public String getTitle(Context ctx) {
			return m_product.title;
		}

		@Override
		public boolean containsSku(String sku) {
			// True when the product lists a subscription with this SKU; getPlanStatus and
			// findItemBySku use this check.
			return m_product.hasSubscription(sku);
		}

		@Override
		public boolean isSamePlan(PlanItem other) {
			if (this == other) return true;
			if (other instanceof StorePlanItem)
				return m_product.matches(((StorePlanItem)other).m_product);
			if (other instanceof SubscriptionPlanItem)
				return m_product.matches(((SubscriptionPlanItem)other).m_planState.getProduct());
			return false;
		}

		@Override
		public PlanBadge getBadge() {
			return m_badge;
		}

		@Override
		public String getPrice(Context context) {
			return m_price;
		}

		@Override
		public List getFeatures(Context context) {
			return m_descriptions;
		}

		@Override
		public CharSequence getDescription(Context context) {
			return m_product.shortDescription;
		}

		@Override
		public Drawable getIcon(Context context, int resId) {
			return m_product.getIconDrawable();
		}

		@Override
		public boolean hasChanged(PlanItem other) {
			// Only distinct store items for a matching product are compared here. Any difference
			// in plan definition, price label or badge counts as a change.
			if (this != other && other instanceof StorePlanItem) {
				StorePlanItem item = (StorePlanItem)other;
				if (m_product.matches(item.m_product)) {
					return !m_product.equalsPlan(item.m_product) || !StringUtils.equals(m_price, item.m_price)
							|| !PlanBadge.areEqual(m_badge, item.m_badge);
				}
			}
			// Mirrors SubscriptionPlanItem: a subscription item for the same product also counts
			// as changed.
			return other instanceof SubscriptionPlanItem && isSamePlan(other);
		}
	}

	/**
	 * Returns the best offer's price text with the raw price styled, or null when PlanManager has
	 * no best offer.
	 */
	public static CharSequence getHighlightedPrice(Context context, CharacterStyle style) {
		PlanManager.PlanInfo offer = PlanManager.instance().findBestOffer();
		if (offer != null) {
			String price = formatPrice(context, PriceFormat.PriceSlashDuration, offer.label,
					offer.interval, PaymentsManager.getInstance().hasPendingPurchases());
			// Finds the raw label inside the formatted text. If formatting changed the label so it
			// no longer appears, the unstyled text is returned. For example, $4.99 inside $4.99 /
			// month starts at 0, so the span covers 0 to 5.
			int pos = price.indexOf(offer.label);
			if (pos >= 0) {
                SpannableStringBuilder result = new SpannableStringBuilder(price);
                result.setSpan(style, pos, pos + offer.label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                return result;
            }
			return price;
        }
		return null;
	}

	/**
	 * Builds a store payment product from the default plan's token, period text and price text.
	 * Returns null when there is no default plan.
	 */
	public static PaymentsManager.PaymentProduct getPlanTokenDetails() {
		ProductDetails details = PlanManager.instance().getDefaultPlan();
		return details != null ? PlanFactory.googlePlayProduct(details.getToken(), details.getPeriodText(), details.getPriceText()) : null;
	}

	// Price and duration of the best offer
	public static String getPriceSlashDuration(Context context) {
		// Same price text as getHighlightedPrice but without a span, or null when there is no best
		// offer.
		PlanManager.PlanInfo offer = PlanManager.instance().findBestOffer();
		return offer != null ? formatPrice(context, PriceFormat.PriceSlashDuration, offer.label,
						offer.interval, PaymentsManager.getInstance().hasPendingPurchases()) : null;
	}

	/**
	 * Looks for the plan holding the high-price subscription id. It checks the current plan first,
	 * then the visible plans in order, and otherwise uses SeldeVo.createDeluxe.
	 */
	private static SeldeVo findCurrentPlan() {
		SubscriptionProduct product = SubscriptionProduct.createHighPriceProduct();
		PlanState plan = PlanManager.instance().getPlan();
		if (plan != null && plan.isPlanFor(product.subscriptionId))
			return plan.getProduct();

		for (SeldeVo vpn : (List<SeldeVo>) PlanManager.instance().getVisiblePlans())
			if (vpn.hasSubscription(product.subscriptionId))
				return vpn;

		return SeldeVo.createDeluxe();
	}

	/**
	 * Resolved again on each call, so the icon follows changes in the current plan.
	 */
	public static Drawable getCurrentIcon() {
		return findCurrentPlan().getIconDrawable();
	}

	/**
	 * Used by DeprecatedPlanItem to fill its message placeholder.
	 */
	public static String getCurrentName() {
		return findCurrentPlan().title;
	}

	/**
	 * Tints the premium plus tier label at the given size dimension; width is passed through to
	 * DrawableHelper.
	 */
	public static Drawable getPremiumPlusIcon(Context context, int dimenRes, int width) {
		return DrawableHelper.getTintedDrawable(context,
				PurchaseDialogs.planLabelRes(com.opera.max.web.PlanManager.PlanTier.PremiumPlus), dimenRes, width);
	}

	/**
	 * Returns null when there is no plan or the plan is not Android-scoped. Unlike getCurrentName,
	 * it has no fallback product.
	 */
	public static String getCurrentPlanName() {
		PlanState plan = PlanManager.instance().getPlan();
		return plan == null || !plan.getProduct().androidScope ? null : plan.getProduct().title;
	}

	/**
	 * The low product id, the same one isSkuSupported accepts.
	 */
	public static String getDefaultSku() {
		return SubscriptionProduct.PRODUCT_ID_LOW;
	}

	/**
	 * True when any subscribed plan matches the product; getBadge uses this to decide on the NEW
	 * badge.
	 */
	private static boolean containsProduct(SeldeVo product) {
		for (SeldeVo exist : (List<SeldeVo>) PlanManager.instance().getSubscribedPlans())
			if (exist.matches(product))
				return true;

		return false;
	}

	/**
	 * Rendered by BadgeRenderer from the new-badge background and its two colours, with the text
	 * NEW.
	 */
	public static Bitmap getNewBadgeBitmap() {
		return BadgeRenderer.getInstance().getBadge(R.drawable.badge_new_background,
				R.color.new_badge_primary, R.color.new_badge_secondary, "NEW");
	}

	/**
	 * A matching discount takes priority and shows its priority negated. For example, priority 20
	 * is formatted as -20. Otherwise a subscribed product gets the NEW badge, and any other
	 * product gets no badge.
	 */
	static PlanBadge getBadge(SeldeVo product) {
		PlanSelection.RankedPlan offer = PlanManager.instance().getDiscounts().findMatching(product);
		if (offer != null)
			return new PlanBadge(R.drawable.badge_discount, StringUtils.formatNumber(-offer.priority));
		return containsProduct(product) ? new PlanBadge(R.drawable.badge_new, "NEW") : null;
	}

	/**
	 * An aggregated offer mode covers several periods, so it uses the From wording.
	 */
	enum PriceFormat {
		PriceSlashDuration,			// for example: $12.99 / month
		FromPriceSlashDuration;		// for example: From $12.99 / month

		static PriceFormat fromMode(PlanManager.PlanInfo.Mode mode) {
			return mode.isAggregated() ? FromPriceSlashDuration : PriceSlashDuration;
		}
	}

	/**
	 * Spaces out bare slashes. For example, $1/5 minutes becomes $1 / 5 minutes, while text that
	 * already has a spaced slash is left as it is. The replacement applies to every slash in the
	 * text, including any inside the price.
	 */
	static String formatPrice(Context context, PriceFormat format, String price,
							  SubscriptionPeriod interval, boolean isTest) {
		String text = buildPriceText(context, format, price, interval, isTest);
		if (text.contains("/") && !text.contains(" / "))
			text = text.replace("/", " / ");
		return text;
	}

	private static String buildPriceText(Context context, PriceFormat format, String price,
			SubscriptionPeriod interval, boolean isTest) {
		// From pricing uses the shorter from-price strings instead of the exact-period formats.
		final boolean ignoreTime = format == PriceFormat.FromPriceSlashDuration;
		String prefixText = ignoreTime ? "From " : "";
		// isTest adds the test marker to each result and is also passed to interval.resolve, which
		// picks the case.
		final String suffixText = isTest ? " (test)" : "";

		switch (interval.resolve(isTest)) {
			// The minute-length periods use fixed English text with a bare slash, and formatPrice
			// then adds spaces around it.
			case SD_5_minutes:
				return prefixText + price + "/" + "5 minutes" + suffixText;
			case SD_10_minutes:
				return prefixText + price + "/" + "10 minutes" + suffixText;
			case SD_15_minutes:
				return prefixText + price + "/" + "15 minutes" + suffixText;
			case SD_30_minutes:
				return prefixText + price + "/" + "30 minutes" + suffixText;
			// The fixed periods each have two string resources, one for From mode and one for the
			// exact period; both receive the price as their argument.
			case SD_1_week:
				return context.getString(ignoreTime ? R.string.v2_1_week_plan_price
						: R.string.v2_one_week_plan_price_format, price) + suffixText;
			case SD_4_weeks:
				return context.getString(ignoreTime ? R.string.v2_4_weeks_plan_price
						: R.string.v2_four_weeks_plan_price_format, price) + suffixText;
			case SD_1_year:
				return context.getString(ignoreTime ? R.string.v2_1_year_plan_price
						: R.string.v2_one_year_plan_price_format, price) + suffixText;
			case SD_30_days:
				return context.getString(ignoreTime ? R.string.v2_30_days_plan_price
						: R.string.v2_thirty_days_plan_price_format, price) + suffixText;
			// In From mode, month and year periods use plural resources with the count as both
			// quantity and second argument. For example, 3 months passes the price and 3.
			case SD_3_months: {
				final int months = 3;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_months, months, price, months) + suffixText
						: context.getString(R.string.v2_three_months_plan_price_format, price) + suffixText;
			}
			case SD_6_months: {
				final int months = 6;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_months, months, price, months) + suffixText
						: context.getString(R.string.v2_six_months_plan_price_format, price) + suffixText;
			}
			case SD_9_months: {
				final int months = 9;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_months, months, price, months) + suffixText
						: context.getString(R.string.v2_nine_months_plan_price_format, price) + suffixText;
			}
			case SD_18_months: {
				final int months = 18;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_months, months, price, months) + suffixText
						: context.getString(R.string.v2_eighteen_months_plan_price_format, price) + suffixText;
			}
			case SD_2_years: {
				final int years = 2;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_years, years, price, years) + suffixText
						: context.getString(R.string.v2_two_years_plan_price_format, price) + suffixText;
			}
			case SD_3_years: {
				final int years = 3;
				return ignoreTime
						? context.getResources().getQuantityString(R.plurals.v2_from_price_years, years, price, years) + suffixText
						: context.getString(R.string.v2_three_years_plan_price_format, price) + suffixText;
			}
			// Any period not listed above uses the month price format, or the annual from-price
			// string in From mode.
			default:
				return context.getString(ignoreTime ? R.string.v2_annual_subscription_price
						: R.string.v2_month_plan_price_format, price) + suffixText;
		}
	}

	/**
	 * Only a subscription item whose plan state has a SKU counts as active; store and fixed items
	 * return false.
	 */
	public static boolean isActiveSubscription(PlanItem item) {
		return item instanceof SubscriptionPlanItem && ((SubscriptionPlanItem)item).m_planState.hasSku();
	}

	/**
	 * Immutable badge value. Its constructor is private, so only this class creates badges,
	 * through getBadge.
	 */
	public static class PlanBadge {
		// Drawable resource of the badge
		public final int resId;

		// Short badge text
		public final String text;

		private PlanBadge(int badgeRes, String badgeText) {
			this.resId = badgeRes;
			this.text = badgeText;
		}

		/**
		 * Null-safe: two nulls are equal, one null is not, and otherwise resource and text must
		 * both match.
		 */
		private static boolean areEqual(PlanBadge badge1, PlanBadge badge2) {
			return badge1 == badge2 || badge1 != null && badge2 != null
					&& badge1.resId == badge2.resId && StringUtils.equals(badge1.text, badge2.text);
		}
	}

	/**
	 * Where the current subscription came from compared with this app's store listing;
	 * PurchaseOption.create works it out.
	 */
	public enum GooglePlayState {
		GPMyPackageSameToken,               // from GP. Same package. Same token
		GPMyPackageAnotherToken,            // from GP. Same package. Another token
		GPMyPackageTokenInHistory,          // from GP. Same package. Token in history
		GPMyPackageTokenUnknown,            // from GP. Same package. Unknown token
		GPAnotherPackage,                   // from GP. Another package
		NonGp;                              // another store or direct

		public boolean isNonGp() {
			return this == NonGp;
		}

		public boolean isAnotherToken() {
			return this == GPMyPackageAnotherToken;
		}

		public boolean isSameToken() {
			return this == GPMyPackageSameToken;
		}

		public boolean isTokenInHistory() {
			return this == GPMyPackageTokenInHistory;
		}

		public boolean isTokenUnknown() {
			return this == GPMyPackageTokenUnknown;
		}

		public boolean isAnotherPackage() {
			return this == GPAnotherPackage;
		}
	}

	public static class PurchaseOption {
		private final PlanState m_planState;
		private final GooglePlayState m_googlePlayState;
		private final PaymentProduct m_product;

		/**
		 * Classifies the current plan's source. A non-store source gives NonGp, and a store
		 * purchase without a SKU gives GPAnotherPackage. With a SKU, known plan details are
		 * matched by token, period and price text. Without details, PlanManager's check on the
		 * store SKU and plan id gives token in history or unknown. Returns null when there is no
		 * plan.
		 */
		public static PurchaseOption create() {
			PlanState plan = PlanManager.instance().getPlan();
			if (plan == null) return null;

			GooglePlayState gpState;
			GooglePlayProduct googlePlay = GooglePlayProduct.asGooglePlay(plan.getSource());
			if (googlePlay != null) {
				String sku = plan.getSku();
				if (StringUtils.isEmpty(sku)) {
					gpState = GooglePlayState.GPAnotherPackage;
				} else {
					ProductDetails planDetails = PlanManager.instance().getPlanByKey(sku);
					if (planDetails != null) {
						if (googlePlay.matchesProduct(planDetails.getToken(), planDetails.getPeriodText(), planDetails.getPriceText()))
							gpState = GooglePlayState.GPMyPackageSameToken;
						else
							gpState = GooglePlayState.GPMyPackageAnotherToken;
					} else {
						if (!PlanManager.instance().isEnabledFor(googlePlay.getSku(), googlePlay.getPlanId()))
							gpState = GooglePlayState.GPMyPackageTokenUnknown;
						else
							gpState = GooglePlayState.GPMyPackageTokenInHistory;
					}
				}
			} else {
				gpState = GooglePlayState.NonGp;
			}

			// Otherwise the user is sent to the Google Play subscriptions page
			PaymentProduct product = gpState.isNonGp()
					|| gpState.isAnotherPackage()
					|| gpState.isSameToken()
					|| plan.isActive() && gpState.isTokenInHistory()
					? plan.getSource()
					: PlanFactory.otherProduct("https://accounts.google.com/AccountChooser?prompt=select_account&continue=https://myaccount.google.com/subscriptions",
					PurchaseMode.Direct);
			// The product chosen above backs getMode, getUrl and getManageSubscriptionProduct.
			return new PurchaseOption(plan, gpState, product);
		}

		private PurchaseOption(PlanState planState, GooglePlayState googlePlayState, PaymentProduct product) {
			m_planState = planState;
			m_googlePlayState = googlePlayState;
			m_product = product;
		}

		public PurchaseMode getMode() {
			return m_product.getMode();
		}

		public String getUrl() {
			return m_product.getUrl();
		}

		public GooglePlayState getGooglePlayState() {
			return m_googlePlayState;
		}

		/**
		 * Null when the plan's source is not a store purchase.
		 */
		public String getPackageName() {
			GooglePlayProduct gp = GooglePlayProduct.asGooglePlay(m_planState.getSource());
			return gp != null ? gp.getPackageName() : null;
		}

		public Drawable getIcon() {
			return m_planState.getProduct().getIconDrawable();
		}

		public boolean isAutoRenew() {
			return m_planState.isAutoRenew();
		}

		public boolean hasSku() {
			return m_planState.hasSku();
		}

		public boolean isActive() {
			return m_planState.isActive();
		}

		/**
		 * Null-safe comparison with the plan's SKU, so a null argument matches a plan without a
		 * SKU.
		 */
		public boolean isSku(String sku) {
			return StringUtils.equals(sku, m_planState.getSku());
		}
	}

	/**
	 * Light wrapper over a subscribed product, returned by getAllProducts; createDefault wraps the
	 * deluxe product.
	 */
	public static class ProductPlan {
		private final SeldeVo m_product;

		public static ProductPlan createDefault() {
			return new ProductPlan(SeldeVo.createDeluxe());
		}

		private ProductPlan(SeldeVo product) {
			m_product = product;
		}

		public String getTitle() {
			return m_product.title;
		}

		public Drawable getIcon() {
			return m_product.getIconDrawable();
		}

		public boolean hasSku(String sku) {
			return m_product.hasSubscription(sku);
		}

		/**
		 * True only for a subscription or store item whose product matches; the fixed basic,
		 * premium, deluxe and deprecated items never match.
		 */
		public boolean matches(PlanItem item) {
			return item instanceof SubscriptionPlanItem
					&& ((SubscriptionPlanItem)item).m_planState.getProduct().matches(m_product)
					|| item instanceof StorePlanItem
					&& ((StorePlanItem)item).m_product.matches(m_product);
		}

		/**
		 * Null-safe: two nulls are equal, and otherwise SeldeVo.isSamePlan decides.
		 */
		public static boolean areEqual(ProductPlan prod1, ProductPlan prod2) {
			if (prod1 == prod2) return true;
			if (prod1 == null || prod2 == null) return false;
			return SeldeVo.isSamePlan(prod1.m_product, prod2.m_product);
		}
	}

	/**
	 * Decides which upgrade prompt applies and whether it is hidden; null means no prompt.
	 */
	public static class PlanUpgradeState {
		private final PaymentsManager.PlanType m_planType;
		private final boolean m_isHidden;

		public static PlanUpgradeState create() {
			PlanState plan = PlanManager.instance().getPlan();
			// An Android-scoped plan that is active (not on hold) yields an Android VPN upgrade
			// state, hidden while it auto-renews.
			if (plan != null && plan.getProduct().androidScope && plan.isActive()) {
				return new PlanUpgradeState(PaymentsManager.PlanType.AndroidSeldeVo, plan.isAutoRenew());
			}
			// Otherwise premium tier users get the deluxe plan type, hidden unless the default
			// subscription is canceled; everyone else gets null.
			if (com.opera.max.web.PlanManager.getInstance().isPremium()) {
				return new PlanUpgradeState(PaymentsManager.PlanType.DeluxePlan,
						!PlanManager.instance().getDefaultStatus().isCanceled());
			}
			return null;
		}

		private PlanUpgradeState(PaymentsManager.PlanType planType, boolean isHidden) {
			m_planType = planType;
			m_isHidden = isHidden;
		}

		public PaymentsManager.PlanType getPlanType() {
			return m_planType;
		}

		public boolean isHidden() {
			return m_isHidden;
		}

		public boolean isVisible() {
			return !m_isHidden;
		}
	}

	/**
	 * Drawable and colours copied from a SeldeVo badge when a discount selection shares one.
	 */
	public static class PlanIcon {
		public final Drawable drawable;
		public final int primaryColor;
		public final int secondaryColor;

		/**
		 * Returns -1 for a null icon, which as a packed colour int is opaque white.
		 */
		public static int primaryColorOf(PlanIcon icon) {
			return icon != null ? icon.primaryColor : -1;
		}

		public static int secondaryColorOf(PlanIcon icon) {
			return icon != null ? icon.secondaryColor : -1;
		}

		/**
		 * Drawables are compared by identity, so two separate but identical-looking drawables
		 * count as different.
		 */
		public static boolean areEqual(PlanIcon icon1, PlanIcon icon2) {
			if (icon1 == icon2) return true;
			return icon1 != null && icon2 != null
					&& icon1.drawable == icon2.drawable
					&& icon1.primaryColor == icon2.primaryColor
					&& icon1.secondaryColor == icon2.secondaryColor;
		}

		/**
		 * A null icon shows the default plan icon resource instead of clearing the view.
		 */
		public static void applyTo(ImageView imageView, PlanIcon icon) {
			if (icon != null) {
				imageView.setImageDrawable(icon.drawable);
			} else {
				imageView.setImageResource(R.drawable.plan_icon_default);
			}
		}

		private PlanIcon(SeldeVo.Badge badge) {
			drawable = badge.drawable;
			primaryColor = badge.primaryColor;
			secondaryColor = badge.secondaryColor;
		}
	}

	/**
	 * Range from the cheapest to the priciest discount priority, with an optional title,
	 * description and icon from the shared discount.
	 */
	public static class PlanOffer {
		public final int	min;
		public final int	max;
		private final String min_title;
		private final String min_shortDescription;
		private final PlanIcon icon;

		/**
		 * Fixed range of 75 to 80 with no title, description or icon.
		 */
		public static PlanOffer createDefault() {
			return new PlanOffer(75, 80, null, null, null);
		}

		private PlanOffer(int min, int max, String min_title, String min_shortDescription, PlanIcon minBadge) {
			this.min = min;
			this.max = max;
			this.min_title = min_title;
			this.min_shortDescription = min_shortDescription;
			this.icon = minBadge;
		}

		/**
		 * Draws the upper bound max as a count badge limited to maxDigits digits.
		 */
		public Bitmap getBadgeBitmap(int maxDigits) {
			return BadgeRenderer.getInstance().getCountBadge(maxDigits, max);
		}

		public String getTitle() {
			return min_title;
		}

		// The description is only given together with a title
		public String getDescription() {
			return getTitle() != null ? min_shortDescription : null;
		}

		public PlanIcon getIcon() {
			return icon;
		}

		/**
		 * Null-safe field-by-field comparison; the icons are compared through PlanIcon.areEqual.
		 */
		public static boolean areEqual(PlanOffer offer1, PlanOffer offer2) {
			if (offer1 == offer2) return true;
			if (offer1 == null || offer2 == null) return false;
			return offer1.min == offer2.min
					&& offer1.max == offer2.max
					&& StringUtils.equals(offer1.min_title, offer2.min_title)
					&& StringUtils.equals(offer1.min_shortDescription, offer2.min_shortDescription)
					&& PlanIcon.areEqual(offer1.icon, offer2.icon);
		}
	}

	// Returns the current offer range, or null when there is none
	public static PlanOffer getPendingOffer() {
		PlanManager planManager = PlanManager.instance();
		PlanState plan = planManager.getPlan();
		PlanSelection selection = planManager.getDiscounts();
		// An offer exists only when the user has no Android-scoped plan and the discount selection
		// has a range. Both ends of the range must also be present.
		if ((plan == null || !plan.getProduct().androidScope) && selection.hasRange()) {
			PlanSelection.RankedPlan minPlan = selection.getCheapest();
			PlanSelection.RankedPlan maxPlan = selection.getPriciest();
			if (minPlan != null && maxPlan != null) {
				DiscountInfo themeDiscount = selection.getCommonDiscount();
				SeldeVo.Badge themeBadge = selection.getCommonBadge();
				// For example, a cheapest priority of 10 and a priciest of 30 give min 10 and max
				// 30. Title and description come from the common discount when there is one.
				return new PlanOffer(minPlan.priority, maxPlan.priority,
						themeDiscount != null ? themeDiscount.title : null,
						themeDiscount != null ? themeDiscount.shortDescription : null,
						themeBadge != null ? new PlanIcon(themeBadge) : null);
			}
		}
		return null;
	}

	/**
	 * Returns either the plan's own source or the subscriptions-page product chosen by
	 * PurchaseOption.create; null when there is no plan.
	 */
	public static PaymentProduct getManageSubscriptionProduct() {
		PurchaseOption option = PurchaseOption.create();
		return option != null ? option.m_product : null;
	}

	public static boolean isPurchaseRestorable() {
		return PlanManager.instance().isSynced();
	}

	public static boolean isSubscriptionRestorable() {
		return PlanManager.instance().hasVisiblePlan();
	}

	/**
	 * Maps each item type to a status based on the current tier reported by the web PlanManager.
	 */
	public static PlanStatus getPlanStatus(PlanItem item) {
		com.opera.max.web.PlanManager.PlanTier currentTier = com.opera.max.web.PlanManager.getInstance().getCurrentPlan();

		switch (item.getType()) {
			case Basic:
				// Basic is active on the basic tier and available on any other tier.
				return currentTier.isBasicTier() ? PlanStatus.Active : PlanStatus.Available;
			case Premium:
				return currentTier.isFreemiumTier() ? PlanStatus.Active : PlanStatus.Available;
			case Deluxe:
				// Deluxe is active for premium tier users unless the default subscription is
				// canceled. Otherwise it is not listed while deluxe is enabled, and it is
				// unsupported until PlanManager is unfrozen.
				if (currentTier.isPremiumTier()) {
					return PlanManager.instance().getDefaultStatus().isCanceled()
							? PlanStatus.Canceled
							: PlanStatus.Active;
				}
				if (isDeluxeEnabled()) return PlanStatus.NotInList;
				return !PlanManager.instance().isUnfrozen() ? PlanStatus.Unsupported : PlanStatus.Available;
			case DeprecatedDeluxePlus:
				return PlanStatus.NotInList;
			case AndroidSeldeVo:
			case NonAndroidSeldeVo:
				// For store items, active products and products with no subscriptions are not
				// listed, and while frozen the item is unsupported. A product holding the target
				// plan's token is marked as having a purchase.
				if (item instanceof StorePlanItem) {
					StorePlanItem storePlanItem = (StorePlanItem)item;
					if (storePlanItem.m_product.active) return PlanStatus.NotInList;
					if (!storePlanItem.m_product.hasSubscriptions()) return PlanStatus.NotInList;
					if (!PlanManager.instance().isUnfrozen()) return PlanStatus.Unsupported;

					ProductDetails details = PlanManager.instance().findTargetPlan();
					return details != null && storePlanItem.containsSku(details.getToken())
							? PlanStatus.AvailableHasPurchase
							: PlanStatus.Available;
				}
				if (item instanceof SubscriptionPlanItem) {
					SubscriptionPlanItem subscriptionPlanItem = (SubscriptionPlanItem)item;
					// For subscription items, an inactive plan is on hold, a plan that does not
					// auto-renew is canceled, and any other plan is active.
					if (!subscriptionPlanItem.m_planState.isActive()) return PlanStatus.OnHold;
					if (!subscriptionPlanItem.m_planState.isAutoRenew()) return PlanStatus.Canceled;
					return PlanStatus.Active;
				}
				// Any other item reporting a SeldeVo type falls through to NotInList.
				break;
		}

		return PlanStatus.NotInList;
	}

	/**
	 * Returns true when the selection was handled, either by calling the listener now or by
	 * posting the dialog; false means nothing was started.
	 */
	public static boolean selectPlan(Context context, PlanItem planItem, PlanSelectListener listener) {
		SeldeVo product;
		String sku;

		if (planItem instanceof StorePlanItem) {
			product = ((StorePlanItem)planItem).m_product;
			// An active store product cannot be selected. Store items pass a null SKU to
			// getVisibleSubscriptions.
			if (product.active) return false;
			sku = null;
		} else if (planItem instanceof SubscriptionPlanItem) {
			SubscriptionPlanItem subscriptionPlanItem = (SubscriptionPlanItem)planItem;
			product = subscriptionPlanItem.m_planState.getProduct();
			sku = subscriptionPlanItem.m_planState.getSku();
			// An active subscription with a SKU goes straight to the listener with that SKU;
			// without a SKU, nothing is selected.
			if (product.active) {
				if (sku != null) {
					PurchaseDialogs.logPurchaseEvent("sku_dialog", product.planId);
					listener.onPlanSelected(planItem, sku);
					return true;
				}
				return false;
			}
		} else {
			return false;
		}

		// Logged before the subscription list is checked, so it is recorded even when the method
		// then returns false.
		PurchaseDialogs.logPurchaseEvent("sku_dialog", product.planId);

		List subscriptions = product.getVisibleSubscriptions(sku);
		if (subscriptions.isEmpty()) return false;

		// A single subscription is chosen directly when there is no SKU or it matches the SKU. For
		// example, one subscription with a different SKU falls through to the dialog.
		if (subscriptions.size() == 1 && (sku == null || StringUtils.equals(sku, ((SubscriptionProduct)subscriptions.get(0)).subscriptionId))) {
			listener.onPlanSelected(planItem, ((SubscriptionProduct)subscriptions.get(0)).subscriptionId);
			return true;
		}

		// Several subscriptions to choose from: let the user pick one in a dialog
		Activity activity = ActivityUtils.getActivity(context);
		// Any other kind of context returns false, because the dialog needs a FragmentActivity.
		if (activity instanceof FragmentActivity) {
			// Posted on the main thread handler after 300 ms; on this path the listener is not
			// called from here.
			MainThread.getInstance().getHandler().postDelayed(() -> showPurchaseDialog(activity, product), 300);
			return true;
		}

		return false;
	}

	private static void showPlanDialog(Activity activity, SeldeVo product) {
		// The cast holds for calls from selectPlan, which checks for FragmentActivity before
		// posting.
		VpnSkuSelectionDialog.show((FragmentActivity)activity, product.planId);
	}

	// Shows purchase dialog for specified plan
	public static void showPurchaseDialog(Activity activity, SeldeVo product) {
		showPlanDialog(activity, product);
	}

    /**
     * A null icon falls back to the premium plus tier icon, sized by the plan icon dimension and
     * the given width.
     */
    public static void setPlanIcon(ImageView view, Drawable icon, int width) {
		if (icon != null) {
			view.setImageDrawable(icon);
		} else {
			view.setImageDrawable(getPremiumPlusIcon(view.getContext(), R.dimen.plan_icon_size, width));
		}
	}

	/**
	 * A null activity is ignored; otherwise the SKU selection dialog is dismissed if it is
	 * showing.
	 */
	public static void closeDialog(FragmentActivity activity) {
		if (activity != null)
			VpnSkuSelectionDialog.dismissIfShown(activity);
	}
}
