/*
 * Shows soft-deleted and archived Hauptaufträge, Aufträge and Produktionen in one modal table,
 * with filters by type and status, and acts on the selected row: restore, undo archiving,
 * soft-delete, or permanently delete. The constructor builds the UI first and then calls
 * ladeProduktionen. That method asks the three services for their lists, drops child entries whose
 * parent is already listed, turns each record into a uniform map and sorts newest first.
 * filtereHauptauftraege then copies the matching maps into sichtbareEintraege and the table model
 * in the same order. Every action that succeeds reloads everything, and updateButtonStates sets
 * the buttons from the status filter and the selection.
 */
package gui.dialog;

import core.Config;

import dto.AuftragDTO;
import dto.ProduktionDTO;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import service.AuftragService;
import service.HauptauftragService;
import service.ProduktionService;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Dialog zur Anzeige gelöschter und archivierter Hauptaufträge, Aufträge und Produktionen.
 */
public class GeloeschteProduktionenDialog extends JDialog {
    
    /**
     * Shared logger instance; errors from loading, preview and the actions are logged here before
     * a message dialog is shown.
     */
    private static final LogManager logger = LogManager.getInstance();
    /** Inhalt des Eintrags-Bereichs: Tabelle oder schlanker Leerzustand. */
    private static final String CARD_TABLE = "gpTable";
    /**
     * Card names are used both when adding the cards and in refreshDeletedEntriesTableCard; the
     * two uses must stay identical or CardLayout.show finds no card.
     */
    private static final String CARD_EMPTY = "gpEmpty";

    /** Einheitliche Anzeigetexte der Typ-Spalte im Archiv-/Gelöscht-Dialog. */
    private static final String TYP_AUFTRAG = "Auftrag";
    /**
     * These type texts are shown in the Typ column and also compared by equals in every action to
     * choose a service. Hauptauftrag rows carry TYP_AUFTRAG, Auftrag rows TYP_AUFTRAGSPOSITION,
     * and Produktion rows TYP_PRODUKTION.
     */
    private static final String TYP_AUFTRAGSPOSITION = "Auftragsposition";
    private static final String TYP_PRODUKTION = "Produktion";

    /** Feste Kategorie-Auswahl (Filter-Dropdown "Typ:"). */
    private static final String FILTER_AUFTRAEGE = "Aufträge";

    /** Einträge des Status-Filters. */
    private static final String STATUS_FILTER_GELOESCHT = "Gelöscht";
    /**
     * Compared by equals in filtereHauptauftraege, isArchivModusAktiv and updateButtonStates, so
     * these texts must match the combo items exactly.
     */
    private static final String STATUS_FILTER_ARCHIVIERT = "Archiviert";
    
    private JTable tabelle;
    private DefaultTableModel tableModel;
    /**
     * Its items are compared as literals in filtereHauptauftraege ("Alle", "Auftragspositionen",
     * "Produktionen"), so renaming an item here also means changing that comparison.
     */
    private JComboBox<String> filterComboBox;
    /** Einziger Status-Filter dieser Liste: Alle / Gelöscht / Archiviert. */
    private JComboBox<String> statusFilterComboBox;
    private JButton btnWiederherstellen;
    private JButton btnEndgueltigLoeschen;
    private JButton btnArchivAufheben;
    private JButton btnSchliessen;
    
    // Daten für alle gefundenen gelöschten und archivierten Einträge
    private final List<Map<String, Object>> alleEintraege = new ArrayList<>();
    // Gefilterte Daten, die aktuell in der Tabelle sichtbar sind
    private final List<Map<String, Object>> sichtbareEintraege = new ArrayList<>();
    
    /**
     * Stays null unless set; wiederherstellen then skips the notification. The constructor already
     * loads the data, so the callback only affects restores made after it is set.
     */
    private Runnable onWiederherstellenCallback = null;

    /** Wechselt zwischen Tabelle und leerem Status (feste Dialoggröße). */
    private JPanel tableContainerPanel;
    private JLabel tableEmptyPlaceholder;
    /**
     * Kept as a field because it is the table card shown by refreshDeletedEntriesTableCard
     * whenever the table model has rows.
     */
    private JScrollPane tabelleScrollPane;
    
    /**
     * One service instance per dialog; every database read and write of this dialog goes through
     * these three objects.
     */
    private final HauptauftragService hauptauftragService = new HauptauftragService();
    private final AuftragService auftragService = new AuftragService();
    private final ProduktionService produktionService = new ProduktionService();
    
    /**
     * The order matters: initComponents must create the table model and the combos before
     * ladeProduktionen fills them, because filtereHauptauftraege returns early while they are
     * null. Loading runs inside the constructor, so a load error shows its message before the
     * dialog is visible.
     */
    public GeloeschteProduktionenDialog() {
        super();
        setTitle("Gelöschte und Archivierte Einträge");
        setModal(true);
        // Minimalgröße reservieren
        setMinimumSize(new Dimension(1000, 600));
        setPreferredSize(new Dimension(1000, 600));
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Also calls pack and centres the dialog, so the initial size comes from the empty UI plus
        // the 1000x600 preferred size.
        initComponents();
        ladeProduktionen();
    }
    
    /**
     * Setzt einen Callback, der aufgerufen wird, nachdem ein Eintrag wiederhergestellt wurde.
     * Der Callback wird per invokeLater auf dem EDT ausgeführt.
     */
    public void setOnWiederherstellenCallback(Runnable callback) {
        // Replaces any previous callback; passing null turns the notification off.
        this.onWiederherstellenCallback = callback;
    }
    
    private void initComponents() {
        setLayout(new BorderLayout(10, 10));
        setBackground(Color.WHITE);
        
        // Header
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setOpaque(true);
        
        JLabel titleLabel = new JLabel("Gelöschte und Archivierte Einträge");
        titleLabel.setFont(Config.getAppFontH4());
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(titleLabel);
        headerPanel.add(Box.createVerticalStrut(8));

        // Einheitliche Schriftart für die Filterzeile
        Font filterFont = Config.getAppTextFont();

        // Kompakte Filterzeile: Dropdowns links, keine Dehnung.
        JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        filterPanel.setBackground(Color.WHITE);
        filterPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The unbounded width with a height cap of 40 stops the vertical BoxLayout from giving
        // spare height to the filter row.
        filterPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));

        // 1) Typ: feste Eintragsarten.
        JLabel typLabel = new JLabel("Typ:");
        typLabel.setFont(filterFont);
        filterPanel.add(typLabel);
        // "Aufträge" shows Hauptauftrag rows (TYP_AUFTRAG), and "Auftragspositionen" shows Auftrag
        // rows (TYP_AUFTRAGSPOSITION).
        filterComboBox = new JComboBox<>(new String[]{"Alle", FILTER_AUFTRAEGE, "Auftragspositionen", "Produktionen"});
        filterComboBox.setFont(filterFont);
        // Sizes the combo for its longest item, so the width does not change when the selection
        // changes.
        filterComboBox.setPrototypeDisplayValue("Auftragspositionen");
        filterPanel.add(filterComboBox);

        // 2) Status: Alle / Gelöscht / Archiviert.
        JLabel statusLabel = new JLabel("Status:");
        statusLabel.setFont(filterFont);
        Dimension statusLabelPref = statusLabel.getPreferredSize();
        statusLabel.setMinimumSize(statusLabelPref);
        // Pins the label to its measured natural size so the layout cannot squeeze it.
        statusLabel.setPreferredSize(statusLabelPref);
        filterPanel.add(statusLabel);
        statusFilterComboBox = new JComboBox<>(new String[]{"Alle", STATUS_FILTER_GELOESCHT, STATUS_FILTER_ARCHIVIERT});
        statusFilterComboBox.setFont(filterFont);
        statusFilterComboBox.setPrototypeDisplayValue(STATUS_FILTER_ARCHIVIERT);
        // The default view is "Gelöscht". It is set before the action listeners are added, so it
        // triggers no filtering on its own; the first fill happens in ladeProduktionen.
        statusFilterComboBox.setSelectedItem(STATUS_FILTER_GELOESCHT);
        UIUtils.applyRoundedFilterFieldStyle(filterComboBox, statusFilterComboBox);
        // Runs after the rounded style is applied, so the fixed minimum and preferred sizes are
        // measured with that style in place.
        ensureComboReadableWidth(filterComboBox);
        ensureComboReadableWidth(statusFilterComboBox);

        // Both filters only re-filter the loaded alleEintraege in memory; changing a filter never
        // queries the database again.
        filterComboBox.addActionListener(e -> filtereHauptauftraege());
        statusFilterComboBox.addActionListener(e -> filtereHauptauftraege());
        filterPanel.add(statusFilterComboBox);

        headerPanel.add(filterPanel);

        headerPanel.add(Box.createVerticalStrut(6));
        JLabel hintLabel = new JLabel("Doppelklick auf eine Zeile: Vorschau");
        // Hint font is one point smaller than the filter font but never below 11: a 14-point font
        // gives 13, and a 12- or 11-point font gives 11.
        hintLabel.setFont(filterFont.deriveFont(Font.PLAIN, Math.max(11f, filterFont.getSize2D() - 1f)));
        hintLabel.setForeground(Color.GRAY);
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        headerPanel.add(hintLabel);
        
        add(headerPanel, BorderLayout.NORTH);
        
        // Tabelle: Typ, ID, Kunde, Datum, Status
        String[] spalten = {"Typ", "Auftrag-/Produktions-Nr.", "Kunde", "Datum", "Status"};
        // Read-only cells matter for the double-click preview: on an editable cell, JTable would
        // start the cell editor on a double click.
        tableModel = new DefaultTableModel(spalten, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false; // Keine Bearbeitung
            }
        };
        tabelle = new JTable(tableModel);
        tabelle.setFont(Config.getAppTextFont());
        // Single selection keeps every action and the preview on exactly one entry.
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.getTableHeader().setFont(Config.getAppFontH5());
        tabelle.getTableHeader().setReorderingAllowed(false); // Spaltenreihenfolge nicht per Mausziehen vertauschbar
        
        // Spaltenbreiten setzen (5 Spalten)
        tabelle.getColumnModel().getColumn(0).setPreferredWidth(150);  // Typ
        tabelle.getColumnModel().getColumn(1).setPreferredWidth(170);  // Auftrag-/Produktions-Nr.
        tabelle.getColumnModel().getColumn(2).setPreferredWidth(220);  // Kunde
        tabelle.getColumnModel().getColumn(3).setPreferredWidth(110);  // Datum
        tabelle.getColumnModel().getColumn(4).setPreferredWidth(110);  // Status
        // Keeps the status column wide enough for "gelöscht (war archiviert)" to stay readable
        // when space is tight.
        tabelle.getColumnModel().getColumn(4).setMinWidth(100);
        
        // TableRowSorter für Sortierung (schaltet Header-Klick-Sort frei)
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(tableModel);
        // With a sorter, view rows can differ in order from model rows. Every lookup into
        // sichtbareEintraege therefore converts the view row with convertRowIndexToModel first.
        tabelle.setRowSorter(sorter);
        
        // Einheitliches Katalog-/Tabellen-Erscheinungsbild
        UIUtils.applyCatalogTableChrome(tabelle);

        // Kartenwechsel: Tabelle (Scroll) oder Leerzustand
        tableContainerPanel = new JPanel(new CardLayout());
        tableContainerPanel.setBackground(Color.WHITE);
        tabelleScrollPane = new JScrollPane(tabelle);
        tabelleScrollPane.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        tableContainerPanel.add(tabelleScrollPane, CARD_TABLE);
        ImageIcon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 64, 64);
        // The SVG load can return null, for example when the resource is missing; the placeholder
        // then has text only.
        tableEmptyPlaceholder = lkwIcon != null
                ? UIUtils.createTableEmptyPlaceholder("Keine Einträge vorhanden.", lkwIcon)
                : UIUtils.createTableEmptyPlaceholder("Keine Einträge vorhanden.");
        tableEmptyPlaceholder.setBackground(Color.WHITE);
        tableEmptyPlaceholder.setOpaque(true);
        JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(Color.WHITE);
        emptyWrap.add(tableEmptyPlaceholder, BorderLayout.CENTER);
        tableContainerPanel.add(emptyWrap, CARD_EMPTY);
        add(tableContainerPanel, BorderLayout.CENTER);
        // Runs while the model is still empty, so the empty card shows until the first filter pass
        // adds rows.
        refreshDeletedEntriesTableCard();
        tabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Vorschau-Dialog per Doppelklick öffnen
                if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e)) {
                    // Single clicks and right or middle double clicks do nothing here; only a left
                    // double click opens a preview.
                    return;
                }
                // rowAtPoint returns -1 for a click below the last row, and that case is ignored.
                int viewRow = tabelle.rowAtPoint(e.getPoint());
                if (viewRow < 0) {
                    return;
                }
                // Selects the clicked row first so that the selection, and with it the button
                // states, match the entry being previewed. The view index is passed on unchanged;
                // zeigeVorschauFuerZeile converts it.
                tabelle.setRowSelectionInterval(viewRow, viewRow);
                zeigeVorschauFuerZeile(viewRow);
            }
        });
        
        // Footer mit Buttons
        JPanel footerPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footerPanel);
        
        // Only one of Wiederherstellen and Archiv rückgängig is visible at a time;
        // updateButtonStates swaps them by mode.
        btnWiederherstellen = UIUtils.createStandardAdminButton("Wiederherstellen", 160);
        btnWiederherstellen.addActionListener(e -> wiederherstellen());
        footerPanel.add(btnWiederherstellen);

        btnArchivAufheben = UIUtils.createStandardAdminButton("Archiv rückgängig", 180);
        btnArchivAufheben.addActionListener(e -> archivierungAufheben());
        footerPanel.add(btnArchivAufheben);

        // Its label switches between "Endgültig löschen" and "Löschen". endgueltigLoeschen uses
        // the same mode rule to choose permanent deletion or a soft delete.
        btnEndgueltigLoeschen = UIUtils.createStandardAdminButton("Endgültig löschen", 180);
        btnEndgueltigLoeschen.addActionListener(e -> endgueltigLoeschen());
        footerPanel.add(btnEndgueltigLoeschen);
        
        btnSchliessen = UIUtils.createCloseButton("Schliessen", 130);
        btnSchliessen.addActionListener(e -> dispose());
        footerPanel.add(btnSchliessen);
        
        add(footerPanel, BorderLayout.SOUTH);

        // Fenstergröße an den Inhalt anpassen und zentrieren
        pack();
        // Runs after pack, so fitting and centring work on the sizes the layout has just computed.
        UIUtils.fitAndCenterDialog(this, getOwner(), 24);

        // Selection-Listener für Button-Status
        tabelle.getSelectionModel().addListSelectionListener(e -> updateButtonStates());
    }

    // Dropdowns bei langem Inhalt/Sprache/Schriftgröße nie abschneiden: natuerliche Mindestbreite setzen.
    private static void ensureComboReadableWidth(JComboBox<?> combo) {
        // A null combo is ignored. Otherwise the current preferred size becomes the minimum too,
        // so layouts cannot shrink the combo below its natural width.
        if (combo == null) return;
        Dimension pref = combo.getPreferredSize();
        combo.setMinimumSize(pref);
        combo.setPreferredSize(pref);
    }

    // Status-Anzeigewert für Spalte und Filterung:
    //  - "gelöscht (war archiviert)" für Einträge mit doppeltem Status
    //  - "gelöscht" für reine Soft-Delete-Einträge
    //  - "archiviert" für archivierte Einträge oder DeleteStatus='archived'
    //  - ansonsten der ursprüngliche Status
    private static String berechneStatusAnzeige(String deleteStatus, Object archiviertAm, String status) {
        // Deletion wins over archiving. For example, DeleteStatus "deleted" with an ArchiviertAm
        // value gives "gelöscht (war archiviert)". DeleteStatus "archived" with no ArchiviertAm
        // gives "archiviert". A null DeleteStatus with no ArchiviertAm falls through to the raw
        // Status, which may itself be null.
        boolean deleted = "deleted".equals(deleteStatus);
        if (deleted && archiviertAm != null) return "gelöscht (war archiviert)";
        if (deleted) return "gelöscht";
        if (archiviertAm != null || "archived".equals(deleteStatus)) return "archiviert";
        return status;
    }

    /**
     * Also true for entries that were archived before they were deleted, so those appear under the
     * "Gelöscht" filter.
     */
    private static boolean istGeloeschterEintrag(Map<String, Object> eintrag) {
        return "deleted".equals(eintrag.get("DeleteStatus"));
    }

    /**
     * Checks deletion first, so this predicate and istGeloeschterEintrag never both hold: a
     * deleted-after-archived entry is listed only under "Gelöscht". The StatusAnzeige check
     * catches entries whose raw Status text is itself "archiviert".
     */
    private static boolean istArchivierterEintrag(Map<String, Object> eintrag) {
        if (istGeloeschterEintrag(eintrag)) return false;
        if (eintrag.get("ArchiviertAm") != null) return true;
        String deleteStatus = (String) eintrag.get("DeleteStatus");
        if ("archived".equals(deleteStatus)) return true;
        return "archiviert".equals(eintrag.get("StatusAnzeige"));
    }
    
    /**
     * Clears both lists before querying, so if a service call fails the loaded data is empty
     * rather than partly mixed with the previous load.
     */
    private void ladeProduktionen() {
        alleEintraege.clear();
        sichtbareEintraege.clear();
        
        try {
            // A new formatter per load; it turns each entry's Timestamp into the dd.MM.yyyy text
            // for the Datum column.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

            // If any of the three calls throws SQLException, no entries are built and the catch
            // block reports the error.
            List<Map<String, Object>> hauptauftraegeList = hauptauftragService.findeGeloeschteUndArchivierte();
            List<Map<String, Object>> auftragList = auftragService.findeGeloeschteUndArchivierte();
            List<Map<String, Object>> produktionList = produktionService.findeGeloeschteUndArchivierte();

            // IDs der aufgeführten Hauptaufträge und Aufträge, um deren Untereinträge nicht doppelt anzuzeigen.
            Set<Long> geloeschteHauptauftragIds = new HashSet<>();
            // Both ID sets are filled in their own passes before any entry is built, so skipping
            // children does not depend on the order of the lists. A record without an ID fails on
            // the cast or on unboxing, and that is not caught here.
            for (Map<String, Object> ha : hauptauftraegeList) {
                geloeschteHauptauftragIds.add(((Number) ha.get("Hauptauftrag_ID")).longValue());
            }
            // Also holds IDs of Aufträge that are not shown themselves because their Hauptauftrag
            // is listed; their Produktionen are still skipped through this set.
            Set<Long> geloeschteAuftragIds = new HashSet<>();
            for (Map<String, Object> auftrag : auftragList) {
                geloeschteAuftragIds.add(((Number) auftrag.get("Auftrag_ID")).longValue());
            }

            // Archivierte / gelöschte Hauptaufträge
            for (Map<String, Object> ha : hauptauftraegeList) {
                Timestamp datum = (Timestamp) ha.get("Datum");
                String deleteStatus = (String) ha.get("DeleteStatus");
                Object archiviertAm = ha.get("ArchiviertAm");
                // The display status is computed once here; the status filter later uses the
                // stored raw fields and this text.
                String statusAnzeige = berechneStatusAnzeige(deleteStatus, archiviertAm, (String) ha.get("Status"));

                Map<String, Object> eintrag = new HashMap<>();
                eintrag.put("Typ", TYP_AUFTRAG);
                // EntityId is the Hauptauftrag_ID for these rows. All actions pass it to
                // hauptauftragService because of the TYP_AUFTRAG label.
                eintrag.put("EntityId", ((Number) ha.get("Hauptauftrag_ID")).longValue());
                eintrag.put("Kunde", ha.get("Kunde"));
                // The raw Timestamp is kept for sorting and for the age check in
                // istHauptauftragAltGenug; DatumAnzeige is display text only, and "" when no date
                // is set.
                eintrag.put("Datum", datum);
                eintrag.put("DatumAnzeige", datum != null ? dateFormat.format(datum) : "");
                eintrag.put("DeleteStatus", deleteStatus);
                eintrag.put("ArchiviertAm", archiviertAm);
                eintrag.put("StatusAnzeige", statusAnzeige);
                alleEintraege.add(eintrag);
            }

            // Aufträge, deren Hauptauftrag nicht bereits aufgeführt ist.
            for (Map<String, Object> auftrag : auftragList) {
                long hauptauftragId = ((Number) auftrag.get("Hauptauftrag_ID")).longValue();
                // An Auftrag under a listed Hauptauftrag is hidden, since the Hauptauftrag row
                // already stands for it.
                if (geloeschteHauptauftragIds.contains(hauptauftragId)) continue;

                Timestamp datum = (Timestamp) auftrag.get("Datum");
                String deleteStatus = (String) auftrag.get("DeleteStatus");
                Object archiviertAm = auftrag.get("ArchiviertAm");
                String statusAnzeige = berechneStatusAnzeige(deleteStatus, archiviertAm, (String) auftrag.get("Status"));

                Map<String, Object> eintrag = new HashMap<>();
                eintrag.put("Typ", TYP_AUFTRAGSPOSITION);
                eintrag.put("EntityId", ((Number) auftrag.get("Auftrag_ID")).longValue());
                eintrag.put("Kunde", auftrag.get("Kunde"));
                eintrag.put("Datum", datum);
                eintrag.put("DatumAnzeige", datum != null ? dateFormat.format(datum) : "");
                eintrag.put("DeleteStatus", deleteStatus);
                eintrag.put("ArchiviertAm", archiviertAm);
                eintrag.put("StatusAnzeige", statusAnzeige);
                alleEintraege.add(eintrag);
            }

            // Produktionen, deren Auftrag bzw. Hauptauftrag nicht bereits aufgeführt ist.
            for (Map<String, Object> prod : produktionList) {
                long auftragId = ((Number) prod.get("Auftrag_ID")).longValue();
                // A Produktion is hidden if its Auftrag is listed, or, in the next check, if its
                // Hauptauftrag is listed.
                if (geloeschteAuftragIds.contains(auftragId)) continue;

                Object hauptauftragIdObj = prod.get("Hauptauftrag_ID");
                // Hauptauftrag_ID may be absent for a Produktion; the instanceof check treats null
                // or non-numeric values as "not listed" instead of failing.
                if (hauptauftragIdObj instanceof Number && geloeschteHauptauftragIds.contains(((Number) hauptauftragIdObj).longValue())) {
                    continue;
                }

                // Produktionen use Produktionsdatum as their date, so sorting and display mix this
                // with the order dates of the other types.
                Timestamp datum = (Timestamp) prod.get("Produktionsdatum");
                String deleteStatus = (String) prod.get("DeleteStatus");
                Object archiviertAm = prod.get("ArchiviertAm");
                String statusAnzeige = berechneStatusAnzeige(deleteStatus, archiviertAm, (String) prod.get("Status"));

                Map<String, Object> eintrag = new HashMap<>();
                eintrag.put("Typ", TYP_PRODUKTION);
                eintrag.put("EntityId", ((Number) prod.get("Prod_ID")).longValue());
                // Stored so the preview can open ProduktionDialog without querying the Produktion
                // again.
                eintrag.put("AuftragId", auftragId); // Für Vorschau-Dialog
                eintrag.put("Kunde", prod.get("Kunde"));
                eintrag.put("Datum", datum);
                eintrag.put("DatumAnzeige", datum != null ? dateFormat.format(datum) : "");
                eintrag.put("DeleteStatus", deleteStatus);
                eintrag.put("ArchiviertAm", archiviertAm);
                eintrag.put("StatusAnzeige", statusAnzeige);
                alleEintraege.add(eintrag);
            }

            // Nach Datum sortieren (neueste zuerst)
            alleEintraege.sort((a, b) -> {
                Timestamp da = (Timestamp) a.get("Datum");
                Timestamp db = (Timestamp) b.get("Datum");
                // Entries without a date go to the end. For example, null, older and newer dates
                // sort as newer, older, null.
                if (da == null && db == null) return 0;
                if (da == null) return 1;
                if (db == null) return -1;
                // The arguments are reversed to sort descending, so a later Timestamp comes before
                // an earlier one.
                return db.compareTo(da);
            });

            // Fills the table and updates the card and the buttons; on a load failure the catch
            // block does the card and button update itself.
            filtereHauptauftraege();

        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der gelöschten/archivierten Einträge", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Laden der Einträge: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
            // The empty lists make the placeholder card and disabled buttons consistent with a
            // failed load, as far as the table model allows.
            refreshDeletedEntriesTableCard();
            updateButtonStates();
        }
    }
    
    private void filtereHauptauftraege() {
        // Returns early while initComponents has not yet created the model and the combos.
        if (tableModel == null || filterComboBox == null || statusFilterComboBox == null) return;
        String typFilter = (String) filterComboBox.getSelectedItem();
        String statusFilter = (String) statusFilterComboBox.getSelectedItem();

        // Rebuilds from scratch: model row i and sichtbareEintraege index i always refer to the
        // same entry, because both are appended in the same loop. Clearing the rows also clears
        // the selection.
        tableModel.setRowCount(0);
        sichtbareEintraege.clear();

        for (Map<String, Object> eintrag : alleEintraege) {
            String typ = (String) eintrag.get("Typ");

            boolean matchesTyp =
                "Alle".equals(typFilter) ||
                (FILTER_AUFTRAEGE.equals(typFilter) && TYP_AUFTRAG.equals(typ)) ||
                ("Auftragspositionen".equals(typFilter) && TYP_AUFTRAGSPOSITION.equals(typ)) ||
                ("Produktionen".equals(typFilter) && TYP_PRODUKTION.equals(typ));

            // For example, Typ "Produktionen" with Status "Archiviert" keeps only Produktion
            // entries for which istArchivierterEintrag holds. "Alle" in either combo matches
            // everything on that axis.
            boolean matchesStatus =
                "Alle".equals(statusFilter) ||
                (STATUS_FILTER_GELOESCHT.equals(statusFilter) && istGeloeschterEintrag(eintrag)) ||
                (STATUS_FILTER_ARCHIVIERT.equals(statusFilter) && istArchivierterEintrag(eintrag));

            if (matchesTyp && matchesStatus) {
                sichtbareEintraege.add(eintrag);
                // The value order must match the column order Typ, Nr., Kunde, Datum, Status
                // defined in initComponents.
                Object[] row = {
                    eintrag.get("Typ"),
                    eintrag.get("EntityId"),
                    eintrag.get("Kunde"),
                    eintrag.get("DatumAnzeige"),
                    eintrag.get("StatusAnzeige")
                };
                tableModel.addRow(row);
            }
        }

        refreshDeletedEntriesTableCard();
        // Called after the rebuild because the buttons depend on the row count and on the
        // selection, which the rebuild has just reset.
        updateButtonStates();
    }

    /** Wechselt zwischen Tabelle (inkl. Header) und leerem Status, ohne die Fenstergröße zu verändern. */
    private void refreshDeletedEntriesTableCard() {
        // Returns early if the cards are not built yet.
        if (tableContainerPanel == null) return;
        CardLayout cl = (CardLayout) tableContainerPanel.getLayout();
        // Uses the filtered row count, so the placeholder also shows when entries exist but the
        // filters hide all of them.
        if (tableModel.getRowCount() == 0) {
            cl.show(tableContainerPanel, CARD_EMPTY);
        } else {
            cl.show(tableContainerPanel, CARD_TABLE);
        }
    }

    private void zeigeVorschauFuerZeile(int viewRow) {
        // viewRow is a view index; it is converted because the sorter may have reordered the rows.
        if (viewRow < 0 || sichtbareEintraege == null) return;

        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        if (modelRow < 0 || modelRow >= sichtbareEintraege.size()) return;

        Map<String, Object> eintrag = sichtbareEintraege.get(modelRow);
        String typ = (String) eintrag.get("Typ");
        Object entityIdObj = eintrag.get("EntityId");
        // Entries without a numeric EntityId are ignored without a message.
        if (!(entityIdObj instanceof Number)) return;
        long entityId = ((Number) entityIdObj).longValue();

        // Parent für modale Dialoge: bevorzugt das Owner-Fenster, sonst ein sinnvolles Ancestor-Window.
        Window ownerWindow = getOwner();
        if (ownerWindow == null) {
            ownerWindow = SwingUtilities.getWindowAncestor(this);
        }
        if (ownerWindow == null) {
            ownerWindow = this;
        }

        try {
            // Hauptauftrag rows open the overview dialog; the long ID is narrowed to int for its
            // constructor.
            if (TYP_AUFTRAG.equals(typ)) {
                // Übersichts-Dialog zum Hauptauftrag anzeigen
                DialogHauptauftragUebersicht uebersichtsDialog =
                    new DialogHauptauftragUebersicht(ownerWindow, (int) entityId, true);
                uebersichtsDialog.setVisible(true);
                return;
            }

            if (TYP_AUFTRAGSPOSITION.equals(typ)) {
                // Loads the Auftrag again because the detail dialog needs its customer ID, which
                // the list entry does not store. A null result shows a warning instead of a
                // dialog.
                AuftragDTO auftrag = auftragService.findById(entityId);
                if (auftrag == null) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Auftragsposition wurde nicht gefunden.",
                        "Hinweis",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }

                new SubauftragDetailDialog(ownerWindow,
                    (int) entityId,
                    auftrag.getKndId(),
                    false,
                    true
                ).setVisible(true);
                return;
            }

            // Uses the AuftragId stored in ladeProduktionen. It only loads the Produktion by ID if
            // that value is missing, and shows a warning if the Produktion no longer exists.
            if (TYP_PRODUKTION.equals(typ)) {
                // Für den Vorschau-Dialog brauchen wir die Auftrag_ID.
                Object auftragIdObj = eintrag.get("AuftragId");
                long auftragId;
                if (auftragIdObj instanceof Number) {
                    auftragId = ((Number) auftragIdObj).longValue();
                } else {
                    ProduktionDTO produktion = produktionService.findById(entityId);
                    if (produktion == null) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Produktion wurde nicht gefunden.",
                            "Hinweis",
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    auftragId = produktion.getAuftragId();
                }

                // Vorschau-Dialog der Produktion anzeigen
                new ProduktionDialog((int) auftragId, null, ownerWindow, entityId).setVisible(true);
                return;
            }
        } catch (SQLException e) {
            // Only SQLException from the lookups or dialog construction is caught; the message
            // shows the exception text to the user.
            logger.logError("Fehler beim Öffnen der Vorschau", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Vorschau konnte nicht geöffnet werden: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Returns null when nothing is selected or the converted index lies outside
     * sichtbareEintraege, for example right after the table was cleared.
     */
    private Map<String, Object> getSelectedEintrag() {
        int selectedRow = tabelle.getSelectedRow();
        if (selectedRow < 0 || sichtbareEintraege == null) return null;
        int modelRow = tabelle.convertRowIndexToModel(selectedRow);
        if (modelRow < 0 || modelRow >= sichtbareEintraege.size()) return null;
        return sichtbareEintraege.get(modelRow);
    }
    
    /**
     * Bestimmt, ob die Liste aktuell im Archiv-Modus (nicht gelöschte) Einträge anzeigt.
     * Basis: Status-Filter direkt, sonst der ausgewählte Eintrag.
     */
    private boolean isArchivModusAktiv() {
        // Uses the same rule as updateButtonStates, so the action endgueltigLoeschen takes always
        // matches the button label the user sees.
        String statusFilter = (String) statusFilterComboBox.getSelectedItem();
        if (STATUS_FILTER_ARCHIVIERT.equals(statusFilter)) return true;
        if (STATUS_FILTER_GELOESCHT.equals(statusFilter)) return false;
        Map<String, Object> eintrag = getSelectedEintrag();
        return eintrag != null && istArchivierterEintrag(eintrag);
    }

    private void updateButtonStates() {
        // Uses the filtered row count, not alleEintraege.
        boolean hasEntries = tableModel.getRowCount() > 0;
        String statusFilter = (String) statusFilterComboBox.getSelectedItem();
        Map<String, Object> eintrag = getSelectedEintrag();

        // Archiv-Modus: fest bei Status-Filter "Archiviert" bzw. "Gelöscht".
        // Bei "Alle" entscheidet der ausgewählte Eintrag.
        boolean archivModus;
        // With "Alle", the mode follows the selected entry: selecting an archived row switches to
        // archive mode, and selecting a deleted row or nothing switches to deletion mode.
        if (STATUS_FILTER_ARCHIVIERT.equals(statusFilter)) archivModus = true;
        else if (STATUS_FILTER_GELOESCHT.equals(statusFilter)) archivModus = false;
        else archivModus = eintrag != null && istArchivierterEintrag(eintrag);

        if (archivModus) {
            // Im Archiv-Modus: Wiederherstellen wäre irreführend – ein archivierter Eintrag ist nicht gelöscht.
            // Stattdessen: Archivierung aufheben + Löschen.
            btnWiederherstellen.setVisible(false);
            btnArchivAufheben.setVisible(true);
            // In archive mode the delete button only soft-deletes, so it is labelled "Löschen".
            btnEndgueltigLoeschen.setText("Löschen");
        } else {
            btnWiederherstellen.setVisible(true);
            btnArchivAufheben.setVisible(false);
            btnEndgueltigLoeschen.setText("Endgültig löschen");
        }
        // The delete button is visible in both modes; only its label, enabled state and action
        // differ.
        btnEndgueltigLoeschen.setVisible(true);

        // Without rows all action buttons are disabled, whatever the mode.
        if (!hasEntries) {
            btnWiederherstellen.setEnabled(false);
            btnArchivAufheben.setEnabled(false);
            btnEndgueltigLoeschen.setEnabled(false);
            return;
        }

        boolean hasSelection = eintrag != null;
        // Restore is for deleted entries and undoing archiving for archived ones; each needs a
        // selected row.
        btnWiederherstellen.setEnabled(hasSelection && !archivModus);
        btnArchivAufheben.setEnabled(hasSelection && archivModus);

        if (!hasSelection) {
            btnEndgueltigLoeschen.setEnabled(false);
            return;
        }

        String typ = (String) eintrag.get("Typ");
        // Each entry carries one of these three types, so in archive mode the button is enabled
        // whenever a row is selected.
        if (archivModus) {
            // Löschen (Soft-Delete) für Aufträge, Auftragspositionen und Produktionen.
            btnEndgueltigLoeschen.setEnabled(
                TYP_AUFTRAG.equals(typ) || TYP_AUFTRAGSPOSITION.equals(typ) || TYP_PRODUKTION.equals(typ));
        } else {
            // Permanent deletion is off unless this config key is true; it defaults to false.
            boolean loeschenErlaubt = Config.getBoolean("hauptauftrag.endgueltig_loeschen_aktiv", false);
            // Produktion rows can be restored but never permanently deleted from here.
            btnEndgueltigLoeschen.setEnabled(loeschenErlaubt
                && (TYP_AUFTRAG.equals(typ) || TYP_AUFTRAGSPOSITION.equals(typ)));
            if (!loeschenErlaubt) {
                // The tooltip explains the disabled button. It is cleared when deletion is
                // allowed, so the old text does not linger.
                btnEndgueltigLoeschen.setToolTipText("In Betriebsangaben unter Datenaufbewahrung deaktiviert (Standard).");
            } else {
                btnEndgueltigLoeschen.setToolTipText(null);
            }
        }
    }
    
    /**
     * Prüft, ob ein Hauptauftrag/Auftrag alt genug ist für das endgültige Löschen.
     * Basiert auf dem Auftragsdatum: Auftrag ist alt genug, wenn er mindestens X Jahre alt ist (wobei X aus Config stammt).
     * 
     * @param eintrag Der Eintrag (Hauptauftrag oder Auftrag)
     * @return true wenn mindestens X Jahre vergangen sind, sonst false
     */
    private boolean istHauptauftragAltGenug(Map<String, Object> eintrag) {
        // The config switch is checked again here, so this method alone also returns false when
        // permanent deletion is off.
        if (!Config.getBoolean("hauptauftrag.endgueltig_loeschen_aktiv", false)) {
            return false;
        }
        Timestamp auftragDatum = (Timestamp) eintrag.get("Datum");
        // A missing date counts as "not old enough", which blocks permanent deletion.
        if (auftragDatum == null) {
            return false;
        }
        // A hauptauftrag setting below 1, including the -1 default for a missing key, falls back
        // to the produktion setting, which defaults to 10 years.
        int jahreErforderlich = Config.getIntValue("hauptauftrag.endgueltig_loeschen_jahre", -1);
        if (jahreErforderlich < 1) {
            jahreErforderlich = Config.getIntValue("produktion.endgueltig_loeschen_jahre", 10);
        }
        
        // Konvertiere Datum zu LocalDate (Jahr, Monat, Tag ohne Zeit)
        LocalDate auftragDate = auftragDatum.toLocalDateTime().toLocalDate();
        LocalDate heute = LocalDate.now();
        
        // Berechne Jahre zwischen Auftragsdatum und heute
        long jahreAlt = ChronoUnit.YEARS.between(auftragDate, heute);
        
        // ChronoUnit.YEARS counts only complete years: an order one day short of ten years old
        // gives 9, so with 10 required it is still refused.
        return jahreAlt >= jahreErforderlich;
    }
    
    /**
     * Reads the selection directly instead of using getSelectedEintrag, so that it can show a
     * warning when nothing is selected.
     */
    private void wiederherstellen() {
        int selectedRow = tabelle.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Eintrag aus.",
                "Keine Auswahl",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        int modelRow = tabelle.convertRowIndexToModel(selectedRow);
        if (modelRow < 0 || modelRow >= sichtbareEintraege.size()) return;
        Map<String, Object> eintrag = sichtbareEintraege.get(modelRow);
        String typ = (String) eintrag.get("Typ");
        long entityId = ((Number) eintrag.get("EntityId")).longValue();

        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Möchten Sie den Eintrag (" + typ + " #" + entityId + ") wirklich wiederherstellen?",
            "Wiederherstellen",
            JOptionPane.YES_NO_OPTION);

        // Any answer other than Yes, including closing the confirmation box, cancels without
        // changes.
        if (confirm != JOptionPane.YES_OPTION) return;

        try {
            // Calls the restore method that matches the row type; an unknown type calls nothing
            // but still shows the success message.
            if (TYP_AUFTRAG.equals(typ)) {
                hauptauftragService.wiederherstelleHauptauftrag(entityId);
            } else if (TYP_AUFTRAGSPOSITION.equals(typ)) {
                auftragService.wiederherstelleAuftrag(entityId);
            } else if (TYP_PRODUKTION.equals(typ)) {
                produktionService.wiederherstelleProduktion(entityId);
            }

            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), typ + " " + entityId + " wurde erfolgreich wiederhergestellt.");
            // Reloads before the callback is queued, so this dialog already shows the new state
            // when the callback runs.
            ladeProduktionen();

            if (onWiederherstellenCallback != null) {
                // invokeLater runs the callback after this handler returns. Its exceptions are
                // only logged, so a failing callback cannot undo or hide the restore.
                SwingUtilities.invokeLater(() -> {
                    try {
                        onWiederherstellenCallback.run();
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Aufrufen des Wiederherstellen-Callbacks", ex);
                    }
                });
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Wiederherstellen des Eintrags", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Wiederherstellen: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Hebt die Archivierung des ausgewählten Eintrags auf – der Eintrag bleibt erhalten. */
    private void archivierungAufheben() {
        Map<String, Object> eintrag = getSelectedEintrag();
        if (eintrag == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Eintrag aus.",
                "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Cast without a check; the entries built in ladeProduktionen always carry a numeric
        // EntityId.
        long entityId = ((Number) eintrag.get("EntityId")).longValue();
        String typ = (String) eintrag.get("Typ");
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Möchten Sie die Archivierung für " + typ + " #" + entityId + " wirklich aufheben?",
            "Archiv rückgängig", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) return;
        try {
            // Undoes archiving through the service that matches the row type; the entry itself is
            // kept.
            if (TYP_AUFTRAG.equals(typ)) {
                hauptauftragService.archivierungAufheben(entityId);
            } else if (TYP_AUFTRAGSPOSITION.equals(typ)) {
                auftragService.archivierungAufheben(entityId);
            } else if (TYP_PRODUKTION.equals(typ)) {
                produktionService.archivierungAufheben(entityId);
            }
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Archivierung von " + typ + " " + entityId + " wurde aufgehoben.");
            // Reloading moves the entry out of the archived lists if the service has cleared its
            // archive state.
            ladeProduktionen();
        } catch (SQLException e) {
            logger.logError("Fehler beim Aufheben der Archivierung", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Aufheben der Archivierung: " + e.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Soft-Delete aus dem Archiv-Modus: setzt nur DeleteStatus='deleted',
     * lässt ArchiviertAm unberührt. Eintrag landet im Status "gelöscht (war archiviert)".
     */
    private void softDeleteAusArchiv(Map<String, Object> eintrag) {
        // Confirms first, then only sets DeleteStatus to "deleted" and keeps ArchiviertAm. The
        // reload then shows the entry under "Gelöscht" as "gelöscht (war archiviert)".
        long entityId = ((Number) eintrag.get("EntityId")).longValue();
        String typ = (String) eintrag.get("Typ");
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Möchten Sie " + typ + " #" + entityId + " löschen?\n\n" +
            "Der Eintrag wird als gelöscht markiert (Archivierung bleibt erhalten)\n" +
            "und kann später wiederhergestellt werden.",
            "Löschen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;
        try {
            if (TYP_AUFTRAG.equals(typ)) {
                hauptauftragService.setzeDeleteStatus(entityId, "deleted");
            } else if (TYP_AUFTRAGSPOSITION.equals(typ)) {
                auftragService.setzeDeleteStatus(entityId, "deleted");
            } else if (TYP_PRODUKTION.equals(typ)) {
                // Produktionen have no setzeDeleteStatus call here: the full record is loaded,
                // changed and saved back through aktualisiereProduktion.
                ProduktionDTO produktion = produktionService.findById(entityId);
                if (produktion == null) {
                    // A missing Produktion is raised as SQLException so the shared catch block
                    // logs it and shows it like a database error.
                    throw new SQLException("Produktion mit ID " + entityId + " nicht gefunden");
                }
                produktion.setDeleteStatus("deleted");
                produktionService.aktualisiereProduktion(produktion);
            }
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                typ + " " + entityId + " wurde gelöscht.");
            ladeProduktionen();
        } catch (SQLException e) {
            logger.logError("Fehler beim Soft-Delete aus dem Archiv", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Löschen: " + e.getMessage(),
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void endgueltigLoeschen() {
        Map<String, Object> eintrag = getSelectedEintrag();
        if (eintrag == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Bitte wählen Sie einen Eintrag aus.",
                "Keine Auswahl",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Archiv-Modus: Buttonbeschriftung ist "Löschen" → Soft-Delete, Archivierung bleibt.
        if (isArchivModusAktiv()) {
            // Archive mode means a soft delete that can be undone; none of the permanent-deletion
            // checks below apply to it.
            softDeleteAusArchiv(eintrag);
            return;
        }

        // Zentraler Schalter: löschen nur wenn in den Betriebsangaben aktiviert
        if (!Config.getBoolean("hauptauftrag.endgueltig_loeschen_aktiv", false)) {
            // The button is already disabled in this case; this check also guards any path that
            // reaches the method with the setting turned off.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Endgültiges Löschen ist in den Betriebsangaben deaktiviert.\n" +
                "Aktivieren Sie «Endgültiges Löschen erlauben» unter Datenaufbewahrung.",
                "Nicht verfügbar",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        long entityId = ((Number) eintrag.get("EntityId")).longValue();
        String typ = (String) eintrag.get("Typ");

        // Produktion rows can only be soft-deleted or restored here, not removed permanently.
        if (!TYP_AUFTRAG.equals(typ) && !TYP_AUFTRAGSPOSITION.equals(typ)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Endgültiges Löschen ist hier nur für Aufträge und Auftragspositionen verfügbar.",
                "Nicht verfügbar",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Prüfe: Ist der Auftrag alt genug?
        if (!istHauptauftragAltGenug(eintrag)) {
            // Recomputes the same threshold as istHauptauftragAltGenug only to build the message;
            // both places must read the same config keys with the same fallback.
            Timestamp auftragDatum = (Timestamp) eintrag.get("Datum");
            int jahreErforderlich = Config.getIntValue("hauptauftrag.endgueltig_loeschen_jahre", -1);
            if (jahreErforderlich < 1) {
                jahreErforderlich = Config.getIntValue("produktion.endgueltig_loeschen_jahre", 10);
            }
            String datumStr = auftragDatum != null 
                ? new SimpleDateFormat("dd.MM.yyyy").format(auftragDatum)
                : "unbekannt";
            
            long jahreAlt = 0;
            long fehlendeJahre = 0;
            // With no date the age stays 0 and no missing years are reported; the message then
            // shows "unbekannt" as the date.
            if (auftragDatum != null) {
                LocalDate auftragDate = auftragDatum.toLocalDateTime().toLocalDate();
                LocalDate heute = LocalDate.now();
                jahreAlt = ChronoUnit.YEARS.between(auftragDate, heute);
                // For example, 10 required and 7 complete years give 3 missing years, shown as
                // "Jahre"; 9 complete years give 1, shown as "Jahr".
                fehlendeJahre = jahreErforderlich - jahreAlt;
            }
            
            String meldung = "Dieser Auftrag kann noch nicht endgültig gelöscht werden.\n\n" +
                "Auftragsdatum: " + datumStr + "\n" +
                "Aktuelles Alter: " + jahreAlt + " Jahre\n" +
                "Erforderliches Alter: " + jahreErforderlich + " Jahre\n";
            
            if (fehlendeJahre > 0) {
                meldung += "Noch erforderlich: " + fehlendeJahre + " Jahr" + (fehlendeJahre > 1 ? "e" : "") + "\n\n";
            }
            
            meldung += "Aufträge können erst nach " + jahreErforderlich + " Jahren endgültig gelöscht werden.\n" +
                "Dies dient der gesetzlichen Aufbewahrungspflicht.\n\n";
            
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                meldung,
                "Auftrag noch nicht alt genug",
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Bestätigung
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
            "Möchten Sie den Eintrag (" + typ + " #" + entityId + ") wirklich ENDGÜLTIG löschen?\n\n" +
            "Diese Aktion kann nicht rückgängig gemacht werden!",
            "Endgültig löschen",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);

        // Only an explicit Yes proceeds; permanent deletion has no way back, unlike the soft
        // delete.
        if (confirm != JOptionPane.YES_OPTION) return;

        try {
            // The type check above allows only TYP_AUFTRAG and TYP_AUFTRAGSPOSITION, so the else
            // branch always handles an Auftragsposition.
            if (TYP_AUFTRAG.equals(typ)) {
                hauptauftragService.loescheHauptauftragKomplett(entityId);
            } else {
                auftragService.loescheAuftragKomplett(entityId);
            }
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), typ + " " + entityId + " wurde endgültig gelöscht.");
            // Reloads so the removed entry disappears and the table, card and buttons are
            // refreshed.
            ladeProduktionen();
        } catch (SQLException e) {
            logger.logError("Fehler beim endgültigen Löschen des Eintrags", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler beim Löschen: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }
}
