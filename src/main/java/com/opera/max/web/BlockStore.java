package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The blocking state of apps on one network (mobile or Wi-Fi), by registry id. A user's choice
 * outranks an automatic block, and a temporary state outranks both until resetTemporary. User
 * choices, automatic blocks and pending marks are kept in preferences; temporary states are not.
 */
public class BlockStore {
	public enum State { BLOCKED, UNBLOCKED, TEMP_BLOCKED, TEMP_UNBLOCKED }

	public interface Listener {
		void onChanged();
	}

	private static final String KEY_AUTO = "auto";

	private final SharedPreferences prefs;
	private final SparseArray<State> userStates = new SparseArray<>();
	private final SparseArray<State> tempStates = new SparseArray<>();
	private final Set<Integer> autoBlocked = new HashSet<>();
	private final Set<Integer> pending = new HashSet<>();
	private final List<Listener> listeners = new ArrayList<>();

	public BlockStore(Context context, boolean mobile) {
		prefs = context.getSharedPreferences(mobile ? "com.opera.boost.apps2.block_state" : "com.opera.max.wifi.block_state",
				Context.MODE_PRIVATE);
		for (String key : prefs.getAll().keySet()) {
			try {
				if (key.startsWith("u")) {
					userStates.put(Integer.parseInt(key.substring(1)), State.valueOf(prefs.getString(key, "")));
				} else if (key.startsWith("p")) {
					pending.add(Integer.parseInt(key.substring(1)));
				}
			} catch (IllegalArgumentException | ClassCastException e) {
				// a damaged entry is skipped
			}
		}
		for (String id : prefs.getStringSet(KEY_AUTO, new HashSet<String>())) {
			try {
				autoBlocked.add(Integer.parseInt(id));
			} catch (NumberFormatException e) {
				// skipped
			}
		}
	}

	public synchronized void addListener(Listener listener) {
		listeners.add(listener);
	}

	private void notifyChanged() {
		List<Listener> copy;
		synchronized (this) {
			copy = new ArrayList<>(listeners);
		}
		for (Listener listener : copy) listener.onChanged();
	}

	public synchronized State getState(int id) {
		State state = tempStates.get(id);
		if (state == null) state = userStates.get(id);
		if (state == null) state = autoBlocked.contains(id) ? State.BLOCKED : State.UNBLOCKED;
		return state;
	}

	public boolean isBlocked(int id) {
		State state = getState(id);
		return state == State.BLOCKED || state == State.TEMP_BLOCKED;
	}

	public synchronized boolean isTempBlocked(int id) {
		return tempStates.get(id) == State.TEMP_BLOCKED;
	}

	public synchronized boolean isUserSet(int id) {
		return userStates.get(id) != null;
	}

	public synchronized boolean isPending(int id) {
		return pending.contains(id);
	}

	/** BLOCKED and UNBLOCKED are the user's choice; the TEMP_ states last until resetTemporary. */
	public void setState(int id, State state) {
		synchronized (this) {
			if (state == State.TEMP_BLOCKED || state == State.TEMP_UNBLOCKED) {
				tempStates.put(id, state);
			} else {
				userStates.put(id, state);
				prefs.edit().putString("u" + id, state.name()).apply();
			}
		}
		notifyChanged();
	}

	public void setPending(int id, boolean on) {
		synchronized (this) {
			if (on) pending.add(id); else pending.remove(id);
			if (on) prefs.edit().putBoolean("p" + id, true).apply(); else prefs.edit().remove("p" + id).apply();
		}
		notifyChanged();
	}

	/** Forgets every state of the id: the user's, the temporary one and an automatic block. */
	public void clearState(int id) {
		synchronized (this) {
			userStates.remove(id);
			tempStates.remove(id);
			autoBlocked.remove(id);
			prefs.edit().remove("u" + id).putStringSet(KEY_AUTO, toStrings(autoBlocked)).apply();
		}
		notifyChanged();
	}

	public void resetTemporary() {
		synchronized (this) {
			if (tempStates.size() == 0) return;
			tempStates.clear();
		}
		notifyChanged();
	}

	/** An automatic block of one id. */
	public void setBlocked(int id, boolean blocked) {
		synchronized (this) {
			if (!(blocked ? autoBlocked.add(id) : autoBlocked.remove(id))) return;
			prefs.edit().putStringSet(KEY_AUTO, toStrings(autoBlocked)).apply();
		}
		notifyChanged();
	}

	/** Blocks (wasBlocked) or unblocks the given ids automatically. */
	public void setBlockedIds(Set<Integer> ids, boolean wasBlocked) {
		synchronized (this) {
			boolean changed = wasBlocked ? autoBlocked.addAll(ids) : autoBlocked.removeAll(ids);
			if (!changed) return;
			prefs.edit().putStringSet(KEY_AUTO, toStrings(autoBlocked)).apply();
		}
		notifyChanged();
	}

	public synchronized int[] getBlockedIds() {
		Set<Integer> ids = new HashSet<>(autoBlocked);
		for (int i = 0; i < userStates.size(); i++) ids.add(userStates.keyAt(i));
		for (int i = 0; i < tempStates.size(); i++) ids.add(tempStates.keyAt(i));
		List<Integer> blocked = new ArrayList<>();
		for (int id : ids) {
			if (isBlocked(id)) blocked.add(id);
		}
		int[] result = new int[blocked.size()];
		for (int i = 0; i < result.length; i++) result[i] = blocked.get(i);
		return result;
	}

	/** Some app is blocked on this network. */
	public boolean isEnabled() {
		return getBlockedIds().length > 0;
	}

	/** Apps are blocked automatically on this network. */
	public synchronized boolean isBlockingAll() {
		return !autoBlocked.isEmpty();
	}

	private static Set<String> toStrings(Set<Integer> ids) {
		Set<String> result = new HashSet<>();
		for (int id : ids) result.add(Integer.toString(id));
		return result;
	}
}
