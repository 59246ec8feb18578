package com.opera.max.web;

/**
 * The helper that MigrationService holds while the app's other process shuts its services down for
 * a migration. Migration is disabled in this version, so MigrationService creates none.
 */
public interface ShutdownManager {
    interface ShutdownListener {
        void onServicesShutdown(boolean success);
    }

    void release();
}
