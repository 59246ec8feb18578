/*
 * Tracks per-uid network traffic while started and reports byte deltas to
 * WebUsageManager.recordNetwork. start registers for connectivity and roaming changes, and each
 * change or 15-second poll runs a StatsUpdateTask in the background with the connection state that
 * was in effect before the change. When a NetworkStatsManager is available, per-uid totals are
 * queried from lastSnapshotTime onward and diffed against the previous mobile or Wi-Fi snapshot.
 * Otherwise uids are read from /proc and TrafficStats counters are diffed against uidCounts. The
 * snapshot fields and uidCounts are written only from these background tasks.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.SparseArray;

import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrafficMonitor implements ConnectivityMonitor.NetworkListener, RoamingStateMonitor.RoamingListener {

	/**
	 * Received and sent byte counts for one uid, holding either cumulative totals or a delta.
	 */
	private static class ByteCounts {
		long rxBytes;
		long txBytes;

		ByteCounts() {
		}

		ByteCounts(long rx, long tx) {
			this.rxBytes = rx;
			this.txBytes = tx;
		}
	}

	/**
	 * Captures network and roaming state when a task is submitted, so later changes to the
	 * monitor's fields do not affect that task.
	 */
	private static class ConnectionState {
		NetworkInfo networkInfo;
		RoamingStateMonitor.RoamingState roaming;

		ConnectionState(NetworkInfo networkInfo, RoamingStateMonitor.RoamingState roaming) {
			this.networkInfo = networkInfo;
			this.roaming = roaming;
		}
	}

	private class StatsUpdateTask extends AsyncTask<ConnectionState, Void, Void> {

		/**
		 * Returns each uid's growth since the old snapshot; uids missing from the old snapshot are
		 * included whole, and uids only in the old one are ignored. Example: old (100, 50) and new
		 * (150, 40) give (50, 0), while new (100, 50) is left out.
		 */
		private SparseArray<ByteCounts> diffSnapshots(SparseArray<ByteCounts> oldSnapshot,
				SparseArray<ByteCounts> newSnapshot) {
			SparseArray<ByteCounts> diff = new SparseArray<>();
			for (int i = 0; i < newSnapshot.size(); i++) {
				int uid = newSnapshot.keyAt(i);
				ByteCounts newBytes = newSnapshot.valueAt(i);
				ByteCounts oldBytes = oldSnapshot.get(uid);
				if (oldBytes != null) {
					if (newBytes.rxBytes > oldBytes.rxBytes || newBytes.txBytes > oldBytes.txBytes) {
						diff.put(uid, new ByteCounts(
								Math.max(0, newBytes.rxBytes - oldBytes.rxBytes),
								Math.max(0, newBytes.txBytes - oldBytes.txBytes)));
					}
				} else {
					diff.put(uid, newBytes);
				}
			}
			return diff;
		}

		private long now() {
			return System.currentTimeMillis();
		}

		/**
		 * Sums all buckets per uid for one network type. Tethering is kept under
		 * Integer.MAX_VALUE; removed and all-uid buckets fold into uid 0. A failed query returns
		 * null, so no partial result is used.
		 */
		private SparseArray<ByteCounts> querySnapshot(boolean mobile, long startTime, long endTime) {
			SparseArray<ByteCounts> snapshot = new SparseArray<>();
			// An empty snapshot, unlike null, counts as a successful query with no traffic.
			if (networkStatsManager == null) {
				return snapshot;
			}
			try (NetworkStats stats = networkStatsManager.queryDetails(
					mobile ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI,
					(String) null, startTime, endTime + 4 * DateUtils.HOUR_IN_MILLIS)) {
				if (stats == null) {
					return snapshot;
				}
				NetworkStats.Bucket bucket = new NetworkStats.Bucket();
				while (stats.hasNextBucket()) {
					// A bucket that cannot be read is skipped and the rest are still summed.
					if (!stats.getNextBucket(bucket)) {
						continue;
					}
					int uid = bucket.getUid();
					if (uid == NetworkStats.Bucket.UID_TETHERING) {
						uid = Integer.MAX_VALUE;
					} else if (uid == NetworkStats.Bucket.UID_REMOVED || uid == NetworkStats.Bucket.UID_ALL) {
						uid = 0;
					}
					long rxBytes = Math.max(0, bucket.getRxBytes());
					long txBytes = Math.max(0, bucket.getTxBytes());
					// Zero-traffic buckets are dropped so a uid appears only once it has traffic.
					if (rxBytes <= 0 && txBytes <= 0) {
						continue;
					}
					// A uid can have several buckets in the window, so their counts are
					// accumulated.
					ByteCounts byteCounts = snapshot.get(uid);
					if (byteCounts == null) {
						byteCounts = new ByteCounts();
						snapshot.put(uid, byteCounts);
					}
					byteCounts.rxBytes += rxBytes;
					byteCounts.txBytes += txBytes;
				}
			} catch (Throwable e) {
				// a failed query yields no snapshot
				return null;
			}
			return snapshot;
		}

		/**
		 * Lists uids from the names under /proc/uid_stat/; if that yields nothing, collects field
		 * 3 of each line of /proc/net/xt_qtaguid/stats into a set, since a uid can appear on
		 * several lines. Any read or parse error returns an empty set.
		 */
		private Collection<Integer> readUids() {
			String[] uidStrings = new File("/proc/uid_stat/").list();
			if (uidStrings != null && uidStrings.length > 0) {
				List<Integer> uids = new ArrayList<>();
				for (String uidString : uidStrings) {
					try {
						uids.add(Integer.parseInt(uidString));
					} catch (NumberFormatException e) {
						// Ignore non-numeric directory names
					}
				}
				return uids;
			}
			Set<Integer> uids = new HashSet<>();
			FileInputStream fis = null;
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				fis = new FileInputStream("/proc/net/xt_qtaguid/stats");
				isr = new InputStreamReader(fis);
				br = new BufferedReader(isr);
				// Ignore header line
				br.readLine();
				// Parse uids
				String line;
				while ((line = br.readLine()) != null) {
					String fieldString = TextUtil.getDelimitedSegment(line, 3, " ");
					if (fieldString == null) {
						// A line without the field aborts the read, so the catch clears the set
						// instead of returning part of it.
						throw new IndexOutOfBoundsException();
					}
					uids.add(Integer.parseInt(fieldString));
				}
			} catch (Throwable e) {
				Logger.error(TAG, "error reading /proc/net/xt_qtaguid/stats: " + e);
				uids.clear();
			} finally {
				IoUtils.closeQuietly(br);
				IoUtils.closeQuietly(isr);
				IoUtils.closeQuietly(fis);
			}
			return uids;
		}

		/**
		 * Builds a new baseline when there is no network, no baseline, the clock went backwards,
		 * or fewer than four hours passed since lastSnapshotTime. Example: a baseline taken at
		 * 10:00 sets lastSnapshotTime to 06:00, so a poll at 10:00:15 diffs, and one at 10:00 the
		 * next day rebases.
		 */
		private void updateStats(NetworkInfo networkInfo, RoamingStateMonitor.RoamingState roaming) {
			if (networkStatsManager == null) {
				return;
			}
			// Dropping the baseline means traffic during a pause is never recorded; the first
			// update after it rebuilds the snapshots.
			if (SnapshotPause.getInstance().isPaused()) {
				lastSnapshotTime = -1L;
				return;
			}
			long now = now();
			boolean bootstrap = networkInfo == null
					|| lastSnapshotTime < 0
					|| now < lastSnapshotTime
					|| (now > 4 * DateUtils.HOUR_IN_MILLIS
							&& now < lastSnapshotTime + 4 * DateUtils.HOUR_IN_MILLIS);
			// Other network types with a valid baseline record nothing and keep the snapshots
			// unchanged.
			if (!bootstrap && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
					|| networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {

				boolean mobile = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);

				SparseArray<ByteCounts> snapshot = querySnapshot(mobile, lastSnapshotTime, now);
				// Snapshots and lastSnapshotTime stay untouched, so the next poll diffs against
				// the same baseline.
				if (snapshot == null) {
					// Keep the old baseline and retry on the next poll
					return;
				}

				SparseArray<ByteCounts> diffSnapshot;
				// Each type keeps its own totals so a diff compares like with like; replacing the
				// snapshot makes the next diff start from these totals.
				if (mobile) {
					diffSnapshot = diffSnapshots(mobileSnapshot, snapshot);
					mobileSnapshot = snapshot;
				} else {
					diffSnapshot = diffSnapshots(wifiSnapshot, snapshot);
					wifiSnapshot = snapshot;
				}

				for (int i = 0; i < diffSnapshot.size(); i++) {
					int uid = diffSnapshot.keyAt(i);
					ByteCounts byteCounts = diffSnapshot.valueAt(i);
					WebUsageManager.getInstance(context).recordNetwork(uid, networkInfo,
							roaming, byteCounts.rxBytes, byteCounts.txBytes);
				}

				// Re-base the snapshots once the query window has grown large
				bootstrap = now >= lastSnapshotTime + 28 * DateUtils.HOUR_IN_MILLIS;
			}

			if (bootstrap) {
				// The baseline window starts four hours back, clamped at zero; its totals become
				// the reference for later diffs.
				lastSnapshotTime = Math.max(0, now - 4 * DateUtils.HOUR_IN_MILLIS);

				mobileSnapshot = querySnapshot(true, lastSnapshotTime, now);
				wifiSnapshot = querySnapshot(false, lastSnapshotTime, now);
				// A null snapshot can stay in a field, but resetting lastSnapshotTime forces
				// another bootstrap before diffSnapshots could read it.
				if (mobileSnapshot == null || wifiSnapshot == null) {
					lastSnapshotTime = -1L;
				}
			}
		}

		@Override
		protected Void doInBackground(ConnectionState... args) {
			NetworkInfo networkInfo = args[0].networkInfo;
			RoamingStateMonitor.RoamingState roaming = args[0].roaming;

			if (networkStatsManager != null) {
				updateStats(networkInfo, roaming);
			} else {
				for (int uid : readUids()) {
					long newRxBytes = TrafficStats.getUidRxBytes(uid);
					long newTxBytes = TrafficStats.getUidTxBytes(uid);
					ByteCounts byteCounts = uidCounts.get(uid);
					if (byteCounts == null) {
						byteCounts = new ByteCounts();
						uidCounts.put(uid, byteCounts);
					}
					// The stored totals advance only when a counter grew; with no network they
					// still advance, so that traffic is never recorded later.
					long rxDiff = newRxBytes - byteCounts.rxBytes;
					long txDiff = newTxBytes - byteCounts.txBytes;
					if (rxDiff > 0 || txDiff > 0) {
						if (networkInfo != null) {
							WebUsageManager.getInstance(context).recordNetwork(uid, networkInfo,
									roaming, rxDiff, txDiff);
						}
						byteCounts.rxBytes = newRxBytes;
						byteCounts.txBytes = newTxBytes;
					}
				}
			}

			// A sample is scheduled after recording whenever the previous network was a mobile
			// type.
			if (networkInfo != null && com.opera.max.vpn.NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType())) {
				policyManager.scheduleSample(roaming, false);
			}

			return null;
		}
	}

	private static final String TAG = "TrafficMonitor";

	/**
	 * Last TrafficStats totals per uid, used only when networkStatsManager is null.
	 */
	private final SparseArray<ByteCounts> uidCounts;

	private final Context context;
	private final Handler handler;

	private final ConnectivityMonitor connectivityMonitor;
	private final RoamingStateMonitor roamingMonitor;
	private final TrafficAdjuster policyManager;
	private final NetworkStatsManager networkStatsManager;

	private boolean enabled = false;
	/**
	 * Connection in effect since the last update; traffic read by the next task is attributed to
	 * it.
	 */
	private NetworkInfo networkInfo = null;
	private RoamingStateMonitor.RoamingState roamingState = RoamingStateMonitor.RoamingState.ROAMING_UNKNOWN;

	/**
	 * Start of the query window, or -1 when no baseline exists; start resets it on the calling
	 * thread while tasks write it in the background.
	 */
	private volatile long lastSnapshotTime = -1L;
	/**
	 * Cumulative per-uid totals from the most recent successful query for each network type.
	 */
	private SparseArray<ByteCounts> mobileSnapshot = new SparseArray<>();
	private SparseArray<ByteCounts> wifiSnapshot = new SparseArray<>();

	private final Runnable pollTask;

	TrafficMonitor(Context context) {
		this.context = context.getApplicationContext();

		uidCounts = new SparseArray<>();
		// Handler() binds to the calling thread's Looper, so the monitor must be built on a thread
		// that has one.
		handler = new Handler();

		connectivityMonitor = ConnectivityMonitor.getInstance(context);
		roamingMonitor = RoamingStateMonitor.getInstance(context);
		policyManager = TrafficAdjuster.getInstance(context);

		// Null when the feature flag is off, which selects the /proc and TrafficStats path.
		networkStatsManager = !FeatureFlags.NETWORK_STATS_SUPPORTED ? null : (NetworkStatsManager) this.context.getSystemService(android.app.Service.NETWORK_STATS_SERVICE);

		pollTask = () -> poll();
	}

	/**
	 * startUpdate reschedules, so polls keep chaining every 15 seconds while a network is known.
	 */
	private void poll() {
		if (enabled) {
			startUpdate(connectivityMonitor.getActiveNetworkInfo());
		}
	}

	private void schedulePoll() {
		// Removing first keeps at most one poll pending; with no network none is posted until a
		// network or roaming change arrives.
		handler.removeCallbacks(pollTask);
		NetworkInfo networkInfo = this.networkInfo;
		if (networkInfo != null) {
			com.opera.max.vpn.NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType());
			handler.postDelayed(pollTask, 15000);
		}
	}

	/**
	 * execute runs tasks one after another on AsyncTask's serial executor, so stat updates never
	 * overlap. The task must get the old state before the fields are overwritten, or usage would
	 * be charged to the new connection.
	 */
	private void startUpdate(NetworkInfo networkInfo) {
		// Record usage under the previous connection state
		new StatsUpdateTask().execute(new ConnectionState(this.networkInfo, roamingState));

		this.networkInfo = networkInfo;
		roamingState = roamingMonitor.getRoamingState();

		schedulePoll();
	}

	@Override
	public void onRoamingChanged() {
		if (enabled) {
			startUpdate(connectivityMonitor.getActiveNetworkInfo());
		}
	}

	/**
	 * Clearing networkInfo and the baseline makes the first task only build snapshots without
	 * recording.
	 */
	public void start() {
		if (enabled) {
			return;
		}

		policyManager.setMode(TrafficAdjuster.TrackingMode.MANAGED);

		enabled = true;
		networkInfo = null;
		roamingState = roamingMonitor.getRoamingState();

		lastSnapshotTime = -1L;

		connectivityMonitor.addListener(this);
		roamingMonitor.addListener(this);

		startUpdate(connectivityMonitor.getActiveNetworkInfo());
	}

	public void stop() {
		if (!enabled) {
			return;
		}

		// Record pending usage before stopping
		startUpdate(null);

		policyManager.setMode(TrafficAdjuster.TrackingMode.AUTO);

		connectivityMonitor.removeListener(this);
		roamingMonitor.removeListener(this);
		handler.removeCallbacks(pollTask);

		enabled = false;
	}

	@Override
	public void onNetworkChanged(NetworkInfo networkInfo) {
		if (networkInfo == null || this.networkInfo == null || networkInfo.getType() != this.networkInfo.getType() ||
				networkInfo.isRoaming() != this.networkInfo.isRoaming()) {

			startUpdate(networkInfo);
		}
	}

}
