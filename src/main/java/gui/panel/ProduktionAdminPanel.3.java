package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.ProductConfigurationManager;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import gui.dialog.DialogHauptauftragUebersicht;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AuftragService;

import util.BasePanel;
import util.ErrorHandler;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Admin panel with an overview of all orders. It is read-only: a double-click opens the order
 * dialog, and a load always runs in a background worker.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

    private static final LogManager logger = LogManager.getInstance();

    /** Startbreiten der Spalten der Auftragsübersicht. */
    private static final int[] AUFTRAG_UEBERSICHT_SPALTEN_BREITEN = {110, 140, 170, 110, 140, 130, 150};
    /** Zählt die Ladevorgänge; nur der zuletzt gestartete darf die Tabelle aktualisieren. */
    private volatile int auftraegeUebersichtLoadVersion = 0;

    /** Laufender Lade-Worker; wird bei einer neuen Ladung abgebrochen. */
    private SwingWorker<Void, Void> currentAuftraegeUebersichtWorker;

    private final AuftragService auftragService;

    // UI Components - Auftragsübersicht Tab
    private JPanel auftraegeUebersichtPanel;
    private JTable auftraegeUebersichtTabelle;
    private DefaultTableModel auftraegeUebersichtModell;
    private JScrollPane auftraegeUebersichtScrollPane;
    private JLabel auftraegeUebersichtEmptyLabel;

    // Zusammenbau der Auftragsübersicht-Karte (inneres Panel)
    private JPanel createAuftraegeUebersichtPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);

        // Kopf
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(Color.WHITE);
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        JLabel titleLabel = new JLabel("Alle Aufträge");
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));

        // Erklärung: keine direkte Steuerung, nur Überblick
        String hinweisText = "Nur aktive Auftragspositionen. Doppelklick öffnet die Auftragsübersicht (Positionen ohne Produktionssteuerung).";
        // The fixed body width lets the HTML label wrap instead of stretching the header.
        JLabel hinweisLabel = new JLabel("<html><body style='width: 560px'>" + hinweisText + "</body></html>");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        hinweisLabel.setForeground(Config.getAppLabelDisabledColor());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setOpaque(false);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        hinweisLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createVerticalStrut(4));
        headerPanel.add(hinweisLabel);
        topPanel.add(headerPanel, BorderLayout.CENTER);
        panel.add(topPanel, BorderLayout.NORTH);

        // Tabellenmodell: nicht editierbar
        auftraegeUebersichtModell = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Spalte 0 = Hauptauftrag_ID (numerisch, sonst alphabetische Sortierung, z. B. 110 vor 50)
                if (columnIndex == 0) return Long.class;
                if (columnIndex == 1) return Object.class; // Status-Badge
                return String.class;
            }
        };

        auftraegeUebersichtModell.setColumnIdentifiers(new String[] {
                "Auftrag", "Status", "Kunde", "Datum", "Rohstoff", "Filtration", "Filtration"});

        auftraegeUebersichtTabelle = new JTable(auftraegeUebersichtModell);
        auftraegeUebersichtTabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        auftraegeUebersichtTabelle.setRowSelectionAllowed(true);

        // Startbreiten setzen
        for (int i = 0; i < AUFTRAG_UEBERSICHT_SPALTEN_BREITEN.length && i < auftraegeUebersichtTabelle.getColumnModel().getColumnCount(); i++) {
            auftraegeUebersichtTabelle.getColumnModel().getColumn(i).setPreferredWidth(AUFTRAG_UEBERSICHT_SPALTEN_BREITEN[i]);
        }

        // Sortierung per Klick auf den Spaltenkopf
        TableRowSorter<DefaultTableModel> auftragUebersichtSorter = new TableRowSorter<>(auftraegeUebersichtModell);
        auftraegeUebersichtTabelle.setRowSorter(auftragUebersichtSorter);

        // Katalog-Tabellen-Stil und Kopfzeile
        UIUtils.applyCatalogTableChrome(auftraegeUebersichtTabelle);
        applyUebersichtStatusRelativeChrome(auftraegeUebersichtTabelle);

        applyProduktionAdminTabHeader(auftraegeUebersichtTabelle, false);
        ensureUebersichtColumnWidthsForHeaders(auftraegeUebersichtTabelle);

        // Renderer: Auftrag fett, Status als Badge, Kunde zweizeilig
        auftraegeUebersichtTabelle.getColumnModel().getColumn(0)
                .setCellRenderer(createBoldLeftTableCellRenderer());
        auftraegeUebersichtTabelle.getColumnModel().getColumn(1)
                .setCellRenderer(new ProduktionStatusBadgeCellRenderer());
        auftraegeUebersichtTabelle.getColumnModel().getColumn(2)
                .setCellRenderer(new KundeZweiZeilenCellRenderer());
        // Schmale Spalte 1 gibt sonst Icon+Text im Badge-Renderer keinen Spielraum
        auftraegeUebersichtTabelle.getColumnModel().getColumn(1).setMinWidth(130);
        auftraegeUebersichtTabelle.getColumnModel().getColumn(1).setPreferredWidth(140);

        // Doppelklick öffnet die Auftragsübersicht des Hauptauftrags
        auftraegeUebersichtTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // rowAtPoint gives -1 for clicks below the last row. A single click already
                // selects the row, and the second click of a double-click opens it.
                int row = auftraegeUebersichtTabelle.rowAtPoint(e.getPoint());
                if (row != -1) {
                    auftraegeUebersichtTabelle.setRowSelectionInterval(row, row);
                    if (e.getClickCount() == 2) {
                        oeffneHauptauftragAusAuftraegeUebersicht(row);
                    }
                }
            }
        });

        auftraegeUebersichtScrollPane = new JScrollPane(auftraegeUebersichtTabelle);
        auftraegeUebersichtScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        panel.add(auftraegeUebersichtScrollPane, BorderLayout.CENTER);

        // Fußleiste mit Aktualisieren-Button
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        ImageIcon auRefIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon auOkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon auErrIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton refreshBtn = new JButton("Aktualisieren");
        if (auRefIcon != null) { refreshBtn.setIcon(auRefIcon); refreshBtn.setIconTextGap(10); }
        UIUtils.applyStandardAdminButtonStyle(refreshBtn, 180);
        refreshBtn.addActionListener(e -> {
            // ok only says that a load could be started. Whether it succeeded shows later in the
            // table or the hint label.
            boolean ok = ladeAuftraegeUebersicht();
            if (ok) {
                if (auOkIcon != null) refreshBtn.setIcon(auOkIcon);
                // This is a one-shot timer that restores the refresh icon after 3 seconds. Several
                // quick clicks start several timers, and each only resets the icon.
                Timer restoreTimer = new Timer(3000, ev -> {
                    if (auRefIcon != null) refreshBtn.setIcon(auRefIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                // The message dialog is modal, so the error icon stays visible until it is closed
                // and is then reset right away.
                if (auErrIcon != null) refreshBtn.setIcon(auErrIcon);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Auftragsübersicht.", "Fehler", JOptionPane.ERROR_MESSAGE);
                if (auRefIcon != null) refreshBtn.setIcon(auRefIcon);
            }
        });
        rightPanel.add(refreshBtn);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);

        // Label für Leer-, Fehler- und DB-Hinweise anstelle der Tabelle
        auftraegeUebersichtEmptyLabel = new JLabel();
        auftraegeUebersichtEmptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setVerticalAlignment(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        auftraegeUebersichtEmptyLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        auftraegeUebersichtEmptyLabel.setIconTextGap(15);
        auftraegeUebersichtEmptyLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));

        return panel;
    }

    /**
     * Öffnet den Hauptauftrag aus der Auftragsübersicht – ohne Zeichnungen/Produktion
     */
    private void oeffneHauptauftragAusAuftraegeUebersicht(int viewRow) {
        if (auftraegeUebersichtModell == null || auftraegeUebersichtTabelle == null) return;
        // The sorter reorders the view, so the row is mapped back to the model before the ID is
        // read.
        int modelRow = auftraegeUebersichtTabelle.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= auftraegeUebersichtModell.getRowCount()) return;
        try {
            Object val = auftraegeUebersichtModell.getValueAt(modelRow, 0);
            // Column 0 normally holds a Long from the loader. The String path also covers other
            // content, and a parse error ends up in the catch below.
            long hauptauftragId = (val instanceof Number) ? ((Number) val).longValue()
                    : Long.parseLong(String.valueOf(val));

            // IDs of zero or less are rejected before a dialog is opened.
            if (hauptauftragId <= 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kein gültiger Auftrag für diese Zeile.", "Hinweis", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Übergeordnetes Fenster ermitteln
            Window w = SwingUtilities.getWindowAncestor(this);
            // The dialog needs a Frame as owner. Without a Frame ancestor, for example when not
            // yet attached or inside a dialog, only a message is shown.
            if (!(w instanceof Frame)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kein gültiges Fenster für den Dialog.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            Frame frame = (Frame) w;
            // The ID is narrowed to int for the dialog constructor.
            new DialogHauptauftragUebersicht(frame, (int) hauptauftragId).setVisible(true);

            // Danach Übersicht neu laden
            SwingUtilities.invokeLater(this::ladeAuftraegeUebersicht);
        } catch (Exception ex) {
            logger.logError("Fehler beim Öffnen des Hauptauftrags aus der Auftragsübersicht", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage());
        }
    }

    /** Lädt alle Hauptaufträge mit Kundendaten im Hintergrund.
     *  Nutzt {@link AuftragService#findeAlleMitKundeFuerAdminUebersicht()}.
     *  @return false, wenn noch kein Tabellenmodell existiert. */
    private boolean ladeAuftraegeUebersicht() {
        // Returns false without loading while the table model has not been built yet.
        if (auftraegeUebersichtModell == null) {
            return false;
        }
        // The counter is raised on the EDT before the old worker is cancelled, so every worker
        // still running holds an older version than the field.
        final int thisVersion = ++auftraegeUebersichtLoadVersion;
        if (currentAuftraegeUebersichtWorker != null && !currentAuftraegeUebersichtWorker.isDone()) {
            currentAuftraegeUebersichtWorker.cancel(true);
        }

        // done() runs on the EDT only after doInBackground() has returned, so dbOk, zeilen and
        // fehlerMeldung are read only once they are filled.
        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            /** true, wenn die Datenbank erreichbar ist. */
            private boolean dbOk;
            private final List<Object[]> zeilen = new ArrayList<>();
            private String fehlerMeldung;

            @Override
            protected Void doInBackground() {
                try {
                    // If the check throws, dbOk stays false, and the DB-unavailable hint is shown
                    // instead of an error text.
                    dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
                } catch (Exception e) {
                    logger.logDebug("DB-Prüfung (Auftragsübersicht) fehlgeschlagen: " + e.getMessage());
                }
                if (!dbOk) {
                    return null;
                }
                try {
                    List<Map<String, Object>> daten = auftragService.findeAlleMitKundeFuerAdminUebersicht();
                    for (Map<String, Object> row : daten) {
                        Object haIdObj = row.get("Hauptauftrag_ID");
                        // Both key spellings are accepted. A row without an ID under either
                        // spelling is left out entirely.
                        if (haIdObj == null) haIdObj = row.get("HAUPTAUFTRAG_ID");
                        if (haIdObj == null) {
                            continue; // Kein gültiger Hauptauftrag - überspringen
                        }
                        // A value that is neither a Number nor a numeric string throws
                        // NumberFormatException and ends the load for all rows, not just this one.
                        long hauptauftragId = (haIdObj instanceof Number)
                                ? ((Number) haIdObj).longValue()
                                : Long.parseLong(String.valueOf(haIdObj));

                        // The cast requires a String or null. Blank or missing names show as
                        // "Unbekannt".
                        String kunde = (String) row.get("Kunde");
                        if (kunde == null || kunde.trim().isEmpty()) {
                            kunde = "Unbekannt";
                        }
                        // Ort, sonst leer
                        String ort = (String) row.get("Ort");
                        if (ort == null) {
                            ort = "";
                        }
                        // Ländercode an den Ort anhängen (z. B. „Dresden (DE)“)
                        String land = (String) row.get("Land");
                        // The literal text "null" counts as no country, just like null or blank.
                        if (land != null && !land.trim().isEmpty() && !"null".equals(land)) {
                            String countryCode = Config.getDisplayCountryCode(land.trim());
                            if (countryCode != null && !countryCode.trim().isEmpty()) {
                                // The code is added in brackets: "Dresden" with code "DE" becomes
                                // "Dresden (DE)", and an empty Ort becomes "(DE)". If no display
                                // code is found, Ort stays unchanged.
                                if (ort.trim().isEmpty()) {
                                    ort = "(" + countryCode.trim() + ")";
                                } else {
                                    ort = ort + " (" + countryCode.trim() + ")";
                                }
                            }
                        }
                        Object datumObj = row.get("Datum");
                        if (datumObj == null) {
                            datumObj = row.get("DATUM");
                        }
                        String datum = "";
                        if (datumObj != null) {
                            // Only the date part is kept. A Timestamp at 23:30 shows the same
                            // calendar day, and the time is dropped.
                            if (datumObj instanceof Timestamp) {
                                // Konvertieren zu LocalDate und Zuweisung zu String
                                java.time.LocalDate localDate = ((Timestamp) datumObj).toLocalDateTime().toLocalDate();
                                datum = Config.formatDateForDisplay(localDate);
                            } else if (datumObj instanceof Date) {
                                // Konvertieren zu LocalDate und Zuweisung zu String
                                java.time.LocalDate localDate = ((Date) datumObj).toLocalDate();
                                datum = Config.formatDateForDisplay(localDate);
                            } else {
                                // Any other type is shown through its toString().
                                datum = datumObj.toString();
                            }
                        }
                        String art = row.get("Rohstoff") != null ? String.valueOf(row.get("Rohstoff")) : "";
                        String verarbeitung = row.get("Filtration") != null ? String.valueOf(row.get("Filtration")) : "";
                        String haltbarkeit = row.get("Verarbeitung") != null ? String.valueOf(row.get("Verarbeitung")) : "";
                        Object statusObj = row.get("Status");
                        if (statusObj == null) {
                            statusObj = row.get("STATUS");
                        }
                        // null is passed when there is no status under either key.
                        String status = canonicalAuftragStatusFuerBadge(statusObj != null ? String.valueOf(statusObj) : null);
                        Object[] entry = new Object[]{
                                hauptauftragId,
                                StatusBadgeTableValue.forProduktionStatus(status, datumObj),
                                new KundeZweiZeilenCellValue(kunde, ort),
                                datum,
                                art,
                                verarbeitung,
                                haltbarkeit
                        };
                        zeilen.add(entry);
                    }
                } catch (Exception e) {
                    // Interrupts caused by cancel(true) are neither logged nor shown. Any other
                    // exception, including a bad ID or a non-String Kunde, ends the whole loop,
                    // and the hint replaces the table.
                    if (!isInterruptionRelated(e)) {
                        fehlerMeldung = ErrorHandler.toUserMessage(e);
                        logger.logError("Fehler beim Laden der Auftragsübersicht", e);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // Both checks are needed. cancel(true) marks an old worker as cancelled, and the
                // version check drops a worker that finished just before a newer load started.
                // Without them an older, slower result could overwrite newer rows.
                if (isCancelled() || thisVersion != auftraegeUebersichtLoadVersion) {
                    return;
                }
                if (!dbOk) {
                    showAuftraegeUebersichtDbUnavailableMessage();
                } else if (fehlerMeldung != null) {
                    showAuftraegeUebersichtEmptyMessage("Fehler beim Laden: " + fehlerMeldung);
                } else {
                    // The data vector is replaced directly, and one fireTableDataChanged
                    // afterwards lets the sorter and view refresh once instead of once per row.
                    auftraegeUebersichtModell.getDataVector().clear();
                    for (Object[] z : zeilen) {
                        auftraegeUebersichtModell.getDataVector().add(new Vector<>(Arrays.asList(z)));
                    }
                    auftraegeUebersichtModell.fireTableDataChanged();
                    // An empty result shows the empty hint instead of an empty table.
                    if (auftraegeUebersichtModell.getRowCount() == 0) {
                        showAuftraegeUebersichtEmptyMessage("Keine Aufträge vorhanden.");
                    } else {
                        showAuftraegeUebersichtTable();
                    }
                }
            }
        };
        currentAuftraegeUebersichtWorker = worker;
        worker.execute();
        return true;
    }

    /**
     * Zeigt anstelle der Tabelle den Hinweis, dass die Datenbank nicht erreichbar ist.
     */
    private void showAuftraegeUebersichtDbUnavailableMessage() {
        // Does nothing until the panel field is set.
        if (auftraegeUebersichtPanel == null) {
            return;
        }
        Icon statusIcon = SvgLoader.loadSvgIcon(Config.getDatabaseUnavailableEmptyStateIconPath(), 48, 48);
        // Without an icon, the label keeps whichever icon it showed before.
        if (statusIcon != null) {
            auftraegeUebersichtEmptyLabel.setIcon(statusIcon);
        }
        auftraegeUebersichtEmptyLabel.setText(Config.getDatabaseUnavailableShortMessage());
        // BorderLayout.CENTER holds only one component, so the table is taken out and the label
        // put in. revalidate and repaint are needed after the component tree changes.
        auftraegeUebersichtPanel.remove(auftraegeUebersichtScrollPane);
        auftraegeUebersichtPanel.add(auftraegeUebersichtEmptyLabel, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

    private void showAuftraegeUebersichtEmptyMessage(String message) {
        if (auftraegeUebersichtPanel == null) {
            return;
        }
        // Same swap as for the DB hint, but with the truck icon and any message text.
        Icon lkwIcon = loadLkwIcon(48, 48);
        if (lkwIcon != null) {
            auftraegeUebersichtEmptyLabel.setIcon(lkwIcon);
        }
        auftraegeUebersichtEmptyLabel.setText(message);
        auftraegeUebersichtPanel.remove(auftraegeUebersichtScrollPane);
        auftraegeUebersichtPanel.add(auftraegeUebersichtEmptyLabel, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

    private void showAuftraegeUebersichtTable() {
        if (auftraegeUebersichtPanel == null || auftraegeUebersichtScrollPane == null) {
            return;
        }
        // Removing a label that is not in the panel has no effect, so this is safe to call
        // repeatedly.
        auftraegeUebersichtPanel.remove(auftraegeUebersichtEmptyLabel);
        auftraegeUebersichtPanel.add(auftraegeUebersichtScrollPane, BorderLayout.CENTER);
        auftraegeUebersichtPanel.revalidate();
        auftraegeUebersichtPanel.repaint();
    }

}
