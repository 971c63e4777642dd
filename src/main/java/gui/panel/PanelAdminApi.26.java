package gui.panel;
import core.Config;

import gui.DesignTokens;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class PanelAdminApi extends JPanel {
    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private LocalDate signupsCalendarSelectedDay;
    private static final Color JP_API_BLUE = new Color(0x18, 0x5F, 0xA5);
    private static final Color JP_API_BORDER_CAL = new Color(0xE0, 0xE2, 0xE6);
    private static final Color JP_API_SYNC_PILL_BG = new Color(0xEA, 0xF3, 0xDE);
    private static final Color JP_API_SYNC_PILL_FG = new Color(0x27, 0x50, 0x0A);
    private static final Color JP_API_PILL_LOCAL_BG = DesignTokens.BG_PAGE_ADMIN;
    private static final Color SIGNUP_CAL_PILL_SERVER_BG = PanelAdminApi.JP_API_INFO_BG;
    private static final Color SIGNUP_CAL_PILL_SERVER_FG = JP_API_BLUE;


    private static int capacityCalendarMonthBlockBodyHeight(java.time.YearMonth ym, int cellH, int cellGap) {
        int yMonth = ym.getYear();
        int mMonth = ym.getMonthValue();
        int daysInMonth = ym.lengthOfMonth();

        // ISO day-of-week runs from 1 (Monday) to 7 (Sunday). Subtracting 1 gives the Monday-first
        // column of the 1st, from 0 to 6.
        int startDow = java.time.LocalDate.of(yMonth, mMonth, 1)
                .getDayOfWeek()
                .getValue() - 1; // Montag=0

        int totalUsed = startDow + daysInMonth;
        // The outer % 7 makes trailing 0 when the month already ends on a Sunday; without it a
        // full empty row would be added. Example: a 28-day February starting on Monday gives
        // totalUsed 28, trailing 0 and 4 rows, while a 31-day month starting on Sunday gives 6 +
        // 31 = 37, trailing 5 and 6 rows.
        int trailing = (7 - (totalUsed % 7)) % 7;
        int slotCount = totalUsed + trailing;
        int rowsUsed = slotCount / 7;

        // Height is 54 for the header (32 title band plus 22 weekday row), then the rows, then 10
        // bottom padding. With cellH 68 and gap 3, six rows give 54 + 426 + 10 = 490.
        // paintComponent repeats this formula inline, so both must change together.
        return 54 + rowsUsed * (cellH + cellGap) + 10;
    }

    /**
     * Monate für den Kapazitätskalender: einzelner Monat bei Filter, sonst alle 12 des gewählten Jahres
     * (bei ungültigem Jahresschlüssel die des aktuellen Jahres).
     */
    private List<java.time.YearMonth> yearMonthsForCapacityCalendar(Map<LocalDate, Integer> dayMap) {
        String mk = getSelectedCapacityMonthKey();
        // Any key other than "__ALL__" must be an ISO year-month such as "2024-03".
        // YearMonth.parse throws otherwise, and that exception is not caught here.
        if (!"__ALL__".equals(mk)) {
            return Collections.singletonList(java.time.YearMonth.parse(mk));
        }
        String yk = getSelectedCapacityYearKey();
        try {
            int y = Integer.parseInt(yk);
            List<java.time.YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(java.time.YearMonth.of(y, m));
            }
            return months;
        } catch (NumberFormatException ignored) {
            int y = LocalDate.now().getYear();
            List<java.time.YearMonth> months = new ArrayList<>(12);
            for (int m = 1; m <= 12; m++) {
                months.add(java.time.YearMonth.of(y, m));
            }
            return months;
        }
    }

    /**
     * Leerer Kalendertag: Datumszahl und dezente Außenlinie; heute hervorgehoben; gewählter Tag mit Akzent-Blau.
     */
    private static void paintCapacityCalendarEmptyDayCell(Graphics2D g2, int cx, int cy, int cellW, int cellH,
                                                          int day, LocalDate cellDate, LocalDate heute,
                                                          boolean selectedPendingNew) {
        boolean isToday = cellDate.equals(heute);

        java.awt.Color border = isToday
                ? DesignTokens.COLOR_SPECIAL_ACTION
                : JP_API_BORDER_CAL;
        int bw = isToday ? 2 : 1;

        java.awt.Stroke oldStroke = g2.getStroke();
        g2.setColor(Config.getAppContentBgColor());
        g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);

        // A selected day gets a double 1px blue outline instead of the today border. Today then
        // shows only in the day number's color.
        if (selectedPendingNew) {
            g2.setColor(JP_API_BLUE);
            g2.setStroke(new java.awt.BasicStroke(1f));
            g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
            g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
        } else {
            g2.setColor(border);
            g2.setStroke(new java.awt.BasicStroke(bw));
            g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
        }
        // Restores the stroke so the 2px today stroke doesn't carry over to later drawing.
        g2.setStroke(oldStroke);

        g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
        g2.setColor(isToday ? DesignTokens.COLOR_SPECIAL_ACTION : DesignTokens.TEXT_SECONDARY);
        g2.drawString(String.valueOf(day), cx + 10, cy + 16);
    }

    /**
     * Zusätzliche Außenlinie für „heute“ in Kalenderzellen, wie in {@link #paintCapacityCalendarEmptyDayCell}.
     */
    private static void paintCalendarCellTodayOutlineIfNeeded(Graphics2D g2, int cx, int cy, int cellW, int cellH,
                                                                 LocalDate cellDate, LocalDate heute) {
        // Does nothing when heute is null or the date isn't today.
        if (heute == null || !cellDate.equals(heute)) {
            return;
        }
        java.awt.Stroke oldStroke = g2.getStroke();
        g2.setStroke(new java.awt.BasicStroke(2f));
        g2.setColor(DesignTokens.COLOR_SPECIAL_ACTION);
        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
        g2.setStroke(oldStroke);
    }

    /** Platz für Monatsblöcke im Scrollpanel (abzüglich Insets). */
    private static int calendarPaintInnerWidth(javax.swing.JComponent panel) {
        Insets ins = panel.getInsets();
        int w = panel.getWidth();
        // Before the first layout the width is 0, so a 640px fallback keeps the cells sized.
        if (w <= 0) {
            return 640;
        }
        // Subtracts 8 for the 4px indent on each side; calendarPaintContentX0 adds the left one.
        int avail = w - ins.left - ins.right - 8;
        if (avail <= 0) {
            return 640;
        }
        return avail;
    }

    /** Breite nur der 7 Tages-Zellen samt Abständen (ohne Innenpadding). */
    private static int calendarMonthGridPixelWidth(int innerBlockWidthPx) {
        // Subtracts 8px block padding on each side, matching the x0 + 8 used when painting. The
        // floor of 7 keeps at least 1px per column.
        return Math.max(7, innerBlockWidthPx - 16);
    }

    /**
     * Einheitliche Zellbreite aller Monatsblöcke.
     */
    private static int calendarMonthCellWidth(int innerBlockWidthPx, int cellGapPx) {
        int cw = calendarMonthGridPixelWidth(innerBlockWidthPx);
        // Six gaps lie between seven cells. Example: inner width 620 gives a grid of 604 and a
        // cell width of (604 - 18) / 7 = 83. The floor of 1 guards against gaps wider than the
        // grid.
        return Math.max(1, (cw - 6 * cellGapPx) / 7);
    }

    /** Linker Rand des Inhaltsbereichs (Innenrand + gemeinsamer Einzug). */
    private static int calendarPaintContentX0(javax.swing.JComponent panel) {
        return panel.getInsets().left + 4;
    }

    private static int calendarPaintContentY0(javax.swing.JComponent panel) {
        return panel.getInsets().top + 4;
    }

    private final class SignupsCalendarPanel extends JPanel implements Scrollable {
        /**
         * hitRects and hitDates are parallel lists with the same index. They are rebuilt on every
         * paint, so clicks always hit what was last painted. Before the first paint, a click
         * matches nothing.
         */
        private final List<Rectangle> hitRects = new ArrayList<>();
        private final List<LocalDate> hitDates = new ArrayList<>();

        SignupsCalendarPanel() {
            setOpaque(true);
            setBackground(DesignTokens.BG_PAGE_ADMIN);
            setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            setFocusable(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the left button selects. Focus is requested even when the click misses
                    // every cell.
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    requestFocusInWindow();
                    for (int i = 0; i < hitRects.size(); i++) {
                        if (hitRects.get(i).contains(e.getPoint())) {
                            // Only the first matching cell counts. Picking a day clears any table
                            // row selection before the detail panel is refreshed.
                            signupsCalendarSelectedDay = hitDates.get(i);
                            if (onlineSignupsTable != null) {
                                onlineSignupsTable.clearSelection();
                            }
                            refreshSignupDetailPanel();
                            repaint();
                            break;
                        }
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            Map<LocalDate, List<Integer>> dayMap = buildVisibleSignupDayToRowsMap();
            List<YearMonth> months = yearMonthsForSignupCalendar(dayMap);
            int n = Math.max(1, months.size());
            int cellH = 68;
            int cellGap = 3;
            // Konservativ groß (6 Wochenzeilen), so um Monate ohne Überlappung zu schätzen.
            int estBlock = 54 + 6 * (cellH + cellGap) + 22;
            int h = 36 + n * estBlock;
            int w = 660;
            return new Dimension(w, Math.max(400, h));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            hitRects.clear();
            hitDates.clear();
            // Works on a copy so the rendering hints don't leak into other painting. It is
            // disposed on both exit paths.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Map<LocalDate, List<Integer>> dayMap = buildVisibleSignupDayToRowsMap();
            List<YearMonth> months = yearMonthsForSignupCalendar(dayMap);
            // With no months, only the message is painted and no hit rects exist, so clicks do
            // nothing.
            if (months.isEmpty()) {
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                g2.drawString("Keine Anmeldungen f\u00fcr die aktuelle Filterkombination.", calendarPaintContentX0(this) + 4, getInsets().top + 24);
                g2.dispose();
                return;
            }
            int x0 = calendarPaintContentX0(this);
            int innerW = calendarPaintInnerWidth(this);
            int cellGap = 3;
            int cellW = calendarMonthCellWidth(innerW, cellGap);
            int cellH = 68;
            int y = calendarPaintContentY0(this);
            String[] dow = { "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So" };
            LocalDate heute = LocalDate.now();
            for (YearMonth ym : months) {
                int yMonth = ym.getYear();
                int mMonth = ym.getMonthValue();
                int daysInMonth = ym.lengthOfMonth();
                int startDow = LocalDate.of(yMonth, mMonth, 1).getDayOfWeek().getValue() - 1;
                int totalUsed = startDow + daysInMonth;
                int trailing = (7 - (totalUsed % 7)) % 7;
                int slotCount = totalUsed + trailing;
                int rowsUsed = slotCount / 7;
                int blockBodyH = 54 + rowsUsed * (cellH + cellGap) + 10;

                g2.setColor(Config.getAppContentBgColor());
                g2.fillRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(JP_API_BORDER_CAL);
                g2.drawRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(DesignTokens.TEXT_PRIMARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
                String title = ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN));
                // The empty check guards substring against an empty title. The first letter is
                // upper-cased by German locale rules.
                String titleCap = title.isEmpty() ? title
                        : title.substring(0, 1).toUpperCase(Locale.GERMAN) + title.substring(1);
                java.awt.FontMetrics fmMonthTitle = g2.getFontMetrics();
                int monthTitleBandH = 32;
                // Centers the title vertically in the 32px band: baseline = top + (band − text
                // height) / 2 + ascent.
                int titleBaseline = y + (monthTitleBandH - fmMonthTitle.getHeight()) / 2 + fmMonthTitle.getAscent();
                g2.drawString(titleCap, x0 + 10, titleBaseline);
                int rowY = y + monthTitleBandH;

                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                for (int i = 0; i < 7; i++) {
                    int cx = x0 + 8 + i * (cellW + cellGap);
                    int sw = g2.getFontMetrics().stringWidth(dow[i]);
                    g2.drawString(dow[i], cx + (cellW - sw) / 2, rowY + 14);
                }
                // 32 title band plus this 22 weekday row make up the 54 header in the block
                // height.
                rowY += 22;

                for (int slot = 0; slot < slotCount; slot++) {
                    int col = slot % 7;
                    int gridRow = slot / 7;
                    int cx = x0 + 8 + col * (cellW + cellGap);
                    int cy = rowY + gridRow * (cellH + cellGap);
                    // Leading and trailing slots still advance col and gridRow but get no painting
                    // and no hit rect.
                    if (slot < startDow || slot >= startDow + daysInMonth) {
                        continue;
                    }
                    int day = slot - startDow + 1;
                    LocalDate cellDate = LocalDate.of(yMonth, mMonth, day);
                    List<Integer> mrs = dayMap.get(cellDate);
                    // Days without signups are painted plainly, yet they still get a hit rect, so
                    // they stay selectable.
                    if (mrs == null || mrs.isEmpty()) {
                        boolean emptySel = signupsCalendarSelectedDay != null && signupsCalendarSelectedDay.equals(cellDate);
                        paintCapacityCalendarEmptyDayCell(g2, cx, cy, cellW, cellH, day, cellDate, heute, emptySel);
                        hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                        hitDates.add(cellDate);
                        continue;
                    }
                    Color stripe = signupStripeColorForModelRows(mrs);
                    int syncN = 0;
                    int serverN = 0;
                    int localN = 0;
                    for (int mr : mrs) {
                        // mr is a model row index, and column 8 holds the status. Checks run in
                        // order, so each row counts in at most one pill. A row matching none of
                        // the three checks is counted only in mrs.size().
                        Object st = onlineSignupsTableModel.getValueAt(mr, 8);
                        if (isSignupRowSynced(st)) {
                            syncN++;
                        } else if (isSignupRowServerOnly(st)) {
                            serverN++;
                        } else if (isSignupRowLocalOnly(st)) {
                            localN++;
                        }
                    }
                    boolean selected = signupsCalendarSelectedDay != null && signupsCalendarSelectedDay.equals(cellDate);
                    boolean isToday = cellDate.equals(heute);

                    g2.setColor(Config.getAppContentBgColor());
                    g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);
                    if (selected) {
                        g2.setColor(JP_API_BLUE);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                        g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
                    } else if (!isToday) {
                        g2.setColor(JP_API_BORDER_CAL);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                    }
                    // Schmaler Farbbalken am linken Zellrand.
                    g2.setColor(stripe);
                    // Sits inside the 1px border: it starts 1px in and is 4px wide.
                    g2.fillRect(cx + 1, cy + 1, 4, cellH - 2);

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
                    g2.drawString(String.valueOf(day), cx + 10, cy + 16);

                    g2.setColor(DesignTokens.TEXT_PRIMARY);
                    java.awt.FontMetrics fmCount = g2.getFontMetrics();
                    // Leaves 10px padding on each side of the cell for the count label.
                    String dayCountLine = formatSignupCalendarDayCountLabel(mrs.size(), cellW - 20, fmCount);
                    g2.drawString(dayCountLine, cx + 10, cy + 32);

                    // Status-Pills (synchronisiert / nur Server / nur lokal), jeweils mit Icon und Anzahl.
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 10f));
                    java.awt.FontMetrics fmPill = g2.getFontMetrics();
                    int px = cx + 10;
                    int pyPill = cy + 40;
                    int iconSz = 12;
                    java.awt.Color syncPillBg = JP_API_SYNC_PILL_BG;
                    java.awt.Color syncPillFg = JP_API_SYNC_PILL_FG;
                    java.awt.Color srvPillBg = SIGNUP_CAL_PILL_SERVER_BG;
                    java.awt.Color srvPillFg = SIGNUP_CAL_PILL_SERVER_FG;
                    java.awt.Color locPillBg = JP_API_PILL_LOCAL_BG;
                    java.awt.Color locPillFg = DesignTokens.TEXT_SECONDARY;

                    javax.swing.ImageIcon syncIc = getOnlineSignupSynchronizedCloudIcon();
                    javax.swing.ImageIcon srvIc = getOnlineSignupServerOnlyCloudIcon();
                    javax.swing.ImageIcon locIc = getOnlineSignupLocalOnlyCloudIcon();

                    if (syncN > 0) {
                        String numS = Integer.toString(syncN);
                        // Pill width is 3 left padding + 12 icon + 2 gap + text + 4 right padding.
                        // The icon is centered in the 14px pill at offset (14 - 12) / 2 = 1. Pills
                        // run left to right, 2px apart.
                        int tw = 3 + iconSz + 2 + fmPill.stringWidth(numS) + 4;
                        g2.setColor(syncPillBg);
                        g2.fillRoundRect(px, pyPill, tw, 14, 3, 3);
                        if (syncIc != null) {
                            signupCalendarPaintTintedIcon(g2, syncIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, syncPillFg);
                        }
                        g2.setColor(syncPillFg);
                        g2.drawString(numS, px + 3 + iconSz + 2, pyPill + 11);
                        px += tw + 2;
                    }
                    if (serverN > 0) {
                        String numSrv = Integer.toString(serverN);
                        int tw2 = 3 + iconSz + 2 + fmPill.stringWidth(numSrv) + 4;
                        g2.setColor(srvPillBg);
                        g2.fillRoundRect(px, pyPill, tw2, 14, 3, 3);
                        if (srvIc != null) {
                            signupCalendarPaintTintedIcon(g2, srvIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, srvPillFg);
                        }
                        g2.setColor(srvPillFg);
                        g2.drawString(numSrv, px + 3 + iconSz + 2, pyPill + 11);
                        px += tw2 + 2;
                    }
                    if (localN > 0) {
                        String numLoc = Integer.toString(localN);
                        int tw3 = 3 + iconSz + 2 + fmPill.stringWidth(numLoc) + 4;
                        g2.setColor(locPillBg);
                        g2.fillRoundRect(px, pyPill, tw3, 14, 3, 3);
                        if (locIc != null) {
                            signupCalendarPaintTintedIcon(g2, locIc, px + 3, pyPill + (14 - iconSz) / 2, iconSz, locPillFg);
                        }
                        g2.setColor(locPillFg);
                        g2.drawString(numLoc, px + 3 + iconSz + 2, pyPill + 11);
                    }

                    // Drawn after the pills so the today outline lies on top of everything,
                    // including a selection outline.
                    paintCalendarCellTodayOutlineIfNeeded(g2, cx, cy, cellW, cellH, cellDate, heute);

                    hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                    hitDates.add(cellDate);
                }
                // The 12px gap between blocks is part of the 22 that getPreferredSize adds per
                // block.
                y += blockBodyH + 12;
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return orientation == SwingConstants.VERTICAL ? 16 : 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // One block scroll moves by a full visible page.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Width follows the viewport, so there is no horizontal scrolling and cells resize
            // with it. Height doesn't follow the viewport, so the preferred height drives vertical
            // scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }

}
