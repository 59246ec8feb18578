package com.opera.max.ui.lockscreen;

/**
 * Tells the holder of an ad view when the view starts or stops showing an ad.
 */
final class CarouselAdChangeListener implements LockscreenAd.AdChangeCallback {
    private final LockscreenAdapter.AdViewRecycler recycler;

    CarouselAdChangeListener(LockscreenAdapter.AdViewRecycler recycler) {
        this.recycler = recycler;
    }

    @Override
    public void onAdShown(boolean animate) {
        LockscreenAdapter.AdViewRecycler.notifyAdShown(recycler, animate);
    }

    @Override
    public void onAdHidden(boolean animate) {
        LockscreenAdapter.AdViewRecycler.notifyAdHidden(recycler, animate);
    }
}
