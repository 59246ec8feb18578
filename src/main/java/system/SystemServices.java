package system;

import android.content.Context;

/**
 * A system service by its class; null where the device has none.
 */
public final class SystemServices {
    private SystemServices() {
    }

    public static <T> T get(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }
}
