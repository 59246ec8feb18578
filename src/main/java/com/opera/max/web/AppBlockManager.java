/*
 * Keeps, separately for the mobile or Wi-Fi network chosen at construction, which app uids are
 * blocked, and persists them in SharedPreferences. Two layers combine. blockStates holds one entry
 * per uid with a BlockState, and a SessionTimeoutManager times the temporary states.
 * BackgroundBlocker holds the uids marked for background blocking plus the set
 * ForegroundAppMonitor reports, and a marked uid counts only while it is outside that set. Setters
 * and session callbacks funnel into setStates or setBackgroundBlocked, which save changes and
 * notify one BlockingListener; getBlockedUidArray merges both layers. Setters and state queries
 * synchronize on the manager, and BackgroundBlocker's callbacks take the same lock.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.MainThread;
import com.opera.max.util.Preconditions;

import app.ui.StringUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AppBlockManager implements SessionTimeoutManager.SessionListener {
    /**
     * Single listener, told after each batch that changes the effective blocked set; setListener
     * replaces it rather than adding another.
     */
    private BlockingListener listener;
    private final boolean mobile;
    /**
     * Keyed by uid; a uid with no entry is UNBLOCKED, so an entry is never created in that state.
     */
    private final SparseArray<BlockEntry> blockStates;
    private final BackgroundBlocker backgroundBlocker;
    /**
     * Shared by saveState and BackgroundBlocker.save, so the keys all, persistent and background
     * land in the same preferences file.
     */
    private final SharedPreferences.Editor editor;
    private final SharedPreferences prefs;
    /**
     * Session timer for the temporary states; applyTransition starts and stops it, and it reports
     * back through onAppExpired and onAppIdsChanged.
     */
    private final SessionTimeoutManager tempUnblockManager;

    public enum BlockState {
        UNBLOCKED,
        BLOCKED,
        TEMP_UNBLOCKED,
        TEMP_BLOCKED
    }

    /**
     * Records who asked for a state change; only ORIGIN_SESSION_MANAGER alters behaviour, by
     * keeping applyTransition from calling stopSession.
     */
    private enum BlockOrigin {
        ORIGIN_PUBLIC,
        ORIGIN_SESSION_MANAGER,
        ORIGIN_BLOCKING_MANAGER
    }

    /**
     * Tracks uids marked for background blocking (backgroundUids) against the uid set
     * ForegroundAppMonitor reports (blockedUids); pending uids are those marked but outside the
     * reported set.
     */
    private class BackgroundBlocker implements ForegroundAppMonitor.ChangeListener {
        private boolean registered;
        private final Context context;
        private final boolean mobile;
        /**
         * Last set received from ForegroundAppMonitor; emptied when tracking stops, which makes
         * every marked uid pending.
         */
        private Set<Integer> blockedUids;
        private final HashSet<Integer> backgroundUids;
        /**
         * True while screenListener is registered with VpnStateController; keeps refresh from
         * adding it twice.
         */
        private boolean observing;
        private final VpnStateController.StateListener screenListener;

        BackgroundBlocker(Context context, boolean mobile) {
            this.blockedUids = new HashSet();
            this.backgroundUids = new HashSet();
            // Re-evaluates tracking under the manager lock on each VpnStateController change, so
            // setting a disconnect reason turns foreground tracking off.
            this.screenListener = new VpnStateController.StateListener() {
                @Override
                public void onStateChanged() {
                    synchronized (AppBlockManager.this) {
                        BackgroundBlocker.this.refresh();
                    }
                }
            };
            this.context = context;
            this.mobile = mobile;
        }

        private void register() {
            if (!this.registered) {
                ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance(this.context);
                monitor.addListener(this, Looper.getMainLooper(), true);
                this.registered = true;
                // Seeds the reported set right away instead of waiting for the first onChanged.
                updateBlocked(monitor.collectActivePackages(3, true));
            }
        }

        // Background blocking is only tracked while some app needs it
        private void refresh() {
            // Does nothing until VpnStateController exists; start creates it first. With marked uids,
            // foreground tracking is on only while no VPN disconnect reason is set, and the screen
            // listener is added once. With no marked uids, both are removed.
            VpnStateController monitor = VpnStateController.peekInstance();
            if (monitor != null) {
                if (this.backgroundUids.size() > 0) {
                    if (monitor.hasDisconnectReason()) {
                        unregister();
                    } else {
                        register();
                    }
                    if (!this.observing) {
                        monitor.addListener(this.screenListener);
                        this.observing = true;
                        return;
                    }
                    return;
                }
                unregister();
                if (this.observing) {
                    monitor.removeListener(this.screenListener);
                    this.observing = false;
                }
            }
        }

        private void unregister() {
            if (this.registered) {
                ForegroundAppMonitor.getInstance(this.context).removeListener(this);
                this.registered = false;
                updateBlocked(new HashSet());
            }
        }

        /**
         * Writes the marked uids comma-terminated, e.g. {5, 7} becomes 5,7, and flags background
         * blocking on in settings when any uid is marked.
         */
        private void save(SharedPreferences.Editor editor) {
            StringBuilder bgNames = new StringBuilder();
            Iterator it = this.backgroundUids.iterator();
            while (it.hasNext()) {
                bgNames.append((Integer) it.next());
                bgNames.append(",");
            }
            editor.putString("background", bgNames.toString());
            editor.apply();
            SettingsFacade.getSettings().setState(this.mobile ? AppSettings.StateKey.MOBILE_BG_BLOCKING
                    : AppSettings.StateKey.WIFI_BG_BLOCKING, this.backgroundUids.size() != 0);
        }

        /**
         * Replaces the reported set, and notifies the listener only when the pending uids change
         * and this manager's network type is connected; e.g. marked {5,7}, old set {7}, new set
         * {5} moves pending from {5} to {7} and fires.
         */
        private void updateBlocked(Set<Integer> blocked) {
            synchronized (AppBlockManager.this) {
                if (!this.blockedUids.equals(blocked)) {
                    // Captured before the set changes so it can be compared afterwards.
                    Set<Integer> oldPending = getPendingUids();
                    this.blockedUids.clear();
                    this.blockedUids.addAll(blocked);
                    if (!(AppBlockManager.this.listener == null || oldPending.equals(getPendingUids()) || (this.mobile ? !ConnectivityMonitor.getInstance(this.context).isMobileConnected() : !ConnectivityMonitor.getInstance(this.context).isWifiConnected()))) {
                        AppBlockManager.this.listener.onBlockingChanged();
                    }
                }
            }
        }

        private void start() {
            // Creates VpnStateController so that peekInstance in refresh finds it.
            VpnStateController.getInstance(this.context);
            synchronized (AppBlockManager.this) {
                refresh();
            }
        }

        @Override
        public void onChanged(Set previous, Set blocked) {
            // Receives ForegroundAppMonitor's new set; the previous set is not used.
            updateBlocked(blocked);
        }

        /**
         * Returns false for a duplicate uid; refresh runs either way, so tracking starts with the
         * first mark.
         */
        public boolean addBackgroundUid(int uid) {
            boolean changed = this.backgroundUids.add(Integer.valueOf(uid));
            refresh();
            return changed;
        }

        /**
         * Returns the live set; getBackgroundUids copies it before handing it out.
         */
        Set<Integer> getBackgroundSet() {
            return this.backgroundUids;
        }

        public int getBackgroundCount() {
            return this.backgroundUids.size();
        }

        /**
         * Builds a new set on each call, so callers may add to it, as getBlockedUidArray does.
         */
        public Set<Integer> getPendingUids() {
            Set<Integer> allUids = new HashSet(this.backgroundUids);
            allUids.removeAll(this.blockedUids);
            return allUids;
        }

        public boolean containsUid(int uid) {
            return this.backgroundUids.contains(Integer.valueOf(uid));
        }

        public boolean isBackgroundBlocked(int uid) {
            return containsUid(uid);
        }

        /**
         * True when the uid is marked and absent from the reported set, that is, currently
         * pending.
         */
        public boolean isOnlyBlocked(int uid) {
            return containsUid(uid) && !this.blockedUids.contains(Integer.valueOf(uid));
        }

        /**
         * Pieces that fail to parse, including an empty piece from the trailing comma if split
         * yields one, are skipped. Does not call refresh; start does that later.
         */
        public void load(SharedPreferences prefs) {
            String bgNames = prefs.getString("background", "");
            for (String bgName : (List<String>) StringUtils.split(bgNames, ',', false)) {
                try {
                    this.backgroundUids.add(Integer.valueOf(Integer.parseInt(bgName)));
                } catch (NumberFormatException e) {
                }
            }
            SettingsFacade.getSettings().setState(this.mobile ? AppSettings.StateKey.MOBILE_BG_BLOCKING
                    : AppSettings.StateKey.WIFI_BG_BLOCKING, this.backgroundUids.size() != 0);
        }

        /**
         * Returns whether anything was marked, so callers save and notify only in that case.
         */
        public boolean clearBackground() {
            boolean changed = !this.backgroundUids.isEmpty();
            this.backgroundUids.clear();
            refresh();
            return changed;
        }

        public boolean removeBackgroundUid(int uid) {
            boolean changed = this.backgroundUids.remove(Integer.valueOf(uid));
            refresh();
            return changed;
        }
    }

    /**
     * State for one uid in blockStates; persistent is allowed only with BLOCKED or TEMP_BLOCKED,
     * as isPersistent checks.
     */
    private static class BlockEntry {
        private boolean persistent;
        private BlockState state;

        public BlockEntry(BlockState state) {
            Preconditions.check(state != BlockState.UNBLOCKED);
            this.state = state;
        }

        public BlockState getState() {
            return this.state;
        }

        /**
         * Every state except TEMP_UNBLOCKED keeps the uid in getBlockedUidArray and makes
         * isUserBlocked true.
         */
        public boolean isEnforced() {
            return this.state != BlockState.TEMP_UNBLOCKED;
        }

        public boolean isPersistent() {
            Preconditions.check(!this.persistent || this.state == BlockState.BLOCKED || this.state == BlockState.TEMP_BLOCKED);
            return this.persistent;
        }

        /**
         * Returns true only on the first call; a repeat fails the precondition and otherwise
         * returns false.
         */
        public boolean markPersistent() {
            Preconditions.check(!this.persistent);
            if (!this.persistent) {
                this.persistent = true;
                return true;
            }
            return false;
        }

        /**
         * Returns whether the state changed; setStates ignores the result.
         */
        public boolean setState(BlockState newState) {
            if (this.state == newState) {
                return false;
            }
            this.state = newState;
            return true;
        }
    }

    public interface BlockingListener {
        void onBlockingChanged();
    }

    public static boolean isTempState(BlockState blockState) {
        return blockState == BlockState.TEMP_UNBLOCKED || blockState == BlockState.TEMP_BLOCKED;
    }

    public AppBlockManager(Context context, boolean isMobile) {
        this.blockStates = new SparseArray();
        this.mobile = isMobile;
        // The file name depends on isMobile, so the mobile and Wi-Fi managers keep separate lists.
        this.prefs = context.getApplicationContext().getSharedPreferences(isMobile ? "com.opera.boost.apps2.blocked" : "com.opera.max.wifi.blocked", 0);
        this.editor = this.prefs.edit();
        this.backgroundBlocker = new BackgroundBlocker(context, isMobile);
        // Session callbacks are tied to the looper of the thread that constructs the manager.
        this.tempUnblockManager = new SessionTimeoutManager(context, this, Looper.myLooper());
        // Loads before any listener can be set, so restoring state notifies nobody.
        loadState();
        // When compact layout is not in use, every saved block, both background and per uid, is
        // dropped and the emptied lists are saved.
        if (!UiUtils.shouldUseCompactLayout(context)) {
            clearBackground();
            if (this.blockStates.size() > 0) {
                this.blockStates.clear();
                saveState();
            }
        }
        // Foreground tracking starts from the main thread handler, only after the constructor has
        // returned.
        MainThread.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                AppBlockManager.this.backgroundBlocker.start();
            }
        });
    }

    public static boolean isUidBlocked(int uid) {
        return isBlockedApp(AppManager.getInstance(BoostApplication.getAppContext()).getAppByUid(uid));
    }

    /**
     * An app qualifies only when it is installed, active, in the regular app id range and not
     * exempt; a null app yields false.
     */
    public static boolean isBlockedApp(AppManager.AppInfo app) {
        boolean blocked = false;
        if (app == null) {
            return false;
        }
        // App id part of the uid, regular apps use 10000-19999
        long appType = app.getUid() % 100000;
        if (10000 <= appType && appType <= 19999 && app.isInstalled() && app.isActive()) {
            blocked = !AppManager.getInstance(BoostApplication.getAppContext()).getExemptApps().getUids().contains(app.getUid());
        }
        return blocked;
    }

    /**
     * Must run once, on empty state. Every uid in all loads as BLOCKED, so temporary states do not
     * survive a restart; uids in persistent must already have been loaded from all, and others
     * fail the check and are skipped.
     */
    private void loadState() {
        Preconditions.check(this.blockStates.size() == 0 && this.backgroundBlocker.getBackgroundCount() == 0);
        for (String blockedName : (List<String>) StringUtils.split(this.prefs.getString("all", ""), ',', false)) {
            try {
                int uid = Integer.parseInt(blockedName);
                this.blockStates.put(uid, new BlockEntry(BlockState.BLOCKED));
            } catch (NumberFormatException e) {
            }
        }
        SettingsFacade.getSettings().setState(this.mobile ? AppSettings.StateKey.MOBILE_BLOCKING
                : AppSettings.StateKey.WIFI_BLOCKING, this.blockStates.size() != 0);
        this.backgroundBlocker.load(this.prefs);
        for (String persistentName : (List<String>) StringUtils.split(this.prefs.getString("persistent", ""), ',', false)) {
            try {
                int uid = Integer.parseInt(persistentName);
                BlockEntry entry = this.blockStates.get(uid);
                Preconditions.check(entry != null);
                if (entry != null) {
                    entry.markPersistent();
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Entering a temporary state from a non-temporary one starts a session, and leaving for a
     * non-temporary state stops it unless the change came from onAppExpired. Moving between
     * TEMP_BLOCKED and TEMP_UNBLOCKED leaves the running session alone.
     */
    private void applyTransition(int uid, BlockState oldState, BlockState newState, BlockOrigin origin) {
        if (!isTempState(oldState) && isTempState(newState)) {
            this.tempUnblockManager.startSessionNow(uid);
        } else if (isTempState(oldState) && !isTempState(newState) && origin != BlockOrigin.ORIGIN_SESSION_MANAGER) {
            this.tempUnblockManager.stopSession(uid);
        }
    }

    /**
     * Rewrites both lists whole each time; only membership and the persistent mark are stored, not
     * the current state.
     */
    private void saveState() {
        StringBuilder blockedNames = new StringBuilder();
        StringBuilder persistentNames = new StringBuilder();
        for (int i = 0; i < this.blockStates.size(); i++) {
            String name = Integer.toString(this.blockStates.keyAt(i));
            blockedNames.append(name);
            blockedNames.append(",");
            if (this.blockStates.valueAt(i).isPersistent()) {
                persistentNames.append(name);
                persistentNames.append(",");
            }
        }
        this.editor.putString("all", blockedNames.toString());
        this.editor.putString("persistent", persistentNames.toString());
        this.editor.apply();
        SettingsFacade.getSettings().setState(this.mobile ? AppSettings.StateKey.MOBILE_BLOCKING
                : AppSettings.StateKey.WIFI_BLOCKING, this.blockStates.size() != 0);
    }

    private synchronized void setState(int uid, BlockState blockState, BlockOrigin origin) {
        Set<Integer> uids = new HashSet();
        uids.add(Integer.valueOf(uid));
        setStates(uids, blockState, origin);
    }

    /**
     * Applies one state to many uids, saving at most once and notifying the listener at most once
     * at the end. Preferences are rewritten only when an entry is added or removed, because state
     * changes inside an entry are not stored.
     */
    private synchronized void setStates(Set<Integer> appIds, BlockState newState, BlockOrigin origin) {
        if (!(appIds == null || appIds.isEmpty())) {
            boolean prefsChanged = false;
            boolean listenerChanged = false;
            for (Integer appId : appIds) {
                int uid = appId.intValue();
                BlockState oldState = getBlockState(uid);
                // An unblocked uid can only move to BLOCKED, so setPublicState(uid,
                // TEMP_UNBLOCKED) on an unblocked uid is ignored; same-state requests are ignored
                // too.
                if ((oldState != BlockState.UNBLOCKED || newState == BlockState.BLOCKED) && oldState != newState) {
                    if (newState != BlockState.UNBLOCKED) {
                        BlockEntry entry = this.blockStates.get(uid);
                        if (entry != null) {
                            entry.setState(newState);
                        } else {
                            this.blockStates.put(uid, new BlockEntry(newState));
                            prefsChanged = true;
                        }
                        listenerChanged = true;
                    } else if (this.blockStates.get(uid) != null) {
                        this.blockStates.remove(uid);
                        prefsChanged = true;
                        listenerChanged = true;
                    }
                    // Runs for every accepted transition, removals included.
                    applyTransition(uid, oldState, newState, origin);
                }
            }
            if (prefsChanged) {
                saveState();
            }
            if (!(!listenerChanged || this.listener == null || this.listener == null)) {
                this.listener.onBlockingChanged();
            }
        }
    }

    /**
     * Marks or unmarks one uid for background blocking, with setBackgroundBlocked's saving and
     * notification.
     */
    public synchronized void setTempBlocked(int uid, boolean blocked) {
        Set<Integer> uids = new HashSet();
        uids.add(Integer.valueOf(uid));
        setBackgroundBlocked(uids, blocked);
    }

    /**
     * Saves once per call if any mark changed. Unmarking a marked uid always notifies, even if
     * that uid was not pending.
     */
    public synchronized void setBackgroundBlocked(Set<Integer> uids, boolean blocked) {
        if (!(uids == null || uids.isEmpty())) {
            boolean changed = false;
            boolean saveNeeded = false;
            for (Integer boxedUid : uids) {
                int uid = boxedUid.intValue();
                if (blocked) {
                    // When blocking, the listener is told only if the uid is newly marked and
                    // not left out by ForegroundAppMonitor.
                    boolean added = this.backgroundBlocker.addBackgroundUid(uid);
                    saveNeeded |= added;
                    changed |= added && this.backgroundBlocker.isOnlyBlocked(uid);
                } else {
                    boolean removed = this.backgroundBlocker.removeBackgroundUid(uid);
                    saveNeeded |= removed;
                    changed |= removed;
                }
            }
            if (saveNeeded) {
                this.backgroundBlocker.save(this.editor);
            }
            if (changed) {
                if (this.listener != null) {
                    this.listener.onBlockingChanged();
                }
            }
        }
    }

    public synchronized void setListener(BlockingListener listener) {
        this.listener = listener;
    }

    /**
     * Requires an existing entry; saves only the first time a uid is marked.
     */
    public synchronized void markPersistent(int uid) {
        BlockEntry blockEntry = this.blockStates.get(uid);
        Preconditions.check(blockEntry != null);
        if (blockEntry != null && blockEntry.markPersistent()) {
            saveState();
        }
    }

    @Override
    public synchronized void onAppIdsChanged(Set oldAppIds, Set currentIds) {
        Set<Integer> removed = new HashSet();
        for (int i = 0; i < this.blockStates.size(); i++) {
            int uid = this.blockStates.keyAt(i);
            if (!currentIds.contains(Integer.valueOf(uid)) && this.blockStates.valueAt(i).getState() == BlockState.TEMP_BLOCKED) {
                removed.add(Integer.valueOf(uid));
            }
        }
        setStates(removed, BlockState.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
    }

    @Override
    public synchronized void onAppExpired(int uid) {
        if (isTempState(getBlockState(uid))) {
            setState(uid, BlockState.BLOCKED, BlockOrigin.ORIGIN_SESSION_MANAGER);
        }
    }

    /**
     * Unmarks every uid; saves and notifies only if any uid was marked.
     */
    public synchronized void clearBackground() {
        if (this.backgroundBlocker.clearBackground()) {
            this.backgroundBlocker.save(this.editor);
            if (this.listener != null) {
                this.listener.onBlockingChanged();
            }
        }
    }

    synchronized Set<Integer> getBackgroundUids() {
        return new HashSet(this.backgroundBlocker.getBackgroundSet());
    }

    /**
     * Keys of every entry whatever its state, TEMP_UNBLOCKED included.
     */
    synchronized Set<Integer> getBlockedUids() {
        Set<Integer> result;
        result = new HashSet(this.blockStates.size());
        for (int i = 0; i < this.blockStates.size(); i++) {
            result.add(Integer.valueOf(this.blockStates.keyAt(i)));
        }
        return result;
    }

    /**
     * Union of pending background uids and entries in an enforced state; e.g. marked {5,7} with
     * reported set {7}, plus entries 9 BLOCKED and 11 TEMP_UNBLOCKED, gives 5 and 9 in HashSet
     * order.
     */
    public synchronized int[] getBlockedUidArray() {
        Set<Integer> uids = this.backgroundBlocker.getPendingUids();
        for (int i = 0; i < this.blockStates.size(); i++) {
            int uid = this.blockStates.keyAt(i);
            if (this.blockStates.valueAt(i).isEnforced()) {
                uids.add(Integer.valueOf(uid));
            }
        }
        int[] result = new int[uids.size()];
        int index = 0;
        for (Integer uid : uids) {
            result[index] = uid.intValue();
            index++;
        }
        return result;
    }

    public synchronized BlockState getBlockState(int uid) {
        BlockState blockState;
        BlockEntry blockEntry = this.blockStates.get(uid);
        if (blockEntry == null) {
            blockState = BlockState.UNBLOCKED;
        } else {
            blockState = blockEntry.getState();
        }
        return blockState;
    }

    public boolean hasBlockedApps() {
        return this.blockStates.size() > 0;
    }

    public boolean hasBackgroundBlocks() {
        return this.backgroundBlocker.getBackgroundCount() > 0;
    }

    /**
     * True for an enforced entry or for a pending background uid.
     */
    public synchronized boolean isBlockedForUid(int uid) {
        return isUserBlocked(uid) || this.backgroundBlocker.isOnlyBlocked(uid);
    }

    public synchronized boolean isUserBlocked(int uid) {
        BlockEntry blockEntry = this.blockStates.get(uid);
        return blockEntry != null && blockEntry.isEnforced();
    }

    public synchronized boolean hasEntry(int uid) {
        return this.blockStates.get(uid) != null;
    }

    public synchronized boolean isBackgroundBlocked(int uid) {
        return this.backgroundBlocker.isBackgroundBlocked(uid);
    }

    public synchronized boolean isPersistent(int uid) {
        BlockEntry entry = this.blockStates.get(uid);
        return entry != null && entry.isPersistent();
    }

    /**
     * Restarts the uid's session if it is TEMP_UNBLOCKED. When isTempUnblock is true, other
     * session uids that are TEMP_UNBLOCKED and absent from topAppsSet go back to BLOCKED;
     * topAppsSet is read only in that case.
     */
    public synchronized void updateTempUnblock(int uid, boolean isTempUnblock, Set<Integer> topAppsSet) {
        if (getBlockState(uid) == BlockState.TEMP_UNBLOCKED) {
            this.tempUnblockManager.startSession(uid);
        }
        if (isTempUnblock) {
            Set<Integer> otherActive = this.tempUnblockManager.getActiveAppIds();
            if (otherActive != null) {
                Iterator<Integer> it = otherActive.iterator();
                while (it.hasNext()) {
                    Integer otherUid = it.next();
                    // Only other temporarily unblocked apps that are not on top get blocked again
                    if (uid == otherUid.intValue() || this.blockStates.get(otherUid.intValue()) == null || this.blockStates.get(otherUid.intValue()).getState() != BlockState.TEMP_UNBLOCKED || topAppsSet.contains(otherUid)) {
                        it.remove();
                    }
                }
                // The BLOCKING_MANAGER origin makes applyTransition stop each of their sessions.
                setStates(otherActive, BlockState.BLOCKED, BlockOrigin.ORIGIN_BLOCKING_MANAGER);
            }
        }
    }

    /**
     * Entry point for outside callers; ORIGIN_PUBLIC behaves like ORIGIN_BLOCKING_MANAGER in
     * applyTransition.
     */
    public synchronized void setPublicState(int uid, BlockState blockState) {
        setState(uid, blockState, BlockOrigin.ORIGIN_PUBLIC);
    }
}
