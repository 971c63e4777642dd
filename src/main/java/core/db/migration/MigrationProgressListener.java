package core.db.migration;

/**
 * Fortschrittsrückmeldung während der Migration.
 */
public interface MigrationProgressListener {
    void onPhase(String phaseDescription);

    /**
     * Reports progress per table as completed out of total.
     */
    void onTableProgress(String tableName, int completed, int total);

    /** Detailtext zum aktuellen Schritt. */
    void onDetail(String message);
}
