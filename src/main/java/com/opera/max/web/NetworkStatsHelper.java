/*
 * Forwards a per-UID detail query for one network type, subscriber and time range to
 * NetworkStatsManager.queryDetails, returning its NetworkStats unchanged.
 */
package com.opera.max.web;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.os.RemoteException;

public abstract class NetworkStatsHelper {
	public static NetworkStats queryDetails(NetworkStatsManager networkStatsManager, int networkType, String subscriberId, long startTime, long endTime) throws RemoteException {
		return networkStatsManager.queryDetails(networkType, subscriberId, startTime, endTime);
	}
}
