/*
 * MediaPlayer error listener that forwards its q0_2 with player, what and extra to the static
 * q0_2.b and returns its answer; by MediaPlayer's rules a false return also fires the completion
 * listener.
 */
package app.adapters;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.q0_2;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {

    public final q0_2 listener;

    public VideoErrorListener(final q0_2 listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onError(final MediaPlayer player, final int what, final int extra) {
        return q0_2.b(this.listener, player, what, extra);
    }
}
