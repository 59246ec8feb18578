/*
 * Adapts a MigrateTask to ResponseUtils.RetryableAction so that the retry helper can run the
 * migration request. Each call() stores that attempt's result in the ResultHolder that
 * runMigration reads after the retries end.
 */
package app.seldevo;

import java.io.IOException;

import org.json.JSONException;

public final class MigrateRunnable implements ResponseUtils.RetryableAction {
    public final AccountMigrator.MigrateTask migrateTask;
    public final AccountMigrator.MigrateTask.ResultHolder result;

    public MigrateRunnable(final AccountMigrator.MigrateTask migrateTask, final AccountMigrator.MigrateTask.ResultHolder result) {
        this.migrateTask = migrateTask;
        this.result = result;
    }

    @Override
    public final void call() throws IOException, JSONException {
        AccountMigrator.MigrateTask.migrate(this.migrateTask, this.result);
    }
}
