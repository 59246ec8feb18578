/*
 * MediaPlayer prepared listener that calls a(player) on its q0_2 instance, unlike the other video
 * listeners, which go through static q0_2 methods.
 */
package app.adapters;

import android.media.MediaPlayer;

import com.chartboost.sdk.impl.q0_2;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {

    public final q0_2 listener;

    public VideoPreparedListener(final q0_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onPrepared(final MediaPlayer player) {
        this.listener.a(player);
    }
}
