/*
 * Static pass-through that lists an AudioManager's audio devices matching the given flags.
 */
package app.adapters;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public abstract class AudioDevicesQuery {

    public static AudioDeviceInfo[] audioDevices(AudioManager manager, int flags) {
        return manager.getDevices(flags);
    }
}
