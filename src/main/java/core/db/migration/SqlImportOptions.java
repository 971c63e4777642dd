package core.db.migration;

/**
 * Optionen für den SQL-Import (Standard vs. Migrationsziel).
 */
final class SqlImportOptions {

    /**
     * True only for the migration target. A batch size of 1 in standard mode means each statement
     * runs on its own.
     */
    final boolean freshEmptyTarget;
    final int executeBatchSize;

    private SqlImportOptions(boolean freshEmptyTarget, int executeBatchSize) {
        this.freshEmptyTarget = freshEmptyTarget;
        this.executeBatchSize = executeBatchSize;
    }

    /** Leere Ziel-DB als Migrationsziel, Ausführung in Batches zu 50 Statements. */
    static SqlImportOptions migrationTarget() {
        return new SqlImportOptions(true, 50);
    }

    static SqlImportOptions standard() {
        return new SqlImportOptions(false, 1);
    }
}
