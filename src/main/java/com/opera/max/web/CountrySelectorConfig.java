/*
 * Holds one selectable country entry: a numeric id, a required non-empty code, an optional
 * location, URL and icon URL, hidden and enabled flags, and a use count. Empty strings for
 * location, URL and icon URL are always stored as null. An entry can be built from values, rebuilt
 * from the string that serialize produces, or changed in place by update, which reports whether
 * anything differed. A ConfigChild is made through the ChildFactory whenever a URL is set, and is
 * released before that URL is replaced.
 */
package com.opera.max.web;

import app.ui.StringUtils;

import com.opera.max.util.Preconditions;

import java.util.List;

public class CountrySelectorConfig {
    private final int id;
    private final String code;
    private boolean enabled;
    private boolean hidden;
    private String iconUrl;
    private String location;
    private int usedCount;
    /**
     * Set only when url is non-null; update releases it before it drops or replaces the URL.
     */
    private ConfigChild child;
    private String url;

    public CountrySelectorConfig(int id, String code, String location, boolean hidden, boolean enabled, int usedCount, String url, String iconUrl, ChildFactory factory) {
        super();
        // An empty or null code is rejected before any field is assigned.
        Preconditions.checkArgument(!StringUtils.isEmpty(code));
        this.id = id;
        this.code = code;
        this.location = StringUtils.nullIfEmpty(location);
        this.enabled = enabled;
        this.hidden = hidden;
        this.usedCount = usedCount;
        this.url = StringUtils.nullIfEmpty(url);
        if (this.url != null) {
            this.child = factory.create(this);
        }
        this.iconUrl = StringUtils.nullIfEmpty(iconUrl);
    }

    public CountrySelectorConfig(String serialized, ChildFactory factory) {
        super();
        // Inputs of twelve characters or fewer are rejected before any splitting is tried.
        if (serialized == null || serialized.length() <= 12) {
            throw new IllegalArgumentException();
        }

        // The first character is the separator that serialize chose; the remainder is split on it.
        int separatorChar = serialized.charAt(0);
        final String rest = serialized.substring(1);
        final List parts = StringUtils.split(rest, (char) separatorChar, true);

        // With seven fields, enabled defaults to true; with eight, the last field carries enabled.
        if (parts.size() != 7 && parts.size() != 8) {
            throw new IllegalArgumentException();
        }

        try {
            // Only number-parsing failures are turned into IllegalArgumentException.
            // Boolean.parseBoolean never throws and yields false for anything other than "true" in
            // any case.
            this.id = Integer.parseInt((String) parts.get(0));
            this.code = (String) parts.get(1);
            if (this.code.isEmpty()) {
                throw new IllegalArgumentException();
            }
            this.location = StringUtils.nullIfEmpty((String) parts.get(2));
            this.hidden = Boolean.parseBoolean((String) parts.get(3));
            this.usedCount = Integer.parseInt((String) parts.get(4));
            this.url = StringUtils.nullIfEmpty((String) parts.get(5));
            this.iconUrl = StringUtils.nullIfEmpty((String) parts.get(6));
            if (parts.size() == 8) {
                this.enabled = Boolean.parseBoolean((String) parts.get(7));
            } else {
                this.enabled = true;
            }
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException();
        }

        if (this.url != null) {
            this.child = factory.create(this);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void resetUsed() {
        usedCount = 0;
    }

    /**
     * Falls back to the code when the location is null or empty.
     */
    public String getDisplayName() {
        if (!StringUtils.isEmpty(location)) {
            return this.location;
        }
        return this.code;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Joins every value with no separators only to find a character absent from all of them. The
     * output starts with that character and ends with it too, matching how the string constructor
     * reads its first character as the separator.
     */
    public String serialize() {
        final String items = String.valueOf(this.id) + this.code + StringUtils.escape(this.location) + String.valueOf(this.hidden) + String.valueOf(this.usedCount) + StringUtils.escape(this.url) + StringUtils.escape(this.iconUrl) + String.valueOf(this.enabled);

        // pick the first character not present in the values as separator
        char c = 1;

        // Scans code units upward from 1 and takes the first one missing from the values. For
        // example, if no value contains the character 1, that character is used. If every unit up
        // to 65535 occurred, c would stay 1.
        for (int i = 1; i <= 65535; i += 1) {
            if (items.indexOf(i) == -1) {
                c = (char) i;
                break;
            }
        }

        final String s2 = String.valueOf(c);
        final StringBuilder sb = new StringBuilder();

        sb.append(s2);
        sb.append(String.valueOf(this.id));
        sb.append(s2);
        sb.append(this.code);
        sb.append(s2);
        sb.append(StringUtils.escape(this.location));
        sb.append(s2);
        sb.append(String.valueOf(this.hidden));
        sb.append(s2);
        sb.append(String.valueOf(this.usedCount));
        sb.append(s2);
        sb.append(StringUtils.escape(this.url));
        sb.append(s2);
        sb.append(StringUtils.escape(this.iconUrl));
        sb.append(s2);
        sb.append(String.valueOf(this.enabled));
        sb.append(s2);
        return sb.toString();
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return this.url;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public boolean isUsed() {
        // Any non-zero count, negative included, counts as used.
        return this.usedCount != 0;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Each string is normalised from empty to null before it is compared, so passing "" where null
     * is stored counts as no change. Returns true if any field differed.
     */
    public boolean update(final String location, final boolean hidden, final boolean enabled, final int usedCount, final String url, final String iconUrl, ChildFactory factory) {
        final String nullIfEmpty = StringUtils.nullIfEmpty(location);
        final String nullIfEmpty2 = StringUtils.nullIfEmpty(url);
        final String nullIfEmpty3 = StringUtils.nullIfEmpty(iconUrl);
        boolean changed = false;
        if (!StringUtils.equals(this.location, nullIfEmpty)) {
            changed = true;
            this.location = nullIfEmpty;
        }
        if (this.hidden != hidden) {
            changed = true;
            this.hidden = hidden;
        }
        if (this.enabled != enabled) {
            changed = true;
            this.enabled = enabled;
        }
        if (this.usedCount != usedCount) {
            changed = true;
            this.usedCount = usedCount;
        }
        // When the URL changes, the old child is released first and a new one is created only for
        // a non-null new URL. For example, moving from a URL to "" releases the child and leaves
        // child null.
        if (!StringUtils.equals(this.url, nullIfEmpty2)) {
            changed = true;
            if (this.url != null) {
                this.child.release(this);
                this.child = null;
            }
            this.url = nullIfEmpty2;
            if (this.url != null) {
                this.child = factory.create(this);
            }
        }
        if (!StringUtils.equals(this.iconUrl, nullIfEmpty3)) {
            changed = true;
            this.iconUrl = nullIfEmpty3;
        }
        return changed;
    }
}
