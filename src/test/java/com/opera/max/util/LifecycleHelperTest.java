package com.opera.max.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one lock screen lives at a time: a newly created one tells the one before it to finish.
 */
public class LifecycleHelperTest {

    @Test
    public void aNewScreenReplacesTheOldOne() {
        List<Integer> states = new ArrayList<>();
        LifecycleHelper first = LifecycleHelper.create(states::add);
        LifecycleHelper second = LifecycleHelper.create(state -> { throw new AssertionError(); });

        first.onCreate();
        assertFalse(first.shouldFinish());
        second.onCreate();

        assertEquals(List.of(LifecycleHelper.STATE_REPLACED), states);
        assertTrue(first.shouldFinish());
        assertFalse(second.shouldFinish());
        second.onDestroy();
    }
}
