/*
 * Collects the switch checks for an export directory and decides once, at construction, whether
 * the target server may be activated. The list is copied into a read-only list. The report is
 * ready only if no blocking check is non-PASS and the list is not empty. Status counts and the
 * German summary text are computed from the stored list on every call.
 */
package core.db.migration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MigrationSwitchReport {
    private final Path exportDirectory;
    private final List<MigrationSwitchCheckItem> checks;
    private final boolean readyForSwitch;

    private MigrationSwitchReport(Path exportDirectory, List<MigrationSwitchCheckItem> checks) {
        this.exportDirectory = exportDirectory;
        // The copy keeps later changes to the caller's list out of both the stored checks and the
        // readiness already computed.
        this.checks = Collections.unmodifiableList(new ArrayList<>(checks));
        this.readyForSwitch = computeReadyForSwitch(checks);
    }

    public static MigrationSwitchReport of(Path exportDirectory, List<MigrationSwitchCheckItem> checks) {
        return new MigrationSwitchReport(exportDirectory, checks);
    }

    private static boolean computeReadyForSwitch(List<MigrationSwitchCheckItem> checks) {
        for (MigrationSwitchCheckItem check : checks) {
            // A non-blocking FAIL does not block. For example, [blocking PASS, non-blocking FAIL,
            // WARN] gives ready = true.
            if (check.isBlocking() && check.getStatus() != MigrationCheckStatus.PASS) {
                return false;
            }
        }
        // An empty check list counts as not ready, so a report without checks never allows
        // activation.
        return !checks.isEmpty();
    }

    public Path getExportDirectory() {
        return exportDirectory;
    }

    public List<MigrationSwitchCheckItem> getChecks() {
        return checks;
    }

    public boolean isReadyForSwitch() {
        return readyForSwitch;
    }

    public long getPassCount() {
        return checks.stream().filter(c -> c.getStatus() == MigrationCheckStatus.PASS).count();
    }

    public long getFailCount() {
        return checks.stream().filter(c -> c.getStatus() == MigrationCheckStatus.FAIL).count();
    }

    public long getWarnCount() {
        return checks.stream().filter(c -> c.getStatus() == MigrationCheckStatus.WARN).count();
    }

    public String buildSummaryText() {
        StringBuilder sb = new StringBuilder();
        // The OK count is always printed, even when it is zero; the warning and error parts appear
        // only when their counts are above zero, e.g. "Prüfungen: 3 OK, 1 Fehler".
        sb.append("Prüfungen: ").append(getPassCount()).append(" OK");
        if (getWarnCount() > 0) {
            sb.append(", ").append(getWarnCount()).append(" Hinweis(e)");
        }
        if (getFailCount() > 0) {
            sb.append(", ").append(getFailCount()).append(" Fehler");
        }
        sb.append("\n");
        // The export line is left out when there is no directory; otherwise the absolute path is
        // printed.
        if (exportDirectory != null) {
            sb.append("Export: ").append(exportDirectory.toAbsolutePath()).append("\n");
        }
        sb.append(buildActivationSummaryText());
        return sb.toString();
    }

    public String buildActivationSummaryText() {
        return readyForSwitch
                ? "Aktivierung des Zielservers ist möglich."
                : "Aktivierung blockiert — bitte offene Fehler beheben.";
    }
}
