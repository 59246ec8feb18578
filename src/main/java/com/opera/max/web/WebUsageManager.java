/*
 * Collects traffic records per app, classifies each one, and feeds them through one background
 * thread into a usage store and into live trackers. The public record methods turn their input
 * into a call to recordEntry. recordEntry sets the tracked and optimized flags, tells the alerter
 * and listeners on the caller's thread, and queues the record. The first record of a batch
 * schedules refreshTask, which writes the batch, updates the cached trackers and arms a delayed
 * flush. Queries either register a tracker and fill it on the executor, or block until it is
 * filled when no listener is given.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;
import com.opera.max.webapps.WebAppManager;

import model.DeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WebUsageManager {
	/**
	 * Created by init or getInstance, each of which runs load right after the constructor, so
	 * networkMonitor is set before any caller gets the instance.
	 */
	private static WebUsageManager instance;

	private final ListenerRegistry listenerRegistry = new ListenerRegistry();
	private final Context appContext;
	private final AppManager webDatabase;
	private final DataUsageAlerter settingsStore;
	private final UsageRecordCache dataStore;
	private final AppTransferTracker totalCounter;

	private NetworkState.NetworkStateHolder networkMonitor;

	private final Object cacheLock = new Object();
	/**
	 * Trackers registered by the load and track methods; every access is guarded by cacheLock.
	 */
	private final WebUsage.ListenerList usageCache = new WebUsage.ListenerList();

	private final Object pendingLock = new Object();
	/**
	 * Guarded by pendingLock and swapped for a fresh list by drainPending, so each batch is handed
	 * off as a whole.
	 */
	private List pendingRecords = new ArrayList();

	/**
	 * Store writes, queries, state saves and flushes all queue here, so they run one at a time in
	 * submission order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Guarded by this object's monitor; true while a delayed flush is posted on the handler.
	 */
	private boolean persistPending;

	private final Runnable refreshTask;
	private final Runnable persistTask;

	private void recordCellular(long transfers, long duration) {
		// The same value fills the first two counters and the third gets the second argument; load
		// calls this with rx and tx offsets, so rx fills two counters and tx one.
		recordEntry(0, -2, NetworkState.CarrierType.CARRIER_CELLULAR, NetworkState.RoamingState.ROAMING_UNKNOWN,
				transfers, transfers, duration);
	}

	/**
	 * Negative counters are clamped to zero before the check.
	 */
	private void recordEntry(int flags, final int uidEntry, final NetworkState.CarrierType carrier, final NetworkState.RoamingState roamingState, long duration, long transfers, long transferidle) {
		if (duration < 0L)
			duration = 0L;
		if (transfers < 0L)
			transfers = 0L;
		if (transferidle < 0L)
			transferidle = 0L;
		Preconditions.checkArgument(duration > 0L || transfers > 0L || transferidle > 0L);
		if (duration == 0L && transfers == 0L && transferidle == 0L)
			return;
		// The active package set feeds both shouldTrack and recordAppTraffic, so one lookup serves
		// both.
		Set pkgSet = ForegroundAppMonitor.getInstance(this.appContext).getActivePackages(3);
		boolean tracked = shouldTrack(uidEntry, carrier, pkgSet);
		WebAppManager.WebAppEntry webApp = webDatabase.getWebAppEntry(uidEntry);
		// A web app counts as optimized only when the Free Basics settings are active and name it.
		// Any other uid counts as optimized only while the VPN is active, the uid is tracked and
		// it is not an active web app.
		boolean optimized;
		if (webApp != null) {
			DeviceInfo settings = WebAppManager.getFreeBasicsSettings();
			if (settings == null || !UrlUtils.isSame(settings.name, webApp.config.name) || !settings.isActive())
				optimized = false;
			else
				optimized = true;
		} else if (!this.networkMonitor.getState().isVpnActive() || !this.webDatabase.isTracked(uidEntry) || UiUtils.isWebAppActive(uidEntry))
			optimized = false;
		else
			optimized = true;

		// Web apps in savings mode are recorded with a fixed mode and rearranged counters
		if (webApp != null && webApp.config.isSavings()) {
			// Example on cellular: counters (100, 100, 40) become (0, 140, 0) with flags 3. Off
			// cellular, (100, 70, 40) becomes (100, 100, 40) with flags 0.
			if (carrier == NetworkState.CarrierType.CARRIER_CELLULAR) {
				transfers += transferidle;
				flags = 3;
				duration = 0L;
				transferidle = 0L;
			} else {
				transfers = duration;
				flags = 0;
			}
		}

		WebUsage.TrafficKey entry = new WebUsage.TrafficKey(uidEntry, carrier, roamingState, tracked, optimized, flags, duration, transfers, transferidle);
		// These three calls see the record on the caller's thread before it is queued for the
		// store.
		webDatabase.recordAppTraffic(uidEntry, carrier, tracked, pkgSet);
		settingsStore.onUsageUpdate(entry);
		listenerRegistry.dispatch(entry);
		// Only the record that makes the queue non-empty submits refreshTask; later ones ride
		// along until that task drains the queue. After the drain, the next record starts a new
		// batch and submits again.
		if (addPending(entry))
			this.executor.submit(this.refreshTask);
	}

	private void recordPackage(int mode, String packageName, final long transfers, final long duration, final long transferidle) {
		// A package that is not found is recorded under uid 0.
		AppManager.AppInfo appInfo = this.webDatabase.findAppByPackage(packageName, 3);
		int uid = 0;
		if (appInfo != null) {
			uid = appInfo.getId();
		}
		// Carrier and roaming come from the current snapshot, not from the caller.
		NetworkState.NetworkSnapshot state = this.networkMonitor.getState();
		this.recordEntry(mode, uid, state.carrier, state.roaming, transfers, duration, transferidle);
	}

	private void persistState(NetworkState.NetworkSnapshot state) {
		synchronized(cacheLock) {
			// Cached trackers are updated under cacheLock, the same lock used for add and remove.
			// The connection trackers are told outside the lock.
			usageCache.dispatch(state);
		}
		WebConnectionManager.ensureInstance(this.appContext).notifyEvent(state);
	}

	private void updateCache(Map records) {
		synchronized (this.cacheLock) {
			// Cached trackers are filtered under the lock; the per-app transfer counter is updated
			// after the lock is released.
			this.usageCache.filterAll(records);
		}
		totalCounter.recordTransfers(records);
	}

	/**
	 * Returns true only when the task completed normally. The interrupt flag is set again so the
	 * caller can still see the interruption. Callers here ignore the result.
	 */
	private boolean waitFor(Future future) {
		try {
			future.get();
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (CancellationException e) {
			e.printStackTrace();
		}

		return false;
	}

	public static synchronized void init(Context context)
	{
		if(instance == null)
		{
			instance = new WebUsageManager(context);
			instance.load();
		}
	}

	private WebUsageManager(Context context) {
		this.appContext = context.getApplicationContext();
		this.webDatabase = AppManager.getInstance(context);
		this.settingsStore = DataUsageAlerter.getInstance(context);
		this.dataStore = new UsageRecordCache(this.appContext);
		this.executor.submit(new Runnable() {
			public void run() {
				WebUsageManager.this.dataStore.close();
			}
		});
		this.totalCounter = new AppTransferTracker(context);
		this.refreshTask = new Runnable() {
			public void run() {
				List pending = WebUsageManager.this.drainPending();
				if (pending != null) {
					// Both the write and the cache update run on the executor, so they stay in
					// order with queries and state saves.
					Map result = WebUsageManager.this.dataStore.recordNow(pending);
					WebUsageManager.this.updateCache(result);
					// A flush is armed only after a batch has been written, so an idle manager
					// posts no timers.
					WebUsageManager.this.persistLater();
				}

			}
		};
		this.persistTask = new Runnable() {
			public void run() {
				WebUsageManager.this.dataStore.flushRecords(true);
			}
		};
	}

	/**
	 * Records below the store's flush size wait in memory: they are written at most the store's
	 * flush time (60 s) after the first of them, so that they outlive the process. A write that is
	 * pending stays pending; newer records go with it.
	 */
	private synchronized void persistLater() {
		if (persistPending)
			return;
		persistPending = true;
		handler.postDelayed(new Runnable() {
			public void run() {
				synchronized (WebUsageManager.this) {
					// The flag is cleared before the flush is queued, so records written after
					// this point arm a new timer instead of being dropped.
					persistPending = false;
				}
				// The flush runs on the executor, behind any refreshTask already queued, so those
				// records are included.
				executor.submit(persistTask);
			}
		}, 60 * 1000);
	}

	private void load() {
		this.networkMonitor = new NetworkState.NetworkStateHolder(this.appContext, this);
		TrafficAdjuster adjuster = TrafficAdjuster.getInstance(this.appContext);
		long rxBytes = adjuster.getRxOffset();
		long txBytes = adjuster.getTxOffset();
		// Positive offsets from the adjuster are taken as traffic from before tracking began.
		boolean hasHistoricalTraffic = rxBytes > 0L || txBytes > 0L;
		NetworkState.NetworkSnapshot currentState = this.networkMonitor.getState();
		if(hasHistoricalTraffic) {
			// The historical traffic is recorded under uid -2 while a cellular snapshot is the
			// saved state. The live state is saved afterwards only if it differs, and saveState
			// tasks run in this order on the executor.
			NetworkState.NetworkSnapshot cellularState = new NetworkState.NetworkSnapshot(TimeSpan.now(), NetworkState.CarrierType.CARRIER_CELLULAR, NetworkState.RoamingState.ROAMING_UNKNOWN, false, false, false);
			this.saveState(cellularState);
			this.recordCellular(rxBytes, txBytes);
			if (!currentState.sameAs(cellularState)) {
				this.saveState(currentState.clone());
			}
		} else {
			this.saveState(currentState);
		}
	}

	private List drainPending() {
		synchronized(this.pendingLock) {
			List pending;
			// Returns null instead of an empty list, so refreshTask skips the store when a batch
			// was already drained.
			if(this.pendingRecords.size() != 0) {
				pending = this.pendingRecords;
				this.pendingRecords = new ArrayList();
				return pending;
			} else {
				return null;
			}
		}
	}

	public static synchronized WebUsageManager peekInstance() {
		return instance;
	}

	public static synchronized WebUsageManager getInstance(Context context)
	{
		if(instance == null)
		{
			instance = new WebUsageManager(context);
			instance.load();
		}
		return instance;
	}

	private boolean shouldTrack(int uid, final NetworkState.CarrierType carrier, final Set pkgSet) {
		// System uids are never tracked, except -4.
		if(AppManager.isSystemUid(uid) && uid != -4)
			return false;
		// The checks run from cheapest to broadest: active packages, then per-carrier tracking,
		// then the fallback below.
		if(pkgSet.contains(uid))
			return true;
		if(this.webDatabase.isTrackedFor(uid, carrier == NetworkState.CarrierType.CARRIER_CELLULAR))
			return true;
		// The fallback applies only when no active packages are known and usage access still needs
		// a request. It then accepts an installed, non-system app marked as foreground.
		if(pkgSet.isEmpty() && UsageAccessHelper.getInstance().needsRequest()) {
			AppManager.AppInfo info = this.webDatabase.getAppByUid(uid);
			if(info != null && info.isInstalled() && info.isForeground() && !AppManager.isSystemApp(info))
				return true;
		}

		return false;
	}

	private boolean addPending(WebUsage.TrafficKey record) {
		synchronized(this.pendingLock) {
			this.pendingRecords.add(record);
			// True only on the empty-to-one transition; see recordEntry.
			return this.pendingRecords.size() == 1;
		}
	}

	public void sync(boolean shakySignal) {
		// The argument is ignored; the flush runs on the caller's thread, not the executor.
		this.dataStore.flushSpans(true);
	}

	public boolean cancelRequest(WebUsage.TrackerBase tracker) {
		// A null tracker returns false; otherwise the result is whatever the cache's remove
		// returns.
		if(tracker != null) {
			synchronized(this.cacheLock) {
				return this.usageCache.remove(tracker);
			}
		} else {
			return false;
		}
	}

	public void recordNetwork(int appId, final NetworkInfo network, final RoamingStateMonitor.RoamingState roamingState, final long transfers, final long duration) {
		AppManager.AppInfo info = this.webDatabase.findAppByUid(appId, 3);
		int uid = 0;
		if (info != null) {
			uid = info.getId();
		}
		// Carrier and roaming are taken from the arguments here, unlike recordPackage, which reads
		// the current snapshot.
		NetworkState.CarrierType carrier = NetworkState.carrierOf(network);
		NetworkState.RoamingState roaming = NetworkState.roamingOf(roamingState);
		this.recordEntry(0, uid, carrier, roaming, transfers, transfers, duration);
	}

	public void recordWebapp(String url, final long transfers, final long duration) {
		NetworkState.NetworkSnapshot state = this.networkMonitor.getState();
		String normalizedUrl = UrlUtils.getHost(url);
		boolean usage;
		boolean active = false;
		// With a host, usage is true only for an owned Free Basics app whose name matches, and
		// active stays false. Without a host, the snapshot flag for the current carrier decides
		// usage, and active needs a found, enabled package.
		if(normalizedUrl != null) {
			DeviceInfo webApp = WebAppManager.getFreeBasicsSettings();
			usage = webApp != null && UrlUtils.isSame(normalizedUrl, webApp.name) && webApp.isOwned();
		} else {
			if(state.carrier.isCellular()) {
				usage = state.isFlagA();
			} else {
				usage = state.isFlagB();
			}

			if(usage) {
				AppManager.AppInfo appInfo = this.webDatabase.findAppByPackage(url, 3);
				active = appInfo != null && !appInfo.isDisabled();
			}
		}

		int mode = WebUsage.TrafficKey.flagsOf(usage, active);
		this.recordPackage(mode, url, transfers, transfers, duration);
	}

	public void recordSession(RoamingStateMonitor.RoamingState roamingState, final boolean vpnActive, final long transfers, final long duration) {
		// Always recorded as cellular under uid -1, with the mode taken only from the VPN flag.
		int savingsMode = WebUsage.TrafficKey.flagsOf(vpnActive, false);
		NetworkState.CarrierType carrier = NetworkState.CarrierType.CARRIER_CELLULAR;
		NetworkState.RoamingState roaming = NetworkState.roamingOf(roamingState);
		this.recordEntry(savingsMode, -1, carrier, roaming, transfers, transfers, duration);
	}

	public Map queryUsage(List records) {
		return this.dataStore.recordRecent(records);
	}

	/**
	 * A socket entry of the VPN: the bytes received and sent, and how long it was open. As in
	 * recordWebapp, the received bytes fill the first two counters and the sent ones the third.
	 */
	public void recordPackageRange(String packageName, long rxBytes, long txBytes, final long duration) {
		int mode;
		String normalizedUrl = UrlUtils.getHost(packageName);
		DeviceInfo webApp;
		// The assignment inside the condition runs only when a host was found, so webApp is read
		// only after it is set.
		if(normalizedUrl != null && (webApp = WebAppManager.getFreeBasicsSettings()) != null
				&& UrlUtils.isSame(normalizedUrl, webApp.name) && !webApp.isOwned()) {
			// The matching web app that is not owned gets mode 0.
			mode = 0;
		} else {
			mode = 3;
		}

		this.recordPackage(mode, packageName, rxBytes, rxBytes, txBytes);
	}

	public void addListener(WebUsageManager.UsageListener listener) {
		this.listenerRegistry.add(listener);
	}

	public void execute(Runnable runnable, boolean waitFor) {
		// The result of waitFor is dropped, so a failed task gives no sign to the caller.
		Future future = this.executor.submit(runnable);
		if (waitFor)
			waitFor(future);
	}

	public WebUsage.SummaryTracker loadUsage(final TimeSpan startTime, final WebUsage.UsageFilter filter, final WebUsage.Notifier listener) {
		final WebUsage.SummaryTracker summaryTracker = new WebUsage.SummaryTracker(startTime, filter);
		// The tracker is registered before its load is queued, so it is in the cache before any
		// later refreshTask on the executor updates cached trackers.
		if (listener != null) {
			synchronized (this.cacheLock) {
				this.usageCache.add(summaryTracker, listener);
			}
		}

		Future future = this.executor.submit(new Runnable() {
			public void run() {
				// An interrupted executor thread leaves the tracker unloaded.
				if (Thread.currentThread().isInterrupted())
					return;
				summaryTracker.restoreCounter(WebUsageManager.this.dataStore.queryTotals(startTime, filter));
			}
		});
		// With no listener, the tracker is never cached, and the call blocks until the query has
		// run, so the result is complete on return.
		if (listener == null) {
			waitFor(future);
		}
		return summaryTracker;
	}

	public WebUsage.TotalsTracker loadUsageDetail(final TimeSpan startTime, final WebUsage.UsageFilter filter, final WebUsage.Notifier listener) {
		final WebUsage.TotalsTracker totalsTracker = new WebUsage.TotalsTracker(startTime, filter);
		if (listener != null) {
			synchronized (this.cacheLock) {
				this.usageCache.add(totalsTracker, listener);
			}
		}

		Future future = this.executor.submit(new Runnable() {
			public void run() {
				if (Thread.currentThread().isInterrupted())
					return;
				totalsTracker.absorb(WebUsageManager.this.dataStore.querySnapshots(startTime, filter));
			}
		});
		if (listener == null) {
			waitFor(future);
		}
		return totalsTracker;
	}

	public WebUsage.UidTracker loadHistory(final TimeSpan startTime, final WebUsage.UsageFilter filter, final WebUsage.Notifier listener) {
		// A null start time fails here, before any tracker is created or registered.
		Preconditions.checkArgument(startTime != null);
		final WebUsage.UidTracker uidTracker = new WebUsage.UidTracker(startTime, filter);
		if (listener != null) {
			synchronized (this.cacheLock) {
				this.usageCache.add(uidTracker, listener);
			}
		}

		Future future = this.executor.submit(new Runnable() {
			public void run() {
				if (Thread.currentThread().isInterrupted())
					return;
				uidTracker.transferFrom(WebUsageManager.this.dataStore.queryUidUsage(startTime, filter));
			}
		});
		if (listener == null) {
			waitFor(future);
		}
		return uidTracker;
	}

	public WebUsage.UidTracker createUidTracker(TimeSpan startTime, WebUsage.UsageFilter filter, WebUsage.LoaderListener listener) {
		// Same as loadHistory, with a LoaderListener passed as its notifier.
		return loadHistory(startTime, filter, listener);
	}

	/**
	 * These three queries run on the caller's thread, not through the executor.
	 */
	public UidTrafficStore queryStats(TimeSpan startTime, TrafficFilter filter) {
		return this.dataStore.loadUidStore(startTime, filter);
	}

	public IntResult queryDetails(TimeSpan startTime, TrafficFilter filter) {
		return this.dataStore.loadDetails(startTime, filter);
	}

	public SnapshotCache queryTotals(TimeSpan startTime, TrafficFilter filter) {
		return this.dataStore.loadSnapshotCache(startTime, filter);
	}

	public WebUsage.RecordTracker loadSummary(final TimeSpan startTime, final WebUsage.UsageFilter filter, final WebUsage.Notifier listener) {
		Preconditions.checkArgument(startTime != null);
		final WebUsage.RecordTracker recordTracker = new WebUsage.RecordTracker(startTime, filter);
		if (listener != null) {
			synchronized (this.cacheLock) {
				this.usageCache.add(recordTracker, listener);
			}
		}

		Future future = this.executor.submit(new Runnable() {
			public void run() {
				if (Thread.currentThread().isInterrupted())
					return;
				recordTracker.transferFrom(WebUsageManager.this.dataStore.querySnapshots(startTime, filter));
			}
		});
		if (listener == null) {
			waitFor(future);
		}
		return recordTracker;
	}

	public long getDataCounter() {
		return this.totalCounter.getFirstTransferTime();
	}

	public WebUsage.CellularTracker trackLive(WebUsage.Notifier listener) {
		// Registered at once and never loaded from the store, so it only sees updates that arrive
		// after this call.
		WebUsage.CellularTracker liveTracker = new WebUsage.CellularTracker();
		synchronized (this.cacheLock) {
			this.usageCache.add(liveTracker, listener);
			return liveTracker;
		}
	}

	public void cleanup() {
		this.executor.submit(new Runnable() {
			public void run() {
				WebUsageManager.this.dataStore.refreshLatest();
			}
		});
	}

	public void removeListener(WebUsageManager.UsageListener listener) {
		this.listenerRegistry.remove(listener);
	}

	public void saveState(final NetworkState.NetworkSnapshot state) {
		this.executor.submit(new Runnable() {
			public void run() {
				// The clone is taken when the task runs, not when it is submitted, so changes made
				// to the snapshot in between are saved.
				NetworkState.NetworkSnapshot snapshot = state.clone();
				WebUsageManager.this.dataStore.storeRecord(snapshot);
				WebUsageManager.this.persistState(snapshot);
			}
		});
	}

	public NetworkState.NetworkStateHolder getNetworkState() {
		return this.networkMonitor;
	}

	public interface UsageListener {
		void onUsage(WebUsage.TrafficKey record);
	}

	private static class ListenerRegistry {
		private final List listeners;

		private ListenerRegistry() {
			this.listeners = new ArrayList();
		}

		/**
		 * Listeners are called while the registry's lock is held, so a listener that adds or
		 * removes on the same thread during onUsage would modify the list under a live iterator
		 * and make ArrayList throw ConcurrentModificationException.
		 */
		public synchronized void add(WebUsageManager.UsageListener listener) {
			this.listeners.add(listener);
		}

		public synchronized void dispatch(WebUsage.TrafficKey record) {
			Iterator iterator = this.listeners.iterator();

			while(iterator.hasNext()) {
				((WebUsageManager.UsageListener)iterator.next()).onUsage(record);
			}

		}

		/**
		 * The first equal entry is removed, so a listener added twice must be removed twice.
		 */
		public synchronized void remove(WebUsageManager.UsageListener listener) {
			this.listeners.remove(listener);
		}
	}
}
