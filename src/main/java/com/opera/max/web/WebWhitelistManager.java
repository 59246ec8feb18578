/*
 * Keeps UID whitelists per rule type, each with an optional cellular and an optional WiFi list,
 * and merges them into one state that callers query for the current network. setRule is the path
 * that changes a rule: updateRule stores or drops it in ruleStates and recomputeState rebuilds the
 * merged state. Only when that merged state changes does setRule record the network type, toggle
 * the AppManager subscription and foreground-app monitoring, and fire the ChangeListeners. Rule
 * type 2 follows settings and VPN state through updateMobileRule, which loads its lists from
 * SharedPreferences when enabled and clears them otherwise. Foreground-app callbacks refill
 * trackedUids, which getActiveUids joins with the list for the current network. The shared fields
 * only change while the instance lock is held.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimerRegistry;
import com.opera.max.vpn.NetworkStateMonitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ipc.StateListener;
import app.ui.BitUtils;

public class WebWhitelistManager implements ForegroundAppMonitor.ChangeListener {

	public interface ChangeListener {
		void onChanged();
	}

	private static class ListenerNotifier extends ListenerTask {
		ListenerNotifier(ChangeListener listener) {
			super(listener);
		}

		@Override
		protected void runTask() {
			((ChangeListener) getListener()).onChanged();
		}
	}

	private static WebWhitelistManager instance;
	private static final int[] EMPTY_INTS = new int[0];

	/**
	 * Returns null until getOrCreate has run once.
	 */
	public static synchronized WebWhitelistManager getInstance() {
		return instance;
	}

	public static synchronized WebWhitelistManager getOrCreate(Context ctx) {
		if (instance == null)
			instance = new WebWhitelistManager(ctx);
		return instance;
	}

	private final Context context;
	private SharedPreferences prefs;
	private boolean listening;
	private boolean subscribed;
	/**
	 * Foreground UIDs from ForegroundAppMonitor; cleared whenever monitoring starts or stops.
	 */
	private Set trackedUids = new HashSet();
	/**
	 * -1 means no network type has been recorded; a type is set when the first rule appears and
	 * later by updateNetwork.
	 */
	private int networkId = -1;

	/**
	 * Holds only rules with at least one non-null list, because updateRule removes any entry that
	 * would have none.
	 */
	private final SparseArray ruleStates = new SparseArray(2);
	/**
	 * Starts with both lists null, so hasRules is false until a rule is set.
	 */
	private WhitelistState state = new WhitelistState(null, null);

	private WebWhitelistManager(Context ctx) {
		context = ctx.getApplicationContext();
		prefs = context.getSharedPreferences("com.samsung.max.whitelist", 0);
		// Field initializers run before this body, so uiListener and savingsListener are already
		// built when they are registered here.
		SettingsFacade.getSettings().addListener(uiListener);
		VpnStateController.getInstance(context).addListener(savingsListener);
	}

	/**
	 * Monitoring needs a known network type as well as isActive; with networkId -1 it stops even
	 * while rules exist.
	 */
	private void updateMonitoring() {
		if (networkId != -1 && isActive())
			startListening();
		else
			stopListening();
	}

	/**
	 * Returns true only if the merged state changed. An empty set still counts as a list: mobile
	 * {} with wifi null is stored, while both null removes the rule, or returns false if there was
	 * nothing to remove.
	 */
	private boolean updateRule(int type, WhitelistState newState) {
		boolean notNull;
		if (newState != null) {
			notNull = newState.hasAny();
		} else {
			notNull = false;
		}

		if (notNull) {
			int index = ruleStates.indexOfKey(type);
			if (index < 0 || !newState.sameAs((WhitelistState) ruleStates.valueAt(index))) {
				ruleStates.put(type, newState);
			} else {
				return false;
			}
		} else {
			int index = ruleStates.indexOfKey(type);
			if (index < 0) {
				return false;
			}
			ruleStates.removeAt(index);
		}

		return recomputeState();
	}

	private synchronized void setRule(int type, Set mset, Set wset) {
        // Taken before the update so the change from no rules to some rules can be detected; only
        // then is the network type sampled here.
        boolean active = hasRules();

		if (this.updateRule(type, new WebWhitelistManager.WhitelistState(mset, wset))) {
			if (!active && hasRules()) {
				networkId = ConnectivityMonitor.getInstance(context).getActiveNetworkType();
			}

			// Subscription and monitoring are adjusted before listeners run, so callbacks see the
			// settled state.
			setSubscribed(hasRules());
			updateMonitoring();
			notifyListeners();
		}
	}

	private synchronized void updateMobileRule() {
		// Rule 2 is enabled only when mobile savings and data saver are both on and the VPN
		// reports no disconnect reason.
		boolean active = SettingsFacade.isMobileSavingsOn() && SettingsFacade.isDataSaverOn() && !VpnStateController.getInstance(context).hasDisconnectReason();

		WebWhitelistManager.WhitelistState oldState = (WhitelistState) ruleStates.get(2);

		// Acts only on transitions, so re-evaluating while rule 2 is already loaded does not
		// reload it from preferences.
		if (active && oldState == null) {
			this.applyStoredRule(2);
		} else if (!active && oldState != null) {
			this.resetRule(2);
		}
	}

	private void notifyListeners() {
		this.listeners.fireAll();
	}

	private void startListening() {
		if (!listening) {
			ForegroundAppMonitor.getInstance(context).addListener(this, Looper.getMainLooper(), true);
			listening = true;
			trackedUids.clear();
			// Seeds the set from the monitor's current list, so getActiveUids includes foreground
			// apps before the first callback arrives.
			this.trackedUids.addAll(ForegroundAppMonitor.getInstance(context).collectActivePackages(3, true));
		}
	}

	private void stopListening() {
		if (listening) {
			ForegroundAppMonitor.getInstance(context).removeListener(this);
			listening = false;
			trackedUids.clear();
		}
	}

	public void removeListener(ChangeListener listener) {
		this.listeners.removeByOwner(listener);
	}

	@Override
	public synchronized void onChanged(Set packages,Set pids) {
		this.trackedUids.clear();
        this.trackedUids.addAll(pids);

		if (isActive()) {
			notifyListeners();
		}
	}

    /**
     * Rebuilds the merged state from the current rules without changing them, and notifies only if
     * the result differs.
     */
    private synchronized void refreshIfActive() {
		if (this.hasRules()) {
			if (recomputeState()) {
				notifyListeners();
			}
		}
	}

	/*
		Returns whether a list of uids
		exists for cellular
	*/
	private boolean hasMobileUids() {
		return state.hasMobile();
	}

	/*
		Returns whether a list of uids
		exists for wifi
	*/
	private boolean hasWifiUids() {
		return state.hasWifi();
	}

	/*
		Returns true if the active network
		type is a cellular one
	*/
	private boolean isCellular() {
		return NetworkStateMonitor.isMobileOrWimaxType(networkId);
	}

	/*
		Returns true if a network type is
		known and it is not a cellular one
	*/
	private boolean isWifi() {
		return networkId != -1 && !NetworkStateMonitor.isMobileOrWimaxType(networkId);
	}

	public void addListener(ChangeListener listener) {
		listeners.add(new ListenerNotifier(listener));
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void resetRule(int type) {
		this.setRule(type, null, null);
	}

	public void setRuleSets(int type, Set mobile, Set wifi) {
		this.setRule(type, mobile, wifi);
	}

	private WhitelistState loadStoredRule(int type) {
		String smobile, swifi;
		Set mset, wset;
		this.initPrefs(type);

		// Lists are stored as comma-separated integers under "mobile#" and "wifi#" plus the type;
		// a missing key leaves that list null.
		smobile = prefs.getString("mobile#" + type, null);
		mset = null;

		if (smobile != null) {
			mset = TextUtil.parseIntSet(smobile, ',');
		}

		swifi = prefs.getString("wifi#" + type, null);
		wset = null;

		if (swifi != null) {
			wset = TextUtil.parseIntSet(swifi, ',');
		}

		return new WhitelistState(mset, wset);
	}

    private void applyStoredRule(int type) {
		WhitelistState stored = loadStoredRule(type);
		this.setRule(type, stored.mobileUids, stored.wifiUids);
	}

	/*
		Returns the whitelisted UIDs for the
		active network together with the
		tracked foreground UIDs
	*/
	public int[] getActiveUids() {
        // Picks the merged list for the current network type and adds the tracked foreground UIDs.
        // For example, on cellular with mobile {1001} and tracked {1002}, the result is both UIDs
        // in HashSet order. An unknown network, a null list, or an empty list with nothing tracked
        // returns the shared EMPTY_INTS.
        Set set;
		int[] uids = null;
		synchronized (this) {
			if (isCellular()) {
                set = state.mobileUids;
			} else if (isWifi()) {
				set = this.state.wifiUids;
			} else {
				set = null;
			}

			if (set != null && (!set.isEmpty() || !this.trackedUids.isEmpty())) {
				Set mset = new HashSet(set.size() + this.trackedUids.size());
				mset.addAll(set);
				mset.addAll(this.trackedUids);
				uids = new int[mset.size()];
                Iterator mit = mset.iterator();
				int i = 0;

                while (mit.hasNext()) {
                    uids[i] = ((Integer) mit.next()).intValue();
                    ++i;
				}

				return uids;
			}
		}

		return EMPTY_INTS;
	}

	public int getMobileCount() {
        WhitelistState newState;

		synchronized (this) {
            // Only the reference is read under the lock; WhitelistState fields are final, so the
            // count comes from one consistent snapshot.
            newState = this.state;
		}

        return newState.mobileCount;
	}

	boolean hasRules() {
		return this.state.hasAny();
	}

	/*
		True when rules exist and no network
		type is known yet, or when the active
		network (WiFi or cellular) has a
		matching list.
	*/
	public synchronized boolean isActive() {
		// For example, with rules present and networkId still -1 this is true; on WiFi with only a
		// cellular list, it is false.
		return (this.networkId == -1 && this.hasRules())
			|| hasMobileUids() && isCellular()
			|| hasWifiUids() && isWifi();
	}

	public synchronized boolean hasUidRule(int type, int uid) {
		boolean rule = false;

		// Only the rule's cellular list is consulted.
		WhitelistState ruleState = (WhitelistState) this.ruleStates.get(type);
		if (ruleState != null) {
			if (ruleState.mobileUids != null && ruleState.mobileUids.contains(uid)) {
				rule = true;
			}
		}

		return rule;
	}

	/*
		Checks whether a list of UIDs
		for cellular exists for the rule
	*/
	public synchronized boolean hasMobileRule(int type) {
		boolean fetched = false;

		WhitelistState ruleState = (WhitelistState) this.ruleStates.get(type);
		if (ruleState != null) {
			if (ruleState.hasMobile())
				fetched = true;
		}
		
		return fetched;
	}

	/**
	 * Unions all rules per network, and a network's list stays null unless some rule has one. For
	 * example, rules {10} and {10,11} on cellular with no WiFi lists give mobileCount 2 and a null
	 * WiFi list. Counts are taken before AppManager snapshot UIDs and exempt-app UIDs are added to
	 * each non-null list, so the counts cover rule UIDs only.
	 */
	private boolean recomputeState() {
        int mobileCount = 0;
        int wifiCount = 0;

        Set mobileSet = null;
        Set wifiSet = null;
		int index = 0;
		int size = this.ruleStates.size();
		while (index < size) {
			WhitelistState retState = (WhitelistState) this.ruleStates.valueAt(index);

			if (retState.mobileUids != null) {
                if (mobileSet == null) {
                    mobileSet = new HashSet();
                }

                mobileSet.addAll(retState.mobileUids);
			}

			if (retState.wifiUids != null) {
                if (wifiSet == null) {
                    wifiSet = new HashSet();
                }

                wifiSet.addAll(retState.wifiUids);
			}

			++index;
		}

        if (mobileSet != null) {
            mobileCount = mobileSet.size();
        }

        if (wifiSet != null) {
            wifiCount = wifiSet.size();
        }

        if (mobileSet != null || wifiSet != null) {
			// peekInstance does not create AppManager; when it is null, no extra UIDs are added.
			AppManager manager = AppManager.peekInstance();
            if (manager != null) {
                for (Integer uid : (Set<Integer>) manager.getSnapshot().getUids()) {
                    addUid(mobileSet, wifiSet, uid);
                }

                SparseArray apps = manager.getApps();
                for (int i = 0; i < apps.size(); i++) {
                    AppManager.AppInfo appInfo = (AppManager.AppInfo) apps.valueAt(i);
                    if (appInfo.isExempt()) {
                        addUid(mobileSet, wifiSet, appInfo.getUid());
                    }
                }
            }
		}

		WhitelistState savedState = state;
        WhitelistState newState = new WhitelistState(mobileSet, wifiSet, mobileCount, wifiCount);

		// The returned flag is what lets callers notify listeners only on a real change.
		if (!newState.sameAs(savedState)) {
			this.state = newState;
			return true;
		}

		return false;
	}

	/*
		Registers the state listener with
		AppManager while rules exist.
	*/
	private void setSubscribed(boolean newSubscribe) {
		// Subscribes to AppManager on the main Looper only while rules exist; repeated calls with
		// the same value do nothing.
		if (newSubscribe && !subscribed) {
			subscribed = true;
			AppManager.getInstance(context).addStateListener(this.statusListener, Looper.getMainLooper());
		} else if (!newSubscribe && subscribed) {
			subscribed = false;
			AppManager.getInstance(context).removeStateListener(this.statusListener);
		}
	}

	private static void addUid(Set mobileSet, Set wifiSet, int uid) {
		if (mobileSet != null) {
			mobileSet.add(uid);
		}

		if (wifiSet != null) {
			wifiSet.add(uid);
		}
	}

    public static void refreshState(WebWhitelistManager instance) {
        instance.refreshIfActive();
    }

    public static void refreshMobile(WebWhitelistManager instance) {
        instance.updateMobileRule();
    }

	private final AppSettings.SettingsListenerAdapter uiListener = new AppSettings.SettingsListenerAdapter() {
		@Override
		public void onStringChanged(String key) {
			if (SettingsFacade.getSettings().udsBgBlocking.keyEquals(key)) {
                WebWhitelistManager.this.updateMobileRule();
			}
		}

		@Override
		public void onSettingChanged(AppSettings.SettingKey key, boolean active) {
			if (key == AppSettings.SettingKey.MOBILE_SAVINGS) {
                WebWhitelistManager.this.updateMobileRule();
			}
		}
	};

	private final StateListener statusListener = new RunCallback(this);

	/**
	 * Holds ListenerNotifier wrappers; removeListener removes them by the wrapped listener.
	 */
	private final TimerRegistry listeners = new TimerRegistry();
	private final VpnStateController.StateListener savingsListener = new WhitelistMobileForwarder(this);

	/*
		On first use of rule type 2, stores
		an empty cellular list for it.
	*/
	private void initPrefs(int type) {
		// Only type 2 is initialized: it writes an empty cellular list once and sets the init
		// flag, so later loads keep whatever was stored afterwards.
		if (!prefs.getBoolean("init#" + type, false)) {
			SharedPreferences.Editor editor;
			if (type == 2) {
				editor = prefs.edit();
				editor.putBoolean("init#" + type, true);
				editor.putString("mobile#" + type, "");
				editor.apply();
			}
		}
	}

	/*
		Called whenever the network type
		changes. Only acts while rules
		exist.
	*/
	public synchronized void updateNetwork() {
		// Ignored while there are no rules, so networkId keeps its last value until rules exist
		// again.
		if (this.hasRules()) {
			int id = ConnectivityMonitor.getInstance(this.context).getActiveNetworkType();
			if (this.networkId != id) {
				this.networkId = id;
				this.updateMonitoring();
				this.notifyListeners();
			}
		}
	}

	/**
	 * A null list means no whitelist for that network, while an empty set is still a list. The
	 * two-argument constructor counts the set sizes; recomputeState passes counts that exclude the
	 * UIDs it adds.
	 */
	public static class WhitelistState {
		public final Set mobileUids;
		public final int mobileCount;
		public final Set wifiUids;
		public final int wifiCount;

		WhitelistState(Set mobileUids, Set wifiUids) {
			this.mobileUids = mobileUids;
			this.wifiUids = wifiUids;
			this.mobileCount = this.mobileUids != null ? this.mobileUids.size() : 0;
			this.wifiCount = this.wifiUids != null ? this.wifiUids.size() : 0;
		}

		WhitelistState(Set mobile, Set wifi, int mobileCount, int wifiCount) {
			this.mobileUids = mobile;
			this.wifiUids = wifi;
			this.mobileCount = mobileCount;
			this.wifiCount = wifiCount;
		}

		boolean hasAny() {
			return this.mobileUids != null || this.wifiUids != null;
		}

		boolean hasMobile() {
			return this.mobileUids != null;
		}

		boolean hasWifi() {
			return this.wifiUids != null;
		}

		boolean sameAs(WhitelistState state) {
			boolean same;
			// A null argument is never the same, and the counts are compared as well as both
			// lists.
			if (state != null && BitUtils.areEqual(this.mobileUids, state.mobileUids) && BitUtils.areEqual(this.wifiUids, state.wifiUids) && this.mobileCount == state.mobileCount && this.wifiCount == state.wifiCount) {
				same = true;
			} else {
				same = false;
			}

			return same;
		}
	}
}
