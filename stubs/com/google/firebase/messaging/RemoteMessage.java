/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), under the names
 * that the app's code calls. The messaging service is never reached: no message or token arrives
 * from outside, topic changes stay on this device, and deleting the token fails.
 */
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A message: E() its data, F() its notification part (a Bundle under "notification"), if any.
 */
public final class RemoteMessage {
    /** The notification part: title, body, their localisation keys and arguments, and display hints. */
    public static final class Notification {
        private final Bundle values;

        Notification(Bundle values) {
            this.values = values;
        }

        public String a() { return values.getString("body"); }
        public String[] b() { return values.getStringArray("body_loc_args"); }
        public String c() { return values.getString("body_loc_key"); }
        public String d() { return values.getString("click_action"); }
        public String e() { return values.getString("color"); }
        public String f() { return values.getString("icon"); }
        public Uri g() { return uri("image"); }
        public Uri h() { return uri("link"); }
        public boolean j() { return values.getBoolean("default_sound"); }
        public String k() { return values.getString("tag"); }
        public String l() { return values.getString("ticker"); }
        public String m() { return values.getString("title"); }
        public String[] n() { return values.getStringArray("title_loc_args"); }
        public String o() { return values.getString("title_loc_key"); }

        private Uri uri(String key) {
            String value = values.getString(key);
            return value != null ? Uri.parse(value) : null;
        }
    }

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public Map<String, String> E() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String)
                data.put(key, (String) value);
        }
        return data;
    }

    public Notification F() {
        Bundle notification = extras.getBundle("notification");
        return notification != null ? new Notification(notification) : null;
    }
}
