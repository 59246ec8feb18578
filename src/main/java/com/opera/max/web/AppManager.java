/*
 * Keeps a registry of installed packages, shared-uid groups and synthetic entries, saved in shared
 * preferences, and serves it to callers through immutable snapshots of AppInfo entries. Package
 * broadcasts, locale changes and web app changes queue work on a single-thread executor. That work
 * updates the mutable record maps and writes their serialized form through one shared editor.
 * saveAndNotify then applies the writes, swaps in a new snapshot and tells observers and
 * listeners. AppInfo methods read and write per-app state keyed by the entry's primary id: block
 * states in two block stores (true for mobile, false for Wi-Fi), restriction in the traffic
 * blocker, and boolean flags in a second preferences file.
 */
package com.opera.max.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.AppBlockedDialogActivity;
import com.opera.max.ui.v2.AppServices;
import com.opera.max.ui.v2.DebugPreferences;
import com.opera.max.ui.v2.dialogs.BlockingDialogs;
import com.opera.max.util.MainThread;
import app.ui.StringUtils;
import com.opera.max.web.apps.AppGroup;
import com.opera.max.web.apps.AppRecord;
import com.opera.max.web.apps.AppRegistry;
import com.opera.max.webapps.WebAppManager;

import ipc.PackageChanges;
import ipc.RouteConfig;
import ipc.ScrollListener;
import ipc.StateListener;
import ipc.StateListenerRegistry;
import ipc.UidListenerRegistry;
import ipc.UidSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The registry base class declares getOrCreateGroup, overridden below to create and persist groups
 * by name; one instance owns every field below.
 */
public class AppManager extends AppRegistry {

	/**
	 * Base for objects that hold the singleton and subscribe to its change notices; observers are
	 * told after every save, on the thread that ran it, usually the executor thread, not the main
	 * thread.
	 */
	public static class ManagerBinding {
		protected final AppManager mManager;

		public ManagerBinding(Context context) {
			mManager = AppManager.getInstance(context);
		}

		protected void addObserver(Observer observer) {
			mManager.addObserver(observer);
		}

		protected void removeObserver(Observer observer) {
			mManager.removeObserver(observer);
		}
	}

	/**
	 * Observable only notifies after setChanged has marked it, so notifyChanged sets the flag
	 * first; without it notifyObservers would do nothing.
	 */
	private static class UpdateNotifier extends Observable {
		public void notifyChanged() {
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * Inner, not static: each entry reads the outer manager's block stores, traffic blocker,
	 * settings and package manager. The uid field holds the registry id and type holds the system
	 * uid, as getId and getUid return them. An entry is a package when children is null and a
	 * group otherwise. All its fields are fixed at construction except parent, which the group
	 * constructor sets on its members.
	 */
	public class AppInfo {
		private final int uid;
		private final String packageName;
		private final String label;
		private final int type;
		private final boolean systemApp;
		private final List<AppInfo> children;
		private AppInfo parent;
		private final int[] uidArray;
		private final boolean internetApp;
		private final boolean installed;

		/**
		 * children is set to null before buildUidArray runs, so the array holds only this entry's
		 * id.
		 */
		private AppInfo(AppRecord record) {
			uid = record.getId();
			packageName = record.getPackageName();
			label = record.getLabel();
			type = record.getUid();
			systemApp = record.isSystem();

			children = null;

			uidArray = buildUidArray();
			internetApp = record.isInternetApp();
			installed = record.isInstalled();
		}

		/**
		 * Built from the package entries already in packageMap, so packages must be built first.
		 * Each member found gets its parent set to this group; a member missing from the map is
		 * skipped. installed is true when any member is installed, and false for a group with no
		 * members.
		 */
		private AppInfo(AppGroup group, Map<String, AppInfo> packageMap) {
			uid = group.getId();
			packageName = group.getName();
			label = group.getLabel();
			type = group.getUid();
			systemApp = group.isSystem();

			children = new ArrayList<>();
			for (AppRecord record : group.getRecords()) {
				AppInfo app = packageMap.get(record.getPackageName());
				assert app != null;
				if (app != null) {
					children.add(app);
					app.parent = this;
				}
			}

			// Needs children filled in first: the array is the group id followed by the member
			// ids.
			uidArray = buildUidArray();
			internetApp = group.isInternetApp();
			boolean anyInstalled = false;
			for (AppInfo child : children) anyInstalled |= child.installed;
			installed = anyInstalled;
		}

		public int getId() {
			return uid;
		}

		public String getPackageName() {
			return packageName;
		}

		/**
		 * An empty or null name never matches. A group compares against its members' names only,
		 * never against its own group name.
		 */
		public boolean containsPackage(String packageName) {
			assert ! StringUtils.isEmpty(packageName);
			if (StringUtils.isEmpty(packageName)) return false;

			if (isGroup()) {
				for (AppInfo child : children) {
					if (child.packageName.equals(packageName)) return true;
				}
				return false;
			}
			return this.packageName.equals(packageName);
		}

		public String getLabel() {
			return label;
		}

		public int getUid() {
			return type;
		}

		public boolean isSystemApp() {
			return systemApp;
		}

		public boolean isInternetApp() {
			return internetApp;
		}

		public boolean isGroup() {
			return children != null;
		}

		/**
		 * A type of zero marks an entry as inactive; isDisabled is its negation, and snapshots
		 * index only active entries by type.
		 */
		public boolean isActive() {
			return type != 0;
		}

		/**
		 * The synthetic entries carry fixed types at the top of the int range: Integer.MAX_VALUE
		 * for tethering and the next two values below it for the two web view entries; web app
		 * records take values below those, as syncWebApps shows.
		 */
		public boolean isTethering() {
			return type == Integer.MAX_VALUE;
		}

		public boolean isFacebookWebView() {
			return type == 2147483646;
		}

		public boolean isWebViewRaw() {
			return type == 2147483645;
		}

		/**
		 * Needs both the type and the streaming pseudo-package name, so a real package with that
		 * type does not count.
		 */
		public boolean isMediaServer() {
			return type == 1013
			&& StringUtils.equals(packageName, "com.opera.max.streaming");
		}

		public boolean isSelf() {
			return mPackageName.equals(packageName);
		}

		/**
		 * A pattern whose source starts with the prefix shared by the tethering and streaming
		 * package names never matches those two entries. Otherwise the whole package name must
		 * match, not just a part of it.
		 */
		public boolean matches(Pattern pattern) {
			if ((isTethering() || isMediaServer()) && pattern.pattern().startsWith("com.opera.max"))
				return false;

			return pattern.matcher(packageName).matches();
		}

		/**
		 * Picks the entry whose id keys all per-app state. Trace: group G (id 7) with members A
		 * (3) and B (4) gives G for A, B and G; group H (8) with only member C (5) gives C for
		 * both H and C; a package with no group gives itself, and so does a group with no members.
		 */
		public AppInfo getPrimary() {
			AppInfo app = this;
			if (!isGroup()) {
				if (parent != null) {
					AppInfo single = parent.getSingleChild();
					if (single != null) app = single;
					else app = parent;
				}
			} else {
				AppInfo single = getSingleChild();
				if (single != null) app = single;
			}
			return app;
		}

		/**
		 * The flag picks the store: true for mobile, false for Wi-Fi. Every accessor here passes
		 * the primary id, so members of a multi-member group share one state.
		 */
		public boolean isBlocked(boolean secondary) {
			return getBlockStore(secondary).isBlocked(getPrimary().getId());
		}

		public boolean isPending(boolean secondary) {
			return getBlockStore(secondary).isPending(getPrimary().getId());
		}

		public boolean isTempBlocked(boolean secondary) {
			return getBlockStore(secondary).isTempBlocked(getPrimary().getId());
		}

		public boolean isUserSet(boolean secondary) {
			return getBlockStore(secondary).isUserSet(getPrimary().getId());
		}

		public void setBlocked(boolean blocked, boolean secondary) {
			getBlockStore(secondary).setState(getPrimary().getId(), blocked ? BlockStore.State.BLOCKED : BlockStore.State.UNBLOCKED);
		}

		public void setPending(boolean blocked, boolean secondary) {
			getBlockStore(secondary).setPending(getPrimary().getId(), blocked);
		}

		public void setTempBlocked(boolean blocked, boolean secondary) {
			getBlockStore(secondary).setState(getPrimary().getId(), blocked ? BlockStore.State.TEMP_BLOCKED : BlockStore.State.TEMP_UNBLOCKED);
		}

		public void clearState(boolean secondary) {
			getBlockStore(secondary).clearState(getPrimary().getId());
		}

		/**
		 * Restriction lives in the traffic blocker under the primary id; a restricted entry is not
		 * direct, and getDirectModeUids turns these ids into system uids for the route config.
		 */
		private boolean isRestricted() {
			return mTrafficBlocker.isRestricted(getPrimary().getId());
		}

		private void setRestricted(boolean states) {
			mTrafficBlocker.setRestricted(getPrimary().getId(), states);
		}

		public boolean isDirect() {
			return !isRestricted();
		}

		/**
		 * Traffic is counted per uid: a package that shares its uid with other packages gets only
		 * an estimate of its part.
		 */
		public boolean hasExactStats() {
			// True for a package with no group and for the lone member of a one-member group; a
			// group entry has no parent, so it also returns true.
			return parent == null || parent.children.size() == 1;
		}

		/**
		 * A temporary block outranks the user's choice in the block store until it is reset, so
		 * allowing the app (setAllowed) can't lift it.
		 */
		public boolean isLocked() {
			return isTempBlocked(true) || isTempBlocked(false);
		}

		public void setDirect(boolean direct) {
			setRestricted(!direct);
		}

		/**
		 * Builds what collectIds reports: [id] for a package or a group with no members, else the
		 * group id followed by member ids. Example: group 7 with members 3 and 4 gives [7, 3, 4].
		 */
		private int[] buildUidArray() {
			final int size;
			final int[] uidArray;
			if (children != null && children.size() > 0) {
				size = children.size() + 1;
				uidArray = new int[size];
				uidArray[0] = uid;
				int n = 1;
				for (AppInfo app : children) {
					uidArray[n++] = app.getId();
				}
			} else {
				size = 1;
				uidArray = new int[size];
				uidArray[0] = uid;
			}
			return uidArray;
		}

		/**
		 * For a group: the first active member in list order, else the first member, else null
		 * when it has none. A package returns its own name even when inactive.
		 */
		public String getMainPackageName() {
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					AppInfo child = children.get(i);
					if (child.isActive()) return child.getPackageName();
				}
				if (!children.isEmpty()) return children.get(0).getPackageName();
				return null;
			}
			return getPackageName();
		}

		private AppInfo getSingleChild() {
			if (children != null && children.size() == 1) return children.get(0);
			return null;
		}

		private boolean hasParent() {
			return parent != null;
		}

		private boolean hasChildren() {
			return children != null && ! children.isEmpty();
		}

		/** The package name, which is also a web app's id. */
		public String getKey() {
			return packageName;
		}

		public boolean isInstalled() {
			return installed;
		}

		public boolean isRemoved() {
			return !installed;
		}

		public boolean isUninstalled() {
			return !installed;
		}

		public boolean isDisabled() {
			return !isActive();
		}

		/** A package the user never starts: no launcher entry. */
		public boolean isHidden() {
			return !internetApp;
		}

		public boolean isForeground() {
			return internetApp;
		}

		public boolean isEligible() {
			return internetApp;
		}

		public boolean isTrackable() {
			return internetApp;
		}

		public boolean isPacingEligible() {
			return internetApp && !isSystemApp();
		}

		/** The entries the app itself stands for: tethering, streaming and the web views. */
		public boolean isVirtual() {
			return isTethering() || isFacebookWebView() || isWebViewRaw() || isMediaServer();
		}

		public boolean isLaunchable() {
			return internetApp;
		}

		/** The entry's packages: a group's members, else its own. */
		public Set<String> getPackageSet() {
			// A fresh set each call, so callers may change it freely.
			Set<String> packages = new HashSet<>();
			if (isGroup()) {
				for (AppInfo child : children) packages.add(child.getPackageName());
			} else {
				packages.add(packageName);
			}
			return packages;
		}

		/** Adds the entry's id and its members' ids. */
		public void collectIds(Set<Integer> ids) {
			// The set drops duplicates; buildUidArray decides which ids are in the array.
			for (int id : uidArray) ids.add(id);
		}

		/** Some package of the entry opens web links. */
		public boolean isBrowser() {
			// Resolves a browsable view intent for a bare http URI and checks whether any
			// resolving activity belongs to the entry's packages; the package manager is queried
			// on every call.
			Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://"));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			for (android.content.pm.ResolveInfo info : mPackageManager.queryIntentActivities(intent, 0)) {
				if (info.activityInfo != null && getPackageSet().contains(info.activityInfo.packageName)) return true;
			}
			return false;
		}

		/** Some package of the entry runs a VPN of its own, as ad blockers do. */
		public boolean isAdBlocker() {
			for (String pkg : getPackageSet()) {
				// This app's own package is skipped, so it never counts; each other package is
				// checked for a service that handles the VpnService action.
				if (pkg.equals(mPackageName)) continue;
				Intent intent = new Intent("android.net.VpnService").setPackage(pkg);
				if (!mPackageManager.queryIntentServices(intent, 0).isEmpty()) return true;
			}
			return false;
		}

		public WebAppManager.WebAppEntry getWebAppEntry() {
			// Looks the package name up in the web app manager's map, where a web app record's
			// package name is the web app's id; a null map gives null.
			Map apps = WebAppManager.getInstance().getApps();
			return apps != null ? (WebAppManager.WebAppEntry) apps.get(packageName) : null;
		}

		public boolean isWebApp() {
			return getWebAppEntry() != null;
		}

		public boolean isBlocked() {
			return isBlocked(true) || isBlocked(false);
		}

		/**
		 * True when, on at least one network, the app is blocked and that state was set by the
		 * user.
		 */
		public boolean isBlockedByUser() {
			return (isBlocked(true) && isUserSet(true)) || (isBlocked(false) && isUserSet(false));
		}

		public boolean isAllowed(boolean mobile) {
			return !isBlocked(mobile);
		}

		public boolean isAccessAllowed(boolean mobile) {
			return !isBlocked(mobile);
		}

		public void setWifiBlocked(boolean blocked) {
			setBlocked(blocked, false);
		}

		/**
		 * Writes the same user state to both stores.
		 */
		public void setAllowed(boolean allowed) {
			setBlocked(!allowed, true);
			setBlocked(!allowed, false);
		}

		public void setAllowed(boolean allowed, boolean mobile) {
			setBlocked(!allowed, mobile);
		}

		/**
		 * The key is the primary id, a dot and the flag name, for example "7.privacy" for group 7,
		 * so members of a multi-member group share their flags. An unset key gives the default.
		 */
		private boolean getFlag(String key, boolean def) {
			return mSettings.getBoolean(getPrimary().getId() + "." + key, def);
		}

		/**
		 * apply writes asynchronously; both listener sets are told at once, the app listeners
		 * through a post to the main thread.
		 */
		private void setFlag(String key, boolean value) {
			mSettings.edit().putBoolean(getPrimary().getId() + "." + key, value).apply();
			mListeners.notifyListeners();
			notifyAppListeners();
		}

		public boolean isPrivacyEnabled() {
			return getFlag("privacy", true);
		}

		public void setPrivacy(boolean enabled) {
			setFlag("privacy", enabled);
		}

		/**
		 * Stored inverted as savings_off so that an absent key means savings are on;
		 * setSavingsBlocked(true) and setSavingsEnabled(false) write the same value.
		 */
		public boolean isSavingsOn() {
			return !getFlag("savings_off", false);
		}

		public void setSavingsBlocked(boolean blocked) {
			setFlag("savings_off", blocked);
		}

		public void setSavingsEnabled(boolean enabled) {
			setFlag("savings_off", !enabled);
		}

		/**
		 * Mobile savings use a separate key, so turning savings off on one network leaves the
		 * other as it was.
		 */
		public boolean isMobileSavingsEnabled() {
			return !getFlag("savings_off_mobile", false);
		}

		public void setMobileSavingsEnabled(boolean enabled) {
			setFlag("savings_off_mobile", !enabled);
		}

		/**
		 * Defaults to not blocked, so a new app has background data on both networks.
		 */
		public boolean isBackgroundBlocked(boolean mobile) {
			return getFlag(mobile ? "bg_blocked_mobile" : "bg_blocked_wifi", false);
		}

		public void setBackgroundAccess(boolean allowed, boolean mobile) {
			setFlag(mobile ? "bg_blocked_mobile" : "bg_blocked_wifi", !allowed);
		}

		public boolean allowsBackground() {
			return !isBackgroundBlocked(true) && !isBackgroundBlocked(false);
		}

		/** Left out of savings by the user. */
		public boolean isExempt() {
			return getFlag("exempt", false);
		}

		public void setWhitelisted(boolean whitelisted) {
			setFlag("exempt", whitelisted);
		}

		/** The blocked-app notice was shown on the network. */
		public void markShown(boolean mobile) {
			setFlag(mobile ? "shown_mobile" : "shown_wifi", true);
		}

		/**
		 * Not kept as a flag here: the managed state lives in Autopilot, keyed by the primary id.
		 */
		public void setAutopilotEnabled(boolean enabled) {
			Autopilot.getInstance().setManaged(getPrimary().getId(), enabled);
		}

		public void setTried(boolean tried) {
			setFlag("tried", tried);
		}

		/**
		 * Restriction is checked first, so a restricted app reports RESTRICTED even when it is
		 * also blocked on a network.
		 */
		public AccessRule getAccessRule() {
			return isRestricted() ? AccessRule.RESTRICTED : isBlocked() ? AccessRule.BLOCKED : AccessRule.ALLOWED;
		}

		public SavingsMode getSavingsMode() {
			return isSavingsOn() ? SavingsMode.ON : SavingsMode.OFF;
		}

		/** Allowed on metered (mobile) networks. */
		public boolean isMetered() {
			return isAllowed(true);
		}

		/** Allowed on unmetered (Wi-Fi) networks. */
		public boolean isUnmetered() {
			return isAllowed(false);
		}

		/**
		 * Acts on a plain BLOCKED state in the chosen store. While blocking settings are available
		 * with auto-blocking on, the feature dialog is shown once, guarded by the debug flag, and
		 * the per-app dialog is skipped. With auto-blocking off, a set flag is cleared, the dialog
		 * dismissed, and the per-app path goes on: a user-set block gets the dialog, any other a
		 * notice.
		 */
		private void showBlockedDialog(ForegroundAppMonitor.PidChecker pidChecker, boolean isRadioSwitching) {
			AppInfo app = getPrimary();
			if (getBlockStore(isRadioSwitching).getState(app.getId()) == BlockStore.State.BLOCKED) {
				final BlockingSettings blockingSettings = BlockingSettings.getInstance();
				if (blockingSettings.isAvailable()) {
					boolean wifiAutoBlock = blockingSettings.isAutoBlocking();
					DebugPreferences.Flag blockingFlag =
							AppServices.getInstance().blockingFlag;
					boolean blockNotificationSent = blockingFlag.isSet();
					if (wifiAutoBlock) {
						if (!blockNotificationSent) {
							BlockingDialogs.show(mContext, BlockingDialogs.Feature.APP_BLOCKING);
							blockingFlag.set(true);
						}
						return;
					} else if (blockNotificationSent) {
						blockingFlag.set(false);
						BlockingDialogs.dismiss(mContext);
					}
				}
				if (isUserSet(isRadioSwitching)) {
					AppBlockedDialogActivity.showDialogIfAllowed(getContext(), app, pidChecker, isRadioSwitching);
				} else {
					AppBlockedDialogActivity.notifyIfNeeded(getContext(), app, pidChecker, isRadioSwitching);
				}
			} else if (getBlockStore(isRadioSwitching).isTempBlocked(app.getId())
					&& BlockingSettings.getInstance().canShowDialog()) {
				// A temporary block shows the feature dialog instead, then clears temporary states
				// in both stores, so that block yields one dialog.
				BlockingDialogs.show(mContext, BlockingDialogs.Feature.APP_BLOCKING);
				getBlockStore(true).resetTemporary();
				getBlockStore(false).resetTemporary();
			}
		}
	}

	/**
	 * Immutable view of the registry taken from mApps and mGroups at one moment. AppInfo objects
	 * are made fresh for each snapshot, so an entry from an older snapshot keeps its older data.
	 * Lookups by registry id, package name, group name and system uid read only this snapshot's
	 * maps.
	 */
	public class SettingsSnapshot {
		private final long snapshotId;
		private final Map<String, AppInfo> packageMap = new HashMap<>();
		private final Map<String, AppInfo> groupMap = new HashMap<>();
		private final SparseArray<AppInfo> appsById = new SparseArray<>();
		private final SparseArray<AppInfo> primaryByUid = new SparseArray<>();
		private final String langCode;
		private final int primaryUid;
		private final int secondaryUid;
		private final int tertiaryUid;

		private SettingsSnapshot() {
			// -3 marks a synthetic entry that was not found; the isPrimaryId, isSecondaryId and
			// isTertiaryId checks reject it.
			int lastId = -3;
			int scUid = -3;
			int facebookUid = -3;
			// The static counter is bumped only here, and snapshots are built only under
			// mSnapshotLock, so each rebuild gets a higher id.
			snapshotId = sNextSnapshotId++;
			langCode = mLangCode;

			// Link up apps to packages

			for (AppRecord record : mApps.values()) {
				packageMap.put(record.getPackageName(), new AppInfo(record));
			}

			assert packageMap.size() == mApps.size();

			// Now groups

			for (AppGroup group : mGroups.values()) {
				groupMap.put(group.getName(), new AppInfo(group, packageMap));
			}

			assert groupMap.size() == mGroups.size();

			// Build a mapping of indexes to entries

			for (AppInfo app : packageMap.values()) {
				appsById.put(app.getId(), app);
				if (app.isActive() && ! app.hasParent()) {
					primaryByUid.put(app.getUid(), app);
				}
				// lastId takes the tethering entry's id, scUid the first web view entry's and
				// facebookUid the raw web view entry's.
				if (app.isTethering()) lastId = app.getId();
				if (app.isFacebookWebView()) scUid = app.getId();
				if (app.isWebViewRaw()) facebookUid = app.getId();
			}

			// Groups come second, so an active group with members replaces a package already
			// indexed under the same type; a group with no members is found by id only.
			for (AppInfo group : groupMap.values()) {
				appsById.put(group.getId(), group);
				if (group.isActive() && group.hasChildren()) {
					primaryByUid.put(group.getUid(), group);
				}
			}

			// So isPrimaryId matches the tethering entry, isSecondaryId the first web view entry
			// and isTertiaryId the raw web view entry.
			this.primaryUid = lastId;
			this.secondaryUid = scUid;
			this.tertiaryUid = facebookUid;

			assert appsById.size() == packageMap.size() + groupMap.size();
		}

		public long getSnapshotId() {
			return snapshotId;
		}

		public long getVersion() {
			return snapshotId;
		}

		/** Every entry, packages and groups, by registry id. */
		public SparseArray<AppInfo> getAllApps() {
			// SparseArray.clone is a shallow copy: callers can change the returned index without
			// touching the snapshot's, though the entries are shared.
			return appsById.clone();
		}

		public AppInfo getAppById(int id) {
			return getAppByIdFlags(id, 0);
		}

		/**
		 * Bit 1 asks for the group in place of a member; bit 2 keeps the lone member of a
		 * one-member group as itself. With flags 3, member A of two-member group G gives G while
		 * lone member C of H gives C; with flags 1 both give their group; flags 0 gives the entry
		 * as stored.
		 */
		public AppInfo getAppByIdFlags(int id, int flags) {
			boolean takePrimary = (flags & 1) != 0;
			boolean kidOk = (flags & 2) != 0;

			AppInfo app = appsById.get(id);
			if (app != null && takePrimary && app.hasParent() &&
			(! kidOk || app.parent.getSingleChild() == null)) {
				return app.parent;
			}

			return app;
		}

		/**
		 * Finds only entries indexed by type: ungrouped active packages and active groups with
		 * members. Bit 2 turns a one-member group into its member; bit 1 has no effect here.
		 */
		public AppInfo getAppByUid(int uid, int flags) {
			boolean top = (flags & 2) != 0;

			AppInfo app = primaryByUid.get(uid);
			if (app != null && top && app.isGroup()) {
				AppInfo alter = app.getSingleChild();
				if (alter != null) app = alter;
			}
			return app;
		}

		/**
		 * Same flag rule as getAppByIdFlags, keyed by package name; group names are not in this
		 * map.
		 */
		public AppInfo getAppByPackage(String packageName, int flags) {
			boolean takePrimary = (flags & 1) != 0;
			boolean kidOk = (flags & 2) != 0;

			AppInfo app = packageMap.get(packageName);
			if (app != null && takePrimary && app.hasParent() &&
					(! kidOk || app.parent.getSingleChild() == null)) {
				return app.parent;
			}

			return app;
		}

		/**
		 * Walks package entries only, applying the same flag rule, so a group appears only when a
		 * member maps to it; the set removes duplicates when several members map to one group.
		 * With flags 0 no group is returned.
		 */
		public Set<AppInfo> getApps(int flags) {
			boolean takePrimary = (flags & 1) != 0;
			boolean kidOk = (flags & 2) != 0;
			Set<AppInfo> apps = new HashSet<>();

			for (AppInfo app : packageMap.values()) {
				if (takePrimary && app.hasParent() &&
				(! kidOk || app.parent.getSingleChild() == null)) {
					apps.add(app.parent);
				} else {
					apps.add(app);
				}
			}

			return apps;
		}

		/**
		 * Returns registry ids, not system uids, of active entries whose id is positive; the self
		 * entry's id of -4 is left out, as is any other id at or below zero.
		 */
		public Set<Integer> getUids() {
			final int appSize = appsById.size();
			HashSet<Integer> uids = new HashSet<Integer>(appSize);

			for (int i = 0; i < appSize; i++) {
				AppInfo app = appsById.valueAt(i);
				if (app.isActive() && ! isNoUid(app.uid)) {
					uids.add(app.uid);
				}
			}
			return uids;
		}

		public Map<String, AppInfo> getPackageMap() {
			return packageMap;
		}

		public Map<String, AppInfo> getGroupMap() {
			return groupMap;
		}

		public String getLangCode() {
			return langCode;
		}

		public boolean isPrimaryId(int uid) {
			return uid == primaryUid && primaryUid != -3;
		}

		public boolean isSecondaryId(int uid) {
			return uid == secondaryUid && secondaryUid != -3;
		}

		public int getSecondaryId() {
			return secondaryUid;
		}

		public boolean isTertiaryId(int uid) {
			return uid == tertiaryUid && tertiaryUid != -3;
		}

		public AppManager getManager() {
			return AppManager.this;
		}
	}

	/**
	 * Acts only when the manager already exists, so broadcasts before startup are dropped. The
	 * package name is the scheme-specific part of the package URI, and the work is queued rather
	 * than done on the receiver's thread.
	 */
	public static class PackageUpdatesReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			AppManager manager = AppManager.peekInstance();
			if (manager != null &&
					(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)
							|| intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)
							|| intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED))
							&& intent.getData() != null) {
				manager.onPackageChanged(intent.getData().getSchemeSpecificPart());
			}
		}
	}

	public static boolean isDownloadsProvider(String packageName) {
		return StringUtils.equals(packageName, "com.android.providers.downloads");
	}

	public static boolean isDownloadsApp(AppInfo app) {
		return app != null && app.isActive() && isDownloadsProvider(app.getMainPackageName());
	}

	/**
	 * Zero and negative values are the special ids that getSpecialUidName names; positive values
	 * are real ids.
	 */
	public static boolean isNoUid(int uid) {
		return uid <= 0;
	}

	/**
	 * Returns a marker name for the four special ids; any other value gives "?" and fails the
	 * assertion when assertions are on.
	 */
	public static String getSpecialUidName(int uid) {
		String name;
		switch (uid) {
			case -1:
				name = "~adjusted~";
				break;
			case -4:
				name = "~self~";
				break;
			case -2:
				name = "~offline~";
				break;
			case 0:
				name = "~undetected~";
				break;
			default:
				name = "?";
				assert false;
		}
		return name;
	}

	/**
	 * Shared by all snapshots; read and bumped only under mSnapshotLock.
	 */
	private static long sNextSnapshotId;

	// Leaky instance
	private static AppManager sInstance;

	/**
	 * Label for the streaming entry, set from resources at construction and refreshed by
	 * updateMediaServerApp during later scans.
	 */
	public String mediaServerLabel;

	/**
	 * Mutable records, groups by group name and packages by package name; changed by the
	 * constructor and by executor tasks, while callers read them through snapshots.
	 */
	private final Map<String, AppGroup> mGroups = new HashMap<>();
	private final Map<String, AppRecord> mApps = new HashMap<>();
	/**
	 * Package names waiting for the sync task, guarded by the set's own monitor.
	 */
	private final Set<String> mPendingPackages = new HashSet<>();
	/**
	 * Guards the mSnapshot reference, so a reader gets either the old snapshot or the new one,
	 * whole.
	 */
	private final Object mSnapshotLock = new Object();
	private SettingsSnapshot mSnapshot;
	private final UpdateNotifier mNotifier = new UpdateNotifier();
	private final Object mNotifierLock = new Object();
	private final StateListenerRegistry mListeners = new StateListenerRegistry();

	/**
	 * Next registry id to hand out; after loading it is one above the count of restored entries.
	 */
	private int mNextId;
	private final Context mContext;
	/**
	 * The saved registry: one string per entry under its decimal id, either "s" plus a serialized
	 * group or "p" plus a serialized record, and the language code under "lang_code".
	 */
	private final SharedPreferences mPrefs;
	/** The user's per-app choices (privacy, savings, background data), by primary id. */
	private final SharedPreferences mSettings;
	/**
	 * One editor shared by every sync step; its puts pile up until saveAndNotify applies them at
	 * once.
	 */
	private final SharedPreferences.Editor mPrefsEditor;

	private final BlockStore mBlockStore;
	private final BlockStore mRemoteBlockStore;
	/**
	 * A change in either store tells the state listeners and the main-thread app listeners; the
	 * snapshot is not rebuilt, since it holds no block state.
	 */
	private final BlockStore.Listener mBlockerListener = new BlockStore.Listener() {
		@Override
		public void onChanged() {
			mListeners.notifyListeners();
			notifyAppListeners();
		}
	};

	/**
	 * Rescans only when the language differs from the one the current snapshot was built with, so
	 * labels are reloaded in the new language.
	 */
	private final LocaleUtils.LocaleListener mLocaleListener = new LocaleUtils.LocaleListener() {
		@Override
		public void onLocaleChanged() {
			if (!StringUtils.equals(LocaleUtils.getLanguageCode(), getLangCode())) mExecutor.submit(mRefreshTask);
		}
	};

	private final TrafficBlocker mTrafficBlocker;

	private final PackageManager mPackageManager;

	private final String mPackageName;
	private String mLangCode;

	private final ExecutorService mExecutor;

	private final Runnable mSyncTask;
	private final Runnable mRefreshTask;

	/**
	 * Sets up stores and services, then loads the saved registry and builds the first snapshot, so
	 * getSnapshot has one before any scan. With nothing saved, the first scan runs here on the
	 * caller's thread; otherwise it is queued and the restored state serves until it ends.
	 */
	private AppManager(Context context) {
		mContext = context.getApplicationContext();
		mediaServerLabel = context.getResources().getString(
				R.string.v2_label_media_server_name_app
		);
		// Context is needed for loading persisted state.
		mPrefs = mContext.getSharedPreferences("com.opera.boost.apps2", 0);
		mPrefsEditor = mPrefs.edit();
		mSettings = mContext.getSharedPreferences("com.opera.boost.apps2.settings", 0);

		mBlockStore = new BlockStore(mContext, true);
		mBlockStore.addListener(mBlockerListener);
		mRemoteBlockStore = new BlockStore(mContext, false);
		mRemoteBlockStore.addListener(mBlockerListener);

		mTrafficBlocker = new TrafficBlocker();

		if (BoostManager.isBlockedAppsDisabled()) {
			mTrafficBlocker.reset();
		}

		LocaleUtils.getInstance().addListener(mLocaleListener);

		mPackageManager = mContext.getPackageManager();
		mPackageName = mContext.getPackageName();
		mLangCode = LocaleUtils.getLanguageCode();

		// One worker thread runs every queued task in submit order, so those tasks never overlap
		// one another.
		mExecutor = Executors.newSingleThreadExecutor();

		mSyncTask = new Runnable() {
			@Override
			public void run() {
				syncPendingPackages();
			}
		};

		mRefreshTask = new Runnable() {
			@Override
			public void run() {
				scanInstalledPackages(false);
			}
		};

		boolean stateLoaded = loadSavedState();
		rebuildSnapshot();

		if (! stateLoaded) {
			scanInstalledPackages(true);
		} else {
			mExecutor.submit(mRefreshTask);
		}
	}

	/**
	 * This method creates a leaky instance with the given context.
	 *
	 * @param context the initialization Context
	 * @return the application manager instance
	 */
	public synchronized static AppManager getInstance(Context context) {
		// Synchronized, so concurrent first calls create one instance; the manager keeps the
		// application context, not the one passed.
		if (sInstance == null) sInstance = new AppManager(context);
		return sInstance;
	}

	/**
	 * This method peeks the instance, if any.
	 *
	 * @return the application manager instance, or null if none
	 */
	public static synchronized AppManager peekInstance() {
		// Never creates the instance; returns null before the first getInstance or init.
		return sInstance;
	}

	/**
	 * Starts up the manager with the given context.
	 *
	 * @param context the initialization Context
	 */
	public static synchronized void init(Context context) {
		if (sInstance == null) sInstance = new AppManager(context);
	}

	private Context getContext() {
		return mContext;
	}

	public String getPackageName() {
		return mPackageName;
	}

	/**
	 * true selects the store built with true, used for mobile; false selects the other, used for
	 * Wi-Fi.
	 */
	private BlockStore getBlockStore(boolean secondary) {
		return secondary ? mBlockStore : mRemoteBlockStore;
	}

	/**
	 * The value is looked up as a registry id, and the entry's type is compared with the streaming
	 * type that isMediaServer also checks.
	 */
	public boolean isMediaServerUid(int uid) {
		AppInfo app = getSnapshot().getAppById(uid);
		return app != null && app.getUid() == 1013;
	}

	/**
	 * Flags 0: the package's own entry, not its group.
	 */
	public boolean isPackageActive(String packageName) {
		AppInfo app = findAppByPackage(packageName, 0);
		return app != null && app.isActive();
	}

	/**
	 * The value is treated as a registry id and looked up by id in the current snapshot.
	 */
	public AppInfo getAppByUid(int uid) {
		return getSnapshot().getAppById(uid);
	}

	/**
	 * The value is a system uid; zero and negatives return null before the snapshot is read.
	 */
	public AppInfo findAppByUid(int uid, int flags) {
		if (uid <= 0) return null;
		return getSnapshot().getAppByUid(uid, flags);
	}

	public AppInfo findAppByPackage(String packageName, int flags) {
		if (packageName == null || packageName.isEmpty()) return null;
		return getSnapshot().getAppByPackage(packageName, flags);
	}

	/**
	 * Special ids, zero and below, get their marker name without a lookup; an unknown positive id
	 * gives an empty string.
	 */
	public String getAppName(int uid) {
		String appName;
		if (isNoUid(uid)) {
			appName = getSpecialUidName(uid);
		} else {
			AppInfo app = getAppByUid(uid);
			appName = app != null ? app.getLabel() : "";
		}
		return appName;
	}

	public Map<String, AppInfo> getAppsByPackage() {
		return getSnapshot().getPackageMap();
	}

	public String getLangCode() {
		return getSnapshot().getLangCode();
	}

	/**
	 * True only for the tethering entry's registry id, through isPrimaryId.
	 */
	public boolean isPrimaryBlocked(int uid) {
		return getSnapshot().isPrimaryId(uid);
	}

	/**
	 * True only for the first web view entry's registry id.
	 */
	public boolean isTempUid(int uid) {
		return getSnapshot().isSecondaryId(uid);
	}

	/**
	 * The first web view entry's id, or -3 when there is none.
	 */
	public int getLastId() {
		return getSnapshot().getSecondaryId();
	}

	/**
	 * True only for the raw web view entry's registry id.
	 */
	public boolean isOverflowUid(int uid) {
		return getSnapshot().isTertiaryId(uid);
	}

	// Maps the raw web view uid to the Facebook web view uid
	public static int normalizeUid(int uid) {
		return uid == 2147483645 ? 2147483646 : uid;
	}

	/**
	 * Dialogs appear only while the VPN runs and mobile or Wi-Fi is up. Mobile selects the
	 * block store passed as true.
	 */
	public void updateBlockedPackages(String[] packageNames) {
		// Nothing happens unless the VPN is active and mobile or Wi-Fi is connected; mobile wins
		// when both are up. Flags 3 map members of multi-member groups to their group, and
		// showBlockedDialog then moves to the primary entry for the state lookup.
		if (packageNames != null && packageNames.length > 0) {
			if (VpnStateManager.isVpnActive()) {
				ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(getContext());
				boolean isRadioSwitching = connectivityMonitor.isMobileConnected();
				if (isRadioSwitching || connectivityMonitor.isWifiConnected()) {
					// One handle is shared by every package in this call.
					ForegroundAppMonitor.PidChecker pidChecker = ForegroundAppMonitor.getInstance(getContext()).newPollHandle(3);
					for (String packageName : packageNames) {
						if (!StringUtils.isEmpty(packageName)) {
							AppInfo appEntry = findAppByPackage(packageName, 3);
							if (appEntry != null) {
								appEntry.showBlockedDialog(pidChecker, isRadioSwitching);
							}
						}
					}
				}
			}
		}
	}

	public void updateBlockedPackages(Set<String> packagesChanged) {
		if (packagesChanged != null && ! packagesChanged.isEmpty()) {
			// A null or empty set returns before the array copy is made.
			updateBlockedPackages(packagesChanged.toArray(new String[packagesChanged.size()]));
		}
	}

	/**
	 * Maps each system uid to the package names running under it. Entries come with flags 3, so a
	 * multi-member group is expanded to its active members, each under its own type. Example:
	 * members A and B of a group, both with type 10100, give 10100 -> {A, B}. SparseArray.append
	 * also accepts keys out of order.
	 */
	public UidSnapshot getUidPackages() {
		SparseArray<Set<String>> uidPkgMap = new SparseArray<>();
		for (AppInfo app : getSnapshot().getApps(3)) {
			if (app.isActive()) {
				if (app.isGroup()) {
					for (AppInfo child : app.children) {
						if (child.isActive()) {
							int uid = child.getUid();
							Set<String> pkgSet = uidPkgMap.get(uid);
							if (pkgSet == null) {
								pkgSet = new HashSet<>();
								uidPkgMap.append(uid, pkgSet);
							}
							pkgSet.add(child.getPackageName());
						}
					}
				} else {
					int uid = app.getUid();
					Set<String> pkgSet = uidPkgMap.get(uid);
					if (pkgSet == null) {
						pkgSet = new HashSet<>();
						uidPkgMap.append(uid, pkgSet);
					}
					pkgSet.add(app.getPackageName());
				}
			}
		}
		return new UidSnapshot(uidPkgMap);
	}

	/**
	 * Reads blocked registry ids from the chosen store, maps each to its primary entry, and keeps
	 * it only if that entry is active and still blocked. It then gathers package names, expanding
	 * a group to its active members. Two ids that map to one group add its names once.
	 */
	public PackageChanges getBlockedUidSet(boolean secondary) {
		Set<String> packages = new HashSet<>();

		int[] blockedUids = getBlockStore(secondary).getBlockedIds();

		if (blockedUids.length > 0) {
			// Fetch records only for blocked uids.
			SettingsSnapshot snapshot = getSnapshot();
			for (int uid : blockedUids) {
				AppInfo app = snapshot.getAppById(uid);
				assert app != null;
				if (app != null) app = app.getPrimary();
				if (app != null && app.isActive() && app.isBlocked(secondary)) {
					if (app.isGroup()) {
						for (AppInfo child : app.children) {
							if (child.isActive()) packages.add(child.getPackageName());
						}
					} else {
						packages.add(app.getPackageName());
					}
				}
			}
		}
		return new PackageChanges(packages);
	}

	/**
	 * Same filter as getBlockedUidSet, but collects each primary entry's system uid.
	 */
	public Set<Integer> getBlockedUids(boolean secondary) {
		Set<Integer> uids = new HashSet<>();

		int[] blockedIds = getBlockStore(secondary).getBlockedIds();

		if (blockedIds.length > 0) {
			// Fetch records only for blocked ids.
			SettingsSnapshot snapshot = getSnapshot();
			for (int id : blockedIds) {
				AppInfo app = snapshot.getAppById(id);
				assert app != null;
				if (app != null) app = app.getPrimary();
				if (app != null && app.isActive() && app.isBlocked(secondary)) {
					uids.add(app.getUid());
				}
			}
		}
		return uids;
	}

	/**
	 * The value goes to the store as is, with no mapping to a primary id; true for a plain or a
	 * temporary block.
	 */
	public boolean isBlockedUid(int uid, boolean secondary) {
		return getBlockStore(secondary).isBlocked(uid) || getBlockStore(secondary).isTempBlocked(uid);
	}

	public boolean isBlockingAll(boolean secondary) {
		return getBlockStore(secondary).isBlockingAll();
	}

	public boolean isBlockingAllFlag(boolean secondary) {
		return getBlockStore(secondary).isEnabled();
	}

	public void setBlockedUids(Set<Integer> uids, boolean wasBlocked, boolean secondary) {
		getBlockStore(secondary).setBlockedIds(uids, wasBlocked);
	}

	public RouteConfig getRouteConfig() {
		return new RouteConfig(RouteConfig.RouteType.DirectMode, getDirectModeUids());
	}

	/**
	 * Restricted ids from the traffic blocker become the system uids of their active primary
	 * entries; ids with no entry, or whose primary is no longer restricted, are dropped.
	 */
	private Set<Integer> getDirectModeUids() {
		Set<Integer> uids = new HashSet<>();

		Set<Integer> directModeUids = mTrafficBlocker.getRestrictedIds();

		if (! directModeUids.isEmpty()) {
			// Fetch records only for trafficBlocked uids.
			SettingsSnapshot snapshot = getSnapshot();
			for (Integer uid : directModeUids) {
				AppInfo app = snapshot.getAppById(uid);
				assert app != null;
				if (app != null) {
					app = app.getPrimary();
				}
				if (app != null && app.isActive() && app.isRestricted()) {
					uids.add(app.getUid());
				}
			}
		}
		return uids;
	}

	public boolean isNotRestricted(int uid) {
		return ! mTrafficBlocker.isRestricted(uid);
	}

	/**
	 * Uses flags 0, so only package entries count. Packages sharing a type get a comma-joined
	 * label, for example "A,B" for A and B under one type, in the set's iteration order.
	 */
	public SparseArray<String> getUidLabels() {
		SparseArray<String> labels = new SparseArray<>();
		for (AppInfo app : getSnapshot().getApps(0)) {
			if (app.isActive()) {
				int uid = app.getUid();
				String label = labels.get(uid);
				if (label == null) {
					labels.append(uid,app.getPackageName());
				} else {
					labels.put(uid, label + "," + app.getPackageName());
				}
			}
		}
		return labels;
	}

	/**
	 * Nothing is written for a missing or ignored info. A known id is moved to its primary id; an
	 * unknown id is written as is.
	 */
	public void applyUidBlock(int uid, BlockingChanges.Info blockerInfo, boolean isBlocked) {
		if (blockerInfo == null || blockerInfo.isIgnored()) return;
		AppInfo app = getSnapshot().getAppById(uid);
		int primaryUid = app != null ? app.getPrimary().getId() : uid;
		getBlockStore(blockerInfo.isSecondary()).setBlocked(primaryUid, isBlocked);
	}

	public void addStateListener(StateListener listener, Looper looper) {
		mListeners.addListener(listener, looper);
	}

	public void addStateListener(StateListener listener) {
		mListeners.addListener(listener, Looper.myLooper());
	}

	public void removeStateListener(StateListener listener) {
		mListeners.removeListener(listener);
	}

	/**
	 * Told in saveAndNotify after each change to the registry.
	 */
	private final UidListenerRegistry mVpnListeners = new UidListenerRegistry();

	public void addScrollListener(ScrollListener listener) {
		mVpnListeners.addListener(listener, Looper.myLooper());
	}

	public void addListener(ScrollListener listener, Looper looper) {
		mVpnListeners.addListener(listener, looper);
	}

	public void removeScrollListener(ScrollListener listener) {
		mVpnListeners.removeListener(listener);
	}

	public void removeListener(ScrollListener listener) {
		mVpnListeners.removeListener(listener);
	}

	public void addBlockerListener(TrafficBlocker.Listener listener) {
		mTrafficBlocker.addListener(listener);
	}

	public void removeBlockerListener(TrafficBlocker.Listener listener) {
		mTrafficBlocker.removeListener(listener);
	}

	/**
	 * Private, reached from ManagerBinding; the lock pairs adding and removing with notifyChanged
	 * in saveAndNotify.
	 */
	private void addObserver(Observer observer) {
		synchronized (mNotifierLock) {
			mNotifier.addObserver(observer);
		}
	}

	private void removeObserver(Observer observer) {
		synchronized (mNotifierLock) {
			mNotifier.deleteObserver(observer);
		}
	}

	/**
	 * Never null after construction, since the constructor builds a snapshot before any scan.
	 */
	public SettingsSnapshot getSnapshot() {
		synchronized (mSnapshotLock) {
			assert mSnapshot != null;
			return mSnapshot;
		}
	}

	/**
	 * The whole build runs while holding mSnapshotLock, so readers wait during it and then see the
	 * finished snapshot.
	 */
	private void rebuildSnapshot() {
		synchronized (mSnapshotLock) {
			mSnapshot = new SettingsSnapshot();
		}
	}

	/** A set of entries that can also list their system uids. */
	public enum SavingsMode {
		ON, OFF;

		public boolean isDisabled() {
			return this == OFF;
		}
	}

	/**
	 * getUids collects each entry's system uid, so entries that share a type give one value.
	 */
	public static class AppSet extends HashSet<AppInfo> {
		public Set<Integer> getUids() {
			Set<Integer> uids = new HashSet<>();
			for (AppInfo app : this) uids.add(app.getUid());
			return uids;
		}
	}

	public static boolean isValidUid(int id) {
		return !isNoUid(id);
	}

	/**
	 * An id that the usage store keeps for traffic of no app (adjusted, offline, self,
	 * undetected); the apps' own ids are positive.
	 */
	public static boolean isSystemUid(int uid) {
		return isNoUid(uid);
	}

	public static boolean isSystemApp(AppInfo app) {
		return app != null && app.isSystemApp();
	}

	/** The name shown for an id that has no entry: the special ids' names, else nothing. */
	public static String getDefaultName(int id) {
		return isNoUid(id) ? getSpecialUidName(id) : "";
	}

	/**
	 * Looks the value up as a registry id, creating the manager if needed, and checks the store
	 * for the chosen network.
	 */
	public static boolean isBlocked(int id, boolean mobile) {
		AppInfo app = getInstance(com.opera.max.BoostApplication.getAppContext()).getAppByUid(id);
		return app != null && app.isBlocked(mobile);
	}

	/** The registry ids of the entries that hold the given packages. */
	public static Set<Integer> toUidSet(Set<String> packages, int flags) {
		Set<Integer> ids = new HashSet<>();
		// Uses peekInstance, so with no manager yet the result is empty and nothing is created.
		AppManager manager = peekInstance();
		if (manager != null && packages != null) {
			for (String pkg : packages) {
				AppInfo app = manager.findAppByPackage(pkg, flags);
				if (app != null) ids.add(app.getId());
			}
		}
		return ids;
	}

	/**
	 * Creates the manager from the application's context when none exists yet.
	 */
	public static AppManager getInstance() {
		return getInstance(com.opera.max.BoostApplication.getAppContext());
	}

	public WebAppManager.WebAppEntry getWebAppEntry(int id) {
		AppInfo app = getAppByUid(id);
		return app != null ? app.getWebAppEntry() : null;
	}

	/** The packages of the apps the user left out of savings: the VPN lets them through. */
	public Set<String> getAllowedPackages() {
		Set<String> packages = new HashSet<>();
		// Each exempt entry adds all its package names, so a group contributes its members' names.
		for (AppInfo app : getExemptApps()) packages.addAll(app.getPackageSet());
		return packages;
	}

	/** The apps of the given ids are blocked, or allowed, on the network. */
	public void setAppsBlocked(Set<Integer> ids, boolean blocked, boolean mobile) {
		for (int id : ids) {
			AppInfo app = getAppByUid(id);
			// Unknown ids are skipped; each write goes through the entry's primary id.
			if (app != null) app.setBlocked(blocked, mobile);
		}
	}

	/**
	 * Traffic was counted for the app: one in the foreground while blocked on that network gets
	 * its blocked notice, as for the traffic that the VPN holds back.
	 */
	public void recordAppTraffic(int uid, NetworkState.CarrierType carrier, boolean foreground, Set activeUids) {
		// Background traffic and carriers marked other return early; the cellular flag picks the
		// block store as elsewhere.
		if (!foreground || carrier.isOther()) return;
		AppInfo app = getAppByUid(uid);
		if (app != null && app.isBlocked(carrier.isCellular())) {
			updateBlockedPackages(new String[] { app.getPackageName() });
		}
	}

	/** The app's traffic is protected: it has privacy on. */
	public boolean isTracked(int uid) {
		AppInfo app = getAppByUid(uid);
		return app != null && app.isPrivacyEnabled();
	}

	/**
	 * The app may not use background data on the network, so all its traffic there counts as
	 * foreground traffic.
	 */
	public boolean isTrackedFor(int uid, boolean mobile) {
		AppInfo app = getAppByUid(uid);
		return app != null && app.isBackgroundBlocked(mobile);
	}

	/**
	 * Active, installed entries, grouped as flags 3 groups them.
	 */
	public AppSet getInstalledApps() {
		return collectApps(AppInfo::isInstalled);
	}

	public AppInfo getApp(int id, int flags) {
		return getSnapshot().getAppByIdFlags(id, flags);
	}

	public Set<AppInfo> getApps(int flags) {
		return getSnapshot().getApps(flags);
	}

	public SparseArray<AppInfo> getApps() {
		return getSnapshot().getAllApps();
	}

	public SparseArray<AppInfo> getAllApps() {
		return getSnapshot().getAllApps();
	}

	public Set<Integer> getAppUids() {
		return getSnapshot().getUids();
	}

	private interface AppFilter {
		boolean accept(AppInfo app);
	}

	/**
	 * Walks the snapshot with flags 3, so a multi-member group is one entry and a lone member
	 * stands for its group; inactive entries are dropped before the filter runs.
	 */
	private AppSet collectApps(AppFilter filter) {
		AppSet apps = new AppSet();
		for (AppInfo app : getSnapshot().getApps(3)) {
			if (app.isActive() && filter.accept(app)) apps.add(app);
		}
		return apps;
	}

	/** Apps the user turned privacy protection off for. */
	public AppSet getUnprotectedApps() {
		return collectApps(app -> !app.isPrivacyEnabled());
	}

	/** Installed apps that have a web app of their own. */
	public AppSet getUpgradedApps() {
		return collectApps(AppInfo::isWebApp);
	}

	public AppSet getExemptApps() {
		return collectApps(AppInfo::isExempt);
	}

	public AppSet getBlockedApps(final boolean mobile) {
		return collectApps(app -> app.isBlocked(mobile));
	}

	public boolean hasBlockedApps(boolean mobile) {
		return !getBlockedApps(mobile).isEmpty();
	}

	public AppSet getBgBlockedApps() {
		return collectApps(app -> !app.allowsBackground());
	}

	public boolean hasBgBlockedApps() {
		return !getBgBlockedApps().isEmpty();
	}

	public AppSet getSavingsBlockedApps(final boolean mobile) {
		return collectApps(app -> mobile ? !app.isMobileSavingsEnabled() : !app.isSavingsOn());
	}

	public boolean hasSavingsBlockedApps(boolean mobile) {
		return !getSavingsBlockedApps(mobile).isEmpty();
	}

	/**
	 * Asks the store whether blocking is enabled, not whether any app is blocked.
	 */
	public boolean isBlockingEnabled(boolean mobile) {
		return getBlockStore(mobile).isEnabled();
	}

	/**
	 * True when at least one active entry blocks background data on that network.
	 */
	public boolean isBackgroundBlockingEnabled(final boolean mobile) {
		return !collectApps(app -> app.isBackgroundBlocked(mobile)).isEmpty();
	}

	/** Told on the main thread when the apps or their settings change. */
	private final List<Object> mAppListeners = new ArrayList<>();
	/**
	 * Main-looper handler used to deliver the app listener calls.
	 */
	private final android.os.Handler mMainHandler = new android.os.Handler(Looper.getMainLooper());

	/**
	 * Adds a listener once; one already present, by equals, is not added again.
	 */
	private void addAppListener(Object listener) {
		synchronized (mAppListeners) {
			if (!mAppListeners.contains(listener)) mAppListeners.add(listener);
		}
	}

	private void removeAppListener(Object listener) {
		synchronized (mAppListeners) {
			mAppListeners.remove(listener);
		}
	}

	/**
	 * Posts to the main thread and copies the list under the lock, so a listener may add or remove
	 * listeners while it is called. Dispatch goes by type; an object of none of the three types is
	 * ignored.
	 */
	private void notifyAppListeners() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<Object> copy;
				synchronized (mAppListeners) {
					copy = new ArrayList<>(mAppListeners);
				}
				for (Object listener : copy) {
					if (listener instanceof WebAppSelection.SelectionListener) {
						((WebAppSelection.SelectionListener) listener).onSelectionChanged();
					} else if (listener instanceof AppWebRestrictions.ChangeListener) {
						((AppWebRestrictions.ChangeListener) listener).onChanged();
					} else if (listener instanceof app.events.StateListener) {
						((app.events.StateListener) listener).onStateChanged();
					}
				}
			}
		});
	}

	/**
	 * The add and remove methods below all share one list and differ only in the listener type
	 * they accept.
	 */
	public void addListener(WebAppSelection.SelectionListener listener) {
		addAppListener(listener);
	}

	public void removeListener(WebAppSelection.SelectionListener listener) {
		removeAppListener(listener);
	}

	public void addSelectionListener(WebAppSelection.SelectionListener listener) {
		addAppListener(listener);
	}

	public void removeSelectionListener(WebAppSelection.SelectionListener listener) {
		removeAppListener(listener);
	}

	public void addChangeListener(AppWebRestrictions.ChangeListener listener) {
		addAppListener(listener);
	}

	public void removeChangeListener(AppWebRestrictions.ChangeListener listener) {
		removeAppListener(listener);
	}

	/** Told on the main thread when the apps or their settings change. */
	public void addListener(app.events.StateListener listener) {
		addAppListener(listener);
	}

	public void removeListener(app.events.StateListener listener) {
		removeAppListener(listener);
	}

	public void addModeListener(WebAppSelection.SelectionListener listener) {
		addAppListener(listener);
	}

	public void removeModeListener(WebAppSelection.SelectionListener listener) {
		removeAppListener(listener);
	}

	public void addListener(AppWebRestrictions.ChangeListener listener) {
		addAppListener(listener);
	}

	public void removeListener(AppWebRestrictions.ChangeListener listener) {
		removeAppListener(listener);
	}

	public void addRestrictionListener(AppWebRestrictions.ChangeListener listener) {
		addAppListener(listener);
	}

	public void removeRestrictionListener(AppWebRestrictions.ChangeListener listener) {
		removeAppListener(listener);
	}

	/** The web apps changed: entries are rebuilt and listeners told. */
	public void refreshWebApps() {
		// Runs on the executor after any queued work; the scratch set is thrown away, and a save
		// and notice follow even when nothing changed.
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				syncWebApps(new HashSet<String>());
				saveAndNotify();
			}
		});
	}

	/**
	 * Returns true when at least one group or record was restored.
	 */
	private boolean loadSavedState() {
		List<String> groupContents = new ArrayList<>();
		List<String> records = new ArrayList<>();

		@SuppressWarnings("unchecked")
		Map<String, Object> allEntries = (Map<String, Object>) mPrefs.getAll();
		if (allEntries != null && allEntries.size() > 0) {
			for (Map.Entry<String, Object> entry : allEntries.entrySet()) {
				String key = entry.getKey();
				// Restores the language the saved labels were loaded in, which the locale listener
				// compares against.
				if (key.equals("lang_code")) {
					mLangCode = entry.getValue().toString();
					continue;
				}
				try {
					// Keys that are not numbers are skipped through the exception. Ids at or below
					// zero, such as the self entry's -4, are skipped too, so that entry is added
					// again by the next scan.
					int id = Integer.parseInt(key);
					assert id > 0;
					if (id > 0) {
						String data = entry.getValue().toString();
						assert data.length() > 1 &&
						(data.charAt(0) == 's' || data.charAt(0) == 'p');
						// A value needs its type letter and at least one more character; anything
						// else is dropped.
						if (data.length() > 1 &&
						(data.charAt(0) == 's' || data.charAt(0) == 'p')) {
							if (data.charAt(0) == 's') {
								groupContents.add(data.substring(1));
							} else if (data.charAt(0) == 'p') {
								records.add(data.substring(1));
							}
						}
					}
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		// Groups are rebuilt before records; entries whose text fails to parse are dropped.
		for (String group : groupContents) {
			try {
				AppGroup gr = new AppGroup(group);
				mGroups.put(gr.getName(), gr);
			} catch (IllegalArgumentException e) {
				continue;
			}
		}
		int expectedSize = mGroups.size();
		for (String record : records) {
			try {
				AppRecord rec = new AppRecord(record, this);
				mApps.put(rec.getPackageName(), rec);
			} catch (IllegalArgumentException e) {
				continue;
			}
		}
		// Asserts that restoring the records created no new group.
		assert expectedSize == mGroups.size();

		// With ids 1 to 5 restored, the next id handed out is 6.
		mNextId = mGroups.size() + mApps.size() + 1;
		return (mGroups.size() + mApps.size()) > 0;
	}

	/**
	 * Returns the counter and then bumps it; the assertion compares the counter with the entry
	 * count.
	 */
	private int nextId() {
		assert mNextId == mGroups.size() + mApps.size() + 1;
		return mNextId++;
	}

	@Override
	protected AppGroup getOrCreateGroup(AppRecord record) {
		AppGroup group = null;
		String groupName = record.getGroupName();
		if (groupName != null) {
			group = mGroups.get(groupName);
			if (group == null) {
				group = new AppGroup(nextId(), record);
				mPrefsEditor.putString(Integer.toString(group.getId()), "s" + group.serialize());
				mGroups.put(groupName, group);
			} else {
				group.addRecord(record);
			}
		}
		return group;
	}

	/**
	 * Only the call that finds the queue empty submits the sync task; later names join the queue.
	 * Example: A and B arrive before the task runs, and one task syncs both. A name already queued
	 * is kept once, since the queue is a set.
	 */
	private void onPackageChanged(String packageName) {
		assert ! StringUtils.isEmpty(packageName);
		if (StringUtils.isEmpty(packageName)) return;
		boolean needsSync;
		synchronized (mPendingPackages) {
			needsSync = mPendingPackages.isEmpty();
			mPendingPackages.add(packageName);
		}
		if (needsSync) {
			mExecutor.submit(mSyncTask);
		}
	}

	/**
	 * Takes and clears the whole queue under its lock; returns null when empty, so a task with
	 * nothing to do ends at once.
	 */
	private List<String> drainPendingPackages() {
		List<String> pendingList;
		synchronized (mPendingPackages) {
			if (mPendingPackages.isEmpty()) {
				pendingList = null;
			} else {
				pendingList = new ArrayList<>();
				pendingList.addAll(mPendingPackages);
				mPendingPackages.clear();
			}
		}
		return pendingList;
	}

	/**
	 * Order matters: queued writes are applied, then the snapshot is rebuilt, and only then are
	 * observers and listeners told, so what they read is already the new state.
	 */
	private void saveAndNotify() {
		mPrefsEditor.apply();
		rebuildSnapshot();
		syncYoutubeBlock();
		synchronized (mNotifierLock) {
			mNotifier.notifyChanged();
		}
		mVpnListeners.notifyListeners();
		notifyAppListeners();
	}

	/**
	 * Debug-only and one-shot: when enabled and flagged, restricts one fixed package's entry on
	 * the main thread and clears the flag. With no entry for that package, the flag stays set for
	 * a later save.
	 */
	private void syncYoutubeBlock() {
		if (!DebugPreferences.sYoutubeBlockEnabled) {
			return;
		}
		DebugPreferences debugPrefs = DebugPreferences.getInstance(mContext);
		if (debugPrefs.youtubeBlock.isSet()) {
			final AppInfo m_youtubeEntry = findAppByPackage("com.google.android.youtube", 0);
			if (m_youtubeEntry != null) {
				MainThread.getInstance().getHandler().post(new Runnable() {
					@Override
					public void run() {
						m_youtubeEntry.setRestricted(true);
					}
				});
				debugPrefs.youtubeBlock.set(false);
			}
		}
	}

	/**
	 * Runs on the executor. Each package is synced even after an earlier one reports a change, and
	 * one save covers them all.
	 */
	private void syncPendingPackages() {
		List<String> pendingList = drainPendingPackages();
		if (pendingList != null) {
			boolean updated = false;
			for (String packageName : pendingList) {
				updated |= syncPackage(packageName);
			}
			if (updated) {
				saveAndNotify();
			}
		}
	}

	/**
	 * Every installed package is synced, this app's own package as the self entry with id -4; the
	 * synthetic entries and web apps are then created or relabelled. Each name seen goes into the
	 * set, and any installed record missing from it is marked removed, so every synthetic and web
	 * app name must be added first.
	 */
	private void scanInstalledPackages(boolean initialSync) {
		List<PackageInfo> installedPackages;
		Set<String> packages = new HashSet<>();

		boolean updated = false;
		boolean streamingAppAdded = false;

		installedPackages = mPackageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		mLangCode = LocaleUtils.getLanguageCode();
		mPrefsEditor.putString("lang_code", mLangCode);
		for (PackageInfo pkgInfo : installedPackages) {
			// Notes whether a real package holds the streaming type value; in that case the
			// streaming name stays out of the set and an existing streaming record is swept as
			// removed.
			if (pkgInfo.applicationInfo.uid == 1013){
				streamingAppAdded = true;
			}
			if (StringUtils.isEmpty(pkgInfo.packageName)) {
				continue;
			}
			boolean added;
			if (mPackageName.equals(pkgInfo.packageName)) {
				added = addSystemApp(-4, mPackageName, mContext.getString(R.string.v2_app_name), pkgInfo.applicationInfo.uid);
			} else {
				added = syncAppInfo(pkgInfo);
			}
			updated |= added;
			packages.add(pkgInfo.packageName);
		}
		if (! streamingAppAdded) {
			if (initialSync) {
				// If we've never synced anything, sync the streaming app record now.
				updated |= syncStreamingApp();
			} else {
				// Later scans only relabel, in the current language, the record holding the
				// streaming type.
				updated |= updateMediaServerApp();
			}
			packages.add("com.opera.max.streaming");
		}
		// Each synthetic entry is created when absent, else relabelled in case the language
		// changed.
		if (mApps.get("com.opera.max.tethering") == null) {
			updated |= syncTetheringApp();
		} else {
			updated |= syncTetheringAppLabel();
		}
		packages.add("com.opera.max.tethering");
		if (mApps.get("com.opera.max.facebook.webview") == null) {
			updated |= syncFacebookWebviewApp();
		} else {
			updated |= syncFacebookWebviewAppLabel();
		}
		packages.add("com.opera.max.facebook.webview");
		if (mApps.get("com.opera.max.webview.raw") == null) {
			updated |= syncFacebookRawApp();
		} else {
			updated |= syncFacebookRawAppLabel();
		}
		packages.add("com.opera.max.webview.raw");
		// Adds the web app ids to the set before the sweep, so their records are kept.
		updated |= syncWebApps(packages);
		// Sweep out removed packages

		for (AppRecord app : mApps.values()) {
			// Only records still marked installed are changed, so a removed record is written
			// once.
			if (! packages.contains(app.getPackageName()) && app.isInstalled()) {
				app.markRemoved();
				mPrefsEditor.putString(String.valueOf(app.getId()),
						"p" + app.serialize());
				updated = true;
			}
		}
		if (updated) {
			saveAndNotify();
		}
	}

	/**
	 * A package the manager can't find counts as removed; the record is rewritten only when it
	 * changes from installed to removed.
	 */
	private boolean syncPackage(String packageName) {
		try {
			PackageInfo pkgInfo = mPackageManager.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			return syncAppInfo(pkgInfo);
		} catch (PackageManager.NameNotFoundException e) {
			// Removed. Ensure that app is marked as removed
			AppRecord record = mApps.get(packageName);
			if (record != null && record.isInstalled()) {
				record.markRemoved();
				mPrefsEditor.putString(String.valueOf(record.getId()),
						"p" + record.serialize());
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns true when a record was created or changed. An unknown package without INTERNET is
	 * skipped, while a known one is updated anyway, so losing the permission does not drop its
	 * record.
	 */
	private boolean syncAppInfo(PackageInfo pkgInfo) {
		assert ! StringUtils.isEmpty(pkgInfo.packageName);
		if (pkgInfo.applicationInfo == null) return false;
		boolean hasInternetPermission = false;
		if (pkgInfo.requestedPermissions != null) {
			for (String permName : pkgInfo.requestedPermissions) {
				if (permName.equals(Manifest.permission.INTERNET)) {
					hasInternetPermission = true;
					break;
				}
			}
		}
		AppRecord app = mApps.get(pkgInfo.packageName);
		if (app == null && ! hasInternetPermission) {
			return false;
		}
		boolean needsUpdate = false;
		String packageName = pkgInfo.packageName;
		String label = null;
		// A failure while loading the label leaves it null instead of failing the sync.
		try {
			CharSequence labelSeq = pkgInfo.applicationInfo.loadLabel(mPackageManager);
			if (labelSeq != null) {
				label = StringUtils.normalize(labelSeq.toString());
			}
		} catch (Throwable tr) {
			// Ignored; the label stays null
		}
		boolean systemApp = ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
		int uid = pkgInfo.applicationInfo.uid;
		String sharedUserId = null;
		String sharedUserLabel = null;
		// The shared user id and its label are read only when present; a label resource of zero
		// means no label.
		if (! StringUtils.isEmpty(pkgInfo.sharedUserId)) {
			sharedUserId = pkgInfo.sharedUserId;
			if (pkgInfo.sharedUserLabel != 0) {
				try {
					CharSequence sharedUserLabelSeq = mPackageManager.getText(pkgInfo.packageName,
							pkgInfo.sharedUserLabel, pkgInfo.applicationInfo);
					sharedUserLabel = (sharedUserLabelSeq != null ?
							StringUtils.normalize(sharedUserLabelSeq.toString()) : null);
				} catch (Throwable tr) {
					// Ignored; the shared user label stays null
				}
			}
		}
		// The app counts as having UI when the package manager gives a launch intent for it.
		boolean hasUi = mPackageManager.getLaunchIntentForPackage(packageName) != null;

		if (app != null) {
			// update reports whether anything changed, and only then is the record rewritten.
			if (app.update(label, systemApp, hasUi, uid, sharedUserId, sharedUserLabel, this)) {
				mPrefsEditor.putString(String.valueOf(app.getId()),
						"p" + app.serialize());
				needsUpdate = true;
			}
		} else {
			app = new AppRecord(nextId(), packageName, label, systemApp,
					hasUi, uid, sharedUserId, sharedUserLabel, this);
			mPrefsEditor.putString(String.valueOf(app.getId()),
					"p" + app.serialize());
			mApps.put(packageName, app);
			needsUpdate = true;
		}

		return needsUpdate;
	}

	/**
	 * Creates the streaming entry with the current media server label under the streaming type
	 * value.
	 */
	private boolean syncStreamingApp() {
		return syncSystemApp(
				"com.opera.max.streaming", mediaServerLabel,
				1013
		);
	}

	private boolean syncTetheringApp() {
		return syncSystemApp("com.opera.max.tethering",
				getContext().getResources().getString(R.string.v2_tethering),
				Integer.MAX_VALUE);
	}

	/**
	 * Reloads the label from resources, so a language change reaches the streaming record, found
	 * by its type.
	 */
	private boolean updateMediaServerApp() {
		mediaServerLabel = getContext().getResources().getString(
				R.string.v2_label_media_server_name_app
		);
		return syncAppLabelByType(
				mediaServerLabel,
				1013
		);
	}

	private boolean syncTetheringAppLabel() {
		return syncAppLabelById("com.opera.max.tethering",
				R.string.v2_tethering,
				Integer.MAX_VALUE);
	}

	private boolean syncFacebookWebviewApp() {
		return syncSystemApp("com.opera.max.facebook.webview",
				getContext().getResources().getString(R.string.facebook_ultra),
				2147483646);
	}

	private boolean syncFacebookWebviewAppLabel() {
		return syncAppLabelById("com.opera.max.facebook.webview",
				R.string.facebook_ultra,
				2147483646);
	}

	private boolean syncFacebookRawApp() {
		return syncSystemApp("com.opera.max.webview.raw",
				getContext().getResources().getString(R.string.v2_facebook),
				2147483645);
	}

	private boolean syncFacebookRawAppLabel() {
		return syncAppLabelById("com.opera.max.webview.raw",
				R.string.v2_facebook,
				2147483645);
	}

	/**
	 * One record a web app, keyed by its id and labelled with its name. Its type lies below the
	 * synthetic types above and differs for each record, so that the web app's state finds it by
	 * uid. The ids join the installed set so the sweep keeps them.
	 */
	private boolean syncWebApps(Set<String> packages) {
		boolean updated = false;
		for (Object value : WebAppManager.getInstance().getApps().values()) {
			WebAppManager.WebAppEntry entry = (WebAppManager.WebAppEntry) value;
			AppRecord app = mApps.get(entry.config.id);
			if (app == null) {
				int id = nextId();
				// Example: a web app given id 42 gets type 2147483645 - 42 = 2147483603. An
				// existing record recomputes the type from its own id, so the value stays the same
				// across scans.
				updated |= addSystemApp(id, entry.config.id, entry.config.name, 2147483645 - id);
			} else if (app.update(entry.config.name, true, false, 2147483645 - app.getId(), null, null, null)) {
				mPrefsEditor.putString(String.valueOf(app.getId()),
						"p" + app.serialize());
				updated = true;
			}
			packages.add(entry.config.id);
		}
		return updated;
	}

	private boolean syncSystemApp(String packageName, String label, int type) {
		return addSystemApp(nextId(), packageName, label, type);
	}

	/**
	 * Adds a system record without UI only when the package is unknown; an existing record is left
	 * as it is, label included.
	 */
	private boolean addSystemApp(int appId, String packageName, String label, int uid) {
		boolean needsUpdate = false;
		if (mApps.get(packageName) == null) {
			AppRecord stub = new AppRecord(appId, packageName,
					label, true, false, uid, null, null, this);
			mPrefsEditor.putString(String.valueOf(stub.getId()),
					"p" + stub.serialize());
			mApps.put(packageName, stub);
			needsUpdate = true;
		}
		return needsUpdate;
	}

	/**
	 * Updates only the first record found with that type and stops there; when none has it,
	 * nothing changes.
	 */
	private boolean syncAppLabelByType(String label, int type) {
		boolean needsUpdate = false;
		for (AppRecord app : mApps.values()) {
			if (app.getUid() == type) {
				if (app.update(label, true, false, type, null, null, null)) {
					mPrefsEditor.putString(String.valueOf(app.getId()),
							"p" + app.serialize());
					needsUpdate = true;
				}
				break;
			}
		}
		return needsUpdate;
	}

	/**
	 * Skips the update when label and type already match; the label comes from resources in the
	 * current language.
	 */
	private boolean syncAppLabelById(String packageName, int labelId, int uid) {
		boolean needsUpdate = false;
		AppRecord app = mApps.get(packageName);
		if (app != null) {
			String label = getContext().getResources().getString(labelId);
			if ((! StringUtils.equals(app.getLabel(), label)) || app.getUid() != uid) {
				if (app.update(label, true, false, uid, null, null, null)) {
					mPrefsEditor.putString(String.valueOf(app.getId()),
							"p" + app.serialize());
					needsUpdate = true;
				}
			}
		}
		return needsUpdate;
	}

}
