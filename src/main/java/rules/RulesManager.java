package rules;

import android.content.Context;

import com.opera.max.util.ClientConfiguration;
import com.opera.max.util.ServerConnection;

import java.util.Set;

/**
 * Holds the traffic routing rules of the current connection target. Its loader asks for them at
 * the url that the client configuration names under "rules.url", if any.
 */
public class RulesManager {
    private static RulesManager instance;
    private final RulesLoader loader;

    private RulesManager(Context context) {
        loader = new RulesLoader(context, ClientConfiguration.getInstance().getString("rules.url", null), null);
        loader.load(new ServerConnection.ConnectionTarget());
    }

    public static synchronized RulesManager getInstance(Context context) {
        if (instance == null) {
            instance = new RulesManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Null until getInstance made it. */
    public static synchronized RulesManager peekInstance() {
        return instance;
    }

    public RulesLoader getConfigLoader() {
        return loader;
    }

    /** The package names that the current rules route. */
    public Set<String> getRules() {
        return loader.getRuleApps();
    }
}
