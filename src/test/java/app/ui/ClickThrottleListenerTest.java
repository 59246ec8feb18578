package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The switch cards flip their toggle through ActivityUtils.ClickThrottleListener: a series of
 * quick clicks runs the action once, after the clicks have stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickThrottleListenerTest {
    private int runs;

    @Test
    public void quickClicksRunTheActionOnceAfterTheDelay() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
            @Override
            protected void onThrottledClick() {
                runs++;
            }
        });

        view.performClick();
        view.performClick();
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        looper.idleFor(Duration.ofMillis(100));
        assertEquals(0, runs);

        looper.idleFor(Duration.ofMillis(300));
        assertEquals(1, runs);
    }
}
