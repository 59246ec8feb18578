/*
 * Runnable that flushes its DelayedApplier when run, so the applier can post and remove this task
 * on a handler.
 */
package app.seldevo;

public final class ApplyRunnable implements Runnable {
    public final PlanManager.DelayedApplier applier;
    public ApplyRunnable(PlanManager.DelayedApplier receiver) {
        this.applier = receiver;
    }
    @Override
    public final void run() {
        PlanManager.DelayedApplier.flush(this.applier);
    }
}
