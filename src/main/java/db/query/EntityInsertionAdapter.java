/*
 * Inserts one entity on a shared statement: acquire it, let the subclass bind the entity's
 * columns, then execute the insert.
 */
package db.query;

import androidx.room.h_2;

import sqlite.SqlStatement;

public abstract class EntityInsertionAdapter extends SharedStatement {
    public EntityInsertionAdapter(h_2 database) {
        super(database);
    }

    /**
     * Implementations write the entity's values into the statement's parameters before
     * executeInsert runs.
     */
    protected abstract void bind(SqlStatement statement, Object entity);

    public final void insert(Object entity) {
        SqlStatement stmt = acquire();
        try {
            bind(stmt, entity);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
