/*
 * Passes a thrown error on to the platform's uncaught-exception pre-handler, which it finds by
 * reflection on Thread. This happens only on API levels 26 and 27; on every other level
 * handleException returns without doing anything.
 */
package uncaught;

import C5.a_2;
import C5.g_2;

import U5.G_2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class LegacyUncaughtHandler extends a_2 implements G_2 {
    private volatile Object preHandler;

    public LegacyUncaughtHandler() {
        super(G_2.l0);
        this.preHandler = this;
    }

    // Looks up Thread.getUncaughtExceptionPreHandler once; "this" marks the not-yet-resolved state
    private final Method getPreHandler() {
        Object obj = this.preHandler;
        // Any value other than the sentinel, including null, is a cached lookup result.
        if (obj != this) {
            return (Method) obj;
        }
        Method method = null;
        try {
            Method method2 = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (Modifier.isPublic(method2.getModifiers()) && Modifier.isStatic(method2.getModifiers())) {
                method = method2;
            }
        } catch (Throwable unused) {
        }
        // A null result is cached as well, so a missing or non-public-static method is looked up
        // only once, and later calls go straight to the null check.
        this.preHandler = method;
        return method;
    }

    // On API 26 and 27 the exception is also passed to the platform pre-handler
    @Override
    public void handleException(g_2 context, Throwable error) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method preHandler = getPreHandler();
            // The method is static, so it is invoked with a null receiver. A null result, or one
            // that is not an UncaughtExceptionHandler, leaves nothing to call.
            Object invoke = preHandler == null ? null : preHandler.invoke(null);
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = invoke instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) invoke : null;
            if (uncaughtExceptionHandler == null) {
                return;
            }
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), error);
        }
    }
}
