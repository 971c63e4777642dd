package gui.panel;

import core.Config;
import gui.chart.ApexChartView;
import gui.chart.DatenauswertungApexFactory;
import java.awt.Color;
import java.awt.Dimension;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import service.DatenauswertungService;

import util.BasePanel;

public class PanelDatenauswertungChartJS extends BasePanel {

    private DatenauswertungService datenauswertungService;

    private int topKundenBerichtLimit = 15;
    private String topKundenBerichtJahrKey;

    /**
     * The array sizes match the fixed indices used in renderDashboard: four KPIs and six charts.
     */
    private JLabel[] dashboardKpiValues = new JLabel[4];
    private JLabel[] dashboardKpiSubs = new JLabel[4];

    private ApexChartView[] dashboardCharts = new ApexChartView[6];

    private JPanel dashboardHeatmapGrid;

    private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
    private static final Color GREEN_CHART = new Color(99, 153, 34);
    private static final Color BLUE_SOFT = new Color(133, 183, 235);
    private static final Color GREEN_SUB = new Color(59, 109, 17);
    private static final Color AMBER_SUB = new Color(133, 79, 11);
    private static final Color TEXT_MUTED = new Color(100, 116, 139);
    private static final Color HEATMAP_LOW = new Color(230, 241, 251);

    // Top-15 Kunden nach Liter für das Jahr
    private Map<String, Object> ladeTopKundenChartDaten(String jahr) throws SQLException {
        // A change of year resets the limit to 15. The clamp below keeps it between 1 and 15 for
        // every call.
        if (!Objects.equals(jahr, topKundenBerichtJahrKey)) {
            topKundenBerichtLimit = 15;
            topKundenBerichtJahrKey = jahr;
        }
        topKundenBerichtLimit = Math.min(15, Math.max(1, topKundenBerichtLimit));
        DatenauswertungService.TopKundenNachLiterPage page =
                datenauswertungService.ladeTopKundenNachLiterMitFortsetzung(jahr, topKundenBerichtLimit);
        List<Map<String, Object>> rows = page.rows;

        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            labels.add(Objects.toString(row.get("name"), ""));
            values.add(row.get("liter") instanceof Number ? ((Number) row.get("liter")).doubleValue() : 0.0);
        }
        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "barHorizontal");
        data.put("title", "Top-Kunden nach Liter " + jahr);
        data.put("topKundenHasMore", false);
        return data;
    }

    // Durchlaufzeit-Auswertung für das Jahr
    private Map<String, Object> ladeDurchlaufChartDaten(String jahr) throws SQLException {
        // Copying the service result means adding the type and year keys leaves the returned map
        // unchanged.
        Map<String, Object> data = new HashMap<>(datenauswertungService.ladeDurchlaufzeitAuswertungDetail(jahr));
        data.put("type", "durchlaufMockup");
        data.put("jahr", jahr);
        return data;
    }

    // === Dashboard (UI) =============================================

    private void renderDashboard(Map<String, Object> snap) {
        String jahr = Objects.toString(snap.get("jahr"), String.valueOf(LocalDate.now().getYear()));
        boolean alleJahreFilter = DatenauswertungService.istJahrFilterAlle(jahr);
        // Unless the all-years filter applies, jahr must parse as an integer after trimming, or
        // this throws NumberFormatException. When the snapshot has no year, the current year is
        // used.
        int jahrInt = alleJahreFilter ? LocalDate.now().getYear() : Integer.parseInt(jahr.trim());
        // There is no previous-year label under the all-years filter, so the comparison series
        // label is empty.
        String vorjahrStr = alleJahreFilter ? "" : String.valueOf(jahrInt - 1);

        // KPIs
        double lit = snap.get("kpiLiter") instanceof Number ? ((Number) snap.get("kpiLiter")).doubleValue() : 0.0;
        dashboardKpiValues[0].setText(String.format(Locale.GERMANY, "%,.0f L", lit).replace(',', '\''));
        dashboardKpiValues[0].setForeground(ACCENT_PRIMARY);
        Object deltaObj = snap.get("kpiLiterDeltaPct");
        if (alleJahreFilter) {
            dashboardKpiSubs[0].setText("Summe über alle Jahre");
            dashboardKpiSubs[0].setForeground(TEXT_MUTED);
        } else if (deltaObj instanceof Number) {
            double dPct = ((Number) deltaObj).doubleValue();
            // A non-finite delta, such as an infinite percentage, shows a dash instead of a
            // number.
            if (!Double.isFinite(dPct)) {
                dashboardKpiSubs[0].setText("– vs. Vorjahr");
                dashboardKpiSubs[0].setForeground(TEXT_MUTED);
            } else if (Math.abs(dPct) > 999) {
                dashboardKpiSubs[0].setText(dPct > 0 ? "Deutlich mehr als Vorjahr" : "Deutlich weniger als Vorjahr");
                dashboardKpiSubs[0].setForeground(dPct >= 0 ? GREEN_SUB : AMBER_SUB);
            } else {
                dashboardKpiSubs[0].setText(String.format(Locale.GERMANY, "%+.0f %% vs. Vorjahr", dPct));
                dashboardKpiSubs[0].setForeground(dPct >= 0 ? GREEN_SUB : AMBER_SUB);
            }
        } else {
            // A missing or non-numeric delta is reported as a previous year too small to compare.
            dashboardKpiSubs[0].setText("Vorjahr zu gering für %-Vergleich");
            dashboardKpiSubs[0].setForeground(TEXT_MUTED);
        }

        // A missing yield stays NaN rather than 0, so "no data" shows as a dash and cannot be
        // mistaken for 0 %.
        double aus = snap.get("kpiAusbeute") instanceof Number ? ((Number) snap.get("kpiAusbeute")).doubleValue() :
                Double.NaN;
        dashboardKpiValues[1].setText(
                Double.isNaN(aus) ? "–" : String.format(Locale.GERMANY, "%.0f %%", aus));
        dashboardKpiValues[1].setForeground(GREEN_CHART);
        if (Double.isNaN(aus)) {
            dashboardKpiSubs[1].setText("Keine Herkunft mit kg");
            dashboardKpiSubs[1].setForeground(TEXT_MUTED);
        } else if (aus > 100) {
            dashboardKpiSubs[1].setText("Liter/kg – Daten prüfen");
            dashboardKpiSubs[1].setForeground(AMBER_SUB);
        } else {
            dashboardKpiSubs[1].setText("Liter / kg (mit Rohstoff)");
            dashboardKpiSubs[1].setForeground(TEXT_MUTED);
        }

        long gesA = snap.get("kpiAuftraege") instanceof Number ? ((Number) snap.get("kpiAuftraege")).longValue() : 0;
        long offen = snap.get("kpiAuftraegeOffen") instanceof Number ?
                ((Number) snap.get("kpiAuftraegeOffen")).longValue() : 0;
        dashboardKpiValues[2].setText(String.valueOf(gesA));
        dashboardKpiValues[2].setForeground(Config.getAppTextColor());
        dashboardKpiSubs[2].setText(offen + " offen");
        dashboardKpiSubs[2].setForeground(AMBER_SUB);

        double dauer = snap.get("kpiDurchlauf") instanceof Number ?
                ((Number) snap.get("kpiDurchlauf")).doubleValue() : Double.NaN;
        dashboardKpiValues[3].setText(
                Double.isNaN(dauer) ? "–" : String.format(Locale.GERMANY, "%.1f T", dauer));
        dashboardKpiValues[3].setForeground(Config.getAppTextColor());
        dashboardKpiSubs[3].setText("Erfassung bis Freigabe");
        dashboardKpiSubs[3].setForeground(TEXT_MUTED);

        // Chart 0: Monatsvergleich
        @SuppressWarnings("unchecked")
        Map<String, Object> mv = (Map<String, Object>) snap.get("monatsVergleich");
        // A null chart slot is skipped entirely, without even a no-data message.
        if (dashboardCharts[0] != null) {
            boolean rendered = false;
            if (mv != null) {
                @SuppressWarnings("unchecked")
                List<String> ml = (List<String>) mv.get("labels");
                @SuppressWarnings("unchecked")
                List<Double> va = (List<Double>) mv.get("valuesAktuell");
                @SuppressWarnings("unchecked")
                List<Double> vv = (List<Double>) mv.get("valuesVorjahr");
                // All three lists must be present and the same length. Otherwise the chart shows
                // the no-data text.
                if (ml != null && va != null && vv != null && ml.size() == va.size() && ml.size() == vv.size()) {
                    // nurEineSerie must be a Boolean or absent; any other type fails this cast.
                    Boolean nurEineSerie = (Boolean) mv.get("nurEineSerie");
                    String serieAktLabel = Objects.toString(mv.get("serieAktuellLabel"),
                            alleJahreFilter ? "Alle Jahre" : jahr);
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("labels", ml);
                    cd.put("valuesAktuell", va);
                    cd.put("valuesVorjahr", vv);
                    cd.put("nurEineSerie", nurEineSerie);
                    cd.put("serieAktuellLabel", serieAktLabel);
                    cd.put("serieVorjahrLabel", vorjahrStr);
                    dashboardCharts[0].render(DatenauswertungApexFactory.fromChartData(cd).compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                // An "error" key in the snapshot switches the placeholder from "no data" to "could
                // not be loaded".
                dashboardCharts[0]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 1: Auftragsstatus (Ring)
        @SuppressWarnings("unchecked")
        Map<String, Long> st = (Map<String, Long>) snap.get("auftragStatus");
        if (dashboardCharts[1] != null) {
            boolean rendered = false;
            if (st != null) {
                List<String> ringLabels = new ArrayList<>();
                List<Double> ringValues = new ArrayList<>();
                ringLabels.add("Offen");
                ringValues.add((double) st.getOrDefault("offen", 0L));
                ringLabels.add("Begonnen");
                ringValues.add((double) st.getOrDefault("begonnen", 0L));
                ringLabels.add("Beendet");
                ringValues.add((double) st.getOrDefault("beendet", 0L));
                ringLabels.add("Abgeschlossen");
                ringValues.add((double) st.getOrDefault("abgeschlossen", 0L));
                long sonst = st.getOrDefault("sonstige", 0L);
                // The "Sonstige" slice is added only when positive, so the ring shows no empty
                // extra category.
                if (sonst > 0) {
                    ringLabels.add("Sonstige");
                    ringValues.add((double) sonst);
                }
                // A ring where every status is zero would be empty, so it falls back to the
                // no-data text.
                boolean hasData = ringValues.stream().anyMatch(v -> v != null && v > 0);
                if (hasData) {
                    dashboardCharts[1]
                            .render(DatenauswertungApexFactory.ringFromLabelsValues(ringLabels, ringValues, null)
                                    .compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[1]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 2: Rohstoffe (Ring)
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> artRows = (List<Map<String, Object>>) snap.get("arten");
        if (dashboardCharts[2] != null) {
            boolean rendered = false;
            if (artRows != null) {
                List<String> ringLabels = new ArrayList<>();
                List<Double> ringValues = new ArrayList<>();
                for (Map<String, Object> row : artRows) {
                    String art = Objects.toString(row.get("Rohstoff"), "?");
                    double v = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0.0;
                    // Raw materials with zero, negative or non-numeric litres are left out of the
                    // ring.
                    if (v > 0) {
                        ringLabels.add(art);
                        ringValues.add(v);
                    }
                }
                if (!ringLabels.isEmpty()) {
                    dashboardCharts[2].render(DatenauswertungApexFactory
                            .ringFromLabelsValues(ringLabels, ringValues, 5).compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[2]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 3: Ausbeute pro Monat
        @SuppressWarnings("unchecked")
        List<Double> ausM = (List<Double>) snap.get("ausbeuteMonat");
        if (dashboardCharts[3] != null) {
            // Exactly 12 monthly values are required, because the labels are the fixed months
            // January to December.
            if (ausM != null && ausM.size() == 12) {
                String[] mo = { "Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez" };
                Map<String, Object> cd = new HashMap<>();
                cd.put("type", "line");
                cd.put("labels", Arrays.asList(mo));
                cd.put("values", ausM);
                cd.put("seriesKey", "Ausbeute %");
                dashboardCharts[3].render(
                        DatenauswertungApexFactory.fromChartData(cd).compactDashboard().withLegend(false));
            } else {
                dashboardCharts[3]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 4: Top-Kunden horizontal
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> top = (List<Map<String, Object>>) snap.get("topKunden");
        if (dashboardCharts[4] != null) {
            boolean rendered = false;
            if (top != null) {
                List<String> labels = new ArrayList<>();
                List<Double> values = new ArrayList<>();
                for (Map<String, Object> row : top) {
                    labels.add(Objects.toString(row.get("name"), ""));
                    values.add(row.get("liter") instanceof Number ? ((Number) row.get("liter")).doubleValue() : 0.0);
                }
                if (!labels.isEmpty()) {
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("type", "barHorizontal");
                    cd.put("labels", labels);
                    cd.put("values", values);
                    dashboardCharts[4].render(
                            DatenauswertungApexFactory.fromChartData(cd).compactDashboard().withLegend(false));
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[4]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Chart 5: Verarbeitung pro Monat (gestapelt)
        @SuppressWarnings("unchecked")
        Map<String, Object> vr = (Map<String, Object>) snap.get("verarbeitungMonat");
        if (dashboardCharts[5] != null) {
            boolean rendered = false;
            if (vr != null) {
                @SuppressWarnings("unchecked")
                List<String> lab = (List<String>) vr.get("labels");
                @SuppressWarnings("unchecked")
                List<Double> g = (List<Double>) vr.get("geklaert");
                @SuppressWarnings("unchecked")
                List<Double> n = (List<Double>) vr.get("naturtrueb");
                // Both stacked series must match the label count, or the chart shows no data.
                if (lab != null && g != null && n != null && lab.size() == g.size() && lab.size() == n.size()) {
                    Map<String, Object> cd = new HashMap<>();
                    cd.put("type", "stackedBar");
                    cd.put("labels", lab);
                    cd.put("seriesA", g);
                    cd.put("seriesB", n);
                    cd.put("seriesALabel", "Geklärt");
                    cd.put("seriesBLabel", "Naturtrüb");
                    dashboardCharts[5].render(DatenauswertungApexFactory.fromChartData(cd).compactDashboard());
                    rendered = true;
                }
            }
            if (!rendered) {
                dashboardCharts[5]
                        .showNoData(snap.get("error") != null ? "Diagramm konnte nicht geladen werden" : "Keine Daten");
            }
        }

        // Heatmap: Liter je Kalenderwoche, Farbstufe relativ zur stärksten Woche
        dashboardHeatmapGrid.removeAll();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> wochen = (List<Map<String, Object>>) snap.get("wochen");
        double[] kw = new double[52];
        if (wochen != null) {
            for (Map<String, Object> row : wochen) {
                String wk = Objects.toString(row.get("Woche"), "");
                double v = row.get("Liter") instanceof Number ? ((Number) row.get("Liter")).doubleValue() : 0.0;
                // The week key is expected as "year-week". Keys that split into anything other
                // than two parts are skipped.
                String[] p = wk.split("-");
                if (p.length != 2) {
                    continue;
                }
                // With the all-years filter, the same week number from different years adds up
                // into one cell.
                boolean jahrOk = alleJahreFilter || p[0].equals(jahr);
                if (!jahrOk) {
                    continue;
                }
                try {
                    int wi = Integer.parseInt(p[1]);
                    // Week numbers outside 1..52, such as a week 53, are dropped rather than
                    // folded into a neighbouring cell.
                    if (wi >= 1 && wi <= 52) {
                        kw[wi - 1] += v;
                    }
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // kw always has 52 entries, so orElse is never reached. If every week is zero, maxKw is 0,
        // and the maxKw > 0 check below keeps all cells at the lowest colour.
        double maxKw = Arrays.stream(kw).max().orElse(1.0);
        Color[] hc = { HEATMAP_LOW, BLUE_SOFT, new Color(55, 138, 221), ACCENT_PRIMARY, new Color(12, 68, 124) };
        for (int i = 0; i < 52; i++) {
            JPanel cell = new JPanel();
            cell.setPreferredSize(new Dimension(10, 10));
            int ci = 0;
            if (kw[i] > 0 && maxKw > 0) {
                double r = kw[i] / maxKw;
                // Buckets the week's share of the busiest week into colour steps 1 to 4, leaving
                // step 0 for empty weeks. If the top week has 800 L, a week with 400 L gives r =
                // 0.5 and step 1 + floor(1.995) = 2. The top week itself gives 1 + floor(3.99) =
                // 4.
                ci = 1 + (int) Math.floor(r * 3.99);
                // The clamp keeps the index inside the five-colour array even when r drifts
                // slightly past 1.
                ci = Math.min(4, Math.max(1, ci));
            }
            // Zero or negative weeks always get the lowest colour, even though ci is already 0 for
            // them.
            cell.setBackground(kw[i] <= 0 ? HEATMAP_LOW : hc[ci]);
            cell.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
            cell.setToolTipText(
                    "KW " + (i + 1) + ": " + String.format(Locale.GERMANY, "%.0f L", kw[i]));
            dashboardHeatmapGrid.add(cell);
        }
        // After the child components change, revalidate and repaint are needed for the grid to lay
        // out and show the new cells.
        dashboardHeatmapGrid.revalidate();
        dashboardHeatmapGrid.repaint();
    }

    // === Tagesauflistung: Liter pro Tag
    private Map<String, Object> ladeTagesauflistung(String jahr, Integer monat1bis12OrNull) throws SQLException {
        Map<String, Object> data = new HashMap<>();
        List<String> labels = new ArrayList<>();
        List<Double> values = new ArrayList<>();

        List<Map<String, Object>> daten = datenauswertungService.ladeTagesAuflistung(jahr, monat1bis12OrNull);
        for (Map<String, Object> row : daten) {
            // Tag must be a String or null; other types fail this cast.
            labels.add((String) row.get("Tag"));
            Object litObj = row.get("Liter");
            double lit = litObj instanceof Number ? ((Number) litObj).doubleValue() : 0.0;
            values.add(lit);
        }

        data.put("labels", labels);
        data.put("values", values);
        data.put("type", "bar");
        String jahrTeil = DatenauswertungService.istJahrFilterAlle(jahr) ? "alle Jahre" : jahr;
        // The month is zero-padded, so 3 becomes "03". A null month means the whole year.
        String monatTeil = monat1bis12OrNull == null ? "alle Monate" : String.format("%02d", monat1bis12OrNull);
        data.put("title", "Tagesauflistung (" + monatTeil + " / " + jahrTeil + ")");
        return data;
    }

    // === Jahresliter-Mockup: 3-Jahres-Vergleich nach Monat ===========================

    private Map<String, Object> ladeJahresliterMockupDaten(String jahr) throws SQLException {
        Map<String, Object> raw = datenauswertungService.ladeJahresliterDreiJahreNachMonat(jahr);
        // On error, only type and error are returned, so any partial data from the service is
        // dropped.
        if (raw.containsKey("error")) {
            Map<String, Object> err = new HashMap<>();
            err.put("type", "jahresliter");
            err.put("error", raw.get("error"));
            return err;
        }
        // Unlike the error branch, this writes into the service's map itself, so that map must be
        // mutable.
        raw.put("type", "jahresliter");
        return raw;
    }

    private Map<String, Object> ladeArtenVergleichVorjahr(String jahr) throws SQLException {
        Map<String, Object> data = datenauswertungService.ladeArtenVergleichVorjahr(jahr);
        // Writes into the map returned by the service, so it must be mutable.
        data.put("type", "bar");
        if (DatenauswertungService.istJahrFilterAlle(jahr)) {
            data.put("title", "Artenvergleich – Summe über alle Jahre");
        } else {
            // Here jahr is parsed without trimming. Any non-numeric value other than the all-years
            // filter throws.
            int vorjahr = Integer.parseInt(jahr) - 1;
            data.put("title", "Artenvergleich " + jahr + " vs. " + vorjahr);
        }
        return data;
    }

}
