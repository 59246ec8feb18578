package com.opera.max.web.apps;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One package as the app manager keeps it: its registry id, label, system uid and the shared user
 * id that puts it in a group. Removed packages stay, marked not installed, so their id is kept.
 */
public class AppRecord {
	private final int id;
	private final String packageName;
	private String label;
	private boolean system;
	private boolean hasUi;
	private int uid;
	private String groupName;
	private String groupLabel;
	private boolean installed;

	public AppRecord(int id, String packageName, String label, boolean system, boolean hasUi, int uid,
			String sharedUserId, String sharedUserLabel, AppRegistry registry) {
		this.id = id;
		this.packageName = packageName;
		this.label = label;
		this.system = system;
		this.hasUi = hasUi;
		this.uid = uid;
		this.groupName = sharedUserId;
		this.groupLabel = sharedUserLabel;
		this.installed = true;
		joinGroup(registry);
	}

	/** Reads what serialize wrote; throws IllegalArgumentException for anything else. */
	public AppRecord(String serialized, AppRegistry registry) {
		try {
			JSONObject o = new JSONObject(serialized);
			id = o.getInt("id");
			packageName = o.getString("pkg");
			label = o.optString("label", null);
			system = o.getBoolean("sys");
			hasUi = o.getBoolean("ui");
			uid = o.getInt("uid");
			groupName = o.optString("group", null);
			groupLabel = o.optString("group_label", null);
			installed = o.getBoolean("installed");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		joinGroup(registry);
	}

	private void joinGroup(AppRegistry registry) {
		if (registry != null && groupName != null) registry.getOrCreateGroup(this);
	}

	/**
	 * Takes the package's current values and reports whether any changed. A record that was
	 * removed and comes back counts as installed again. A registry of null keeps the group as is.
	 */
	public boolean update(String label, boolean system, boolean hasUi, int uid, String sharedUserId,
			String sharedUserLabel, AppRegistry registry) {
		boolean changed = !equal(this.label, label) || this.system != system || this.hasUi != hasUi
				|| this.uid != uid || !installed;
		this.label = label;
		this.system = system;
		this.hasUi = hasUi;
		this.uid = uid;
		this.installed = true;
		if (registry != null && (!equal(groupName, sharedUserId) || !equal(groupLabel, sharedUserLabel))) {
			groupName = sharedUserId;
			groupLabel = sharedUserLabel;
			joinGroup(registry);
			changed = true;
		}
		return changed;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String serialize() {
		try {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("pkg", packageName);
			if (label != null) o.put("label", label);
			o.put("sys", system);
			o.put("ui", hasUi);
			o.put("uid", uid);
			if (groupName != null) o.put("group", groupName);
			if (groupLabel != null) o.put("group_label", groupLabel);
			o.put("installed", installed);
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void markRemoved() {
		installed = false;
	}

	public boolean isInstalled() {
		return installed;
	}

	public int getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	/** The label, or the package name when the package has none. */
	public String getLabel() {
		return label != null ? label : packageName;
	}

	/** The system uid; 0 once the package is removed, which makes its entry inactive. */
	public int getUid() {
		return installed ? uid : 0;
	}

	public boolean isSystem() {
		return system;
	}

	/** A package the user starts: one with a launcher entry. */
	public boolean isInternetApp() {
		return hasUi;
	}

	public String getGroupName() {
		return groupName;
	}

	String getGroupLabel() {
		return groupLabel;
	}
}
