/*
 * Holds the state an image manager needs: a lock and pending set shared across all instances, plus
 * per-instance executor, context, handler and three maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.an;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
    static final Object sLock = new Object();
    /**
     * Static, so one raw, untyped set is shared by every ImageManager.
     */
    static HashSet sPending = new HashSet();
    ExecutorService executor;
    Context context;
    Handler handler;

    an fetcher;
    Map bitmapCache;
    Map imageRefs;
    Map uriRequests;
    b callback;

}
