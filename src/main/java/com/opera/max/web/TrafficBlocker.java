/*
 * Keeps the restricted registry ids in memory and mirrors each change to preferences as a string
 * set. Ids are loaded once in the constructor, and entries that do not parse as integers are
 * dropped. setRestricted and reset save and notify only when the set actually changes. Listeners
 * are called outside the lock, on a copy.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The registry ids of the apps whose traffic goes through the VPN's restrictions instead of
 * straight out. Kept in preferences.
 */
public class TrafficBlocker {
	public interface Listener {
		void onChanged();
	}

	private static final String KEY_IDS = "ids";

	private final SharedPreferences prefs;
	private final Set<Integer> restricted = new HashSet<>();
	private final List<Listener> listeners = new ArrayList<>();

	public TrafficBlocker() {
		prefs = BoostApplication.getAppContext().getSharedPreferences("com.opera.boost.apps2.restricted",
				Context.MODE_PRIVATE);
		for (String id : prefs.getStringSet(KEY_IDS, new HashSet<String>())) {
			try {
				restricted.add(Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// skipped
			}
		}
	}

	public synchronized boolean isRestricted(int id) {
		return restricted.contains(id);
	}

	public void setRestricted(int id, boolean on) {
		synchronized (this) {
			// add gives false when the id is already there, and remove gives false when it is
			// absent. Calling setRestricted(7, true) twice therefore saves and notifies only once.
			if (!(on ? restricted.add(id) : restricted.remove(id))) return;
			save();
		}
		notifyListeners();
	}

	public synchronized Set<Integer> getRestrictedIds() {
		// Returns a copy, so callers cannot change the held set.
		return new HashSet<>(restricted);
	}

	public void reset() {
		synchronized (this) {
			if (restricted.isEmpty()) return;
			restricted.clear();
			save();
		}
		notifyListeners();
	}

	private void save() {
		Set<String> ids = new HashSet<>();
		for (int id : restricted) ids.add(Integer.toString(id));
		// Writes a newly built set each time; apply commits to disk asynchronously.
		prefs.edit().putStringSet(KEY_IDS, ids).apply();
	}

	public synchronized void addListener(Listener listener) {
		// There is no duplicate check, so a listener added twice is called twice per change.
		listeners.add(listener);
	}

	public synchronized void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners() {
		List<Listener> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		for (Listener listener : copy) listener.onChanged();
	}
}
