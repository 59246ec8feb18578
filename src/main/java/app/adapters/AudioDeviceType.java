/*
 * Static pass-through returning the type code of an AudioDeviceInfo.
 */
package app.adapters;

import android.media.AudioDeviceInfo;

public abstract class AudioDeviceType {

    public static int deviceType(AudioDeviceInfo info) {
        return info.getType();
    }
}
