/*
 * An immutable value built in steps through its Builder. Each setter returns the builder for
 * chaining, and build copies the builder's current fields into a new object, so changing the
 * builder afterwards leaves items already built unchanged.
 */
package com.opera.max.ui.lockscreen;

/**
 * What a lock screen item shows when it stands for the app itself rather than a notification: an
 * icon, a header, a title and text, and an action button.
 */
final class NotificationItemData {
    /**
     * icon, header and actionText hold resource ids, while title and text hold ready text.
     */
    final int icon;
    final int header;
    final CharSequence title;
    final CharSequence text;
    final int actionText;
    final Runnable action;

    /**
     * Fields that were never set keep their defaults: 0 for the three ids and null for title, text
     * and action.
     */
    private NotificationItemData(Builder builder) {
        icon = builder.icon;
        header = builder.header;
        title = builder.title;
        text = builder.text;
        actionText = builder.actionText;
        action = builder.action;
    }

    static final class Builder {
        private int icon;
        private int header;
        private CharSequence title;
        private CharSequence text;
        private int actionText;
        private Runnable action;

        Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        Builder setHeader(int header) {
            this.header = header;
            return this;
        }

        Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        Builder setActionText(int actionText) {
            this.actionText = actionText;
            return this;
        }

        Builder setAction(Runnable action) {
            this.action = action;
            return this;
        }

        NotificationItemData build() {
            return new NotificationItemData(this);
        }
    }
}
