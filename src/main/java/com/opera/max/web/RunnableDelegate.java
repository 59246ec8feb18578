/*
 * A Runnable that, when run, calls TrafficAdjuster.flushFor on the adjuster given at construction.
 */
package com.opera.max.web;

public final class RunnableDelegate implements Runnable {
	
	public final TrafficAdjuster target;
	
    public RunnableDelegate(TrafficAdjuster param) {
         target = param;
    }
    
    @Override
    public final void run() {
    	TrafficAdjuster.flushFor(target);
    }
    
}
