package com.opera.max.web.apps;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages that share one user id, and so one system uid. Only the group's own values are
 * saved; its records join it again as they load.
 */
public class AppGroup {
	private final int id;
	private final String name;
	private String label;
	private final List<AppRecord> records = new ArrayList<>();

	public AppGroup(int id, AppRecord first) {
		this.id = id;
		this.name = first.getGroupName();
		this.label = first.getGroupLabel();
		records.add(first);
	}

	/** Reads what serialize wrote; throws IllegalArgumentException for anything else. */
	public AppGroup(String serialized) {
		try {
			JSONObject o = new JSONObject(serialized);
			id = o.getInt("id");
			name = o.getString("name");
			label = o.optString("label", null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String serialize() {
		try {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("name", name);
			if (label != null) o.put("label", label);
			return o.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void addRecord(AppRecord record) {
		if (!records.contains(record)) records.add(record);
		if (label == null) label = record.getGroupLabel();
	}

	public List<AppRecord> getRecords() {
		return records;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** The shared user's label, else the first package's. */
	public String getLabel() {
		if (label != null) return label;
		return records.isEmpty() ? name : records.get(0).getLabel();
	}

	/** The shared system uid, 0 while no installed package holds it. */
	public int getUid() {
		for (AppRecord record : records) {
			if (record.isInstalled()) return record.getUid();
		}
		return 0;
	}

	public boolean isSystem() {
		for (AppRecord record : records) {
			if (!record.isSystem()) return false;
		}
		return true;
	}

	public boolean isInternetApp() {
		for (AppRecord record : records) {
			if (record.isInternetApp()) return true;
		}
		return false;
	}
}
