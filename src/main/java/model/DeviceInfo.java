package model;

import android.content.Context;
import android.content.Intent;

import app.ui.StringUtils;
import data.Counters;

/**
 * The settings that one web app keeps on this device: its mode bits (first taken from the web
 * app's kind) and its compression levels. WebAppManager stores them as "<id>#settings" records and
 * learns of changes through the broadcast named by getChangedAction.
 */
public final class DeviceInfo {
    /** Mode bit: data savings are on for the web app. */
    public static final byte MODE_SAVINGS = 1;

    private static final String EXTRA_ID = "extra.web_app.id";
    private static final String EXTRA_MODE = "extra.web_app.mode";
    private static final String EXTRA_LEVELS = "extra.web_app.levels";

    /** The web app's id; name is the same value under the name its other users give it. */
    public final String id;
    public final String name;
    private final byte mode;
    public final Counters levels;

    public DeviceInfo(String id, byte kind) {
        this(id, kind, Counters.defaults());
    }

    public DeviceInfo(String id, byte mode, Counters levels) {
        this.id = id;
        this.name = id;
        this.mode = mode;
        this.levels = levels;
    }

    public static String getChangedAction(Context context) {
        return context.getPackageName() + ".action.WEB_APP_SETTINGS_CHANGED";
    }

    /**
     * Turns a mode bit on or off: the changed settings go out as the change broadcast, which
     * WebAppManager takes in and stores; this object stays as it was.
     */
    public void enable(Context context, byte flag, boolean on) {
        byte newMode = (byte) (on ? mode | flag : mode & ~flag);
        context.sendBroadcast(new DeviceInfo(id, newMode, levels).toIntent(context));
    }

    /** The intent that tells the app's receivers of these settings. */
    private Intent toIntent(Context context) {
        return new Intent(getChangedAction(context))
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_MODE, mode)
                .putExtra(EXTRA_LEVELS, new int[] { levels.image, levels.video, levels.audio });
    }

    /** Null when the intent carries no id or no complete levels. */
    public static DeviceInfo fromIntent(Intent intent) {
        String id = intent != null ? intent.getStringExtra(EXTRA_ID) : null;
        int[] levels = id != null ? intent.getIntArrayExtra(EXTRA_LEVELS) : null;
        if (StringUtils.isEmpty(id) || levels == null || levels.length != 3) {
            return null;
        }
        return new DeviceInfo(id, intent.getByteExtra(EXTRA_MODE, (byte) 0),
                Counters.of(levels[0], levels[1], levels[2]));
    }

    public byte getMode() {
        return mode;
    }

    public boolean hasFlag(byte flag) {
        return (mode & flag) != 0;
    }

    public boolean isEnabled() {
        return hasFlag(MODE_SAVINGS);
    }

    public boolean isActive() {
        return isEnabled();
    }

    public boolean isOwned() {
        return isEnabled();
    }

    public boolean isSameAs(DeviceInfo other) {
        return other != null && StringUtils.equals(id, other.id) && mode == other.mode
                && levels.equals(other.levels);
    }

    public boolean matches(DeviceInfo other) {
        return isSameAs(other);
    }

    /** The five fields that WebAppManager.parseSettings reads back. */
    public String serialize() {
        return StringUtils.joinFields(id, mode, levels.image, levels.video, levels.audio);
    }
}
