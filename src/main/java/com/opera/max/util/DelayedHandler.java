package com.opera.max.util;

import android.os.Looper;

import common.Task;

/**
 * Adds nothing to Task; both constructors only pass through.
 */
public abstract class DelayedHandler extends Task {
    public DelayedHandler(){super();}
    public  DelayedHandler(Looper looper){super(looper);}
}
