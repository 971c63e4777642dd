package gui.panel;
import core.Config;

import gui.DesignTokens;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class PanelAdminApi extends JPanel {

    private JTable localCapacityTable;
    private DefaultTableModel localCapacityTableModel;
    private LocalDate capacityCalendarSelectedFreeDay;
    private static final Color JP_API_BLUE = new Color(24, 95, 165);
    private static final Color JP_API_BORDER_CAL = new Color(224, 226, 230);
    private static final Color JP_API_BAR_BG = new Color(238, 239, 241);

    private final class CapacityCalendarPanel extends JPanel implements Scrollable {
        /**
         * Hit areas are rebuilt on every paint, so clicks always resolve against the last painted
         * layout. The three lists stay index-aligned, with one entry per painted day cell.
         */
        private final List<Rectangle> hitRects = new ArrayList<>();
        private final List<Integer> hitModelRows = new ArrayList<>();
        /** Parallel zu {@link #hitRects}: wenn {@link #hitModelRows} hier {@code -1} ist, ist die Zelle ein freier Produktionstag (Datum). */
        private final List<LocalDate> hitFreeDayDates = new ArrayList<>();

        CapacityCalendarPanel() {
            setOpaque(true);
            setBackground(DesignTokens.BG_PAGE_ADMIN);
            setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
            setFocusable(true);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    requestFocusInWindow();
                    for (int i = 0; i < hitRects.size(); i++) {
                        if (!hitRects.get(i).contains(e.getPoint())) {
                            continue;
                        }
                        // Model row of the clicked day, or -1 for a free production day whose date
                        // is then in hitFreeDayDates.
                        int mr = hitModelRows.get(i);
                        if (mr >= 0) {
                            capacityCalendarSelectedFreeDay = null;
                            if (localCapacityTable != null) {
                                // The table may be sorted or filtered. If the row is filtered out
                                // this returns -1, and the table selection stays as it was while
                                // the free-day selection is still cleared.
                                int vr = localCapacityTable.convertRowIndexToView(mr);
                                if (vr >= 0) {
                                    localCapacityTable.getSelectionModel().setSelectionInterval(vr, vr);
                                }
                            }
                        } else {
                            // A free day and a table row are mutually exclusive selections, so
                            // picking a free day clears the table selection.
                            capacityCalendarSelectedFreeDay = hitFreeDayDates.get(i);
                            if (localCapacityTable != null) {
                                localCapacityTable.clearSelection();
                            }
                        }
                        refreshCapacityDetailFromSelection();
                        repaint();
                        break;
                    }
                }
            });
        }

        @Override
        public Dimension getPreferredSize() {
            // These height figures must match the paint loop (cell height 72, gap 3, 12 px between
            // month blocks), or the scroll pane will cut off or pad the last month.
            Map<LocalDate, Integer> dayMap = buildVisibleCapacityDayMap();
            List<YearMonth> months = yearMonthsForCapacityCalendar(dayMap);
            int cellH = 72;
            int cellGap = 3;
            Insets ins = getInsets();
            int y0 = ins.top + 4;
            int sumBodies = 0;
            for (YearMonth ym : months) {
                sumBodies += capacityCalendarMonthBlockBodyHeight(ym, cellH, cellGap) + 12;
            }
            int h = y0 + sumBodies + ins.bottom + 4;
            int w = 660;
            // The height never drops below 360, even when no month is shown.
            return new Dimension(w, Math.max(360, h));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Clearing here also covers the empty-state return below, so clicks hit nothing while
            // no calendar is drawn.
            hitRects.clear();
            hitModelRows.clear();
            hitFreeDayDates.clear();
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Map<LocalDate, Integer> dayMap = buildVisibleCapacityDayMap();
            List<YearMonth> months = yearMonthsForCapacityCalendar(dayMap);
            if (months.isEmpty()) {
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                g2.drawString("Keine Produktionstage für die aktuelle Filterkombination.", calendarPaintContentX0(this) + 4, getInsets().top + 24);
                g2.dispose();
                return;
            }

            int x0 = calendarPaintContentX0(this);
            int innerW = calendarPaintInnerWidth(this);
            int cellGap = 3;
            int cellW = calendarMonthCellWidth(innerW, cellGap);
            int cellH = 72;
            int y = calendarPaintContentY0(this);
            final String[] dow = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};

            int selMr = -1;
            if (localCapacityTable != null && localCapacityTable.getSelectedRow() >= 0) {
                // Converted to a model index because dayMap values and hitModelRows hold model
                // rows, not view rows.
                selMr = localCapacityTable.convertRowIndexToModel(localCapacityTable.getSelectedRow());
            }

            for (YearMonth ym : months) {
                int yMonth = ym.getYear();
                int mMonth = ym.getMonthValue();
                int daysInMonth = ym.lengthOfMonth();
                // This is the Monday-based column of the 1st, where Monday is 0 and Sunday is 6.
                int startDow = LocalDate.of(yMonth, mMonth, 1).getDayOfWeek().getValue() - 1;
                int totalUsed = startDow + daysInMonth;
                // The outer % 7 gives 0 when the month already ends on a Sunday. Example: starting
                // on a Wednesday with 31 days gives startDow 2, totalUsed 33 and trailing 2, so
                // there are 35 slots in 5 rows.
                int trailing = (7 - totalUsed % 7) % 7;
                int slotCount = totalUsed + trailing;
                int rowsUsed = slotCount / 7;
                // Titelband (32) + Wochentagszeile (22) + Zellraster + unterer Puffer
                int blockBodyH = 54 + rowsUsed * (cellH + cellGap) + 10;
                LocalDate heute = LocalDate.now();

                g2.setColor(Config.getAppContentBgColor());
                g2.fillRoundRect(x0, y, innerW, blockBodyH, 6, 6);
                g2.setColor(JP_API_BORDER_CAL);
                g2.drawRoundRect(x0, y, innerW, blockBodyH, 6, 6);

                g2.setColor(DesignTokens.TEXT_PRIMARY);
                g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 15f));
                String title = ym.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.GERMAN));
                String titleCap = title.isEmpty() ? title
                        : title.substring(0, 1).toUpperCase(Locale.GERMAN) + title.substring(1);
                FontMetrics fmMonthTitle = g2.getFontMetrics();
                int monthTitleBandH = 32;
                // Centers the title text vertically within the 32 px title band.
                int titleBaseline = y + (monthTitleBandH - fmMonthTitle.getHeight()) / 2 + fmMonthTitle.getAscent();
                g2.drawString(titleCap, x0 + 10, titleBaseline);

                int rowY = y + monthTitleBandH;
                g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
                g2.setColor(DesignTokens.TEXT_SECONDARY);
                for (int i = 0; i < 7; i++) {
                    // Uses the same column x-formula as the day cells, so each label sits centered
                    // over its column.
                    int cx = x0 + 8 + i * (cellW + cellGap);
                    int sw = g2.getFontMetrics().stringWidth(dow[i]);
                    g2.drawString(dow[i], cx + (cellW - sw) / 2, rowY + 14);
                }
                rowY += 22;

                for (int slot = 0; slot < slotCount; slot++) {
                    int col = slot % 7;
                    int gridRow = slot / 7;
                    int cx = x0 + 8 + col * (cellW + cellGap);
                    int cy = rowY + gridRow * (cellH + cellGap);

                    // Leading and trailing padding slots keep their grid position but draw nothing
                    // and are not clickable.
                    if (slot < startDow || slot >= startDow + daysInMonth) {
                        continue;
                    }
                    int day = slot - startDow + 1;
                    LocalDate cellDate = LocalDate.of(yMonth, mMonth, day);
                    Integer mr = dayMap.get(cellDate);
                    // Dates without an entry in dayMap are shown as free production days.
                    if (mr == null) {
                        boolean pendingSel = capacityCalendarSelectedFreeDay != null
                                && capacityCalendarSelectedFreeDay.equals(cellDate);
                        paintCapacityCalendarEmptyDayCell(g2, cx, cy, cellW, cellH, day, cellDate, heute, pendingSel);
                        hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                        hitModelRows.add(-1);
                        hitFreeDayDates.add(cellDate);
                        continue;
                    }

                    // Model columns used here are 2 for maxKg, 3 for resKg, 4 for anmKg and 6 for
                    // the availability text.
                    String avail = String.valueOf(localCapacityTableModel.getValueAt(mr, 6));
                    Color stripe = capacityStripeColorForAvailabilityDisplay(avail);
                    double maxKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 2));
                    double resKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 3));
                    double anmKg = parseCapacityCellDouble(localCapacityTableModel.getValueAt(mr, 4));
                    boolean selected = (mr == selMr);
                    boolean isToday = cellDate.equals(heute);

                    Color bg = Config.getAppContentBgColor();
                    g2.setColor(bg);
                    g2.fillRoundRect(cx, cy, cellW, cellH, 4, 4);
                    if (selected) {
                        g2.setColor(JP_API_BLUE);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                        g2.drawRoundRect(cx + 1, cy + 1, cellW - 2, cellH - 2, 3, 3);
                    } else if (!isToday) {
                        g2.setColor(JP_API_BORDER_CAL);
                        g2.drawRoundRect(cx, cy, cellW, cellH, 4, 4);
                    }
                    g2.setColor(stripe);
                    g2.fillRect(cx + 1, cy + 1, 4, cellH - 2);

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 11f));
                    g2.drawString(String.valueOf(day), cx + 10, cy + 16);

                    // The load bar is drawn only when the day has a positive maximum.
                    if (maxKg > 0.0) {
                        int pct = capacityUtilizationPercentForDisplay(maxKg, resKg, anmKg);
                        int barW = cellW - 18;
                        int barH = 4;
                        int bx = cx + 10;
                        int by = cy + 22;
                        g2.setColor(JP_API_BAR_BG);
                        g2.fillRoundRect(bx, by, barW, barH, 2, 2);
                        g2.setColor(capacityLoadBarColorForPercent(pct));
                        // Integer width, for example barW 62 at 50 % gives 31 px. Negative
                        // percentages are clamped to an empty bar.
                        g2.fillRoundRect(bx, by, Math.max(0, barW * pct / 100), barH, 2, 2);
                    }

                    g2.setColor(DesignTokens.TEXT_SECONDARY);
                    g2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 10f));
                    String line = formatCapacityKgDeCH(anmKg) + " / " + formatCapacityKgDeCH(maxKg) + " kg";
                    g2.drawString(line, cx + 10, cy + cellH - 8);

                    paintCalendarCellTodayOutlineIfNeeded(g2, cx, cy, cellW, cellH, cellDate, heute);

                    hitRects.add(new Rectangle(cx, cy, cellW, cellH));
                    hitModelRows.add(mr);
                    hitFreeDayDates.add(null);
                }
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
            // A block scroll moves by one full visible page.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        /**
         * Tracking the viewport width makes the cell width follow the visible width. Not tracking
         * the height lets the month blocks scroll vertically.
         */
        @Override
        public boolean getScrollableTracksViewportWidth() {
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return false;
        }
    }
}
