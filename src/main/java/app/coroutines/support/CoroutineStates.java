/*
 * Holds three shared Symbol sentinels that mark a null, not-yet-set or finished state without
 * colliding with real values.
 */
package app.coroutines.support;

import kotlinx.coroutines.internal.Symbol;

public abstract class CoroutineStates {
    public static final Symbol NULL_STATE = new Symbol("NULL");
    public static final Symbol UNINITIALIZED_STATE = new Symbol("UNINITIALIZED");
    public static final Symbol DONE_STATE = new Symbol("DONE");
}
