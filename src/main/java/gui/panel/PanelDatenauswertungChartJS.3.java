package gui.panel;

import core.Config;
import gui.chart.ApexChartSpec;
import gui.chart.ApexChartView;
import gui.chart.DatenauswertungApexFactory;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;

import service.DatenauswertungService;

import util.BasePanel;
import util.StandardKpiKachel;
import util.SvgLoader;

public class PanelDatenauswertungChartJS extends BasePanel {

	// Jahresliter: drei Jahre (Basisjahr + zwei Vorjahre)
	private JLabel erklaerungLabel;
	private JPanel jahresliterPanel;
	private ApexChartView jahresliterChartPanel;
	private JLabel[] jahresliterKpiTitles = new JLabel[4];
	private JLabel[] jahresliterKpiValues = new JLabel[4];
	private JLabel[] jahresliterKpiSubs = new JLabel[4];
	private JPanel jahresliterLegendPanel;

	private JPanel durchlaufPanel; // Durchlaufzeiten-View
	private ApexChartView durchlaufScatterChartPanel; // Tage × Liter (x-Achse Tage, y Liter)
	private ApexChartView durchlaufHistChartPanel; // Tage × Anzahl
	private JLabel[] durchlaufKpiTitles = new JLabel[4];
	private JLabel[] durchlaufKpiValues = new JLabel[4];
	private JLabel[] durchlaufKpiSubs = new JLabel[4];
	private JLabel durchlaufFooterLabel;

	/** Akzent Jahresliter (Diagramm) */
	private static final Color ACCENT_PRIMARY = new Color(0x18, 0x5F, 0xA5);
	private static final Color ACCENT_LIGHT = new Color(0xB5, 0xD4, 0xF4);
	private static final Color ACCENT_MID = new Color(0x37, 0x8A, 0xDD);
	private static final Color GREEN_SUB = new Color(0x3B, 0x6D, 0x11);
	private static final Color AMBER_SUB = new Color(0x85, 0x4F, 0x0B);

	private static final Color DASHBOARD_BG = new Color(0xF1, 0xF5, 0xF9);
	private static final Color CARD_BG = Color.WHITE;
	private static final Color BORDER_SUBTLE = new Color(0xE2, 0xE8, 0xF0);
	private static final Color TEXT_MUTED = new Color(0x64, 0x74, 0x8B);

	/** Langjähriger Durchschnitt — dunkle durchgezogene Linie (wenig farbig). */
	private static final Color JAHRESLITER_LANGMITTEL_LINE = new Color(0x21, 0x25, 0x29);

	private Map<String, Object> lastJahresliterPdfSnapshot;

	private Map<String, Object> lastDurchlaufPdfSnapshot;

	private JPanel buildJahresliterPanel() {
	    JPanel root = new JPanel(new BorderLayout(0, 16));
	    root.setBackground(DASHBOARD_BG);
	    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

	    // ---- KPI-Zeile (4 Kacheln) ----
	    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
	    kpiRow.setOpaque(false);
	    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));

	    // Tile 0's title is replaced with "TOTAL <base year>" once data is shown.
	    String[] titlePreset = { "TOTAL", "BESTER MONAT", "SAISON-MONATE", "Ø PRO MONAT" };

	    for (int i = 0; i < 4; i++) {
	        StandardKpiKachel k = StandardKpiKachel.create(titlePreset[i]);
	        jahresliterKpiTitles[i] = k.title;
	        jahresliterKpiValues[i] = k.value;
	        jahresliterKpiSubs[i] = k.sub;
	        kpiRow.add(k.panel);
	    }
	    root.add(kpiRow, BorderLayout.NORTH);

	    JPanel card = new JPanel(new BorderLayout(12, 12));
	    card.setBackground(CARD_BG);
	    card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
	            BorderFactory.createEmptyBorder(18, 18, 18, 18)));

	    JPanel header = new JPanel(new BorderLayout());
	    header.setOpaque(false);
	    JLabel chartTitle = new JLabel("Monatsvergleich – Liter pro Monat über drei Jahre");
	    chartTitle.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
	    chartTitle.setForeground(Config.getAppTextColor());
	    header.add(chartTitle, BorderLayout.WEST);

	    jahresliterLegendPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 0));
	    jahresliterLegendPanel.setOpaque(false);
	    header.add(jahresliterLegendPanel, BorderLayout.EAST);
	    card.add(header, BorderLayout.NORTH);

	    jahresliterChartPanel = new ApexChartView(new Dimension(1100, 420));
	    jahresliterChartPanel.setMinimumSize(new Dimension(480, 320));
	    jahresliterChartPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 520));
	    jahresliterChartPanel.setBackground(CARD_BG);
	    card.add(jahresliterChartPanel, BorderLayout.CENTER);

	    root.add(card, BorderLayout.CENTER);
	    return wrapScrollableViewportWidth(root);
	}

	/** Nimmt in einem Viewport mindestens dessen Breite ein, damit der Inhalt in der Breite mitwächst. */
	private static JPanel wrapScrollableViewportWidth(JPanel content) {
	    return new JPanel(new BorderLayout()) {
	        {
	            setOpaque(false);
	            add(content, BorderLayout.CENTER);
	        }

	        @Override
	        public Dimension getPreferredSize() {
	            // The preferred width is at least the viewport width while the height stays that
	            // of the content.
	            Dimension d = super.getPreferredSize();
	            Container p = getParent();
	            if (p instanceof JViewport) {
	                int vw = p.getWidth();
	                // A viewport that has not been laid out yet reports width 0; the content's own
	                // width is kept then.
	                if (vw > 0) {
	                    d = new Dimension(Math.max(d.width, vw), d.height);
	                }
	            }
	            return d;
	        }
	    };
	}

	private JPanel buildDurchlaufPanel() {
	    JPanel root = new JPanel();
	    root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
	    root.setBackground(DASHBOARD_BG);
	    root.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
	    
	    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
	    kpiRow.setOpaque(false);
	    // All children of the BoxLayout use LEFT_ALIGNMENT so they line up on the same left edge.
	    kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
	    String[] preset = { "Ø DURCHLAUFZEIT", "SCHNELLSTER AUFTRAG", "LÄNGSTER AUFTRAG", "AUSREISSER (> 5 T)" };
	    
	    for (int i = 0; i < 4; i++) {
	        StandardKpiKachel k = StandardKpiKachel.create(preset[i]);
	        durchlaufKpiTitles[i] = k.title;
	        durchlaufKpiValues[i] = k.value;
	        durchlaufKpiSubs[i] = k.sub;
	        kpiRow.add(k.panel);
	    }
	    // BoxLayout honors the maximum size, so the KPI row does not take extra vertical space.
	    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
	    root.add(kpiRow);
	    root.add(Box.createVerticalStrut(14));
	    
	    durchlaufScatterChartPanel = new ApexChartView(new Dimension(820, 300));
	    durchlaufScatterChartPanel.setMinimumSize(new Dimension(400, 260));
	    durchlaufScatterChartPanel.setBackground(CARD_BG);
	    JPanel scWrap = wrapDurchlaufChartShell("Streudiagramm (Tage × Liter)", durchlaufScatterChartPanel);
	    scWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(scWrap);
	    root.add(Box.createVerticalStrut(12));
	    
	    durchlaufHistChartPanel = new ApexChartView(new Dimension(820, 220));
	    durchlaufHistChartPanel.setMinimumSize(new Dimension(400, 180));
	    durchlaufHistChartPanel.setBackground(CARD_BG);
	    JPanel hiWrap = wrapDurchlaufChartShell("Verteilung der Durchlaufzeiten", durchlaufHistChartPanel);
	    hiWrap.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(hiWrap);
	    root.add(Box.createVerticalStrut(12));
	    
	    durchlaufFooterLabel = new JLabel(" ");
	    durchlaufFooterLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
	    durchlaufFooterLabel.setForeground(TEXT_MUTED);
	    durchlaufFooterLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    root.add(durchlaufFooterLabel);
	    return root;
	}

	private JPanel wrapDurchlaufChartShell(String title, JComponent chart) {
	    JPanel wrap = new JPanel(new BorderLayout(0, 8));
	    wrap.setBackground(CARD_BG);
	    wrap.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
	            BorderFactory.createEmptyBorder(14, 14, 14, 14)));
	    JLabel titleLabel = new JLabel(title);
	    titleLabel.setFont(Config.getAppFontH5());
	    titleLabel.setForeground(Config.getAppTextColor());
	    wrap.add(titleLabel, BorderLayout.NORTH);
	    wrap.add(chart, BorderLayout.CENTER);
	    // Caps the card height so BoxLayout does not stretch each chart card beyond 360 pixels.
	    wrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, 360));
	    return wrap;
	}

	private void zeigeDurchlaufMockup(Map<String, Object> chartData) {
	    // chartData must not be null; the snapshot is taken before any value is read.
	    lastDurchlaufPdfSnapshot = new HashMap<>(chartData);
	    String jahrLabel = Objects.toString(chartData.get("jahr"), "");
	    // Missing or non-numeric values become NaN and show as "–" on the tile.
	    double avg = chartData.get("avgTage") instanceof Number ? ((Number) chartData.get("avgTage")).doubleValue()
	            : Double.NaN;
	    double minT = chartData.get("minTage") instanceof Number ? ((Number) chartData.get("minTage")).doubleValue()
	            : Double.NaN;
	    double maxT = chartData.get("maxTage") instanceof Number ? ((Number) chartData.get("maxTage")).doubleValue()
	            : Double.NaN;
	    // A missing outlier count shows as 0, not as "–".
	    int aus = chartData.get("ausreisserCount") instanceof Number
	            ? ((Number) chartData.get("ausreisserCount")).intValue() : 0;
	    // German locale uses a decimal comma, e.g. 2.46 is shown as "2,5 T".
	    durchlaufKpiValues[0].setText(Double.isNaN(avg) ? "–" : String.format(Locale.GERMANY, "%.1f T", avg));
	    durchlaufKpiValues[0].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[0].setText("Erfassung → Freigabe");
	    durchlaufKpiSubs[0].setForeground(TEXT_MUTED);
	    durchlaufKpiValues[1].setText(Double.isNaN(minT) ? "–" : String.format(Locale.GERMANY, "%.1f T", minT));
	    durchlaufKpiValues[1].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[1].setText(
	            DatenauswertungService.istJahrFilterAlle(jahrLabel) ? "Minimum (alle Jahre)" : "Minimum " + jahrLabel);
	    durchlaufKpiValues[2].setText(Double.isNaN(maxT) ? "–" : String.format(Locale.GERMANY, "%.1f T", maxT));
	    durchlaufKpiValues[2].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[2].setText(
	            DatenauswertungService.istJahrFilterAlle(jahrLabel) ? "Maximum (alle Jahre)" : "Maximum " + jahrLabel);
	    durchlaufKpiValues[3].setText(String.valueOf(aus));
	    durchlaufKpiValues[3].setForeground(Config.getAppTextColor());
	    durchlaufKpiSubs[3].setText("Aufträge über 5 Tage");
	    durchlaufKpiSubs[3].setForeground(TEXT_MUTED);
	    List<Double> tage = (List<Double>) chartData.get("punkteTage");
	    List<Double> liter = (List<Double>) chartData.get("punkteLiter");
	    // The histogram always has exactly 5 buckets: shorter input leaves zeros, longer input is
	    // cut off, and non-numeric list entries stay 0.
	    int[] hist = new int[5];
	    Object hcObj = chartData.get("histCounts");
	    if (hcObj instanceof int[] ia) {
	        System.arraycopy(ia, 0, hist, 0, Math.min(ia.length, 5));
	    } else if (hcObj instanceof List<?> list) {
	        for (int i = 0; i < Math.min(5, list.size()); i++) {
	            Object v = list.get(i);
	            if (v instanceof Number n) {
	                hist[i] = n.intValue();
	            }
	        }
	    }
	    ApexChartSpec scatterSpec = DatenauswertungApexFactory.durchlaufScatter(tage, liter);
	    ApexChartSpec histSpec = DatenauswertungApexFactory.durchlaufHistogram(hist);
	    // The histogram render runs inside the callback given to the scatter render, so it happens
	    // only when that callback is invoked.
	    durchlaufScatterChartPanel.render(scatterSpec, () -> {
	        durchlaufHistChartPanel.render(histSpec);
	    });
	    durchlaufFooterLabel.setText(" ");
	    durchlaufFooterLabel.setVisible(false);
	    refreshDurchlaufErklaerung(avg);
	    durchlaufPanel.revalidate();
	    durchlaufPanel.repaint();
	}

	/**
	 * Blendet die Erklärungs-Fußzeile aus; der Durchschnittswert wird dabei nicht ausgewertet.
	 */
	private void refreshDurchlaufErklaerung(double avg) {
	    clearErklaerungFooter();
	}

	private void clearErklaerungFooter() {
	    // The null check lets this run when no explanation label is present.
	    if (erklaerungLabel != null) {
	        erklaerungLabel.setText("");
	        erklaerungLabel.setVisible(false);
	    }
	}

	/**
	 * Legende mit drei Jahres-Farben, optional ergänzt um die Linie des langjährigen Durchschnitts.
	 */
	private void rebuildJahresliterLegend(String y0, String y1, String y2, boolean langfristLinie) {
	    // Entries are cleared first so repeated calls do not pile up duplicate swatches.
	    jahresliterLegendPanel.removeAll();
	    addJahresliterLegendSwatch(y0, ACCENT_PRIMARY);
	    addJahresliterLegendSwatch(y1, ACCENT_MID);
	    addJahresliterLegendSwatch(y2, ACCENT_LIGHT);
	    if (langfristLinie) {
	        addJahresliterLegendLineSwatch("Langjähriger Durchschnitt", JAHRESLITER_LANGMITTEL_LINE);
	    }
	    jahresliterLegendPanel.revalidate();
	    jahresliterLegendPanel.repaint();
	}

	private void addJahresliterLegendSwatch(String yearLabel, Color color) {
	    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	    row.setOpaque(false);
	    // The blank text gives the opaque label a size, so its background shows as a colored
	    // square.
	    JLabel sq = new JLabel("   ");
	    sq.setOpaque(true);
	    sq.setBackground(color);
	    sq.setBorder(BorderFactory.createLineBorder(BORDER_SUBTLE));
	    JLabel lb = new JLabel(yearLabel);
	    lb.setFont(Config.getAppTextFont());
	    row.add(sq);
	    row.add(lb);
	    jahresliterLegendPanel.add(row);
	}

	/** Legendenzeile mit Linien-Symbol (statt Farbquadrat), gleiche Höhe wie Quadrat-Swatches. */
	private void addJahresliterLegendLineSwatch(String label, Color lineColor) {
	    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	    row.setOpaque(false);
	    JPanel line = new JPanel() {
	        @Override
	        protected void paintComponent(Graphics g) {
	            super.paintComponent(g);
	            // Drawing on a copy keeps the antialiasing hint and stroke from leaking into other
	            // painting; the copy is disposed afterwards.
	            Graphics2D g2 = (Graphics2D) g.create();
	            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            g2.setColor(lineColor);
	            g2.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
	            int midY = getHeight() / 2;
	            // Draws from x = 2 to width - 2 at half height, e.g. 2 to 26 at y = 7 for the
	            // 28×14 preferred size; the end is at least 3 so a very narrow panel still shows a
	            // short stroke.
	            g2.drawLine(2, midY, Math.max(3, getWidth() - 2), midY);
	            g2.dispose();
	        }
	    };
	    line.setOpaque(false);
	    line.setPreferredSize(new Dimension(28, 14));
	    JLabel lb = new JLabel(label);
	    lb.setFont(Config.getAppTextFont());
	    row.add(line);
	    row.add(lb);
	    jahresliterLegendPanel.add(row);
	}

	/** Schweizer Tausender: Hochkomma (z. B. 1'800'000 L). */
	private static String formatLiterSchweiz(double liter) {
	    // With Locale.GERMANY the grouping separator is '.' and "%.0f" prints no decimal point, so
	    // the replace only swaps grouping marks: 1800000 becomes "1.800.000 L", then "1'800'000
	    // L".
	    return String.format(Locale.GERMANY, "%,.0f L", liter).replace('.', '\'');
	}

	/** Wandelt Monatskürzel (Jan, Feb, Mär, …) in ausgeschriebene deutsche Monatsnamen um. */
	private static String monatKurzNachAusgeschrieben(String kurz) {
	    // Null and blank input is returned unchanged; "Mar" is accepted as well as "Mär", and
	    // unknown abbreviations come back trimmed.
	    if (kurz == null || kurz.isBlank()) {
	        return kurz;
	    }
	    return switch (kurz.trim()) {
	        case "Jan" -> "Januar";
	        case "Feb" -> "Februar";
	        case "Mär", "Mar" -> "März";
	        case "Apr" -> "April";
	        case "Mai" -> "Mai";
	        case "Jun" -> "Juni";
	        case "Jul" -> "Juli";
	        case "Aug" -> "August";
	        case "Sep" -> "September";
	        case "Okt" -> "Oktober";
	        case "Nov" -> "November";
	        case "Dez" -> "Dezember";
	        default -> kurz.trim();
	    };
	}

	@SuppressWarnings("unchecked")
	private void zeigeJahresliterMockup(Map<String, Object> data) {
	    List<String> labels = (List<String>) data.get("labels");
	    List<Double> v0 = (List<Double>) data.get("valuesBasis");
	    List<Double> v1 = (List<Double>) data.get("valuesVor1");
	    List<Double> v2 = (List<Double>) data.get("valuesVor2");
	    List<Double> vLang = (List<Double>) data.get("valuesLangfristMittel");
	    String y0 = Objects.toString(data.get("jahrBasis"), "");
	    String y1 = Objects.toString(data.get("jahrVor1"), "");
	    String y2 = Objects.toString(data.get("jahrVor2"), "");
	    // Returns before the snapshot, legend and tiles are touched, so incomplete data leaves the
	    // previous display unchanged.
	    if (labels == null || v0 == null || v1 == null || v2 == null || labels.size() != 12) {
	        return;
	    }
	    // The long-term average line is drawn only with exactly 12 values; otherwise null is
	    // passed to the chart and the legend leaves out its entry.
	    boolean langfristLinie = vLang != null && vLang.size() == 12;
	    // Shallow copy: the lists inside are shared with the caller's map.
	    lastJahresliterPdfSnapshot = new HashMap<>(data);
	    rebuildJahresliterLegend(y0, y1, y2, langfristLinie);
	    double total0 = v0.stream().mapToDouble(Double::doubleValue).sum();
	    double total1 = v1.stream().mapToDouble(Double::doubleValue).sum();
	    jahresliterKpiTitles[0].setText("TOTAL " + y0);
	    jahresliterKpiValues[0].setText(formatLiterSchweiz(total0));
	    jahresliterKpiValues[0].setForeground(ACCENT_PRIMARY);
	    double minVor = jahresliterMinVorjahrLiterFuerProzentVergleich(total0);
	    // Written as a negated comparison so a NaN total or threshold also falls into the "too
	    // small" branch instead of reaching the division below.
	    if (!(total1 >= minVor)) {
	        jahresliterKpiSubs[0].setText("– vs. " + y1 + " (Vorjahr zu gering für %-Vergleich)");
	        jahresliterKpiSubs[0].setForeground(TEXT_MUTED);
	    } else {
	        // Relative change of the base year against the previous year, e.g. 1'800'000 vs
	        // 1'500'000 gives (1.2 - 1) * 100 = 20, shown as "+20 % vs. <year>".
	        double pct = (total0 / total1 - 1) * 100;
	        // Guards against an infinite or NaN result, e.g. when total1 is 0 and the threshold
	        // still let it through.
	        if (!Double.isFinite(pct)) {
	            jahresliterKpiSubs[0].setText("– vs. " + y1);
	            jahresliterKpiSubs[0].setForeground(TEXT_MUTED);
	        } else if (Math.abs(pct) > 999) {
	            jahresliterKpiSubs[0].setText(
	                    (pct > 0 ? "Deutlich mehr Liter als " : "Deutlich weniger Liter als ") + y1);
	            jahresliterKpiSubs[0].setForeground(pct >= 0 ? GREEN_SUB : AMBER_SUB);
	        } else {
	            jahresliterKpiSubs[0]
	                    .setText(String.format(Locale.GERMANY, "%+.0f %% vs. %s", pct, y1));
	            jahresliterKpiSubs[0].setForeground(pct >= 0 ? GREEN_SUB : AMBER_SUB);
	        }
	    }
	    int bestIdx = 0;
	    // Starting at -1 means the first month with a non-negative value wins, and the strict >
	    // keeps the earliest month on ties.
	    double bestVal = -1;
	    // v0 must hold at least 12 non-null values; only the size of labels is checked before this
	    // point.
	    for (int i = 0; i < 12; i++) {
	        double x = v0.get(i);
	        if (x > bestVal) {
	            bestVal = x;
	            bestIdx = i;
	        }
	    }
	    // Values up to 0.001 count as no production; this also covers the case where every month
	    // is negative and bestVal stays -1.
	    if (bestVal <= 0.001) {
	        jahresliterKpiValues[1].setText("–");
	        jahresliterKpiValues[1].setForeground(Config.getAppTextColor());
	        jahresliterKpiSubs[1].setText("Keine Produktion");
	        jahresliterKpiSubs[1].setForeground(TEXT_MUTED);
	    } else {
	        jahresliterKpiValues[1].setText(monatKurzNachAusgeschrieben(labels.get(bestIdx)));
	        jahresliterKpiValues[1].setForeground(Config.getAppTextColor());
	        jahresliterKpiSubs[1].setText(formatLiterSchweiz(bestVal));
	        jahresliterKpiSubs[1].setForeground(TEXT_MUTED);
	    }
	    List<Integer> aktiv = new ArrayList<>();
	    for (int i = 0; i < 12; i++) {
	        if (v0.get(i) > 0.001) {
	            aktiv.add(i);
	        }
	    }
	    int saisonCount = aktiv.size();
	    jahresliterKpiValues[2].setText(String.valueOf(saisonCount));
	    jahresliterKpiValues[2].setForeground(Config.getAppTextColor());
	    if (saisonCount == 0) {
	        jahresliterKpiSubs[2].setText("–");
	    } else {
	        // Only the first and last active month are named, so gaps are not shown: active March,
	        // April and September reads "März – September aktiv" with a count of 3.
	        String von = monatKurzNachAusgeschrieben(labels.get(aktiv.get(0)));
	        String bis = monatKurzNachAusgeschrieben(labels.get(aktiv.get(saisonCount - 1)));
	        jahresliterKpiSubs[2].setText(von + " – " + bis + " aktiv");
	    }
	    jahresliterKpiSubs[2].setForeground(TEXT_MUTED);
	    // Averages over active months only, e.g. 1'800'000 L over 6 active months gives 300'000 L,
	    // not 150'000 L over twelve.
	    double avg = saisonCount > 0 ? total0 / saisonCount : 0;
	    jahresliterKpiValues[3].setText(saisonCount > 0 ? formatLiterSchweiz(avg) : "–");
	    jahresliterKpiValues[3].setForeground(Config.getAppTextColor());
	    jahresliterKpiSubs[3].setText("Aktive Monate");
	    jahresliterKpiSubs[3].setForeground(TEXT_MUTED);
	    jahresliterChartPanel.render(DatenauswertungApexFactory.jahresliterMixed(labels, y0, y1, y2, v0, v1, v2,
	            langfristLinie ? vLang : null));
	    jahresliterPanel.revalidate();
	    jahresliterPanel.repaint();
	}

	/**
	 * Kartenkopf: Titel links, Link zum passenden Bericht (kompakt, ohne lange
	 * Beschriftung).
	 */
	private JPanel createDashboardChartCardHeader(String title, String linkedReportKey) {
		JPanel header = new JPanel(new BorderLayout(0, 0));
		header.setOpaque(false);
		JLabel tl = new JLabel(title);
		tl.setFont(Config.getAppFontH5());
		tl.setForeground(TEXT_MUTED);
		header.add(tl, BorderLayout.WEST);

		header.add(createDashboardChartLinkButton(linkedReportKey), BorderLayout.EAST);
		return header;
	}

	private JButton createDashboardChartLinkButton(String reportKey) {
		JButton b = new JButton();
		ImageIcon linkIc = SvgLoader.loadSvgIcon("/rsc/Icon/svg/link.svg", 18, 18);
		// Without the icon the button has neither icon nor text.
		if (linkIc != null) {
			b.setIcon(linkIc);
		}
		b.setText("");
		b.setFocusPainted(false);
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		b.setToolTipText("Zum Bericht «" + berichtAnzeigeTitel(reportKey) + "» wechseln");
		b.addActionListener(e -> openLinkedReportTab(reportKey));
		return b;
	}

}
