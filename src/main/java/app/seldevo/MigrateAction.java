/*
 * Adapts a MigrateTask to ResponseUtils' retryable-action interface, so each attempt reruns the
 * migration request and stores the outcome in the shared ResultHolder.
 */
package app.seldevo;

import java.io.IOException;

import org.json.JSONException;

public final class MigrateAction implements ResponseUtils.RetryableAction {
    public final PlanMigration.MigrateTask task;
    public final PlanMigration.MigrateTask.ResultHolder result;

    public MigrateAction(PlanMigration.MigrateTask task, PlanMigration.MigrateTask.ResultHolder result) {
        this.task = task;
        this.result = result;
    }

    /**
     * Any IOException or JSONException from the request propagates to the retry helper, which
     * decides whether to try again.
     */
    @Override
    public final void call() throws IOException, JSONException {
        PlanMigration.MigrateTask.runMigration(this.task, this.result);
    }
}
