/*
 * Provides one continuation whose context is the empty coroutine context and which discards every
 * result passed to resumeWith, including failures; the private constructor keeps INSTANCE the only
 * object.
 */
package app.coroutines.support;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation<Object> {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;

    @Override
    public CoroutineContext getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }

    private EmptyContinuation() {
    }
}
