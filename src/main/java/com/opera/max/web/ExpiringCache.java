/*
 * Caches host names from DNS PTR results by key, with each entry expiring on the monotonic
 * elapsed-realtime clock. setKey drops every entry whenever the active key changes, and each get
 * purges expired entries first.
 */
package com.opera.max.web;

import android.os.SystemClock;
import android.text.format.DateUtils;

import app.ui.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExpiringCache {
	private final Map entries;
	private String key;

	public static class CacheEntry {
		private final long expiryTime;
		private final String value;

		private CacheEntry(long expiryTime, String value) {
			this.expiryTime = expiryTime;
			this.value = value;
		}

		private boolean isExpiredAt(long timeMillis) {
			// An entry whose expiry equals the current time already counts as expired.
			return expiryTime <= timeMillis;
		}

		public boolean isExpired() {
			return isExpiredAt(ExpiringCache.elapsedRealtime());
		}

		public String getValue() {
			return value;
		}

		public boolean isValid() {
			return StringUtils.isNotEmpty(value);
		}
	}

	public ExpiringCache() {
		entries = new HashMap();
	}

	private void removeExpired() {
		long now = ExpiringCache.elapsedRealtime();
		Iterator i = entries.entrySet().iterator();
		while (i.hasNext()) {
			if (((CacheEntry) ((Map.Entry) i.next()).getValue()).isExpiredAt(now))
				i.remove();
		}
	}

	private static long elapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	public synchronized void put(String key, DnsScanner.PtrResult value) {
		long timeoutMills;

		// Entries live for the record's TTL capped at 30 minutes; blocked or TTL-less results keep 5 minutes.
		if (!value.isHostBlocked() && value.ttl > 0)
			timeoutMills = Math.min(30 * DateUtils.MINUTE_IN_MILLIS, value.ttl * DateUtils.SECOND_IN_MILLIS);
		else
			timeoutMills = 5 * DateUtils.MINUTE_IN_MILLIS;

		// Example: a ttl of 600 gives min(1,800,000, 600,000) = 600,000 ms, ten minutes, while a
		// ttl of 7200 is capped at 30 minutes.
		entries.put(key, new CacheEntry(ExpiringCache.elapsedRealtime() + timeoutMills, value.hostName));
	}

	public synchronized CacheEntry get(String key) {
		// Removes every expired entry, not only the requested one, and returns null for a missing
		// key.
		removeExpired();
		return (CacheEntry) entries.get(key);
	}

	public synchronized void setKey(String newKey) {
		if (!StringUtils.equals(key, newKey)) {
			key = newKey;
			entries.clear();
		}
	}
}
