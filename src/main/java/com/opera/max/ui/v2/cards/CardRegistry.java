/*
 * Builds the list of card views for a card screen. Each CardType is bound to a CardItem that
 * scores, creates and binds its card view. buildList takes a CardState snapshot and asks every
 * item for a priority, drops those that return -1, and groups the rest by CardCategory. It cuts
 * each exclusive category down to one card, caps the ranked cards by max and orders the result
 * with TYPE_COMPARATOR. It then creates, binds, tags and counts one view per entry. CardState
 * reads the settings and connection state once, so every item judges the same values, and matches
 * compares two snapshots field by field.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import resources.IdRes;
import app.ui.BitUtils;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class CardRegistry {

    /**
     * Every card the registry can offer. buildList walks values() in declaration order, so for a
     * non-exclusive requested category the type declared first is the one that gets placed first.
     */
    public enum CardType {
        AdCarousel(AdCardCarousel.homeCarouselItem),
        AdBig(AdCard.factory),
        AdSkinny(AdCard.skinnyFactory),
        BgDataAlertOptIn(BgDataAlertOptInCard.displayRule),
        ConnectVpn(ConnectVpnCard.visibilityRule),
        Hurray(HurrayCard.factory),
        IncreaseSavings(IncreaseSavingsCard.factory),
        NotificationOptIn(NotificationOptInCard.cardItem),
        Protect(ProtectCard.protectCardType),
        PrivacyActivated(PrivacyActivatedCard.rule),
        SavingsActivated(SavingsActivatedCard.descriptor),
        PrivacyStats(PrivacyStatsCard.privacyCardType),
        RateUs(RateUsCard.descriptor),
        SeeTimeline(SeeTimelineCard.timelineSpec),
        Share(ShareCard.factory),
        TopSavers(TopSaversCard.savingsCardType),
        UsageAccess(UsageAccessCard.visibilityRule),
        WastedData(WastedDataCard.savingsCardSpec),
        CamouflagedIP(CamouflagedIPCard.visibilityRule),
        OemManagePrivacy(OemManagePrivacyCard.factory),
        WifiMetadata(WifiMetadataCard.scanCardType),
        PrivacyRequestCount(PrivacyRequestCountCard.cardDescriptor),
        Settings(SettingsCard.factory),
        SavingsReport(SavingsReportCard.factory),
        WastedReport(WastedReportCard.factory),
        PrivacyReport(PrivacyReportCard.factory),
        TurnSavings(TurnSavingsCard.savingsCardType),
        YouTube(YouTubeCard.cardType),
        SavingsReportSimple(SavingsReportSimpleCard.savingsReportSpec),
        PrivacyReportSimple(PrivacyReportSimpleCard.cardType),
        SBrowser(SBrowserCard.descriptor),
        SBrowserBig(SBrowserCardBig.descriptor),
        AddTime(AddTimeCard.addTimeRule),
        WebApp(WebAppCard.ultraAppSpec),
        WebAppBig(WebAppCardBig.ultraAppSpec),
        WebApps(WebAppsCard.factory),
        WebGames(WebAppsCard.gamesFactory),
        FreeBasics(FreeBasicsCard.placementRule),
        FreeBasicsBig(FreeBasicsCardBig.placementRule),
        AddUltraLauncherShortcut(AddUltraLauncherShortcutCard.ultraRule),
        AddUltraLauncherShortcutBig(AddUltraLauncherShortcutCardBig.bigRule),
        WhatAreUltraApps(WhatAreUltraAppsCard.factory),
        VpnProhibited(VpnProhibitedCard.visibilityRule),
        Upgrade(UpgradeCard.cardPriority),
        UpgradeBig(UpgradeCardBig.cardPriority),
        ActivePlan(ActivePlanCard.cardItem),
        ActivePlanBig(ActivePlanCardBig.cardItem),
        PremiumFeature(PremiumFeatureCard.rule),
        DnsSmall(DnsCardSmall.cardDefinition),
        DnsBig(DnsCardBig.cardDefinition),
        DnsProviderSmall(DnsProviderCardSmall.placementRule),
        DnsActiveSmall(DnsActiveCardSmall.cardDefinition),
        DnsActiveBig(DnsActiveCardBig.cardDefinition),
        DnsDisconnectedSmall(DnsDisconnectedCardSmall.cardDefinition),
        DnsIncompatibleSmall(DnsIncompatibleCardSmall.placementRule),
        DnsIncompatibleBig(DnsIncompatibleCardBig.cardDefinition),
        UnprotectedAppsSmall(UnprotectedAppsCardSmall.unprotectedCardType),
        BlockedAppsSavings(BlockedAppsSavingsCard.visibilityRule),
        BlockedAppsBgData(BlockedAppsBgDataCard.visibilityRule),
        BlockedAppsMobile(BlockedAppsNetworkCard.mobileVisibilityRule),
        BlockedAppsWifi(BlockedAppsNetworkCard.wifiVisibilityRule),
        WebAppNotifications(WebAppNotificationsCard.notificationSpec),
        BgDataTopApps(BgDataTopAppsCard.showRule),
        MobileDataTopApps(MobileDataTopAppsCard.mobileDataAppsSpec),
        WiFiHistory(WifiHistoryCard.cardDescriptor),
        WifiConnectedDevicesSummary(WifiConnectedDevicesSummaryCard.cardDescriptor),
        ScanWiFi(ScanWiFiCard.wifiCardSpec),
        WiFiAlerts(WiFiAlertsCard.factory),
        AndroidPrivateDnsActive(AndroidPrivateDnsActiveCard.factory),
        SwitchLocation(SwitchLocationCard.locationCardInfo),
        LocationBrowsingFrom(LocationBrowsingFromCard.visibilityRule),
        LocationDisconnected(LocationDisconnectedCard.visibilityRule),
        LocationUnprotectedApps(LocationUnprotectedAppsCard.locationCardSpec),
        UnregisterVpnPurchase(UnregisteredVpnPurchaseCard.cardPriority),
        PurchaseFromAnotherAccount(PurchaseFromAnotherAccountCard.cardDescriptor),
        PrivateDnsPausedWarning(PrivateDnsPausedWarningCard.warningCardType),
        SignInSamsung(SignInSamsungCard.factory),
        AccountHold(AccountHoldCard.visibilityRule),
        UpgradeToDeluxe(UpgradeToDeluxeCard.cardPriority),
        UpgradeToDeluxeBig(UpgradeToDeluxeCardBig.cardPriority),
        UltraLauncherLink(UltraLauncherLinkCard.alwaysVisibleCardType),
        UpgradeFromDeluxe(UpgradeFromDeluxeCard.cardPriority),
        MigrateFromDeluxePlus(MigrateFromDeluxePlusCard.migrateCardSpec),
        VpnDiscount(VpnDiscountCard.visibilityRule),
        VpnNewPlans(VpnNewPlansCard.visibilityRule),
        AllowNotifications(StatusCardBase.cardType),
        SunsetBig(SunsetCardBig.sunsetCardInfo),
        Sunset(SunsetCard.factory);

        /**
         * fromItem matches by identity and returns the first type declared with a given item.
         */
        public final CardItem factory;
        /**
         * Number of views of this type that buildList has created. It lives on the enum constant,
         * so it grows across calls for the life of the process and nothing here resets it.
         * compareTypes orders entries by it.
         */
        private int count;

        CardType(CardItem factory) {
            this.factory = factory;
        }

        /**
         * Linear scan over values(). Returns null for a null item or for an item that no type is
         * declared with.
         */
        public static CardType fromItem(CardItem item) {
            if (item == null)
                return null;
            for (CardType value : CardType.values()) {
                if (value.factory == item)
                    return value;
            }
            return null;
        }

        /**
         * Reads back the tag that tagView writes. Returns null when the view is null, has no such
         * tag or holds a tag of another class.
         */
        public static CardType fromView(View view) {
            return (view != null && view.getTag(IdRes.card_type_tag) instanceof CardType)
                    ? (CardType) view.getTag(IdRes.card_type_tag)
                    : null;
        }

        /**
         * buildList calls this only for views it actually created and returned, so a type whose
         * view comes back null is not counted.
         */
        public void increment() {
            count++;
        }

        /**
         * Only these three types count as ads. The AdSkinny category is a separate value from the
         * AdSkinny type.
         */
        public boolean isAd() {
            return this == AdCarousel || this == AdBig || this == AdSkinny;
        }

        /**
         * A null view is ignored. The tag key is the same one that fromView reads.
         */
        public void tagView(View view) {
            if (view != null)
                view.setTag(IdRes.card_type_tag, this);
        }
    }

    /**
     * Dummy is the only filter, so the filter field never makes two CardStates differ in matches.
     */
    public enum CardFilter {
        Dummy,
    }

    public enum CardCategory {
        /**
         * Bit 0 marks a category as always visible and bit 1 as exclusive, as the two methods
         * below test. For example, Savings (0b11) is both, UltraApp (0b10) is only exclusive and
         * Other (0) is neither. Several categories share the same bits and differ only by
         * identity.
         */
        AlwaysVisible(0b00000001),
        UltraApp(0b00000010),
        Savings(0b00000011),
        Privacy(0b00000011),
        Ad(0b00000011),
        AdSkinny(0b00000011),
        SBrowser(0b00000010),
        FreeBasics(0b00000011),
        FreeBasicsDebugView(0b00000010),
        Premium(0b00000010),
        PremiumAlwaysVisible(0b00000011),
        DnsPicker(0b00000010),
        WiFiDeviceScanner(0b00000010),
        Sunset( 0b00000011),
        Other(0b00000000);

        final int flags;

        CardCategory(int flags) {
            this.flags = flags;
        }

        boolean isAlwaysVisible() {
            // Cards of such a category skip the score ranking and are always listed.
            return BitUtils.hasFlag(flags, 0b00000001);
        }

        boolean isExclusive() {
            // Only one card from the category should be visible at a time.
            return BitUtils.hasFlag(flags, 0b00000010);
        }
    }

    /**
     * Per-type card behaviour. getPriority returns -1 to hide the card; any other value ranks it,
     * and cardContext may be null there. isAvailable is a separate test that only getVisibleTypes
     * uses. createView may return null, in which case buildList skips the card.
     */
    public interface CardItem {

        int getPriority(Context context, CardState state, CardContext cardContext);
        boolean isAvailable(Context context, CardState state);
        void bind(View view, CardState state);
        View createView(Context context);

        CardCategory getCategory();
    }

    /**
     * One candidate inside buildList: a type and either its priority or the 10000 marker for a
     * card placed first.
     */
    static class CardEntry {
        final CardType type;
        final int score;

        CardEntry(CardType type, int score) {
            this.type = type;
            this.score = score;
        }
    }

    /**
     * Snapshot of app state taken once in the constructor; every field is final. packageNames is a
     * final reference to a set that can still be modified.
     */
    public static class CardState {

        public final CardFilter filter;
        public final boolean vpnInactive;
        public final boolean mobileSavings;
        public final boolean noSim;
        public final boolean wifiSavings;
        public final boolean anyEnabled;
        public final boolean boostActive;
        public final boolean timerRunning;
        public final DataMode dataMode;
        public final PlanManager.PlanTier planTier;
        /**
         * Package names of the apps that WebAppCard.getWebApps returned at construction; being a
         * set, duplicates collapse.
         */
        public final Set packageNames = new HashSet<>();
        public final boolean privacyOn;
        public final boolean privacyAvailable;

        // Derived

        public final boolean mobileSavingsAvailable;
        public final boolean wifiSavingsAvailable;
        public final boolean canBoost;
        public final boolean timelineVisible;
        public final boolean savingsAvailable;

        /**
         * Uses the application context, not a caller's context. The stored inputs are read first
         * because the derived fields below are computed from them.
         */
        public CardState(CardFilter filter) {
            Context context = BoostApplication.getAppContext();

            // Set
            this.filter = filter;
            this.vpnInactive = !VpnStateController.getInstance(context).hasDisconnectReason();
            this.mobileSavings = SettingsFacade.isMobileSavingsOn();
            this.noSim = TrafficPolicy.isNoSim();
            this.wifiSavings = SettingsFacade.isWifiSavingsOn();
            this.anyEnabled = WebConnectionManager.ensureInstance(context).isAnyEnabled();
            this.boostActive = BoostTimerManager.getInstance().getTimer().isLevelActive();
            this.timerRunning = BoostTimerManager.getInstance().getTimer().isEnabled();
            // Any connection that is not mobile, including no connection at all, counts as Wifi.
            this.dataMode = ConnectivityMonitor.getInstance(context).isMobileConnected()
                    ? DataMode.Mobile : DataMode.Wifi;
            this.planTier = PlanManager.getInstance().getCurrentPlan();
            // Privacy is kept per network: the one of the current connection counts.
            this.privacyOn = SettingsFacade.getSettings().getState(dataMode.isMobile()
                    ? AppSettings.StateKey.PRIVACY_ON_MOBILE : AppSettings.StateKey.PRIVACY_ON_WIFI);
            this.privacyAvailable = !BoostManager.isPrivacyDisabled();

            for (AppManager.AppInfo app : (List<AppManager.AppInfo>) WebAppCard.getWebApps(context))
                packageNames.add(app.getPackageName());

            // Compute
            this.mobileSavingsAvailable = vpnInactive && mobileSavings;
            this.wifiSavingsAvailable = vpnInactive && wifiSavings;
            this.canBoost = vpnInactive && anyEnabled && boostActive;
            this.timelineVisible = UiUtils.isTimelineVisible(dataMode);
            // && binds tighter than ||. For example, on Wifi with vpnInactive and wifiSavings both
            // true this is true, whatever the mobile values are.
            this.savingsAvailable = dataMode.isWifi() && wifiSavingsAvailable
                    || dataMode.isMobile() && mobileSavingsAvailable;
        }

        /**
         * Compares every stored input, including the package set, but no derived field. other must
         * be non-null, or the first field access throws.
         */
        public boolean matches(CardState other) {
            return this.filter == other.filter
                    && this.vpnInactive == other.vpnInactive
                    && this.mobileSavings == other.mobileSavings
                    && this.noSim == other.noSim
                    && this.wifiSavings == other.wifiSavings
                    && this.anyEnabled == other.anyEnabled
                    && this.boostActive == other.boostActive
                    && this.timerRunning == other.timerRunning
                    && this.dataMode == other.dataMode
                    && this.planTier == other.planTier
                    && this.privacyOn == other.privacyOn
                    && this.privacyAvailable == other.privacyAvailable
                    && BitUtils.areEqual(this.packageNames, other.packageNames)
                    ;
        }
    }

    /**
     * Passed through to getPriority. It may be null, as it is when isVisible calls getPriority.
     */
    public interface CardContext {
        void onCardChanged(CardItem cardItem, boolean destroyed);
        void onCardRemoved(CardItem cardItem);
    }

    /**
     * Base for items whose view is the given card class, built through its (Context) constructor.
     * Subclasses still supply getPriority and getCategory.
     */
    public abstract static class CardRuleBase implements CardItem {
        private final Class cardClass;

        public CardRuleBase(Class cardClass) {
            super();
            this.cardClass = cardClass;
        }

        /**
         * Defaults to false, so a rule that does not override this never appears in
         * getVisibleTypes, whatever its priority.
         */
        @Override
        public boolean isAvailable(Context context, CardState state) {
            return false;
        }

        @Override
        public void bind(View view, CardState state) {
            // override if needed
        }

        @Override
        public View createView(Context context) {
            try {
                Constructor constructor = cardClass.getDeclaredConstructor(Context.class);
                return (View) constructor.newInstance(context);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * buildList uses SCORE_COMPARATOR to rank exclusive categories and the capped list, and
     * TYPE_COMPARATOR for the final order.
     */
    private static final Comparator TYPE_COMPARATOR = new CardComparator();

    private static final Comparator SCORE_COMPARATOR = new CardComparator2();

    public static int compareByType(CardEntry entry1, CardEntry entry2) {
        return compareTypes(entry1, entry2);
    }

    public static int compareByScore(CardEntry entry1, CardEntry entry2) {
        return compareScores(entry1, entry2);
    }

    /**
     * Delegates to the type's item and may return null.
     */
    public static View createView(Context context, CardType cardType) {
        return cardType.factory.createView(context);
    }

    /**
     * lastCategory names a category whose cards are placed first. max caps how many ranked cards
     * join them, and 0 or less means no cap. Only non-null views are returned, and the list may be
     * empty.
     */
    public static List buildList(Context context, CardState state, CardContext cardContext,
                                         CardCategory lastCategory, int max) {
        // Candidates grouped by category. HashMap iteration order is unspecified; the shuffles
        // below randomize the order anyway.
        Map map = new HashMap<>(CardType.values().length);

        for (CardType type : CardType.values()) {
            int score = type.factory.getPriority(context, state, cardContext);

            // Only -1 hides a card. Every other value, including 0, is kept.
            if (score != -1) {
                CardCategory category = type.factory.getCategory();
                if (category == null)
                    category = CardCategory.Other;

                List list = (List) map.get(category);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(category, list);
                }

                // Cards of the requested category are marked to be placed first.
                if (category == lastCategory) {
                    // For a non-exclusive category, clearing lastCategory means only the first
                    // matching type in declaration order is marked. For an exclusive category
                    // every candidate is marked, and the reduction below then keeps one of them.
                    if (!category.isExclusive())
                        lastCategory = null;
                    // 10000 works as a marker, not a rank: the later loops send entries carrying
                    // it to firstCards instead of the ranked list.
                    score = 10000;
                }

                list.add(new CardEntry(type, score));
            }
        }

        List cards = new ArrayList<>();

        for (Map.Entry categoryListEntry : (Set<Map.Entry>) map.entrySet()) {

            CardCategory category = (CardCategory) categoryListEntry.getKey();
            List entries = (List) categoryListEntry.getValue();

            // Shuffling before the stable Collections.sort makes entries that compare equal come
            // out in random order; only the entry sorted first survives. The list is trimmed in
            // place, so the second loop over the map sees the single entry too.
            if (category.isExclusive() && entries.size() > 1) {
                Collections.shuffle(entries);
                Collections.sort(entries, SCORE_COMPARATOR);

                CardEntry firstEntry = (CardEntry) entries.get(0);
                entries.clear();
                entries.add(firstEntry);
            }

            // Always-visible categories never enter the ranked list; the next loop collects them
            // together with the marked entries.
            if (!category.isAlwaysVisible()) {
                for (CardEntry entry : (List<CardEntry>) entries) {
                    if (entry.score != 10000)
                        cards.add(entry);
                }
            }
        }

        // The same shuffle-then-stable-sort step, so equal scores come out in random order on each
        // call.
        if (cards.size() > 1) {
            Collections.shuffle(cards);
            Collections.sort(cards, SCORE_COMPARATOR);
        }

        List firstCards = new ArrayList<>();

        // firstCards receives every entry of an always-visible category, marked or not, plus the
        // marked entries of other categories. None of these count against max being exceeded.
        for (Map.Entry categoryListEntry : (Set<Map.Entry>) map.entrySet()) {
            CardCategory category = (CardCategory) categoryListEntry.getKey();
            List entries = (List) categoryListEntry.getValue();

            if (category.isAlwaysVisible()) {
                firstCards.addAll(entries);
            } else {
                for (CardEntry entry : (List<CardEntry>) entries) {
                    if (entry.score == 10000)
                        firstCards.add(entry);
                }
            }
        }

        if (firstCards.size() > 1)
            Collections.shuffle(firstCards);

        // Fills only the slots left under max. For example, max 5 with 2 first cards and 10 ranked
        // cards adds the first 3 ranked ones. If the first cards already reach max, no ranked card
        // is added, but the first cards are not trimmed.
        if (!cards.isEmpty()) {
            if (max <= 0)
                firstCards.addAll(cards);
            else if (max > firstCards.size())
                firstCards.addAll(cards.subList(0, Math.min(cards.size(), max - firstCards.size())));
        }

        // Shuffled again so that the TYPE_COMPARATOR sort below breaks its ties randomly.
        if (firstCards.size() > 1)
            Collections.shuffle(firstCards);

        Collections.sort(firstCards, TYPE_COMPARATOR);

        ArrayList views = new ArrayList<>();

        // An entry whose view cannot be created is dropped without being bound, tagged or counted.
        for (CardEntry entry : (List<CardEntry>) firstCards) {
            View view = createView(context, entry.type);
            if (view != null) {
                entry.type.factory.bind(view, state);
                entry.type.tagView(view);
                entry.type.increment();
                views.add(view);
            }
        }

        return views;
    }

    /**
     * Passes entry2's score first, the reverse of the argument order in compareTypes, so the score
     * order and the type order run in opposite directions.
     */
    private static int compareScores(CardEntry entry1, CardEntry entry2) {
        return Clock.compare(entry2.score, entry1.score);
    }

    /**
     * Compares how many views of each type have been built so far, using CardType.count.
     */
    private static int compareTypes(CardEntry entry1, CardEntry entry2) {
        return Clock.compare(entry1.type.count, entry2.type.count);
    }

    /**
     * Tests isAvailable, not getPriority, so for the same state it can disagree with isVisible.
     */
    public static Set getVisibleTypes(Context context, CardState state) {
        Set visibleTypes = new HashSet<>();
        for (CardType type : CardType.values()) {
            if (type.factory.isAvailable(context, state))
                visibleTypes.add(type);
        }
        return visibleTypes;
    }

    /**
     * Asks for a priority with no CardContext. For example, NotificationOptInCard returns 500 here
     * even when it was shown recently, because 0 needs a context.
     */
    public static boolean isVisible(Context context, CardType type, CardState state) {
        return type.factory.getPriority(context, state, null) != -1;
    }
}
