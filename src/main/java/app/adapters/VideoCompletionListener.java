/*
 * MediaPlayer completion listener that forwards its q0_2 and the finished player to the static
 * q0_2.a rather than to an instance method.
 */
package app.adapters;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.q0_2;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {

    public final q0_2 listener;

    public VideoCompletionListener(final q0_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompletion(final MediaPlayer player) {
        q0_2.a(this.listener, player);
    }
}
