package com.opera.max.ui.v2.cards;

/**
 * Posted by a carousel whose ads are all gone: asks the host to remove it through
 * AdCardCarousel.removeCarousel.
 */
public final class TaskQueue implements Runnable {
    public final AdCardCarousel carousel;

    public TaskQueue(AdCardCarousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public final void run() {
        AdCardCarousel.removeCarousel(this.carousel);
    }
}
