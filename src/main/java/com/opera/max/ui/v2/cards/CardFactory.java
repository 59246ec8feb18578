/*
 * Builds the list of report cards for a screen. Each CardId constant holds a CardProvider, and
 * getCards asks every provider for a weight. It keeps the ids with a positive weight, ranks them
 * by descending weight with ties in random order, and lets each kept card drop the ids it
 * excludes. It then cuts the list to maxCount and creates and binds a view for each card,
 * inserting at most one extra WhyAds view after an ad card. initCards is a separate pass that
 * calls prepare on every provider, whatever its weight.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.opera.max.ui.dashboard.ReportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class CardFactory {
   /**
    * Removes every candidate whose id appears in excludedIds, going through the iterator so the
    * list can shrink while it is walked. If a card lists its own id, it removes itself as well.
    */
   private static void removeExcluded(List<WeightedCard> cards, List<CardFactory.CardId> excludedIds) {
      Iterator<WeightedCard> iterator = cards.iterator();

      while(iterator.hasNext()) {
         if (excludedIds.contains(iterator.next().entry)) {
            iterator.remove();
         }
      }

   }

   /**
    * Delegates to the provider. With a BaseCardProvider the result is null when the reflective
    * constructor call fails.
    */
   private static View createCard(Context context, CardFactory.CardId id) {
      return id.factory.createView(context);
   }

   /**
    * skipped may be null, in which case no id is left out. maxCount caps the ranked cards, but the
    * returned list can hold one view more than maxCount because of the WhyAds card. For example,
    * maxCount 3 with an ad at position 2 gives 4 views. A maxCount of 0 yields no card views.
    */
   public static List<View> getCards(Context context, ReportActivity.ReportParams params, int maxCount, CardFactory.CardId skipped) {
      ArrayList<WeightedCard> candidates = new ArrayList<>();
      CardFactory.CardId[] ids = CardFactory.CardId.values();
      int idCount = ids.length;

      int index;
      for(index = 0; index < idCount; ++index) {
         CardFactory.CardId id = ids[index];
         if (skipped == null || skipped != id) {
            float weight = id.factory.getWeight(context, params);
            // A weight of zero or below keeps the card out entirely, so a provider disables its
            // card by returning 0.
            if (weight > 0.0F) {
               CardFactory.WeightedCard candidate = new CardFactory.WeightedCard(id);
               candidate.weight = weight;
               candidates.add(candidate);
            }
         }
      }

      // Collections.sort is stable, so shuffling first puts equal weights in random order. For
      // example, C=0.8, A=0.5 and B=0.5 always put C first, while A and B swap between calls.
      Collections.shuffle(candidates);
      Collections.sort(candidates);

      List<CardFactory.CardId> excludedIds;
      // The size is re-read on every pass because removeExcluded shrinks the list. Exclusions are
      // applied from the highest weight down. A lower card removed by a higher one is gone before
      // its turn, so its own exclusions never apply.
      for(index = 0; index < candidates.size(); ++index) {
         excludedIds = candidates.get(index).entry.factory.getExcludedCards(params);
         removeExcluded(candidates, excludedIds);
      }

      // The cut comes after exclusions, so excluded cards do not use up slots. With 5 candidates
      // and maxCount 3, the first 3 remain. This is a view over candidates, not a copy.
      List<WeightedCard> selected = candidates.subList(0, Math.min(maxCount, candidates.size()));
      ArrayList<View> views = new ArrayList<>();
      Iterator<WeightedCard> iterator = selected.iterator();
      // Used as a 0/1 flag so the WhyAds card is added at most once per call.
      int whyAdsAdded = 0;

      WeightedCard card;
      while(iterator.hasNext()) {
         card = iterator.next();
         View view = createCard(context, card.entry);
         card.entry.factory.bindView(view, params);
         views.add(view);
         // At most one "why ads" card, placed right after the first ad card that is not the top card
         if (whyAdsAdded == 0 && (card.entry.equals(CardFactory.CardId.AdCarousel) || card.entry.equals(CardFactory.CardId.AdBig) || card.entry.equals(CardFactory.CardId.AdSkinny))) {
            // views.size() > 1 means the ad just added is not the first view. The WhyAds provider
            // must also report a nonzero weight. This view is created here directly and never
            // enters the weighted ranking. Only AdCarousel, AdBig and AdSkinny trigger it; the
            // AddTime ad ids do not.
            if (views.size() > 1 && WhyAdsCard.whyAdsProvider.getWeight(context, params) != 0.0F) {
               View whyAdsView = WhyAdsCard.whyAdsProvider.createView(context);
               WhyAdsCard.whyAdsProvider.bindView(whyAdsView, params);
               views.add(whyAdsView);
               whyAdsAdded = 1;
            }
         }
      }

      return views;
   }

   /**
    * Visits every CardId in declaration order and calls prepare on each, without checking weight
    * or skipping any id.
    */
   public static void initCards(Context context, ReportActivity.ReportParams params) {
      CardFactory.CardId[] ids = CardFactory.CardId.values();
      int idCount = ids.length;

      for(int index = 0; index < idCount; ++index) {
         CardFactory.CardId id = ids[index];
         id.factory.prepare(context, params);
      }

   }

   /**
    * The contract getCards relies on. getWeight above zero makes the card a candidate, and a
    * larger weight ranks it higher. createView builds the view and bindView fills it from params.
    * getExcludedCards names ids to drop while this card is kept, and prepare is called only from
    * initCards.
    */
   public interface CardProvider {
      float getWeight(Context context, ReportActivity.ReportParams params);

      View createView(Context context);

      void bindView(View view, ReportActivity.ReportParams params);

      List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params);

      void prepare(Context context, ReportActivity.ReportParams params);
   }

   /**
    * Lets a provider supply only getWeight. The view is built reflectively from cardClass,
    * bindView and prepare do nothing, and no cards are excluded.
    */
   public abstract static class BaseCardProvider implements CardFactory.CardProvider {
      private final Class<?> cardClass;

      public BaseCardProvider(Class<?> cardClass) {
         this.cardClass = cardClass;
      }

      @Override
      public View createView(Context context) {
         Class<?> cardClass = this.cardClass;

         View view;
         // Any exception ends in a null view. This covers a missing or inaccessible constructor, a
         // constructor that throws, and a class that is not a View, whose failed cast is also
         // caught here.
         try {
            view = (View)cardClass.getDeclaredConstructor(Context.class).newInstance(context);
         } catch (Exception e) {
            view = null;
         }

         return view;
      }

      @Override
      public void bindView(View view, ReportActivity.ReportParams params) {
      }

      @Override
      public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
         return Collections.emptyList();
      }

      @Override
      public void prepare(Context context, ReportActivity.ReportParams params) {
      }
   }

   /**
    * Pairs an id with the weight read during getCards. The weight is assigned after construction,
    * before sorting.
    */
   private static class WeightedCard implements Comparable<CardFactory.WeightedCard> {
      final CardFactory.CardId entry;
      float weight;

      WeightedCard(CardFactory.CardId entry) {
         this.entry = entry;
      }

      // Higher weight sorts first
      @Override
      public int compareTo(WeightedCard other) {
         return Float.compare(other.weight, this.weight);
      }
   }

   /**
    * Declaration order is the order getCards and initCards visit providers. Constants travel in
    * intents as Serializable, and enum serialization goes by name, so renaming a constant breaks
    * ids already stored in intents.
    */
   public static enum CardId {
      AdCarousel(com.opera.max.ui.v2.cards.AdCardCarousel.resultCarouselProvider),
      AdBig(com.opera.max.ui.v2.cards.AdCard.adBigProvider),
      AdSkinny(com.opera.max.ui.v2.cards.AdCard.adSkinnyProvider),
      AddTimeAdBig(com.opera.max.ui.v2.cards.AdCard.addTimeAdBigProvider),
      AddTimeAdSkinny(com.opera.max.ui.v2.cards.AdCard.addTimeAdSkinnyProvider),
      BgDataAlertOptIn(com.opera.max.ui.v2.cards.BgDataAlertOptInCard.weightRule),
      Hurray(com.opera.max.ui.v2.cards.HurrayCard.hurrayProvider),
      IncreaseSavings(com.opera.max.ui.v2.cards.IncreaseSavingsCard.increaseSavingsProvider),
      NotificationOptIn(com.opera.max.ui.v2.cards.NotificationOptInCard.cardProvider),
      Protect(com.opera.max.ui.v2.cards.ProtectCard.protectRanker),
      PrivacyActivated(com.opera.max.ui.v2.cards.PrivacyActivatedCard.scoreRule),
      SavingsActivated(com.opera.max.ui.v2.cards.SavingsActivatedCard.scoring),
      PrivacyStats(com.opera.max.ui.v2.cards.PrivacyStatsCard.privacyCardRanker),
      RateUs(com.opera.max.ui.v2.cards.RateUsCard.scoring),
      SeeTimeline(com.opera.max.ui.v2.cards.SeeTimelineCard.timelineRelevanceSpec),
      Share(com.opera.max.ui.v2.cards.ShareCard.shareProvider),
      TopSavers(com.opera.max.ui.v2.cards.TopSaversCard.savingsReportType),
      UsageAccess(com.opera.max.ui.v2.cards.UsageAccessCard.priorityRule),
      WastedData(com.opera.max.ui.v2.cards.WastedDataCard.savingsReportSpec),
      CamouflagedIP(com.opera.max.ui.v2.cards.CamouflagedIPCard.scoreRule),
      OemManagePrivacy(com.opera.max.ui.v2.cards.OemManagePrivacyCard.oemManagePrivacyProvider),
      WifiMetadata(com.opera.max.ui.v2.cards.WifiMetadataCard.reportCardType),
      PrivacyRequestCount(com.opera.max.ui.v2.cards.PrivacyRequestCountCard.reportCardDescriptor),
      Settings(com.opera.max.ui.v2.cards.SettingsCard.settingsProvider),
      SavingsReport(com.opera.max.ui.v2.cards.SavingsReportCard.savingsReportProvider),
      WastedReport(com.opera.max.ui.v2.cards.WastedReportCard.wastedReportProvider),
      PrivacyReport(com.opera.max.ui.v2.cards.PrivacyReportCard.privacyReportProvider),
      SBrowser(com.opera.max.ui.v2.cards.SBrowserCard.scoring),
      SBrowserBig(com.opera.max.ui.v2.cards.SBrowserCardBig.scoring),
      TimeAdded(com.opera.max.ui.v2.cards.TimeAddedCard.timeAddedSpec),
      WebApp(com.opera.max.ui.v2.cards.WebAppCard.webAppsReportSpec),
      WebAppBig(com.opera.max.ui.v2.cards.WebAppCardBig.webAppBigReportSpec),
      WebApps(com.opera.max.ui.v2.cards.WebAppsCard.webAppsProvider),
      WebGames(com.opera.max.ui.v2.cards.WebAppsCard.webGamesProvider),
      FreeBasics(com.opera.max.ui.v2.cards.FreeBasicsCard.reportRule),
      FreeBasicsBig(com.opera.max.ui.v2.cards.FreeBasicsCardBig.reportRule),
      AddUltraLauncherShortcut(com.opera.max.ui.v2.cards.AddUltraLauncherShortcutCard.ultraProvider),
      AddUltraLauncherShortcutBig(com.opera.max.ui.v2.cards.AddUltraLauncherShortcutCardBig.bigProvider),
      WhatAreUltraApps(com.opera.max.ui.v2.cards.WhatAreUltraAppsCard.whatAreUltraAppsProvider),
      VpnProhibited(com.opera.max.ui.v2.cards.VpnProhibitedCard.priorityRule),
      Upgrade(com.opera.max.ui.v2.cards.UpgradeCard.ranking),
      UpgradeBig(com.opera.max.ui.v2.cards.UpgradeCardBig.ranking),
      ActivePlan(com.opera.max.ui.v2.cards.ActivePlanCard.cardProvider),
      ActivePlanBig(com.opera.max.ui.v2.cards.ActivePlanCardBig.cardProvider),
      PremiumFeature(com.opera.max.ui.v2.cards.PremiumFeatureCard.scoreRule),
      DnsSmall(com.opera.max.ui.v2.cards.DnsCardSmall.priorityDefinition),
      DnsProviderSmall(com.opera.max.ui.v2.cards.DnsProviderCardSmall.reportRule),
      DnsBig(com.opera.max.ui.v2.cards.DnsCardBig.priorityDefinition),
      DnsActiveSmall(com.opera.max.ui.v2.cards.DnsActiveCardSmall.priorityDefinition),
      DnsActiveBig(com.opera.max.ui.v2.cards.DnsActiveCardBig.priorityDefinition),
      DnsDisconnectedSmall(com.opera.max.ui.v2.cards.DnsDisconnectedCardSmall.priorityDefinition),
      DnsIncompatibleSmall(com.opera.max.ui.v2.cards.DnsIncompatibleCardSmall.reportRule),
      DnsIncompatibleBig(com.opera.max.ui.v2.cards.DnsIncompatibleCardBig.priorityDefinition),
      UnprotectedAppsSmall(com.opera.max.ui.v2.cards.UnprotectedAppsCardSmall.unprotectedReportType),
      BlockedAppsSavings(com.opera.max.ui.v2.cards.BlockedAppsSavingsCard.scoreRule),
      BlockedAppsBgData(com.opera.max.ui.v2.cards.BlockedAppsBgDataCard.reportRule),
      BlockedAppsMobile(com.opera.max.ui.v2.cards.BlockedAppsNetworkCard.mobileScoreRule),
      BlockedAppsWifi(com.opera.max.ui.v2.cards.BlockedAppsNetworkCard.wifiScoreRule),
      WebAppNotifications(com.opera.max.ui.v2.cards.WebAppNotificationsCard.notificationReportSpec),
      BgDataTopApps(com.opera.max.ui.v2.cards.BgDataTopAppsCard.showReportRule),
      MobileDataTopApps(com.opera.max.ui.v2.cards.MobileDataTopAppsCard.mobileDataReportSpec),
      WifiConnectedDevices(com.opera.max.ui.v2.cards.WifiConnectedDevicesCard.wifiConnectedDevicesProvider),
      WifiConnectedDevicesSummary(com.opera.max.ui.v2.cards.WifiConnectedDevicesSummaryCard.reportDescriptor),
      WifiHistory(com.opera.max.ui.v2.cards.WifiHistoryCard.weightProvider),
      WiFiAlerts(com.opera.max.ui.v2.cards.WiFiAlertsCard.wiFiAlertsProvider),
      ScanWiFi(com.opera.max.ui.v2.cards.ScanWiFiCard.wifiRelevanceSpec),
      AndroidPrivateDnsActive(com.opera.max.ui.v2.cards.AndroidPrivateDnsActiveCard.androidPrivateDnsActiveProvider),
      SwitchLocation(com.opera.max.ui.v2.cards.SwitchLocationCard.locationCardSpec),
      LocationBrowsingFrom(com.opera.max.ui.v2.cards.LocationBrowsingFromCard.widthRule),
      LocationDisconnected(com.opera.max.ui.v2.cards.LocationDisconnectedCard.widthRule),
      LocationUnprotectedApps(com.opera.max.ui.v2.cards.LocationUnprotectedAppsCard.locationReportSpec),
      UnregisterVpnPurchase(com.opera.max.ui.v2.cards.UnregisteredVpnPurchaseCard.ranking),
      PurchaseFromAnotherAccount(PurchaseFromAnotherAccountCard.weightProvider),
      PrivateDnsPausedWarning(com.opera.max.ui.v2.cards.PrivateDnsPausedWarningCard.warningRanker),
      SignInSamsung(com.opera.max.ui.v2.cards.SignInSamsungCard.signInSamsungProvider),
      AccountHold(com.opera.max.ui.v2.cards.AccountHoldCard.placementRule),
      UpgradeToDeluxe(com.opera.max.ui.v2.cards.UpgradeToDeluxeCard.ranking),
      UpgradeToDeluxeBig(com.opera.max.ui.v2.cards.UpgradeToDeluxeCardBig.ranking),
      UltraLauncherLink(com.opera.max.ui.v2.cards.UltraLauncherLinkCard.webAppsReportType),
      UpgradeFromDeluxe(com.opera.max.ui.v2.cards.UpgradeFromDeluxeCard.ranking),
      MigrateFromDeluxePlus(com.opera.max.ui.v2.cards.MigrateFromDeluxePlusCard.migrateReportSpec),
      VpnDiscount(com.opera.max.ui.v2.cards.VpnDiscountCard.priorityRule),
      VpnNewPlans(com.opera.max.ui.v2.cards.VpnNewPlansCard.priorityRule),
      AllowNotifications(com.opera.max.ui.v2.cards.StatusCardBase.priority),
      SunsetBig(com.opera.max.ui.v2.cards.SunsetCardBig.sunsetCardSpec),
      Sunset(com.opera.max.ui.v2.cards.SunsetCard.sunsetProvider);

      /**
       * Shared by getCards, createCard and initCards. Each constant's provider comes from a static
       * field of its card class.
       */
      CardFactory.CardProvider factory;

      private CardId(CardFactory.CardProvider factory) {
         this.factory = factory;
      }

      /**
       * Returns fallback when intent is null or has no extra under the key. An extra of another
       * Serializable type under the same key would fail the cast with ClassCastException.
       */
      public static CardFactory.CardId fromIntent(Intent intent, CardFactory.CardId fallback) {
         CardFactory.CardId result;
         if (intent != null) {
            CardFactory.CardId stored = (CardFactory.CardId)intent.getSerializableExtra("com.opera.max.ui.v2.cards.CardFactory.CardId.value");
            result = fallback;
            if (stored != null) {
               result = stored;
            }
         } else {
            result = fallback;
         }

         return result;
      }

      /**
       * Writes under the same key fromIntent reads. A null intent is ignored.
       */
      public void putInIntent(Intent intent) {
         if (intent != null) {
            intent.putExtra("com.opera.max.ui.v2.cards.CardFactory.CardId.value", this);
         }

      }
   }
}
