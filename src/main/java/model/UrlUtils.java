package model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.ui.ActivityUtils;
import app.ui.StringUtils;

import com.opera.max.webapps.WebAppManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One web app's record, as the server list or a preset gives it: its id (which the app list uses
 * as the web app's package name), its place in the list, name, start URL, category (type), the
 * features it starts with (kind, the same bits as DeviceInfo's mode), flags, icon and the native
 * packages it stands in for. The callers name some fields in several ways; those aliases hold the same values.
 */
public class UrlUtils {
    // type: the web app's category
    public static final byte TYPE_OTHER = 0;
    public static final byte TYPE_VIDEO = 1;
    public static final byte TYPE_SHOPPING = 2;
    public static final byte TYPE_NEWS = 3;
    public static final byte TYPE_SOCIAL = 4;
    public static final byte TYPE_GAME = 5;
    public static final byte TYPE_UTILITY = 6;

    // kind: feature bits
    public static final byte KIND_SAVINGS = 1;
    public static final byte KIND_PRIVACY = 2;
    public static final byte KIND_MAX = 15;

    // flags: the low four bits are the features the web app has (the same bits as the kind and as
    // DeviceInfo's mode), the others describe the record
    public static final int FLAG_ALTERNATIVE_LABEL = 16;
    public static final int FLAG_PRE_INSTALLED = 32;
    public static final int FLAG_HIDDEN = 64;
    public static final int FLAG_RESTRICTED = 128;
    public static final int FLAG_DEFAULT_ICON = 256;
    public static final int FLAG_APP_ICON = 512;
    public static final int FLAG_LETTER_ICON = 1024;
    public static final int FLAG_FAVICON = 2048;

    public final String id;
    public final String key;
    public final String packageName;
    public final String packageId;
    public final int affinity;
    public final int rank;
    public final int order;
    public final String name;
    public final String url;
    public final String version;
    public final byte type;
    public final byte category;
    public final byte kind;
    public final int flags;
    public final String imageUrl;
    public final String iconPath;
    public final Set<String> packages;
    public final Set<String> packageNames;
    /** The host of the start URL, the web pages that belong to the app. */
    public final Set<String> domains;

    private Drawable icon;

    public UrlUtils(String id, int affinity, String name, String url, String version, byte type,
                    byte kind, int flags, String imageUrl, String iconPath, Set<String> packages) {
        this.id = id;
        this.key = id;
        this.packageName = id;
        this.packageId = id;
        this.affinity = affinity;
        this.rank = affinity;
        this.order = affinity;
        this.name = name;
        this.url = url;
        this.version = version;
        this.type = type;
        this.category = type;
        this.kind = kind;
        this.flags = flags;
        this.imageUrl = imageUrl;
        this.iconPath = iconPath;
        this.packages = packages != null ? Collections.unmodifiableSet(packages) : Collections.<String>emptySet();
        this.packageNames = this.packages;
        String host = url != null ? Uri.parse(url).getHost() : null;
        this.domains = StringUtils.isEmpty(host) ? Collections.<String>emptySet()
                : Collections.singleton(host.toLowerCase(Locale.US));
    }

    /** The same record with its icon resolved to a local file. */
    public UrlUtils(UrlUtils other, String iconPath) {
        this(other.id, other.affinity, other.name, other.url, other.version, other.type, other.kind,
                other.flags, other.imageUrl, iconPath, new HashSet<>(other.packages));
    }

    /** The key of a web app named by a package name or id; null when there is none. */
    public static String normalizeKey(String packageName) {
        return StringUtils.isBlank(packageName) ? null : packageName.trim().toLowerCase(Locale.US);
    }

    /** Only Free Basics pages are held to the background rules while they show. */
    public static boolean isMonitorable(String key) {
        return "freebasics".equals(key);
    }

    /** The record of a known web app, or null. */
    public static UrlUtils find(String key) {
        WebAppManager.WebAppEntry entry = (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps()
                .get(normalizeKey(key));
        return entry != null ? entry.config : null;
    }

    public static UrlUtils lookup(String key) {
        return find(key);
    }

    /** The key of the known web app of that package name, or null. */
    public static String urlForPackage(String packageName) {
        UrlUtils webApp = find(packageName);
        return webApp != null ? webApp.key : null;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return id;
    }

    public String getPackageName() {
        return id;
    }

    public String getName(Context context) {
        return name;
    }

    public String getLabel(Context context) {
        return name;
    }

    public String getTitle(Context context) {
        return name;
    }

    public String getDisplayName(Context context, boolean full) {
        return name;
    }

    /**
     * The icon file, else the icon of an installed native app it stands in for when the record
     * says so, else the system's default app icon. Loaded once and kept.
     */
    public synchronized Drawable getIcon(Context context) {
        if (icon == null) {
            Bitmap bitmap = StringUtils.isEmpty(iconPath) ? null : BitmapFactory.decodeFile(iconPath);
            if (bitmap != null) {
                icon = new BitmapDrawable(context.getResources(), bitmap);
            } else if (usesAppIcon()) {
                PackageManager pm = context.getPackageManager();
                for (String pkg : packages) {
                    try {
                        icon = pm.getApplicationIcon(pkg);
                        break;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
            if (icon == null) {
                return ActivityUtils.getDefaultAppIcon(context);
            }
        }
        return icon;
    }

    public Drawable getDrawable(Context context) {
        return getIcon(context);
    }

    /** Tests flags, such as the feature bits that the web app has. */
    public boolean hasFlag(byte bit) {
        return (flags & bit) != 0;
    }

    private boolean isEnabledByDefault(byte bit) {
        return (kind & bit) != 0;
    }

    private boolean hasFlags(int bit) {
        return (flags & bit) != 0;
    }

    public boolean isPreInstalled() {
        return hasFlags(FLAG_PRE_INSTALLED);
    }

    public boolean isSpecial() {
        return isPreInstalled();
    }

    public boolean isExcluded() {
        return isSpecial();
    }

    public boolean usesDefaultIcon() {
        return hasFlags(FLAG_DEFAULT_ICON);
    }

    public boolean usesAppIcon() {
        return hasFlags(FLAG_APP_ICON);
    }

    public boolean usesLetterIcon() {
        return hasFlags(FLAG_LETTER_ICON);
    }

    public boolean usesFavicon() {
        return hasFlags(FLAG_FAVICON);
    }

    public boolean hasAlternativeLabel() {
        return hasFlags(FLAG_ALTERNATIVE_LABEL);
    }

    public boolean isHidden() {
        return hasFlags(FLAG_HIDDEN);
    }

    public boolean isUnavailable() {
        return isHidden();
    }

    public boolean isRestricted() {
        return hasFlags(FLAG_RESTRICTED);
    }

    public boolean isSavings() {
        return isEnabledByDefault(KIND_SAVINGS);
    }

    public boolean isDisabled() {
        return !isSavings();
    }

    /** No savings: such an app saves nothing by default. */
    public boolean isBasic() {
        return !isSavings();
    }

    /** Savings with privacy, the fullest feature set. */
    public boolean isPremiumOrAbove() {
        return isSavings() && isEnabledByDefault(KIND_PRIVACY);
    }

    public boolean isFreeBasics() {
        return "freebasics".equals(id);
    }

    /** Free Basics data is free: its splash shows full savings without asking for stats. */
    public boolean isSplashable() {
        return isFreeBasics();
    }

    public boolean isFacebook() {
        return "facebook".equals(id);
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    public boolean isShopping() {
        return type == TYPE_SHOPPING;
    }

    public boolean isNews() {
        return type == TYPE_NEWS;
    }

    public boolean isSocial() {
        return type == TYPE_SOCIAL;
    }

    public boolean isGame() {
        return type == TYPE_GAME;
    }

    public boolean isUtility() {
        return type == TYPE_UTILITY;
    }

    /** Every stored field equal; the local icon path is part of it. */
    public boolean isSameAs(UrlUtils other) {
        return other != null && StringUtils.equals(id, other.id) && affinity == other.affinity
                && StringUtils.equals(name, other.name) && StringUtils.equals(url, other.url)
                && StringUtils.equals(version, other.version) && type == other.type
                && kind == other.kind && flags == other.flags
                && StringUtils.equals(imageUrl, other.imageUrl)
                && StringUtils.equals(iconPath, other.iconPath) && packages.equals(other.packages);
    }

    /** Takes over the icon already loaded for the record that this one replaces. */
    public synchronized void copyStateFrom(UrlUtils other) {
        if (icon == null && other != this) {
            synchronized (other) {
                icon = other.icon;
            }
        }
    }
}
