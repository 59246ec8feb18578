/*
 * Cancels the given toast when run, so that posting it to a handler with a delay dismisses the
 * toast later.
 */
package app.seldevo;

import android.widget.Toast;

public final class ToastCanceller implements Runnable {
    public final Toast toast;

    public ToastCanceller(Toast toast) {
        this.toast = toast;
    }

    @Override
    public final void run() {
        this.toast.cancel();
    }
}
