package gui.panel;

import core.AdminApiConfig;
import core.Config;

import gui.DesignTokens;
import gui.component.StatusBadgeTableValue;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import util.UIUtils;

public class PanelAdminApi extends JPanel {

    private JTable onlineSignupsTable;
    private DefaultTableModel onlineSignupsTableModel;
    private boolean signupsCalendarMode = true;
    private JComboBox<String> signupsMonthFilterCombo;
    /**
     * Kept index-parallel to the items of signupsMonthFilterCombo.
     */
    private final List<String> signupsMonthComboKeys = new ArrayList<>();
    private JPanel signupsViewSwitchCard;
    private CardLayout signupsViewSwitchLayout;
    private JPanel signupsKpiRow;
    private SignupsCalendarPanel signupsCalendarPanel;
    // Kalender pro Tag
    private JPanel signupsDetailBodyPanel;
    private JLabel signupsKpiAnzahlValue;
    private JLabel signupsKpiSyncValue;
    private JLabel signupsKpiServerHint;
    private JLabel signupsKpiKgValue;
    private static final Color JP_API_BORDER_LIGHT = new Color(232, 233, 236);
    private static final Color JP_API_SYNC_PILL_BG = new Color(234, 243, 222);
    private static final Color JP_API_SYNC_PILL_FG = new Color(39, 80, 10);
    private static final Color JP_API_PILL_LOCAL_BG = DesignTokens.BG_PAGE_ADMIN;
    private static final Color SIGNUP_CAL_PILL_SERVER_BG = PanelAdminApi.JP_API_INFO_BG;
    private static final Color SIGNUP_CAL_PILL_SERVER_FG = PanelAdminApi.JP_API_BLUE;
    private JButton signupsTogglePastButton;

    /**
     * Count 1 gives "Anmeldung"; any other count, including 0, gives "Anmeldungen".
     */
    private void addSignupDetailDayTitle(LocalDate day, int count, DateTimeFormatter dFmt) {
        String dd = day.format(dFmt);
        String suf = count == 1 ? "" : "en";
        JLabel h = new JLabel(dd + " — " + count + " Anmeldung" + suf);
        h.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
        h.setForeground(DesignTokens.TEXT_PRIMARY);
        h.setAlignmentX(Component.LEFT_ALIGNMENT);
        signupsDetailBodyPanel.add(h);
        signupsDetailBodyPanel.add(Box.createVerticalStrut(8));
    }


    /**
     * Column 2 holds the date as text in the configured date pattern. A null cell or any parse
     * failure gives null instead of an exception.
     */
    private LocalDate parseSignupModelRowDate(int modelRow, DateTimeFormatter dFmt) {
        try {
            return LocalDate.parse(String.valueOf(onlineSignupsTableModel.getValueAt(modelRow, 2)), dFmt);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Iterates view rows, so only rows that pass the current sorter and filter are counted. It
     * returns model indices. Rows whose date cannot be parsed never match. The result is empty
     * when the table or the day is null.
     */
    private List<Integer> visibleModelRowsForSignupDate(LocalDate day) {
        List<Integer> out = new ArrayList<>();
        if (onlineSignupsTable == null || day == null) {
            return out;
        }
        DateTimeFormatter dFmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        for (int vr = 0; vr < onlineSignupsTable.getRowCount(); vr++) {
            int mr = onlineSignupsTable.convertRowIndexToModel(vr);
            LocalDate d = parseSignupModelRowDate(mr, dFmt);
            if (day.equals(d)) {
                out.add(mr);
            }
        }
        return out;
    }


    /**
     * Column layout read here: 3 kg, 4 customer, 6 mail, 7 note, 8 status badge. The note line is
     * added only when the note is non-empty.
     */
    private JPanel buildSignupEntryCard(int modelRow) {
        JPanel card = new JPanel(new BorderLayout(0, 4));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.setOpaque(true);
        card.setBackground(Config.getAppContentBgColor());
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(JP_API_BORDER_LIGHT),
                BorderFactory.createEmptyBorder(7, 10, 8, 10)));

        Object statusCell = onlineSignupsTableModel.getValueAt(modelRow, 8);
        String kunde = nz(onlineSignupsTableModel.getValueAt(modelRow, 4));
        String pillTxt = statusCell instanceof StatusBadgeTableValue
                ? ((StatusBadgeTableValue) statusCell).getText() : "";
        JLabel pill = new JLabel(pillTxt);
        styleSignupEntryStatusPill(pill, statusCell);

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        JLabel name = new JLabel(kunde);
        name.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        top.add(name, BorderLayout.WEST);
        top.add(pill, BorderLayout.EAST);
        card.add(top, BorderLayout.NORTH);

        String kg = formatSignupKgCell(onlineSignupsTableModel.getValueAt(modelRow, 3));
        String mail = nz(onlineSignupsTableModel.getValueAt(modelRow, 6));
        String notiz = nz(onlineSignupsTableModel.getValueAt(modelRow, 7));
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);
        JLabel lKg = new JLabel(kg + " kg");
        lKg.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        lKg.setForeground(DesignTokens.TEXT_SECONDARY);
        JLabel lMail = new JLabel(mail);
        lMail.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        lMail.setForeground(DesignTokens.TEXT_SECONDARY);
        body.add(lKg);
        body.add(lMail);
        if (!notiz.isEmpty()) {
            JLabel n = new JLabel("\"" + notiz + "\"");
            n.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC, 11f));
            n.setForeground(DesignTokens.TEXT_SECONDARY);
            body.add(n);
        }
        card.add(body, BorderLayout.CENTER);

        attachSignupEntryCardOpenDetail(card, modelRow);

        return card;
    }


    private void attachSignupEntryCardOpenDetail(JPanel card, int modelRow) {
        MouseAdapter open = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                showOnlineSignupDetailDialog(modelRow);
            }
        };
        registerSignupDetailCardHandCursorAndClick(card, open);
    }


    /**
     * Walks the whole component tree so the click and hand cursor also apply on the labels and
     * nested panels inside the card, not only on its border area. Every Swing component is a
     * Container, so the else branch is reached only by plain AWT children. Each call adds the
     * listener again, so run it once per card.
     */
    private static void registerSignupDetailCardHandCursorAndClick(Container root, MouseAdapter open) {
        root.addMouseListener(open);
        root.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        for (Component c : root.getComponents()) {
            if (c instanceof Container) {
                registerSignupDetailCardHandCursorAndClick((Container) c, open);
            } else {
                c.addMouseListener(open);
                c.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }


    /**
     * Guards against a stale or out-of-range model row. The dialog is modal and parented to the
     * enclosing Dialog or Frame when there is one, so setVisible blocks until it is closed.
     */
    private void showOnlineSignupDetailDialog(int modelRow) {
        if (onlineSignupsTableModel == null || modelRow < 0 || modelRow >= onlineSignupsTableModel.getRowCount()) {
            return;
        }
        Window ownerWin = SwingUtilities.getWindowAncestor(this);
        JDialog dialog;
        if (ownerWin instanceof Dialog) {
            dialog = new JDialog((Dialog) ownerWin, "Anmeldungsdetails", true);
        } else if (ownerWin instanceof Frame) {
            dialog = new JDialog((Frame) ownerWin, "Anmeldungsdetails", true);
        } else {
            dialog = new JDialog();
            dialog.setTitle("Anmeldungsdetails");
            dialog.setModal(true);
        }
        dialog.setLayout(new BorderLayout());
        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(Config.getAppContentBgColor());
        content.setBorder(BorderFactory.createEmptyBorder(16, 20, 12, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 6, 6, 6);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        int row = 0;
        // Builds one label/value line per model column, including columns hidden in the slim list.
        for (int col = 0; col < onlineSignupsTableModel.getColumnCount(); col++) {
            String colName = onlineSignupsTableModel.getColumnName(col);
            if (colName == null) {
                colName = "Spalte " + col;
            }
            Object cellVal = onlineSignupsTableModel.getValueAt(modelRow, col);
            gbc.gridy = row;
            gbc.gridx = 0;
            gbc.weightx = 0;
            JLabel lk = new JLabel(colName.endsWith(":") ? colName : colName + ":");
            lk.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
            lk.setForeground(DesignTokens.TEXT_SECONDARY);
            content.add(lk, gbc);
            gbc.gridx = 1;
            gbc.weightx = 1;
            Component valueComp;
            boolean notizCol = "Notiz".equals(colName);
            // colName is never null here, because a null name was replaced above.
            boolean mengeCol = colName != null && colName.contains("Menge");
            if (cellVal instanceof StatusBadgeTableValue st) {
                JPanel statusBlock = new JPanel();
                statusBlock.setLayout(new BoxLayout(statusBlock, BoxLayout.Y_AXIS));
                statusBlock.setOpaque(false);
                JLabel l1 = new JLabel(st.getText());
                l1.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 13f));
                statusBlock.add(l1);
                String tip = st.getTooltip();
                if (tip != null && !tip.trim().isEmpty()) {
                    // The tooltip is escaped before it goes into HTML, so "<" and "&" show
                    // literally. The fixed 380px body width makes long text wrap instead of
                    // widening the dialog.
                    JLabel l2 = new JLabel("<html><body style='width:380px'>" + escapeSignupDetailHtml(tip) + "</body></html>");
                    l2.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
                    l2.setForeground(DesignTokens.TEXT_SECONDARY);
                    statusBlock.add(Box.createVerticalStrut(4));
                    statusBlock.add(l2);
                }
                valueComp = statusBlock;
            } else if (notizCol) {
                String noteRaw = nz(cellVal);
                if (noteRaw.trim().isEmpty()) {
                    JLabel emptyNote = new JLabel("<html><i>Keine Notiz hinterlegt.</i></html>");
                    emptyNote.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                    emptyNote.setForeground(DesignTokens.TEXT_SECONDARY);
                    valueComp = emptyNote;
                } else {
                    JTextArea ta = new JTextArea(noteRaw);
                    ta.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                    ta.setEditable(false);
                    ta.setFocusable(false);
                    ta.setOpaque(false);
                    ta.setLineWrap(true);
                    ta.setWrapStyleWord(true);
                    // Mehrzeilig bei Umbrueche oder langem Text
                    int lines = Math.max(2, ta.getText().split("\n", -1).length);
                    ta.setRows(Math.min(8, Math.max(3, lines)));
                    JScrollPane sp = new JScrollPane(ta);
                    sp.setBorder(BorderFactory.createEmptyBorder());
                    sp.getViewport().setBackground(Config.getAppContentBgColor());
                    valueComp = sp;
                }
            } else if (mengeCol) {
                JLabel lv = new JLabel(formatSignupKgCell(cellVal));
                lv.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                valueComp = lv;
            } else {
                JLabel lv = new JLabel(emptyDashIfBlank(nz(cellVal)));
                lv.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 13f));
                valueComp = lv;
            }
            content.add(valueComp, gbc);
            row++;
        }
        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(Config.getAppContentBgColor());
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        dialog.add(scroll, BorderLayout.CENTER);
        JButton closeBtn = UIUtils.createStandardAdminButton("Schliessen", 160);
        closeBtn.addActionListener(e -> dialog.dispose());
        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        footer.setOpaque(true);
        footer.setBackground(Config.getAppContentBgColor());
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(8, 16, 12, 16)));
        footer.add(closeBtn);
        dialog.add(footer, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(closeBtn);
        dialog.pack();
        // Width is at least 440 and height at most 560. Taller content scrolls vertically, since
        // horizontal scrolling is switched off.
        if (dialog.getWidth() < 440) {
            dialog.setSize(440, dialog.getHeight());
        }
        if (dialog.getHeight() > 560) {
            dialog.setSize(dialog.getWidth(), 560);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }


    /**
     * Null or whitespace-only values show as a dash.
     */
    private static String emptyDashIfBlank(String s) {
        return s == null || s.trim().isEmpty() ? "—" : s;
    }


    /**
     * "&" must be replaced first. Otherwise the "&" inside the "&lt;" and "&gt;" just produced
     * would be escaped a second time.
     */
    private static String escapeSignupDetailHtml(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\n", "<br/>");
    }


    /**
     * Null becomes an empty string, so callers can use isEmpty() and trim() directly.
     */
    private static String nz(Object o) {
        return o == null ? "" : o.toString();
    }


    private static void styleSignupEntryStatusPill(JLabel pill, Object statusCell) {
        pill.setOpaque(true);
        pill.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 5));
        pill.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 10f));
        // Checked in this order: synced, then server-only. Every other status, including non-badge
        // cells, gets the local colours.
        if (isSignupRowSynced(statusCell)) {
            pill.setBackground(JP_API_SYNC_PILL_BG);
            pill.setForeground(JP_API_SYNC_PILL_FG);
        } else if (isSignupRowServerOnly(statusCell)) {
            pill.setBackground(SIGNUP_CAL_PILL_SERVER_BG);
            pill.setForeground(SIGNUP_CAL_PILL_SERVER_FG);
        } else {
            pill.setBackground(JP_API_PILL_LOCAL_BG);
            pill.setForeground(DesignTokens.TEXT_SECONDARY);
        }
    }


    private static boolean isSignupRowSynced(Object statusCell) {
        return statusCell instanceof StatusBadgeTableValue
                && "Synchronisiert".equals(((StatusBadgeTableValue) statusCell).getText());
    }


    private static boolean isSignupRowServerOnly(Object statusCell) {
        return statusCell instanceof StatusBadgeTableValue
                && "Nur auf Server".equals(((StatusBadgeTableValue) statusCell).getText());
    }


    /**
     * Local-only means a status badge that is neither synced, server-only nor "Bestätigt". A
     * non-badge cell is never local-only.
     */
    private static boolean isSignupRowLocalOnly(Object statusCell) {
        if (isSignupRowSynced(statusCell) || isSignupRowServerOnly(statusCell)) {
            return false;
        }
        if (!(statusCell instanceof StatusBadgeTableValue)) {
            return false;
        }
        String t = ((StatusBadgeTableValue) statusCell).getText();
        return !"Bestätigt".equals(t);
    }


    /**
     * Formats with German grouping and no decimals, for example 1234.6 becomes "1.235".
     */
    private static String formatSignupKgCell(Object v) {
        double x = parseCapacityCellDouble(v);
        return String.format(java.util.Locale.GERMANY, "%,.0f", x);
    }


    /**
     * KPIs cover only the rows visible after filtering. n counts every visible row, while sync and
     * server-only are exclusive counts taken from the status badge in column 8. The kilograms are
     * summed from column 3.
     */
    private void updateSignupsKpiFromVisibleRows() {
        if (onlineSignupsTable == null || signupsKpiAnzahlValue == null) {
            return;
        }
        int n = 0;
        int sync = 0;
        int srv = 0;
        double totalKg = 0;
        for (int vr = 0; vr < onlineSignupsTable.getRowCount(); vr++) {
            n++;
            int mr = onlineSignupsTable.convertRowIndexToModel(vr);
            Object st = onlineSignupsTableModel.getValueAt(mr, 8);
            if (isSignupRowSynced(st)) {
                sync++;
            } else if (isSignupRowServerOnly(st)) {
                srv++;
            }
            totalKg += parseCapacityCellDouble(onlineSignupsTableModel.getValueAt(mr, 3));
        }
        signupsKpiAnzahlValue.setText(Integer.toString(n));
        signupsKpiSyncValue.setText(Integer.toString(sync));
        signupsKpiServerHint.setText(srv + " nur auf Server");
        signupsKpiKgValue.setText(String.format(java.util.Locale.GERMANY, "%,.0f", totalKg));
    }


    /**
     * The mode flag is set first because the toggle button, column layout and past-toggle state
     * all read it. Switching from table into calendar reloads the signups. Every other switch only
     * reapplies the filter to the loaded rows.
     */
    private void setSignupCalendarMode(boolean calendar) {
        boolean wasCalendar = signupsCalendarMode;
        signupsCalendarMode = calendar;
        refreshSignupsViewModeToggleButton();
        if (signupsKpiRow != null) {
            signupsKpiRow.setVisible(calendar);
        }
        applySignupListColumnVisibilityForMockup(!calendar);
        if (signupsViewSwitchLayout != null && signupsViewSwitchCard != null) {
            signupsViewSwitchLayout.show(signupsViewSwitchCard, calendar ? "signupsCal" : "signupsTable");
        }
        if (signupsCalendarPanel != null) {
            signupsCalendarPanel.revalidate();
            signupsCalendarPanel.repaint();
        }
        if (calendar && !wasCalendar) {
            loadOnlineSignups(false);
        } else {
            applyOnlineSignupsFilter();
        }
        // Runs last, after the mode and data have been updated.
        updateSignupPastToggleState();
    }


    /**
     * Without a verified admin API key the button is always disabled. In calendar mode it is
     * disabled too, because past days are shown there regardless.
     */
    private void updateSignupPastToggleState() {
        if (signupsTogglePastButton == null) {
            return;
        }
        boolean apiOk = AdminApiConfig.isAdminApiKeyVerified();
        if (!apiOk) {
            signupsTogglePastButton.setEnabled(false);
            signupsTogglePastButton.setToolTipText(null);
            return;
        }
        if (signupsCalendarMode) {
            signupsTogglePastButton.setEnabled(false);
            signupsTogglePastButton.setToolTipText("In der Kalenderansicht werden vergangene Tage immer angezeigt.");
        } else {
            signupsTogglePastButton.setEnabled(true);
            signupsTogglePastButton.setToolTipText(null);
        }
    }


    /**
     * Slim list mode hides columns 0, 5 and 9 by zeroing their widths. The columns stay in the
     * column model, so index i addresses the same column when they are shown again with the
     * preferred widths below.
     */
    private void applySignupListColumnVisibilityForMockup(boolean slimList) {
        if (onlineSignupsTable == null) {
            return;
        }
        for (int i = 0; i < onlineSignupsTable.getColumnCount(); i++) {
            TableColumn col = onlineSignupsTable.getColumnModel().getColumn(i);
            boolean hide = slimList && (i == 0 || i == 5 || i == 9);
            if (hide) {
                // Min is lowered before max, and on show max is raised before min. This keeps min
                // never above max while switching.
                col.setMinWidth(0);
                col.setMaxWidth(0);
                col.setWidth(0);
                col.setPreferredWidth(0);
            } else {
                col.setMaxWidth(Integer.MAX_VALUE);
                col.setMinWidth(40);
                int pref = 80;
                switch (i) {
                    case 0: pref = 56; break;
                    case 1: pref = 72; break;
                    case 2: pref = 88; break;
                    case 3: pref = 72; break;
                    case 4: pref = 140; break;
                    case 5: pref = 100; break;
                    case 6: pref = 180; break;
                    case 7: pref = 120; break;
                    case 8: pref = 130; break;
                    case 9: pref = 130; break;
                    default: break;
                }
                col.setPreferredWidth(pref);
            }
        }
    }


    /**
     * Returns "__ALL__" when there is no combo, no keys, or no valid selection. Keys are matched
     * to combo items by index.
     */
    private String getSelectedSignupMonthKey() {
        if (signupsMonthFilterCombo == null || signupsMonthComboKeys.isEmpty()) {
            return "__ALL__";
        }
        int i = signupsMonthFilterCombo.getSelectedIndex();
        if (i < 0 || i >= signupsMonthComboKeys.size()) {
            return "__ALL__";
        }
        return signupsMonthComboKeys.get(i);
    }
}
