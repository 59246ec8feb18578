/*
 * Keeps three sets of app ids that route web traffic directly instead of through the service, and
 * tells registered ChangeListeners when they change. Manual ids are loaded from and saved to a
 * settings string. Unsupported ids come from the rules config's package list, are resolved to app
 * ids and saved to settings. Restricted ids are computed from the web connection state and
 * dismissed cards, and are never saved. start() registers the state listeners and recomputes both
 * computed sets, and stop() unregisters them and empties only the restricted set.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import rules.ConfigLoader;
import rules.RulesManager;
import com.opera.max.web.UrlUtils;

public class AppWebRestrictions {

    /**
     * Every uid from the app snapshot while the web connection is active, minus dismissed ones; it
     * is rebuilt on each update and emptied by stop().
     */
    private final Set restrictedIds;
    /**
     * Ids the user chose directly, mirrored in the directModeIds setting on every change.
     */
    private final Set manualIds;
    /**
     * Ids of apps named by the rules config, mirrored in the savingsUnsupportedIds setting
     * whenever a new non-null set differs.
     */
    private final Set unsupportedIds;
    /**
     * Holds one ChangeNotifier per added listener; notifyListeners fires them all, and
     * removeListener drops entries by their listener.
     */
    private final TimerRegistry listeners;
    private final WebConnectionManager.StateListener connectionListener;
    private final WebAppSelection.SelectionListener selectionListener;
    private final CardDismissStore.ScreenStateListener screenListener;
    private final ConfigLoader.ConfigListener configListener;
    /**
     * Guards start() and stop() so that repeated calls do not register or unregister the listeners
     * twice.
     */
    private boolean active;

    public static interface ChangeListener {
        void onChanged();
    }

    /**
     * Result of getStatus; manual ids have no value of their own here.
     */
    enum RestrictionStatus {
        Direct, RestrictedByPrivacy, Unsupported
    }

    private static class ChangeNotifier extends ListenerTask {
        ChangeNotifier(ChangeListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((ChangeListener)getListener()).onChanged();
        }
    }

    /**
     * Only the persisted sets are loaded here; restricted ids stay empty until start() computes
     * them.
     */
    AppWebRestrictions() {
        this.restrictedIds = new HashSet();
        this.manualIds = new HashSet();
        this.unsupportedIds = new HashSet();
        this.listeners = new TimerRegistry();
        // Any change in the connection's active state recomputes the restricted set, which is
        // emptied when the connection is no longer active.
        this.connectionListener = new WebConnectionManager.StateAdapter() {
            @Override
            public void onActiveChanged(boolean isActive) {
                updateRestrictedIds();
            }
        };
        this.selectionListener = new RelayCallback(this);
        this.screenListener = new CallbackAdapter(this);
        this.configListener = new StateListener(this);
        loadManualIds();
        loadUnsupportedIds();
    }

    /**
     * Static entry points that take the instance, so the helper callbacks created in the
     * constructor can trigger updates.
     */
    public static void refreshUnsupportedIds(AppWebRestrictions self) {
        self.updateUnsupportedIds();
    }

    public static void refreshRestrictedIds(AppWebRestrictions self) {
        self.updateRestrictedIds();
    }

    /**
     * Does the same work as refreshRestrictedIds.
     */
    public static void onPrivacyChanged(AppWebRestrictions self) {
        self.updateRestrictedIds();
    }

    private static Context getContext() {
        return BoostApplication.getAppContext();
    }

    /**
     * Builds the set only while the current web connection is active. It starts from the
     * snapshot's uids and removes each id that CardDismissStore reports as dismissed, so with uids
     * {10, 11, 12} and 11 dismissed the result is {10, 12}.
     */
    private static Set computeRestrictedIds() {
        if (WebConnectionManager.ensureInstance(getContext())
                .isCurrentActive()) {
            Set ids = AppManager.getInstance(getContext()).getSnapshot()
                    .getUids();
            CardDismissStore store = CardDismissStore.getInstance();
            Iterator iter = ids.iterator();
            while (iter.hasNext()) {
                Integer id = (Integer)iter.next();
                if (store.isDismissed(id.intValue()))
                    iter.remove();
            }
            return ids;
        }
        return new HashSet();
    }

    /**
     * Returns null when the config loader has no rule apps, which setUnsupportedIds treats as
     * "keep the current set". Otherwise it maps each package name to the ids collected from its
     * AppInfo.
     */
    private static Set computeUnsupportedIds() {
        Set taskIds = RulesManager.getInstance(getContext())
                .getConfigLoader().getRuleApps();
        if (taskIds == null)
            return null;
        Set ids = new HashSet();
        AppManager manager = AppManager.getInstance(getContext());
        Iterator iter = taskIds.iterator();
        while (iter.hasNext()) {
            String taskId = (String)iter.next();
            AppManager.AppInfo app = manager.findAppByPackage(taskId, 0);
            // Packages that the app manager cannot find add nothing.
            if (app != null)
                app.collectIds(ids);
        }
        return ids;
    }

    /**
     * Parses the comma-separated setting into integers. For "3,7," it yields {3, 7}, because any
     * piece that fails to parse is skipped.
     */
    private void loadManualIds() {
        manualIds.clear();
        String idsString = AppSettings.getInstance(getContext())
                .directModeIds.getValue();
        if (!UrlUtils.isEmpty(idsString)) {
            Iterator iter = UrlUtils.split(idsString, ',', false)
                    .iterator();
            while (iter.hasNext()) {
                String idString = (String)iter.next();
                try {
                    manualIds.add(Integer.parseInt(idString));
                } catch (NumberFormatException e) {}
            }
        }
    }

    private void loadUnsupportedIds() {
        unsupportedIds.clear();
        String idsString = AppSettings.getInstance(getContext())
                .savingsUnsupportedIds.getValue();
        if (!UrlUtils.isEmpty(idsString)) {
            Iterator iter = UrlUtils.split(idsString, ',', false)
                    .iterator();
            while (iter.hasNext()) {
                String idString = (String)iter.next();
                try {
                    unsupportedIds.add(Integer.parseInt(idString));
                } catch (NumberFormatException e) {}
            }
        }
    }

    private void notifyListeners() {
        listeners.fireAll();
    }

    private void persistManualIdsAndNotify() {
        saveManualIds();
        notifyListeners();
    }

    /**
     * Writes each id followed by a comma, so {3, 7} is stored as "3,7," in set iteration order.
     * loadManualIds reads this back because it skips unparsable pieces.
     */
    private void saveManualIds() {
        StringBuilder idsStringBuilder = new StringBuilder();
        Iterator iter = manualIds.iterator();
        while (iter.hasNext()) {
            Integer id = (Integer)iter.next();
            idsStringBuilder.append(id).append(",");
        }
        AppSettings.getInstance(getContext()).directModeIds
                .setValue(idsStringBuilder.toString());
    }

    private void saveUnsupportedIds() {
        StringBuilder idsStringBuilder = new StringBuilder();
        Iterator iter = unsupportedIds.iterator();
        while (iter.hasNext()) {
            Integer id = (Integer)iter.next();
            idsStringBuilder.append(id).append(",");
        }
        AppSettings.getInstance(getContext()).savingsUnsupportedIds
                .setValue(idsStringBuilder.toString());
    }

    /**
     * Replaces the contents only when they differ and reports whether they did. Callers notify
     * only on true, so an unchanged recompute fires nothing.
     */
    private synchronized boolean setRestrictedIds(Set ids) {
        if (!restrictedIds.equals(ids)) {
            restrictedIds.clear();
            restrictedIds.addAll(ids);
            return true;
        }
        return false;
    }

    /**
     * A null set leaves the current ids and the setting untouched. A changed set is also persisted
     * right away.
     */
    private synchronized boolean setUnsupportedIds(Set ids) {
        if (ids != null && !unsupportedIds.equals(ids)) {
            unsupportedIds.clear();
            unsupportedIds.addAll(ids);
            saveUnsupportedIds();
            return true;
        }
        return false;
    }

    /**
     * The compute step runs outside the lock, and only the swap is synchronized.
     */
    private void updateRestrictedIds() {
        if (setRestrictedIds(computeRestrictedIds()))
            notifyListeners();
    }

    private void updateUnsupportedIds() {
        if (setUnsupportedIds(computeUnsupportedIds()))
            notifyListeners();
    }

    public void addListener(ChangeListener listener) {
        listeners.add(new ChangeNotifier(listener));
    }

    /**
     * Persists and notifies only when there was something to clear.
     */
    public synchronized void clearManualIds() {
        if (manualIds.size() > 0) {
            manualIds.clear();
            persistManualIdsAndNotify();
        }
    }

    /**
     * Returns a new set that joins manual and restricted ids, plus unsupported ids only when the
     * caller asks for them. The caller may change it freely.
     */
    synchronized Set getBlockedIds(boolean canReportUnsupported) {
        Set blockedIds = new HashSet(manualIds);
        blockedIds.addAll(restrictedIds);
        if (canReportUnsupported)
            blockedIds.addAll(unsupportedIds);
        return blockedIds;
    }

    /**
     * Unsupported takes priority over restricted. An id that is only in the manual set reports
     * Direct, unlike isBlocked.
     */
    synchronized RestrictionStatus getStatus(int id) {
        if (unsupportedIds.contains(id))
            return RestrictionStatus.Unsupported;
        if (restrictedIds.contains(id))
            return RestrictionStatus.RestrictedByPrivacy;
        return RestrictionStatus.Direct;
    }

    synchronized boolean isBlocked(int id) {
        return manualIds.contains(id) || restrictedIds.contains(id)
                || unsupportedIds.contains(id);
    }

    public void removeListener(ChangeListener listener) {
        listeners.removeByOwner(listener);
    }

    /**
     * Add and remove return false for ids already present or absent, so duplicate calls neither
     * rewrite the setting nor notify.
     */
    synchronized void setManual(int id, boolean enabled) {
        if (enabled) {
            if (manualIds.add(id))
                persistManualIdsAndNotify();
        } else if (manualIds.remove(id))
            persistManualIdsAndNotify();
    }

    /**
     * Registers for connection, app, dismiss-store and config changes, then computes both sets
     * once so they are current immediately.
     */
    public void start() {
        if (!active) {
            active = true;
            WebConnectionManager
                    .ensureInstance(getContext())
                    .addListener(connectionListener);
            AppManager.getInstance(getContext()).addListener(
                    selectionListener);
            CardDismissStore.getInstance().addListener(screenListener);
            RulesManager.getInstance(getContext()).getConfigLoader()
                    .addListener(configListener);
            // The non-short-circuit | makes sure both setters run, so the unsupported set is
            // refreshed even when the restricted set has already changed.
            if (setRestrictedIds(computeRestrictedIds())
                    | setUnsupportedIds(computeUnsupportedIds()))
                notifyListeners();
        }
    }

    /**
     * Empties only the restricted set. Manual and unsupported ids stay in place, so getBlockedIds
     * and getStatus still report them after stopping.
     */
    public void stop() {
        if (active) {
            active = false;
            if (setRestrictedIds(new HashSet()))
                notifyListeners();
            RulesManager.getInstance(getContext()).getConfigLoader()
                    .removeListener(configListener);
            CardDismissStore.getInstance().removeListener(screenListener);
            AppManager.getInstance(getContext()).removeListener(
                    selectionListener);
            WebConnectionManager
                    .ensureInstance(getContext())
                    .removeListener(connectionListener);
        }
    }
}
