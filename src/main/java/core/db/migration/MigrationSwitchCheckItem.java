/*
 * Immutable record of one pre-switch check: an id, a title, a detail text, a PASS, FAIL or WARN
 * status, and whether a non-passing result blocks the switch. The factories fix the status.
 */
package core.db.migration;

public final class MigrationSwitchCheckItem {
    private final String id;
    private final String title;
    private final String detail;
    private final MigrationCheckStatus status;
    private final boolean blocking;

    public MigrationSwitchCheckItem(String id, String title, String detail, MigrationCheckStatus status, boolean blocking) {
        this.id = id;
        this.title = title;
        this.detail = detail;
        this.status = status;
        this.blocking = blocking;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public MigrationCheckStatus getStatus() {
        return status;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public static MigrationSwitchCheckItem pass(String id, String title, String detail, boolean blocking) {
        return new MigrationSwitchCheckItem(id, title, detail, MigrationCheckStatus.PASS, blocking);
    }

    public static MigrationSwitchCheckItem fail(String id, String title, String detail, boolean blocking) {
        return new MigrationSwitchCheckItem(id, title, detail, MigrationCheckStatus.FAIL, blocking);
    }

    /**
     * The warn factory always makes a non-blocking item, so warnings made here never stop
     * MigrationSwitchReport from being ready; only the constructor can create a blocking WARN.
     */
    public static MigrationSwitchCheckItem warn(String id, String title, String detail) {
        return new MigrationSwitchCheckItem(id, title, detail, MigrationCheckStatus.WARN, false);
    }
}
