/*
 * A Handler.Callback that feeds each message to ListenerHandle.dispatchMessage with the stored
 * handle and listener; the return value tells Handler whether the message was consumed.
 */
package app.boost.vpn;

import android.os.Handler;
import android.os.Message;

public final class ListenerMessageCallback implements Handler.Callback {
    public final DirectModeSettings.ListenerHandle handle;

    public final DirectModeSettings.DirectModeListener listener;

    public ListenerMessageCallback(DirectModeSettings.ListenerHandle handle, DirectModeSettings.DirectModeListener listener) {
        this.handle = handle;
        this.listener = listener;
    }

    @Override
    public final boolean handleMessage(Message message) {
        return DirectModeSettings.ListenerHandle.dispatchMessage(this.handle, this.listener, message);
    }
}
