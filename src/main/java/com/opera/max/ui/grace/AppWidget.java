/*
 * Shows a grid of access toggles for one app and flips the matching app setting when a cell is
 * tapped. The toggles are mobile access, Wi-Fi access, savings, privacy and background data. bind
 * looks up the app by uid and fills items, and AccessAdapter draws each item, lit or not according
 * to isAccessActive. On SHOW, onAction registers app, connectivity, config and whitelist listeners
 * that redraw the list, and on HIDE it removes them. A toggle refused by the plan check or the
 * unlock gate is saved in pendingAction and run once on the next SHOW. The vpnOn flag sends
 * mobile, and on mobile networks background, toggles to a prompt instead.
 */
package com.opera.max.ui.grace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import analytics.AnalyticsEvent;
import analytics.Analytics;
import anim.ViewHelpers;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.LauncherGrid;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.web.AppBlockManager;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppWebRestrictions;
import com.opera.max.web.BoostManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.PlanManager;
import com.opera.max.web.AccessRule;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.WebAppSelection;
import com.opera.max.web.WebWhitelistManager;
import rules.ConfigLoader;
import rules.RulesManager;
import app.dialogs.AppMgmtUdsDialog;
import app.dialogs.UnlockAppMgmtDialog;
import dialogs.UnlockGate;
import ipc.ScrollListener;
import app.ui.ActivityUtils;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;

import java.util.ArrayList;
import java.util.List;

public class AppWidget extends FrameLayout implements VisibilityListener, WebWhitelistManager.ChangeListener {

   /**
    * The kinds of grid cell; the order they appear in comes from bind, not from this declaration.
    */
   enum AccessType {Savings, MobileAccess, WiFiAccess, BgData, Privacy}

   LauncherGrid grid;
   private AppManager.AppInfo app;
   private AccessAdapter adapter;

   /**
    * Retry stored when a toggle was stopped by the plan check or the unlock gate; onAction runs it
    * once on the next SHOW and then clears it.
    */
   private Runnable pendingAction;

   /**
    * True between SHOW and HIDE; the immediate toggle handlers do nothing while it is false.
    */
   private boolean visible;
   /**
    * Starts false; when true, columns are 68dp wide and cell labels are shown, otherwise columns
    * are 48dp and labels are hidden.
    */
   private boolean compact;
   /**
    * AccessType values in display order, rebuilt by bind and read directly by AccessAdapter.
    */
   private final List items = new ArrayList(5);
   /**
    * The last toast shown here, kept so the next message can cancel it and only one is visible at
    * a time.
    */
   private Toast toast;
   /**
    * -1 means the column count has not been fitted yet; onMeasure sets it to the item count when
    * all items fit in one row.
    */
   private int fullColumns = -1;
   /**
    * Chooses the Wi-Fi or mobile wording and icon for the savings cell.
    */
   private DataMode mode;
   /**
    * Optional view prepared before a column-width change and released on REMOVE.
    */
   private ViewGroup animationRoot;

   /**
    * True when the whitelist manager holds mobile rule 0; reread in initViews, on SHOW and in
    * onChanged.
    */
   private boolean vpnOn;

   private final AppWebRestrictions.ChangeListener appListener = new AppWidgetCallback(this);

   /**
    * Turns privacy on for the app if one is given, then runs the follow-up action, then closes the
    * dialog.
    */
   private static void onDialogPositive(AppManager.AppInfo app, Runnable toRun, DialogInterface dialog, int id) {
      if (app != null) app.setPrivacy(true);
      toRun.run();
      dialog.dismiss();
   }

   private final WebAppSelection.SelectionListener modeListener = new AppWidgetStateCallback(this);
   private final ScrollListener dataListener = new AppWidgetRefreshCallback(this);

   private final ConnectivityMonitor.NetworkListener connectivityListener = new AppWidgetConnectivityListener(this);
   /**
    * -1 until a known network type arrives; updateConnectivity never stores -1.
    */
   private int networkType = -1;
   private final ConfigLoader.ConfigListener vpnListener = new AppWidgetSyncCallback(this);

   public AppWidget(Context context, AttributeSet attrs) {
      super(context, attrs);
      initViews();
   }

   private static void onDialogNegative(DialogInterface dialog, int id) {
      dialog.dismiss();
   }

   /**
    * Same dialog as showSavingsWarningDialog, with no extra leading paragraph.
    */
   public static void showSavingsWarning(Context context, AppManager.AppInfo app, boolean showPL, Runnable toRun) {
      showSavingsWarningDialog(context, app, showPL, toRun, null);
   }

   /**
    * Builds the savings confirmation: the optional cs paragraph, then two fixed paragraphs, each
    * separated by a blank line. showPL chooses the savings-on or savings-off icon, and the
    * positive button gets app and toRun through DialogConfirmListener.
    */
   public static void showSavingsWarningDialog(Context context, AppManager.AppInfo app, boolean showPL, Runnable toRun, CharSequence cs) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
      builder.setIcon(DrawableHelper.getTintedDrawable(context, showPL ? Drawables.iconSavingsOn : Drawables.iconSavingsOff, Dimens.iconSize, Colors.tint));
      builder.setTitle(Strings.savingsDialogTitle);
      SpannableStringBuilder ssb = new SpannableStringBuilder();
      if (cs != null) ssb.append(cs).append("\n").append("\n");
      ssb.append(context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_THIS_APP_IS_NOT_SAVING_DATA_BECAUSE_PRIVACY_PROTECTION_IS_NOT_ENABLED_FOR_IT)));
      ssb.append("\n").append("\n");
      ssb.append(context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_TO_SAVE_DATA_ENABLE_THE_DATA_SAVING_MODES_FOR_THIS_APP_PRIVACY_PROTECTION_WILL_ALSO_BE_ENABLED_FOR_IT)));

      builder.setMessage(ssb);
      builder.setPositiveButton(Strings.savingsDialogEnable, new DialogConfirmListener(app, toRun));
      builder.setNegativeButton(Strings.savingsDialogCancel, new DialogClickListener());
      builder.show();
   }

   private void showMessage(final CharSequence sequence) {
      showToast(sequence, Toast.LENGTH_SHORT);
   }

   /**
    * Cancels the previous toast first so that rapid taps replace the message instead of queueing
    * several.
    */
   private void showToast(CharSequence message, int duration) {
      dismissToast();
      toast = Toast.makeText(ActivityUtils.createThemedContext(getContext()), message, duration);
      toast.show();
   }

   private void refreshList() {
      adapter.notifyDataSetChanged();
   }

   /**
    * Redraws only when the type changes to a known value. A result of -1, such as when there is no
    * network, is ignored and the last known type is kept.
    */
   private void updateConnectivity(NetworkInfo info) {
      int newNetworkType = ConnectivityMonitor.getNetworkType(info);
      if (newNetworkType != -1 && networkType != newNetworkType) {
         networkType = newNetworkType;
         refreshList();
      }
   }

   public static void onNetworkInfo(AppWidget widget, NetworkInfo info) {
      widget.updateConnectivity(info);
   }

   public static void handleWifiDelayed(AppWidget widget) {
      widget.toggleWifiDelayed();
   }

   public static void handleSavingsEnable(AppWidget widget) {
      widget.enableSavings();
   }

   /**
    * Does nothing while usage access permission is missing; otherwise it posts AppWidgetResumeTask
    * on this view to run 500 ms later.
    */
   private void toggleWifiDelayed() {
      if (UsageAccessHelper.getInstance().isPermissionMissing()) return;
      postDelayed(new AppWidgetResumeTask(this), 500L);
   }

   public static void handleBackgroundDelayed(AppWidget widget) {
      widget.toggleBackgroundDelayed();
   }

   private void toggleBackgroundDelayed() {
      if (UsageAccessHelper.getInstance().isPermissionMissing()) return;
      postDelayed(new AppWidgetStartTask(this), 500L);
   }

   public static void handleItemClick(AppWidget widget, AdapterView adapterView, View view, int position, long id) {
      widget.onItemClicked(adapterView, view, position, id);
   }

   private void onItemClicked(AdapterView parent, View view, int position, long id) {
      applyAccess((AccessType)parent.getItemAtPosition(position));
   }

   public static void handleWifiToggle(AppWidget widget) {
      widget.toggleWifiIfOn();
   }

   /**
    * Runs only while the widget is shown and usage access permission is present.
    */
   private void toggleWifiIfOn() {
      if (visible && !UsageAccessHelper.getInstance().isPermissionMissing()) {
         toggleWifiBlocking();
      }
   }

   public static void handleMobileToggle(AppWidget widget) {
      widget.toggleMobileIfOn();
   }

   private void toggleMobileIfOn() {
      if (visible && !UsageAccessHelper.getInstance().isPermissionMissing()) {
         toggleMobileBlocking();
      }
   }

   public static void handleBackgroundToggle(AppWidget widget) {
      widget.toggleBackgroundIfOn();
   }

   private void toggleBackgroundIfOn() {
      if (visible && !UsageAccessHelper.getInstance().isPermissionMissing()) {
         toggleBackgroundBlocking();
      }
   }

   public static void refreshFromSavings(AppWidget widget) {
      widget.refreshList();
   }

   public static void handleCompactToggle(AppWidget widget, AppCompatImageView view, View view2) {
      widget.onCompactToggle(view, view2);
   }

   public static void refreshFromWifi(AppWidget widget) {
      widget.refreshList();
   }

   /**
    * Flips compact and sets the column width to 68dp or 48dp. It then resets fullColumns and the
    * grid column count to -1 so that onMeasure fits the columns again. It swaps the expand or
    * collapse icon and redraws so that labels show or hide.
    */
   private void onCompactToggle(final AppCompatImageView icon, View view) {
      if (animationRoot != null) {
         ViewHelpers.prepareAnimation(animationRoot);
      }
      // compact is flipped inside this expression, so the width chosen matches the new value.
      grid.setColumnWidth(ActivityUtils.dpToPx(getContext(), (compact = !compact) ? 68.0F : 48.0F));
      fullColumns = -1;
      grid.setNumColumns(-1);
      icon.setImageResource(compact ? Drawables.iconExpand : Drawables.iconCollapse);
      refreshList();
   }

   public static void handleDelayedAccess(AppWidget widget, AccessType access) {
      widget.applyDelayed(access);
   }

   /**
    * Only on a premium or freemium plan; the bind task runs 500 ms later.
    */
   private void applyDelayed(final AccessType access) {
      if (!PlanManager.getInstance().isPremiumOrFreemium()) return;
      postDelayed(new AppWidgetBindTask(this, access), 500L);
   }

   public static void handleAccess(AppWidget widget, AccessType access) {
      widget.applyIfEnabled(access);
   }

   private void applyIfEnabled(AccessType access) {
      if (visible && PlanManager.getInstance().isPremiumOrFreemium()) {
         applyAccess(access);
      }
   }

   /**
    * A mode of Mobile picks the mobile message; any other mode, null included, picks the Wi-Fi
    * one.
    */
   private void enableSavings() {
      app.setSavingsBlocked(true);
      String msg = getContext().getString((mode == DataMode.Mobile) ? Strings.savingsEnabledMobile : Strings.savingsEnabledWifi, app.getLabel());
      showMessage(msg);
      reportEvent(AnalyticsEvent.APP_UNBLOCKED_SAVINGS);
   }

   public static void refreshFromMobile(AppWidget widget) {
      widget.refreshList();
   }

   public static void refreshFromPrivacy(AppWidget widget) {
      widget.refreshList();
   }

   public static void handleDialogPositive(AppManager.AppInfo app, Runnable toRun, DialogInterface dialogInterface, int which) {
      onDialogPositive(app, toRun, dialogInterface, which);
   }

   public static void handleMobileDelayed(AppWidget widget) {
      widget.toggleMobileDelayed();
   }

   public static void handleDialogNegative(DialogInterface dialog, int which) {
      onDialogNegative(dialog, which);
   }

   private void toggleMobileDelayed() {
      if (UsageAccessHelper.getInstance().isPermissionMissing()) return;
      postDelayed(new AppWidgetStopTask(this), 500L);
   }

   /**
    * Ignores a null app or access. Without a premium or freemium plan inside AppDetailsActivity,
    * it shows the unlock dialog and saves a retry for the next SHOW. In any other activity the
    * toggle goes ahead even without the plan.
    */
   private void applyAccess(AccessType access) {
      if (app == null || access == null) return;
      if (!PlanManager.getInstance().isPremiumOrFreemium()) {
         Activity activity = ActivityUtils.getActivity(getContext());
         if (activity instanceof AppDetailsActivity) {
            UnlockAppMgmtDialog.showUnlockDialog((AppDetailsActivity)activity);
            pendingAction = new AppWidgetSetupTask(this, access);
            return;
         }
      }
      switch (access) {
         case Savings:
            toggleSavings();
            break;
         case MobileAccess:
            toggleMobileBlocking();
            break;
         case WiFiAccess:
            toggleWifiBlocking();
            break;
         case BgData:
            toggleBackgroundBlocking();
            break;
         case Privacy:
            togglePrivacy();
            break;
      }
   }

   /**
    * With vpnOn on a mobile or WiMAX network, shows the prompt and changes nothing. Otherwise both
    * background flags move together. Only when isBackgroundBlocked is true for both arguments are
    * both set to false with the unblocked message. A mixed state, such as one flag blocked, takes
    * the else branch and sets both to true.
    */
   private void toggleBackgroundBlocking() {
      if (vpnOn && NetworkStateMonitor.isMobileOrWimaxType(networkType)) {
         showPrompt();
         return;
      }
      if (!UnlockGate.isLocked(getContext(), UnlockGate.UnlockFeature.APP_BLOCKING)) {
         String msg;
         if (app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false)) {
            app.setBackgroundAccess(false, true);
            app.setBackgroundAccess(false, false);
            msg = getContext().getString(Strings.backgroundUnblocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_UNBLOCKED_BACKGROUND);
         } else {
            app.setBackgroundAccess(true, true);
            app.setBackgroundAccess(true, false);
            msg = getContext().getString(Strings.backgroundBlocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_BLOCKED_BG_VIA_APP_DETAILS);
         }
         showMessage(msg);
         FeatureHintManager.Feature.AppBackgroundBlocking.hide(getContext());
      } else {
         pendingAction = new AppWidgetLoadTask(this);
      }
   }

   /**
    * Unlike mobile and background, Wi-Fi is not checked against vpnOn. isAccessAllowed(false)
    * chooses between setBlocked(false, false) with the unblocked message and setBlocked(true,
    * false) with the blocked one.
    */
   private void toggleWifiBlocking() {
      if (!UnlockGate.isLocked(getContext(), UnlockGate.UnlockFeature.APP_BLOCKING)) {
         String msg;
         if (app.isAccessAllowed(false)) {
            app.setBlocked(false, false);
            msg = getContext().getString(Strings.wifiUnblocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_UNBLOCKED_WIFI);
         } else {
            app.setBlocked(true, false);
            msg = getContext().getString(Strings.wifiBlocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_BLOCKED_WIFI_VIA_APP_DETAILS);
         }
         showMessage(msg);
         FeatureHintManager.Feature.AppWifiBlocking.hide(getContext());
      } else {
         pendingAction = new AppWidgetUpdateTask(this);
      }
   }

   /**
    * Any vpnOn state shows the prompt, whatever the network type; background checks the network
    * type as well.
    */
   private void toggleMobileBlocking() {
      if (vpnOn) {
         showPrompt();
         return;
      }
      if (!UnlockGate.isLocked(getContext(), UnlockGate.UnlockFeature.APP_BLOCKING)) {
         String msg;
         if (app.isAccessAllowed(true)) {
            app.setBlocked(false, true);
            msg = getContext().getString(Strings.mobileUnblocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_UNBLOCKED_MOBILE);
         } else {
            app.setBlocked(true, true);
            msg = getContext().getString(Strings.mobileBlocked, app.getLabel());
            reportEvent(AnalyticsEvent.APP_BLOCKED_MOBILE_VIA_APP_DETAILS);
         }
         showMessage(msg);
         FeatureHintManager.Feature.AppMobileBlocking.hide(getContext());
      } else {
         pendingAction = new AppWidgetReleaseTask(this);
      }
   }

   /**
    * If UiUtils.isHostAllowed holds, this only shows the not-supported message and changes
    * nothing. Otherwise it flips privacy and reports it. The feature hint is hidden in every case.
    */
   private void togglePrivacy() {
      if (UiUtils.isHostAllowed(app)) {
         String msg = getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_PRIVACY_PROTECTION_NOT_SUPPORTED_FOR_THIS_APP));
         showMessage(msg);
      } else if (!app.isPrivacyEnabled()) {
         app.setPrivacy(true);
         String msg = getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION_ENABLED_FOR_PS_TPOP), app.getLabel());
         showMessage(msg);
         reportEvent(AnalyticsEvent.APP_UNBLOCKED_PRIVACY);
      } else {
         app.setPrivacy(false);
         String msg = getContext().getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION_DISABLED_FOR_PS_TPOP), app.getLabel());
         showMessage(msg);
         reportEvent(AnalyticsEvent.APP_BLOCKED_PRIVACY_VIA_APP_DETAILS);
      }
      FeatureHintManager.Feature.AppPrivacyBlocking.hide(getContext());
   }

   /**
    * Logs only while an app is bound.
    */
   private void reportEvent(AnalyticsEvent event) {
      if (app != null) {
         Analytics.logEvent(event);
      }
   }

   /**
    * A restricted rule only shows a message. With savings off and an allowed rule, privacy is
    * turned on directly when the host is allowed; otherwise the warning dialog asks first. With
    * savings off and a rule that is not allowed, the refresh task runs directly. With savings on,
    * savings are turned off and the mode decides the message.
    */
   private void toggleSavings() {
      final AccessRule savStatus = app.getAccessRule();
      if (savStatus.isRestricted()) {
         Context context = getContext();
         String msg = context.getString(Strings.savingsRestricted);
         showMessage(msg);
      } else if (!app.isSavingsOn()) {
         Runnable showUnblockToastAction = new AppWidgetRefreshTask(this);
         if (savStatus.isAllowed()) {
            if (UiUtils.isHostAllowed(app)) {
               app.setPrivacy(true);
               showUnblockToastAction.run();
            } else {
               // showPL is true for any mode other than Wifi, null included.
               showSavingsWarning(getContext(), app, mode != DataMode.Wifi, showUnblockToastAction);
            }
         } else {
            showUnblockToastAction.run();
         }
      } else {
         app.setSavingsBlocked(false);
         int msgId = (mode == DataMode.Mobile) ? Strings.savingsDisabledMobile : Strings.savingsDisabledWifi;
         String msg = getContext().getString(msgId, app.getLabel());
         showMessage(msg);
         reportEvent(AnalyticsEvent.APP_BLOCKED_SAVINGS_VIA_APP_DETAILS);
      }
      FeatureHintManager.Feature.AppSavingsBlocking.hide(getContext());
   }

   /**
    * Uses the dialog when hosted in an AppCompatActivity, otherwise a short toast. That toast is
    * not stored in toast, so dismissToast does not cancel it.
    */
   private void showPrompt() {
      Activity activity = ActivityUtils.getActivity(getContext());
      if (activity instanceof AppCompatActivity) {
         AppMgmtUdsDialog.showUdsDialog((AppCompatActivity)activity);
      } else {
         Context context = ActivityUtils.createThemedContext(getContext());
         Toast.makeText(context, Strings.appBlockingUnavailable, Toast.LENGTH_SHORT).show();
      }

   }

   private void dismissToast() {
      if (toast != null) {
         toast.cancel();
         toast = null;
      }
   }

   /**
    * Decides whether a cell's icon is lit. MobileAccess under vpnOn asks the whitelist for a uid
    * rule 0. BgData does the same only under vpnOn on a mobile network; otherwise it is lit when
    * either background flag is not blocked. For example, one flag blocked and one not gives lit.
    */
   private boolean isAccessActive(AccessType item) {
      if (app == null || item == null) return false;
      switch (item) {
         case Savings:
            return app.isSavingsOn();
         case MobileAccess:
            return vpnOn ? WebWhitelistManager.getOrCreate(getContext()).hasUidRule(0, app.getUid()) :
                    !app.isAccessAllowed(true);
         case WiFiAccess:
            return !app.isAccessAllowed(false);
         case BgData:
            return vpnOn && NetworkStateMonitor.isMobileOrWimaxType(networkType) ?
                    WebWhitelistManager.getOrCreate(getContext()).hasUidRule(0, app.getUid()) :
                    !app.isBackgroundBlocked(true) || !app.isBackgroundBlocked(false);
         case Privacy:
            return app.isPrivacyEnabled() && !UiUtils.isHostAllowed(app);
         default:
            return false;
      }
   }

   /**
    * Inflates the layout, attaches the adapter and click listeners to the grid, and reads the
    * starting vpnOn.
    */
   private void initViews() {
      View.inflate(getContext(), Layouts.layoutAppWidget, this);
      grid = ((LauncherGrid)findViewById(Ids.accessGrid));
      adapter = new AccessAdapter(getContext());
      grid.setAdapter(adapter);
      grid.setExpanded(true);

      grid.setOnItemClickListener(new AppWidgetItemClickListener(this));
      final AppCompatImageView icon = (AppCompatImageView)findViewById(Ids.expandToggle);
      icon.setOnClickListener(new AppWidgetIconClickListener(this, icon));

      final WebWhitelistManager manager = WebWhitelistManager.getOrCreate(getContext());
      vpnOn = manager.hasMobileRule(0);
   }

   /**
    * A no-uid value gives a null app. The widget is hidden and emptied when the compact layout is
    * off, there is no app, or the app is a system, web or virtual app. Otherwise items are
    * rebuilt: mobile only when connected, Wi-Fi and savings always, privacy when boost is
    * disabled, background when AppBlockManager lists the app. For example, connected with boost
    * enabled and the app not listed gives mobile, Wi-Fi, savings.
    */
   public void bind(int uid, DataMode mode) {
      app = AppManager.isNoUid(uid) ? null : AppManager.getInstance(getContext()).getAppByUid(uid);
      this.mode = mode;
      if (!UiUtils.shouldUseCompactLayout(getContext()) || app == null ||
              app.isSystemApp() || app.isWebApp() || app.isVirtual()) {
         setVisibility(GONE);
         // Clears and redraws only when there is something to remove.
         if (!items.isEmpty()) {
            items.clear();
            refreshList();
         }
         return;
      }
      setVisibility(VISIBLE);
      items.clear();
      if (UiUtils.isNetworkConnected(getContext())) items.add(AccessType.MobileAccess);
      items.add(AccessType.WiFiAccess);
      items.add(AccessType.Savings);
      if (!BoostManager.isEnabled()) items.add(AccessType.Privacy);
      if (AppBlockManager.isBlockedApp(app)) items.add(AccessType.BgData);
      refreshList();
   }

   /**
    * On SHOW, listeners are added and the current connectivity is read so networkType is current.
    * vpnOn is reread and the list redrawn before any pending action runs, so the action sees fresh
    * state. HIDE removes the listeners in reverse order. REMOVE cancels the toast, releases the
    * animation root and falls through to the default break without unregistering listeners.
    */
   @Override
   public void onAction(final Action action) {
      Context context = getContext();
      final AppManager appManager = AppManager.getInstance(getContext());
      switch (action) {
         case SHOW:
            visible = true;
            appManager.addScrollListener(this.dataListener);
            appManager.addRestrictionListener(this.appListener);
            appManager.addModeListener(this.modeListener);
            ConnectivityMonitor.getInstance(context).addListener(this.connectivityListener);
            updateConnectivity(ConnectivityMonitor.getInstance(context).getActiveNetworkInfo());
            RulesManager.getInstance(context).getConfigLoader().addListener(this.vpnListener);
            WebWhitelistManager.getOrCreate(context).addListener(this);
            vpnOn = WebWhitelistManager.getOrCreate(context).hasMobileRule(0);
            refreshList();
            if (pendingAction != null) {
               pendingAction.run();
               pendingAction = null;
            }
            return;
         case HIDE:
            visible = false;
            WebWhitelistManager.getOrCreate(context).removeListener(this);
            RulesManager.getInstance(context).getConfigLoader().removeListener(this.vpnListener);
            ConnectivityMonitor.getInstance(context).removeListener(this.connectivityListener);
            appManager.removeModeListener(this.modeListener);
            appManager.removeRestrictionListener(this.appListener);
            appManager.removeScrollListener(this.dataListener);
            return;
         case REMOVE:
            dismissToast();
            if (animationRoot != null) {
               ViewHelpers.releaseAnimation(animationRoot);
            }
         default:
            break;
      }
   }

   /**
    * Called by the whitelist manager; rereads vpnOn and redraws so that the mobile and background
    * cells reflect the new rule.
    */
   @Override
   public void onChanged() {
      vpnOn = WebWhitelistManager.getOrCreate(getContext()).hasMobileRule(0);
      refreshList();
   }

   /**
    * While fullColumns is -1, a grid showing more columns than items is cut down to the item
    * count. For example, 6 columns with 3 items becomes 3 columns in one row. The result then
    * stays fixed until onCompactToggle resets fullColumns; bind does not reset it.
    */
   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      if (grid != null && fullColumns == -1) {
         int count = grid.getCount();
         int numColumns = grid.getNumColumns();
         if (count > 0 && numColumns > count) { // Multi-column and fits into a single row
            fullColumns = count;
            grid.setNumColumns(count);
         }
      }
   }

   public void setAnimationRoot(ViewGroup animationRoot) {
      this.animationRoot = animationRoot;
   }

   /**
    * Draws items through a view holder kept in each view's tag, so recycled views skip the
    * lookups.
    */
   private class AccessAdapter extends BaseAdapter {
      private final LayoutInflater inflater;

      AccessAdapter(Context context) {
         inflater = LayoutInflater.from(context);
      }

      private class AccessViewHolder {
         final AppCompatImageView icon;
         final TextView label;

         AccessViewHolder(View view) {
            icon = ((AppCompatImageView)view.findViewById(Ids.accessIcon));
            label = ((TextView)view.findViewById(Ids.accessLabel));
            view.setTag(this);
         }

         /**
          * Sets the icon and label for the type, lights the icon by isAccessActive and shows the
          * label only when compact is true.
          */
         void bindAccess(final AccessType access) {
            boolean active = isAccessActive(access);
            switch (access) {
               case Savings:
                  // The Wifi mode gets the Wi-Fi savings icon; any other mode gets the mobile one.
                  icon.setImageResource((mode == DataMode.Wifi) ? Drawables.iconSavingsWifi : Drawables.iconSavingsMobile);
                  label.setText(Strings.labelSavings);
                  break;
               case MobileAccess:
                  icon.setImageResource(Drawables.iconMobileAccess);
                  label.setText(Strings.labelMobileAccess);
                  break;
               case WiFiAccess:
                  icon.setImageResource(Drawables.iconWifiAccess);
                  label.setText(Strings.labelWifiAccess);
                  break;
               case BgData:
                  icon.setImageResource(Drawables.iconBackgroundData);
                  label.setText(Strings.labelBackgroundData);
                  break;
               case Privacy:
                  icon.setImageResource(Drawables.iconPrivacy);
                  label.setText(ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION));
                  break;
            }
            icon.setActivated(active);
            label.setVisibility(compact ? VISIBLE : GONE);
         }
      }

      /**
       * A view without a tag gets a new holder, which stores itself as the tag.
       */
      AccessViewHolder getHolder(View view) {
         return view.getTag() != null ? (AccessViewHolder)view.getTag() : new AccessViewHolder(view);
      }

      @Override
      public AccessType getItem(int pos) {
         return (AccessType)items.get(pos);
      }

      @Override
      public int getCount() {
         return items.size();
      }

      @Override
      public long getItemId(int pos) {
         // The position doubles as the id, because items has no stable identity.
         return pos;
      }

      @Override
      public View getView(int pos, View convertView, ViewGroup parent) {
         // Reuses a recycled view when one is given, so inflation happens only for new cells.
         View view = (convertView != null) ? convertView : inflater.inflate(Layouts.layoutAccessItem, parent, false);
         AccessType access = this.getItem(pos);
         AccessViewHolder holder = getHolder(view);
         holder.bindAccess(access);
         return view;
      }
   }
}
