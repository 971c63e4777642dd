package gui.panel;

import core.AdminApiConfig;
import core.DBManager;

import gui.DesignTokens;
import gui.chart.ApexChartSpec;
import gui.chart.ApexChartView;
import java.awt.Color;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import util.LogManager;

public class PanelAdminApi extends JPanel {
    private static final LogManager logger = LogManager.getInstance();

    private static final Color JP_API_GRAY = new Color(0x88, 0x88, 0x88);

    private static final Color JP_API_RED = new Color(0xE2, 0x4B, 0x4A);


    private static final Color JP_CONNECT_SUCCESS_DOT = PanelAdminApi.JP_API_GREEN;

    private static final Color JP_CONNECT_SUCCESS_TEXT = new Color(0x3B, 0x6D, 0x11);

    // Status labels
    private JLabel statusLabel;
    private JLabel capacityCountLabel;
    private JLabel signupsCountLabel;
    private JLabel widgetOriginsCountLabel;
    private JLabel apiStatusLabel;
    private JLabel capacityKpiSubLabel;
    private JLabel signupsKpiSubLabel;
    private JLabel widgetOriginsKpiSubLabel;
    private JLabel apiStatusKpiSubLabel;
    private JLabel nextDayPanelMetaLabel;
    private JLabel capacityPanelMetaLabel;
    private ApexChartView nextDayChartPanel;
    private ApexChartView capacityChartPanel;
    /** Zuletzt angewendeter Dashboard-Snapshot. */
    private volatile DashboardLoadSnapshot lastAppliedDashboardSnapshot;
    private volatile long lastDashboardLoadedAtMs;

    /**
     * Pushes one loaded snapshot into the status labels, KPI labels and both donut charts. Each
     * widget is null-checked, so this works before every widget exists.
     */
    private void applyDashboardLoadSnapshot(DashboardLoadSnapshot snapshot) {
        if (snapshot == null || snapshot.noApiKey) {
            applyDashboardEmptyState();
            // The snapshot is stored after the empty state is applied, so a null snapshot is
            // stored as null.
            lastAppliedDashboardSnapshot = snapshot;
            return;
        }
        try {
        lastAppliedDashboardSnapshot = snapshot;
        if (snapshot.apiStatus) {
            // The timestamp moves only when the API answered, so an offline snapshot keeps the
            // time of the last successful load.
            lastDashboardLoadedAtMs = System.currentTimeMillis();
        }
        boolean apiStatus = snapshot.apiStatus;
        List<java.util.Map<String, Object>> capacities = snapshot.capacities;
        List<java.util.Map<String, Object>> origins = snapshot.origins;
        int localSignupCount = snapshot.localSignupCount;

        // Also records the verified flag in AdminApiConfig and refreshes the interaction buttons,
        // before any KPI is written.
        applyAdminApiConnectionStatus(apiStatus);

        // 1. Offene Tage ab heute zählen (nur Status OPEN).
        if (capacityCountLabel != null) {
            int freeDaysCount = 0;
            if (capacities != null) {
                java.time.LocalDate today = java.time.LocalDate.now();
                for (java.util.Map<String, Object> capacity : capacities) {
                    String dayDateStr = (String) capacity.get("dayDate");
                    String status = (String) capacity.get("status");
                    if (dayDateStr != null && "OPEN".equals(status)) {
                        try {
                            // Dates must be a four-digit year, two-digit month and two-digit day
                            // joined by hyphens. Other values are skipped silently and not
                            // counted.
                            java.time.LocalDate capDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today)) {
                                freeDaysCount++;
                            }
                        } catch (Exception ignored) {}
                    }
                }
            }
            capacityCountLabel.setText(String.valueOf(freeDaysCount));
            if (capacityKpiSubLabel != null) {
                // 0 gives "Keine offenen Tage", 1 gives "1 offener Tag" and 3 gives "3 offene
                // Tage".
                capacityKpiSubLabel.setText(freeDaysCount == 0
                        ? "Keine offenen Tage"
                        : (freeDaysCount == 1 ? "1 offener Tag" : freeDaysCount + " offene Tage"));
            }
        }

        if (signupsCountLabel != null) {
            signupsCountLabel.setText(String.valueOf(localSignupCount));
        }
        if (signupsKpiSubLabel != null) {
            signupsKpiSubLabel.setText("Total synchronisiert");
        }

        // 3. Add Widget Origins
        if (widgetOriginsCountLabel != null) {
            // Null origins count as zero.
            int originCount = origins != null ? origins.size() : 0;
            widgetOriginsCountLabel.setText(String.valueOf(originCount));
            if (widgetOriginsKpiSubLabel != null) {
                // Only a count of exactly one gets the singular text. Zero uses the plural too.
                widgetOriginsKpiSubLabel.setText(originCount == 1 ? "1 aktive Domain" : "Aktive Domains");
            }
        }

        // 4. Add API Status
        if (apiStatusLabel != null) {
            if (apiStatus) {
                apiStatusLabel.setText("Online");
                apiStatusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
                apiStatusLabel.setIcon(createStatusDotIcon(JP_CONNECT_SUCCESS_DOT));
            } else {
                apiStatusLabel.setText("Offline");
                apiStatusLabel.setForeground(JP_API_RED);
                apiStatusLabel.setIcon(createStatusDotIcon(JP_API_RED));
            }
        }
        if (apiStatusKpiSubLabel != null) {
            apiStatusKpiSubLabel.setText(formatApiEndpointHint());
        }

        // 5. Process capacities data for donut charts
        if (capacities == null) {
            if (nextDayPanelMetaLabel != null) {
                nextDayPanelMetaLabel.setText("Nächster geplanter Tag");
            }
            if (capacityPanelMetaLabel != null) {
                capacityPanelMetaLabel.setText("14-Tage-Vorschau");
            }
            if (nextDayChartPanel != null) {
                nextDayChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            if (capacityChartPanel != null) {
                capacityChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            // true addresses the next-day panel and false the 14-day panel. A null list means
            // loading failed, so both show an error rather than no data; an empty list shows no
            // data instead.
            showDashboardChartBody(true, "error");
            showDashboardChartBody(false, "error");
        } else if (nextDayChartPanel != null) {
                // Find the next day of production from today on
                java.time.LocalDate today = java.time.LocalDate.now();
                // The next day is the earliest day from today on that is not deleted, whatever its
                // status, while the KPI above counts only OPEN days.
                java.util.Map<String, Object> nextCapacity = null;
                java.time.LocalDate nextDate = null;

                for (java.util.Map<String, Object> capacity : capacities) {
                    if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                        continue;
                    }
                    String dayDateStr = (String) capacity.get("dayDate");
                    if (dayDateStr != null) {
                        try {
                            java.time.LocalDate capDate = java.time.LocalDate.parse(dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today)) {
                                // The strict comparison keeps the first entry in list order when
                                // two entries share the same date.
                                if (nextDate == null || capDate.isBefore(nextDate)) {
                                    nextDate = capDate;
                                    nextCapacity = capacity;
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // Für den nächsten Tag: Frei, Reserviert, Registriert anzeigen
                if (nextCapacity != null && nextDate != null) {
                    // Extrahiere die Werte aus dem Map
                    Object maxKg = nextCapacity.get("maxKg");
                    Object reservedLocalKg = nextCapacity.get("reservedLocalKg");
                    Object registeredKg = nextCapacity.get("registeredKg");
                    Object freeKg = nextCapacity.get("freeKg");

                    // A missing or non-numeric value counts as 0 kg.
                    double max = (maxKg instanceof Number) ? ((Number) maxKg).doubleValue() : 0.0;
                    double reserved = (reservedLocalKg instanceof Number) ? ((Number) reservedLocalKg).doubleValue() : 0.0;
                    double registered = (registeredKg instanceof Number) ? ((Number) registeredKg).doubleValue() : 0.0;
                    // Uses freeKg when it is a number; otherwise derives it, e.g. max 100,
                    // reserved 30, registered 20 gives free 50.
                    double freeAmount = (freeKg instanceof Number) ? ((Number) freeKg).doubleValue() : (max - reserved - registered);

                    // update next day meta label with date
                    String dateStr = nextDate.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
                    if (nextDayPanelMetaLabel != null) {
                        nextDayPanelMetaLabel.setText(dateStr);
                    }

                    showDashboardChartBody(true, "chart");
                    // The German locale prints one decimal with a comma, e.g. 12.34 becomes "Frei
                    // (12,3 kg)".
                    List<String> labels = List.of(
                            String.format(Locale.GERMANY, "Frei (%.1f kg)", freeAmount),
                            String.format(Locale.GERMANY, "Reserviert (%.1f kg)", reserved),
                            String.format(Locale.GERMANY, "Registriert (%.1f kg)", registered));
                    // Values, labels and colours share one order: free green, reserved orange,
                    // registered blue.
                    List<Double> values = List.of(freeAmount, reserved, registered);
                    ApexChartSpec spec = ApexChartSpec.donut(
                            labels,
                            values,
                            List.of("#4CAF50", "#FF9800", "#2196F3"));
                    // Rendering is queued on the event dispatch thread, so it runs after this
                    // method returns when called there.
                    SwingUtilities.invokeLater(() -> nextDayChartPanel.render(spec));
                } else {
                    // No future production scheduled
                    if (nextDayPanelMetaLabel != null) {
                        nextDayPanelMetaLabel.setText("Nächster geplanter Tag");
                    }
                    // showNoData marks a successful load with nothing planned, unlike the
                    // showUnavailable error state.
                    nextDayChartPanel.showNoData("Kein Produktionstag geplant");
                    showDashboardChartBody(true, "empty");
                }
        }

        // 6. Sum capacities of the next 14 days for the overall donut chart
        if (capacities != null && capacityChartPanel != null) {
                double totalFree = 0.0;
                double totalReserved = 0.0;
                double totalRegistered = 0.0;
                int daysInWindow = 0;

                java.time.LocalDate today = java.time.LocalDate.now();
                // The window includes both ends, so today plus 13 days covers 14 calendar days.
                java.time.LocalDate maxDate = today.plusDays(13);
                for (java.util.Map<String, Object> capacity : capacities) {
                    if (isOnlineCapacityStatusDeleted((String) capacity.get("status"))) {
                        continue;
                    }
                    String dayDateStr = (String) capacity.get("dayDate");
                    if (dayDateStr != null) {
                        try {
                            java.time.LocalDate capDate = java.time.LocalDate.parse(
                                dayDateStr, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                            if (!capDate.isBefore(today) && !capDate.isAfter(maxDate)) {
                                // This counts entries, not distinct dates, so two entries for one
                                // date are both counted and both summed.
                                daysInWindow++;
                                Object maxKg = capacity.get("maxKg");
                                Object reservedLocalKg = capacity.get("reservedLocalKg");
                                Object registeredKg = capacity.get("registeredKg");
                                Object freeKg = capacity.get("freeKg");

                                double max = (maxKg instanceof Number) ? ((Number) maxKg).doubleValue() : 0.0;
                                double reserved = (reservedLocalKg instanceof Number) ? ((Number) reservedLocalKg).doubleValue() : 0.0;
                                double registered = (registeredKg instanceof Number) ? ((Number) registeredKg).doubleValue() : 0.0;
                                double freeAmount = (freeKg instanceof Number)
                                    ? ((Number) freeKg).doubleValue()
                                    : (max - reserved - registered);

                                totalFree += freeAmount;
                                totalReserved += reserved;
                                totalRegistered += registered;
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // update meta label
                if (capacityPanelMetaLabel != null) {
                    capacityPanelMetaLabel.setText("14-Tage-Vorschau");
                }

                // Any entry in the window draws the chart, even when all three sums are zero; only
                // an empty window shows no data.
                if (daysInWindow > 0) {
                    showDashboardChartBody(false, "chart");
                    List<String> labels = List.of(
                            String.format(Locale.GERMANY, "Frei (%.1f kg)", totalFree),
                            String.format(Locale.GERMANY, "Reserviert (%.1f kg)", totalReserved),
                            String.format(Locale.GERMANY, "Registriert (%.1f kg)", totalRegistered));
                    List<Double> values = List.of(totalFree, totalReserved, totalRegistered);
                    ApexChartSpec spec = ApexChartSpec.donut(
                            labels,
                            values,
                            List.of("#4CAF50", "#FF9800", "#2196F3"));
                    SwingUtilities.invokeLater(() -> capacityChartPanel.render(spec));
                } else {
                    capacityChartPanel.showNoData("Keine Produktionstage geplant");
                    showDashboardChartBody(false, "empty");
                }
        }
        } catch (Exception e) {
            // A cast or other runtime failure lands here. Labels already set keep their new
            // values, and both charts switch to the error state.
            logger.logError("Fehler beim Anwenden der Dashboard-Daten", e);
            if (nextDayChartPanel != null) {
                nextDayChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            if (capacityChartPanel != null) {
                capacityChartPanel.showUnavailable("Diagramm konnte nicht geladen werden");
            }
            showDashboardChartBody(true, "error");
            showDashboardChartBody(false, "error");
        }
    }

    /** Ergebnis des Dashboard-Ladens. */
    private static final class DashboardLoadSnapshot {
        /**
         * When true, every other field is unset and the dashboard shows its empty state.
         */
        private final boolean noApiKey;
        private final boolean apiStatus;
        private final List<java.util.Map<String, Object>> capacities;
        private final List<java.util.Map<String, Object>> origins;
        private final int localSignupCount;

        private DashboardLoadSnapshot(boolean noApiKey, boolean apiStatus,
                List<java.util.Map<String, Object>> capacities,
                List<java.util.Map<String, Object>> origins,
                int localSignupCount) {
            this.noApiKey = noApiKey;
            this.apiStatus = apiStatus;
            this.capacities = capacities;
            this.origins = origins;
            this.localSignupCount = localSignupCount;
        }

        /**
         * Snapshot for a missing API key: offline, no lists and zero signups.
         */
        static DashboardLoadSnapshot noApiKey() {
            return new DashboardLoadSnapshot(true, false, null, null, 0);
        }

        /**
         * Either list may be null; null capacities put both charts into the error state.
         */
        static DashboardLoadSnapshot loaded(boolean apiStatus,
                List<java.util.Map<String, Object>> capacities,
                List<java.util.Map<String, Object>> origins,
                int localSignupCount) {
            return new DashboardLoadSnapshot(false, apiStatus, capacities, origins, localSignupCount);
        }
    }

    /**
     * Anzahl lokaler Online-Signups (Tabelle_Online_Signup).
     */
    private int countLocalOnlineSignups() {
        // A read failure or an empty result both return 0, so the KPI cannot tell a failure from
        // no signups.
        try (Connection conn = DBManager.getConnection();
                PreparedStatement pstmt = conn.prepareStatement("SELECT COUNT(*) FROM Tabelle_Online_Signup");
                ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (java.sql.SQLException e) {
            logger.logWarning("Dashboard: Lokale Anmeldungszahl nicht lesbar: " + e.getMessage());
        }
        return 0;
    }

    private void applyAdminApiConnectionStatus(boolean success) {
        // The verified flag is written on failure as well as success, so a failed load clears an
        // earlier verification.
        AdminApiConfig.setAdminApiKeyVerified(success);
        if (statusLabel != null) {
            if (success) {
                statusLabel.setText("Verbunden mit " + formatApiEndpointHint());
                statusLabel.setForeground(JP_CONNECT_SUCCESS_TEXT);
                statusLabel.setIcon(createStatusDotIcon(JP_CONNECT_SUCCESS_DOT));
            } else {
                statusLabel.setText("Nicht verbunden");
                statusLabel.setForeground(DesignTokens.TEXT_SECONDARY);
                statusLabel.setIcon(createStatusDotIcon(JP_API_GRAY));
            }
        }
        updateInteractionButtons();
    }

}
