package com.opera.max.util;

/**
 * A TimerRegistry that names the type of its listeners and of their tasks.
 */
public class CallbackList<L, N extends ListenerTask<L>> extends TimerRegistry {
}
