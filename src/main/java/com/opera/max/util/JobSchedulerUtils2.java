/*
 * Cancels every pending job of the given scheduler across all of its namespaces in one call.
 */
package com.opera.max.util;

import android.app.job.JobScheduler;

public abstract class JobSchedulerUtils2 {
	public static void cancelAll(JobScheduler scheduler) {
		scheduler.cancelInAllNamespaces();
	}
}
