package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class PanelAdminApi extends JPanel {

    private DefaultTableModel onlineSignupsTableModel;

    private JTable localCapacityTable;

    private DefaultTableModel localCapacityTableModel;

    private JButton signupsViewModeButton;
    private ImageIcon signupsViewListIconNormal;
    private ImageIcon signupsViewCalendarIconNormal;
    private boolean signupsCalendarMode = true;
    private JComboBox<String> signupsYearFilterCombo;
    private final List<String> signupsYearComboKeys = new ArrayList<>();

    private JButton capacityTogglePastButton;
    private JButton capacityViewModeButton;
    private ImageIcon capacityViewListIconNormal;
    private ImageIcon capacityViewCalendarIconNormal;
    private JComboBox<String> capacityMonthFilterCombo;
    private final List<String> capacityMonthComboKeys = new ArrayList<>();
    private JComboBox<String> capacityYearFilterCombo;
    private final List<String> capacityYearComboKeys = new ArrayList<>();
    private JPanel capacityViewSwitchCard;
    private CardLayout capacityViewSwitchLayout;
    private CapacityCalendarPanel capacityCalendarPanel;
    private boolean capacityCalendarMode = true;
    /** Im Kalender ausgewählter Tag mit freier Kapazität. */
    private LocalDate capacityCalendarSelectedFreeDay;
    /** Verhindert Listener-Feedback beim programmgesteuerten Setzen der Perioden-Kombos. */
    private boolean adminApiPeriodComboProgrammatic;
    /** „Alle Monate“ wurde vom Nutzer explizit gewählt (nicht nur als Standardwert). */
    private boolean capacityMonthExplicitAllMonths;

    /** Entfernen-Button mit Papierkorb-Icon (Fallback: ✕). */
    private JButton createSetupWizardRemoveIconButton(String toolTipText, ActionListener action) {
        JButton btn = new JButton();
        btn.setText("");
        // If the SVG cannot be loaded, a ✕ character is shown instead.
        ImageIcon trashIc = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/trash.svg", 16);
        if (trashIc != null) {
            btn.setIcon(trashIc);
            // Using the same icon for the disabled state stops Swing from drawing its own
            // greyed-out version.
            btn.setDisabledIcon(trashIc);
        } else {
            btn.setText("\u2715");
            btn.setFont(btn.getFont().deriveFont(Font.PLAIN, 14f));
        }
        btn.setForeground(DesignTokens.TEXT_SECONDARY);
        btn.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        btn.setContentAreaFilled(false);
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btn.setToolTipText(toolTipText);
        btn.addActionListener(action);
        return btn;
    }

    /** Icon-Schalter Listen-/Kalenderansicht (Kapazitäten und Abholungen online). */
    private JButton createViewModeToggleButton(Runnable onToggle) {
        JButton b = new JButton();
        b.setText("");
        b.setHorizontalAlignment(SwingConstants.CENTER);
        b.setVerticalAlignment(SwingConstants.CENTER);
        b.setFocusPainted(false);
        b.setRolloverEnabled(true);
        b.setMargin(new Insets(4, 6, 4, 6));
        // The button itself keeps no mode. The callback decides what to switch.
        b.addActionListener(e -> onToggle.run());
        return b;
    }

    private static void applyViewModeToggleChrome(JButton b) {
        // App-Inhaltshintergrund (Theme) mit kräftigem Rahmen.
        b.setBackground(Config.getAppContentBgColor());
        b.setForeground(DesignTokens.TEXT_SECONDARY);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1));
    }

    private void refreshCapacityViewModeToggleButton() {
        if (capacityViewModeButton == null) {
            return;
        }
        ImageIcon ic = capacityCalendarMode ? capacityViewCalendarIconNormal : capacityViewListIconNormal;
        // If the icon did not load, the previous icon stays. The tooltip names the current view
        // and what a click switches to.
        if (ic != null) {
            capacityViewModeButton.setIcon(ic);
            capacityViewModeButton.setDisabledIcon(ic);
        }
        capacityViewModeButton.setToolTipText(
                capacityCalendarMode
                        ? "Kalenderansicht – Klick für Listenansicht"
                        : "Listenansicht – Klick für Kalenderansicht");
        applyViewModeToggleChrome(capacityViewModeButton);
        // Setting preferred, minimum and maximum size keeps the button a fixed 36×36 square in any
        // layout.
        final int size = 36;
        capacityViewModeButton.setPreferredSize(new Dimension(size, size));
        capacityViewModeButton.setMinimumSize(new Dimension(size, size));
        capacityViewModeButton.setMaximumSize(new Dimension(size, size));
    }

    private void refreshSignupsViewModeToggleButton() {
        if (signupsViewModeButton == null) {
            return;
        }
        ImageIcon ic = signupsCalendarMode ? signupsViewCalendarIconNormal : signupsViewListIconNormal;
        if (ic != null) {
            signupsViewModeButton.setIcon(ic);
            signupsViewModeButton.setDisabledIcon(ic);
        }
        signupsViewModeButton.setToolTipText(
                signupsCalendarMode
                        ? "Kalenderansicht – Klick für Listenansicht"
                        : "Listenansicht – Klick für Kalenderansicht");
        applyViewModeToggleChrome(signupsViewModeButton);
        final int size = 36;
        signupsViewModeButton.setPreferredSize(new Dimension(size, size));
        signupsViewModeButton.setMinimumSize(new Dimension(size, size));
        signupsViewModeButton.setMaximumSize(new Dimension(size, size));
    }

    /** Blauer Aktivzustand, sonst neutrale Darstellung. */
    private static void applyCapacityViewToggleStyle(JButton b, boolean active) {
        Color blue = JP_API_BLUE;
        if (active) {
            b.setBackground(blue);
            b.setForeground(Color.WHITE);
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setBorder(BorderFactory.createLineBorder(blue, 1));
        } else {
            b.setBackground(Config.getAppContentBgColor());
            b.setForeground(DesignTokens.TEXT_SECONDARY);
            b.setOpaque(true);
            b.setContentAreaFilled(true);
            b.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1));
        }
    }

    /**
     * Umschalter Liste / Kalender.
     */
    private void setCapacityCalendarMode(boolean calendar) {
        capacityCalendarMode = calendar;
        if (!calendar) {
            // A day chosen in the calendar has no meaning in the list, so leaving the calendar
            // clears it.
            capacityCalendarSelectedFreeDay = null;
        }
        refreshCapacityViewModeToggleButton();
        // List mode hides columns 3, 7 and 8; calendar mode shows them again.
        applyCapacityListColumnVisibilityForMockup(!calendar);
        if (capacityViewSwitchLayout != null && capacityViewSwitchCard != null) {
            capacityViewSwitchLayout.show(capacityViewSwitchCard, calendar ? "calendar" : "table");
        }
        if (capacityCalendarPanel != null) {
            capacityCalendarPanel.revalidate();
            capacityCalendarPanel.repaint();
        }
        // The filter runs after the mode is stored, because it depends on the current view. The
        // past-day toggle is updated last for the same reason.
        applyCapacitiesFilter();
        updateCapacityPastToggleState();
    }

    private void updateCapacityPastToggleState() {
        if (capacityTogglePastButton == null) {
            return;
        }
        final boolean apiOk = AdminApiConfig.isAdminApiKeyVerified();
        // Without a verified admin API key the button is disabled with no tooltip, whatever the
        // view.
        if (!apiOk) {
            capacityTogglePastButton.setEnabled(false);
            capacityTogglePastButton.setToolTipText(null);
            return;
        }
        if (capacityCalendarMode) {
            capacityTogglePastButton.setEnabled(false);
            capacityTogglePastButton.setToolTipText(
                    "In der Kalenderansicht werden vergangene Produktionstage immer angezeigt.");
        } else {
            capacityTogglePastButton.setEnabled(true);
            capacityTogglePastButton.setToolTipText(null);
        }
    }

    /** Schmale Liste: Spalten 3, 7 und 8 ausblenden, sonst wieder mit Standardbreite einblenden. */
    private void applyCapacityListColumnVisibilityForMockup(boolean slimList) {
        if (localCapacityTable == null) {
            return;
        }
        // Each pair is {column index, preferred width when shown}. The table must have at least 9
        // columns.
        final int[][] cols = { {3, 96}, {7, 130}, {8, 150} };
        for (int[] c : cols) {
            TableColumn col = localCapacityTable.getColumnModel().getColumn(c[0]);
            if (slimList) {
                // Min is lowered before max, so a max of 0 never falls below the min.
                col.setMinWidth(0);
                col.setMaxWidth(0);
                col.setWidth(0);
                col.setPreferredWidth(0);
            } else {
                // Max is raised before min and preferred width are set. Otherwise TableColumn
                // would clamp the restored widths to the old max of 0.
                col.setMaxWidth(Integer.MAX_VALUE);
                col.setMinWidth(40);
                col.setPreferredWidth(c[1]);
            }
        }
    }

    /** Monat-Kombo zeigt nur den Monatsnamen (Jahreszahl steht in der Jahr-Kombo). */
    private static String formatCapacityMonthComboLabel(String key) {
        if ("__ALL__".equals(key)) {
            return "Alle Monate";
        }
        // The key must be yyyy-MM, otherwise YearMonth.parse throws. The label is the German short
        // month name only.
        YearMonth ym = YearMonth.parse(key);
        return ym.atDay(1).format(DateTimeFormatter.ofPattern("MMM", Locale.GERMAN));
    }

    /** Jahr-Kombo: einzelnes Kalenderjahr. */
    private static String formatCapacityYearComboLabel(String key) {
        return key;
    }

    /** Vorherige Monatsauswahl plausibel ins gewählte Jahr übernehmen. */
    private static int resolveAdminApiMonthComboRestoreIndex(List<String> keysOut,
            String previousMonthKey, int selectedYear, boolean explicitAllMonthsChoice) {
        // „Alle Monate“ bleibt nur, wenn der Nutzer die Zeile explizit gewählt hat (nicht Sentinel).
        int restore;
        // A remembered "All months" (__ALL__) is kept only if the user picked it. Otherwise the
        // same month is tried in the newly selected year, e.g. previous "2024-03" with selected
        // year 2025 gives index 3 for "2025-03" (index 0 is __ALL__). Then the current month is
        // tried, and finally index 0.
        if ("__ALL__".equals(previousMonthKey)) {
            restore = explicitAllMonthsChoice ? keysOut.indexOf("__ALL__") : -1;
        } else {
            restore = keysOut.indexOf(previousMonthKey);
            if (restore < 0 && previousMonthKey != null && !previousMonthKey.isEmpty()) {
                try {
                    YearMonth prevYm = YearMonth.parse(previousMonthKey);
                    // A key that is not in yyyy-MM form makes YearMonth.parse throw. That is
                    // ignored and restore stays negative, so the next fallbacks apply.
                    restore = keysOut.indexOf(YearMonth.of(selectedYear, prevYm.getMonthValue()).toString());
                } catch (Exception ignore) {
                }
            }
        }
        if (restore < 0) {
            YearMonth nowYm = YearMonth.now();
            // The current month is only a fallback when the selected year is the current year,
            // because the list holds only the selected year's months.
            if (nowYm.getYear() == selectedYear) {
                restore = keysOut.indexOf(nowYm.toString());
            }
        }
        if (restore < 0) {
            restore = 0;
        }
        return restore;
    }

    private static String defaultAdminApiYearKey() {
        return String.valueOf(LocalDate.now().getYear());
    }

    private String getSelectedCapacityYearKey() {
        if (capacityYearFilterCombo == null || capacityYearComboKeys.isEmpty()) {
            // With no combo, no keys or no valid selection, the current year is used.
            return defaultAdminApiYearKey();
        }
        final int i = capacityYearFilterCombo.getSelectedIndex();
        if (i < 0 || i >= capacityYearComboKeys.size()) {
            return defaultAdminApiYearKey();
        }
        return capacityYearComboKeys.get(i);
    }

    private String getSelectedSignupYearKey() {
        if (signupsYearFilterCombo == null || signupsYearComboKeys.isEmpty()) {
            return defaultAdminApiYearKey();
        }
        final int i = signupsYearFilterCombo.getSelectedIndex();
        if (i < 0 || i >= signupsYearComboKeys.size()) {
            return defaultAdminApiYearKey();
        }
        return signupsYearComboKeys.get(i);
    }

    private void rebuildCapacityYearFilterOptions() {
        if (capacityYearFilterCombo == null || localCapacityTableModel == null) {
            return;
        }
        // The previous key must be read before removeAllItems, because clearing the combo changes
        // its selected index.
        final String previous = getSelectedCapacityYearKey();
        final TreeSet<Integer> yearsAsc = new TreeSet<>();
        final String datePattern = Config.getDateFormatPattern();
        final DateTimeFormatter fmt = DateTimeFormatter.ofPattern(datePattern);
        // Years before (current year − 9) from table rows are ignored. The current and the next
        // year are always offered, even when there are no rows.
        final int minYear = LocalDate.now().getYear() - 9;
        final int yNowCap = LocalDate.now().getYear();
        yearsAsc.add(yNowCap);
        yearsAsc.add(yNowCap + 1);
        for (int r = 0; r < localCapacityTableModel.getRowCount(); r++) {
            try {
                // Column 1 must hold the date in Config's date pattern. Rows that fail to parse
                // add no year.
                final LocalDate d = LocalDate.parse(String.valueOf(localCapacityTableModel.getValueAt(r, 1)), fmt);
                final int y = d.getYear();
                if (y >= minYear) {
                    yearsAsc.add(y);
                }
            } catch (Exception ignore) {
            }
        }
        // The flag tells the combo listeners to ignore the selection events caused by clearing and
        // refilling the combo. The finally block resets it even if something throws.
        adminApiPeriodComboProgrammatic = true;
        try {
            capacityYearFilterCombo.removeAllItems();
            capacityYearComboKeys.clear();
            // Years are listed newest first. The current year is always in the list, so the
            // restore below never falls back to the -1 branch.
            for (Integer y : yearsAsc.descendingSet()) {
                final String k = String.valueOf(y);
                capacityYearComboKeys.add(k);
                capacityYearFilterCombo.addItem(formatCapacityYearComboLabel(k));
            }
            final String cyPick = defaultAdminApiYearKey();
            int restore = capacityYearComboKeys.indexOf(previous);
            if (restore < 0) {
                restore = capacityYearComboKeys.indexOf(cyPick);
            }
            capacityYearFilterCombo.setSelectedIndex(restore >= 0 ? restore : 0);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void rebuildSignupYearFilterOptions() {
        if (signupsYearFilterCombo == null || onlineSignupsTableModel == null) {
            return;
        }
        final String previous = getSelectedSignupYearKey();
        final TreeSet<Integer> yearsAsc = new TreeSet<>();
        final String datePattern = Config.getDateFormatPattern();
        final DateTimeFormatter fmt = DateTimeFormatter.ofPattern(datePattern);
        final int minYear = LocalDate.now().getYear() - 9;
        final int syNow = LocalDate.now().getYear();
        yearsAsc.add(syNow);
        yearsAsc.add(syNow + 1);
        for (int r = 0; r < onlineSignupsTableModel.getRowCount(); r++) {
            try {
                // For sign-ups, the date is read from column 2.
                final LocalDate d = LocalDate.parse(String.valueOf(onlineSignupsTableModel.getValueAt(r, 2)), fmt);
                final int y = d.getYear();
                if (y >= minYear) {
                    yearsAsc.add(y);
                }
            } catch (Exception ignore) {
            }
        }
        // Same guard as for the capacity years, so listeners ignore the rebuild.
        adminApiPeriodComboProgrammatic = true;
        try {
            signupsYearFilterCombo.removeAllItems();
            signupsYearComboKeys.clear();
            for (Integer y : yearsAsc.descendingSet()) {
                final String k = String.valueOf(y);
                signupsYearComboKeys.add(k);
                signupsYearFilterCombo.addItem(formatCapacityYearComboLabel(k));
            }
            final String cyPick = defaultAdminApiYearKey();
            int restore = signupsYearComboKeys.indexOf(previous);
            if (restore < 0) {
                restore = signupsYearComboKeys.indexOf(cyPick);
            }
            signupsYearFilterCombo.setSelectedIndex(restore >= 0 ? restore : 0);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void syncCapacityYearComboFromMonthSelection() {
        if (capacityYearFilterCombo == null) {
            return;
        }
        final String mk = getSelectedCapacityMonthKey();
        adminApiPeriodComboProgrammatic = true;
        try {
            // Sentinel „Alle Monate“: Jahr-Auswahl nicht überschreiben.
            if (!"__ALL__".equals(mk)) {
                final int y = YearMonth.parse(mk).getYear();
                final String yk = String.valueOf(y);
                int idx = capacityYearComboKeys.indexOf(yk);
                // If the month's year is missing, the year list is rebuilt and checked again. If
                // it is still missing, the year selection is left unchanged.
                if (idx < 0) {
                    rebuildCapacityYearFilterOptions();
                    idx = capacityYearComboKeys.indexOf(yk);
                }
                if (idx >= 0) {
                    capacityYearFilterCombo.setSelectedIndex(idx);
                }
            }
            // The year combo is re-enabled on every call, including when "All months" is selected.
            capacityYearFilterCombo.setEnabled(true);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private void syncSignupYearComboFromMonthSelection() {
        if (signupsYearFilterCombo == null) {
            return;
        }
        final String mk = getSelectedSignupMonthKey();
        adminApiPeriodComboProgrammatic = true;
        try {
            // Sentinel „Alle Monate“: Jahr-Auswahl nicht überschreiben.
            if (!"__ALL__".equals(mk)) {
                final int y = YearMonth.parse(mk).getYear();
                final String yk = String.valueOf(y);
                int idx = signupsYearComboKeys.indexOf(yk);
                if (idx < 0) {
                    rebuildSignupYearFilterOptions();
                    idx = signupsYearComboKeys.indexOf(yk);
                }
                if (idx >= 0) {
                    signupsYearFilterCombo.setSelectedIndex(idx);
                }
            }
            signupsYearFilterCombo.setEnabled(true);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
    }

    private String getSelectedCapacityMonthKey() {
        if (capacityMonthFilterCombo == null || capacityMonthComboKeys.isEmpty()) {
            // With no combo, no keys or no valid selection, the result is the "All months"
            // sentinel.
            return "__ALL__";
        }
        final int i = capacityMonthFilterCombo.getSelectedIndex();
        if (i < 0 || i >= capacityMonthComboKeys.size()) {
            return "__ALL__";
        }
        return capacityMonthComboKeys.get(i);
    }

    private void rebuildCapacityMonthFilterOptions() {
        if (capacityMonthFilterCombo == null || localCapacityTableModel == null) {
            return;
        }
        // The month key is captured before the combo is cleared, so it can be restored afterwards.
        final String previous = getSelectedCapacityMonthKey();
        int yearForList;
        try {
            // A year key that is not a number falls back to the current year.
            yearForList = Integer.parseInt(getSelectedCapacityYearKey());
        } catch (NumberFormatException e) {
            yearForList = LocalDate.now().getYear();
        }
        adminApiPeriodComboProgrammatic = true;
        try {
            capacityMonthFilterCombo.removeAllItems();
            capacityMonthComboKeys.clear();
            // __ALL__ is always index 0, followed by the 12 months of the selected year, 13
            // entries in total. A restore fallback of 0 therefore means "All months".
            capacityMonthComboKeys.add("__ALL__");
            capacityMonthFilterCombo.addItem(formatCapacityMonthComboLabel("__ALL__"));
            for (int m = 1; m <= 12; m++) {
                final String k = YearMonth.of(yearForList, m).toString();
                capacityMonthComboKeys.add(k);
                capacityMonthFilterCombo.addItem(formatCapacityMonthComboLabel(k));
            }
            final int restore = resolveAdminApiMonthComboRestoreIndex(capacityMonthComboKeys, previous, yearForList,
                    capacityMonthExplicitAllMonths);
            capacityMonthFilterCombo.setSelectedIndex(restore);
        } finally {
            adminApiPeriodComboProgrammatic = false;
        }
        // The year options are rebuilt after the months, and then the year combo is aligned with
        // the restored month's year.
        rebuildCapacityYearFilterOptions();
        syncCapacityYearComboFromMonthSelection();
    }

    /** Streifenfarbe: „Offen“ grün, „Nur intern“ blau, sonst grau. */
    private static Color capacityStripeColorForAvailabilityDisplay(String availabilityDisplay) {
        // The comparison is exact and case-sensitive; any other text gets grey.
        if ("Offen".equals(availabilityDisplay)) {
            return JP_API_GREEN;
        }
        if ("Nur intern".equals(availabilityDisplay)) {
            return JP_API_BLUE;
        }
        return JP_API_GRAY;
    }

    /** Balkenfarbe der Auslastung: ab 90 % rot, ab 60 % orange, sonst grün. */
    private static Color capacityLoadBarColorForPercent(double pct) {
        // The thresholds are inclusive: exactly 90.0 is red and exactly 60.0 is orange.
        if (pct >= 90.0) {
            return JP_API_RED;
        }
        if (pct >= 60.0) {
            return JP_API_ORANGE;
        }
        return JP_API_GREEN;
    }

    /** Auslastung gesamt für den Balken (Anteil genutzter Kilo an der Abgabe-Kapazität). */
    private static int capacityUtilizationPercentForDisplay(double maxKg, double resKg, double anmKg) {
        // A max of zero or less gives 0 %, which avoids dividing by zero.
        if (maxKg <= 0) {
            return 0;
        }
        final double used = resKg + anmKg;
        // The sum of reserved and signed-up kilos is used. Example: max 1000, res 400, anm 250
        // gives 65. Overbooking is capped, so 1200 used also gives 100.
        return (int) Math.min(100, Math.round(used / maxKg * 100.0));
    }

    private static double parseCapacityCellDouble(Object v) {
        if (v == null) {
            return 0.0;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        try {
            // Apostrophes are stripped as thousands separators, so "1'250" becomes 1250. Other
            // text that does not parse yields 0.0, as does null.
            return Double.parseDouble(v.toString().replace("'", "").trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static String formatCapacityKgDeCH(double kg) {
        // Uses Locale.GERMANY grouping with no decimals, e.g. 1250.4 becomes "1.250".
        return String.format(Locale.GERMANY, "%,.0f", kg);
    }

    private static boolean isOnlineCapacityStatusDeleted(String status) {
        // The match is case-insensitive and ignores surrounding spaces. Null counts as not
        // deleted.
        return status != null && "DELETED".equalsIgnoreCase(status.trim());
    }

    // Farben der Statusanzeigen (Kapazitäten / Online-Anmeldungen)
    private static final Color JP_API_GREEN = new Color(99, 153, 34);
    private static final Color JP_API_BLUE = new Color(24, 95, 165);
    private static final Color JP_API_ORANGE = new Color(239, 159, 39);
    private static final Color JP_API_GRAY = new Color(136, 136, 136);
    private static final Color JP_API_RED = new Color(226, 75, 74); }
