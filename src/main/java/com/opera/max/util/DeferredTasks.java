package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Tasks kept until their owner can run them (for example on its next resume).
 */
public class DeferredTasks {
    private final List<Runnable> pending = new ArrayList<>();

    public void add(Runnable task) {
        pending.add(task);
    }

    public void clear() {
        pending.clear();
    }

    /** Runs the kept tasks, in the order they were added, and forgets them. */
    public void runPending() {
        List<Runnable> tasks = new ArrayList<>(pending);
        pending.clear();
        for (Runnable task : tasks) {
            task.run();
        }
    }
}
