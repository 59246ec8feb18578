package com.opera.max.web;

/**
 * The icons that a view draws, kept by a source AppIconCache that is grown to hold at least size
 * icons. Until a source is set there is nothing to keep.
 */
public class SizedCache {
    private final int size;
    private AppIconCache source;

    public SizedCache(int size) {
        this.size = size;
    }

    public void setSource(AppIconCache source) {
        this.source = source;
        if (source != null)
            source.resizeCache(size);
    }

    /** Drops the kept icons; they are loaded again when next drawn. */
    public void clear() {
        if (source != null)
            source.clearCache();
    }
}
