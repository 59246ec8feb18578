/*
 * Callback that receives a single TimeSpan result through onResult.
 */
package app.ui.listeners;

import com.opera.max.util.TimeSpan;

public interface ResultCallback {
    void onResult(TimeSpan timespan);
}
