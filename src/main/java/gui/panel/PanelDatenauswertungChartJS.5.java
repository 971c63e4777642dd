package gui.panel;

import core.Config;
import core.ProductConfigurationManager;
import gui.chart.ApexChartView;
import java.awt.CardLayout;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import service.DatenauswertungService;

import util.BasePanel;
import util.ErrorHandler;
import util.LogManager;

public class PanelDatenauswertungChartJS extends BasePanel {
    private static final LogManager logger = LogManager.getInstance();

    // UI
    private JComboBox<String> jahrDropdown;
    private JComboBox<String> diagrammTypDropdown;

    // Service
    private DatenauswertungService datenauswertungService;

    // Chart
    private ApexChartView chartPanel;
    private CardLayout centerCardLayout;
    private JPanel centerPanel;
    private JPanel dashboardPanel;
    private JPanel jahresliterPanel;
    private JPanel durchlaufPanel;
    private Map<String, Object> lastRapportData;
    private String lastRapportTyp;

    /**
     * Holds the name of the CardLayout card last shown. It must use the same names as the show()
     * calls.
     */
    private String activeCenterCardName = "DASHBOARD";

    /**
     * Year, month and report type are read on the event thread before the worker starts, and the
     * worker only uses these captured values. Without a month filter the current month is
     * formatted into monat (for example "04"), while monatFilter stays null.
     */
    private void ladeDiagramm() {
        String jahr = (String) jahrDropdown.getSelectedItem();
        Integer moSel = monatFilterMonat1bis12();
        String monat = String.format("%02d", moSel != null ? moSel : LocalDate.now().getMonthValue());
        String typ = resolveReportTyp((String) diagrammTypDropdown.getSelectedItem());
        // The dropdown and the navigation button are set to the resolved type, so the selection
        // matches the report that is actually loaded.
        if (!typ.equals(diagrammTypDropdown.getSelectedItem())) {
            diagrammTypDropdown.setSelectedItem(typ);
            selectNavButton(findNavButtonForReportType(typ));
        }

        // Quick feedback directly after selecting/clicking report.
        setFooterLadehinweis(typ);

        Integer monatFilter = moSel;
        SwingWorker<Map<String, Object>, Void> worker = new SwingWorker<>() {
            @Override
            protected Map<String, Object> doInBackground() {
                return ladeChartDaten(jahr, monat, typ, monatFilter);
            }

            @Override
            protected void done() {
                // done() runs on the event thread. The branches test "type" in a fixed order and
                // each one returns. Only results that pass none of the earlier type checks reach
                // the generic chart path below.
                try {
                    Map<String, Object> chartData = get();
                    if ("db_unavailable".equals(chartData.get("type"))) {
                        zeigeDatenbankNichtErreichbar();
                        return;
                    }
                    if ("load_error".equals(chartData.get("type"))) {
                        String msg = Objects.toString(chartData.get("error"), "Unbekannter Fehler");
                        // A load error caused by being offline is shown as "database unreachable"
                        // instead of an error dialog, the same rule as in the catch block below.
                        if (Config.isDatabaseUnavailableDueToOffline()
                                || !ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                            zeigeDatenbankNichtErreichbar();
                            return;
                        }
                        zeigeKeineDatenNachricht(typ, "Fehler beim Laden der Daten.");
                        showError("Die Auswertung konnte nicht geladen werden:\n\n" + msg);
                        return;
                    }
                    if ("dashboard".equals(chartData.get("type"))) {
                        // Every non-rapport branch clears lastRapportData and lastRapportTyp
                        // together. Only a successful rapport sets them, so the pair always
                        // belongs to the report that is currently shown.
                        lastRapportData = null;
                        lastRapportTyp = null;
                        chartPanel.clear();
                        renderDashboard(chartData);
                        clearErklaerungFooter();
                        activeCenterCardName = "DASHBOARD";
                        centerCardLayout.show(centerPanel, "DASHBOARD");
                        dashboardPanel.revalidate();
                        dashboardPanel.repaint();
                        return;
                    }
                    if ("jahresliter".equals(chartData.get("type"))) {
                        lastRapportData = null;
                        lastRapportTyp = null;
                        chartPanel.clear();
                        if (chartData.get("error") != null) {
                            zeigeKeineDatenNachricht(typ, String.valueOf(chartData.get("error")));
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        List<Double> vb = (List<Double>) chartData.get("valuesBasis");
                        @SuppressWarnings("unchecked")
                        List<Double> v1 = (List<Double>) chartData.get("valuesVor1");
                        @SuppressWarnings("unchecked")
                        List<Double> v2 = (List<Double>) chartData.get("valuesVor2");
                        double sumAlle = 0;
                        if (vb != null) {
                            sumAlle += vb.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        if (v1 != null) {
                            sumAlle += v1.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        if (v2 != null) {
                            sumAlle += v2.stream().mapToDouble(Double::doubleValue).sum();
                        }
                        // A threshold is used instead of == 0 so that tiny floating-point sums
                        // count as empty. Missing lists add nothing.
                        if (sumAlle < 0.001) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für die gewählten Jahre gefunden.");
                            return;
                        }
                        zeigeJahresliterMockup(chartData);
                        clearErklaerungFooter();
                        activeCenterCardName = "JAHRES_LITER";
                        centerCardLayout.show(centerPanel, "JAHRES_LITER");
                        jahresliterPanel.revalidate();
                        jahresliterPanel.repaint();
                        return;
                    }
                    if ("durchlaufMockup".equals(chartData.get("type"))) {
                        lastRapportData = null;
                        lastRapportTyp = null;
                        chartPanel.clear();
                        // A missing or non-numeric "n" counts as 0 and shows the no-data message.
                        int nD = chartData.get("n") instanceof Number ? ((Number) chartData.get("n")).intValue() : 0;
                        if (nD <= 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Aufträge mit Produktion für diese Auswertung.");
                            return;
                        }
                        zeigeDurchlaufMockup(chartData);
                        activeCenterCardName = "DURCHLAUF";
                        centerCardLayout.show(centerPanel, "DURCHLAUF");
                        durchlaufPanel.revalidate();
                        durchlaufPanel.repaint();
                        return;
                    }
                    // The rapport branch returns before the reset below, so a shown rapport keeps
                    // its cached data.
                    if ("rapport".equals(chartData.get("type"))) {
                        if (chartData.get("error") != null) {
                            zeigeKeineDatenNachricht(typ, String.valueOf(chartData.get("error")));
                            return;
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rapport = (Map<String, Object>) chartData.get("rapport");
                        if (rapport != null) {
                            lastRapportData = rapport;
                            lastRapportTyp = typ;
                            zeigeRapport(rapport, typ);
                        } else {
                            lastRapportData = null;
                            lastRapportTyp = null;
                            zeigeKeineDatenNachricht(typ, "Keine Rapport-Daten gefunden.");
                        }
                        return;
                    }

                    // Andere Auswertungen: Chart anzeigen
                    lastRapportData = null;
                    lastRapportTyp = null;

                    if ("ring".equals(chartData.get("type"))) {
                        @SuppressWarnings("unchecked")
                        List<String> ringLabels = (List<String>) chartData.get("ringLabels");
                        @SuppressWarnings("unchecked")
                        List<Double> ringValues = (List<Double>) chartData.get("ringValues");
                        // Labels and values are used by index, so lists of different length are
                        // treated as no data, just like empty ones.
                        if (ringLabels == null || ringValues == null || ringLabels.isEmpty()
                                || ringLabels.size() != ringValues.size()) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                            return;
                        }
                        double pieSum = 0;
                        for (Double v : ringValues) {
                            // Null slices count as 0. An all-zero ring, such as a status chart
                            // with no orders, shows the message instead of an empty ring.
                            pieSum += v != null ? v : 0;
                        }
                        if (pieSum <= 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                            return;
                        }
                        zeigeChart(chartData, typ);
                        return;
                    }

                    // The calendar report skips the label check below and clears the chart first.
                    if ("Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ)) {
                        chartPanel.clear();
                        zeigeChart(chartData, typ);
                        return;
                    }

                    // Prüfen, ob Daten vorhanden sind
                    @SuppressWarnings("unchecked")
                    List<String> labels = (List<String>) chartData.get("labels");
                    if (labels == null || labels.isEmpty()) {
                        zeigeKeineDatenNachricht(typ, "Keine Daten für «" + berichtAnzeigeTitel(typ) + "».");
                        return;
                    }

                    // Zusätzliche Prüfung für Vergleiche mit dem Vorjahr
                    if (chartData.containsKey("valuesAktuell") && chartData.containsKey("valuesVorjahr")) {
                        @SuppressWarnings("unchecked")
                        List<Double> valuesAktuell = (List<Double>) chartData.get("valuesAktuell");
                        @SuppressWarnings("unchecked")
                        List<Double> valuesVorjahr = (List<Double>) chartData.get("valuesVorjahr");

                        double aktuellSum = valuesAktuell.stream().mapToDouble(Double::doubleValue).sum();
                        double vorjahrSum = valuesVorjahr.stream().mapToDouble(Double::doubleValue).sum();

                        logger.logDebug("[ChartJS] Aktuell Sum: " + aktuellSum + ", Vorjahr Sum: " + vorjahrSum);

                        // The chart is shown if either year has data. Only two zero totals count
                        // as empty.
                        if (aktuellSum == 0 && vorjahrSum == 0) {
                            zeigeKeineDatenNachricht(typ, "Keine Daten für beide Jahre gefunden.");
                            return;
                        }
                    }

                    zeigeChart(chartData, typ);
                } catch (ExecutionException e) {
                    // The worker's own exception is the cause. The wrapper is logged only when no
                    // cause exists.
                    Throwable cause = e.getCause();
                    logger.logError("Fehler beim Laden der Chart-Daten", cause != null ? cause : e);
                    // Kein Fehlerdialog, wenn die Datenbank offline oder nicht erreichbar ist.
                    if (Config.isDatabaseUnavailableDueToOffline()
                            || !ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                        zeigeDatenbankNichtErreichbar();
                    } else {
                        zeigeKeineDatenNachricht(typ, "Fehler beim Laden der Daten.");
                        showError("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(cause != null ? cause : e));
                        setFooterFehlerKurz("Fehler beim Laden der Daten.");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that get() cleared when it threw.
                    Thread.currentThread().interrupt();
                    logger.logWarning("Chart-Daten-Laden unterbrochen: " + e.getMessage());
                    zeigeKeineDatenNachricht(typ, "Laden unterbrochen.");
                    setFooterKurzstatusGrau("Laden unterbrochen.");
                }
            }
        };
        worker.execute();
    }

    /**
     * Runs on the worker thread, so it must not touch Swing components. The connection check comes
     * first so an offline database yields "db_unavailable" without a query. Every result carries a
     * "type" key that done() dispatches on.
     */
    private Map<String, Object> ladeChartDaten(String jahr, String monat, String typ, Integer monatFilter1bis12OderNull) {
        Map<String, Object> data = new HashMap<>();
        try {
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                Map<String, Object> unavailable = new HashMap<>();
                unavailable.put("type", "db_unavailable");
                return unavailable;
            }

            // The cases are the visible report titles and must match the dropdown entries
            // character for character; any other text reaches the default branch and is shown as a
            // load error.
            switch (typ) {
                case "Übersicht Dashboard":
                    return assembleDashboardSnapshot(jahr, monatFilter1bis12OderNull);
                case "Übersicht der produzierten Menge pro Produktionstag (Kalender)":
                    return ladeTagesauflistung(jahr, monatFilter1bis12OderNull);
                case "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr":
                    return ladeArtenVergleichVorjahr(jahr);

                case "Monatsvergleich – Liter pro Monat über drei Jahre":
                    return ladeJahresliterMockupDaten(jahr);
                case "Arten-Verteilung (Literanteile)":
                    return ladeArtenPieDaten(jahr);
                case "Verarbeitung Geklärt / Naturtrüb (Monat)":
                    return ladeVerarbeitungStackDaten(jahr);
                case "Gebinde-Ranking nach Liter":
                    return ladeGebindeRankDaten(jahr);
                case "Auftrags-Status Übersicht":
                    return ladeAuftragStatusChartDaten(jahr);
                case "Top-Kunden nach Liter":
                    return ladeTopKundenChartDaten(jahr);
                case "Durchlaufzeiten (Übersicht)":
                    return ladeDurchlaufChartDaten(jahr);

                case "Mengenrapport Obstverarbeitung":
                    // The quantity report needs a single year. With the "Alle" filter it returns
                    // an error inside a "rapport" result, so done() shows it as a no-data message
                    // rather than an error dialog.
                    if (DatenauswertungService.istJahrFilterAlle(jahr)) {
                        data.put("type", "rapport");
                        data.put("rapport", null);
                        data.put("error", "Für den Mengenrapport bitte ein konkretes Jahr wählen (nicht „Alle“).");
                        return data;
                    }
                    data.put("rapport", datenauswertungService.ladeMengenrapportObstverarbeitungDaten(jahr));
                    data.put("type", "rapport");
                    break;
                default:
                    logger.logWarning("[ChartJS] Unbekannter Auswertungstyp: " + typ);
                    data.put("type", "load_error");
                    data.put("error", "Unbekannter Auswertungstyp.");
                    break;
            }
        } catch (SQLException e) {
            logger.logError("[ChartJS] Fehler beim Laden der Daten", e);
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()
                    || Config.isDatabaseUnavailableDueToOffline()) {
                Map<String, Object> unavailable = new HashMap<>();
                unavailable.put("type", "db_unavailable");
                return unavailable;
            }
            Map<String, Object> err = new HashMap<>();
            err.put("type", "load_error");
            err.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
            return err;
        }
        return data;
    }

    /**
     * Any exception is caught and stored under "error", but "type" stays "dashboard". done()
     * therefore still renders it, with only the keys put before the failure.
     */
    private Map<String, Object> assembleDashboardSnapshot(String jahr, Integer monatOpt) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", "dashboard");
        m.put("jahr", jahr);
        try {
            boolean alleJahre = DatenauswertungService.istJahrFilterAlle(jahr);
            double litSel = datenauswertungService.ladeGesamtLiterJahrOptionalMonat(jahr, monatOpt);
            m.put("kpiLiter", litSel);
            if (alleJahre) {
                m.put("kpiLiterDeltaPct", null);
            } else {
                // Only reached for a concrete year. A non-numeric year throws
                // NumberFormatException, which the catch below turns into an "error" entry.
                int jahrInt = Integer.parseInt(jahr.trim());
                String vorjahr = String.valueOf(jahrInt - 1);
                double litVj = datenauswertungService.ladeGesamtLiterJahrOptionalMonat(vorjahr, monatOpt);
                // A percentage is computed only when the previous year reaches the minimum derived
                // from the selected total; otherwise it is null. Example: 1200 l this year and
                // 1000 l the year before give (1200/1000 − 1) × 100 = 20.0.
                double minV = jahresliterMinVorjahrLiterFuerProzentVergleich(litSel);
                if (litVj >= minV) {
                    m.put("kpiLiterDeltaPct", (litSel / litVj - 1.0) * 100.0);
                } else {
                    m.put("kpiLiterDeltaPct", null);
                }
            }
            double ausbeute = datenauswertungService.ladeAusbeuteProzentJahrOptionalMonat(jahr, monatOpt);
            m.put("kpiAusbeute", ausbeute);
            Map<String, Long> st = datenauswertungService.ladeAuftragStatusVerteilung(jahr);
            long gesamtA = st.values().stream().mapToLong(Long::longValue).sum();
            m.put("kpiAuftraege", gesamtA);
            m.put("kpiAuftraegeOffen", st.getOrDefault("offen", 0L));
            double dauer = datenauswertungService.ladeDurchschnittDurchlaufzeitTage(jahr);
            m.put("kpiDurchlauf", dauer);
            m.put("monatsVergleich", datenauswertungService.ladeMonatsvergleichVorjahr(jahr));
            m.put("auftragStatus", st);
            m.put("arten", datenauswertungService.ladeArtVergleichDaten(jahr));
            m.put("topKunden", datenauswertungService.ladeTopKundenNachLiter(jahr, 5));
            m.put("verarbeitungMonat", datenauswertungService.ladeVerarbeitungGeklaertNaturtruebMonatsliter(jahr));
            m.put("ausbeuteMonat", datenauswertungService.ladeAusbeuteProzentProMonat(jahr));
            m.put("wochen", datenauswertungService.ladeWochenDaten(jahr));
        } catch (Exception ex) {
            logger.logError("[ChartJS] Dashboard-Daten", ex);
            m.put("error", ex.getMessage());
        }
        return m;
    }

    /** Kuchen/Ring: Literanteile pro Art (gleiche Basis wie Arten-Vergleich). */
    private Map<String, Object> ladeArtenPieDaten(String jahr) throws SQLException {
        Map<String, Object> data = new HashMap<>();
        List<Map<String, Object>> rows = datenauswertungService.ladeArtVergleichDaten(jahr);
        List<String> ringLabels = new ArrayList<>();
        List<Double> ringValues = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            String art = Objects.toString(row.get("Rohstoff"), "?");
            double lit = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0;
            if (lit > 0) {
                ringLabels.add(art);
                ringValues.add(lit);
            }
        }
        data.put("type", "ring");
        data.put("ringLabels", ringLabels);
        data.put("ringValues", ringValues);
        data.put("title", "Arten-Verteilung " + jahr);
        return data;
    }

    /**
     * The service's "geklaert"/"naturtrueb" lists are passed through unchanged as seriesA/seriesB.
     * If "labels" is missing, done() shows the no-data message.
     */
    private Map<String, Object> ladeVerarbeitungStackDaten(String jahr) throws SQLException {
        Map<String, Object> raw = datenauswertungService.ladeVerarbeitungGeklaertNaturtruebMonatsliter(jahr);
        Map<String, Object> data = new HashMap<>();
        data.put("type", "stackedBar");
        data.put("title", "Verarbeitung Geklärt / Naturtrüb " + jahr);
        data.put("labels", raw.get("labels"));
        data.put("seriesA", raw.get("geklaert"));
        data.put("seriesB", raw.get("naturtrueb"));
        data.put("seriesALabel", "Geklärt");
        data.put("seriesBLabel", "Naturtrüb");
        return data;
    }

    private Map<String, Object> ladeGebindeRankDaten(String jahr) throws SQLException {
        // Limited to 8 containers. A non-numeric "liter" becomes 0.0 and a missing name becomes
        // "", so every row adds exactly one label and one value.
        List<Map<String, Object>> rows = datenauswertungService.ladeGebindeLiterRanking(jahr, 8);
        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            labels.add(Objects.toString(row.get("name"), ""));
            values.add(row.get("liter") instanceof Number
                    ? ((Number) row.get("liter")).doubleValue() : 0.0);
        }
        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "barHorizontal");
        data.put("title", "Gebinde nach Liter " + jahr);
        return data;
    }

    private Map<String, Object> ladeAuftragStatusChartDaten(String jahr) throws SQLException {
        Map<String, Long> st = datenauswertungService.ladeAuftragStatusVerteilung(jahr);
        List<String> ringLabels = new ArrayList<>();
        List<Double> ringValues = new ArrayList<>();
        // The four main statuses are always added, even at 0, so the ring keeps a fixed order and
        // passes the size check. "Sonstige" appears only when its count is positive.
        ringLabels.add("Offen");
        ringValues.add((double) st.getOrDefault("offen", 0L));
        ringLabels.add("Begonnen");
        ringValues.add((double) st.getOrDefault("begonnen", 0L));
        ringLabels.add("Beendet");
        ringValues.add((double) st.getOrDefault("beendet", 0L));
        ringLabels.add("Abgeschlossen");
        ringValues.add((double) st.getOrDefault("abgeschlossen", 0L));
        long sonst = st.getOrDefault("sonstige", 0L);
        if (sonst > 0) {
            ringLabels.add("Sonstige");
            ringValues.add((double) sonst);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("type", "ring");
        data.put("ringLabels", ringLabels);
        data.put("ringValues", ringValues);
        data.put("title", "Auftrags-Status " + jahr);
        return data;
    }

}
