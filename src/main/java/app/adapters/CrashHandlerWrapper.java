/*
 * An UncaughtExceptionHandler that keeps the handler given at construction. For every uncaught
 * exception it passes that handler, the thread and the throwable to static d5_2.a.
 */
package app.adapters;

import com.chartboost.sdk.impl.d5_2;

public final class CrashHandlerWrapper implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandlerWrapper(Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.previousHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        d5_2.a(this.previousHandler, thread, throwable);
    }
}
