/*
 * Hide timer task for ActionableToastManager: when the handler runs it, the manager's head toast
 * starts fading out through runFadeOutHeadToast.
 */
package app.ui.listeners;

public final class ToastManagerRunnable implements Runnable {
    public final ActionableToastManager toastManager;

    public ToastManagerRunnable(ActionableToastManager manager) {
        this.toastManager = manager;
    }

    @Override
    public final void run() {
        ActionableToastManager.runFadeOutHeadToast(toastManager);
    }
}
