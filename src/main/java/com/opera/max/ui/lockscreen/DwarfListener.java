package com.opera.max.ui.lockscreen;

import com.opera.max.ads.AdManager;

/**
 * Told when a load of the dwarf ad group ends, so the controller updates that group.
 */
final class DwarfListener implements AdManager.AdCallback {
    private final LockscreenAdapter.AdGroupController controller;

    DwarfListener(LockscreenAdapter.AdGroupController controller) {
        this.controller = controller;
    }

    @Override
    public void onLoadFinished(AdManager manager, boolean loaded) {
        LockscreenAdapter.AdGroupController.timeoutDwarf(controller);
    }
}
