/*
 * Robolectric tests of the RulesLoader held by RulesManager. parseConfig turns a JSON config into
 * a state or null, and applyState installs that state; host routes and the VPN flag are then read
 * from the loader.
 */
package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.JsonReader;

import com.opera.max.util.ServerConnection.ConnectionTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class RulesLoaderTest {
    private static JsonReader json(String text) {
        return new JsonReader(new StringReader(text));
    }

    @Test
    public void theRuleForTheTargetsHostRoutesItThroughItsSlot() {
        RulesLoader loader = RulesManager.getInstance(RuntimeEnvironment.getApplication()).getConfigLoader();
        ConnectionTarget target = new ConnectionTarget();
        // Taking the host from a fresh ConnectionTarget lets rule r2 match whatever primary host
        // that target carries.
        String host = target.primaryHost.getHost();
        loader.applyState(loader.parseConfig(json("{\"rules\":[{\"id\":\"r1\",\"slot\":\"250\",\"hosts\":[\"other.example\"]},"
                + "{\"id\":\"r2\",\"slot\":\"251\",\"hosts\":[\"" + host + "\"]}],"
                + "\"slots\":[{\"id\":\"251\",\"address\":\"relay.example:443\"}],\"unknown\":[1],\"vpn_prohibited\":1}"), target, null));

        assertEquals("relay.example:443", loader.getHostRoute(host).getHostAndPort());
        assertNull(loader.getHostRoute("other.example"));
        assertTrue(loader.isVpnProhibited());
    }

    @Test
    public void aBadConfigIsRejectedWhole() {
        RulesLoader loader = RulesManager.getInstance(RuntimeEnvironment.getApplication()).getConfigLoader();
        ConnectionTarget target = new ConnectionTarget();
        // Three configs are rejected: one with a slot id given twice, one with a third argument
        // that is not a number, and one with a rule that has only an id.
        assertNull(loader.parseConfig(json("{\"slots\":[{\"id\":\"7\"},{\"id\":\"7\"}]}"), target, null));
        assertNull(loader.parseConfig(json("{}"), target, "not-a-number"));
        assertNull(loader.parseConfig(json("{\"rules\":[{\"id\":\"r1\"}]}"), target, null));
    }
}
