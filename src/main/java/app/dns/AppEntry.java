/*
 * Holds one entry of the DNS server list: a package name, included and excluded domain lists, a
 * label, flag bits, a link, a help link and an icon file path. parse builds an entry from a record
 * of exactly eight fields, and serialize writes the same eight fields back in the same order,
 * joining each domain list with ';'. loadIcon decodes the icon file or falls back to
 * DnsUtils.iconFor, and keeps the result only through a weak reference. copyIconFrom lets a fresh
 * entry adopt another entry's icon while it is still live, and sameAs compares every field except
 * that cached icon.
 */
package app.dns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.ui.BitUtils;
import app.ui.StringUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class AppEntry {
    public final String packageName;
    /**
     * Never empty when built by parse.
     */
    public final List domains;
    /**
     * May be empty; parse accepts an empty excluded field.
     */
    public final List excludedDomains;
    public final String label;
    /**
     * Bit set read by the list's describeFlags, which checks bits 1, 2, 4, 8 and 32.
     */
    public final int flags;
    public final String url;
    final String helpUrl;
    final String iconPath;
    /**
     * Weak, so the icon can be reclaimed once no view holds it; loadIcon then builds it again. It
     * is null until the first load.
     */
    private WeakReference iconRef;

    /**
     * Shares the other entry's list objects rather than copying them, and starts with no cached
     * icon because iconRef is left null.
     */
    AppEntry(AppEntry other, String iconPath) {
        this.packageName = other.packageName;
        this.domains = other.domains;
        this.excludedDomains = other.excludedDomains;
        this.label = other.label;
        this.flags = other.flags;
        this.url = other.url;
        this.helpUrl = other.helpUrl;
        // Only the icon path differs from the source entry, and it is normalized like in the main
        // constructor.
        this.iconPath = StringUtils.normalize(iconPath);
    }

    public AppEntry(String packageName, List domains, List excludedDomains, String label, int flags, String url, String helpUrl, String iconPath) {
        this.packageName = packageName;
        this.domains = domains;
        this.excludedDomains = excludedDomains;
        this.label = label;
        this.flags = flags;
        // Only url, helpUrl and iconPath pass through normalize; packageName and label are stored
        // as given.
        this.url = StringUtils.normalize(url);
        this.helpUrl = StringUtils.normalize(helpUrl);
        this.iconPath = StringUtils.normalize(iconPath);
    }

    /**
     * Null both when nothing was ever cached and when the cached drawable has since been
     * collected.
     */
    private Drawable cachedIcon() {
        Reference reference = this.iconRef;
        return reference != null ? (Drawable) reference.get() : null;
    }

    /**
     * Returns null instead of throwing for any malformed record, so callers must check the result.
     */
    static AppEntry parse(String data) {
        List<String> fields = StringUtils.split(data);
        // Fields by index: 0 package, 1 domains, 2 excluded domains, 3 label, 4 flags, 5 url, 6
        // help url, 7 icon path.
        if (fields.size() != 8) {
            return null;
        }
        List<String> domains = StringUtils.splitList(fields.get(1), ';', false);
        // A record without at least one domain is rejected.
        if (domains.isEmpty()) {
            return null;
        }
        List<String> excludedList = StringUtils.splitList(fields.get(2), ';', false);
        // A flags field that is not an integer, for example "abc", makes parseInt throw; that
        // exception, like any other thrown while building the entry, yields null.
        try {
            return new AppEntry(fields.get(0), domains, excludedList, fields.get(3), Integer.parseInt(fields.get(4)), fields.get(5), fields.get(6), fields.get(7));
        } catch (Exception e) {
            return null;
        }
    }

    public Drawable loadIcon(Context context) {
        Drawable cached = cachedIcon();
        if (cached != null) {
            return cached;
        }
        Bitmap decoded = null;
        // An empty path skips decoding; a file that fails to decode also leaves decoded null, and
        // the package's own icon is used instead.
        if (!StringUtils.isEmpty(this.iconPath)) {
            decoded = BitmapFactory.decodeFile(this.iconPath);
        }
        Drawable drawable = decoded != null ? new BitmapDrawable(context.getApplicationContext().getResources(), decoded) : DnsUtils.iconFor(context, this.packageName);
        // A null result is not cached, so the next call tries again.
        if (drawable != null) {
            this.iconRef = new WeakReference(drawable);
        }
        return drawable;
    }

    /**
     * Compares every field except the cached icon; other must not be null.
     */
    boolean sameAs(AppEntry other) {
        return StringUtils.equals(this.packageName, other.packageName)
                && BitUtils.areEqual(this.domains, other.domains)
                && BitUtils.areEqual(this.excludedDomains, other.excludedDomains)
                && StringUtils.equals(this.label, other.label)
                && this.flags == other.flags
                && StringUtils.equals(this.url, other.url)
                && StringUtils.equals(this.helpUrl, other.helpUrl)
                && StringUtils.equals(this.iconPath, other.iconPath);
    }

    void copyIconFrom(AppEntry other) {
        // An icon this entry still holds is kept; if the other entry's icon has been collected,
        // nothing changes.
        if (cachedIcon() == null) {
            Drawable drawable = other.cachedIcon();
            if (drawable != null) {
                this.iconRef = new WeakReference(drawable);
            }
        }
    }

    String serialize() {
        // Writes the fields in the same order that parse reads them, with each domain list joined
        // by ';'.
        return StringUtils.joinFields(this.packageName, TextUtils.join(";", this.domains), TextUtils.join(";", this.excludedDomains), this.label, this.flags, this.url, this.helpUrl, this.iconPath);
    }
}
