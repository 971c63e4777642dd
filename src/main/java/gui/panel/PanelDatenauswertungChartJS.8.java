package gui.panel;

import core.Config;
import gui.chart.ApexChartView;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import util.BasePanel;
import util.DatenauswertungPDFGenerator;
import util.DatenauswertungPDFGenerator.ChartPdfTable;
import util.PDFGenerator;
import util.UIUtils;

/**
 * Datenauswertung Panel mit grafischen Charts
 * Zeigt Produktionsdaten mit grafischen Charts an
*/

public class PanelDatenauswertungChartJS extends BasePanel {
    private JComboBox<String> diagrammTypDropdown;
    private ApexChartView chartPanel;
    private ApexChartView jahresliterChartPanel;
    private ApexChartView durchlaufScatterChartPanel;

    private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
    private static final Color ACCENT_LIGHT = new Color(181, 212, 244);
    private static final Color ACCENT_MID = new Color(55, 138, 221);
    private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
    private static final Color TEXT_MUTED = new Color(100, 116, 139);
/** Dunkelste Kalender-Farbstufe (Volumen nahe am Monatsmaximum). */
private static final Color KAL_VOLUMEN_MAX = new Color(12, 68, 124);
    private Map<String, Object> lastRapportData;
    private String lastRapportTyp;
    private Map<String, Object> lastJahresliterPdfSnapshot;
    private Map<String, Object> lastDurchlaufPdfSnapshot;
    private Map<String, Object> lastChartPdfSnapshot;
    /** Name der aktiven Center-Card; der PDF-Export folgt dieser Auswertung. */
    private String activeCenterCardName = "DASHBOARD";

    
    /**
     * Baut eine Kalender-Tageszelle: Tagesnummer und, falls produziert wurde, Volumenbalken und
     * Literangabe mit Tooltip.
     *
     * @param maxLiter Monatsmaximum (relative Balkenbreite und Farbklasse).
     */
    private JPanel buildKalenderTagZelle(LocalDate d, Double liter, double maxLiter, LocalDate heute) {
        // Only positive volumes get a bar and a label. Null, zero or negative leave the cell with
        // the day number and vertical glue only.
        boolean has = liter != null && liter > 0;
        boolean isToday = d.equals(heute);
        Color borderCol = isToday ? ACCENT_PRIMARY : BORDER_SUBTLE;
        int bw = isToday ? 2 : 1;

        KalenderTagZellePanel cell = new KalenderTagZellePanel(borderCol, bw, has);
        // The minimum keeps the day number and bar visible when the grid shrinks. The preferred
        // width also sets the liter label budget further down.
        cell.setMinimumSize(new Dimension(44, 64));
        cell.setPreferredSize(new Dimension(72, 72));

        JLabel dayNum = new JLabel(String.valueOf(d.getDayOfMonth()));
        dayNum.setOpaque(false);
        dayNum.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
        dayNum.setForeground(isToday ? ACCENT_PRIMARY : TEXT_MUTED);
        dayNum.setAlignmentX(Component.LEFT_ALIGNMENT);
        cell.add(dayNum);
        cell.add(Box.createVerticalStrut(3));

        if (has) {
            double L = liter;
            Color bc = kalenderVolumenFarbe(L, maxLiter);
            JPanel barWrap = new JPanel(new BorderLayout());
            barWrap.setOpaque(false);
            barWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
            JPanel bar = new JPanel();
            bar.setOpaque(true);
            bar.setBackground(bc);
            int w;
            double ratio = maxLiter > 0 ? Math.min(1.0, L / maxLiter) : 0;
            // Bar width scales to 100 px at the monthly maximum with a 20 px floor, so small days
            // stay visible; the ratio is capped at 1. Example: 250 L of 1000 L gives 25 px, and 50
            // L gives 5 px, raised to 20.
            w = Math.max(20, (int)Math.round(100 * ratio));
            bar.setPreferredSize(new Dimension(w, 4));
            bar.setMaximumSize(new Dimension(200, 4));
            barWrap.add(bar, BorderLayout.WEST);
            cell.add(barWrap);
            cell.add(Box.createVerticalStrut(2));
            Font litFont = Config.getAppFont().deriveFont(Font.BOLD, 10f);
            Insets cin = cell.getInsets();
            // The label budget is the preferred cell width (72) minus the border insets. It is at
            // least 1, so the width check in formatKalenderZelleLiter stays enabled even when the
            // insets exceed the width.
            int maxLitPx = Math.max(1, cell.getPreferredSize().width - cin.left - cin.right);
            JLabel litL = new JLabel(formatKalenderZelleLiter(L, cell.getFontMetrics(litFont), maxLitPx));
            litL.setOpaque(false);
            litL.setFont(litFont);
            litL.setForeground(Config.getAppTextColor());
            litL.setAlignmentX(Component.LEFT_ALIGNMENT);
            cell.add(litL);
            // German grouping uses '.', which is replaced by an apostrophe for Swiss style, while
            // the decimal comma stays. Example: 12345.6 becomes "12'345,6 L".
            String kalenderZelleTip =
                    Config.formatDateForDisplay(d) + ": " + String.format(Locale.GERMANY, "%,.1f L", L).replace('.', '\'');
            // The same tooltip is set on every child, so it shows wherever the pointer rests
            // inside the cell.
            cell.setToolTipText(kalenderZelleTip);
            dayNum.setToolTipText(kalenderZelleTip);
            barWrap.setToolTipText(kalenderZelleTip);
            bar.setToolTipText(kalenderZelleTip);
            litL.setToolTipText(kalenderZelleTip);
            cell.installKalenderZelleInteraktion();
        } else {
            cell.add(Box.createVerticalGlue());
            // Installed in both branches, so empty days react the same way as days with
            // production.
            cell.installKalenderZelleInteraktion();
        }
        return cell;
    }

    /** Anzahl leerer Felder vor dem Monatsersten im Kalenderraster. */
    private static int montagAlsErsterWochentagLeerfelder(LocalDate firstOfMonth) {
        int v = firstOfMonth.getDayOfWeek().getValue(); /* 1=Mo … 7=So */
        return (v + 5) % 7;
    }

    /**
     * Full German month name followed by the year, used as the calendar title.
     */
    private static String formatKalenderMonatstitel(YearMonth ym) {
        return ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale.GERMANY));
    }

    private static Color kalenderVolumenFarbe(double liter, double maxLiter) {
        // Without a positive maximum there is no share to compute, so the lightest tone is used.
        if (maxLiter <= 0) {
            return ACCENT_LIGHT;
        }
        // Thresholds apply to the share of the monthly maximum: below 20 % lightest, below 50 %
        // mid, below 80 % primary, otherwise darkest. Example: 700 L of 1000 L gives 0.7 and
        // ACCENT_PRIMARY. The share is not capped, so values above the maximum also get the
        // darkest tone.
        double p = liter / maxLiter;
        if (p < 0.2) {
            return ACCENT_LIGHT;
        }
        if (p < 0.5) {
            return ACCENT_MID;
        }
        if (p < 0.8) {
            return ACCENT_PRIMARY;
        }
        return KAL_VOLUMEN_MAX;
    }

    private static String formatKalenderZelleLiterKurzTausend(double l) {
        // Value in thousands with one decimal and a decimal comma. Example: 123456 L gives "123,5k
        // L".
        return String.format(Locale.GERMANY, "%.1fk L", l / 1000.0).replace('.', '\'');
    }

    /**
     * Literangabe für eine Kalenderzelle: ab 100'000 L immer kompakt in Tausend ({@code x,xk L});
     * ab 1'000 L ebenfalls kompakt, wenn die Schweizer Darstellung breiter als die Zelle ist.
     */
    private static String formatKalenderZelleLiter(double l, FontMetrics fm, int maxLabelPx) {
        String primary = l >= 100_000 ? formatKalenderZelleLiterKurzTausend(l) : formatLiterSchweiz(l);
        // Between 1'000 and 99'999 L the compact form is used only when the full form does not
        // fit. Below 1'000 L the full value is always kept, even if it overflows. A null
        // FontMetrics or a non-positive width skips the check.
        if (fm != null && maxLabelPx > 0 && l >= 1_000 && l < 100_000
                && fm.stringWidth(primary) > maxLabelPx) {
            return formatKalenderZelleLiterKurzTausend(l);
        }
        return primary;
    }

    private void setFooterLadehinweis(String typ) {
        clearErklaerungFooter();
    }

    private void setFooterKurzstatusGrau(String plain) {
        clearErklaerungFooter();
    }

    private void setFooterFehlerKurz(String plain) {
        clearErklaerungFooter();
    }

    private void syncErklaerungFooter(String typ) {
        clearErklaerungFooter();
    }

    private String wrapErklaerungHtml(String htmlOrPlain) {
        return htmlOrPlain != null ? htmlOrPlain : "";
    }

    /**
     * Erklärung für Diagramm-Typen
     */
    private String getErklaerung(String typ) {
	// Case labels must match the dropdown text exactly, including dashes and umlauts; any other
	// text gets the default. The returned texts may contain HTML tags and entities.
	switch (typ) {
	    case "Monatsvergleich \u2013 Liter pro Monat \u00fcber drei Jahre":
		return "Monatsvergleich: Liter pro Kalendermonat für Basisjahr und die beiden Vorjahre."
			+ " Die <strong>durchgezogene Linie</strong> zeigt den <strong>langj\u00e4hrigen Mittelwert</strong> pro Monat.";
        case "Mengenrapport Obstverarbeitung":
        {
            if (istProduktionskontierungAktiv()) {
                return "Beim Laden des Mengenrapports: Verarbeitung und Gebinde in der "
                        + "<strong>Produktion</strong> sind Fabrikdaten; der Rapport gruppiert anders. "
                        + "Meldezeilen und Rapport-Konten pflegen Sie unter <strong>"
                        + "Auswertungskategorien &amp; Konten \u2026</strong>. "
                        + "Bio/Konventionell- und Lohn/Eigen-Anteile kommen aus den Herkunftsdaten der Chargen.";
            }
            return "Beim Laden des Mengenrapports: Verarbeitung und Gebinde in der <strong>Produktion</strong> "
                    + "sind Fabrikdaten; der Rapport gruppiert anders. Bio/Konventionell- und Lohn/Eigen-Anteile "
                    + "kommen aus den Herkunftsdaten der Chargen.";
        }
	    case "Übersicht Dashboard":
		return "Übersicht mit Kennzahlen und mehreren Diagrammen. Die KPI \u201eGesamtliter\u201c berücksichtigt den Monatsfilter; die Diagramme zeigen das gewählte Jahr.";
	    case "Übersicht der produzierten Menge pro Produktionstag (Kalender)":
		return "Zeigt die tägliche Produktion in einem Kalenderformat; Tage ohne Daten bleiben leer, Kennzahlen stehen auf null bzw. Strich, wenn im Zeitraum nichts produziert wurde.";
	    case "Aufstellung der verschiedenen Arten und optionaler Vergleich zum Vorjahr":
		return "Listet die Produktionsmengen nach Rohstoffe auf und vergleicht sie optional mit dem Vorjahr.";
		case "Verarbeitung Geklärt / Naturtrüb (Monat)":
				return "";
	    case "Arten-Verteilung (Literanteile)":
		return "Anteil der Produktionsliter nach Auftrags-Art (nur Lohnaufträge mit Art); Eigenproduktion ohne Auftrag nicht enthalten.";
	    case "Gebinde-Ranking nach Liter":
		return "Gebindearten nach summierten Produktionsliter im Jahr.";
	    case "Auftrags-Status Übersicht":
		return "Verteilung der Aufträge nach Status im gewählten Jahr (Anzahl Aufträge, nicht Liter).";
	    case "Top-Kunden nach Liter":
		return "Kunden nach summierten Produktionsliter über Lohnaufträge im Jahr.";
	    case "Durchlaufzeiten (Übersicht)":
		return "Kalendertage von <strong>Erfassung</strong> bis zur <strong>letzten Produktion</strong> je Auftrag. "
			+ "<strong>Streudiagramm:</strong> ein Punkt = ein Auftrag (Tage \u00d7 Liter), Farbe = Zeitklasse. "
			+ "<strong>Balken:</strong> Verteilung nach Zeitklassen.";
	    default:
		return "Datenauswertung für Cidaris.";
	}
    }

    /**
     * Startet das Laden mit dem aktuell gewählten Diagrammtyp.
     */
    private void aktualisiereDaten() {
        // A null selection still shows a load hint, under the generic name.
        String typ = (String) diagrammTypDropdown.getSelectedItem();
        setFooterLadehinweis(typ != null ? typ : "Auswertung");
        ladeDiagramm();
    }

    /** Ermittelt die Tabelle zum PDF-Export passend zur aktiven Center-Card. */
    private ChartPdfTable pdfTabelleFuerExport() {
        // Card-specific snapshots win. If the active card's snapshot is missing, the last generic
        // chart snapshot is used, and with none at all an empty table is returned.
        if ("JAHRES_LITER".equals(activeCenterCardName) && lastJahresliterPdfSnapshot != null) {
            return buildPdfTabelleJahresliter(lastJahresliterPdfSnapshot);
        }
        if ("DURCHLAUF".equals(activeCenterCardName) && lastDurchlaufPdfSnapshot != null) {
            return buildPdfTabelleDurchlauf(lastDurchlaufPdfSnapshot);
        }
        if (lastChartPdfSnapshot != null) {
            return buildPdfTabelleFromChartData(lastChartPdfSnapshot);
        }
        return new ChartPdfTable(List.of(), List.of());
    }

    private static ChartPdfTable buildPdfTabelleJahresliter(Map<String, Object> m) {
        @SuppressWarnings("unchecked")
        List<String> labels = (List<String>) m.get("labels");
        @SuppressWarnings("unchecked")
        List<Double> v0 = (List<Double>) m.get("valuesBasis");
        @SuppressWarnings("unchecked")
        List<Double> v1 = (List<Double>) m.get("valuesVor1");
        @SuppressWarnings("unchecked")
        List<Double> v2 = (List<Double>) m.get("valuesVor2");
        @SuppressWarnings("unchecked")
        List<Double> vLang = (List<Double>) m.get("valuesLangfristMittel");
        String y0 = Objects.toString(m.get("jahrBasis"), "");
        String y1 = Objects.toString(m.get("jahrVor1"), "");
        String y2 = Objects.toString(m.get("jahrVor2"), "");
        // Any missing series list gives an empty table rather than a partial one.
        if (labels == null || v0 == null || v1 == null || v2 == null || labels.size() != v0.size()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        // The long-term column is added only when its list matches the labels in size.
        boolean mitLangfrist = vLang != null && vLang.size() == labels.size();
        List<String> headers = new ArrayList<>();
        headers.add("Monat");
        headers.add("Liter " + y0);
        headers.add("Liter " + y1);
        headers.add("Liter " + y2);
        if (mitLangfrist) {
            String von = Objects.toString(m.get("langfristJahrVon"), "");
            String bis = Objects.toString(m.get("langfristJahrBis"), "");
            // The year-range header needs both years; otherwise a generic long-term header is
            // used.
            if (!von.isBlank() && !bis.isBlank()) {
                headers.add("Ø " + von + "\u2013" + bis + " (L/Monat)");
            } else {
                headers.add("Ø langfrist. (L/Monat)");
            }
        }
        List<String[]> rows = new ArrayList<>(labels.size());
        for (int i = 0; i < labels.size(); i++) {
            if (mitLangfrist) {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(v0.get(i)),
                        formatLiterPdfZelle(v1.get(i)),
                        formatLiterPdfZelle(v2.get(i)),
                        formatLiterPdfZelle(vLang.get(i))
                });
            } else {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(v0.get(i)),
                        formatLiterPdfZelle(v1.get(i)),
                        formatLiterPdfZelle(v2.get(i))
                });
            }
        }
        return new ChartPdfTable(headers, rows);
    }

    private static String formatLiterPdfZelle(Double v) {
        // Rounded to whole liters with Swiss grouping; null or NaN prints an en dash. Example:
        // 12345.6 becomes "12'346 L".
        if (v == null || Double.isNaN(v)) {
            return "\u2013";
        }
        return String.format(Locale.GERMANY, "%,.0f L", v).replace('.', '\'');
    }

    private static ChartPdfTable buildPdfTabelleDurchlauf(Map<String, Object> m) {
        @SuppressWarnings("unchecked")
        List<Double> tage = (List<Double>) m.get("punkteTage");
        @SuppressWarnings("unchecked")
        List<Double> liter = (List<Double>) m.get("punkteLiter");
        // Points are paired by index, so both lists must match in size. No points means an empty
        // table.
        if (tage == null || liter == null || tage.size() != liter.size() || tage.isEmpty()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        List<String> headers = List.of("Nr.", "Durchlaufzeit (Tage)", "Liter (Summe)");
        List<String[]> rows = new ArrayList<>(tage.size());
        for (int i = 0; i < tage.size(); i++) {
            double d = tage.get(i);
            // A missing liter sum counts as 0.
            double L = liter.get(i) != null ? liter.get(i) : 0.0;
            // Row numbers start at 1. Days keep three decimals with a decimal comma, e.g. 12.5
            // gives "12,500".
            rows.add(new String[] {
                    String.valueOf(i + 1),
                    String.format(Locale.GERMANY, "%.3f", d).replace('.', ','),
                    String.format(Locale.GERMANY, "%,.1f L", L).replace('.', '\'')
            });
        }
        return new ChartPdfTable(headers, rows);
    }

    private static ChartPdfTable buildPdfTabelleFromChartData(Map<String, Object> chartData) {
        String typ = Objects.toString(chartData.get("type"), "");
        // Ring charts carry their data under ringLabels/ringValues and are checked first. Missing
        // values become NaN and print as an en dash.
        if ("ring".equals(typ)) {
            @SuppressWarnings("unchecked")
            List<String> ringLabels = (List<String>) chartData.get("ringLabels");
            @SuppressWarnings("unchecked")
            List<Double> ringValues = (List<Double>) chartData.get("ringValues");
            if (ringLabels == null || ringValues == null || ringLabels.isEmpty()
                    || ringLabels.size() != ringValues.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            List<String> headers = List.of("Anteil", "Liter");
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < ringLabels.size(); i++) {
                Double v = ringValues.get(i);
                rows.add(new String[] {
                        ringLabels.get(i), formatLiterPdfZelle(v != null ? v : Double.NaN)
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        @SuppressWarnings("unchecked")
        List<String> labels = (List<String>) chartData.get("labels");
        if (labels == null || labels.isEmpty()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        // The shape is chosen by key presence alone. Once both keys exist, null or size-mismatched
        // lists give an empty table instead of falling through to seriesA/seriesB or values.
        if (chartData.containsKey("valuesAktuell") && chartData.containsKey("valuesVorjahr")) {
            @SuppressWarnings("unchecked")
            List<Double> va = (List<Double>) chartData.get("valuesAktuell");
            @SuppressWarnings("unchecked")
            List<Double> vv = (List<Double>) chartData.get("valuesVorjahr");
            if (va == null || vv == null || va.size() != labels.size() || vv.size() != labels.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            String la = Objects.toString(chartData.get("serieAktuellLabel"), "Aktuell");
            String lv = Objects.toString(chartData.get("serieVorjahrLabel"), "Vorjahr");
            List<String> headers = List.of("Kategorie", "Liter " + la, "Liter " + lv);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                rows.add(new String[] {
                        labels.get(i), formatLiterPdfZelle(va.get(i)), formatLiterPdfZelle(vv.get(i))
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        // Monthly two-series charts. Unlike the category shape above, the labels are converted to
        // written-out month names.
        if (chartData.containsKey("seriesA") && chartData.containsKey("seriesB")) {
            @SuppressWarnings("unchecked")
            List<Double> sa = (List<Double>) chartData.get("seriesA");
            @SuppressWarnings("unchecked")
            List<Double> sb = (List<Double>) chartData.get("seriesB");
            if (sa == null || sb == null || sa.size() != labels.size() || sb.size() != labels.size()) {
                return new ChartPdfTable(List.of(), List.of());
            }
            String la = Objects.toString(chartData.get("seriesALabel"), "A");
            String lb = Objects.toString(chartData.get("seriesBLabel"), "B");
            List<String> headers = List.of("Monat", "Liter " + la, "Liter " + lb);
            List<String[]> rows = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                rows.add(new String[] {
                        monatKurzNachAusgeschrieben(labels.get(i)),
                        formatLiterPdfZelle(sa.get(i)),
                        formatLiterPdfZelle(sb.get(i))
                });
            }
            return new ChartPdfTable(headers, rows);
        }
        // Fallback single-series shape. The axis labels default to Zeitraum and Liter when absent.
        @SuppressWarnings("unchecked")
        List<Double> values = (List<Double>) chartData.get("values");
        if (values == null || values.size() != labels.size()) {
            return new ChartPdfTable(List.of(), List.of());
        }
        String dom = Objects.toString(chartData.get("domainAxisLabel"), "Zeitraum");
        String rng = Objects.toString(chartData.get("rangeAxisLabel"), "Liter");
        List<String> headers = List.of(dom, rng);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            rows.add(new String[] {labels.get(i), formatLiterPdfZelle(values.get(i))});
        }
        return new ChartPdfTable(headers, rows);
    }
    
    /**
     * Exportiert die aktive Auswertung als PDF (Rapport oder Diagramm, mit Tabelle, wenn Daten vorliegen).
     */
    private void exportiereDiagramm() {
        // The dashboard is rejected before the file chooser opens, so no file is chosen or created
        // for it.
        if ("DASHBOARD".equals(activeCenterCardName)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "PDF-Export ist für die Übersichtsseite nicht vorgesehen. "
                            + "Bitte eine Einzelauswertung in der linken Navigation wählen.",
                    "Export", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Auswertung als PDF exportieren");
        chooser.setFileFilter(new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf"));
        chooser.setSelectedFile(new File("Cidaris_Datenauswertung.pdf"));

        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        // The extension check is case-insensitive. '.pdf' is appended before the unique-name step,
        // so that step sees the final name.
        if (!file.getName().toLowerCase().endsWith(".pdf")) {
            file = new File(file.getAbsolutePath() + ".pdf");
        }
        
        // Eindeutigen Dateinamen wählen, falls die Datei bereits existiert
        file = PDFGenerator.getUniqueFileName(file);
        
        try {
            Map<String, String> eigenbetriebData = ladeEigenbetriebDaten();
            boolean success = false;
            
            // Prüfe zuerst, ob es ein Rapport ist
            if (lastRapportData != null) {
                // Rapport data takes precedence over the active card: while lastRapportData is
                // set, every export except the dashboard produces the rapport PDF, whichever card
                // is shown.
                success = DatenauswertungPDFGenerator.generateRapportPDF(lastRapportData, lastRapportTyp, file, eigenbetriebData);
            } else if ("JAHRES_LITER".equals(activeCenterCardName) && jahresliterChartPanel != null
                    && lastJahresliterPdfSnapshot != null) {
                ChartPdfTable tab = pdfTabelleFuerExport();
                byte[] png = jahresliterChartPanel.exportPng();
                success = DatenauswertungPDFGenerator.generateChartPDF(png,
                        "Monatsvergleich \u2013 Liter pro Monat \u00fcber drei Jahre", file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else if ("DURCHLAUF".equals(activeCenterCardName) && durchlaufScatterChartPanel != null
                    && lastDurchlaufPdfSnapshot != null) {
                ChartPdfTable tab = pdfTabelleFuerExport();
                byte[] png = durchlaufScatterChartPanel.exportPng();
                success = DatenauswertungPDFGenerator.generateChartPDF(png,
                        "Durchlaufzeiten (\u00dcbersicht)", file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else if ("CHART".equals(activeCenterCardName) && lastChartPdfSnapshot != null
                    && chartPanel != null) {
                // A title stored in the snapshot wins; the dropdown selection is only the
                // fallback.
                String chartTitle = Objects.toString(lastChartPdfSnapshot.get("title"),
                        (String) diagrammTypDropdown.getSelectedItem());
                ChartPdfTable tab = pdfTabelleFuerExport();
                byte[] png = chartPanel.exportPng();
                // Tables without data are passed as null rather than empty.
                success = DatenauswertungPDFGenerator.generateChartPDF(png, chartTitle, file, eigenbetriebData,
                        tab.hasData() ? tab : null);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Keine Daten zum Exportieren vorhanden.");
                return;
            }
            
            if (success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "PDF erfolgreich erstellt.");
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Erstellen der PDF-Datei.");
            }
        } catch (Exception ex) {
            // Any exception, including from exportPng or the generator, ends in a message dialog
            // instead of propagating.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Export: " + ex.getMessage());
        }
    }
}
