/*
 * MediaPlayer info listener that forwards its q0_2 with player, what and extra to the static
 * q0_2.a, returning that result as whether the info was handled.
 */
package app.adapters;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.q0_2;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {

    public final q0_2 listener;

    public VideoInfoListener(final q0_2 listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onInfo(final MediaPlayer player, final int what, final int extra) {
        return q0_2.a(this.listener, player, what, extra);
    }
}
