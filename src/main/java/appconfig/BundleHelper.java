/*
 * Flattens a record, its device settings and optional ad timings into prefixed keys of one Bundle,
 * and rebuilds them from it. The put and read methods must agree on every key and type.
 * putIntoIntent nests the filled bundle under a single intent extra and readBundle takes it back
 * out. Each read method then rebuilds its part, returning null when that part is absent.
 */
package appconfig;

import android.content.Intent;
import android.os.Bundle;

import data.Counters;
import model.DeviceInfo;
import model.UrlUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Packs what a web app session needs (the web app's record, its settings and the ad timings) into
 * one Bundle, which travels in the intent that starts the web view.
 */
public final class BundleHelper {
    private static final String EXTRA_CONFIG = "extra.web_app.config";
    private static final String RECORD = "record.";
    private static final String SETTINGS = "settings.";
    private static final String ADS = "ads";

    private BundleHelper() {
    }

    /**
     * record and settings are dereferenced directly, so both must be non-null. ads may be null;
     * the ads key is then left out and readAdSettings later returns null.
     */
    public static void putConfig(Bundle bundle, UrlUtils record, DeviceInfo settings, AdSettings ads) {
        bundle.putString(RECORD + "id", record.id);
        bundle.putInt(RECORD + "affinity", record.affinity);
        bundle.putString(RECORD + "name", record.name);
        bundle.putString(RECORD + "url", record.url);
        bundle.putString(RECORD + "version", record.version);
        bundle.putByte(RECORD + "type", record.type);
        bundle.putByte(RECORD + "kind", record.kind);
        bundle.putInt(RECORD + "flags", record.flags);
        bundle.putString(RECORD + "imageUrl", record.imageUrl);
        bundle.putString(RECORD + "iconPath", record.iconPath);
        // The package set is copied into an ArrayList because a Bundle stores string lists, not
        // sets. readRecord turns it back into a HashSet, which collapses any duplicates.
        bundle.putStringArrayList(RECORD + "packages", new ArrayList<>(record.packages));
        bundle.putString(SETTINGS + "id", settings.id);
        bundle.putByte(SETTINGS + "mode", settings.getMode());
        // Levels are stored as image, video, audio in that order. readDeviceInfo passes positions
        // 0, 1 and 2 back to Counters.of in the same order.
        bundle.putIntArray(SETTINGS + "levels",
                new int[] { settings.levels.image, settings.levels.video, settings.levels.audio });
        if (ads != null) {
            bundle.putLongArray(ADS, ads.toArray());
        }
    }

    /** Null when the bundle holds no record. */
    public static UrlUtils readRecord(Bundle bundle) {
        String id = bundle.getString(RECORD + "id");
        ArrayList<String> packages = bundle.getStringArrayList(RECORD + "packages");
        // Only id and packages decide whether a record is present. Other missing keys come back as
        // Bundle defaults: 0 for numbers and null for strings.
        if (id == null || packages == null) {
            return null;
        }
        return new UrlUtils(id, bundle.getInt(RECORD + "affinity"), bundle.getString(RECORD + "name"),
                bundle.getString(RECORD + "url"), bundle.getString(RECORD + "version"),
                bundle.getByte(RECORD + "type"), bundle.getByte(RECORD + "kind"),
                bundle.getInt(RECORD + "flags"), bundle.getString(RECORD + "imageUrl"),
                bundle.getString(RECORD + "iconPath"), new HashSet<>(packages));
    }

    /** Null when the bundle holds no settings. */
    public static DeviceInfo readDeviceInfo(Bundle bundle) {
        String id = bundle.getString(SETTINGS + "id");
        int[] levels = bundle.getIntArray(SETTINGS + "levels");
        if (id == null || levels == null || levels.length != 3) {
            return null;
        }
        return new DeviceInfo(id, bundle.getByte(SETTINGS + "mode"),
                Counters.of(levels[0], levels[1], levels[2]));
    }

    public static AdSettings readAdSettings(Bundle bundle) {
        return AdSettings.fromArray(bundle.getLongArray(ADS));
    }

    public static void putIntoIntent(Intent intent, Bundle bundle) {
        intent.putExtra(EXTRA_CONFIG, bundle);
    }

    public static Bundle readBundle(Intent intent) {
        return intent.getBundleExtra(EXTRA_CONFIG);
    }
}
