package gui.panel;

import core.Config;
import gui.chart.ApexChartSpec;
import gui.chart.ApexChartView;
import gui.chart.DatenauswertungApexFactory;

import java.awt.BasicStroke;
import java.awt.CardLayout;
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
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.DatenauswertungService;

import util.BasePanel;
import util.LogManager;
import util.StandardKpiKachel;

public class PanelDatenauswertungChartJS extends BasePanel {
  private static final LogManager logger = LogManager.getInstance();

  private JComboBox<String> jahrDropdown;
  private ApexChartView chartPanel;
  private JPanel topKundenChartFooter;
  private JPanel kalenderAnsichtInner;
  private JScrollPane kalenderAnsichtScroll;
  private CardLayout centerCardLayout;
  private JPanel centerPanel;

  private static final Color ACCENT_PRIMARY = new Color(24, 95, 165);
  private static final Color ACCENT_LIGHT = new Color(181, 212, 244);
  private static final Color ACCENT_MID = new Color(55, 138, 221);
  private static final Color CARD_BG = Color.WHITE;
  private static final Color BORDER_SUBTLE = new Color(226, 232, 240);
  private static final Color TEXT_MUTED = new Color(100, 116, 139);
  private static final Color KAL_VOLUMEN_MAX = new Color(12, 68, 124);

  /** Zuletzt gerenderte Chart-Rohdaten (für konsistenten PDF-Export). */
  private Map<String, Object> lastChartPdfSnapshot;

  private String activeCenterCardName = "DASHBOARD";

  @SuppressWarnings("unchecked")
  private void zeigeChart(Map<String, Object> chartData, String typ) {
    // Hidden up front so every early return below leaves the footer hidden. Only the Top-Kunden
    // path re-enables it.
    if (topKundenChartFooter != null) topKundenChartFooter.setVisible(false);

    // The calendar view uses its own data checks and does not update lastChartPdfSnapshot.
    if ("Übersicht der produzierten Menge pro Produktionstag (Kalender)".equals(typ)) {
      activeCenterCardName = "KALENDER";
      centerCardLayout.show(centerPanel, "KALENDER");
      zeigeKalenderAnsicht(chartData);
      syncErklaerungFooter(typ);
      kalenderAnsichtInner.revalidate();
      kalenderAnsichtInner.repaint();
      return;
    }

    String type = (String) chartData.get("type");

    if ("ring".equals(type)) {
      List<String> ringLabels = (List<String>) chartData.get("ringLabels");
      List<Double> ringValues = (List<Double>) chartData.get("ringValues");
      if (ringLabels == null || ringValues == null || ringLabels.isEmpty() || ringLabels.size() != ringValues.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else if ("stackedBar".equals(type)) {
      List<String> labels = (List<String>) chartData.get("labels");
      List<Double> sa = (List<Double>) chartData.get("seriesA");
      List<Double> sb = (List<Double>) chartData.get("seriesB");
      if (labels == null || sa == null || sb == null || labels.size() != sa.size() || labels.size() != sb.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else if ("barHorizontal".equals(type)) {
      List<String> labels = (List<String>) chartData.get("labels");
      List<Double> values = (List<Double>) chartData.get("values");
      if (labels == null || values == null || labels.isEmpty() || labels.size() != values.size()) {
        zeigeKeineDatenNachricht(typ);
        return;
      }
    } else {
      List<String> labels = (List<String>) chartData.get("labels");
      if (labels == null || labels.isEmpty()) {
        logger.logDebug("[ChartJS] Keine Labels gefunden in chartData");
        zeigeKeineDatenNachricht(typ);
        return;
      }
      // If either comparison key is missing, the single series "values" is used. It must match the
      // labels in size and hold at least one non-null, non-NaN value.
      if (!chartData.containsKey("valuesAktuell") || !chartData.containsKey("valuesVorjahr")) {
        List<Double> values = (List<Double>) chartData.get("values");
        if (values == null || values.size() != labels.size()) {
          logger.logDebug("[ChartJS] Ungültige Werte-Daten: values=" + values + ", labels.size()=" + labels.size());
          zeigeKeineDatenNachricht(typ);
          return;
        }
        boolean hasNumericPoint = false;
        for (Double v : values) {
          if (v != null && !Double.isNaN(v)) {
            hasNumericPoint = true;
            break;
          }
        }
        if (!hasNumericPoint) {
          zeigeKeineDatenNachricht(typ);
          return;
        }
      } else {
        List<Double> valuesAktuell = (List<Double>) chartData.get("valuesAktuell");
        List<Double> valuesVorjahr = (List<Double>) chartData.get("valuesVorjahr");
        if (valuesAktuell == null
            || valuesVorjahr == null
            || valuesAktuell.size() != labels.size()
            || valuesVorjahr.size() != labels.size()) {
          logger.logDebug("[ChartJS] Ungültige Vergleichsdaten");
          zeigeKeineDatenNachricht(typ);
          return;
        }
      }
    }

    // Taken only after validation passes. The map is copied, but the lists inside it are shared
    // with chartData.
    lastChartPdfSnapshot = new HashMap<>(chartData);
    // Falls back to the selection text when chartData has no title.
    String title = java.util.Objects.toString(chartData.get("title"), typ);
    logger.logDebug("[ChartJS] Erstelle ApexChart: " + title);

    ApexChartSpec spec = DatenauswertungApexFactory.fromChartData(chartData);
    activeCenterCardName = "CHART";
    centerCardLayout.show(centerPanel, "CHART");
    chartPanel.render(spec);
    // If the chart shell fails to load, a message replaces the chart, and neither footer is shown.
    if (chartPanel.isShellFailed()) {
      zeigeKeineDatenNachricht(
          typ, "Diagramm konnte nicht geladen werden. Bitte «Aktualisieren».");
      return;
    }
    syncErklaerungFooter(typ);

    if ("Top-Kunden nach Liter".equals(typ) && topKundenChartFooter != null) {
      // A missing or non-Boolean flag counts as false.
      boolean mehr = Boolean.TRUE.equals(chartData.get("topKundenHasMore"));
      topKundenChartFooter.setVisible(mehr);
    }

    chartPanel.setVisible(true);
    centerPanel.setVisible(true);
    // Deferred so layout runs after the card switch has been processed.
    SwingUtilities.invokeLater(
        () -> {
          chartPanel.revalidate();
          chartPanel.repaint();
          centerPanel.revalidate();
          centerPanel.repaint();
          revalidate();
          repaint();
        });
  }

  /** Kalender ohne Messdaten: bei einzelnem Monat ausgewählt ebenfalls nur diesen Monat. */
  private Set<YearMonth> kalenderAnzeigeMonateBeiLeerdaten() {
    TreeSet<YearMonth> months = new TreeSet<>();
    String jahrStr = Objects.toString(jahrDropdown.getSelectedItem(), "").trim();
    Integer mOpt = monatFilterMonat1bis12();
    try {
      // The "all years" filter falls back to the current year. An unparseable year shows only the
      // current month.
      int basisJahr = DatenauswertungService.istJahrFilterAlle(jahrStr)
          ? LocalDate.now().getYear()
          : Integer.parseInt(jahrStr);
      // A selected single month limits the empty calendar to that month; otherwise all 12 months
      // of the base year are shown.
      if (mOpt != null) {
        months.add(YearMonth.of(basisJahr, mOpt.intValue()));
      } else {
        for (int mo = 1; mo <= 12; mo++) {
          months.add(YearMonth.of(basisJahr, mo));
        }
      }
    } catch (NumberFormatException ex) {
      months.add(YearMonth.from(LocalDate.now()));
    }
    return months;
  }

  @SuppressWarnings("unchecked")
  private void zeigeKalenderAnsicht(Map<String, Object> chartData) {
    List<String> labels = (List<String>) chartData.get("labels");
    List<Double> values = (List<Double>) chartData.get("values");

    kalenderAnsichtInner.removeAll();
    // Missing or mismatched lists show a text instead of the KPI row and grid.
    if (labels == null || values == null || labels.size() != values.size()) {
      JLabel leer = new JLabel("Keine Tagesdaten für die Auswahl.");
      leer.setFont(Config.getAppTextFont());
      leer.setForeground(TEXT_MUTED);
      leer.setAlignmentX(Component.LEFT_ALIGNMENT);
      kalenderAnsichtInner.add(leer);
      kalenderAnsichtInner.revalidate();
      kalenderAnsichtInner.repaint();
      return;
    }

    // Labels are ISO dates for LocalDate.parse. A null value counts as 0, and only positive values
    // are kept. Duplicate dates are summed, and unparseable labels are logged and skipped. The
    // TreeMap keeps days in date order.
    Map<LocalDate, Double> byDay = new TreeMap<>();
    for (int i = 0; i < labels.size(); i++) {
      try {
        LocalDate d = LocalDate.parse(labels.get(i));
        double v = values.get(i) != null ? values.get(i) : 0;
        if (v > 0) {
          byDay.merge(d, v, Double::sum);
        }
      } catch (Exception ex) {
        logger.logDebug("[Kalender] Ungültiges Datum: " + labels.get(i));
      }
    }
    double maxLiter = 0;
    for (double v : byDay.values()) {
      maxLiter = Math.max(maxLiter, v);
    }

    // Only days with positive volume count as production days. Example: 3 days totalling 1500
    // liters give Ø 500.
    int nDays = byDay.size();
    double total = byDay.values().stream().mapToDouble(Double::doubleValue).sum();
    LocalDate bestDate = null;
    double bestLit = 0;
    for (Map.Entry<LocalDate, Double> e : byDay.entrySet()) {
      // With a strict comparison, a tie for the best day keeps the earliest date.
      if (e.getValue() > bestLit) {
        bestLit = e.getValue();
        bestDate = e.getKey();
      }
    }

    JPanel kpiRow = new JPanel(new GridLayout(1, 4, 10, 0));
    kpiRow.setOpaque(false);
    kpiRow.setAlignmentX(Component.LEFT_ALIGNMENT);
    kpiRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 130));
    // Titles, values and sublines are matched by index. The first two tiles use the accent color.
    String[] kpiTitles = {"PRODUKTIONSTAGE", "TOTAL LITER", "BESTER TAG", "Ø PRO TAG"};
    String v0 = String.valueOf(nDays);
    String v1 = formatLiterSchweiz(total);
    // bestDate stays null when no day has positive volume, and the tiles then show a dash.
    String v2 = bestDate != null ? formatLiterSchweiz(bestLit) : "–";
    String sub2 = bestDate != null ? Config.formatDateForDisplay(bestDate) : " ";
    String v3 = nDays > 0 ? formatLiterSchweiz(total / nDays) : "–";
    String[] kpiVals = {v0, v1, v2, v3};
    String[] kpiSubs = {" ", " ", sub2, " "};
    for (int i = 0; i < 4; i++) {
      kpiRow.add(wrapKalenderKpiKachel(kpiTitles[i], kpiVals[i], kpiSubs[i], i == 0 || i == 1));
    }
    kalenderAnsichtInner.add(kpiRow);
    kalenderAnsichtInner.add(Box.createVerticalStrut(12));

    JPanel calHost = new JPanel();
    calHost.setLayout(new BoxLayout(calHost, BoxLayout.Y_AXIS));
    calHost.setOpaque(false);
    calHost.setAlignmentX(Component.LEFT_ALIGNMENT);

    // Shows the months from the year/month filter plus every month that has data. The TreeSet
    // renders them in chronological order.
    Set<YearMonth> months = new TreeSet<>();
    months.addAll(kalenderAnzeigeMonateBeiLeerdaten());
    for (LocalDate d : byDay.keySet()) {
      months.add(YearMonth.from(d));
    }
    if (months.isEmpty()) {
      months.add(YearMonth.from(LocalDate.now()));
    }
    // Scrolling targets the current calendar month only if it is among the rendered sections;
    // otherwise fokusSection stays null and no scroll happens.
    YearMonth fokusMonat = YearMonth.now();
    JPanel fokusSection = null;
    for (YearMonth ym : months) {
      JPanel section = buildKalenderMonatsSektion(ym, byDay, maxLiter);
      calHost.add(section);
      calHost.add(Box.createVerticalStrut(14));
      if (fokusSection == null && ym.equals(fokusMonat)) {
        fokusSection = section;
      }
    }
    kalenderAnsichtInner.add(calHost);
    kalenderAnsichtInner.add(Box.createVerticalStrut(4));
    kalenderAnsichtInner.add(buildKalenderVolumenLegende());
    kalenderAnsichtInner.add(Box.createVerticalGlue());
    kalenderAnsichtInner.revalidate();
    kalenderAnsichtInner.repaint();
    scrollKalenderZuMonatssektion(fokusSection);
  }

  /**
   * Nach {@code revalidate}/{@code repaint} scrollt der {@link JScrollPane} sichtbar zum
   * gewünschten Monat (z.&nbsp;B. aktueller Kalendermonat).
   */
  private void scrollKalenderZuMonatssektion(JPanel monatsSection) {
    if (monatsSection == null
        || kalenderAnsichtScroll == null
        || kalenderAnsichtInner == null) {
      return;
    }
    JPanel section = monatsSection;
    SwingUtilities.invokeLater(
        () -> {
          // Bails out only when the section is neither showing nor attached to a parent.
          if (!section.isShowing() && section.getParent() == null) {
            return;
          }
          // The second invokeLater runs after the layout queued by revalidate, so the section's
          // bounds are already laid out when they are read below.
          SwingUtilities.invokeLater(
              () -> {
                Rectangle bounds = section.getBounds();
                // Skips scrolling only when both dimensions are empty.
                if (bounds.height <= 0 && bounds.width <= 0) {
                  return;
                }
                Point inInner =
                    SwingUtilities.convertPoint(
                        section.getParent(), bounds.getLocation(), kalenderAnsichtInner);
                Rectangle target =
                    new Rectangle(
                        inInner.x,
                        inInner.y,
                        bounds.width,
                        Math.min(bounds.height, 80));
                kalenderAnsichtInner.scrollRectToVisible(target);
                JScrollBar bar = kalenderAnsichtScroll.getVerticalScrollBar();
                if (bar != null) {
                  // The largest valid scroll value is maximum minus visible amount. The target y
                  // is clamped into 0..max so setValue never overshoots near the bottom.
                  int max = Math.max(0, bar.getMaximum() - bar.getVisibleAmount());
                  bar.setValue(Math.max(0, Math.min(inInner.y, max)));
                }
              });
        });
  }

  private JPanel wrapKalenderKpiKachel(String title, String value, String subline,
      boolean accentValue) {
    StandardKpiKachel k = StandardKpiKachel.create(title);
    k.value.setText(value);
    k.value.setForeground(accentValue ? ACCENT_PRIMARY : Config.getAppTextColor());
    k.sub.setText(subline != null ? subline : " ");
    k.sub.setForeground(TEXT_MUTED);
    return k.panel;
  }

  private JPanel buildKalenderVolumenLegende() {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    row.setOpaque(false);
    row.setAlignmentX(Component.LEFT_ALIGNMENT);
    JLabel t = new JLabel("Volumen:");
    t.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
    t.setForeground(TEXT_MUTED);
    row.add(t);
    String[] names = {"gering", "mittel", "hoch", "sehr hoch"};
    Color[] cols = {
      ACCENT_LIGHT,
      ACCENT_MID,
      ACCENT_PRIMARY,
      KAL_VOLUMEN_MAX
    };
    for (int i = 0; i < names.length; i++) {
      JPanel sw = new JPanel();
      sw.setPreferredSize(new Dimension(12, 4));
      sw.setMinimumSize(new Dimension(12, 4));
      sw.setBackground(cols[i]);
      sw.setOpaque(true);
      sw.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      row.add(sw);
      JLabel l = new JLabel(names[i]);
      l.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 11f));
      l.setForeground(TEXT_MUTED);
      row.add(l);
      if (i < names.length - 1) {
        row.add(Box.createHorizontalStrut(6));
      }
    }
    return row;
  }

  private JPanel buildKalenderMonatsSektion(YearMonth ym, Map<LocalDate, Double> byDay, double maxLiter) {
    LocalDate first = ym.atDay(1);
    int daysInMonth = ym.lengthOfMonth();
    // startEmpty blank cells precede day 1, which together with the Mo–So header places each day
    // under its weekday column.
    int startEmpty = montagAlsErsterWochentagLeerfelder(first);

    JPanel section = new JPanel();
    section.setLayout(new BoxLayout(section, BoxLayout.Y_AXIS));
    section.setBackground(CARD_BG);
    section.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
        BorderFactory.createEmptyBorder(12, 14, 14, 14)));
    section.setAlignmentX(Component.LEFT_ALIGNMENT);

    JLabel title = new JLabel(formatKalenderMonatstitel(ym));
    title.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
    title.setForeground(Config.getAppTextColor());
    title.setAlignmentX(Component.LEFT_ALIGNMENT);

    JPanel header = new JPanel(new GridLayout(1, 7, 3, 0));
    header.setOpaque(false);
    header.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
    header.setAlignmentX(Component.LEFT_ALIGNMENT);
    String[] dow = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
    for (String d : dow) {
      JLabel h = new JLabel(d, SwingConstants.CENTER);
      h.setFont(Config.getAppFont().deriveFont(Font.BOLD, 11f));
      h.setForeground(TEXT_MUTED);
      header.add(h);
    }

    // Zero rows lets GridLayout add as many rows as needed for seven columns.
    JPanel grid = new JPanel(new GridLayout(0, 7, 3, 3));
    grid.setOpaque(false);
    grid.setAlignmentX(Component.LEFT_ALIGNMENT);
    for (int i = 0; i < startEmpty; i++) {
      JPanel empty = new JPanel();
      empty.setOpaque(false);
      grid.add(empty);
    }
    LocalDate heute = LocalDate.now();
    for (int day = 1; day <= daysInMonth; day++) {
      LocalDate d = ym.atDay(day);
      // Days without positive volume get null here.
      grid.add(buildKalenderTagZelle(d, byDay.get(d), maxLiter, heute));
    }
    int used = startEmpty + daysInMonth;
    // Pads the last week row to a full seven cells. For example, 2 leading blanks plus 31 days
    // gives 33 cells; 33 % 7 = 5, so 2 trailing blanks make 35 cells, or 5 rows. The outer % 7
    // turns an already full row into 0 blanks instead of 7.
    int trailing = (7 - (used % 7)) % 7;
    for (int i = 0; i < trailing; i++) {
      JPanel empty = new JPanel();
      empty.setOpaque(false);
      grid.add(empty);
    }

    section.add(title);
    section.add(Box.createVerticalStrut(10));
    section.add(header);
    section.add(Box.createVerticalStrut(3));
    section.add(grid);
    return section;
  }

  /**
   * Setzt den Hover-Zustand aller Kalendertag-Zellen zurück; danach wird der Hover ggf.
   * per {@link SwingUtilities#invokeLater} für die Zelle unter der Maus erneut gesetzt.
   */
  private void clearKalenderTagZellenHover() {
    if (kalenderAnsichtInner == null) return;
    clearKalenderTagZellenHoverRecursive(kalenderAnsichtInner);
    // Clearing first and re-marking the cell under the pointer later leaves at most one
    // highlighted cell, even when no enter/exit events arrive.
    SwingUtilities.invokeLater(this::reapplyKalenderZelleHoverUnterMaus);
  }

  private static void clearKalenderTagZellenHoverRecursive(Container root) {
    for (Component c : root.getComponents()) {
      if (c instanceof KalenderTagZellePanel z) z.setKalenderHover(false);
      if (c instanceof Container co) clearKalenderTagZellenHoverRecursive(co);
    }
  }

  private static KalenderTagZellePanel findKalenderTagZellePanelAncestor(Component c) {
    while (c != null) {
      if (c instanceof KalenderTagZellePanel z) return z;
      c = c.getParent();
    }
    return null;
  }

  /** Tiefste Komponente des Fensters an der Bildschirmposition, sonst {@code null}. */
  private static Component deepestComponentAtScreen(Window w, int screenX, int screenY) {
    if (w == null || !w.isShowing()) return null;
    Point p = new Point(screenX, screenY);
    SwingUtilities.convertPointFromScreen(p, w);
    // Points outside the window yield null, so a pointer over another window never matches a cell.
    if (!w.contains(p)) return null;
    return SwingUtilities.getDeepestComponentAt(w, p.x, p.y);
  }

  private void reapplyKalenderZelleHoverUnterMaus() {
    PointerInfo pi = MouseInfo.getPointerInfo();
    if (pi == null || kalenderAnsichtInner == null) return;
    Window w = SwingUtilities.getWindowAncestor(kalenderAnsichtInner);
    if (w == null || !w.isShowing()) return;
    Point screen = pi.getLocation();
    Component at = deepestComponentAtScreen(w, screen.x, screen.y);
    // Only cells inside the calendar view get hover again.
    if (at == null || !SwingUtilities.isDescendingFrom(at, kalenderAnsichtInner)) return;
    KalenderTagZellePanel zelle = findKalenderTagZellePanelAncestor(at);
    if (zelle != null) zelle.setKalenderHover(true);
  }

  /** Zelle mit Direktfarben und optionalem Hover-Rand. */
  private static final class KalenderTagZellePanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private boolean hover;
    private final Color borderColor;
    private final int borderThickness;
    private final boolean handCursor;

    KalenderTagZellePanel(Color borderColor, int borderThickness, boolean handCursor) {
      this.borderColor = borderColor;
      this.borderThickness = borderThickness;
      this.handCursor = handCursor;
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // Not opaque, so the rounded rectangle painted below shows the parent in its corners.
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(5, 7, 5, 7));
    }

    void setKalenderHover(boolean h) {
      // Repaints only on an actual state change.
      if (hover == h) return;
      hover = h;
      repaint();
    }

    void installKalenderZelleInteraktion() {
      MouseAdapter a =
          new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
              setKalenderHover(true);
              if (handCursor) setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e) {
              // mouseExited also fires when the pointer moves onto a child of the cell. Hover is
              // cleared only if the component under the pointer is outside this cell.
              PointerInfo pi = MouseInfo.getPointerInfo();
              // Without pointer info or a window, the state cannot be checked, so hover and cursor
              // are reset.
              if (pi == null) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
                return;
              }
              Point screen = pi.getLocation();
              Window win = SwingUtilities.getWindowAncestor(KalenderTagZellePanel.this);
              if (win == null) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
                return;
              }
              Component at = deepestComponentAtScreen(win, screen.x, screen.y);
              if (at == null || !SwingUtilities.isDescendingFrom(at, KalenderTagZellePanel.this)) {
                setKalenderHover(false);
                setCursor(Cursor.getDefaultCursor());
              }
            }
          };
      // Listeners go on the cell and on all its current descendants, so hover stays on while the
      // pointer is over child labels. Children added after this call get no listener.
      addKalenderHoverRecursive(this, a);
    }

    private static void addKalenderHoverRecursive(Container root, MouseAdapter a) {
      root.addMouseListener(a);
      for (Component c : root.getComponents()) {
        // Containers get the listener through the recursive call on root. Plain components get it
        // directly.
        if (c instanceof Container) {
          addKalenderHoverRecursive((Container) c, a);
        } else {
          c.addMouseListener(a);
        }
      }
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      int w = getWidth();
      int h = getHeight();
      // Nothing is drawn at 0–1 px, where the rounded shapes would not fit.
      if (w <= 1 || h <= 1) return;
      // A copy of the Graphics, so the antialiasing hint and stroke do not leak to later painting.
      // It is disposed at the end.
      Graphics2D g2 = (Graphics2D) g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(CARD_BG);
      // w - 1 and h - 1 keep the outline inside the component bounds.
      g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);
      Color stroke = hover ? ACCENT_PRIMARY : borderColor;
      // Hover draws the border at least 2 px wide in the accent color.
      int sw = hover ? Math.max(borderThickness, 2) : borderThickness;
      g2.setColor(stroke);
      g2.setStroke(new BasicStroke(sw));
      g2.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);
      g2.dispose();
    }
  }
}
