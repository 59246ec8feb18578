/*
 * Shares one zero-length Continuation array so callers need not allocate fresh empty arrays.
 */
package app.coroutines.support;

import kotlin.coroutines.Continuation;

public abstract class EmptyDescriptors {
    public static final Continuation<?>[] EMPTY = new Continuation[0];
}
