/*
 * Lifecycle and outcome states of a single migration check.
 */
package core.db.migration;

public enum MigrationCheckStatus {
    PENDING,
    RUNNING,
    PASS,
    FAIL,
    WARN
}
