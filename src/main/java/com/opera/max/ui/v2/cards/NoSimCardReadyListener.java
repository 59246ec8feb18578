/*
 * TrafficPolicy callback that, each time onNoSimCardReady fires, calls NoSimCardWrapper.refresh on
 * the wrapper supplied at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.web.TrafficPolicy;

public final class NoSimCardReadyListener implements TrafficPolicy.NoSimCardCallback {
    public final NoSimCardWrapper wrapper;

    public NoSimCardReadyListener(NoSimCardWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void onNoSimCardReady() {
        NoSimCardWrapper.refresh(wrapper);
    }
}
