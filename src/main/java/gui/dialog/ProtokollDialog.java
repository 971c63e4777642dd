/*
 * Builds a non-modal window with two tabs for tracing activity. The first tab parses the active
 * log file into a sortable table of date, time, level and message. The second queries audit
 * entries for a date range, merges bursts of related entries into one row each, and can export the
 * raw entries as semicolon-separated CSV. The log tab is filled lazily, guarded by a flag, the
 * first time it is visible: either right after construction or on the first tab switch. The audit
 * tab loads once during construction, and its export writes the entries kept from the last
 * successful load, not the grouped rows shown.
 */
package gui.dialog;

import core.Config;
import core.DBPathHelper;

import gui.component.UnderlineTabPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AuditLogService;

import util.CentralUILogStore;
import util.LogManager;
import util.TaskbarIconManager;
import util.UIUtils;

/**
 * Protokoll / Rückverfolgbarkeit als Tab-Dialog: Log-Datei (Daten aus der aktiven Log-Datei) und
 * Audit-Log (Audit-Log mit Suche nach Datum).
 */
public class ProtokollDialog extends JDialog {

    /**
     * Tab pane whose selected index decides whether the lazy log-file load runs.
     */
    private final UnderlineTabPane tabs;

    /** Ob der automatische Ladelauf für den Log-Datei-Tab bereits erfolgt ist. */
    private boolean logDateiEinmalAutomatischGeladen;

    /**
     * Model, table and column names of the log tab. They are set once in createLogFilePanel, and
     * fuelleLogDateiTabelleVonDatei does nothing while any of them is still null.
     */
    private DefaultTableModel logFileTableModel;
    private JTable logFileTable;
    private String[] logFileCols;

    /**
     * Tab indices matching the order in which the constructor adds the tabs. TAB_LOG_DATEI is also
     * what the lazy load checks against.
     */
    public static final int TAB_LOG_DATEI = 0;
    public static final int TAB_AUDIT_LOG = 1;

    /**
     * A null category falls back to "TRACEABILITY"; it is used only by the audit panel, where it
     * tags the export message in the central UI log. The dialog is non-modal and disposed on
     * close.
     */
    public ProtokollDialog(Frame parent, String category, String title, int initialTab) {
        super(parent, title, false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setSize(1200, 800);
        setLocationRelativeTo(parent);
        TaskbarIconManager.setAppIcon(this);
        String cat = category != null ? category : "TRACEABILITY";

        JPanel content = new JPanel(new BorderLayout());
        content.setBackground(Config.getAppContentBgColor());
        content.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

        // Both panels are built here, and building the audit panel already runs an audit query
        // through its Load button.
        tabs = new UnderlineTabPane();
        tabs.addTab("Log-Datei", createLogFilePanel());
        tabs.addTab("Audit-Log", createAuditLogPanel(cat));

        // initialTab is clamped to 0..1, so 5 selects the audit tab and -3 the log tab.
        tabs.setSelectedIndex(Math.max(0, Math.min(initialTab, 1)));
        content.add(tabs, BorderLayout.CENTER);
        // The listener is added after setSelectedIndex, so the initial selection does not fire it;
        // the invokeLater call below covers start-up instead.
        tabs.addChangeListener(e -> ladeLogDateiTabEinmaligBeimErstenAnzeigen());

        JLabel statusLabel = new JLabel();
        // The status text reflects the traceability setting only as it was when the dialog was
        // built.
        boolean traceabilityEnabled = Config.isTraceabilityEnabled();
        statusLabel.setText(traceabilityEnabled ? "System bereit - R\u00fcckverfolgbarkeit aktiv" : "System bereit - R\u00fcckverfolgbarkeit deaktiviert");
        statusLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        statusLabel.setForeground(Config.getAppTextColor());
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 8));
        statusPanel.setBackground(Config.getAppContentBgColor());
        statusPanel.add(statusLabel);
        content.add(statusPanel, BorderLayout.SOUTH);

        add(content);

        // Nach dem Aufbau: nur wenn der Log-Datei-Tab ausgewählt ist, genau einmal laden.
        SwingUtilities.invokeLater(this::ladeLogDateiTabEinmaligBeimErstenAnzeigen);
    }

    /** Füllt die Log-Datei-Tabelle nur wenn gerade Log-Datei aktiv ist und noch nie automatisch geladen wurde. */
    private void ladeLogDateiTabEinmaligBeimErstenAnzeigen() {
        if (tabs.getSelectedIndex() != TAB_LOG_DATEI) {
            return;
        }
        if (logDateiEinmalAutomatischGeladen) {
            return;
        }
        // The flag is set before loading, so later tab switches never reload automatically; after
        // this only the Refresh button reloads the table.
        logDateiEinmalAutomatischGeladen = true;
        fuelleLogDateiTabelleVonDatei();
    }

    /**
     * Lädt die aktuelle Log-Datei-Tabelle neu. Wird auch vom Button „Aktualisieren“ aufgerufen.
     */
    private void fuelleLogDateiTabelleVonDatei() {
        // Guard for calls made before createLogFilePanel has set the fields.
        if (logFileTableModel == null || logFileTable == null || logFileCols == null) {
            return;
        }
        // Null content is treated like an empty file, which gives zero rows.
        String content = LogManager.getInstance().getLogContent();
        Object[][] data = parseLogContent(content != null ? content : "");
        // setDataVector recreates the table's columns and drops their preferred widths, so widths,
        // sorter and chrome are applied again below.
        logFileTableModel.setDataVector(data, logFileCols);
        applyLogTableColumnWidths(logFileTable);
        // A new sorter sorts newest first, by date descending and then time descending. Because
        // both columns are fixed-width digit strings, string order matches time order. Rows that
        // did not match the log pattern have empty date and time, so they sort after all dated
        // rows.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(logFileTableModel);
        logFileTable.setRowSorter(sorter);
        sorter.setSortKeys(Arrays.asList(
            new RowSorter.SortKey(0, SortOrder.DESCENDING),
            new RowSorter.SortKey(1, SortOrder.DESCENDING)));
        UIUtils.applyCatalogTableChrome(logFileTable);
    }

    private JPanel createLogFilePanel() {
        // The shown path is the log manager's active file if there is one, otherwise a default
        // under the base path. It is only a label; loading always reads through LogManager.
        Path active = LogManager.getInstance().getActiveLogPath();
        String fullPath = active != null ? active.toAbsolutePath().toString()
            : DBPathHelper.getBasePath() + File.separator + "logs" + File.separator + "cidaris.log";
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(Config.getAppContentBgColor());
        JLabel pathLabel = new JLabel("Pfad: " + fullPath);
        pathLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        pathLabel.setForeground(new Color(100, 100, 100));
        pathLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        panel.add(pathLabel, BorderLayout.NORTH);
        logFileCols = new String[]{"Datum", "Zeit", "Level", "Nachricht"};
        // Starts with no rows; the lazy load or the Refresh button fills it.
        logFileTableModel = new DefaultTableModel(new Object[0][], logFileCols);
        logFileTable = new JTable(logFileTableModel);
        logFileTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        logFileTable.setFont(new Font("Monospaced", Font.PLAIN, 12));
        applyLogTableColumnWidths(logFileTable);
        UIUtils.applyCatalogTableChrome(logFileTable);
        JScrollPane scroll = new JScrollPane(logFileTable);
        panel.add(scroll, BorderLayout.CENTER);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        btnPanel.setBackground(Config.getAppContentBgColor());
        JButton refreshBtn = UIUtils.createStandardAdminButton("Aktualisieren", 140);
        // Each click re-reads the whole log content and rebuilds the sorter.
        refreshBtn.addActionListener(e -> fuelleLogDateiTabelleVonDatei());
        btnPanel.add(refreshBtn);
        panel.add(btnPanel, BorderLayout.SOUTH);
        return panel;
    }

    /** Breitere Spalten für Log-Zeilen (Nachricht lang). */
    private static void applyLogTableColumnWidths(JTable logTable) {
        // Does nothing on a table with fewer than four columns; the log model always has exactly
        // four.
        if (logTable.getColumnModel().getColumnCount() < 4) {
            return;
        }
        logTable.getColumnModel().getColumn(0).setPreferredWidth(120);
        logTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        logTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        logTable.getColumnModel().getColumn(3).setPreferredWidth(300);
    }

    private static Object[][] parseLogContent(String content) {
        // Groups are the date, the time, the text inside square brackets as the level, then
        // everything after the first colon that follows the bracket as the message. The text
        // between the bracket and that colon is skipped. For example, "<date> <time> [WARN]
        // Worker: disk low" gives level WARN and message "disk low".
        Pattern p = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s+(\\d{2}:\\d{2}:\\d{2})\\s+\\[([^\\]]+)\\]\\s+[^:]+:\\s*(.*)$");
        List<Object[]> rows = new ArrayList<>();
        // Splits on LF or CRLF and drops blank lines. A line not matching the pattern is kept as a
        // row with only the message column filled, so no text is lost.
        for (String line : content.split("\\r?\\n")) {
            if (line.isBlank()) {
                continue;
            }
            Matcher m = p.matcher(line);
            if (m.matches()) {
                rows.add(new Object[]{m.group(1), m.group(2), m.group(3), m.group(4)});
            } else {
                rows.add(new Object[]{"", "", "", line});
            }
        }
        return rows.toArray(new Object[0][]);
    }

    private JPanel createAuditLogPanel(String category) {
        // The default range is the last month up to today. Both dates use the configured date
        // format, so the Load handler can parse them back with the same formatter.
        LocalDate defaultEnd = LocalDate.now();
        LocalDate defaultStart = defaultEnd.minusMonths(1);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(Config.getAppContentBgColor());
        JPanel topPanel = new JPanel(new BorderLayout(0, 5));
        topPanel.setBackground(Config.getAppContentBgColor());
        JLabel infoLabel = new JLabel("Daten aus Tabelle_AuditLog (revisionssichere Protokollierung in der Datenbank)");
        infoLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        infoLabel.setForeground(new Color(100, 100, 100));
        topPanel.add(infoLabel, BorderLayout.NORTH);
        JPanel datePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        datePanel.setBackground(Config.getAppContentBgColor());
        datePanel.add(new JLabel("Von:"));
        JTextField fromField = new JTextField(defaultStart.format(fmt), 14);
        datePanel.add(fromField);
        datePanel.add(new JLabel("Bis:"));
        JTextField toField = new JTextField(defaultEnd.format(fmt), 14);
        datePanel.add(toField);
        // Raw entries of the last successful load, shared by the Load and Export handlers. The
        // table shows grouped rows, but the export writes these entries ungrouped.
        List<Map<String, Object>> loadedEntries = new ArrayList<>();
        String[] cols = {"User_ID", "Timestamp", "Aktion", "Tabelle", "Datensatz_ID", "\u00c4nderungen"};
        // Audit cells are read-only; the same override is repeated for every model built by the
        // Load handler.
        JTable auditTable = new JTable(new DefaultTableModel(new Object[0][], cols) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });
        auditTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        UIUtils.applyCatalogTableChrome(auditTable);
        UIUtils.applyNonInteractiveReadOnlyTableBehavior(auditTable);
        JScrollPane tableScroll = new JScrollPane(auditTable);
        JButton loadBtn = UIUtils.createStandardAdminButton("Laden", 100);
        loadBtn.addActionListener(e -> {
            try {
                // Text that does not fit the format throws, is caught below and shown in an error
                // dialog, and the table and loadedEntries stay unchanged.
                LocalDate from = LocalDate.parse(fromField.getText().trim(), fmt);
                LocalDate to = LocalDate.parse(toField.getText().trim(), fmt);
                // Equal dates are allowed and select a single day.
                if (from.isAfter(to)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Startdatum darf nicht nach Enddatum liegen.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                List<Map<String, Object>> entries = new AuditLogService().findByDateRange(from, to);
                // loadedEntries is replaced only after the query returned, so a failed query keeps
                // the previous entries available for export.
                loadedEntries.clear();
                loadedEntries.addAll(entries);
                // Passing null as detailsOut asks only for the summary rows.
                List<Object[]> groupedRows = groupAuditEntries(entries, null);
                Object[][] data = groupedRows.toArray(new Object[0][]);
                DefaultTableModel model = new DefaultTableModel(data, cols) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                };
                // Each load installs a new model and removes the row sorter, so rows keep the
                // grouping order. Chrome and read-only behaviour are applied again because
                // setModel rebuilds the columns.
                auditTable.setModel(model);
                auditTable.setRowSorter(null);
                UIUtils.applyCatalogTableChrome(auditTable);
                UIUtils.applyNonInteractiveReadOnlyTableBehavior(auditTable);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        datePanel.add(loadBtn);
        topPanel.add(datePanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(tableScroll, BorderLayout.CENTER);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        btnPanel.setBackground(Config.getAppContentBgColor());
        JButton exportBtn = UIUtils.createStandardAdminButton("Exportieren", 120);
        exportBtn.addActionListener(e -> {
            // Export works only on entries from a prior successful load.
            if (loadedEntries.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Keine Daten. Bitte zuerst \u201eLaden\u201c ausf\u00fchren.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }
            try {
                JFileChooser chooser = new JFileChooser();
                chooser.setDialogTitle("Audit-Log exportieren");
                chooser.setFileFilter(new FileNameExtensionFilter("CSV-Dateien", "csv"));
                // The suggested file name uses the dates currently in the fields, written by
                // LocalDate.toString in ISO form whatever the display format is. A parse error
                // here is reported by the catch below.
                LocalDate from = LocalDate.parse(fromField.getText().trim(), fmt);
                LocalDate to = LocalDate.parse(toField.getText().trim(), fmt);
                chooser.setSelectedFile(new File("Audit_Log_" + from + "_" + to + ".csv"));
                if (chooser.showSaveDialog(ProtokollDialog.this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = chooser.getSelectedFile();
                // The check ignores case: "report" becomes "report.csv", while "Report.CSV" is
                // kept as is.
                if (!file.getName().toLowerCase().endsWith(".csv")) {
                    file = new File(file.getAbsolutePath() + ".csv");
                }
                // FileOutputStream replaces an existing file of the same name, and the writer is
                // closed before the success message.
                try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                    // UTF-8-BOM, damit Tabellenprogramme die Kodierung erkennen
                    w.write('\ufeff');
                    // The header has twelve columns, more than the table shows. Each row below
                    // writes the same twelve keys in the same order, and a missing key yields an
                    // empty field through escapeCsv.
                    w.write("User_ID;Timestamp;Aktion;Tabelle;Datensatz_ID;Feldname;Alter_Wert;Neuer_Wert;IP_Adresse;Begruendung;Prod_ID;Legal_Basis\n");
                    for (Map<String, Object> row : loadedEntries) {
                        w.write(escapeCsv(row.get("User_ID")) + ";"
                            + escapeCsv(Config.formatAuditLogTimestampForDisplay(row.get("Timestamp"))) + ";"
                            + escapeCsv(row.get("Aktion")) + ";"
                            + escapeCsv(row.get("Tabelle")) + ";"
                            + escapeCsv(row.get("Datensatz_ID")) + ";"
                            + escapeCsv(row.get("Feldname")) + ";"
                            + escapeCsv(row.get("Alter_Wert")) + ";"
                            + escapeCsv(row.get("Neuer_Wert")) + ";"
                            + escapeCsv(row.get("IP_Adresse")) + ";"
                            + escapeCsv(row.get("Begruendung")) + ";"
                            + escapeCsv(row.get("Prod_ID")) + ";"
                            + escapeCsv(row.get("Legal_Basis")) + "\n");
                    }
                }
                // The count is the number of raw entries written, not the number of grouped rows
                // shown.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Exportiert: " + loadedEntries.size() + " Eintr\u00e4ge nach " + file.getName());
                CentralUILogStore.getInstance().log(category, "Audit-Log exportiert: " + loadedEntries.size() + " Eintr\u00e4ge nach " + file.getName());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Export: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        btnPanel.add(exportBtn);
        panel.add(btnPanel, BorderLayout.SOUTH);
        // doClick runs the Load listener at once, during construction. The dialog therefore opens
        // with the last month's entries, and a load error is shown before the window appears.
        loadBtn.doClick();
        return panel;
    }

    /**
     * Largest allowed distance, in whole seconds, between an entry and the first entry of its
     * group.
     */
    private static final int TIMESTAMP_TOLERANCE_SECONDS = 2;

    /** Fasst aufeinanderfolgende Einträge desselben Vorgangs (gleicher Benutzer, Aktion, Tabelle, Datensatz, nahezu gleiche Zeit) zu einer Zeile zusammen. */
    private static List<Object[]> groupAuditEntries(List<Map<String, Object>> entries, List<List<Map<String, Object>>> detailsOut) {
        List<Object[]> rows = new ArrayList<>();
        if (entries.isEmpty()) {
            return rows;
        }
        Map<String, Object> first = entries.get(0);
        List<Map<String, Object>> group = new ArrayList<>();
        group.add(first);
        long refTsSec = getTimestampSeconds(first);
        for (int i = 1; i < entries.size(); i++) {
            Map<String, Object> e = entries.get(i);
            if (sameGroup(first, e, refTsSec)) {
                group.add(e);
            } else {
                rows.add(buildGroupedRow(group));
                if (detailsOut != null) {
                    detailsOut.add(new ArrayList<>(group));
                }
                group = new ArrayList<>();
                group.add(e);
                first = e;
                refTsSec = getTimestampSeconds(e);
            }
        }
        // Flushes the last open group after the loop. It always holds at least one entry, because
        // every group starts with one.
        if (!group.isEmpty()) {
            rows.add(buildGroupedRow(group));
            if (detailsOut != null) {
                detailsOut.add(group);
            }
        }
        return rows;
    }

    /**
     * Returns seconds since the epoch, taken from a Timestamp or by parsing toString in
     * Timestamp.valueOf form. Null, empty or unparsable values give 0, so such entries match each
     * other on time. Integer division drops milliseconds, so 10.999 s and 11.000 s are one second
     * apart.
     */
    private static long getTimestampSeconds(Map<String, Object> e) {
        Object ts = e.get("Timestamp");
        if (ts instanceof Timestamp) {
            return ((Timestamp) ts).getTime() / 1000L;
        }
        if (ts != null && !ts.toString().isEmpty()) {
            try {
                return Timestamp.valueOf(ts.toString()).getTime() / 1000L;
            } catch (Exception ignored) {
                return 0;
            }
        }
        return 0;
    }

    private static boolean sameGroup(Map<String, Object> a, Map<String, Object> b, long refTsSec) {
        // Objects.equals treats two nulls as equal, so entries that both lack a key still match.
        if (!Objects.equals(a.get("User_ID"), b.get("User_ID"))) return false;
        if (!Objects.equals(a.get("Aktion"), b.get("Aktion"))) return false;
        if (!Objects.equals(a.get("Tabelle"), b.get("Tabelle"))) return false;
        if (!Objects.equals(a.get("Datensatz_ID"), b.get("Datensatz_ID"))) return false;
        long tsSec = getTimestampSeconds(b);
        // The absolute difference lets earlier entries join too. With a reference of 100, entries
        // at 98 and 102 join and 103 does not.
        return Math.abs(tsSec - refTsSec) <= TIMESTAMP_TOLERANCE_SECONDS;
    }

    private static Object[] buildGroupedRow(List<Map<String, Object>> group) {
        Map<String, Object> f = group.get(0);
        int n = group.size();
        // A single entry shows its field name, or a dash when it is null. Several entries show a
        // count such as "3 Felder", even if their field names repeat.
        String aenderungen = n == 1
            ? (group.get(0).get("Feldname") != null ? group.get(0).get("Feldname").toString() : "\u2013")
            : (n + " Felder");
        // Values come from the group's first entry, in the order of cols in createAuditLogPanel,
        // and null values become empty strings.
        return new Object[]{
            f.get("User_ID") != null ? f.get("User_ID").toString() : "",
            f.get("Timestamp") != null ? Config.formatAuditLogTimestampForDisplay(f.get("Timestamp")) : "",
            f.get("Aktion") != null ? f.get("Aktion").toString() : "",
            f.get("Tabelle") != null ? f.get("Tabelle").toString() : "",
            f.get("Datensatz_ID") != null ? f.get("Datensatz_ID").toString() : "",
            aenderungen
        };
    }

    /**
     * Null gives an empty field. A value containing a semicolon, a quote or LF is wrapped in
     * quotes with inner quotes doubled, so a"b;c becomes "a""b;c".
     */
    private static String escapeCsv(Object value) {
        if (value == null) return "";
        String s = value.toString();
        if (s.contains(";") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Zeigt den Rückverfolgbarkeits-Protokoll-Dialog.
     */
    public static void showTraceabilityProtokoll(Window parent) {
        // Opens on the log-file tab.
        showTraceabilityProtokoll(parent, TAB_LOG_DATEI);
    }

    /**
     * Zeigt den Rückverfolgbarkeits-Protokoll-Dialog mit gewähltem Tab (0 = Log-Datei, 1 = Audit-Log).
     */
    public static void showTraceabilityProtokoll(Window parent, int tabIndex) {
        // A parent that is not a Frame, such as a dialog, gives a null owner, so the dialog is
        // unowned and centred on the screen.
        Frame frame = parent instanceof Frame ? (Frame) parent : null;
        ProtokollDialog dialog = new ProtokollDialog(frame, "TRACEABILITY", "Protokoll \u2013 R\u00fcckverfolgbarkeit", tabIndex);
        dialog.setVisible(true);
    }
}
