/*
 * Static pass-through that seeks a MediaPlayer to a position in milliseconds using the given seek
 * mode.
 */
package app.adapters;

import android.media.MediaPlayer;

public abstract class MediaPlayerSeeker {

    public static void seekPlayer(MediaPlayer player, long position, int mode) {
        player.seekTo(position, mode);
    }
}
