package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * User properties, such as the account type signed in and the plan held, kept across restarts.
 * Each value set gives the FCM topic "key_value", so messages can be aimed at such groups.
 */
public final class Preferences {
    public interface ChangeListener {
        void onChanged();
    }

    private static Preferences instance;

    private final SharedPreferences prefs;
    private final List<ChangeListener> listeners = new ArrayList<>();

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("user_properties", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getInstance() {
        if (instance == null)
            instance = new Preferences(BoostApplication.getAppContext());
        return instance;
    }

    /**
     * A null value removes the property. Listeners hear only of real changes.
     */
    public void put(PrefKey key, String value) {
        String old = prefs.getString(key.name(), null);
        if (value == null ? old == null : value.equals(old))
            return;
        if (value == null)
            prefs.edit().remove(key.name()).apply();
        else
            prefs.edit().putString(key.name(), value).apply();
        for (ChangeListener listener : new ArrayList<>(listeners))
            listener.onChanged();
    }

    public List<String> getTopics() {
        List<String> topics = new ArrayList<>();
        for (PrefKey key : PrefKey.values()) {
            String value = prefs.getString(key.name(), null);
            if (value != null)
                topics.add(key.name() + "_" + value);
        }
        return topics;
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }
}
