package com.opera.max.util;

import android.os.Looper;

/**
 * Adds nothing to LooperTask; both constructors only pass through.
 */
public abstract class DelayedHandler extends LooperTask {
    public DelayedHandler(){super();}
    public  DelayedHandler(Looper looper){super(looper);}
}
