/*
 * Pairs a Throwable with a coroutine context, forwarding fold, get, minusKey and plus unchanged to
 * the wrapped context, so the wrapper adds only the public exception field.
 */
package app.coroutines.support;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class ExceptionContext implements CoroutineContext {
    public final Throwable exception;
    private final CoroutineContext context;

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public final Element get(Key key) {
        return context.get(key);
    }

    @Override
    public final CoroutineContext minusKey(Key key) {
        // minusKey and plus return the wrapped context's own result, so the exception does not
        // carry over into the new context.
        return context.minusKey(key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext other) {
        return context.plus(other);
    }

    public ExceptionContext(Throwable exception, CoroutineContext context) {
        this.exception = exception;
        this.context = context;
    }
}
