/*
 * Declares a two-step contract: test whether a parameter matches, then extract its continuations.
 */
package app.coroutines.support;

import kotlin.coroutines.Continuation;

public abstract class TypeMatcher {
    public abstract boolean matches(Object parameter);

    public abstract Continuation[] extract(Object parameter);
}
