/*
 * Shows the customer list of the admin client and runs every action on it: filtering, paging,
 * locking, deleting, CSV import and export, and a per-customer data report. A SwingWorker loads
 * all customers that match the filter bar into alleGefiltertenKunden. zeigeSeite then copies one
 * 100-row slice into the table model and into aktuelleKundenZeilen, whose index equals the model
 * row. Action handlers convert selected view rows to model rows and read the customer ID from the
 * hidden first column. The import runs as header scan, mapping dialog, background parse and
 * duplicate check, duplicate decisions, then a timed batch insert, inside one import session that
 * every exit path ends.
 */
package gui.panel;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;

import gui.DesignTokens;
import gui.MainFrameAdmin;
import gui.UIConstants;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.dialog.DialogAdresseBearbeitenStructured;
import gui.dialog.KundenDuplikatDialog;
import gui.dialog.KundenImportMappingDialog;
import gui.dialog.KundenVorschauDialog;
import gui.dialog.LoadingDialog;
import gui.dialog.NeuerKundeStructuredDialog;
import gui.util.ClientButtonActionHelper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RootPaneContainer;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import model.Kunde;

import service.AuftragService;
import service.KundeService;
import service.ProduktionService;

import util.BasePanel;
import util.DatenschutzAuskunftPDFGenerator;
import util.ErrorHandler;
import util.KundeDisplayStrings;
import util.KundenImportContext;
import util.KundenImportTimeoutSupport;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Kundenverwaltung als {@link javax.swing.JPanel} (Inhalt im
 * {@link gui.MainFrameAdmin}-ContentPanel).
 *
 * <p>Neukunde-Dialog und CSV-Assistent öffnen weiterhin als {@code JDialog}.
 *
 * <p><b>Tabelle:</b> Paginator am Header + untere Hauptbuttons; Sortierung über
 * Kopfzeilen; Haupttabelle ohne interne Filter-Popups.
 *
 * <p>Datenzugriff ausschließlich über {@link KundeService} (GUI →
 * Service → DB).
 *
 * <p>Bei fehlender Lizenz bzw. ohne Basismodul CoreLogic zeigt das Panel
 * einen zentrierten Hinweis statt leeren Buttons.
 *
 * @see gui.MainFrameAdmin
 * @see KundeService
 */
public class KundenVerwaltungPanel extends BasePanel {

    /**
     * Text colour for non-empty e-mail cells, used by KundenListenEmailRenderer for selected and
     * unselected rows alike.
     */
    private static final Color MOCKUP_PRIMARY = new Color(0x18, 0x5F, 0xA5);
    /**
     * Set as the table's selection background and repeated by every custom renderer, because each
     * paints its own opaque background; without it a selected row would show different colours per
     * column.
     */
    private static final Color MOCKUP_SELECTION_BG = new Color(0xE6, 0xF1, 0xFB);

    /** Symbole für Personen- und Organisationszeilen in der Kundenliste. */
    private static final String SVG_USER_FAT =
            "/rsc/Icon/svg/user_fat.svg";
    private static final String SVG_BUILDING =
            "/rsc/Icon/svg/building.svg";

    // --- Modell-Spaltenindizes (ID | Icon | Name | Adresse | Telefon | E-Mail | Status) ---
    private static final int COL_ID = 0;
    /**
     * Model column positions. The row array built in fuegeKundeZeileHinzu, the spalten header
     * array, the width setup and the renderer setup all follow this order, so inserting a column
     * means shifting every index after it in all of those places.
     */
    private static final int COL_IS_ORG = 1;
    private static final int COL_NAME_ZELLE = 2;
    private static final int COL_ADRESSE = 3;
    private static final int COL_TELEFON = 4;
    private static final int COL_EMAIL = 5;
    private static final int COL_STATUS = 6;

    /** Zellenabstand oben/unten und Zeilenhöhe für die zweizeiligen Zellen. */
    private static final int KUNDENLISTE_ZELLE_PADDING_Y = 9;
    /**
     * Fits two text lines plus KUNDENLISTE_ZELLE_PADDING_Y above and below.
     * KundenListenSymbolRenderer also reports this height and centres its 34 px pill inside it, 11
     * px from the top.
     */
    private static final int KUNDENLISTE_ZEILE_HOEHE = 56;

    /** Wartezeit bis der Ladekreis nach CSV-Dateiwahl erscheint (Import-Phasen). */
    private static final long KUNDEN_IMPORT_LADEKREIS_DELAY_MS = 500;

    /** Sicherheitslimit für Datenzeilen pro CSV (schützt vor versehentlich sehr großen Importen). */
    private static final int MAX_KUNDEN_IMPORT_ZEILEN = 50_000;

    /**
     * Page count is the ceiling of the filtered count divided by this value: 250 customers give
     * (250 + 99) / 100 = 3 pages, the last holding rows 200 to 249.
     */
    private static final int SEITEN_GROESSE = 100;         // Zeilen pro Tabellenseite

    /**
     * Null when the panel is built with the license-only constructor; it then serves as a null
     * dialog owner and as the fallback owner in zeigeKundenVorschau.
     */
    private final MainFrameAdmin mainFrame;
    /**
     * Checked once in the constructor; a null value or a failed module check leaves the panel
     * showing only the notice.
     */
    private final LizenzManager lizenzManager;
    private JTable kundenTabelle;
    private DefaultTableModel tableModel;
    private JTextField suchFeld;
    private JComboBox<String> statusFilter;
    private JComboBox<String> typFilter;
    /** Sichtbare Kundenzeilen der aktuellen Tabellenseite; Index = Model-Zeile. */
    private final List<Kunde> aktuelleKundenZeilen = new ArrayList<>();

    // --- Clientseitige Paginierung ---
    private final List<Kunde> alleGefiltertenKunden = new ArrayList<>();
    /**
     * Zero-based page index into alleGefiltertenKunden. Every ladeKunden call resets it to 0, the
     * chevrons move it by one, and zeigeSeite clamps it into range before slicing.
     */
    private int aktuelleSeite = 0;
    /** Eintragszähler neben den Seiten-Chevrons. */
    private JLabel eintragCountLabel;
    /** Seiten-Chevrons (siehe {@link UIUtils#createTablePageNavButton}). */
    private JButton btnSeiteZurueck;
    private JButton btnSeiteWeiter;
    /** Untere Haupt-Buttons — Paginierung nur am Tabellenkopf. */
    private JButton btnHinzufuegen;
    private JButton btnBearbeiten;
    private JButton btnSperren;
    private JButton btnLoeschen;
    private JButton btnImport;
    private JButton btnExport;
    private JScrollPane scrollPane;
    /** Leerer Bereich statt JOptionPane bei Laden/Fehler. */
    private JLabel emptyMessageLabel;
    /**
     * Holds two cards, the table scroll pane and the message label, so loading, empty and error
     * states replace the table in place instead of opening a popup.
     */
    private JPanel kundenCardHost;
    private static final String KUNDEN_CARD_TABLE = "table";
    private static final String KUNDEN_CARD_EMPTY = "empty";
    /**
     * One service instance per panel, used both on the EDT by the action handlers and on the
     * worker thread of ladeKunden.
     */
    private final KundeService kundeService = new KundeService();
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Wraps the card host with the same left inset as the header so table and title line up.
     */
    private JPanel tableContainerPanel;

    /** Maximale Anzahl Kundennamen im Löschdialog bevor eine Zusammenfassung erscheint. */
    private static final int MAX_LOESCH_DIALOG_NAMEN = 10;

    /**
     * Takes the license from the main frame; a null frame gives a null license and the panel shows
     * the disabled notice.
     */
    public KundenVerwaltungPanel(MainFrameAdmin mainFrame) {
        this(mainFrame, mainFrame != null ? mainFrame.getLizenz() : null);
    }

    /**
     * Konstruktor ohne {@link MainFrameAdmin}: Lizenz wird direkt übergeben.
     */
    public KundenVerwaltungPanel(LizenzManager lizenzManager) {
        // Leaves mainFrame null, so dialogs that receive it as owner get no owner from this panel.
        this(null, lizenzManager);
    }

    /**
     * Each license check that fails calls showModuleDisabledMessage and returns early. The table,
     * model, filters and buttons then stay null, so every other method in the class assumes
     * construction finished and must not be reached from the disabled state.
     */
    private KundenVerwaltungPanel(MainFrameAdmin mainFrame, LizenzManager lizenzManager) {
        this.mainFrame      = mainFrame;
        this.lizenzManager  = lizenzManager;

        /*
         * Defensive Lizenzprüfung: Falls keine Lizenz verfügbar ist,
         * Hinweis anzeigen.
         */
        LizenzManager lizenz = this.lizenzManager;
        if (lizenz == null) {
            showModuleDisabledMessage();
            return;
        }

        /*
         * Lizenzflag prüfen: Modul "01" muss aktiv sein und die
         * CoreLogic-Prüfung muss bestehen; sonst bleibt das Modul deaktiviert.
         */
        if (!LicenseChecker.isModuleActive(lizenz, "01")) {
            showModuleDisabledMessage();
            return;
        }
        if (!LicenseChecker.checkCoreLogicModule(lizenz, this)) {
            showModuleDisabledMessage();
            return;
        }

        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());

        // Left inset shared by the header panel and the table container so title, filter bar and
        // table start at the same x position.
        final int EINZUG_LINKS = 16;
        // --- Kopf: Titel ---
        JPanel northPanel = new JPanel(new BorderLayout(0, 0));
        northPanel.setBackground(Config.getAppContentBgColor());
        northPanel.setBorder(BorderFactory.createEmptyBorder(12, EINZUG_LINKS, 0, 16));

        JLabel titel = new JLabel("Kundenverwaltung", SwingConstants.LEFT);
        titel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titel.setForeground(Config.getAppTextColor());
        northPanel.add(titel, BorderLayout.NORTH);

        // --- Filter-Leiste ---
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Config.getAppContentBgColor());
        filterPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

        JPanel filterRow = new JPanel(UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT));
        filterRow.setBackground(Config.getAppContentBgColor());
        filterRow.setOpaque(false);

        JLabel sucheLabel = UIUtils.createFilterBarLabel("Suche:");
        filterRow.add(sucheLabel);

        // The text field drives reloads directly: no search button exists, every released key
        // re-runs the query.
        suchFeld = new JTextField(20);
        suchFeld.setFont(Config.getAppTextFont());
        suchFeld.putClientProperty("JTextField.placeholderText", "Name, Ort, PLZ suchen…");
        // Fires on every key release, including arrows and modifiers, and each call starts a new
        // background query with the current text.
        suchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                ladeKunden();
            }
        });
        filterRow.add(suchFeld);

        JLabel lblStatus = UIUtils.createFilterBarLabel("Status:");
        filterRow.add(lblStatus);
        // The selected label is passed unchanged to findeMitFilter; "Alle" is the first entry and
        // therefore the initial choice.
        statusFilter = new JComboBox<>(new String[]{"Alle", "Aktiv", "Gesperrt"});
        statusFilter.setFont(Config.getAppTextFont());
        statusFilter.addActionListener(e -> ladeKunden());
        filterRow.add(statusFilter);

        JLabel lblTyp = UIUtils.createFilterBarLabel("Typ:");
        filterRow.add(lblTyp);
        // Same pattern as the status filter; ladeKunden reads the label and falls back to "Alle"
        // when the combo box is missing.
        typFilter = new JComboBox<>(new String[]{"Alle", "Person", "Organisation"});
        typFilter.setFont(Config.getAppTextFont());
        typFilter.addActionListener(e -> ladeKunden());
        filterRow.add(typFilter);

        UIUtils.applyRoundedFilterFieldStyle(suchFeld, statusFilter, typFilter);
        // Set after applyRoundedFilterFieldStyle so this size is the one that remains for the
        // search field.
        suchFeld.setPreferredSize(new Dimension(220, 36));

        // Steps back one page; on page 0 the click does nothing, and aktualisiereSeitenNavigation
        // also disables the button there.
        btnSeiteZurueck = UIUtils.createTablePageNavButton("\u2039", "Vorherige Seite");
        btnSeiteZurueck.addActionListener(e -> {
            if (aktuelleSeite > 0) {
                aktuelleSeite--;
                zeigeSeite();
            }
        });

        // Starts as a single space so the label keeps its height before the first count arrives.
        eintragCountLabel = new JLabel(" ");
        eintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        eintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);

        btnSeiteWeiter = UIUtils.createTablePageNavButton("\u203a", "Nächste Seite");
        btnSeiteWeiter.addActionListener(e -> {
            // Recomputes the page count from the current list. With 250 customers there are 3
            // pages, so from page index 2 the click does nothing.
            int seitenAnzahl = (alleGefiltertenKunden.size() + SEITEN_GROESSE - 1) / SEITEN_GROESSE;
            if (aktuelleSeite < seitenAnzahl - 1) {
                aktuelleSeite++;
                zeigeSeite();
            }
        });

        filterRow.add(Box.createHorizontalStrut(4));
        filterRow.add(btnSeiteZurueck);
        filterRow.add(eintragCountLabel);
        filterRow.add(btnSeiteWeiter);
        filterPanel.add(filterRow, BorderLayout.WEST);

        northPanel.add(filterPanel, BorderLayout.CENTER);
        add(northPanel, BorderLayout.NORTH);

        // --- Kundentabelle ---
        String[] spalten = {"ID", " ", "Name / Organisation", "Adresse", "Telefon", "E-Mail", "Status"};
        // Rows are filled only through addRow and setRowCount; cells hold boxed ID, Boolean type,
        // name-cell object and display strings.
        tableModel = new DefaultTableModel(spalten, 0) {
            /** Tabelle ist nur zur Ansicht; Bearbeitung erfolgt im Dialog/Vorschau. */
            @Override
            public boolean isCellEditable(int row, int column) {
                // Returning false keeps a double-click from starting a cell editor, so the mouse
                // listener can open the preview dialog instead.
                return false;
            }

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // Column classes steer the sorter and the default renderers: Boolean for the
                // organisation flag, KundeZweiZeilenCellValue so setDefaultRenderer for that class
                // applies to the name column; all other columns use the superclass answer.
                if (columnIndex == COL_IS_ORG) {
                    return Boolean.class;
                }
                if (columnIndex == COL_NAME_ZELLE) {
                    return KundeZweiZeilenCellValue.class;
                }
                return super.getColumnClass(columnIndex);
            }
        };

        // Returning true together with AUTO_RESIZE_OFF keeps the table exactly as wide as the
        // viewport, so no horizontal scroll bar appears.
        kundenTabelle = new JTable(tableModel) {
            @Override
            public boolean getScrollableTracksViewportWidth() {
                return true;
            }
        };
        kundenTabelle.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // TableRowSorter mit Custom-Comparator für korrekte Sortierung
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(tableModel);

        // Custom-Comparator für ID-Spalte (numerisch statt alphabetisch)
        sorter.setComparator(0, (o1, o2) -> {
            // IDs are compared as integers: 9 sorts before 10, while string order would put "10"
            // first. If either value does not parse, both fall back to string comparison.
            try {
                int id1 = Integer.parseInt(o1.toString());
                int id2 = Integer.parseInt(o2.toString());
                return Integer.compare(id1, id2);
            } catch (NumberFormatException ex) {
                // Fallback für ungültige IDs
                return o1.toString().compareTo(o2.toString());
            }
        });

        // Sorts by the name line of the two-line cell only, ignoring case and ignoring the
        // location line below it.
        sorter.setComparator(COL_NAME_ZELLE, (o1, o2) ->
                kundenListeNameSortKey(o1).compareToIgnoreCase(kundenListeNameSortKey(o2)));

        // Orders persons (false) before organisations (true) when ascending; a null cell counts as
        // false.
        sorter.setComparator(COL_IS_ORG, (o1, o2) -> Boolean.compare(
                Boolean.TRUE.equals(o1), Boolean.TRUE.equals(o2)));

        // Once a sorter is set, view rows and model rows differ, which is why every handler
        // converts the selected index with convertRowIndexToModel before reading the model.
        kundenTabelle.setRowSorter(sorter);

        // Standard-Sortierung nach ID (aufsteigend)
        sorter.setSortKeys(Arrays.asList(
                new RowSorter.SortKey(0, SortOrder.ASCENDING)
        ));

        // Button-Status aktualisieren bei Auswahl (Mehrfachauswahl für Sperren/Löschen)
        kundenTabelle.getSelectionModel().addListSelectionListener(e -> {
            // Bearbeiten needs exactly one row, lock and delete accept any number. The listener
            // dereferences buttons that are assigned further down in this constructor, so no
            // selection event may fire before they exist.
            boolean zeileAusgewaehlt = kundenTabelle.getSelectedRowCount() > 0;
            btnBearbeiten.setEnabled(kundenTabelle.getSelectedRowCount() == 1);
            btnSperren.setEnabled(zeileAusgewaehlt);
            btnLoeschen.setEnabled(zeileAusgewaehlt);

            if (zeileAusgewaehlt) {
                // Status der ersten ausgewählten Zeile für Label verwenden
                int modelRow = kundenTabelle.convertRowIndexToModel(kundenTabelle.getSelectedRow());
                String status = (String) tableModel.getValueAt(modelRow, COL_STATUS);

                // An active row offers locking with the lock icon, anything else offers unlocking
                // with the trust icon; a missing icon keeps the previous one.
                if ("Aktiv".equals(status)) {
                    btnSperren.setText("Sperren");
                    ImageIcon li = SvgLoader.loadSvgIcon(
                            "/rsc/Icon/svg/user-lock.svg", 16, 16);
                    if (li != null) btnSperren.setIcon(li);
                } else {
                    btnSperren.setText("Entsperren");
                    ImageIcon ui = SvgLoader.loadSvgIcon(
                            "/rsc/Icon/svg/user-trust.svg", 16, 16);
                    if (ui != null) btnSperren.setIcon(ui);
                }
            } else {
                // With nothing selected the button shows the neutral combined label again.
                btnSperren.setText("Sperren/Entsperren");
                ImageIcon li = SvgLoader.loadSvgIcon(
                        "/rsc/Icon/svg/user-lock.svg", 16, 16);
                if (li != null) btnSperren.setIcon(li);
            }
        });

        // Doppelklick öffnet Vorschau-Dialog statt direkt Stammdatenmaske
        kundenTabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Needs two clicks and an existing selection; the preview re-reads the selected
                // row itself.
                if (e.getClickCount() == 2 && kundenTabelle.getSelectedRow() != -1) {
                    zeigeKundenVorschau();
                }
            }
        });

        // Spaltenbreiten anpassen (ID 0, Icon schmal, Name/Adresse breit)
        TableColumnModel colModel = kundenTabelle.getColumnModel();
        // Width zero in all three limits hides the ID column while keeping it in the model, where
        // the handlers read IDs from COL_ID.
        colModel.getColumn(COL_ID).setMinWidth(0);
        colModel.getColumn(COL_ID).setMaxWidth(0);
        colModel.getColumn(COL_ID).setPreferredWidth(0);

        /* Istbreiten aus {@link UIUtils#kundenVerwaltungColumnWeights()}; Icon klein. */
        colModel.getColumn(COL_IS_ORG).setPreferredWidth(48);
        colModel.getColumn(COL_IS_ORG).setMinWidth(48);
        colModel.getColumn(COL_IS_ORG).setMaxWidth(56);
        colModel.getColumn(COL_NAME_ZELLE).setPreferredWidth(200);
        colModel.getColumn(COL_NAME_ZELLE).setMinWidth(140);
        colModel.getColumn(COL_ADRESSE).setPreferredWidth(180);
        colModel.getColumn(COL_ADRESSE).setMinWidth(120);
        colModel.getColumn(COL_TELEFON).setPreferredWidth(120);
        colModel.getColumn(COL_TELEFON).setMinWidth(100);
        colModel.getColumn(COL_EMAIL).setPreferredWidth(180);
        colModel.getColumn(COL_EMAIL).setMinWidth(120);
        colModel.getColumn(COL_STATUS).setPreferredWidth(128);
        colModel.getColumn(COL_STATUS).setMinWidth(112);

        // Tabellenoptik wie in den übrigen Übersichten.
        UIUtils.applyCatalogTableChrome(kundenTabelle);
        // Set after applyCatalogTableChrome, so these row, selection and grid settings are the
        // ones that remain.
        kundenTabelle.setRowHeight(KUNDENLISTE_ZEILE_HOEHE);
        kundenTabelle.setSelectionBackground(MOCKUP_SELECTION_BG);
        kundenTabelle.setSelectionForeground(DesignTokens.TEXT_PRIMARY);
        // No horizontal gap and one pixel vertical gap; with only horizontal lines shown, rows are
        // separated by a single line in the border colour.
        kundenTabelle.setIntercellSpacing(new Dimension(0, 1));
        kundenTabelle.setShowGrid(false);
        kundenTabelle.setShowHorizontalLines(true);
        kundenTabelle.setShowVerticalLines(false);
        kundenTabelle.setGridColor(DesignTokens.COLOR_BORDER);
        kundenTabelle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Installed before the header renderers; the ID column keeps its default renderer since it
        // is never visible.
        applyKundenListeDataCellRenderers();

        for (int c = 0; c < kundenTabelle.getColumnCount(); c++) {
            if (c == COL_ID) {
                continue;
            }
            // Telefon, E-Mail and Status headers are centred to match their centred cell
            // renderers; the remaining headers stay left-aligned.
            boolean zentriert = c == COL_TELEFON || c == COL_EMAIL || c == COL_STATUS;
            kundenTabelle.getColumnModel().getColumn(c).setHeaderRenderer(
                    UIUtils.createCatalogTableHeaderRenderer(zentriert, false));
        }

        kundenTabelle.setFont(Config.getAppTextFont());
        JTableHeader kh = kundenTabelle.getTableHeader();
        if (kh != null) {
            // The header may be null, for example when the table is not inside a scroll pane yet,
            // hence the check.
            kh.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        }

        scrollPane = new JScrollPane(kundenTabelle);
        // Matching the viewport colour to the table keeps the space below the last row the same
        // colour as the rows.
        scrollPane.getViewport().setBackground(kundenTabelle.getBackground());
        UIUtils.bindTableColumnWeightsToViewport(
                kundenTabelle, scrollPane, UIUtils.kundenVerwaltungColumnWeights());

        // Leere/Status-Meldung als Label
        emptyMessageLabel = UIUtils.createTableEmptyPlaceholder("");
        // The table card is added first, so it is the visible card until ladeKunden switches to
        // the loading message.
        kundenCardHost = new JPanel(new CardLayout());
        kundenCardHost.setOpaque(false);
        kundenCardHost.add(scrollPane, KUNDEN_CARD_TABLE);
        kundenCardHost.add(emptyMessageLabel, KUNDEN_CARD_EMPTY);

        tableContainerPanel = new JPanel(new BorderLayout());
        tableContainerPanel.setBackground(Config.getAppContentBgColor());
        tableContainerPanel.setBorder(BorderFactory.createEmptyBorder(0, EINZUG_LINKS, 0, 16));
        tableContainerPanel.add(kundenCardHost, BorderLayout.CENTER);

        add(tableContainerPanel, BorderLayout.CENTER);

        // --- Unten: primäre Aktionen ---
        final int LARGE_BUTTON_WIDTH = 220; // Kunden hinzufügen, Sperren
        final int SMALL_BUTTON_WIDTH = 180; // Import, Export, Bearbeiten, Löschen

        ImageIcon userAddIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/user-add.svg", 16, 16);
        ImageIcon editIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/user-pen.svg", 16, 16);
        ImageIcon lockIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/user-lock.svg", 16, 16);
        ImageIcon trashIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/delete-user.svg", 16, 16);
        ImageIcon importIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/file-import.svg", 16, 16);
        ImageIcon exportIcon = SvgLoader.loadSvgIcon(
                "/rsc/Icon/svg/file-export.svg", 16, 16);

        btnImport = new JButton("Importieren");
        // A null icon from SvgLoader leaves the button with text only.
        if (importIcon != null) { btnImport.setIcon(importIcon); btnImport.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnImport, SMALL_BUTTON_WIDTH);
        btnImport.addActionListener(e -> importiereKundenCSV());

        btnExport = new JButton("Exportieren");
        if (exportIcon != null) { btnExport.setIcon(exportIcon); btnExport.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnExport, SMALL_BUTTON_WIDTH);
        btnExport.setToolTipText("Export: Kunden-CSV oder Datenschutz-Auskunft");

        // Export-Popup: Kunden-CSV vs. DSGVO Art. 15-Auskunft
        JPopupMenu exportMenu = new JPopupMenu();
        JMenuItem miKundenExport = new JMenuItem("Kunden exportieren");
        miKundenExport.addActionListener(ev -> exportiereKundenCSV());
        JMenuItem miDatenschutzAuskunft = new JMenuItem("Datenschutz-Auskunft");
        miDatenschutzAuskunft.setToolTipText(
                "DSGVO Art. 15: Alle gespeicherten Personendaten des ausgewählten Kunden exportieren.");
        miDatenschutzAuskunft.addActionListener(ev -> exportiereDatenschutzAuskunft());
        exportMenu.add(miKundenExport);
        exportMenu.add(miDatenschutzAuskunft);
        // Opens the menu directly below the button, aligned to its left edge.
        btnExport.addActionListener(e -> exportMenu.show(btnExport, 0, btnExport.getHeight()));

        btnHinzufuegen = new JButton("Kunden hinzufügen");
        if (userAddIcon != null) { btnHinzufuegen.setIcon(userAddIcon); btnHinzufuegen.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnHinzufuegen, LARGE_BUTTON_WIDTH);
        btnHinzufuegen.addActionListener(e -> kundeHinzufuegen());

        btnBearbeiten = new JButton("Bearbeiten");
        if (editIcon != null) { btnBearbeiten.setIcon(editIcon); btnBearbeiten.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnBearbeiten, SMALL_BUTTON_WIDTH);
        // Enabled by the selection listener once exactly one row is selected.
        btnBearbeiten.setEnabled(false); // zunächst deaktiviert
        btnBearbeiten.addActionListener(e -> bearbeiteKunde());

        btnSperren = new JButton("Sperren/Entsperren");
        if (lockIcon != null) { btnSperren.setIcon(lockIcon); btnSperren.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnSperren, LARGE_BUTTON_WIDTH);
        // The selection listener enables it for one or more selected rows and sets the lock or
        // unlock label.
        btnSperren.setEnabled(false); // zunächst deaktiviert
        btnSperren.addActionListener(e -> sperreKunde());

        btnLoeschen = new JButton("Löschen");
        if (trashIcon != null) { btnLoeschen.setIcon(trashIcon); btnLoeschen.setIconTextGap(6); }
        UIUtils.applyStandardAdminButtonStyle(btnLoeschen, SMALL_BUTTON_WIDTH);
        btnLoeschen.setEnabled(false); // zunächst deaktiviert
        btnLoeschen.addActionListener(e -> loescheKunde());

        // Footer mit dezenter Trennlinie oben
        JPanel footer = new JPanel(new BorderLayout());
        // Only the top edge of the matte border is one pixel thick, giving a separator line above
        // the buttons.
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));


        // Aktionen links (Import, Export)
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        leftPanel.add(btnImport);
        leftPanel.add(btnExport);

        // Aktionen rechts (Hinzufügen, Bearbeiten, Sperren, Löschen)
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        rightPanel.add(btnHinzufuegen);
        rightPanel.add(btnBearbeiten);
        rightPanel.add(btnSperren);
        rightPanel.add(btnLoeschen);

        footer.add(leftPanel,  BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);

        add(footer, BorderLayout.SOUTH);

        // Initiale Daten laden
        ladeKunden();
    }

    /** Zeigt einen Hinweis statt gestalteter, aber wirkungsloser Buttons. */
    private void showModuleDisabledMessage() {
        // Replaces the layout with GridBagLayout; a single component added with default
        // constraints is centred both ways.
        setLayout(new GridBagLayout());
        setBackground(Config.getAppContentBgColor());

        JLabel info = new JLabel();
        info.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        info.setHorizontalAlignment(SwingConstants.CENTER);
        info.setVerticalAlignment(SwingConstants.CENTER);
        info.setForeground(Color.DARK_GRAY);
        // HTML text lets the notice wrap onto three lines inside a plain JLabel.
        info.setText("<html>Die Kundenverwaltung ist nicht freigeschaltet<br>"
                + "(Basismodul CoreLogic).<br>Bitte Lizenz überprüfen.</html>");

        add(info, new GridBagConstraints());
    }

    /** Setzt die Zell-Renderer aller sichtbaren Spalten der Kundenliste. */
    private void applyKundenListeDataCellRenderers() {
        // Guards the case where the table was never built, as in the license-disabled state.
        if (kundenTabelle == null) {
            return;
        }
        // The class-level default and the explicit column renderer are the same type, so the name
        // column looks alike whichever one Swing picks.
        kundenTabelle.setDefaultRenderer(KundeZweiZeilenCellValue.class, new KundeZweiZeilenCellRenderer());
        TableColumnModel cm = kundenTabelle.getColumnModel();
        cm.getColumn(COL_IS_ORG).setCellRenderer(new KundenListenSymbolRenderer());
        cm.getColumn(COL_NAME_ZELLE).setCellRenderer(new KundeZweiZeilenCellRenderer());
        cm.getColumn(COL_ADRESSE).setCellRenderer(new KundenListenAdresseRenderer());
        cm.getColumn(COL_TELEFON).setCellRenderer(new KundenListenTextRenderer());
        cm.getColumn(COL_EMAIL).setCellRenderer(new KundenListenEmailRenderer());
        cm.getColumn(COL_STATUS).setCellRenderer(new ZentrierterProduktionStatusBadgeRenderer());
    }

    /**
     * Null sorts as an empty string, so rows without a name cell come first in ascending order.
     */
    private static String kundenListeNameSortKey(Object o) {
        if (o instanceof KundeZweiZeilenCellValue) {
            return ((KundeZweiZeilenCellValue) o).getName();
        }
        return o != null ? o.toString() : "";
    }

    /**
     * Builds the two-line name cell. An empty or null display name becomes "–", so the first line
     * is never blank; the second line is the location text from
     * formatOrtZeileWieProduktionsUebersicht.
     */
    private static KundeZweiZeilenCellValue baueNameZelle(Kunde k) {
        String name = KundeDisplayStrings.formatAnzeigename(k, "–");
        name = UIConstants.stripHtml(name != null ? name : "").trim();
        if (name.isEmpty()) {
            name = "–";
        }
        return new KundeZweiZeilenCellValue(name, formatOrtZeileWieProduktionsUebersicht(k));
    }

    /**
     * Ortszeile der Namenszelle: "PLZ Ort (Ländercode)".
     */
    private static String formatOrtZeileWieProduktionsUebersicht(Kunde k) {
        // Produces "PLZ Ort (code)". For plz "1234", ort "Beispielort" and a land whose display
        // code is "XY" the result is "1234 Beispielort (XY)"; with only a land it is "(XY)", and a
        // land stored literally as "null" is ignored.
        String plz = UIConstants.stripHtml(k.getPlz() != null ? k.getPlz() : "").trim();
        String ort = UIConstants.stripHtml(k.getOrt() != null ? k.getOrt() : "").trim();
        String plzOrt = (plz + " " + ort).trim();
        String land = UIConstants.stripHtml(k.getLand() != null ? k.getLand() : "").trim();
        if (!land.isEmpty() && !"null".equalsIgnoreCase(land)) {
            String cc = Config.getDisplayCountryCode(land);
            if (cc != null && !cc.trim().isEmpty()) {
                String ku = cc.trim();
                if (!plzOrt.isEmpty()) {
                    plzOrt = plzOrt + " (" + ku + ")";
                } else {
                    plzOrt = "(" + ku + ")";
                }
            }
        }
        return plzOrt;
    }

    /**
     * Returns up to two lines joined by a newline, which KundenListenAdresseRenderer splits again.
     * Strasse "Hauptstrasse", nr "5" and zusatz "Hinterhaus" give a first line "Hauptstrasse 5,
     * Hinterhaus"; with no address data at all the result is "–".
     */
    private static String formatAdresseZweiZeilen(Kunde k) {
        String str = UIConstants.stripHtml(k.getStrasse() != null ? k.getStrasse() : "").trim();
        String nr = UIConstants.stripHtml(k.getStrassennummer() != null ? k.getStrassennummer() : "").trim();
        String zu = UIConstants.stripHtml(k.getAdresszusatz() != null ? k.getAdresszusatz() : "").trim();
        String line1 = (str + (nr.isEmpty() ? "" : " " + nr)).trim();
        if (!zu.isEmpty()) {
            line1 = (line1 + ", " + zu).trim();
        }
        String plz = UIConstants.stripHtml(k.getPlz() != null ? k.getPlz() : "").trim();
        String ort = UIConstants.stripHtml(k.getOrt() != null ? k.getOrt() : "").trim();
        String line2 = (plz + " " + ort).trim();
        String land = UIConstants.stripHtml(k.getLand() != null ? k.getLand() : "").trim();
        if (!land.isEmpty() && !"null".equalsIgnoreCase(land)) {
            String cc = Config.getDisplayCountryCode(land);
            if (cc != null && !cc.trim().isEmpty()) {
                String ku = cc.trim();
                if (!line2.isEmpty()) {
                    line2 = line2 + " (" + ku + ")";
                } else {
                    line2 = "(" + ku + ")";
                }
            }
        }
        if (line1.isEmpty() && line2.isEmpty()) {
            return "–";
        }
        if (line1.isEmpty()) {
            return line2;
        }
        if (line2.isEmpty()) {
            return line1;
        }
        return line1 + "\n" + line2;
    }

    /**
     * Returns an empty string when both numbers are blank, leaving the "–" placeholder to
     * KundenListenTextRenderer; two numbers are joined with a newline for a two-line cell.
     */
    private static String formatTelefonKurz(Kunde k) {
        String t1 = k.getTel1() != null ? k.getTel1().trim() : "";
        String t2 = k.getTel2() != null ? k.getTel2().trim() : "";
        if (t1.isEmpty() && t2.isEmpty()) {
            return "";
        }
        if (t1.isEmpty()) {
            return t2;
        }
        if (t2.isEmpty()) {
            return t1;
        }
        return t1 + "\n" + t2;
    }

    /**
     * The ampersand is replaced first so the entities created by later replacements are not
     * escaped again: "A&B <x>" becomes "A&amp;B &lt;x&gt;".
     */
    private static String escMiniHtml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Status-Pille; Hintergrund füllt die ganze Zellbreite deckend,
     * mit Innenabstand und horizontaler Tabellen-Trennlinie.
     */
    private static final class ZentrierterProduktionStatusBadgeRenderer implements TableCellRenderer {

        /**
         * Delegate that draws the status pill; this class only wraps it with padding and a bottom
         * line.
         */
        private final ProduktionStatusBadgeCellRenderer badge = new ProduktionStatusBadgeCellRenderer();
        /**
         * paintComponent gets no table argument, so the last table seen in
         * getTableCellRendererComponent supplies the grid colour and the horizontal-line flag.
         */
        private JTable lastTableForGridLine;

        /**
         * The opaque wrapper covers the whole cell, so it draws its own one-pixel line at the
         * bottom edge in the grid colour to keep the row separator visible in this column.
         */
        private final JPanel umrandung = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                JTable t = lastTableForGridLine;
                if (t != null && t.getShowHorizontalLines()) {
                    g.setColor(t.getGridColor());
                    int y = getHeight() - 1;
                    g.drawLine(0, y, getWidth() - 1, y);
                }
            }
        };

        ZentrierterProduktionStatusBadgeRenderer() {
            umrandung.setOpaque(true);
            umrandung.setBorder(BorderFactory.createEmptyBorder(
                    KUNDENLISTE_ZELLE_PADDING_Y, 4, KUNDENLISTE_ZELLE_PADDING_Y, 4));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            lastTableForGridLine = table;
            Component innen = badge.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column);
            // One wrapper is reused for every cell, so the delegate component is removed and added
            // again on each call.
            umrandung.removeAll();
            umrandung.add(innen, BorderLayout.CENTER);
            // Copies the delegate's background so the padding around the pill matches the cell,
            // including the selection colour.
            umrandung.setBackground(innen.getBackground());
            return umrandung;
        }
    }

    /**
     * Spalte 1: Personen- bzw. Organisationssymbol,
     * hinterlegt in weicher Pille (blau / grün).
     */
    private static final class KundenListenSymbolRenderer extends JPanel implements TableCellRenderer {

        /**
         * Pill fills for persons and organisations, chosen in paintComponent from the organisation
         * flag.
         */
        private static final Color BADGE_PERSON = new Color(0xE6F1FB);
        private static final Color BADGE_ORG = new Color(0xEAF3DE);

        /**
         * Static, so all renderer instances share one loaded icon per type. The fields are filled
         * lazily on first paint; a null result is not kept as loaded, so a failed load is tried
         * again on the next paint.
         */
        private static ImageIcon iconPerson;
        private static ImageIcon iconOrg;
        private boolean organisation;

        KundenListenSymbolRenderer() {
            setOpaque(true);
        }

        private static ImageIcon iconPerson() {
            if (iconPerson == null) {
                iconPerson = SvgLoader.loadSvgIcon(SVG_USER_FAT, 18, 18);
            }
            return iconPerson;
        }

        private static ImageIcon iconOrg() {
            if (iconOrg == null) {
                iconOrg = SvgLoader.loadSvgIcon(SVG_BUILDING, 18, 18);
            }
            return iconOrg;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Only stores the state; the actual drawing happens when Swing paints this component
            // for the cell right after.
            organisation = Boolean.TRUE.equals(value);
            setBackground(isSelected ? MOCKUP_SELECTION_BG : table.getBackground());
            return this;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Pill of 34 px centred in the cell. For a 48 px wide, 56 px high cell, x = (48 - 34)
            // / 2 = 7 and y = (56 - 34) / 2 = 11; an 18 px icon is offset by (34 - 18) / 2 = 8,
            // landing at 15, 19.
            int badge = 34;
            int x = (getWidth() - badge) / 2;
            int y = (getHeight() - badge) / 2;
            g2.setColor(organisation ? BADGE_ORG : BADGE_PERSON);
            g2.fillRoundRect(x, y, badge, badge, 8, 8);
            ImageIcon ic = organisation ? iconOrg() : iconPerson();
            // When the icon failed to load, only the coloured pill is drawn.
            if (ic != null) {
                int ix = x + (badge - ic.getIconWidth()) / 2;
                int iy = y + (badge - ic.getIconHeight()) / 2;
                ic.paintIcon(this, g2, ix, iy);
            }
            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize() {
            // Reports the column's minimum width and the list row height.
            return new Dimension(48, KUNDENLISTE_ZEILE_HOEHE);
        }
    }

    /**
     * Spalte 3: zwei Zeilen (Straße/Nr./Zusatz | PLZ/Ort (LAND)).
     * Die beiden Zeilen sind im Modellwert mit {@code \n} getrennt.
     */
    private static final class KundenListenAdresseRenderer extends JPanel implements TableCellRenderer {

        private final JLabel zeile1 = new JLabel();
        private final JLabel zeile2 = new JLabel();

        KundenListenAdresseRenderer() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            zeile1.setAlignmentX(Component.LEFT_ALIGNMENT);
            zeile2.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(zeile1);
            add(zeile2);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Splits at the first newline only; any further newlines stay in the second part,
            // which is trimmed.
            String raw = value != null ? value.toString() : "";
            String a;
            String b;
            if (raw.contains("\n")) {
                int br = raw.indexOf('\n');
                a = raw.substring(0, br).trim();
                b = raw.substring(br + 1).trim();
            } else {
                a = raw.trim();
                b = "";
            }
            // An empty value shows "–" on the first line, matching the placeholder of the other
            // columns.
            if (a.isEmpty() && b.isEmpty()) {
                a = "–";
            }
            Font base = kundenlisteZellenFont(table);
            zeile1.setFont(base.deriveFont(Font.PLAIN, base.getSize2D()));
            zeile2.setFont(base.deriveFont(Font.PLAIN, base.getSize2D()));
            // A single space keeps an empty label at full text height, so both lines always
            // reserve the same space and rows stay aligned.
            zeile1.setText(a.isEmpty() ? " " : a);
            boolean hasZ2 = b != null && !b.isEmpty();
            zeile2.setText(hasZ2 ? b : " ");
            // The second label stays visible even when blank for the same reason: the cell keeps
            // its two-line layout.
            zeile2.setVisible(true);

            if (isSelected) {
                setBackground(MOCKUP_SELECTION_BG);
                zeile1.setForeground(table.getSelectionForeground());
                zeile2.setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                zeile1.setForeground(DesignTokens.TEXT_PRIMARY);
                // Zweite Zeile gedämpft
                zeile2.setForeground(hasZ2 ? DesignTokens.TEXT_SECONDARY : DesignTokens.TEXT_DISABLED);
            }
            return this;
        }
    }

    /**
     * Schrift für die Listenzellen: mindestens so groß wie {@link Config#getAppTextFont}.
     */
    private static Font kundenlisteZellenFont(JTable table) {
        // Falls back to the configured text font when no table or table font is available.
        Font base = table != null && table.getFont() != null ? table.getFont() : Config.getAppTextFont();
        if (base == null) {
            base = Config.getAppTextFont();
        }
        // Never smaller than the configured text size: a 12 pt table font with a 13 pt app font
        // yields 13 pt.
        float stdSize = Math.max(base.getSize2D(), Config.getAppTextFont().getSize2D());
        return base.deriveFont(Font.PLAIN, stdSize);
    }

    /** Spalte 4: Telefon, ggf. Telefon + Mobil (Zeilenumbruch), zentriert. */
    private static final class KundenListenTextRenderer extends DefaultTableCellRenderer {

        KundenListenTextRenderer() {
            setVerticalAlignment(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            // Empty or null values show "–".
            String s = value != null ? value.toString().trim() : "";
            if (s.isEmpty()) {
                s = "–";
            }
            Font base = kundenlisteZellenFont(table);
            setFont(base);
            // A JLabel does not break at newlines, so two numbers are rendered as HTML with a line
            // break; escMiniHtml runs first so characters such as angle brackets stay literal
            // text.
            if (s.contains("\n")) {
                setText("<html><div style=\"text-align:center\">"
                        + escMiniHtml(s).replace("\n", "<br>") + "</div></html>");
            } else {
                setText(s);
            }
            // Border, opacity and colours are set on every call because one renderer instance
            // stamps all cells of the column.
            setBorder(BorderFactory.createEmptyBorder(
                    KUNDENLISTE_ZELLE_PADDING_Y, 4, KUNDENLISTE_ZELLE_PADDING_Y, 4));
            setOpaque(true);
            setBackground(isSelected ? MOCKUP_SELECTION_BG : table.getBackground());
            setForeground(isSelected ? table.getSelectionForeground() : DesignTokens.TEXT_PRIMARY);
            return this;
        }
    }

    /** Spalte 5: E-Mail, zentriert und primärfarben; Platzhalter in normaler Textfarbe. */
    private static final class KundenListenEmailRenderer extends DefaultTableCellRenderer {

        KundenListenEmailRenderer() {
            setVerticalAlignment(SwingConstants.CENTER);
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int row, int column) {
            String s = value != null ? value.toString().trim() : "";
            Color fg;
            // The placeholder uses the normal text colour, a real address the accent colour.
            if (s.isEmpty()) {
                s = "–";
                fg = DesignTokens.TEXT_PRIMARY;
            } else {
                fg = MOCKUP_PRIMARY;
            }
            // A selected row keeps the accent colour for real addresses instead of switching to
            // the table's selection foreground.
            if (isSelected && !"–".equals(s)) {
                fg = MOCKUP_PRIMARY;
            }
            Font base = kundenlisteZellenFont(table);
            setFont(base);
            setText(s);
            setBorder(BorderFactory.createEmptyBorder(
                    KUNDENLISTE_ZELLE_PADDING_Y, 4, KUNDENLISTE_ZELLE_PADDING_Y, 4));
            setOpaque(true);
            setBackground(isSelected ? MOCKUP_SELECTION_BG : table.getBackground());
            setForeground(fg);
            return this;
        }
    }

    // --- Lädt alle gefilterten Kunden in den Speicher, dann seitenweise Anzeige ---
    private void ladeKunden() {
        // Clears both row lists and the page before the query, so handlers never see rows from a
        // previous load while the new one runs.
        aktuelleKundenZeilen.clear();
        alleGefiltertenKunden.clear();
        aktuelleSeite = 0;

        tableModel.setRowCount(0);
        if (eintragCountLabel != null) {
            eintragCountLabel.setText(" ");
        }
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(false);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(false);
        }
        // Shows the loading card right away; the table card returns only after zeigeSeite finds
        // rows.
        zeigeLeereMeldung("Lade Kunden...");

        // Filterwerte im UI-Thread einfrieren (keine Swing-Zugriffe in doInBackground)
        String suchtext = suchFeld.getText();
        String status = (String) statusFilter.getSelectedItem();
        // A missing type box is treated as "Alle".
        String typWahl = typFilter != null ? (String) typFilter.getSelectedItem() : "Alle";

        // The query runs off the EDT; done runs on the EDT and is the only place that touches
        // Swing with the result.
        SwingWorker<List<Kunde>, Void> worker = new SwingWorker<List<Kunde>, Void>() {
            /** true, wenn vor dem Laden keine DB-Verbindung besteht (bewusst kein Laden). */
            private boolean dbUnavailable;

            @Override
            protected List<Kunde> doInBackground() throws Exception {
                // Checked before any query, so without a connection no database call is attempted
                // and done shows the quiet notice instead of an error.
                dbUnavailable = !ProductConfigurationManager.getInstance().isConnectionAvailable();
                if (dbUnavailable) {
                    return Collections.emptyList();
                }
                // Returns the complete filtered list; paging is done on the client in zeigeSeite.
                return kundeService.findeMitFilter(suchtext, status, typWahl, 0);
            }

            @Override
            protected void done() {
                try {
                    // Keine Verbindung: nichts aus der DB laden, keine Fehlerdialoge.
                    if (dbUnavailable) {
                        zeigeDatenbankNichtErreichbar();
                        return;
                    }
                    // get rethrows any failure from doInBackground, wrapped, and lands in the
                    // catch below.
                    List<Kunde> kunden = get();

                    alleGefiltertenKunden.clear();
                    alleGefiltertenKunden.addAll(kunden);
                    aktuelleSeite = 0;

                    // aktuelleSeite is set to 0 again, so every load starts on the first page.
                    zeigeSeite();
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden der Kundendaten", e);
                    // kein Dialog – wir zeigen alles im Panel
                    aktuelleKundenZeilen.clear();
                    alleGefiltertenKunden.clear();

                    // Keine Verbindung (offline / standby / manuelle Trennung):
                    // ruhiger Hinweis statt Fehlermeldung.
                    if (!ProductConfigurationManager.getInstance().isConnectionAvailable()
                            || Config.isDatabaseUnavailableDueToOffline()) {
                        zeigeDatenbankNichtErreichbar();
                        return;
                    }

                    // Verbindung besteht, aber der Ladevorgang ist fehlgeschlagen.
                    zeigeLeereMeldung("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e));
                    // Export stays off while the list shows an error.
                    btnExport.setEnabled(false);
                    if (eintragCountLabel != null) {
                        eintragCountLabel.setText(" ");
                    }
                    if (btnSeiteZurueck != null) {
                        btnSeiteZurueck.setVisible(false);
                    }
                    if (btnSeiteWeiter != null) {
                        btnSeiteWeiter.setVisible(false);
                    }
                }
            }
        };
        // Returns immediately; the table is filled later from done.
        worker.execute();
    }
    /**
     * Zeigt die aktuelle Seite an (100 Zeilen)
     */
    private void zeigeSeite() {
        // Rebuilds model and aktuelleKundenZeilen together so index i in the list always matches
        // model row i.
        tableModel.setRowCount(0);
        aktuelleKundenZeilen.clear();
        int gesamt = alleGefiltertenKunden.size();

        // Zero results show the empty card, disable export and pass 0 pages so the chevrons are
        // hidden.
        if (gesamt == 0) {
            zeigeLeereMeldung("Keine Kunden vorhanden");
            btnExport.setEnabled(false);
            if (eintragCountLabel != null) {
                eintragCountLabel.setText("0 Einträge");
            }
            aktualisiereSeitenNavigation(0);
            return;
        }

        // Clamps a page index that became too large, for example after a reload with fewer
        // results: 120 rows give 2 pages, so index 5 becomes 1.
        int seitenAnzahl = (gesamt + SEITEN_GROESSE - 1) / SEITEN_GROESSE;
        if (aktuelleSeite >= seitenAnzahl) {
            aktuelleSeite = seitenAnzahl - 1;
        }
        if (aktuelleSeite < 0) {
            aktuelleSeite = 0;
        }

        // Slice bounds: page index 2 of 250 rows gives von 200 and bis min(300, 250) = 250.
        int von = aktuelleSeite * SEITEN_GROESSE;
        int bis = Math.min(von + SEITEN_GROESSE, gesamt);

        for (int i = von; i < bis; i++) {
            fuegeKundeZeileHinzu(alleGefiltertenKunden.get(i));
        }

        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleSeite, gesamt, SEITEN_GROESSE));
        }

        aktualisiereSeitenNavigation(seitenAnzahl);
        zeigeTabelle();
        btnExport.setEnabled(true);

        if (kundenTabelle != null) {
            // Scrolls back to the first row, so a page change does not keep the previous scroll
            // position.
            kundenTabelle.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
    }

    /**
     * Fügt einen Kunden als Tabellenzeile hinzu.
     */
    private void fuegeKundeZeileHinzu(Kunde kunde) {
        // Added in the same order as addRow, which keeps list index equal to model row;
        // sperreKunde and loescheKunde read names through that index.
        aktuelleKundenZeilen.add(kunde);
        String tel = formatTelefonKurz(kunde);
        String email = UIConstants.stripHtml(kunde.getEmail() != null ? kunde.getEmail() : "").trim();

        // Order must follow the COL_ constants; the status text "Aktiv" is what the selection
        // listener and sperreKunde compare against.
        Object[] row = {
                kunde.getId(),
                kunde.isIstOrganisation(),
                baueNameZelle(kunde),
                formatAdresseZweiZeilen(kunde),
                tel,
                email,
                kunde.isStatus() ? "Aktiv" : "Gesperrt"
        };
        tableModel.addRow(row);
    }

    /** Paginierungs-Chips sichtbar/aktiv je nach Seitenzahl und Position. */
    private void aktualisiereSeitenNavigation(int seitenAnzahl) {
        // Chevrons appear only with more than one page. For 3 pages on index 0 the back button is
        // disabled and forward enabled; on index 2 it is the other way round.
        boolean mehrereSeiten = seitenAnzahl > 1;
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(mehrereSeiten);
            btnSeiteZurueck.setEnabled(aktuelleSeite > 0);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(mehrereSeiten);
            btnSeiteWeiter.setEnabled(aktuelleSeite < seitenAnzahl - 1);
        }
    }

    /**
     * Zeigt einen ruhigen Hinweis, wenn (Offline-Modus) keine DB-Verbindung besteht.
     *
     * <p>Wird im {@code done()} des Lade-Workers aufgerufen; lädt keine DB-Daten.
     */
    private void zeigeDatenbankNichtErreichbar() {
        // Uses the configured short message and icon at 48 px, smaller than the 64 px default of
        // the other empty states.
        zeigeLeereMeldung(
                Config.getDatabaseUnavailableShortMessage(),
                Config.getDatabaseUnavailableEmptyStateIconPath(),
                48);
        // Clears export, counter and chevrons so no stale paging from an earlier load remains
        // visible.
        btnExport.setEnabled(false);
        if (eintragCountLabel != null) {
            eintragCountLabel.setText(" ");
        }
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(false);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(false);
        }
    }

    /**
     * Zeigt ein Leerstand-Label statt der Tabelle.
     */
    private void zeigeLeereMeldung(String message) {
        // Default icon and size for loading, empty and error messages.
        zeigeLeereMeldung(message, "/rsc/Icon/svg/benutzer-alt.svg", 64);
    }

    private void zeigeLeereMeldung(String message, String iconPath, int iconSize) {
        ImageIcon statusIcon = SvgLoader.loadSvgIcon(iconPath, iconSize, iconSize);
        // The icon may be null if the SVG fails to load; it is passed on as it is.
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel, message, statusIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        showKundenCard(KUNDEN_CARD_EMPTY);
    }

    private void zeigeTabelle() {
        showKundenCard(KUNDEN_CARD_TABLE);
    }

    private void showKundenCard(String card) {
        // The card host is null in the license-disabled state, so switching cards does nothing
        // there.
        if (kundenCardHost != null) {
            ((CardLayout) kundenCardHost.getLayout()).show(kundenCardHost, card);
            kundenCardHost.revalidate();
            kundenCardHost.repaint();
        }
    }

    /**
     * Neuen Kunden hinzufügen: öffnet den Neukunde-Dialog mit mainFrame als Owner
     * und lädt danach die Tabelle neu.
     */
    private void kundeHinzufuegen() {
        // Reloads as soon as setVisible returns; the reload shows whatever the database holds at
        // that moment.
        NeuerKundeStructuredDialog dialog = new NeuerKundeStructuredDialog(mainFrame);
        dialog.setVisible(true);
        ladeKunden();
    }

    /**
     * Kunden-Vorschau für den ausgewählten Kunden anzeigen;
     * nach Änderungen wird die Tabelle neu geladen.
     */
    private void zeigeKundenVorschau() {
        int selectedRow = kundenTabelle.getSelectedRow();
        // Double-click already requires a selection, but the check keeps the method usable from
        // other callers.
        if (selectedRow == -1) return;

        int modelRow = kundenTabelle.convertRowIndexToModel(selectedRow);

        // Kunden-ID aus der ersten Spalte
        int kundenId = (Integer) tableModel.getValueAt(modelRow, COL_ID);

        // Prefers the window that contains the panel; mainFrame is the fallback and is null with
        // the license-only constructor.
        Window dialogOwner = SwingUtilities.getWindowAncestor(this);
        if (dialogOwner == null) {
            dialogOwner = mainFrame;
        }
        // Passes ladeKunden as callback so the dialog can trigger a reload of the list.
        KundenVorschauDialog.show(dialogOwner, kundenId, this::ladeKunden);
    }

    /**
     * Kunden direkt per übergebener Kunden-ID bearbeiten.
     * Erzeugt den Dialog mit der Kunden-ID und lädt danach die Tabelle neu.
     */
    private void bearbeiteKundeDirekt(int kundenId) {
        // Creates the edit dialog from the ID alone and reloads once setVisible returns.
        DialogAdresseBearbeitenStructured dialog = new DialogAdresseBearbeitenStructured(kundenId);
        dialog.setVisible(true);

        // Tabelle nach dem Schließen des Dialogs neu laden.
        ladeKunden();

    }

    /**
     * Kunden bearbeiten.
     * Liest die ID der ausgewählten Zeile aus und öffnet den Bearbeitungsdialog.
     */
    private void bearbeiteKunde() {
        int selectedRow = kundenTabelle.getSelectedRow();
        if (selectedRow == -1) return;

        // Converts first because the sorter may have reordered the view.
        int modelRow = kundenTabelle.convertRowIndexToModel(selectedRow);

        // Die ID aus der ersten Spalte auslesen
        int kundenId = (Integer) tableModel.getValueAt(modelRow, COL_ID);

        bearbeiteKundeDirekt(kundenId);
    }

    /**
     * Kunden sperren/entsperren – UNTERSTÜTZT MEHRFACHAUSWAHL.
     * Sammelt alle ausgewählten Kunden, prüft deren aktuellen Status und
     * wechselt bei Bedarf in den jeweils anderen Status.
     */
    private void sperreKunde() {
        // Each selected row is converted to its model row before reading ID and status.
        int[] selectedRows = kundenTabelle.getSelectedRows();
        if (selectedRows.length == 0) return;

        boolean alleAktiv = true; // Flag, das anzeigt, ob alle Kunden aktiv sind
        StringBuilder kundenNamen = new StringBuilder();
        List<Integer> kundenIds = new ArrayList<>();

        // Sammle alle ausgewählten Kunden und prüfe Status
        for (int row : selectedRows) {
            int modelRow = kundenTabelle.convertRowIndexToModel(row);

            // ID und Status direkt aus dem Modell holen
            kundenIds.add((Integer) tableModel.getValueAt(modelRow, COL_ID));
            String status = (String) tableModel.getValueAt(modelRow, COL_STATUS);

            // The bounds check guards the name lookup; a row outside aktuelleKundenZeilen is
            // listed as "?" but its ID is still collected.
            Kunde kRow = (modelRow >= 0 && modelRow < aktuelleKundenZeilen.size())
                    ? aktuelleKundenZeilen.get(modelRow) : null;
            String typB = (kRow != null && kRow.isIstOrganisation()) ? "Organisation" : "Person";
            String anzeige = kRow != null ? baueNameZelle(kRow).getName() : "?";

            kundenNamen.append("- ").append(typB).append(": ").append(anzeige).append("\n");

            if (!"Aktiv".equals(status)) {
                alleAktiv = false; // Mindestens ein Kunde ist gesperrt → Flag anpassen
            }
        }

        // The direction follows all selected rows: if every one is active all are locked,
        // otherwise all are unlocked. Two active rows and one locked row therefore lead to
        // unlocking all three.
        boolean neuerStatus = !alleAktiv; // Alle aktiv → sperren, sonst alle entsperren
        String aktion = alleAktiv ? "sperren" : "entsperren";

        // Bestätigungsdialog mit Liste der betroffenen Kunden
        int bestaetigung = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie die folgenden Kunden wirklich " + aktion + "?\n" + kundenNamen.toString(),
                "Kunden " + aktion,
                JOptionPane.YES_NO_OPTION);

        if (bestaetigung == JOptionPane.YES_OPTION) {
            try {
                // The service takes Long IDs, so the Integer IDs from the model are widened.
                List<Long> kundenIdsLong = new ArrayList<>();
                for (Integer id : kundenIds) {
                    kundenIdsLong.add(id.longValue());
                }
                // Service-Aufruf: Status für alle ausgewählten IDs aktualisieren
                int successCount = kundeService.aktualisiereStatusBatch(kundenIdsLong, neuerStatus);

                // Starts the reload before the success message; the count shown is the one
                // returned by aktualisiereStatusBatch.
                ladeKunden(); // Tabelle aktualisieren

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        successCount + " Kunden erfolgreich " + aktion + "!",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);

            } catch (SQLException e) {
                // Only SQLException is caught here; the list is not reloaded after a failure.
                logger.logError("Fehler beim " + aktion + " der Kunden", e);

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim " + aktion + " der Kunden: " + e.getMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);

            }
        }
    }

    /**
     * Kunden löschen – UNTERSTÜTZT MEHRFACHAUSWAHL.
     *
     * Sammelt alle ausgewählten Kunden, zeigt eine zusammengefasste Bestätigung an
     * und löscht die Kunden per Batch-Operation.
     */
    private void loescheKunde() {
        // Collects every selected ID, but names only the first MAX_LOESCH_DIALOG_NAMEN of them in
        // the confirmation.
        int[] selectedRows = kundenTabelle.getSelectedRows();
        if (selectedRows.length == 0) return;

        StringBuilder kundenNamen = new StringBuilder();
        List<Integer> kundenIds = new ArrayList<>();

        // Anzahl der maximal anzuzeigenden Namen im Dialog
        int maxAnzeige = Math.min(selectedRows.length, MAX_LOESCH_DIALOG_NAMEN);

        for (int i = 0; i < selectedRows.length; i++) {
            int row = selectedRows[i];
            int modelRow = kundenTabelle.convertRowIndexToModel(row);

            // Auslesen der ID direkt aus dem Modell
            kundenIds.add((Integer) tableModel.getValueAt(modelRow, COL_ID));

            // Names come from aktuelleKundenZeilen with the location in brackets; a row outside
            // the list is shown as "Unbekannt".
            if (i < maxAnzeige) {
                Kunde kRow = (modelRow >= 0 && modelRow < aktuelleKundenZeilen.size())
                        ? aktuelleKundenZeilen.get(modelRow) : null;
                String vollerName = kRow != null ? baueNameZelle(kRow).getName() : "Unbekannt";

                String ort = "";
                if (kRow != null && kRow.getOrt() != null && !kRow.getOrt().trim().isEmpty()) {
                    ort = " (" + kRow.getOrt().trim() + ")";
                }

                kundenNamen.append("- ").append(vollerName).append(ort).append("\n");
            }
        }

        // With 13 selected rows the dialog lists 10 names followed by "... und 3 weitere".
        if (selectedRows.length > MAX_LOESCH_DIALOG_NAMEN) {
            kundenNamen.append("\n... und ").append(selectedRows.length - MAX_LOESCH_DIALOG_NAMEN).append(" weitere");
        }

        // Bestätigungsdialog
        int bestaetigung = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie die folgenden Kunden wirklich löschen?\n\n" + kundenNamen.toString() +
                        "\n\nDiese Aktion kann nicht rückgängig gemacht werden!",
                "Kunden löschen",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE);

        if (bestaetigung == JOptionPane.YES_OPTION) {
            try {
                List<Long> kundenIdsLong = new ArrayList<>();
                for (Integer id : kundenIds) {
                    kundenIdsLong.add(id.longValue());
                }

                // Deletes all collected IDs in one service call and reports the count it returns.
                int successCount = kundeService.loescheKundeBatch(kundenIdsLong);

                ladeKunden(); // Tabelle neu laden

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        successCount + " Kunden erfolgreich gelöscht!",
                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);

            } catch (SQLException e) {
                logger.logError("Fehler beim Löschen der Kunden", e);

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Löschen der Kunden: " + e.getMessage(),
                        "Fehler", JOptionPane.ERROR_MESSAGE);

            }
        }
    }

    /**
     * Ergebnis des leichtgewichtigen CSV-Kopf-Scans (nur erste Dateizeile).
     * Ermöglicht den Start des Zuordnungsdialogs ohne vollständiges Parsen der Datei.
     */
    private static final class KundenCsvKopfzeile {
        /**
         * Only the suggested delimiter is kept; the mapping dialog reads the file itself with the
         * file and delimiter it is given.
         */
        final String bestDelimiter;

        KundenCsvKopfzeile(String bestDelimiter) {
            this.bestDelimiter = bestDelimiter;
        }
    }

    /** Ergebnis des CSV-Parsens (mehrere Datenzeilen). */
    private static final class KundenCsvParseErgebnis {
        final List<KundenDuplikatDialog.ImportKunde> importKunden;
        final String fehlerDetails;

        KundenCsvParseErgebnis(List<KundenDuplikatDialog.ImportKunde> importKunden,
                String fehlerDetails) {
            // Null arguments become an empty list and an empty string, so callers can test isEmpty
            // without null checks.
            this.importKunden = importKunden != null ? importKunden : new ArrayList<>();
            this.fehlerDetails = fehlerDetails != null ? fehlerDetails : "";
        }
    }

    /** Ergebnis der Vorbereitung: Parsing plus Duplikatsprüfung. */
    private static final class KundenImportVorbereitung {
        final List<KundenDuplikatDialog.ImportKunde> importKunden;
        final String fehlerDetails;
        final List<KundenDuplikatDialog.DuplikatKunde> duplikate;

        KundenImportVorbereitung(KundenCsvParseErgebnis parse,
                List<KundenDuplikatDialog.DuplikatKunde> duplikate) {
            // Copies the parsed rows into a new list, so the removeIf calls in
            // verarbeiteDuplikateUndStarteBatchImport change only this copy.
            this.importKunden = new ArrayList<>(parse.importKunden);
            this.fehlerDetails = parse.fehlerDetails;
            // A null duplicate list becomes an empty one so the duplicate step can test isEmpty.
            this.duplikate = duplikate != null ? duplikate : new ArrayList<>();
        }
    }

    /** UI-Sperre am Import-Button und am Hauptfenster (Wait-Cursor). */
    private void setKundenImportBusy(boolean busy) {
        // Disabling the import button doubles as the guard checked in
        // starteKundenImportNachMapping against a second import starting while one runs.
        if (btnImport != null) {
            btnImport.setEnabled(!busy);
        }
        Window w = SwingUtilities.getWindowAncestor(this);
        // Without a window ancestor, or with one that has no root pane, only the button changes.
        if (w instanceof RootPaneContainer rpc) {
            rpc.getRootPane().setCursor(busy
                    ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
                    : Cursor.getDefaultCursor());
        }
    }

    /**
     * Startet eine Import-Sitzung.
     * Wird nach bestätigter Zuordnung vor dem Einlesen gesetzt.
     */
    private void beginKundenImportSession() {
        // Marks the shared import context as active, then locks the UI; beendeKundenImport undoes
        // both.
        KundenImportContext.betreten();
        setKundenImportBusy(true);
    }

    /** Beendet die Import-Sitzung, UI wieder aktiv. */
    private void beendeKundenImport() {
        // Leaves the context only if it is still active, so calling this twice, as the failure
        // path of starteKundenImportNachMapping does, only resets the busy state the second time.
        if (KundenImportContext.istAktiv()) {
            KundenImportContext.verlassen();
        }
        setKundenImportBusy(false);
    }

    /**
     * Kunden-CSV-Import.
     *
     * <p><b>Ablauf:</b>
     * <ol>
     *   <li>Dateiauswahl im UI-Thread.</li>
     *   <li>Kopfzeile lesen und Zuordnungsdialog öffnen.</li>
     *   <li>Nach bestätigter Zuordnung: CSV parsen, Duplikatsprüfung und Batchimport laufen
     *       über {@link ClientButtonActionHelper} (Ladekreis nach 500&nbsp;ms).</li>
     * </ol>
     */
    private void importiereKundenCSV() {
        // Eine nicht sauber beendete Sitzung darf den nächsten Import nicht blockieren.
        if (KundenImportContext.istAktiv()) {
            // A session still marked active at this point is closed here before the new import
            // starts.
            logger.logWarning("Kundenimport: abgebrochene Sitzung erkannt – Status wird zurückgesetzt");
            beendeKundenImport();
        }

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Kundendaten aus CSV importieren");
        // Accepts .csv and .txt files; the separator itself is detected from the header and chosen
        // in the mapping dialog.
        fileChooser.setFileFilter(new FileNameExtensionFilter(
                "CSV/TSV-Dateien", "csv", "txt"));

        int result = fileChooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = fileChooser.getSelectedFile();
        // Rejects directories and non-existing names that the chooser may return.
        if (file == null || !file.isFile()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Keine gültige Datei ausgewählt.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        logger.logInfo("Kundenimport: Datei gewählt – " + file.getAbsolutePath()
                + " (" + file.length() + " Bytes)");

        /*
         * Kopfzeile im Hintergrund lesen; Zuordnungsdialog nach Erfolg im EDT.
         * Kurzes Einlesen bleibt ohne Ladekreis.
         */
        Window parent = SwingUtilities.getWindowAncestor(this);
        // Runs the header read in the background and shows the spinner only if it takes longer
        // than KUNDEN_IMPORT_LADEKREIS_DELAY_MS; on success the mapping dialog opens, on failure
        // the error handler below runs. No import session exists yet at this stage.
        ClientButtonActionHelper.runWithDelayedLoading(
                parent,
                "CSV-Datei wird vorbereitet …",
                KUNDEN_IMPORT_LADEKREIS_DELAY_MS,
                () -> leseKundenCsvKopfzeile(file),
                kopf -> oeffneKundenImportMappingDialog(file, kopf),
                t -> {
                    logger.logError("Kundenimport: Datei konnte nicht gelesen werden",
                            t instanceof Exception ? (Exception) t : new Exception(t));
                    // Uses rootMessage so the user sees the innermost cause, such as the
                    // empty-header message thrown below.
                    JOptionPane.showMessageDialog(this,
                            "Fehler beim Lesen der Datei: " + rootMessage(t),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                });
    }

    /** Liest nur die erste Zeile und schätzt das wahrscheinliche Trennzeichen (Hintergrund). */
    private KundenCsvKopfzeile leseKundenCsvKopfzeile(File file) throws Exception {
        // The header is decoded as UTF-8 only to count delimiter characters; the full parse later
        // uses the encoding picked in the mapping dialog.
        String firstLine;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            firstLine = reader.readLine();
        }
        // A missing or blank first line aborts the import before the mapping dialog, via the
        // failure handler.
        if (firstLine == null || firstLine.trim().isEmpty()) {
            throw new IllegalArgumentException("Die Datei ist leer oder enthält keine Kopfzeile.");
        }
        // The delimiter splitting into the most fields wins; ties keep the earlier entry. For
        // "Name;Ort;PLZ" the semicolon gives 3 fields and the others 1. A header with none of them
        // gives 1 field for each, and the tab, tried first, is chosen over the comma default.
        String[] delimiters = {"\t", ",", ";", "|"};
        String bestDelimiter = ",";
        int maxCount = 0;
        for (String delim : delimiters) {
            // The -1 limit keeps trailing empty fields, so "a,b," counts as 3 fields.
            int count = firstLine.split(Pattern.quote(delim), -1).length;
            if (count > maxCount) {
                maxCount = count;
                bestDelimiter = delim;
            }
        }
        logger.logInfo("Kundenimport: Kopfzeile gelesen, Trennzeichen-Vorschlag="
                + trennzeichenBezeichnung(bestDelimiter) + ", Spalten≈" + maxCount);
        return new KundenCsvKopfzeile(bestDelimiter);
    }

    /**
     * Readable delimiter names for the log; any other delimiter is logged as it is.
     */
    private static String trennzeichenBezeichnung(String delim) {
        return switch (delim) {
            case "\t" -> "Tabulator";
            case "," -> "Komma";
            case ";" -> "Semikolon";
            case "|" -> "Pipe";
            default -> delim;
        };
    }

    private void oeffneKundenImportMappingDialog(File file, KundenCsvKopfzeile kopf) {
        List<String> dbFields = erstelleKundenImportDbFelder();

        logger.logInfo("Kundenimport: öffne Zuordnungsdialog");
        KundenImportMappingDialog mappingDialog =
                new KundenImportMappingDialog(
                        (Frame) SwingUtilities.getWindowAncestor(this),
                        dbFields,
                        file,
                        kopf.bestDelimiter);
        mappingDialog.setVisible(true);

        // A cancelled mapping leaves nothing to clean up, since no import session has been started
        // yet.
        if (!mappingDialog.isConfirmed()) {
            logger.logInfo("Kundenimport: Zuordnung abgebrochen");
            return;
        }
        // mapping[i] is the CSV column for database field i in the order of
        // erstelleKundenImportDbFelder; a negative or too large value means the field is not taken
        // from the file.
        int[] mapping = mappingDialog.getMapping();
        String delimiter = mappingDialog.getSelectedDelimiter();
        String encoding = mappingDialog.getSelectedEncoding();
        logger.logInfo("Kundenimport: Zuordnung bestätigt, Encoding=" + encoding
                + ", Trennzeichen=" + trennzeichenBezeichnung(delimiter));
        starteKundenImportNachMapping(file, mapping, delimiter, encoding);
    }

    /**
     * Feld-Labels für den KundenImportMappingDialog (Zuordnung CSV-Spalten →
     * Datenbankfelder). Die Reihenfolge entspricht den Indizes beim Parsen.
     */
    private static List<String> erstelleKundenImportDbFelder() {
        // Position in this list is the index read by getMappedValue in parseKundenAusCsvDatei: Typ
        // is 0, Status is 18. Reordering entries here requires the same change in the parser.
        List<String> dbFields = new ArrayList<>();
        dbFields.add("Typ");
        dbFields.add("Organisationsname");
        dbFields.add("Organisationszusatz");

        dbFields.add("Titel");
        dbFields.add("Anrede");
        dbFields.add("Name");
        dbFields.add("Vorname");

        dbFields.add("Strasse");
        dbFields.add("Hausnummer");
        dbFields.add("Adresszusatz");
        dbFields.add("Postfach");
        dbFields.add("Postfachnummer");
        dbFields.add("PLZ");
        dbFields.add("Ort");
        dbFields.add("Land");

        dbFields.add("Telefon 1");
        dbFields.add("Mobil");
        dbFields.add("E-Mail");

        dbFields.add("Status");
        return dbFields;
    }

    /**
     * Startet Parsing und Duplikatsprüfung im Hintergrund.
     *
     * <p>Ladekreis nur nach kurzer Wartezeit (siehe {@link #KUNDEN_IMPORT_LADEKREIS_DELAY_MS}).
     * Alle Phasen mit Timeout ({@link KundenImportTimeoutSupport}).
     */
    private void starteKundenImportNachMapping(File file, int[] mapping,
            String delimiter, String encoding) {
        // The button is disabled while a session runs, so a second start during an import is
        // skipped and logged.
        if (btnImport != null && !btnImport.isEnabled()) {
            logger.logWarning("Kundenimport: Import-Button deaktiviert – Start übersprungen");
            return;
        }
        logger.logInfo("Kundenimport: Start nach Zuordnung");
        beginKundenImportSession();
        Window parent = SwingUtilities.getWindowAncestor(this);
        // The row count is not known before parsing, so the parse timeout is sized for the maximum
        // of MAX_KUNDEN_IMPORT_ZEILEN rows.
        long parseTimeoutMs = KundenImportTimeoutSupport.berechneTimeoutMs(MAX_KUNDEN_IMPORT_ZEILEN);

        ClientButtonActionHelper.runWithDelayedLoading(
                parent,
                "Kundenimport …",
                KUNDEN_IMPORT_LADEKREIS_DELAY_MS,
                () -> bereiteKundenImportVorbereitung(file, mapping, delimiter, encoding, parseTimeoutMs),
                vorbereitung -> {
                    // No usable rows ends the session here and shows the parse messages if there
                    // are any, otherwise a plain notice.
                    if (vorbereitung.importKunden.isEmpty()) {
                        beendeKundenImport();
                        if (!vorbereitung.fehlerDetails.isEmpty()) {
                            JOptionPane.showMessageDialog(this,
                                    "Keine gültigen Zeilen zum Import.\n\n"
                                            + vorbereitung.fehlerDetails,
                                    "Import abgebrochen",
                                    JOptionPane.WARNING_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(this,
                                    "Keine gültigen Zeilen zum Import.",
                                    "Hinweis",
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                        return;
                    }
                    // The duplicate and insert phase gets a timeout sized for the actual number of
                    // parsed rows.
                    long batchTimeoutMs = KundenImportTimeoutSupport.berechneTimeoutMs(
                            vorbereitung.importKunden.size());
                    starteKundenImportDbPhasen(
                            vorbereitung.importKunden,
                            vorbereitung.duplikate,
                            vorbereitung.fehlerDetails,
                            batchTimeoutMs);
                },
                t -> {
                    // behandleKundenImportAusnahme ends the session as well; the second call finds
                    // no active session and only resets the busy state.
                    beendeKundenImport();
                    behandleKundenImportAusnahme(t, "Kundenimport");
                });
    }

    /**
     * CSV komplett einlesen und Duplikatsprüfung – läuft im Hintergrund-Thread.
     */
    private KundenImportVorbereitung bereiteKundenImportVorbereitung(
            File file,
            int[] mapping,
            String delimiter,
            String encoding,
            long parseTimeoutMs) throws Exception {

        logger.logInfo("Kundenimport: CSV einlesen und Duplikatsprüfung (Timeout "
                + (parseTimeoutMs / 1000) + " s)");

        // The supplier cannot throw checked exceptions, so parse errors travel wrapped in a
        // RuntimeException; behandleKundenImportAusnahme unwraps one level to find a SQLException.
        KundenCsvParseErgebnis parse = KundenImportTimeoutSupport.ausfuehrenMitTimeout(
                () -> {
                    try {
                        return parseKundenAusCsvDatei(file, mapping, delimiter, encoding);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                },
                parseTimeoutMs,
                "CSV einlesen");

        // Without valid rows the duplicate query is skipped and an empty duplicate list is
        // returned.
        if (parse.importKunden.isEmpty()) {
            logger.logInfo("Kundenimport: keine gültigen Zeilen nach CSV-Parse");
            return new KundenImportVorbereitung(parse, List.of());
        }

        logger.logInfo("Kundenimport: " + parse.importKunden.size()
                + " Zeilen geparst, Duplikatsprüfung …");
        LoadingDialog.updateStatus("Duplikatsprüfung …");

        // Timeout sized for the rows actually parsed, smaller than the parse timeout unless the
        // file reaches the row cap.
        long dupTimeoutMs = KundenImportTimeoutSupport.berechneTimeoutMs(parse.importKunden.size());
        List<KundenDuplikatDialog.DuplikatKunde> duplikate =
                KundenImportTimeoutSupport.ausfuehrenMitTimeout(
                        () -> {
                            try {
                                return KundenDuplikatDialog.findeDuplikate(parse.importKunden);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        },
                        dupTimeoutMs,
                        "Duplikatsprüfung");

        // The parsed rows are copied into the result, so later filtering works on that copy.
        return new KundenImportVorbereitung(parse, duplikate);
    }

    /**
     * Liest die CSV-Datei zeilenweise ein (ohne JOptionPane); ungültige Zeilen landen in den Fehlerdetails.
     */
    private KundenCsvParseErgebnis parseKundenAusCsvDatei(
            File file,
            int[] mapping,
            String delimiter,
            String encoding) throws Exception {

        List<KundenDuplikatDialog.ImportKunde> importKunden = new ArrayList<>();
        StringBuilder fehlerDetails = new StringBuilder();
        int zeilennummer = 2;
        int datenZeilen = 0;

        String trennzeichen = delimiter != null ? delimiter : ",";
        // Charset.forName throws for an unknown encoding name, which ends the parse and goes to
        // the failure handler.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), Charset.forName(encoding)))) {

            // The header was only used for the mapping dialog and is not imported.
            reader.readLine(); // Kopfzeile überspringen

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Post-increment: the first 50,000 non-blank lines pass, the 50,001st adds the
                // abort note and stops reading. The rows parsed so far are kept.
                if (datenZeilen++ >= MAX_KUNDEN_IMPORT_ZEILEN) {
                    fehlerDetails.append("Abbruch: mehr als ").append(MAX_KUNDEN_IMPORT_ZEILEN)
                            .append(" Datenzeilen in der Datei.\n");
                    break;
                }

                // Split as in the mapping dialog's preview: a delimiter inside double quotes does
                // not split, so the mapped column indices match.
                String[] parts = KundenImportMappingDialog.splitCsvLine(line, trennzeichen, Integer.MAX_VALUE);
                for (int i = 0; i < parts.length; i++) {
                    // The split has already happened, so this removes at most one quote at each
                    // end of every field. For example, "\"Meier\"" becomes "Meier".
                    parts[i] = parts[i] != null ? parts[i].replaceAll("^\"|\"$", "").trim() : "";
                }

                // getMappedValue never returns null, so the isEmpty checks below need no null
                // guard.
                String istOrganisationText = getMappedValue(parts, mapping, 0);
                String organisationsname = getMappedValue(parts, mapping, 1);
                String organisationszusatz = getMappedValue(parts, mapping, 2);

                String titel = getMappedValue(parts, mapping, 3);
                String anrede = getMappedValue(parts, mapping, 4);
                String name = getMappedValue(parts, mapping, 5);
                String vorname = getMappedValue(parts, mapping, 6);

                String strasse = getMappedValue(parts, mapping, 7);
                String strassennummer = getMappedValue(parts, mapping, 8);
                String adresszusatz = getMappedValue(parts, mapping, 9);
                String postfach = getMappedValue(parts, mapping, 10);
                String postfachnummer = getMappedValue(parts, mapping, 11);
                String plz = getMappedValue(parts, mapping, 12);
                String ort = getMappedValue(parts, mapping, 13);
                String land = getMappedValue(parts, mapping, 14);

                String tel1 = getMappedValue(parts, mapping, 15);
                String tel2 = getMappedValue(parts, mapping, 16);
                String email = getMappedValue(parts, mapping, 17);

                String statusText = getMappedValue(parts, mapping, 18);

                boolean istOrganisation = false;
                // "Organisation", "Firma", "true" in any case or "1" mark an organisation; values
                // accepted by csvWertIstPersonenadresse mark a person; an empty cell also means
                // person. Any other value skips the row with a note.
                if (istOrganisationText != null && !istOrganisationText.isEmpty()) {
                    if (istOrganisationText.equalsIgnoreCase("Organisation")
                            || istOrganisationText.equalsIgnoreCase("Firma")
                            || istOrganisationText.equalsIgnoreCase("true")
                            || istOrganisationText.equals("1")) {
                        istOrganisation = true;
                    } else if (KundeDisplayStrings.csvWertIstPersonenadresse(istOrganisationText)) {
                        istOrganisation = false;
                    } else {
                        fehlerDetails.append("Zeile ").append(zeilennummer)
                                .append(": Ungültiger Organisation/Person-Wert '").append(istOrganisationText)
                                .append("' (erwartet: «").append("Organisation").append("»/«Firma» oder «")
                                .append("Person").append("»/«Privat»)\n");
                        zeilennummer++;
                        continue;
                    }
                }

                // Organisations need a name of the organisation, persons a surname; a row missing
                // the one its type needs is skipped with a note.
                if (istOrganisation) {
                    if (organisationsname.isEmpty()) {
                        fehlerDetails.append("Zeile ").append(zeilennummer)
                                .append(": Organisationsname ist leer (bei Organisation erforderlich)\n");
                        zeilennummer++;
                        continue;
                    }
                } else {
                    if (name.isEmpty()) {
                        fehlerDetails.append("Zeile ").append(zeilennummer)
                                .append(": Name ist leer (bei Privatperson erforderlich)\n");
                        zeilennummer++;
                        continue;
                    }
                }

                boolean status = true;
                // Empty status means active. "Aktiv", "true" or "1" set active, "Gesperrt",
                // "false" or "0" set locked, anything else skips the row.
                if (statusText != null && !statusText.isEmpty()) {
                    if (statusText.equalsIgnoreCase("Aktiv")
                            || statusText.equalsIgnoreCase("true")
                            || statusText.equals("1")) {
                        status = true;
                    } else if (statusText.equalsIgnoreCase("Gesperrt")
                            || statusText.equalsIgnoreCase("false")
                            || statusText.equals("0")) {
                        status = false;
                    } else {
                        fehlerDetails.append("Zeile ").append(zeilennummer)
                                .append(": Ungültiger Status-Wert '").append(statusText)
                                .append("' (erwartet: 'Aktiv' oder 'Gesperrt')\n");
                        zeilennummer++;
                        continue;
                    }
                }

                // The line number travels with the row; duplicates are matched back to import rows
                // by it, and batch errors report it.
                importKunden.add(new KundenDuplikatDialog.ImportKunde(
                        istOrganisation, organisationsname, organisationszusatz,
                        titel, anrede, name, vorname,
                        strasse, strassennummer, adresszusatz, postfach, postfachnummer,
                        plz, ort, land,
                        tel1, tel2, email, status, zeilennummer));

                zeilennummer++;
            }
        }
        // Lines that were skipped appear only in the details text; they never reach the duplicate
        // check.
        return new KundenCsvParseErgebnis(importKunden, fehlerDetails.toString());
    }

    /**
     * Start nach erfolgreicher Vorbereitung: Duplikatsbehandlung und anschließend Batchimport.
     */
    private void starteKundenImportDbPhasen(
            List<KundenDuplikatDialog.ImportKunde> importKunden,
            List<KundenDuplikatDialog.DuplikatKunde> duplikate,
            String parseFehlerText,
            long timeoutMs) {
        // Hands over to the duplicate step, which runs on the EDT because it opens dialogs.
        verarbeiteDuplikateUndStarteBatchImport(importKunden, duplikate, parseFehlerText, timeoutMs);
    }

    private void verarbeiteDuplikateUndStarteBatchImport(
            List<KundenDuplikatDialog.ImportKunde> importKunden,
            List<KundenDuplikatDialog.DuplikatKunde> duplikate,
            String parseFehlerText,
            long timeoutMs) {

        // Without duplicates the dialog is skipped and all rows go straight to the batch import.
        if (!duplikate.isEmpty()) {
            KundenDuplikatDialog duplikatDialog = new KundenDuplikatDialog(
                    (Frame) SwingUtilities.getWindowAncestor(this),
                    duplikate);
            duplikatDialog.setVisible(true);

            // Cancelling the duplicate dialog ends the session without importing anything.
            if (!duplikatDialog.isConfirmed()) {
                beendeKundenImport();
                return;
            }

            String action = duplikatDialog.getSelectedAction();
            // Removes every import row whose line number appears among the duplicates. Any action
            // other than the two handled here leaves the list unchanged, so those rows go on to
            // the batch import.
            if ("Alle überspringen".equals(action)) {
                importKunden.removeIf(ik1 -> duplikate.stream()
                        .anyMatch(dk1 -> dk1.zeilennummer == ik1.zeilennummer));
            } else if ("Einzeln entscheiden".equals(action)) {
                // Each duplicate is looked up against its import row and the stored customer
                // before the comparison dialog opens; a duplicate with no matching import row is
                // passed over.
                for (KundenDuplikatDialog.DuplikatKunde dk : duplikate) {
                    KundenDuplikatDialog.ImportKunde importKunde = null;
                    for (KundenDuplikatDialog.ImportKunde ik : importKunden) {
                        if (ik.zeilennummer == dk.zeilennummer) {
                            importKunde = ik;
                            break;
                        }
                    }
                    if (importKunde == null) {
                        continue;
                    }
                    Kunde bestehenderKunde = null;
                    try {
                        // Logging of a failed lookup happens only outside an import session. A
                        // failed or empty lookup leaves the row in importKunden, so it goes on to
                        // the batch import.
                        bestehenderKunde = kundeService.findById(dk.dbId);
                    } catch (SQLException e) {
                        if (!KundenImportContext.istAktiv()) {
                            logger.logError("Fehler beim Laden des bestehenden Kunden", e);
                        }
                    }
                    if (bestehenderKunde == null) {
                        continue;
                    }
                    // 2 stops the whole import at once; 1 drops only this row and continues with
                    // the next duplicate.
                    int choice = zeigeDuplikatVergleichsDialog(dk, importKunde, bestehenderKunde);
                    if (choice == 2) {
                        beendeKundenImport();
                        return; // Import abbrechen
                    }
                    importKunden.removeIf(ik1 -> ik1.zeilennummer == dk.zeilennummer);
                }
            }
        }

        // If filtering left nothing, the result step still runs with null so the session ends, the
        // list reloads and parse notes are shown.
        if (importKunden.isEmpty()) {
            zeigeImportErgebnis(null, parseFehlerText);
            return;
        }

        // Copies every field into the service's own row type, keeping the line number for error
        // reports.
        List<KundeService.ImportKunde> serviceImportKunden = new ArrayList<>();
        for (KundenDuplikatDialog.ImportKunde ik : importKunden) {
            serviceImportKunden.add(new KundeService.ImportKunde(
                    ik.istOrganisation, ik.organisationsname, ik.organisationszusatz,
                    ik.titel, ik.anrede, ik.name, ik.vorname,
                    ik.strasse, ik.strassennummer, ik.adresszusatz, ik.postfach, ik.postfachnummer,
                    ik.plz, ik.ort, ik.land,
                    ik.tel1, ik.tel2, ik.email, ik.status, ik.zeilennummer));
        }

        starteBatchImportKunden(serviceImportKunden, parseFehlerText, timeoutMs);
    }

    private void starteBatchImportKunden(
            List<KundeService.ImportKunde> serviceImportKunden,
            String parseFehlerText,
            long timeoutMs) {

        // The insert runs in the background under the row-based timeout; success shows the result,
        // failure goes to the shared import error handler.
        Window parent = SwingUtilities.getWindowAncestor(this);
        ClientButtonActionHelper.runWithDelayedLoading(
                parent,
                "Kundenimport …",
                KUNDEN_IMPORT_LADEKREIS_DELAY_MS,
                () -> KundenImportTimeoutSupport.ausfuehrenMitTimeout(
                        () -> {
                            try {
                                return kundeService.importiereKundenBatch(serviceImportKunden);
                            } catch (SQLException e) {
                                throw new RuntimeException(e);
                            }
                        },
                        timeoutMs,
                        "Datenimport"),
                ergebnis -> zeigeImportErgebnis(ergebnis, parseFehlerText),
                t -> behandleKundenImportAusnahme(t, "Datenimport"));
    }

    /** Zeigt das Importergebnis und lädt die Kundenliste neu. */
    private void zeigeImportErgebnis(KundeService.ImportErgebnis ergebnis, String parseFehlerText) {
        // Sitzung beenden und danach Daten laden.
        beendeKundenImport();
        // Reloads after the session has ended, so the new rows are queried outside the import
        // context.
        ladeKunden();

        // Null means nothing was sent to the database; a message appears only if the parse
        // produced notes.
        if (ergebnis == null) {
            if (parseFehlerText != null && !parseFehlerText.isEmpty()) {
                // Keine Zeile importiert, aber Hinweise aus der Datei anzeigen.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Keine Datensätze importiert.\n\nHinweise aus der Datei:\n" + parseFehlerText,
                        "Import abgeschlossen",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }

        StringBuilder batchFehlerDetails = new StringBuilder();
        // Each batch error becomes "Zeile n: message", using the line number carried from parsing.
        for (KundeService.ImportFehler importFehler : ergebnis.fehler) {
            batchFehlerDetails.append("Zeile ").append(importFehler.zeilennummer)
                    .append(": ").append(importFehler.nachricht).append("\n");
        }

        String message = ergebnis.importiert + " Datensätze erfolgreich importiert.";
        // Beim Parsen übersprungene Zeilen ebenfalls melden.
        if (parseFehlerText != null && !parseFehlerText.isEmpty()) {
            message += "\n\nHinweise aus der Datei (übersprungene Zeilen):\n" + parseFehlerText;
        }
        // Any batch error switches the dialog to a warning and appends the error list after the
        // success count and parse notes.
        if (!ergebnis.fehler.isEmpty()) {
            message += "\n\n" + ergebnis.fehler.size() + " Fehler beim Import:\n" + batchFehlerDetails;
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    message,
                    "Import mit Fehlern abgeschlossen",
                    JOptionPane.WARNING_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    message,
                    "Import erfolgreich abgeschlossen",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /** Zentrale Fehlerbehandlung für den Hintergrundimport (Timeout vs. DB/unerwartet). */
    private void behandleKundenImportAusnahme(Throwable t, String phase) {
        // Ends the session first so every failure path leaves the UI usable again.
        beendeKundenImport();
        // Timeout zuerst prüfen, damit er nicht als Datenbankfehler angezeigt wird.
        if (t instanceof KundenImportTimeoutSupport.KundenImportTimeoutException) {
            logger.logError("Kundenimport: " + phase + " – Zeitüberschreitung", t);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    KundenImportTimeoutSupport.timeoutHinweisFuerPhase(phase),
                    "Import – Zeitüberschreitung",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (KundenImportTimeoutSupport.istTimeoutFehler(t)) {
            logger.logError("Kundenimport: " + phase + " – Timeout/Verbindung", t);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    KundenImportTimeoutSupport.timeoutHinweisFuerPhase(phase)
                            + "\n\nTechnisch: " + rootMessage(t),
                    "Import – Zeitüberschreitung",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Unwraps one level only, matching the RuntimeException wrapping done in the background
        // lambdas.
        Throwable root = t;
        if (t instanceof RuntimeException && t.getCause() != null) {
            root = t.getCause();
        }
        if (root instanceof SQLException sqlEx) {
            logger.logError("Kundenimport: " + phase, sqlEx);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler bei " + phase + ": " + sqlEx.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        logger.logError("Kundenimport: " + phase,
                t instanceof Exception ? (Exception) t : new Exception(t));
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler bei " + phase + ": " + rootMessage(t),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Follows the cause chain to its deepest element; the self-reference check stops on a
     * throwable that is its own cause. A RuntimeException wrapping SQLException("x") yields "x"; a
     * message-less root yields its class name.
     */
    private static String rootMessage(Throwable t) {
        Throwable r = t;
        while (r.getCause() != null && r.getCause() != r) {
            r = r.getCause();
        }
        String m = r.getMessage();
        return m != null && !m.isEmpty() ? m : r.getClass().getSimpleName();
    }

    /**
     * Zeigt einen Dialog, der einen existierenden Kunden mit einem importierten Kunden vergleicht.
     *
     * @param dk Duplikat-Kunde mit Referenz auf bestehenden Eintrag
     * @param importKunde Der importierte Kunde
     * @param bestehenderKunde Der bestehende Kunde aus der Datenbank
     * @return 1 = überspringen, 2 = abbrechen
     */
    private int zeigeDuplikatVergleichsDialog(
            KundenDuplikatDialog.DuplikatKunde dk,
            KundenDuplikatDialog.ImportKunde importKunde,
            Kunde bestehenderKunde) {

        // An array so the button lambdas can set the value; the default 2 means abort if the
        // dialog ends any other way.
        final int[] result = {2}; // Default: abbrechen

        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this),
                "Duplikat entscheiden",
                true);
        // Two side-by-side text areas of 400 px preferred size need roughly this space.
        dialog.setSize(900, 650);
        dialog.setLocationRelativeTo(this);
        dialog.setLayout(new BorderLayout());

        // Haupt-Panel
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        mainPanel.setBackground(Config.getAppContentBgColor());

        // Titel
        JLabel titleLabel = new JLabel("Kunde existiert bereits (Zeile " + dk.zeilennummer + ")", SwingConstants.CENTER);
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 15, 0));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        // Vergleichs-Panel mit zwei Spalten
        JPanel vergleichPanel = new JPanel(new GridLayout(1, 2, 15, 0));
        vergleichPanel.setBackground(Config.getAppContentBgColor());

        // Linke Seite: Bestehender Kunde
        JPanel bestehendPanel = new JPanel(new BorderLayout());
        bestehendPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Bestehender Kunde (in Datenbank)"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        bestehendPanel.setBackground(Color.WHITE);

        // Read-only text areas; setCaretPosition(0) keeps the view scrolled to the top.
        JTextArea bestehendText = new JTextArea();
        bestehendText.setEditable(false);
        bestehendText.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        bestehendText.setBackground(Color.WHITE);
        bestehendText.setText(formatKundeDetails(bestehenderKunde));
        bestehendText.setCaretPosition(0);
        JScrollPane bestehendScroll = new JScrollPane(bestehendText);
        bestehendScroll.setPreferredSize(new Dimension(400, 400));
        bestehendPanel.add(bestehendScroll, BorderLayout.CENTER);

        // Rechte Seite: Neuer Kunde aus Import
        JPanel neuPanel = new JPanel(new BorderLayout());
        neuPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Neuer Kunde (aus Import, Zeile " + dk.zeilennummer + ")"),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        neuPanel.setBackground(Color.WHITE);

        JTextArea neuText = new JTextArea();
        neuText.setEditable(false);
        neuText.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        neuText.setBackground(Color.WHITE);
        neuText.setText(formatImportKundeDetails(importKunde));
        neuText.setCaretPosition(0);
        JScrollPane neuScroll = new JScrollPane(neuText);
        neuScroll.setPreferredSize(new Dimension(400, 400));
        neuPanel.add(neuScroll, BorderLayout.CENTER);

        vergleichPanel.add(bestehendPanel);
        vergleichPanel.add(neuPanel);
        mainPanel.add(vergleichPanel, BorderLayout.CENTER);

        // Hinweis-Text
        JLabel hinweisLabel = new JLabel("Dieser Kunde existiert bereits in der Datenbank und wird nicht importiert.");
        hinweisLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 13f));
        hinweisLabel.setForeground(new Color(200, 0, 0));
        hinweisLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 10, 0));
        hinweisLabel.setHorizontalAlignment(SwingConstants.CENTER);
        mainPanel.add(hinweisLabel, BorderLayout.SOUTH);

        dialog.add(mainPanel, BorderLayout.CENTER);

        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.setBackground(Config.getAppContentBgColor());

        JButton btnUeberspringen = new JButton("Überspringen");
        JButton btnAbbrechen = new JButton("Import abbrechen");

        // Choosing skip returns 1, after which the caller drops this row from the import list.
        btnUeberspringen.addActionListener(e -> {
            result[0] = 1; // Überspringen
            dialog.dispose();
        });

        btnAbbrechen.addActionListener(e -> {
            result[0] = 2; // Abbrechen
            dialog.dispose();
        });

        buttonPanel.add(btnUeberspringen);
        buttonPanel.add(btnAbbrechen);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        // Schließen-Handler
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE only this listener reacts to the close box, which counts as
        // abort.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                result[0] = 2; // Abbrechen bei Schließen
                dialog.dispose();
            }
        });

        dialog.setModal(true);
        // The dialog is modal, so this call blocks until a button or the close box disposes it;
        // result then holds the choice.
        dialog.setVisible(true);

        return result[0];
    }

    /**
     * Formatiert die Details eines bestehenden Kunden für die Anzeige im Vergleich-Dialog.
     */
    private String formatKundeDetails(Kunde kunde) {
        // Null text fields show "-", but a null land shows "CH"; the e-mail line appears only when
        // an address is present.
        StringBuilder sb = new StringBuilder();

        sb.append("ID: ").append(kunde.getId()).append("\n");
        sb.append("Typ: ").append(kunde.isIstOrganisation() ? "Organisation" : "Privatperson").append("\n\n");

        // Organisations show their name fields, persons title, salutation and names; the same
        // split is used for the import side.
        if (kunde.isIstOrganisation()) {
            sb.append("Organisationsname:").append(" ").append(kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "-").append("\n");
            sb.append("Organisationszusatz:").append(" ").append(kunde.getOrganisationszusatz() != null ? kunde.getOrganisationszusatz() : "-").append("\n");
        } else {
            sb.append("Titel: ").append(kunde.getTitel() != null ? kunde.getTitel() : "-").append("\n");
            sb.append("Anrede: ").append(kunde.getAnrede() != null ? kunde.getAnrede() : "-").append("\n");
            sb.append("Vorname: ").append(kunde.getVorname() != null ? kunde.getVorname() : "-").append("\n");
            sb.append("Name: ").append(kunde.getName() != null ? kunde.getName() : "-").append("\n");
        }

        sb.append("\nAdresse:\n");
        sb.append("Strasse: ").append(kunde.getStrasse() != null ? kunde.getStrasse() : "-").append("\n");
        sb.append("Hausnummer: ").append(kunde.getStrassennummer() != null ? kunde.getStrassennummer() : "-").append("\n");
        sb.append("Adresszusatz: ").append(kunde.getAdresszusatz() != null ? kunde.getAdresszusatz() : "-").append("\n");
        sb.append("Postfach: ").append(kunde.getPostfach() != null ? kunde.getPostfach() : "-").append("\n");
        sb.append("Postfachnummer: ").append(kunde.getPostfachnummer() != null ? kunde.getPostfachnummer() : "-").append("\n");
        sb.append("PLZ: ").append(kunde.getPlz() != null ? kunde.getPlz() : "-").append("\n");
        sb.append("Ort: ").append(kunde.getOrt() != null ? kunde.getOrt() : "-").append("\n");
        sb.append("Land: ").append(kunde.getLand() != null ? kunde.getLand() : "CH").append("\n");

        sb.append("\nKontakt:\n");
        sb.append("Telefon 1: ").append(kunde.getTel1() != null ? kunde.getTel1() : "-").append("\n");
        sb.append("Mobil: ").append(kunde.getTel2() != null ? kunde.getTel2() : "-").append("\n");
        if (kunde.getEmail() != null && !kunde.getEmail().trim().isEmpty()) {
            sb.append("E-Mail: ").append(kunde.getEmail().trim()).append("\n");
        }

        sb.append("\nStatus: ").append(kunde.isStatus() ? "Aktiv" : "Gesperrt").append("\n");

        return sb.toString();
    }

    /**
     * Formatiert die Details eines importierten Kunden für die Anzeige im Vergleich-Dialog.
     */
    private String formatImportKundeDetails(KundenDuplikatDialog.ImportKunde ik) {
        // Same layout as formatKundeDetails without the ID line, since an import row has no
        // database ID yet.
        StringBuilder sb = new StringBuilder();

        sb.append("Typ: ").append(ik.istOrganisation ? "Organisation" : "Privatperson").append("\n\n");

        if (ik.istOrganisation) {
            sb.append("Organisationsname:").append(" ").append(ik.organisationsname != null ? ik.organisationsname : "-").append("\n");
            sb.append("Organisationszusatz:").append(" ").append(ik.organisationszusatz != null ? ik.organisationszusatz : "-").append("\n");
        } else {
            sb.append("Titel: ").append(ik.titel != null ? ik.titel : "-").append("\n");
            sb.append("Anrede: ").append(ik.anrede != null ? ik.anrede : "-").append("\n");
            sb.append("Vorname: ").append(ik.vorname != null ? ik.vorname : "-").append("\n");
            sb.append("Name: ").append(ik.name != null ? ik.name : "-").append("\n");
        }

        sb.append("\nAdresse:\n");
        sb.append("Strasse: ").append(ik.strasse != null ? ik.strasse : "-").append("\n");
        sb.append("Hausnummer: ").append(ik.strassennummer != null ? ik.strassennummer : "-").append("\n");
        sb.append("Adresszusatz: ").append(ik.adresszusatz != null ? ik.adresszusatz : "-").append("\n");
        sb.append("Postfach: ").append(ik.postfach != null ? ik.postfach : "-").append("\n");
        sb.append("Postfachnummer: ").append(ik.postfachnummer != null ? ik.postfachnummer : "-").append("\n");
        sb.append("PLZ: ").append(ik.plz != null ? ik.plz : "-").append("\n");
        sb.append("Ort: ").append(ik.ort != null ? ik.ort : "-").append("\n");
        sb.append("Land: ").append(ik.land != null ? ik.land : "CH").append("\n");

        sb.append("\nKontakt:\n");
        sb.append("Telefon 1: ").append(ik.tel1 != null ? ik.tel1 : "-").append("\n");
        sb.append("Mobil: ").append(ik.tel2 != null ? ik.tel2 : "-").append("\n");
        if (ik.email != null && !ik.email.trim().isEmpty()) {
            sb.append("E-Mail: ").append(ik.email.trim()).append("\n");
        }

        sb.append("\nStatus: ").append(ik.status ? "Aktiv" : "Gesperrt").append("\n");

        return sb.toString();
    }

    /**
     * Hilfsmethode zum sicheren Auslesen von gemappten Werten.
     */
    private String getMappedValue(String[] parts, int[] mapping, int dbIdx) {
        // Returns "" for a database field outside the mapping and for a CSV column the line does
        // not have, for example a short line with only 3 fields mapped to column 5.
        if (dbIdx < 0 || dbIdx >= mapping.length) {
            return "";
        }
        int csvIdx = mapping[dbIdx];
        if (csvIdx >= 0 && csvIdx < parts.length) {
            return parts[csvIdx] != null ? parts[csvIdx] : "";
        }
        return "";
    }

    /**
     * Export: Schreibt alle Kundendaten (einschließlich Organisations-Daten)
     * in eine CSV-Datei.
     */
    private void exportiereKundenCSV() {
        // Writes synchronously on the EDT; the file name defaults to kunden_export.csv.
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Kundendaten als CSV exportieren");
        fileChooser.setFileFilter(new FileNameExtensionFilter("CSV-Dateien", "csv"));
        fileChooser.setSelectedFile(new File("kunden_export.csv"));

        int result = fileChooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;

        File file = fileChooser.getSelectedFile();
        // Appends ".csv" when missing, checked without regard to case.
        if (!file.getName().toLowerCase().endsWith(".csv")) {
            file = new File(file.getAbsolutePath() + ".csv");
        }

        int exportiert = 0;
        // UTF-8 output; the writer closes even when the database read fails.
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {

            // Column order is the same as the field list in erstelleKundenImportDbFelder, so an
            // export can be mapped column by column in the import.
            writer.write("Organisation/Person,Organisationsname,Organisationszusatz,Titel,Anrede,Name,Vorname,");
            writer.write("Strasse,Hausnummer,Adresszusatz,Postfach,Postfachnummer,PLZ,Ort,Land,");
            writer.write("Telefon 1,Mobil,E-Mail,Status\n");

            try {
                // Alle Kunden aus der Datenbank laden
                List<Kunde> kunden = kundeService.findeAlleFuerExport();

                // Exports every customer the service returns, independent of the filters and the
                // current page.
                for (Kunde kunde : kunden) {
                    // Every value is wrapped in double quotes; the import strips one quote at each
                    // end of a field after splitting.
                    writer.write(String.format(
                            "\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\"\n",
                            kunde.isIstOrganisation() ? "Organisation" : "Person",
                            kunde.getOrganisationsname() != null ? kunde.getOrganisationsname() : "",
                            kunde.getOrganisationszusatz() != null ? kunde.getOrganisationszusatz() : "",
                            kunde.getTitel() != null ? kunde.getTitel() : "",
                            kunde.getAnrede() != null ? kunde.getAnrede() : "",
                            kunde.getName() != null ? kunde.getName() : "",
                            kunde.getVorname() != null ? kunde.getVorname() : "",
                            kunde.getStrasse() != null ? kunde.getStrasse() : "",
                            kunde.getStrassennummer() != null ? kunde.getStrassennummer() : "",
                            kunde.getAdresszusatz() != null ? kunde.getAdresszusatz() : "",
                            kunde.getPostfach() != null ? kunde.getPostfach() : "",
                            kunde.getPostfachnummer() != null ? kunde.getPostfachnummer() : "",
                            kunde.getPlz() != null ? kunde.getPlz() : "",
                            kunde.getOrt() != null ? kunde.getOrt() : "",
                            kunde.getLand() != null ? kunde.getLand() : "",
                            kunde.getTel1() != null ? kunde.getTel1() : "",
                            kunde.getTel2() != null ? kunde.getTel2() : "",
                            kunde.getEmail() != null ? kunde.getEmail() : "",
                            kunde.isStatus() ? "Aktiv" : "Gesperrt"
                    ));
                    // Counts written rows for the message after the loop.
                    exportiert++;
                }

            } catch (SQLException e) {
                // A database failure is reported here; the completion message below still follows
                // with the number of rows written before it.
                logger.logError("Fehler beim Export der Kundendaten", e);

                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Export: " + e.getMessage(),
                        "Datenbankfehler",
                        JOptionPane.ERROR_MESSAGE);

            }

            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    exportiert + " Datensätze exportiert.",
                    "Export abgeschlossen",
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception ex) {
            logger.logError("Unerwarteter Fehler beim Kunden-Export: " + ex.getMessage(), ex);

            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Export: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);

        }
    }

    /** Hilfsmethode: Anzahl aller Aufträge eines Kunden (für die Datenschutz-Auskunft). */
    private static int zaehleAuftraege(int kundeId) {
        // Returns 0 on any exception after logging a warning, so in the report a count of 0 can
        // also stand for a failed lookup.
        try {
            return new AuftragService().findByKunde(kundeId).size();
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Zählen der Aufträge: " + e.getMessage());
            return 0;
        }
    }

    /** Hilfsmethode: Anzahl aller Produktionen eines Kunden (für die Datenschutz-Auskunft). */
    private static int zaehleProduktionen(int kundeId) {
        // Same fallback as zaehleAuftraege: any exception gives 0 and a warning.
        try {
            return new ProduktionService().zaehleByKunde(kundeId);
        } catch (Exception e) {
            LogManager.getInstance().logWarning("Fehler beim Zählen der Produktionen: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Exportiert alle gespeicherten Personendaten des ausgewählten Kunden als PDF oder CSV
     * (DSGVO Art. 15 Auskunftsrecht).
     *
     * <p>Bei Mehrfachauswahl wird die erste ausgewählte Zeile verwendet.
     *
     * <p>Aufruf erfolgt über das Export-Popup-Menü → „Datenschutz-Auskunft".
     */
    private void exportiereDatenschutzAuskunft() {
        // Uses the lowest selected row when several are selected.
        int selectedRow = kundenTabelle.getSelectedRow();
        if (selectedRow == -1) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie zuerst einen Kunden aus.",
                    "Keine Auswahl",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        int modelRow = kundenTabelle.convertRowIndexToModel(selectedRow);
        Object idObj = tableModel.getValueAt(modelRow, COL_ID);
        if (idObj == null) return;
        // Read as Number so the value converts to long for findById whatever boxed type the cell
        // holds.
        long kundeId = ((Number) idObj).longValue();

        // Format-Auswahl
        String[] formate = {"PDF", "CSV-Datei"};
        int formatWahl = JOptionPane.showOptionDialog(UIUtils.dialogParent(this),
                "In welchem Format soll die Datenschutz-Auskunft exportiert werden?",
                "Export-Format",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, formate, formate[0]);
        // Closing the format dialog returns a negative value and ends the export.
        if (formatWahl < 0) return;
        boolean alsPdf = (formatWahl == 0);

        // Speicherort wählen (PDF und CSV als Filter-Optionen anbieten)
        FileFilter csvFilter  = new FileNameExtensionFilter("CSV-Dateien (*.csv)", "csv");
        FileFilter pdfFilter  = new FileNameExtensionFilter("PDF-Dateien (*.pdf)", "pdf");
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Datenschutz-Auskunft exportieren (DSGVO Art. 15)");
        // The format choice only preselects a filter; the filter active when the dialog closes
        // decides the output.
        fileChooser.addChoosableFileFilter(pdfFilter);
        fileChooser.addChoosableFileFilter(csvFilter);
        // Standard-Filter entsprechend gewählter Format-Auswahl
        fileChooser.setFileFilter(alsPdf ? pdfFilter : csvFilter);
        fileChooser.setSelectedFile(new File("Datenschutz_Auskunft_Kunde_" + kundeId + (alsPdf ? ".pdf" : ".csv")));

        int result = fileChooser.showSaveDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;

        File file = fileChooser.getSelectedFile();
        // Erweiterung je nach gefiltertem Typ sicherstellen
        boolean exportAlsPdf = fileChooser.getFileFilter() == pdfFilter;
        // Picking PDF and then switching to the CSV filter with name "auskunft" writes
        // "auskunft.csv" as CSV. The chooser's default all-files filter also counts as not PDF and
        // leads to CSV.
        if (exportAlsPdf && !file.getName().toLowerCase().endsWith(".pdf")) {
            file = new File(file.getAbsolutePath() + ".pdf");
        } else if (!exportAlsPdf && !file.getName().toLowerCase().endsWith(".csv")) {
            file = new File(file.getAbsolutePath() + ".csv");
        }

        try {
            // Reloads the customer from the database, so the report uses stored data rather than
            // the table row.
            Kunde kunde = kundeService.findById(kundeId);
            if (kunde == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Kunde nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (exportAlsPdf) {
                // PDF-Export über DatenschutzAuskunftPDFGenerator
                Map<String, String> eigenbetrieb = ladeEigenbetriebDaten();
                // The generator reports success as a boolean; failure shows a message pointing to
                // the log.
                boolean ok = DatenschutzAuskunftPDFGenerator
                        .generateDatenschutzAuskunftPDF(kunde, file, eigenbetrieb);
                if (ok) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Datenschutz-Auskunft (PDF) wurde exportiert.\n\n" + file.getAbsolutePath(),
                            "Export abgeschlossen", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "PDF-Export fehlgeschlagen. Bitte Log prüfen.",
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // CSV-Export
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
                    // Header lines come before the field table, which uses a semicolon as
                    // separator.
                    writer.write("Datenschutz-Auskunft (DSGVO Art. 15 / revDSG Art. 25)\n");
                    writer.write("Exportdatum: " + LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE) + "\n");
                    writer.write("KundenNr: " + kunde.getId() + "\n\n");
                    // Each value passes through esc, so a semicolon or line break inside it cannot
                    // split a row.
                    writer.write("Feld;Wert\n");
                    writer.write("Typ;" + (kunde.isIstOrganisation() ? "Organisation" : "Privatperson") + "\n");
                    writer.write("Organisationsname;" + esc(kunde.getOrganisationsname()) + "\n");
                    writer.write("Organisationszusatz;" + esc(kunde.getOrganisationszusatz()) + "\n");
                    writer.write("Titel;" + esc(kunde.getTitel()) + "\n");
                    writer.write("Anrede;" + esc(kunde.getAnrede()) + "\n");
                    writer.write("Name;" + esc(kunde.getName()) + "\n");
                    writer.write("Vorname;" + esc(kunde.getVorname()) + "\n");
                    writer.write("Strasse;" + esc(kunde.getStrasse()) + "\n");
                    writer.write("Hausnummer;" + esc(kunde.getStrassennummer()) + "\n");
                    writer.write("Adresszusatz;" + esc(kunde.getAdresszusatz()) + "\n");
                    writer.write("Postfach;" + esc(kunde.getPostfach()) + "\n");
                    writer.write("Postfachnummer;" + esc(kunde.getPostfachnummer()) + "\n");
                    writer.write("Land;" + esc(kunde.getLand()) + "\n");
                    writer.write("PLZ;" + esc(kunde.getPlz()) + "\n");
                    writer.write("Ort;" + esc(kunde.getOrt()) + "\n");
                    writer.write("Telefon 1;" + esc(kunde.getTel1()) + "\n");
                    writer.write("Mobil;" + esc(kunde.getTel2()) + "\n");
                    writer.write("E-Mail;" + esc(kunde.getEmail()) + "\n");
                    writer.write("Status;" + (kunde.isStatus() ? "Aktiv" : "Gesperrt") + "\n");
                    // The counts are fetched while the writer is open; their failures are
                    // swallowed in the helper methods.
                    writer.write("Anzahl Aufträge;" + zaehleAuftraege(kunde.getId()) + "\n");
                    writer.write("Anzahl Produktionen;" + zaehleProduktionen(kunde.getId()) + "\n");
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Datenschutz-Auskunft wurde exportiert.\n\n" + file.getAbsolutePath(),
                        "Export abgeschlossen", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Datenschutz-Auskunft-Export", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            logger.logError("Unerwarteter Fehler beim Datenschutz-Auskunft-Export", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lädt die Eigenbetrieb-Stammdaten (KundeID = 1) für das PDF.
     * Nicht fatal bei Fehler – dann bleibt die Map leer.
     */
    private Map<String, String> ladeEigenbetriebDaten() {
        // Any database error leaves the map empty and logs a warning; the PDF is still generated.
        Map<String, String> eigenbetrieb = new HashMap<>();
        try {
            // The customer with ID 1 provides the name and address used as Eigenbetrieb data in
            // the PDF.
            Kunde eigenbetriebKunde = kundeService.findById(1L);
            if (eigenbetriebKunde != null) {
                String name;
                // Organisation name plus suffix, e.g. "Muster" and "GmbH" give "Muster GmbH"; a
                // person gives first name and surname. An empty result becomes "Eigenbetrieb".
                if (eigenbetriebKunde.isIstOrganisation()) {
                    String fn = eigenbetriebKunde.getOrganisationsname();
                    String fz = eigenbetriebKunde.getOrganisationszusatz();
                    name = fn != null ? fn : "";
                    if (fz != null && !fz.trim().isEmpty()) name = (name + " " + fz).trim();
                    if (name.isEmpty()) name = "Eigenbetrieb";
                } else {
                    String v = eigenbetriebKunde.getVorname();
                    String n = eigenbetriebKunde.getName();
                    name = ((v != null ? v : "") + " " + (n != null ? n : "")).trim();
                    if (name.isEmpty()) name = "Eigenbetrieb";
                }
                eigenbetrieb.put("Name",      name);
                eigenbetrieb.put("Strasse",   eigenbetriebKunde.getStrasse() != null ? eigenbetriebKunde.getStrasse() : "");
                eigenbetrieb.put("Hausnummer", eigenbetriebKunde.getStrassennummer() != null ? eigenbetriebKunde.getStrassennummer() : "");
                eigenbetrieb.put("PLZ",       eigenbetriebKunde.getPlz() != null ? eigenbetriebKunde.getPlz() : "");
                eigenbetrieb.put("Ort",       eigenbetriebKunde.getOrt() != null ? eigenbetriebKunde.getOrt() : "");
            }
        } catch (SQLException e) {
            logger.logWarning("Eigenbetrieb-Daten konnten nicht geladen werden: " + e.getMessage());
        }
        return eigenbetrieb;
    }

    /** Hilfsmethode: bereinigt einen Wert für die CSV (Semikolon → Komma, Zeilenumbrüche entfernt). */
    private String esc(String s) {
        // Null becomes empty. "Muster; AG" becomes "Muster, AG", a line break becomes a space and
        // a carriage return is removed.
        if (s == null) return "";
        return s.replace(";", ",").replace("\n", " ").replace("\r", "");
    }
}
