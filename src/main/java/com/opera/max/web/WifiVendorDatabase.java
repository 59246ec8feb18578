/*
 * SQLite store, opened as wifi2.db at schema version 1, that holds a table mapping MAC prefixes to
 * vendors and a log of Wi-Fi connections. importFromAsset reads the vendors_version from config
 * and compares it with the caller's version. When the caller's version is newer, it parses a JSON
 * array inside one transaction, calls upsertVendor per entry and saves the new version last.
 * findVendorByMac resolves a prefix through the mac/vendors join. recordConnection appends or
 * merges wifis rows, the setters patch rows by con_id, and listConnections aggregates them per
 * SSID over a time span.
 */
package com.opera.max.web;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.JsonReader;

import app.ui.BitUtils;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import com.opera.max.util.JSONUtils;
import com.opera.max.util.TimeSpan;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WifiVendorDatabase extends SQLiteOpenHelper {

	/**
	 * Application context that importFromAsset uses to open asset files.
	 */
	private final Context appContext;

	WifiVendorDatabase(Context context) {
		// onUpgrade does nothing, so raising this version would keep existing tables unchanged.
		super(context.getApplicationContext(), "wifi2.db", null, 1);
		appContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE config ( vendors_version INTEGER )");
		// config is seeded with one row at version 0, so on first run any asset version of 1 or
		// more is imported.
		db.execSQL("INSERT INTO config ( vendors_version ) VALUES (0)");
		// The mac table has no key, so the same address can appear several times; vendor_id holds
		// a vendors.id.
		db.execSQL("CREATE TABLE mac ( vendor_id INTEGER, mac TEXT NOT NULL )");
		db.execSQL("CREATE TABLE vendors ( id INTEGER NOT NULL, name TEXT, icon TEXT, PRIMARY KEY(id) )");
		// con_id is not unique: merged rows and setters address rows by it, and the setters touch
		// every match.
		db.execSQL("CREATE TABLE wifis ( con_id INTEGER, time INTEGER NOT NULL, ssid TEXT, auth_type INTEGER DEFAULT 0, valid INTEGER DEFAULT 0, protected INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Returns 0 if the row is missing or any error occurs, which makes importFromAsset attempt the
	 * import again.
	 */
	private int readVendorsVersion() {
		int vendorsVersion = 0;
		try {
			try (Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM config", null)) {
				if (cur.moveToFirst())
					vendorsVersion = cur.getInt(cur.getColumnIndex("vendors_version"));
			}
		} catch (Exception ignored) {}
		return vendorsVersion;
	}

	private void saveVendorsVersion(int version) {
		// No WHERE clause, so every config row takes the new version.
		getWritableDatabase().execSQL("UPDATE config SET vendors_version = ?",
				new String[] { Integer.toString(version) });
	}

	/**
	 * Yields max(id) + 1. On an empty table max(id) is NULL, which reads as 0 here, so the first
	 * id is 1.
	 */
	private long nextId(String tableName) {
		try (Cursor cur = getReadableDatabase().rawQuery("SELECT max(id) AS id FROM " + tableName, null)) {
			long result = 0;
			if (cur.moveToFirst()) {
				result = cur.getLong(cur.getColumnIndex("id"));
			}
			return result + 1;
		}
	}

	/**
	 * Add or update vendor information. All records in the mac table associated with
	 * the specified vendor will be replaced with the specified MAC addresses.
	 * If the specified vendor does not exist, it will be created. Otherwise it will
	 * be updated.
	 * @param vendorName  The vendor name.
	 * @param icon  The vendor icon.
	 * @param macAddresses  The list of MAC addresses to associate with the vendor.
	 * @return  The number of records inserted to the mac table.
	 */
	private int upsertVendor(String vendorName, String icon, List<String> macAddresses) {
		int insertCount = 0;
		SQLiteDatabase db = getWritableDatabase();
		// When called from importVendors, this transaction nests inside the outer one, so nothing
		// is committed until the outer one succeeds.
		db.beginTransaction();
		try {
			// First, update the vendors table, getting the vendor_id
			long vendorId;
			try (Cursor cur = db.rawQuery("SELECT id FROM vendors WHERE name = ?", new String[] { vendorName })) {
				if (cur.moveToFirst()) {
					// The vendor already exists. Get its id.
					vendorId = cur.getLong(cur.getColumnIndex("id"));
				} else {
					// The vendor does not exist. Create it.
					vendorId = nextId("vendors");
					// The icon is written only when the vendor is created; an existing vendor
					// keeps its stored icon.
					db.execSQL("INSERT INTO vendors (id, name, icon) VALUES (?, ?, ?)",
							new String[] { Long.toString(vendorId), vendorName, icon });
				}
			}
			// Delete all entries in the mac table associated with this vendor_id
			db.execSQL("DELETE FROM mac WHERE vendor_id = ?",
					new String[] { Long.toString(vendorId) });

			// Add the MAC addresses to the mac table
			for (String mac : macAddresses) {
				// Each list entry becomes its own row, so a duplicate address is stored and
				// counted twice.
				db.execSQL("INSERT INTO mac (vendor_id, mac) VALUES (?, ?)",
						new String[] { Long.toString(vendorId), mac });
				insertCount++;
			}

			// Without this, endTransaction rolls back the vendor insert, the delete and the
			// address inserts together.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return insertCount;
	}

	/**
	 * Import a vendor list from the specified JsonReader.
	 * @param vendorsVersion  The newly installed vendors version
	 * @param reader  The reader from which to parse the vendor list
	 */
	private ImportResult importVendors(int vendorsVersion, JsonReader reader) throws IOException {
		int insertCount = 0;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Expects a top-level array of objects shaped like
			// {"vendor":"Name","mac":["001122"],"icon":"x"}, with keys in any order.
			reader.beginArray();
			while (reader.hasNext()) {
				reader.beginObject();
				String vendor = null;
				List<String> macAddresses = new ArrayList<>();
				String icon = null;
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name == null) {
						reader.skipValue();
						continue;
					}
					switch (name) {
						case "vendor":
							vendor = JSONUtils.nextStringOrNull(reader);
							break;
						case "mac":
							reader.beginArray();
							while (reader.hasNext()) {
								// Entries read as null are skipped instead of stored.
								String mac = JSONUtils.nextStringOrNull(reader);
								if (mac != null)
									macAddresses.add(mac);
							}
							reader.endArray();
							break;
						case "icon":
							icon = JSONUtils.nextStringOrNull(reader);
							break;
						default:
							// Unknown keys are skipped, so extra fields don't break parsing.
							reader.skipValue();
							break;
					}
				}
				reader.endObject();
				// Entries without a vendor name or without any address are dropped, and parsing
				// continues with the next entry.
				if (vendor != null && !macAddresses.isEmpty()) {
					insertCount += upsertVendor(vendor, icon, macAddresses);
				}
			}
			reader.endArray();
			// The version is saved in the same transaction, so a parse error anywhere rolls back
			// both the vendor rows and the version. The exception propagates, and the next call
			// retries the import.
			saveVendorsVersion(vendorsVersion);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return new ImportResult(ImportResult.ImportStatus.Success, insertCount);
	}

	/**
	 * Returns Skipped when the stored version is not lower: stored 3 with vendorsVersion 3 skips,
	 * while 4 imports. Returns Error if the asset can't be opened or parsed.
	 */
	ImportResult importFromAsset(int vendorsVersion, String vendorsFilename) {
		ImportResult importResult = new ImportResult(ImportResult.ImportStatus.Error, 0);
		// Only proceed if the new version is newer than the current one.
		if (readVendorsVersion() < vendorsVersion) {
			JsonReader reader = null;
			InputStream is = null;
			try {
				is = appContext.getResources().getAssets().open(vendorsFilename);
				reader = new JsonReader(new InputStreamReader(is));
				importResult = importVendors(vendorsVersion, reader);
			} catch (Exception ignored) {
			} finally {
				// The reader and the stream are both closed, so the stream is released even if
				// creating the reader failed.
				IoUtils.closeQuietly(reader);
				IoUtils.closeQuietly(is);
			}
		} else {
			// Nothing to import.
			importResult = new ImportResult(ImportResult.ImportStatus.Skipped, 0);
		}
		return importResult;
	}

	/**
	 * Matches stored entries that begin with macPrefix, using SQLite LIKE, which ignores ASCII
	 * case. The longest match is taken: for "001122", a stored "00112233" wins over "001122".
	 * Returns null for empty input, no match or any error.
	 */
	VendorInfo findVendorByMac(String macPrefix) {
		VendorInfo vendorInfo = null;
		if (!StringUtils.isEmpty(macPrefix)) {
			try (Cursor cur = getReadableDatabase()
					.rawQuery("SELECT mac.mac, vendors.id AS id, vendors.name AS name,"
							+ " vendors.icon AS icon FROM mac AS mac"
							+ " INNER JOIN vendors AS vendors"
							+ " ON mac.vendor_id = vendors.id"
							+ " WHERE mac.mac LIKE ?"
							+ " ORDER BY LENGTH(mac.mac) desc", new String[] { macPrefix + "%" })) {
				if (cur.moveToFirst()) {
					String vendorName = cur.getString(cur.getColumnIndex("name"));
					// A vendor row without a name yields null, as if nothing matched.
					if (vendorName != null) {
						int vendorId = cur.getInt(cur.getColumnIndex("id"));
						String icon = cur.getString(cur.getColumnIndex("icon"));
						vendorInfo = new VendorInfo(vendorId, vendorName, icon);
					}
				}
			} catch (Exception ignored) {}
		}
		return vendorInfo;
	}

	/**
	 * Updates every row with this con_id; an unknown id changes nothing, and errors are ignored.
	 */
	void setValid(long conId, boolean valid) {
		try {
			getWritableDatabase()
					.execSQL("UPDATE wifis SET valid = ? WHERE con_id = ?", new String[] { valid ? "1" : "0", Long.toString(conId) });
		} catch (Exception ignored) {}
	}

	void setProtected(long conId, boolean secured) {
		try {
			getWritableDatabase()
					.execSQL("UPDATE wifis SET protected = ? WHERE con_id = ?", new String[] { secured ? "1" : "0", Long.toString(conId) });
		} catch (Exception ignored) {}
	}

	/**
	 * A null ssid stored here drops the row from listConnections.
	 */
	void setSsid(long conId, String ssid) {
		try {
			getWritableDatabase()
					.execSQL("UPDATE wifis SET ssid = ? WHERE con_id = ?", new String[] { ssid, Long.toString(conId) });
		} catch (Exception ignored) {}
	}

	/**
	 * One aggregated group from listConnections. valid and secured are false when that column was
	 * merged away.
	 */
	public static class WifiConnection {
		public final String ssid;
		public final AuthTypes.HostState authType;
		public final boolean valid;
		public final boolean secured;
		/**
		 * Number of wifis rows in the group. A row updated by recordConnection's merge counts
		 * once.
		 */
		public final int connectionCount;

		private WifiConnection(String ssid, AuthTypes.HostState authType, boolean valid, boolean secured, int connectionCount) {
			this.ssid = ssid;
			this.authType = authType;
			this.valid = valid;
			this.secured = secured;
			this.connectionCount = connectionCount;
		}
	}

	List<WifiConnection> listConnections(TimeSpan duration, int flags) {
		List<WifiConnection> stats = new ArrayList<>();
		// Flag 1 merges rows regardless of validity, flag 2 regardless of protection
		boolean groupByValid = BitUtils.hasFlag(flags, 1);
		boolean groupByProtected = BitUtils.hasFlag(flags, 2);

		// Each set flag removes its column from GROUP BY. For example, flags 3 gives one row per
		// SSID, and flags 0 gives one row per ssid, valid and protected. The span is start
		// inclusive and end exclusive, with the newest group first.
		try (Cursor cur = getReadableDatabase().rawQuery((groupByProtected && groupByValid)
						? "SELECT max(time) AS last_attempt, count(*) AS connection_count,"
						+ " min(auth_type) AS min_auth_type, max(auth_type) AS max_auth_type,"
						+ " ssid FROM wifis WHERE time >= ? AND time < ?" +
						" GROUP BY ssid ORDER BY last_attempt DESC"
						: groupByValid
						? "SELECT max(time) AS last_attempt, count(*) AS connection_count,"
						+ " min(auth_type) AS min_auth_type, max(auth_type) AS max_auth_type,"
						+ " ssid, protected FROM wifis WHERE time >= ? AND time < ?"
						+ " GROUP BY ssid, protected ORDER BY last_attempt DESC"
						:groupByProtected ? "SELECT max(time) AS last_attempt, count(*) AS connection_count,"
						+ " min(auth_type) AS min_auth_type, max(auth_type) AS max_auth_type,"
						+ " ssid, valid FROM wifis WHERE time >= ? AND time < ?"
						+ " GROUP BY ssid, valid ORDER BY last_attempt DESC"  :
						"SELECT max(time) AS last_attempt, count(*) AS connection_count,"
								+ " min(auth_type) AS min_auth_type, max(auth_type) AS max_auth_type, ssid,"
								+ " valid, protected FROM wifis WHERE time >= ? AND time < ?"
						+ " GROUP BY ssid, valid, protected ORDER BY last_attempt DESC"
				, new String[] { Long.toString(duration.getStart()), Long.toString(duration.getEnd()) })) {
			if (cur.moveToFirst()) {
				do {
					String ssid = cur.getString(cur.getColumnIndex("ssid"));
					int connectionCount = cur.getInt(cur.getColumnIndex("connection_count"));
					boolean valid;
					if (groupByValid) {
						// Reported as false rather than as any row's value, so countValidSsids
						// counts none of these entries.
						valid = false;
					} else {
						valid = cur.getInt(cur.getColumnIndex("valid")) != 0;
					}
					boolean secured;
					if (groupByProtected) {
						secured = false;
					} else {
						secured = cur.getInt(cur.getColumnIndex("protected")) != 0;
					}
					int minAuthType = cur.getInt(cur.getColumnIndex("min_auth_type"));
					int maxAuthType = cur.getInt(cur.getColumnIndex("max_auth_type"));
					// When min equals max, every row in the group shares one auth type.
					int authType = minAuthType;
					// Mixed auth types: take the one of the most recent attempt
					if (authType != maxAuthType && ssid != null) {
						long lastAttempt = cur.getLong(cur.getColumnIndex("last_attempt"));
						// Finds the row whose time equals the group's latest time, filtered by the
						// same columns that were not merged, and takes its auth type. For auth
						// types 0 and 2 where the newest row has 2, the result is 2. If no row
						// matches or the query fails, the minimum is kept.
						try (Cursor authCur = getReadableDatabase().rawQuery(
								(groupByProtected && groupByValid)
										? "SELECT auth_type FROM wifis WHERE time = ? AND ssid = ? LIMIT 1"
										: groupByValid ? "SELECT auth_type FROM wifis WHERE time = ? AND ssid = ? AND protected = ? LIMIT 1"
										: groupByProtected ? "SELECT auth_type FROM wifis WHERE time = ? AND ssid = ? AND valid = ? LIMIT 1"
										: "SELECT auth_type FROM wifis WHERE time = ? AND ssid = ? AND valid = ? AND protected = ? LIMIT 1",
								(groupByProtected && groupByValid)
										? new String[] { Long.toString(lastAttempt), ssid }
										: groupByValid
										? new String[] { Long.toString(lastAttempt), ssid, secured ? "1" : "0" }
										: groupByProtected
										? new String[] { Long.toString(lastAttempt), ssid, valid ? "1" : "0" }
										: new String[] { Long.toString(lastAttempt), ssid, valid ? "1" : "0", secured ? "1" : "0" })) {
							if (authCur.moveToFirst()) {
								authType = authCur.getInt(authCur.getColumnIndex("auth_type"));
							}
						} catch (Exception ignored) {}
					}
					// Groups with a NULL ssid are left out.
					if (ssid != null) {
						stats.add(new WifiConnection(ssid, AuthTypes.HostState.fromCode(authType), valid, secured, connectionCount));
					}
				} while (cur.moveToNext());
			}
		} catch (Exception ignored) {}
		// On an error, returns the entries gathered so far, possibly an empty list but not null.
		return stats;
	}

	/**
	 * Counts distinct SSIDs among valid entries. The same SSID in several groups counts once.
	 */
	public static int countValidSsids(List<WifiConnection> stats) {
		Set<String> uniqueSsids = new HashSet<>();
		for (WifiConnection stat : stats) {
			if (stat.valid) {
				uniqueSsids.add(stat.ssid);
			}
		}
		return uniqueSsids.size();
	}

	/**
	 * Record a Wi-Fi connection. When merging is requested and the most recent record has
	 * the same SSID, validity and protection, that record is updated instead of adding a new one.
	 * @param conId  The connection id.
	 * @param ssid  The SSID.
	 * @param authType  The authentication.
	 * @param valid  Whether the connection is valid.
	 * @param secured  Whether the network is protected.
	 * @param mergeMatching  Whether a matching most recent record may be updated.
	 * @return  true if a new record was inserted to the wifis table.
	 */
	boolean recordConnection(long conId, String ssid, AuthTypes.HostState authType, boolean valid, boolean secured, boolean mergeMatching) {
		boolean inserted = false;
		// A null ssid writes nothing and returns false.
		if (ssid != null) {
			String lastSsid = null;
			long lastTime = 0;
			int lastValid = 0;
			int lastSecured = 0;
			// Only the newest row is read. If the table is empty or the query fails, lastSsid
			// stays null, so the merge test fails and a new row is inserted.
			try (Cursor cur = getReadableDatabase().rawQuery("SELECT ssid, time, valid, protected FROM wifis ORDER BY time desc", null)) {
				if (cur.moveToFirst()) {
					lastSsid = cur.getString(cur.getColumnIndex("ssid"));
					lastTime = cur.getLong(cur.getColumnIndex("time"));
					lastValid = cur.getInt(cur.getColumnIndex("valid"));
					lastSecured = cur.getInt(cur.getColumnIndex("protected"));
				}
			} catch (Exception ignored) {}

			// Stored 0/1 flags are compared with the booleans, so a merge needs the same SSID,
			// validity and protection as the newest row.
			if (mergeMatching && StringUtils.equals(ssid, lastSsid) && lastValid == (valid ? 1 : 0) && lastSecured == (secured ? 1 : 0)) {
				try {
					// Moves the matching newest row to the current time and overwrites con_id and
					// auth_type. valid and protected already match and stay as they are.
					getWritableDatabase().execSQL("UPDATE wifis SET con_id = ?, time = ?, auth_type = ?"
									+ " WHERE time = ? AND ssid = ?",
							new String[] { Long.toString(conId), Long.toString(TimeSpan.now()),
									Integer.toString(authType.toCode()), Long.toString(lastTime), ssid });
				} catch (Exception ignored) {}
			} else {
				try {
					getWritableDatabase().execSQL(
							"INSERT INTO wifis (con_id, time, ssid, auth_type, valid, protected)"
									+ " VALUES (?, ?, ?, ?, ?, ?)",
							new String[] { Long.toString(conId), Long.toString(TimeSpan.now()),
									ssid, Integer.toString(authType.toCode()), Integer.toString(valid ? 1 : 0),
									Integer.toString(secured ? 1 : 0) });
					// Set only after the insert succeeded, so a failed insert returns false.
					inserted = true;
				} catch (Exception ignored) {}
			}
		}
		return inserted;
	}

	/**
	 * Result of findVendorByMac: the vendor's id, name and icon.
	 */
	public static class VendorInfo {
		public final int vendorId;
		public final String vendorName;
		public final String icon;

		VendorInfo(int vendorId, String vendorName, String icon) {
			this.vendorId = vendorId;
			this.vendorName = vendorName;
			this.icon = icon;
		}
	}

	/**
	 * count is the number of mac rows inserted on Success and 0 for Skipped or Error.
	 */
	static class ImportResult {
		final ImportStatus status;
		final int count;

		ImportResult(ImportStatus status, int count) {
			this.status = status;
			this.count = count;
		}

		enum ImportStatus {
			Success,
			Skipped,
			Error,
		}
	}
}
