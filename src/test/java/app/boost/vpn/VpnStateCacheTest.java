/*
 * Tests the singleton VpnStateCache. Updates are merged into a pending state, a listener is
 * notified on the main looper, and takePendingState hands the merged state off to be parcelled.
 * tearDown removes the listener and drains any pending state, so the next test starts empty.
 */
package app.boost.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Parcel;

import ipc.VpnStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The VPN's traffic counts are gathered in VpnStateCache until the connection to the app takes
 * them and sends them over a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnStateCacheTest {
    private final VpnStateCache cache = VpnStateCache.getInstance();
    private int notified;

    @After
    public void tearDown() {
        cache.setListener(null);
        cache.takePendingState();
    }

    /**
     * Builds a state with one rule entry and one socket entry for app, both with the same rx and
     * tx. The socket entry also gets 10, which shows up later as a duration summed across updates.
     */
    private static VpnStatus.VpnState state(String app, long rx, long tx) {
        VpnStatus.VpnState state = new VpnStatus.VpnState();
        state.mergeRule(app, rx, tx);
        state.mergeSocket(app, rx, tx, 10);
        return state;
    }

    @Test
    public void mergesUpdatesAndSendsThemAsOneParcel() {
        // Drains anything an earlier test left, so the first update below lands in an empty state.
        cache.takePendingState();
        cache.setListenerOn(() -> notified++, Looper.getMainLooper());
        cache.updateState(state("a.example", 100, 10));
        cache.updateState(state("a.example", 50, 5));
        cache.updateState(state("b.example", 1, 2));
        ShadowLooper.idleMainLooper();
        // Only the first update into an empty state posts; later merges ride along.
        assertEquals(1, notified);

        // Takes the merged state and sends it through a Parcel, so the assertions check the
        // decoded copy.
        VpnStatus.VpnState taken = cache.takePendingState();
        Parcel parcel = Parcel.obtain();
        taken.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VpnStatus.VpnState sent = VpnStatus.VpnState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Entries are merged per app: a.example has rx 100+50=150, tx 10+5=15 and socket duration
        // 10+10=20, while b.example keeps its own tx of 2.
        assertEquals(150, sent.rules.get("a.example").getRxBytes());
        assertEquals(15, sent.rules.get("a.example").getTxBytes());
        assertEquals(20, sent.sockets.get("a.example").getDuration());
        assertEquals(2, sent.sockets.get("b.example").getTxBytes());
        // Taking clears the cache, so a second take is empty.
        assertTrue(cache.takePendingState().isEmpty());
    }

    @Test
    public void emptyUpdateIsNotReported() {
        cache.takePendingState();
        cache.setListenerOn(() -> notified++, Looper.getMainLooper());
        // A state with no rules or sockets leaves the pending state empty, so the listener count
        // must stay 0.
        cache.updateState(new VpnStatus.VpnState());
        ShadowLooper.idleMainLooper();
        assertEquals(0, notified);
    }
}
