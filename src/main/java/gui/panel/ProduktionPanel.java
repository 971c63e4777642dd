/*
 * Builds the production overview screen: a filter bar, a paged table of Hauptaufträge with
 * production summaries, and a footer with create, deleted-items and back buttons. Search, status
 * filter, year, paging, refresh and every dialog callback all lead into ladeHauptauftraege. That
 * method loads one page on a SwingWorker, discards results from superseded calls through a version
 * counter, and in done() replaces the row list and the renderer caches (bemerkungenMap,
 * hatAuftragBemerkungCache, gesperrtCache) that the Aktionen renderer reads. Opening a row builds
 * a modal dialog of its positions (Subaufträge), with its own model, renderers, delete and restore
 * menu, comment popover and edit dialogs; closing that dialog reloads the overview.
 */
package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.IdFilterUtils;
import core.LizenzManager;
import core.ProductConfigurationManager;

import dto.AuftragDTO;
import dto.ProduktionDTO;

import gui.ClientModalDimmer;
import gui.DesignTokens;
import gui.GuiInitializer;
import gui.MainFrameAdmin;
import gui.UiThemeContext;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.component.StatusBadgeTableValue;
import gui.dialog.AuftragErfassenDialog;
import gui.dialog.GeloeschteProduktionenDialog;
import gui.dialog.ManuelleProduktionDialog;
import gui.dialog.PostenBemerkungenPopover;
import gui.dialog.ProduktionDialog;
import gui.util.ClientButtonActionHelper;
import gui.util.ProduktionDialogLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import model.AuftragStatus;

import repo.HauptauftragRepo;

import service.AuftragService;
import service.HauptauftragService;
import service.KundeService;
import service.ProduktionService;

import util.BasePanel;
import util.CommonUtils;
import util.ErrorHandler;
import util.LogManager;
import util.ProduktionExportHelper;
import util.SvgLoader;
import util.UIUtils;

/**
 * Listens for global data refresh events only while attached to a displayed component tree,
 * because addNotify registers the panel with DataRefreshManager and removeNotify removes it again.
 */
public class ProduktionPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
    /**
     * Shared singleton logger used by the panel, its anonymous renderers and the load worker.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Light grey used for the filter bar and both footer panels; the panel itself uses
     * Config.getAppContentBgColor() as its background.
     */
    private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240);

    /**
     * Tooltip of the lock button created in both Aktionen renderers, the one in the overview and
     * the one in the positions dialog.
     */
    private static final String TOOLTIP_SPERREN =
        "Abgeschlossene Produktion";

    // Tabellen-Spaltenbreiten und Dimensionen
    /** Mockup-Mindestbreite Spalte "Status" in der Übersicht (ohne Datumspalte). */
    private static final int UEBERSICHT_STATUS_SPALTE_STANDARD_BREITE = 140;
    /** View-Index der Spalte "Produktionsdatum" (zwischen Auftragsdatum und Kunde). */
    private static final int UEBERSICHT_VIEW_INDEX_PRODUKTIONSDATUM = 3;

    // Subauftrag-Dialog Tabellenspalten Index (synchron zum Dialog-Tabellenmodell)
    // Spalten: "Posten Nr.", "Status", "Datum", "Rohstoff", "Filtration", "Filtration", "..."
    private static final int SUBAUF_DIALOG_COL_ID = 0;
    /**
     * Column indexes of the seven-column positions model built in zeigeSubauftraegeDialog, where
     * index 6 is the actions column. The constant names differ from the header texts: COL_ART
     * holds Rohstoff, COL_HALTBARKEIT holds the Verarbeitung value and COL_VERARBEITUNG holds the
     * Filtration value, in the order in which the rows are filled.
     */
    private static final int SUBAUF_DIALOG_COL_STATUS = 1;
    private static final int SUBAUF_DIALOG_COL_DATUM = 2;
    private static final int SUBAUF_DIALOG_COL_ART = 3;
    private static final int SUBAUF_DIALOG_COL_HALTBARKEIT = 4;
    private static final int SUBAUF_DIALOG_COL_VERARBEITUNG = 5;
    
    /** Standard-Viewport-Größe wenn Viewport-Größe ungültig ist. */
    private static final Dimension DEFAULT_VIEWPORT_SIZE = new Dimension(800, 600);

    /** Zeilen pro Seite in der Produktionsübersicht (Hauptaufträge mit Produktionsdaten). */
    private static final int UEBERSICHT_SEITEN_GROESSE = 100;

    /**
     * Overview table. It has a TableRowSorter, so every view row index must go through
     * convertRowIndexToModel before modell is read.
     */
    private JTable tabelle;
    /** Spalte „Produktionsdatum“ für Ein-/Ausblenden per Toggle. */
    private TableColumn uebersichtProduktionsdatumSpalte;
    /**
     * Read-only backing model with ten columns in the order of the Object[] rows built in
     * ladeHauptauftraege. Column 0 holds the Hauptauftrag ID as an Integer, and every row lookup
     * in this class reads it from there.
     */
    private DefaultTableModel modell;
    /**
     * Search text. It is trimmed and read on the EDT at the start of each load, never from the
     * worker thread.
     */
    private JTextField suchFeld;
    /**
     * Multi-select status filter. Its selection is stored as one config string under
     * produktion.status.filter and is passed unchanged to the page query.
     */
    private CheckBoxMultiSelectCombo filterDropdown;
    /**
     * Year filter. Before the first load it holds only the persisted value; each successful load
     * rebuilds its items from the years reported by the service.
     */
    private JComboBox<String> jahrDropdown;
    /**
     * Page buttons are visible only when there is more than one page, and each is disabled at its
     * end of the range; see aktualisiereUebersichtSeitenNavigation.
     */
    private JButton btnSeiteZurueck;
    private JButton btnSeiteWeiter;
    /**
     * Shows the page position and total text produced by UIUtils.formatTablePageCountLabel after
     * each load.
     */
    private JLabel eintragCountLabel;
    /** Alle geladenen Übersichtszeilen (aktuelle Seite). */
    private final List<Object[]> alleUebersichtZeilen = new ArrayList<>();
    /** Gesamtanzahl der passenden Hauptaufträge (ohne LIMIT). */
    private int uebersichtGesamtAnzahl = 0;
    /** Zero-basierte Seite in der Übersicht. */
    private int aktuelleUebersichtSeite = 0;
    /**
     * License handle passed on to ManuelleProduktionDialog and ProduktionDialog; the panel does
     * not read it itself.
     */
    private final LizenzManager lizenz;

    // Initialisierungs-Flag: verhindert, dass waehrend der Erstinitialisierung
    // Filter-/Aktions-Listener bereits vor Panel-Layout feuern.
    private boolean initPhase = true;

    /** Für programmatische Navigation per Back-Button. Wenn nicht gesetzt, wird kein Back-Button angezeigt. */
    private final MainFrameAdmin mainFrame;

    /**
     * One-shot debounce timer for the search field, restarted on every key release.
     */
    private Timer searchTimer;
    /**
     * Scroll pane around tabelle. It is one card of uebersichtCardHost, and showTable checks its
     * viewport size.
     */
    private JScrollPane scrollPane;
    /**
     * Placeholder label, the second card of uebersichtCardHost. Its text, icon and font are
     * changed for the "no entries", "load error" and "database unavailable" states.
     */
    private JLabel emptyMessageLabel;
    /** Tabelle vs. Leerzustand in einer Fläche — kein verdecktes JScrollPane unter dem Placeholder. */
    private JPanel uebersichtCardHost;

    /**
     * CardLayout keys used by showUebersichtCard; they must match the names given when the two
     * cards are added in the constructor.
     */
    private static final String UEBERSICHT_CARD_TABLE = "table";
    private static final String UEBERSICHT_CARD_EMPTY = "empty";
    /**
     * Set to true in done() when the worker finds no database connection, and back to false after
     * a successful connection check.
     */
    private boolean dbUnavailable = false;
    /**
     * Maps each Hauptauftrag ID on the current page to its own Bemerkung text, stored as an empty
     * string when there is none. done() replaces its content and the Aktionen renderer reads it.
     */
    private Map<Integer, String> bemerkungenMap = new HashMap<>();
    /**
     * Per-Hauptauftrag flag saying whether any of its Aufträge has a comment. It is filled from
     * the bulk query in the worker and used when the Hauptauftrag's own Bemerkung is blank.
     */
    private Map<Integer, Boolean> hatAuftragBemerkungCache = new HashMap<>(); // Cache für Produktionsbemerkungen
    /**
     * Per-Hauptauftrag lock flag from the bulk lock query. It decides whether Löschen is enabled
     * in the overview's action menu and drives the lock button state in the renderer.
     */
    private Map<Integer, Boolean> gesperrtCache = new HashMap<>(); // Cache für Freigabe-Status
    // Versions-Token fuer asynchrones Laden: erhoeht bei jedem neuen Aufruf, alte Worker verwerfen stale Ergebnisse.
    private volatile int loadVersion = 0;
    /**
     * The most recently started load worker. A new load calls cancel(false) on it while it is
     * still running, so that its done() returns early.
     */
    private SwingWorker<Void, Void> currentLoadWorker;
    /**
     * Text handed to ClientButtonActionHelper for the delayed loading indicator bound to each
     * worker.
     */
    private static final String LOAD_DIALOG_TEXT = "Aufträge werden geladen…";
    /**
     * Each panel creates its own service instances; the overview load, the positions dialog and
     * the delete flows all go through these four.
     */
    private final HauptauftragService hauptauftragService;
    private final AuftragService auftragService;
    private final ProduktionService produktionService;
    private final KundeService kundeService;
    /**
     * Export and delivery-note printing are delegated to this helper, which receives the panel and
     * the same service instances.
     */
    private ProduktionExportHelper exportHelper;

    /**
     * Convenience constructor with no MainFrameAdmin, so the footer gets no Zurück button.
     */
    public ProduktionPanel(LizenzManager lizenz) {
        this(lizenz, null);
    }
    
    /**
     * Builds the filter bar, the table, the card host and the footer, wires all listeners, and
     * then starts the first asynchronous load. initPhase is cleared only after that load has been
     * started, so the listeners added here do nothing while the controls are being set up.
     */
    public ProduktionPanel(LizenzManager lizenz, MainFrameAdmin mainFrame) {
        this.lizenz = lizenz;
        this.mainFrame = mainFrame;

        // The export helper below receives these service objects, so it has to be created after
        // they are assigned.
        this.hauptauftragService = new HauptauftragService();
        this.auftragService = new AuftragService();
        this.produktionService = new ProduktionService();
        this.kundeService = new KundeService();

        // ProduktionExportHelper wird nach der Initialisierung der Services erstellt
        this.exportHelper = new ProduktionExportHelper(this, hauptauftragService, auftragService, 
                                                       produktionService, kundeService);

        // Layout regions used below: NORTH holds the filter bar, CENTER the table/placeholder card
        // host, SOUTH the footer.
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());

        // Suchfeld und Filter in einem Panel
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(COLOR_BACKGROUND_LIGHT);
        // The left side holds search, filters and paging; the right side holds the icon buttons
        // for print, export, date column and refresh.
        JPanel filterLeftPanel = new JPanel(UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT));
        filterLeftPanel.setBackground(COLOR_BACKGROUND_LIGHT);
        JPanel filterRightPanel = new JPanel(UIUtils.createFilterBarFlowLayout(FlowLayout.RIGHT));
        filterRightPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // Twenty columns gives the field its preferred width; applyFilterBarControlHeights later
        // sets the heights of all three filter controls.
        suchFeld = new JTextField(20);
        // Separater Debouncing-Timer fuer Such-Feld (1.5 s nach letzter Eingabe)
        searchTimer = new Timer(1500, e -> {
            // Ignored during initPhase. A new search always returns to page 0, because the old
            // page index may be beyond the page count of the new result.
            if (!initPhase) {
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });
        // Without setRepeats(false) the timer would keep firing, and reloading, every 1.5 seconds
        // after the first key press.
        searchTimer.setRepeats(false);
        // Every key release restarts the countdown, so typing three characters quickly produces
        // one load 1.5 seconds after the last key instead of three loads.
        suchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                searchTimer.restart();
            }
        });
        // Kombi-Dropdown statt JList: waehlt sich wie normales Dropdown auf, kein Scrollbereich darin.
        // Multi-Auswahl per Checkbox; "Alle" ist Default wenn nichts persistiert ist.
        String[] statusOptions = new String[AuftragStatus.filterLabels().length + 1];
        // Index 0 is the "Alle" option and the status labels start at index 1; with four filter
        // labels, for example, the array has five entries.
        statusOptions[0] = "Alle";
        System.arraycopy(AuftragStatus.filterLabels(), 0, statusOptions, 1, AuftragStatus.filterLabels().length);
        filterDropdown = new CheckBoxMultiSelectCombo(statusOptions);

        // Filter-Auswahl aus GUI-Config laden (persistiert zwischen Sessions).
        String savedStatus = Config.getValue("produktion.status.filter", "Alle");
        // The saved selection is restored before the change listener is attached, so restoring it
        // neither writes the config nor starts a load.
        filterDropdown.setSelectionFromConfigValue(savedStatus);

        // Listener: bei jeder Aenderung neuladen und Auswahl in Config speichern.
        filterDropdown.addSelectionChangeListener(() -> {
            // The selection is written to the config before the reload, so the choice is kept even
            // when the load fails.
            if (!initPhase) {
                Config.setValue("produktion.status.filter", filterDropdown.getSelectionAsConfigValue());
                Config.saveProperties();
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });

        // Jahr-Dropdown erstellen
        jahrDropdown = new JComboBox<>();

        // Jahr-Auswahl aus Config laden oder auf "Alle" setzen
        String savedJahr = Config.getValue("produktion.jahr.filter", "Alle");
        // Only the persisted year is added here. done() rebuilds the full list and selects the
        // year that was chosen when the load started.
        jahrDropdown.addItem(savedJahr);
        jahrDropdown.setSelectedItem(savedJahr);
        
        jahrDropdown.addActionListener(e -> {
            // done() also fires this listener when it rebuilds the items; it sets initPhase around
            // that rebuild, so the rebuild neither saves a year nor starts another load.
            if (!initPhase) {
                String selectedJahr = (String) jahrDropdown.getSelectedItem();
                if (selectedJahr != null) {
                    Config.setValue("produktion.jahr.filter", selectedJahr);
                    Config.saveProperties();
                }
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });

        // Heights and rounded styling are applied to the three filter controls together so they
        // line up; the shared text font follows.
        ProduktionDialogLayout.applyFilterBarControlHeights(suchFeld, filterDropdown, jahrDropdown);
        UIUtils.applyRoundedFilterFieldStyle(suchFeld, filterDropdown, jahrDropdown);
        Font filterFont = Config.getAppTextFont();
        suchFeld.setFont(filterFont);
        filterDropdown.setFont(filterFont);
        jahrDropdown.setFont(filterFont);

        // Suche mit Label
        JLabel sucheLabel = UIUtils.createFilterBarLabel("Suche:");
        JLabel statusLabel = UIUtils.createFilterBarLabel("Status:");
        JLabel jahrLabel = UIUtils.createFilterBarLabel("Jahr:");
        
        filterLeftPanel.add(sucheLabel);
        filterLeftPanel.add(suchFeld);
        filterLeftPanel.add(statusLabel);
        filterLeftPanel.add(filterDropdown);
        filterLeftPanel.add(jahrLabel);
        filterLeftPanel.add(jahrDropdown);
        
        // Refresh-Button mit SVG-Icons fuer Normal-, Erfolgs- und Fehlerzustand
        ImageIcon uebersichtRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 20, 20);
        ImageIcon uebersichtPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 20, 20);
        ImageIcon uebersichtKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 20, 20);

        // All icons may be null when an SVG fails to load, so every setIcon call on this button is
        // guarded.
        JButton uebersichtRefreshBtn = new JButton();
        uebersichtRefreshBtn.setToolTipText("Aktualisieren");
        if (uebersichtRefreshIcon != null) {
            uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
        }
        uebersichtRefreshBtn.setText("");
        UIUtils.applyFilterBarIconButtonStyle(uebersichtRefreshBtn);
        // Refresh runs the status correction synchronously on the EDT first and then starts an
        // asynchronous reload.
        uebersichtRefreshBtn.addActionListener(e -> {
            // Erst Status korrigieren, dann Tabelle neu laden — damit die Tabelle direkt den frischen Status-Wert anzeigt.
            try {
                // When the correction throws SQLException, the reload is skipped entirely: the
                // button briefly gets the cross icon, an error dialog is shown, and the normal
                // icon is restored once the dialog is closed.
                hauptauftragService.korrigiereAlleStatus();
            } catch (SQLException ex) {
                logger.logError("Fehler bei Status-Aktualisierung", ex);
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon);
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this), "Nicht erfolgreich.", "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
                return;
            }
            // ladeHauptauftraege returns after starting the worker, so the check mark means a
            // reload was started. Load errors show up later in done() through the empty-state
            // message.
            boolean ok = ladeHauptauftraege();
            if (ok) {
                if (uebersichtPrufenIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtPrufenIcon); // Grünes Häkchen für 3 Sekunden (Erfolgsvisuell)
                }
                // A one-shot timer puts the normal refresh icon back 3000 ms after the check mark
                // is set.
                javax.swing.Timer restoreTimer = new javax.swing.Timer(3000, ev -> {
                    if (uebersichtRefreshIcon != null) {
                        uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                    }
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon); // Rotes Kreuz (Fehler)
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this), "Fehler beim Laden der Aufträge.", "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
            }
        });

        // Export-Button
        ImageIcon uebersichtExportIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 20, 20);
        JButton btnExportieren = new JButton();
        btnExportieren.setToolTipText("Export: Produktionsübersicht");
        if (uebersichtExportIcon != null) {
            btnExportieren.setIcon(uebersichtExportIcon);
        }
        btnExportieren.setText("");
        UIUtils.applyFilterBarIconButtonStyle(btnExportieren);
        // The popup menu is built anew on each click and shown directly below the button.
        btnExportieren.addActionListener(e -> {
            JPopupMenu exportMenu = new JPopupMenu();
            JMenuItem miProduktionsuebersicht = new JMenuItem("Produktionsübersicht");
            // Opens the helper's dialog for choosing an export period; the export itself runs in
            // ProduktionExportHelper.
            miProduktionsuebersicht.addActionListener(ev -> exportHelper.zeigeExportZeitraumDialog());
            exportMenu.add(miProduktionsuebersicht);
            exportMenu.show(btnExportieren, 0, btnExportieren.getHeight());
        });

        JButton btnDrucken = new JButton();
        btnDrucken.setToolTipText(UIUtils.formatAdminIconButtonTooltip(
            "Drucken\nLieferschein drucken (Druckdialog, ohne PDF-Viewer) oder als PDF speichern."));
        ImageIcon printIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/print.svg", 20, 20);
        if (printIcon != null) {
            btnDrucken.setIcon(printIcon);
        }
        btnDrucken.setText("");
        UIUtils.applyFilterBarIconButtonStyle(btnDrucken);
        btnDrucken.addActionListener(e -> {
            JPopupMenu druckMenu = new JPopupMenu();
            JMenuItem miLieferschein = new JMenuItem("Lieferschein");
            // Reads the selected overview row. A null result means the user has already been
            // warned, so nothing else happens.
            miLieferschein.addActionListener(ev -> {
                Integer hauptauftragId = leseSelektierteHauptauftragIdFuerLieferschein();
                if (hauptauftragId == null) {
                    return;
                }
                // The overview reload is passed as a callback, so the helper can refresh the table
                // after printing or saving.
                exportHelper.oeffneLieferscheinDruckDialog(hauptauftragId, this::ladeHauptauftraege);
            });
            druckMenu.add(miLieferschein);
            druckMenu.show(btnDrucken, 0, btnDrucken.getHeight());
        });

        JButton btnProduktionsdatum = UIUtils.createAdminIconButton(
            "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein oder aus.",
            "/rsc/Icon/svg/calendar.svg", 20);
        // Does nothing when the constructor found no Produktionsdatum column to keep.
        btnProduktionsdatum.addActionListener(e -> {
            if (uebersichtProduktionsdatumSpalte == null) {
                return;
            }
            // Visibility is read from the live column model instead of a stored flag, so it always
            // matches what the table shows.
            final boolean sichtbar = istUebersichtProduktionsdatumSpalteSichtbar();
            final boolean neuSichtbar = !sichtbar;
            // Inserts or removes the column, adjusts the Status width, and spreads the columns
            // over the viewport again.
            applyProduktionsdatumUndStatusSpaltenBreiten(neuSichtbar);
            final int iconPx = 20;
            // The icon shows the action available next: calendar-minus while the column is visible
            // (click hides it), and the plain calendar while it is hidden.
            ImageIcon icon = SvgLoader.loadSvgIcon(
                neuSichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                iconPx,
                iconPx
            );
            if (icon != null) {
                btnProduktionsdatum.setIcon(icon);
            }
            btnProduktionsdatum.setToolTipText(UIUtils.formatAdminIconButtonTooltip(neuSichtbar
                ? "Produktionsdatum ausblenden\nBlendet die Spalte Produktionsdatum in der Übersicht aus."
                : "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein."));
        });

        // "‹" steps back one page and reloads; the current search and filters stay as they are.
        btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteZurueck);
        btnSeiteZurueck.addActionListener(e -> {
            // Keeps the index at 0 or above; ladeHauptauftraege also clamps it with Math.max
            // before computing the offset.
            if (aktuelleUebersichtSeite > 0) {
                aktuelleUebersichtSeite--;
                ladeHauptauftraege();
            }
        });

        eintragCountLabel = new JLabel(" ");
        eintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        eintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);

        btnSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteWeiter);
        btnSeiteWeiter.addActionListener(e -> {
            // The page count comes from the total reported by the last completed load, so the
            // button cannot step past the last page known at that time.
            int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE);
            if (aktuelleUebersichtSeite < seitenAnzahl - 1) {
                aktuelleUebersichtSeite++;
                ladeHauptauftraege();
            }
        });

        // An 8 px gap separates the filter controls from the paging controls.
        filterLeftPanel.add(Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnSeiteZurueck);
        filterLeftPanel.add(eintragCountLabel);
        filterLeftPanel.add(btnSeiteWeiter);

        // Order on the right side: print, export, date-column toggle, then refresh.
        filterRightPanel.add(btnDrucken);
        filterRightPanel.add(btnExportieren);
        filterRightPanel.add(btnProduktionsdatum);
        filterRightPanel.add(uebersichtRefreshBtn);
        
        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        filterPanel.add(filterRightPanel, BorderLayout.EAST);
        // Fixes the filter bar height so changing controls cannot make the bar taller or shorter.
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        add(filterPanel, BorderLayout.NORTH);

        // Spaltenbezeichnungen neu strukturiert
        modell = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // These ten identifiers must stay in the same order as the Object[] built per row in
        // ladeHauptauftraege. Column 0 (Auftrag Nr.) carries the Hauptauftrag ID, and column 4
        // carries the KundeZweiZeilenCellValue that handleProduktionLoeschen reads.
        modell.setColumnIdentifiers(new String[]{
                "Auftrag Nr.", "Status", "Auftragsdatum", "Produktionsdatum", "Kunde", "Anzahl Posten", "Rohstoff", "Filtration", "Filtration", "Aktionen"
        });

        tabelle = new JTable(modell);
        // Sicherstellen, dass das Model korrekt gesetzt ist
        tabelle.setModel(modell);
        // Header-click sorting works only within the current page, because the model holds only
        // the rows of one page.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(modell);
        tabelle.setRowSorter(sorter);

        // Single selection, because every action works on exactly one Hauptauftrag.
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.setRowSelectionAllowed(true);
        tabelle.setColumnSelectionAllowed(false);
        tabelle.setFocusable(true);
        tabelle.setRequestFocusEnabled(true);
        tabelle.setDragEnabled(false);
        // Spaltenbreiten
        int[] spaltenBreiten = {110, 140, 130, 140, 170, 70, 140, 130, 150, 80};
        // The widths are set while all ten columns are still in the view, so view index equals
        // model index here. The Produktionsdatum column keeps its 140 px minimum on its
        // TableColumn object for when it is shown again.
        for (int i = 0; i < spaltenBreiten.length && i < tabelle.getColumnModel().getColumnCount(); i++) {
            tabelle.getColumnModel().getColumn(i).setMinWidth(spaltenBreiten[i]);
            tabelle.getColumnModel().getColumn(i).setPreferredWidth(spaltenBreiten[i]);
        }
        // Automatic resizing is off; the column widths are spread over the viewport by the weights
        // bound further down.
        tabelle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Ausblenden-Toggle: Spalte merken und initial entfernen.
        int produktionsdatumSpalte = findColumnIndex("Produktionsdatum");
        // The TableColumn object is kept in a field. removeColumn only detaches it from the view:
        // model column 3 stays and is still filled for every row.
        if (produktionsdatumSpalte >= 0) {
            uebersichtProduktionsdatumSpalte = tabelle.getColumnModel().getColumn(produktionsdatumSpalte);
            tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
        }
        
        // Status-Spalte: Farbige Darstellung
        int statusSpalte = findColumnIndex("Status");
        // Status cells receive the StatusBadgeTableValue built in the worker, and this renderer
        // draws them as badges.
        if (statusSpalte >= 0) {
            tabelle.getColumnModel().getColumn(statusSpalte).setCellRenderer(new ProduktionStatusBadgeCellRenderer());
        }
        // Runs after the date column has been removed, so findColumnIndex searches only the
        // columns that are in the view.
        applyUebersichtMockupColumnRenderers(tabelle);
        
        // Spalte Aktionen: Breite und Renderer setzen
        int aktionenSpalte = tabelle.getColumnCount() - 1;
        // The last view column is Aktionen in every arrangement this class builds, because the
        // date toggle inserts its column at view index 3.
        tabelle.getColumnModel().getColumn(aktionenSpalte).setMinWidth(70);
        tabelle.getColumnModel().getColumn(aktionenSpalte).setPreferredWidth(80);
        tabelle.getColumnModel().getColumn(aktionenSpalte).setMaxWidth(100);
        // One renderer instance reuses a single panel for every cell. All per-row state is set
        // again on each call from the caches, keyed by the ID in model column 0.
        tabelle.getColumnModel().getColumn(aktionenSpalte).setCellRenderer(new DefaultTableCellRenderer() {
            private JPanel panel;
            private JButton sperrenButton;
            private JButton bemerkungButton;
            private JButton menuDotsButton;
            private ImageIcon sperrenIcon;
            private ImageIcon bemerkungIcon;
            private ImageIcon bemerkungAktivIcon;
            
            {
                sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
                bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);
                // Added in this order to a right-aligned row, the menu dots sit at the right edge
                // and the comment button to their left; the click handler maps its icon slots to
                // that order.
                JPanel iconsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                sperrenButton.setToolTipText(TOOLTIP_SPERREN);
                sperrenButton.setVisible(false); // Standard: ausgeblendet, wird in getTableCellRendererComponent gesetzt
                bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);
                iconsRow.add(bemerkungButton);
                iconsRow.add(menuDotsButton);
                panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // Defaults apply when the row cannot be read: no lock and an inactive comment
                // icon.
                try {
                    // Prüfe ob Produktion gesperrt ist (Freigabe-Status)
                    boolean istGesperrt = false;
                    boolean hatBemerkung = false;

                    // Row indexes outside the current row count are skipped, and the defaults are
                    // used for them.
                    if (table != null && table.getModel() != null && row >= 0 && row < table.getRowCount()) {
                        try {
                            int modelRow = table.convertRowIndexToModel(row);
                            Object hauptauftragIdObj = table.getModel().getValueAt(modelRow, 0);
                            if (hauptauftragIdObj != null) {
                                int hauptauftragId;
                                // Rows built by the worker store an Integer; the String parse
                                // covers any other stored type.
                                if (hauptauftragIdObj instanceof Number) {
                                    hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                                } else {
                                    hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
                                }

                                // Prüfe Bemerkung (Hauptauftrag-Bemerkung ODER Auftrag-Bemerkungen)
                                String bemerkung = bemerkungenMap.get(hauptauftragId);
                                // A blank Hauptauftrag Bemerkung such as "  " counts as none, and
                                // the cached per-Auftrag flag decides instead.
                                if (bemerkung != null && !bemerkung.trim().isEmpty()) {
                                    hatBemerkung = true;
                                } else {
                                    // Prüfe auch, ob Auftrag-Bemerkungen vorhanden sind
                                    hatBemerkung = Boolean.TRUE.equals(hatAuftragBemerkungCache.get(hauptauftragId));
                                }

                                // Gesperrt = mindestens eine Subauftrag-Produktion ist freigegeben (mindestens 1 Freigabe)
                                istGesperrt = Boolean.TRUE.equals(gesperrtCache.get(hauptauftragId));
                            }
                        } catch (Exception e) {
                            hatBemerkung = false;
                        }
                    }

                    // 🔒 für gesperrte Produktion anzeigen (mind. 1 Freigabe = nicht mehr bearbeitbar)
                    sperrenButton.setVisible(istGesperrt);
                    // 💬-Icon: aktives Icon wenn Bemerkung vorhanden, sonst inactive
                    bemerkungButton.setIcon((hatBemerkung && bemerkungAktivIcon != null) ? bemerkungAktivIcon : bemerkungIcon);
                    // Hintergrundfarbe setzen (wichtig für Selektion)
                    Color bg = isSelected ? table.getSelectionBackground() : table.getBackground();
                    // The panel and every button get the same background, so the cell looks
                    // uniform both when selected and when not.
                    panel.setBackground(bg);
                    sperrenButton.setBackground(bg);
                    bemerkungButton.setBackground(bg);
                    menuDotsButton.setBackground(bg);
                } catch (Exception e) {
                    try {
                        panel.setBackground(table != null && table.getBackground() != null ? table.getBackground() : Color.WHITE);
                        bemerkungButton.setBackground(panel.getBackground());
                        menuDotsButton.setBackground(panel.getBackground());
                    } catch (Exception ex) {
                        panel.setBackground(Color.WHITE);
                    }
                    // IndexOutOfBounds and NullPointer exceptions only reset the background and
                    // are not logged; any other exception is logged on each paint in which it
                    // happens.
                    if (!(e instanceof IndexOutOfBoundsException) && !(e instanceof NullPointerException)) {
                        logger.logError("Fehler im CellRenderer für Aktionen-Spalte", e);
                    }
                }
                return panel;
            }
        });

        // Order matters: the generic chrome first, then the row height and grid, then the header
        // labels, and only then the width pass, because ensureUebersichtColumnWidthsForHeaders
        // measures the header values and the font set by applyUebersichtMockupHeader.
        UIUtils.applyCatalogTableChrome(tabelle);
        applyUebersichtStatusRelativeChrome(tabelle);
        applyUebersichtMockupHeader(tabelle);
        ensureUebersichtColumnWidthsForHeaders(tabelle);

        // Scroll bars appear only when the columns or rows exceed the viewport.
        scrollPane = new JScrollPane(tabelle);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Blit scrolling copies the pixels already painted instead of repainting the whole
        // viewport on each scroll step.
        scrollPane.getViewport().setScrollMode(javax.swing.JViewport.BLIT_SCROLL_MODE);
        // Binds the per-column weights to the viewport, so the columns get their share of its
        // width.
        UIUtils.bindTableColumnWeightsToViewport(tabelle, scrollPane, UIUtils.produktionUebersichtColumnWeights());

        emptyMessageLabel = UIUtils.createTableEmptyPlaceholder("");
        // The CardLayout shows exactly one child at a time: either the table or the placeholder.
        uebersichtCardHost = new JPanel(new CardLayout());
        uebersichtCardHost.setOpaque(false);
        uebersichtCardHost.add(scrollPane, UEBERSICHT_CARD_TABLE);
        uebersichtCardHost.add(emptyMessageLabel, UEBERSICHT_CARD_EMPTY);
        add(uebersichtCardHost, BorderLayout.CENTER);

        // Sicherstellen, dass die Tabelle Fokus bekommen kann
        tabelle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Wenn keine Zeile selektiert ist und Zeilen vorhanden sind, erste Zeile auswählen
                if (tabelle.getSelectedRow() == -1 && tabelle.getRowCount() > 0) {
                    // A user who tabs into the table gets row 0 selected, so Enter and Space have
                    // a target right away.
                    tabelle.setRowSelectionInterval(0, 0);
                }
            }
        });
        
        // Enter- und Leertaste öffnen die Produktionspositionen der selektierten Zeile
        tabelle.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
        // Enter and Space share the action name "selectRow", and
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT also triggers it while a child of the table has
        // focus.
        tabelle.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "selectRow");
        tabelle.getActionMap().put("selectRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Opens the positions dialog of the selected row, or warns when no row is
                // selected.
                handleRowSelection();
            }
        });
        
        // Mausklick zum Selektieren von Zeilen
        tabelle.addMouseListener(new MouseAdapter() {
            // Flag um Doppelklick nach Bemerkung-Popup zu verhindern
            private boolean bemerkungPopupGeoeffnet = false;
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // Ignoriere Maus-Events unmittelbar nach Bemerkung-Popup-Öffnung
                if (bemerkungPopupGeoeffnet) {
                    // The flag is reset here, so only the one click right after the popup is
                    // swallowed.
                    bemerkungPopupGeoeffnet = false;
                    return;
                }
                
                // rowAtPoint returns -1 below the last row and columnAtPoint returns -1 right of
                // the last column, so clicks on empty viewport space do nothing.
                int row = tabelle.rowAtPoint(e.getPoint());
                int col = tabelle.columnAtPoint(e.getPoint());
                if (row != -1 && col != -1) {
                    // Prüfe ob auf die Aktionen-Icons geklickt wurde (letzte Spalte)
                    if (col == tabelle.getColumnCount() - 1) {
                        // The click position is made relative to the cell, so the icon slot
                        // depends only on where the click lands inside the Aktionen cell.
                        Rectangle cellRect = tabelle.getCellRect(row, col, true);
                        Point clickPoint = e.getPoint();
                        int clickX = clickPoint.x - cellRect.x;
                        int cellWidth = cellRect.width;
                        // Two icon slots counted from the right edge: the branches treat slot 0 as
                        // the menu dots and slot 1 as the comment button. Clicks anywhere else in
                        // the cell are consumed without an action.
                        int iconIndex = UIUtils.tableActionIconIndexFromRight(clickX, cellWidth, 2);
                        if (iconIndex == 0) {
                            e.consume(); // Event konsumieren, damit es nicht zu doppelten Popups kommt
                            showUebersichtAktionenMenu(row, e);
                            return;
                        }
                        if (iconIndex == 1) {
                            e.consume(); // Event konsumieren, damit es nicht zu interferierenden Popups kommt
                            showBemerkungPopup(row);
                            return; // Popup wird IMMER angezeigt, unabhängig von der Bemerkung
                        }
                        e.consume();
                        return; // Single Click auf restliche Spalte in Aktionen-Spalte ignorieren
                    }
                    // Zeile selektieren bei Single-Click auf andere Spalten
                    tabelle.setRowSelectionInterval(row, row);
                    
                    // Prüfe ob es ein Doppelklick ist
                    if (e.getClickCount() == 2) {
                        // A double click opens the positions dialog of the row that the first
                        // click of the pair selected.
                        handleRowSelection();
                    }
                }
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Selektion sicherstellen bei Mouse-Press
                int row = tabelle.rowAtPoint(e.getPoint());
                if (row != -1) {
                    // The row is selected as soon as the button is pressed, before mouseClicked
                    // runs.
                    tabelle.setRowSelectionInterval(row, row);
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Reset Flag nach kurzer Verzögerung, damit Doppelklick-Detection normale Klicks ignorieren kann
                if (bemerkungPopupGeoeffnet) {
                    // invokeLater defers the reset until the events already queued have been
                    // handled.
                    SwingUtilities.invokeLater(() -> bemerkungPopupGeoeffnet = false);
                }
            }
        });
        
        // Footer with a 1 px top border: create buttons on the left, deleted items and back on the
        // right.
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(COLOR_BACKGROUND_LIGHT);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));

        // Linker Bereich: Buttons "Produktion erfassen" und "Auftrag erfassen" mit Icon
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        // Buttons get 20 px horizontal and 10 px vertical gaps.
        leftPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // SVG-Icon für "Produktion erfassen" laden
        ImageIcon produktionErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/box-add.svg", 16);
        JButton btnManuelleProduktion = new JButton("Produktion erfassen");
        if (produktionErfassenIcon != null) {
            btnManuelleProduktion.setIcon(produktionErfassenIcon);
            btnManuelleProduktion.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnManuelleProduktion, 240);
        // A new dialog is created on each click; the license is passed on, and the dialog is sized
        // and centered relative to this panel.
        btnManuelleProduktion.addActionListener(e -> {
            ManuelleProduktionDialog dialog = new ManuelleProduktionDialog(lizenz);
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            
            // Callback setzen, um Tabelle zu aktualisieren nach Speichern
            dialog.setOnSpeichernCallback(() -> {
                // The reload is queued with invokeLater, so it runs after the dialog's own save
                // handling has returned.
                SwingUtilities.invokeLater(() -> {
                    ladeHauptauftraege();
                });
            });
            
            dialog.setVisible(true);
        });
        leftPanel.add(btnManuelleProduktion);

        // SVG-Icon für "Auftrag erfassen" laden
        ImageIcon auftragErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/add-document.svg", 16);
        JButton btnAuftragErfassen = new JButton("Auftrag erfassen");
        if (auftragErfassenIcon != null) {
            btnAuftragErfassen.setIcon(auftragErfassenIcon);
            btnAuftragErfassen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnAuftragErfassen, 220);
        // Same pattern as above: a new dialog for each click, with a reload queued after a save.
        btnAuftragErfassen.addActionListener(e -> {
            AuftragErfassenDialog dialog = new AuftragErfassenDialog();
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            
            // Callback setzen, um Tabelle zu aktualisieren nach Speichern
            dialog.setOnSpeichernCallback(() -> {
                SwingUtilities.invokeLater(() -> {
                    ladeHauptauftraege();
                });
            });
            
            dialog.setVisible(true);
        });
        leftPanel.add(btnAuftragErfassen);
        
        // Rechter Bereich: Button "Gelöschte Produktionen" + "Zurück"
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        rightPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // SVG-Icon für "Gelöschte Produktionen" laden
        ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16);
        JButton btnGeloeschteProduktionen = new JButton("Gelöschte Produktionen");
        if (mullIcon != null) {
            btnGeloeschteProduktionen.setIcon(mullIcon);
            btnGeloeschteProduktionen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnGeloeschteProduktionen, 280);
        btnGeloeschteProduktionen.addActionListener(e -> {
            // After a restore, the callback reloads the overview directly on the calling thread.
            GeloeschteProduktionenDialog dialog = new GeloeschteProduktionenDialog();
            dialog.setLocationRelativeTo(this);
            
            // Callback setzen, um Tabelle zu aktualisieren nach Wiederherstellen
            dialog.setOnWiederherstellenCallback(() -> {
                ladeHauptauftraege();
            });
            
            dialog.setVisible(true);
        });
        rightPanel.add(btnGeloeschteProduktionen);

        // The back button exists only when a MainFrameAdmin was given; it switches the main frame
        // back to the admin panel.
        if (mainFrame != null) {
            JButton btnZurueck = new JButton("Zurück");
            UIUtils.applyStandardAdminButtonStyle(btnZurueck, 120);
            UIUtils.applyBackIcon(btnZurueck);
            btnZurueck.addActionListener(e -> mainFrame.zeigeAdminPanel());
            rightPanel.add(btnZurueck);
        }

        footer.add(leftPanel, BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);

        add(footer, BorderLayout.SOUTH);
        // Erstes Laden; Filter-Listener erst danach freischalten
        ladeHauptauftraege();
        // The first load runs asynchronously, so initPhase is cleared here before that worker's
        // done() runs; done() then sets initPhase again around its rebuild of the year list.
        initPhase = false;

        // Sicherstellen, dass die Tabelle nach dem Laden korrekt angezeigt wird
        SwingUtilities.invokeLater(() -> {
            // Runs on the next EDT cycle, possibly before the first load has finished, so the
            // logged row count can be 0; zeigeUebersichtSeite selects row 0 again once the data
            // arrives.
            tabelle.revalidate();
            tabelle.repaint();
            if (tabelle.getRowCount() > 0) {
                tabelle.setRowSelectionInterval(0, 0);
                tabelle.requestFocusInWindow();
            }
            // Sicherstellen, dass die Tabelle aktiviert ist
            tabelle.setEnabled(true);
            tabelle.setVisible(true);
            scrollPane.setEnabled(true);
            scrollPane.setVisible(true);
            
            logger.logDebug("Table initialized with " + tabelle.getRowCount() + " rows");
            logger.logDebug("Table is enabled: " + tabelle.isEnabled());
            logger.logDebug("Table is visible: " + tabelle.isVisible());
            logger.logDebug("Table is focusable: " + tabelle.isFocusable());
        });
    }

    /**
     * Lädt die Bemerkung eines Hauptauftrags (Wrapper für Dialog)
     */
    public String loadHauptauftragBemerkung(int hauptauftragId) {
        // Public wrapper for dialogs. It returns null after logging an SQLException, so callers
        // must treat null as "no text available".
        try {
            return hauptauftragService.getBemerkung(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Hauptauftrag-Bemerkung", e);
            return null;
        }
    }

    /**
     * Lädt den Anzeigetext der Produktionsbemerkungen eines Hauptauftrags.
     */
    public String loadAuftragBemerkungen(int hauptauftragId) {
        // Returns the producer comment text prepared by the service, or null after logging an
        // SQLException.
        try {
            return produktionService.getProduktionsbemerkungenAnzeigeText(hauptauftragId);
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Auftrag-Bemerkungen", e);
            return null;
        }
    }

    private String formatCompactList(Set<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        List<String> list = new ArrayList<>(values);
        if (list.size() == 1) {
            return list.get(0);
        }
        if (list.size() == 2) {
            return list.get(0) + ", " + list.get(1);
        }
        return list.get(0) + ", " + list.get(1) + " +" + (list.size() - 2) + " weitere";
    }

    /**
     * Looks up a summary column by its mixed-case key and then by the same key in upper case, for
     * example "ArtSummary" and then "ARTSUMMARY". A missing key, a null value, or a null row or
     * key all give "".
     */
    private String getSummaryValue(Map<String, Object> row, String key) {
        if (row == null || key == null) {
            return "";
        }
        Object value = row.get(key);
        if (value == null) {
            value = row.get(key.toUpperCase());
        }
        return value != null ? String.valueOf(value) : "";
    }

    /**
     * Shared entry point for Enter/Space, double click and the Bearbeiten menu item; it warns when
     * no row is selected.
     */
    private void handleRowSelection() {
        int zeile = tabelle.getSelectedRow();
        if (zeile == -1) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this),
                "Bitte wählen Sie zuerst eine Zeile aus der Tabelle aus.", "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            // The view index is converted first because the table is sortable; the (int) cast
            // unboxes the Integer stored in column 0.
            int hauptauftragId = (int) modell.getValueAt(tabelle.convertRowIndexToModel(zeile), 0);
            zeigeSubauftraegeDialog(hauptauftragId);
        } catch (Exception ex) {
            logger.logError("Unerwarteter Fehler beim Öffnen der Produktionspositionen", ex);
            // Unexpected errors are logged and reported in a simple message box with the prefix
            // "[PROD-PANEL]".
            JOptionPane.showMessageDialog(this, "[PROD-PANEL] Unerwarteter Fehler: " + ex.getMessage());
        }
    }

    /**
     * Builds and shows a modal dialog for one Hauptauftrag and returns only when it is closed,
     * because setVisible(true) on a modal dialog blocks. All dialog state (the delete, comment and
     * lock maps, the model and the popover holder) lives in local variables captured by lambdas,
     * so each opening starts fresh from the database.
     */
    private void zeigeSubauftraegeDialog(int hauptauftragId) {
        try {
            // Hauptauftrag-Status vor dem Öffnen des Dialogs korrigieren, damit der Button-Status korrekt ist
            try {
                // The status is corrected before the dialog is built, so its buttons reflect the
                // current state; a failure here is only logged and the dialog still opens.
                hauptauftragService.korrigiereStatus(hauptauftragId);
            } catch (SQLException e) {
                // Fehler bei Status-Korrektur loggen, aber nicht blockieren
                logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
            }
            
            // Kunden-ID aus Hauptauftrag holen
            int kundenId;
            try {
                // The customer ID is needed later by "Posten erstellen"; without it the dialog is
                // not opened.
                kundenId = hauptauftragService.getKundenId(hauptauftragId);
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der Kunden-ID", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this),
                    "Fehler: KundenNr für Auftrag " + hauptauftragId + " nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A result of -1 is treated as "not found", the same as a query error.
            if (kundenId == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this),
                    "Fehler: KundenNr für Auftrag " + hauptauftragId + " nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Each Auftrag is turned into a map under mixed-case keys; these maps are the source
            // for the rows added below.
            List<AuftragDTO> auftragDTOs = auftragService.findByHauptauftrag(hauptauftragId);
            List<Map<String, Object>> subauftraege = new ArrayList<>();
            for (AuftragDTO auftrag : auftragDTOs) {
                Map<String, Object> map = new HashMap<>();
                map.put("Auftrag_ID", auftrag.getAuftragId());
                map.put("Rohstoff", auftrag.getRohstoff());
                map.put("Verarbeitung", auftrag.getVerarbeitung());
                map.put("Filtration", auftrag.getFiltration());
                map.put("Datum", auftrag.getDatum());
                map.put("Status", auftrag.getStatus());
                map.put("DeleteStatus", auftrag.getDeleteStatus());
                subauftraege.add(map);
            }
            
            // DeleteStatus-Map für effiziente Prüfung erstellen (Key: Auftrag_ID, Value: DeleteStatus)
            Map<Integer, String> subDeleteStatusMap = new HashMap<>();
            // Bemerkung-Map für 💬-Indikator im Aktionen-Renderer (Key: Auftrag_ID)
            Map<Integer, String> subBemerkungMap = new HashMap<>();
            // Produzenten-Bemerkung-Map für 💬-Indikator im Aktionen-Renderer (Key: Auftrag_ID)
            Map<Integer, String> subProduzentBemerkungMap = new HashMap<>();
            // Gesperrt-Map für 🔒-Indikator (Key: Auftrag_ID) - per Freigabe erstellte Produktionen
            Map<Integer, Boolean> subGesperrtMap = new HashMap<>();
            // One producer-comment query per position. A failure stores an empty string, so that
            // position shows no active comment.
            for (AuftragDTO auftrag : auftragDTOs) {
                int id = (int) auftrag.getAuftragId();
                subDeleteStatusMap.put(id, auftrag.getDeleteStatus());
                subBemerkungMap.put(id, auftrag.getBemerkung() != null ? auftrag.getBemerkung() : "");
                try {
                    String prodBem = produktionService.getProduzentenBemerkungByAuftrag(auftrag.getAuftragId());
                    subProduzentBemerkungMap.put(id, prodBem != null ? prodBem : "");
                } catch (Exception e) {
                    subProduzentBemerkungMap.put(id, "");
                }
            }
            // gesperrt-Spalte in einer einzigen Abfrage befüllen statt N Einzelabfragen
            try {
                // When the bulk call throws, every position defaults to "not locked" through
                // putIfAbsent, and any entries the call had already written are kept.
                produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, auftragDTOs);
            } catch (Exception e) {
                logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + e.getMessage());
                for (AuftragDTO auftrag : auftragDTOs) {
                    subGesperrtMap.putIfAbsent((int) auftrag.getAuftragId(), false);
                }
            }

            // Dialog-Titel: "Produktionspositionen für Auftrag {Auftrag-ID}"
            String dialogTitle = "Produktionspositionen für Auftrag " + hauptauftragId;
            
            // Modal (third argument true), so the setVisible call at the end blocks until the
            // dialog is closed.
            JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), dialogTitle, true);
            // The minimum of 960×400 matches the lower bounds of the size clamp applied after
            // pack().
            dialog.setMinimumSize(new Dimension(960, 400));
            dialog.setResizable(true); // Resizable für exakte Packed-Größe
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            if (UIUtils.ICON != null) {
                dialog.setIconImage(UIUtils.getAppIconImage());
            }

            JPanel root = new JPanel(new BorderLayout(0, 0));
            root.setBackground(DesignTokens.BG_SURFACE);
            root.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

            // closeDialog muss vor Header-Menü definiert sein (Referenz im Menü)
            PostenBemerkungenPopover[] openPopover = new PostenBemerkungenPopover[1];

            // The one-element array lets lambdas replace the open popover. closeDialog disposes
            // the popover before the dialog, so no popover outlives its owner.
            Runnable closeDialog = () -> {
                if (openPopover[0] != null) {
                    openPopover[0].dispose();
                    openPopover[0] = null;
                }
                dialog.setVisible(false);
                dialog.dispose();
            };

            // Header: Titel links, Drei-Punkte-Menü rechts
            JPanel headerPanel = new JPanel(new BorderLayout(8, 0));
            headerPanel.setOpaque(true);
            headerPanel.setBackground(DesignTokens.BG_SURFACE);
            headerPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 12));
            JLabel headerTitle = new JLabel(dialogTitle);
            headerTitle.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
            headerPanel.add(headerTitle, BorderLayout.WEST);

            JPanel menuPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
            menuPanel.setOpaque(false);
            JButton menuButton = new JButton();
            ImageIcon menuIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/menu-dots.svg", 20, 20);
            if (menuIcon != null) {
                menuButton.setIcon(menuIcon);
            } else {
                menuButton.setText("⋮");
            }
            menuButton.setPreferredSize(new Dimension(30, 30));
            menuButton.setFocusPainted(false);
            menuButton.setContentAreaFilled(false);
            menuButton.setBorderPainted(false);

            // Single menu item whose text switches between "anzeigen" and "ausblenden" according
            // to the toggle state.
            JPopupMenu dropdownMenu = new JPopupMenu();
            JMenuItem geloeschteProduktionenItem = new JMenuItem("Gelöschte Produktionen anzeigen");
            dropdownMenu.add(geloeschteProduktionenItem);

            // Initialisierung
            boolean[] geloeschteProduktionenSichtbar = {false}; // Flag für Toggle-Funktionalität
            // The popup menu opens directly below the menu button.
            menuButton.addActionListener(menuClick -> dropdownMenu.show(menuButton, 0, menuButton.getHeight()));
            menuPanel.add(menuButton);
            headerPanel.add(menuPanel, BorderLayout.EAST);
            root.add(headerPanel, BorderLayout.NORTH);
            dialog.setContentPane(root);

            // Tabellenmodell: Spaltenbezeichnungen neu strukturiert
            DefaultTableModel subModel = new DefaultTableModel() {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false; // Keine direkte Editierung - nur über Buttons
                }
            };
            // Seven columns addressed through the SUBAUF_DIALOG_COL_* constants; the last column,
            // "...", is the actions column and holds an empty string.
            subModel.setColumnIdentifiers(new String[]{
                "Posten Nr.", "Status", "Datum", "Rohstoff", "Filtration", "Filtration", "..."
            });
            // No row sorter is set on subTabelle, so its view rows equal its model rows; the
            // listeners below rely on this when they read subModel with a view index.
            JTable subTabelle = new JTable(subModel);

            // Status-Spalte: Farbige Darstellung
            subTabelle.getColumnModel().getColumn(SUBAUF_DIALOG_COL_STATUS).setCellRenderer(new ProduktionStatusBadgeCellRenderer());

            // Spaltenbreiten anpassen
            subTabelle.getColumnModel().getColumn(SUBAUF_DIALOG_COL_STATUS).setMinWidth(130);
            subTabelle.getColumnModel().getColumn(SUBAUF_DIALOG_COL_STATUS).setPreferredWidth(140);
            // The Filtration-Verarbeitung column (index 4) gets at least 150 px and a preferred
            // width of 170 px.
            subTabelle.getColumnModel().getColumn(SUBAUF_DIALOG_COL_HALTBARKEIT).setMinWidth(150);
            subTabelle.getColumnModel().getColumn(SUBAUF_DIALOG_COL_HALTBARKEIT).setPreferredWidth(170);

            // Zartes Rot für gelöschte Produktionen
            Color geloeschtFarbe = new Color(255, 230, 230);

            // Spalte Aktionen: Breite und Renderer (wie in der Produktionsübersicht)
            int aktionenSpalte = subTabelle.getColumnCount() - 1;
            // Same icon layout as the overview renderer, but the state comes from the dialog's
            // local maps, and deleted rows get the red tint even when not selected.
            subTabelle.getColumnModel().getColumn(aktionenSpalte).setCellRenderer(new DefaultTableCellRenderer() {
                private JPanel panel;
                private JButton sperrenButton;
                private JButton bemerkungButton;
                private JButton menuDotsButton;
                private ImageIcon sperrenIcon;
                private ImageIcon bemerkungIcon;
                private ImageIcon bemerkungAktivIcon;

                {
                    sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
                    bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                    bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);
                    JPanel iconsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                    sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                    sperrenButton.setToolTipText(TOOLTIP_SPERREN);
                    sperrenButton.setVisible(false); // Standard: ausgeblendet, wird per Renderer gesetzt
                    bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                    menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);
                    iconsRow.add(bemerkungButton);
                    iconsRow.add(menuDotsButton);
                    panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
                }

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // Defaults apply when the row cannot be read: normal background, no lock and
                    // no comment.
                    boolean istGeloescht = false;
                    boolean hatBemerkung = false;
                    boolean istGesperrt = false;
                    String bemerkung = "";
                    Color hintergrundFarbe = table.getBackground();
                    try {
                        if (row >= 0 && row < table.getRowCount()) {
                            int modelRowSub = table.convertRowIndexToModel(row);
                            Object auftragIdObj = table.getModel().getValueAt(modelRowSub, SUBAUF_DIALOG_COL_ID);
                            if (auftragIdObj != null) {
                                // Number.intValue turns the stored ID into the int keys used in
                                // the dialog maps.
                                int auftragId = ((Number) auftragIdObj).intValue();
                                // Hintergrund für gelöschte Produktionen
                                String deleteStatus = subDeleteStatusMap.get(auftragId);
                                // "deleted" and "archived" are treated alike everywhere in this
                                // dialog.
                                if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                    istGeloescht = true;
                                    hintergrundFarbe = geloeschtFarbe;
                                }
                                // 🔒 für gesperrte Produktion (freigegeben)
                                istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                                // 💬-Indikator: Produktionsbemerkung oder Kundenbemerkung vorhanden?
                                bemerkung = subBemerkungMap.getOrDefault(auftragId, "");
                                String produzentBem = subProduzentBemerkungMap.getOrDefault(auftragId, "");
                                // hatBemerkung is true when either the customer-side Bemerkung or
                                // the producer comment is not blank. The tooltip shows the
                                // customer text and falls back to the producer text only when the
                                // customer text is blank.
                                hatBemerkung = (bemerkung != null && !bemerkung.trim().isEmpty())
                                        || (produzentBem != null && !produzentBem.trim().isEmpty());
                                // Kunden-Tooltip anzeigen wenn vorhanden, sonst Produzenten-Bemerkung
                                if (hatBemerkung && (bemerkung == null || bemerkung.trim().isEmpty())) {
                                    bemerkung = produzentBem; // Wenn nur Produzenten-Bemerkung vorhanden, diese anzeigen
                                }
                            }
                        }
                    } catch (Exception ignore) {
                    }
                    // 🔒 für gesperrte Produktion
                    sperrenButton.setVisible(istGesperrt);
                    // 💬-Icon: aktives Icon wenn Bemerkung vorhanden
                    if (hatBemerkung && bemerkungAktivIcon != null) {
                        bemerkungButton.setIcon(bemerkungAktivIcon);
                        bemerkungButton.setToolTipText(bemerkung);
                    } else if (bemerkungIcon != null) {
                        bemerkungButton.setIcon(bemerkungIcon);
                        bemerkungButton.setToolTipText(null);
                    } else {
                        // Without either icon the button shows a text glyph instead, so the
                        // comment state stays visible.
                        bemerkungButton.setIcon(null);
                        bemerkungButton.setText(hatBemerkung ? "💬" : "");
                        bemerkungButton.setToolTipText(hatBemerkung ? bemerkung : null);
                    }
                    // Hintergrundfarbe setzen (wichtig für Selektion)
                    Color bg = isSelected ? table.getSelectionBackground() : hintergrundFarbe;
                    // The selection color wins over the red tint; otherwise the tint or the table
                    // background is used.
                    panel.setBackground(bg);
                    sperrenButton.setBackground(bg);
                    bemerkungButton.setBackground(bg);
                    menuDotsButton.setBackground(bg);
                    return panel;
                }
            });
            // The actions column is limited to 70–100 px with a preferred width of 80 px, the same
            // as in the overview.
            subTabelle.getColumnModel().getColumn(aktionenSpalte).setMinWidth(70);
            subTabelle.getColumnModel().getColumn(aktionenSpalte).setPreferredWidth(80);
            subTabelle.getColumnModel().getColumn(aktionenSpalte).setMaxWidth(100);

            // Subaufträge zum Modell hinzufügen (standardmäßig gelöschte Produktionen ausgeblendet)
            for (Map<String, Object> subauftrag : subauftraege) {
                // Initial: gelöschte Produktionen ausblenden (nur nicht-gelöschte anzeigen)
                Object deleteStatusObj = subauftrag.get("DeleteStatus");
                // Positions marked deleted or archived are skipped here; they are added only when
                // the menu toggle is switched on.
                String deleteStatus = null;
                if (deleteStatusObj != null) {
                    deleteStatus = deleteStatusObj.toString();
                }
                // Überspringe gelöschte Subaufträge (werden nur bei Toggle angezeigt)
                if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                    continue;
                }

                // verfügbare Schlüssel für Debugging loggen
                logger.logDebug("Subauftrag verfügbare Schlüssel: " + subauftrag.keySet());

                // Auftrag ID - robustere Schlüssel-Prüfung mit Fallback
                Object auftragId = subauftrag.get("Auftrag_ID");
                if (auftragId == null) {
                    auftragId = subauftrag.get("AUFTRAG_ID");
                }

                // Rohstoff für Spalte 3: ART -> Rohstoff (immer anzeigen)
                Object art = subauftrag.get("Rohstoff");
                if (art == null) {
                    art = subauftrag.get("ART");
                }

                // Verarbeitung für Spalte 4: VERARBEITUNG -> Verarbeitung (immer anzeigen)
                Object haltbarkeit = subauftrag.get("Verarbeitung");
                if (haltbarkeit == null) {
                    haltbarkeit = subauftrag.get("VERARBEITUNG");
                }

                // Filtration für Spalte 5: FILTRATION -> Filtration (immer anzeigen)
                Object verarbeitung = subauftrag.get("Filtration");
                if (verarbeitung == null) {
                    verarbeitung = subauftrag.get("FILTRATION");
                }

                // Datum mit Fallback-Logik formatieren
                Object datumObj = subauftrag.get("Datum");
                if (datumObj == null) {
                    datumObj = subauftrag.get("DATUM");
                }
                
                String datum = "";
                // Timestamp is checked before java.sql.Date; both become a LocalDate for
                // Config.formatDateForDisplay, and any other type is shown through toString.
                if (datumObj != null) {
                    if (datumObj instanceof java.sql.Timestamp) {
                        java.sql.Timestamp ts = (java.sql.Timestamp) datumObj;
                        datum = Config.formatDateForDisplay(ts.toLocalDateTime().toLocalDate());
                    } else if (datumObj instanceof java.sql.Date) {
                        java.sql.Date d = (java.sql.Date) datumObj;
                        datum = Config.formatDateForDisplay(d.toLocalDate());
                    } else {
                        datum = datumObj.toString();
                    }
                }

                // Status mit Fallback-Logik
                Object status = subauftrag.get("Status");
                if (status == null) {
                    status = subauftrag.get("STATUS");
                }

                // The values must follow the header order: ID, Status, Datum, Rohstoff (COL_ART),
                // Verarbeitung (COL_HALTBARKEIT), Filtration (COL_VERARBEITUNG), and an empty
                // actions cell.
                subModel.addRow(new Object[]{
                    auftragId,
                    status,
                    datum,
                    art,
                    haltbarkeit,
                    verarbeitung,
                    "" // Aktionen-Spalte (wird über 3-Punkte-Menü geöffnet)
                });
            }

            JPanel centerPanel = new JPanel(new BorderLayout());
            centerPanel.setOpaque(true);
            centerPanel.setBackground(DesignTokens.BG_SURFACE);
            
            // Prüfe ob Subaufträge vorhanden sind
            if (subauftraege.isEmpty()) {
                // Placeholder anzeigen wenn keine Subaufträge vorhanden
                // LKW-Icon laden
                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                // Emptiness is tested on the full list, including deleted positions; when every
                // position is deleted, the table is shown with no rows instead of this
                // placeholder.
                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, SwingConstants.CENTER);
                placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                placeholderLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
                placeholderLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                centerPanel.add(placeholderLabel, BorderLayout.CENTER);
                centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                root.add(centerPanel, BorderLayout.CENTER);
            } else {
                // Tabelle anzeigen wenn Subaufträge vorhanden
                UIUtils.applyCatalogTableChrome(subTabelle);

                // Standard: 5 Zeilen Höhe
                int rh = Math.max(subTabelle.getRowHeight(), 26);
                // Viewport height for five rows plus 8 px: with the 26 px floor this is 26 × 5 + 8
                // = 138 px; a taller row height set by the chrome increases it.
                int vpH = rh * 5 + 8;
                subTabelle.setPreferredScrollableViewportSize(new Dimension(900, vpH));

                JScrollPane scroll = new JScrollPane(subTabelle);
                scroll.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                centerPanel.add(scroll, BorderLayout.CENTER);
                centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                root.add(centerPanel, BorderLayout.CENTER);
            }

            // Finals für Lambda-Nutzung in diesem Dialog-Kontext
            final DefaultTableModel finalSubModel = subModel;
            // Final copies for the lambdas below; they point to the same objects as subModel,
            // dialog and centerPanel.
            final JDialog finalDialog = dialog;
            final JPanel finalCenterPanel = centerPanel;

            // Hilfsfunktion: aktualisiert die Subaufträge-Übersicht AUS DER DATENBANK (aktuelle Werte inkl. Verarbeitung)
            // damit nach Speichern die Werte immer stimmen – wie beim ersten Öffnen
            final Runnable aktualisiereSubauftraegeAusDb = () -> {
                // Updates only rows already in the model, matched by ID; it neither adds nor
                // removes rows. The delete and lock maps are cleared and refilled, while the two
                // comment maps are overwritten per ID.
                try {
                    List<AuftragDTO> subs = auftragService.findByHauptauftrag(hauptauftragId);
                    subDeleteStatusMap.clear();
                    subGesperrtMap.clear();
                    Map<Integer, AuftragDTO> byId = new HashMap<>();
                    for (AuftragDTO sub : subs) {
                        int subId = (int) sub.getAuftragId();
                        byId.put(subId, sub);
                        subDeleteStatusMap.put(subId, sub.getDeleteStatus());
                        subBemerkungMap.put(subId, sub.getBemerkung() != null ? sub.getBemerkung() : "");
                        try {
                            String pb = produktionService.getProduzentenBemerkungByAuftrag(sub.getAuftragId());
                            subProduzentBemerkungMap.put(subId, pb != null ? pb : "");
                        } catch (Exception ignore) {
                            subProduzentBemerkungMap.put(subId, "");
                        }
                    }
                    // gesperrt-Spalte in einer einzigen Abfrage befüllen statt N Einzelabfragen
                    try {
                        produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, subs);
                    } catch (Exception ex) {
                        logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + ex.getMessage());
                        for (AuftragDTO sub : subs) {
                            subGesperrtMap.putIfAbsent((int) sub.getAuftragId(), false);
                        }
                    }
                    // Rows whose ID is missing or neither a Number nor a String are skipped; IDs
                    // no longer returned by the query keep their old values.
                    for (int r = 0; r < finalSubModel.getRowCount(); r++) {
                        Object idObj = finalSubModel.getValueAt(r, SUBAUF_DIALOG_COL_ID);
                        if (idObj == null) continue;
                        int aid;
                        if (idObj instanceof Number) {
                            aid = ((Number) idObj).intValue();
                        } else if (idObj instanceof String) {
                            aid = Integer.parseInt((String) idObj);
                        } else {
                            continue;
                        }
                        AuftragDTO sub = byId.get(aid);
                        if (sub != null) {
                            finalSubModel.setValueAt(sub.getStatus() != null ? sub.getStatus() : "", r, SUBAUF_DIALOG_COL_STATUS);
                            finalSubModel.setValueAt(sub.getRohstoff() != null ? sub.getRohstoff() : "", r, SUBAUF_DIALOG_COL_ART);
                            finalSubModel.setValueAt(sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "", r, SUBAUF_DIALOG_COL_HALTBARKEIT);
                            finalSubModel.setValueAt(sub.getFiltration() != null ? sub.getFiltration() : "", r, SUBAUF_DIALOG_COL_VERARBEITUNG);
                            // Datum is written only when the model has that column; a null date
                            // leaves the cell empty.
                            if (finalSubModel.getColumnCount() > SUBAUF_DIALOG_COL_DATUM) {
                                String datumText = "";
                                if (sub.getDatum() != null) {
                                    datumText = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                                }
                                finalSubModel.setValueAt(datumText, r, SUBAUF_DIALOG_COL_DATUM);
                            }
                        }
                    }
                    // The repaint makes the renderers read the refreshed maps at once.
                    subTabelle.repaint();
                } catch (Exception ex) {
                    logger.logError("Fehler beim Aktualisieren der Produktionspositions-Übersicht", ex);
                }
            };

            // Standard CellRenderer für Hintergrundfarben
            // Hinweis: Toggle-Status wird über geloeschteProduktionenSichtbar geprüft
            subTabelle.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                    // Covers every column without its own renderer, which leaves out Status and
                    // actions. The red tint applies only while deleted positions are shown;
                    // otherwise the normal colors are set again, because the renderer component is
                    // shared by all cells.
                    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    
                    // Prüfe ob gelöschte Produktionen sichtbar sind (Toggle-Status)
                    if (geloeschteProduktionenSichtbar[0]) {
                        // Prüfe DeleteStatus für diese Zeile (nur wenn Toggle aktiviert ist)
                        try {
                            // Errors in the lookup fall through to the normal colors below.
                            if (row >= 0 && row < table.getRowCount()) {
                                int modelRowGel = table.convertRowIndexToModel(row);
                                Object auftragIdObj = table.getModel().getValueAt(modelRowGel, SUBAUF_DIALOG_COL_ID);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        // Zartes Rot für gelöschte Produktionen
                                        c.setBackground(geloeschtFarbe);
                                        c.setForeground(Color.BLACK);
                                        return c;
                                    }
                                }
                            }
                        } catch (Exception ignore) {
                            // ignorieren - Standard-Renderer verwenden
                        }
                    }
                    
                    // Standard-Hintergrundfarben
                    if (isSelected) {
                        c.setBackground(table.getSelectionBackground());
                        c.setForeground(table.getSelectionForeground());
                    } else {
                        c.setBackground(table.getBackground());
                        c.setForeground(table.getForeground());
                    }
                    return c;
                }
            });

            // Funktion zum Laden der gelöschten Produktionen
            Runnable ladeGeloeschteProduktionenAction = () -> {
                // Loads all positions again and appends the deleted or archived ones whose ID is
                // not yet in the model. The check is a linear scan of the model for each
                // candidate, and existing rows are not changed.
                try {
                    List<AuftragDTO> alleSubauftraege = auftragService.findByHauptauftrag(hauptauftragId);
                    List<AuftragDTO> geloeschteSubauftraege = new ArrayList<>();

                    for (AuftragDTO sub : alleSubauftraege) {
                        String deleteStatusSub = sub.getDeleteStatus();
                        if (deleteStatusSub != null && ("deleted".equals(deleteStatusSub) || "archived".equals(deleteStatusSub))) {
                            geloeschteSubauftraege.add(sub);
                        }
                    }

                    // Gelöschte Subaufträge zum Modell hinzufügen (falls noch nicht vorhanden)
                    for (AuftragDTO sub : geloeschteSubauftraege) {
                        boolean bereitsVorhanden = false;
                        for (int i = 0; i < finalSubModel.getRowCount(); i++) {
                            Object auftragIdObj = finalSubModel.getValueAt(i, SUBAUF_DIALOG_COL_ID);
                            if (auftragIdObj != null) {
                                int vorhandenId = ((Number) auftragIdObj).intValue();
                                if (vorhandenId == sub.getAuftragId()) {
                                    bereitsVorhanden = true;
                                    break;
                                }
                            }
                        }

                        if (!bereitsVorhanden) {
                            String datumText = "";
                            if (sub.getDatum() != null) {
                                datumText = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                            }
                            // Same column order as the rows added at first; null fields become
                            // empty strings.
                            finalSubModel.addRow(new Object[]{
                                sub.getAuftragId(),
                                sub.getStatus() != null ? sub.getStatus() : "",
                                datumText,
                                sub.getRohstoff() != null ? sub.getRohstoff() : "",
                                sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "",
                                sub.getFiltration() != null ? sub.getFiltration() : "",
                                "" // Aktionen-Spalte (wird über MouseListener behandelt)
                            });
                        }
                    }
                } catch (SQLException ex) {
                    logger.logError("Fehler beim Laden der gelöschten Produktionen", ex);
                    JOptionPane.showMessageDialog(finalDialog, "Fehler beim Laden der gelöschten Produktionen: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            };

            // Funktion zum Entfernen der gelöschten Produktionen
            Runnable entferneGeloeschteProduktionenAction = () -> {
                // Entferne gelöschte Subaufträge aus dem Modell
                for (int i = finalSubModel.getRowCount() - 1; i >= 0; i--) {
                    // Iterating from the last row down keeps the indexes of rows not yet visited
                    // valid after each removeRow; the status is read from subDeleteStatusMap.
                    Object auftragIdObj = finalSubModel.getValueAt(i, SUBAUF_DIALOG_COL_ID);
                    if (auftragIdObj != null) {
                        int auftragIdRow = ((Number) auftragIdObj).intValue();
                        String deleteStatusSub = subDeleteStatusMap.get(auftragIdRow);
                        if (deleteStatusSub != null && ("deleted".equals(deleteStatusSub) || "archived".equals(deleteStatusSub))) {
                            finalSubModel.removeRow(i);
                        }
                    }
                }
            };

            // Entferne vorherige ActionListener (falls vorhanden) und füge neuen hinzu
            for (ActionListener listener : geloeschteProduktionenItem.getActionListeners()) {
                // Removes any listeners already on the item, so the toggle below is the only
                // action it runs.
                geloeschteProduktionenItem.removeActionListener(listener);
            }
            
            geloeschteProduktionenItem.addActionListener(ev -> {
                    // geloeschteProduktionenSichtbar[0] is the one toggle state, shared with the
                    // default renderer and with handleProduktionLoeschenInDialog.
                    if (geloeschteProduktionenSichtbar[0]) {
                        // Verstecken: Gelöschte Produktionen ausblenden
                        geloeschteProduktionenSichtbar[0] = false;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen anzeigen");
                        entferneGeloeschteProduktionenAction.run();

                        // Prüfe ob Tabelle leer ist nach dem Ausblenden
                        if (finalSubModel.getRowCount() == 0) {
                            // When hiding leaves no rows, the center panel is swapped for the
                            // truck placeholder, as on first opening.
                            finalCenterPanel.removeAll();
                            finalCenterPanel.setBackground(Color.WHITE);

                            // LKW-Icon laden
                            Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                            JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, SwingConstants.CENTER);
                            placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                            placeholderLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
                            placeholderLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                            placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                            finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);

                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }
                    } else {
                        // Anzeigen: Gelöschte Produktionen anzeigen
                        geloeschteProduktionenSichtbar[0] = true;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen ausblenden");

                        // Prüfe ob Placeholder angezeigt wird und ersetze durch Tabelle
                        if (subauftraege.isEmpty()) {
                            // Placeholder entfernen und Tabelle anzeigen
                            finalCenterPanel.removeAll();
                            // Reached only when the dialog started with the placeholder: a new
                            // scroll pane wraps the existing subTabelle, so its model and
                            // renderers stay in use.
                            JScrollPane scrollReset = new JScrollPane(subTabelle);
                            finalCenterPanel.add(scrollReset, BorderLayout.CENTER);
                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }

                        // Gelöschte Produktionen laden
                        ladeGeloeschteProduktionenAction.run();

                        // Tabelle sofort aktualisieren (Rot-Markierung)
                        subTabelle.repaint();
                    }
                });

            // Footer: Button-Leiste
            JPanel footer = new JPanel(new BorderLayout(8,0));
            // The footer has create and edit buttons on the left and Schliessen on the right.
            UIUtils.applyStandardAdminDialogFooterStyle(footer);
            JPanel leftBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
            leftBtns.setOpaque(false);

            // Creates a position under the existing Hauptauftrag; the ManuelleProduktionDialog
            // receives both IDs before it is shown.
            JButton btnErstellen = UIUtils.createAddButton("Posten erstellen", 160);
            btnErstellen.addActionListener(ev -> {
                // ManuelleProduktionDialog öffnen
                ManuelleProduktionDialog dialogManuell = new ManuelleProduktionDialog(lizenz);
                UIUtils.fitAndCenterDialog(dialogManuell, dialog, 12);
                
                // KundenNr und Hauptauftrag_ID automatisch übergeben (Hauptauftrag existiert bereits)
                dialogManuell.setKundenIdUndHauptauftragId(kundenId, hauptauftragId);
                
                // Callback setzen, um nur nach Speichern zu schließen
                dialogManuell.setOnSpeichernCallback(() -> {
                    // After a save, the positions dialog closes; dispose fires windowClosed, whose
                    // listener reloads the overview.
                    try {
                        // Fenster schließen nach Speichern
                        closeDialog.run();
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Schliessen nach Manueller Produktion", ex);
                    }
                });
                
                dialogManuell.setVisible(true);
            });

            JButton btnBearbeiten = UIUtils.createStandardAdminButton("Posten bearbeiten", 170);
            ImageIcon bearbeitenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 14, 14);
            if (bearbeitenIcon != null) {
                btnBearbeiten.setIcon(bearbeitenIcon);
                btnBearbeiten.setHorizontalTextPosition(SwingConstants.RIGHT);
                btnBearbeiten.setIconTextGap(6);
            }

            btnBearbeiten.addActionListener(ev -> {
                // selectedRow can be used directly as the model row, because subTabelle has no
                // sorter.
                int selectedRow = subTabelle.getSelectedRow();
                if (selectedRow == -1) {
                    JOptionPane.showMessageDialog(dialog, "Bitte wählen Sie zuerst einen Posten aus.",
                        "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                Object auftragIdObj = subModel.getValueAt(selectedRow, SUBAUF_DIALOG_COL_ID);
                int auftragIdSel;
                // The ID is accepted as a Number or a parsable String; any other type is logged
                // and reported, and nothing is opened.
                if (auftragIdObj instanceof Number) {
                    auftragIdSel = ((Number) auftragIdObj).intValue();
                } else if (auftragIdObj instanceof String) {
                    auftragIdSel = Integer.parseInt((String) auftragIdObj);
                } else {
                    logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(),
                        new Exception("ClassCastException"));
                    JOptionPane.showMessageDialog(dialog, "Fehler beim Lesen der Auftrag-ID: " + auftragIdObj,
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // The edit dialog is owned by the positions dialog, so it stays on top of it.
                ProduktionDialog prodDialog = new ProduktionDialog(auftragIdSel, lizenz, dialog);
                // On save, the callback runs later on the EDT: it refreshes the open positions
                // table from the database in place, then reloads the overview.
                prodDialog.setOnSpeichernCallback(() -> {
                    SwingUtilities.invokeLater(() -> {
                        try {
                            // Tabelle (Produktionspositionen) in dieser Übersicht aktualisieren AUS DER DATENBANK – wie beim ersten Öffnen
                            aktualisiereSubauftraegeAusDb.run();
                            // Hauptübersicht aktualisieren (Liste der Hauptaufträge)
                            ladeHauptauftraege();
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Neuladen der Haupttabelle nach Produktionsänderung", ex);
                        }
                    });
                });
                // When the edit dialog reports "abgeschlossen", the whole positions dialog closes.
                prodDialog.setOnAbschliessenCallback(() -> {
                    try {
                        closeDialog.run();
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Abschliessen des ProduktionDialogs", ex);
                    }
                });
                // Modal, so this listener blocks until the edit dialog is closed.
                prodDialog.setModal(true);
                prodDialog.setVisible(true);
            });

            leftBtns.add(btnErstellen);
            leftBtns.add(btnBearbeiten);
            footer.add(leftBtns, BorderLayout.WEST);

            JButton btnSchliessen = UIUtils.createCloseButton("Schliessen", 130);
            // Schliessen-Button: Schliessen-Funktion mit closeDialog
            btnSchliessen.addActionListener(ev -> closeDialog.run());
            footer.add(btnSchliessen, BorderLayout.EAST);
            root.add(footer, BorderLayout.SOUTH);
            // Enter triggers Schliessen as the root pane's default button unless a focused
            // component consumes it.
            dialog.getRootPane().setDefaultButton(btnSchliessen);

            // Prüfe, ob Produktion gesperrt ist (wenn mindestens ein Subauftrag gesperrt ist)
            boolean istGesperrt = false;
            // "Locked" means at least one position has a true entry. Only the two buttons below
            // depend on it; deleting a single position is checked again in the menu and in
            // handleProduktionLoeschenInDialog.
            for (Map.Entry<Integer, Boolean> entry : subGesperrtMap.entrySet()) {
                if (entry.getValue()) {
                    istGesperrt = true;
                    break;
                }
            }
            
            // Editing stays possible when locked, but the tooltips say it is view-only; creating
            // new positions is disabled.
            if (istGesperrt) {
                // Produktion wurde freigegeben - Erstellung ist nicht mehr möglich, Bearbeitung nur als Ansicht
                btnErstellen.setEnabled(false);
                // Tooltip aussagekräftig halten: nur der schnelle Kontext soll im Hover stehen,
                // kein vollständiger Fachtext inkl. technischer Bezeichner.
                btnErstellen.setToolTipText("Eine oder mehrere Produktionen sind freigegeben - keine Änderungen mehr möglich");
                btnBearbeiten.setToolTipText("Bei freigegebener Produktion nur Ansicht (keine Änderungen möglich)");
            }

            // MouseListener für Aktionen-Spalte und Doppelklick auf Zeile
            subTabelle.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int row = subTabelle.rowAtPoint(e.getPoint());
                    int col = subTabelle.columnAtPoint(e.getPoint());
                    // Prüfe ob auf Aktionen-Spalte (letzte Spalte) geklickt wurde
                    if (row != -1 && col != -1 && col == subTabelle.getColumnCount() - 1) {
                        // Unlike the overview listener, getCellRect uses includeSpacing false
                        // here, so x is measured from the cell's painted area.
                        Rectangle cellRect = subTabelle.getCellRect(row, col, false);
                        int xInCell = e.getX() - cellRect.x;
                        int cellWidth = cellRect.width;
                        int iconIndex = UIUtils.tableActionIconIndexFromRight(xInCell, cellWidth, 2);

                        if (iconIndex == 0) {
                            e.consume();
                            // Reading subModel with the view row works because the table is not
                            // sorted.
                            Object auftragIdObj = subModel.getValueAt(row, 0);
                            boolean istGeloescht = false;
                            boolean istGesperrt = false;
                            if (auftragIdObj != null) {
                                int auftragId = ((Number) auftragIdObj).intValue();
                                String deleteStatus = subDeleteStatusMap.get(auftragId);
                                istGeloescht = deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus));
                                istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                            }

                            ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16, 16);
                            ImageIcon recycleIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/recyceln.svg", 16, 16);

                            JPopupMenu menu = new JPopupMenu();
                            if (istGeloescht) {
                                // Wiederherstellen anbieten
                                JMenuItem wiederherstellen = new JMenuItem("Wiederherstellen", recycleIcon);
                                // Both menu items call the same handler; it reads the current
                                // delete status from the database and chooses between restore and
                                // delete itself.
                                wiederherstellen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog, finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                menu.add(wiederherstellen);
                            } else {
                                // „Löschen“-Menüpunkt (grau wenn gesperrt, aber weiterhin sichtbar)
                                JMenuItem loeschen = new JMenuItem("Löschen", mullIcon);
                                // A locked position keeps its Löschen entry visible but disabled,
                                // with a tooltip giving the reason.
                                loeschen.setEnabled(!istGesperrt);
                                if (istGesperrt) {
                                    loeschen.setToolTipText("Produktion ist freigegeben – keine Änderungen mehr möglich");
                                }
                                loeschen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog, finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                menu.add(loeschen);
                            }

                            // The menu opens at the click position inside the table.
                            menu.show(subTabelle, e.getX(), e.getY());
                            return;
                        }
                        if (iconIndex == 1) {
                            e.consume();
                            Object auftragIdObj = subModel.getValueAt(row, 0);
                            if (auftragIdObj != null) {
                                int auftragId = ((Number) auftragIdObj).intValue();
                                // Alten Popover schließen
                                if (openPopover[0] != null) {
                                    openPopover[0].dispose();
                                    openPopover[0] = null;
                                }
                                // Popover rechts neben der Zelle öffnen
                                java.awt.Rectangle popoverCell = subTabelle.getCellRect(row, col, true);
                                // The anchor is the top-right corner of the cell, converted from
                                // table to screen coordinates; the popover is then moved 8 px
                                // further right.
                                java.awt.Point cellOnScreen = new java.awt.Point(
                                        popoverCell.x + popoverCell.width,
                                        popoverCell.y);
                                javax.swing.SwingUtilities.convertPointToScreen(cellOnScreen, subTabelle);
                                openPopover[0] = PostenBemerkungenPopover.showForPosten(
                                        dialog,
                                        subTabelle,
                                        auftragId,
                                        true,
                                        (rolle, text) -> {
                                            // Writes the edited text into the map for the role and
                                            // repaints, so the comment icon and tooltip update
                                            // without a database reload.
                                            if (rolle == PostenBemerkungenPopover.Rolle.KUNDE) {
                                                subBemerkungMap.put(auftragId, text != null ? text : "");
                                            } else {
                                                subProduzentBemerkungMap.put(auftragId, text != null ? text : "");
                                            }
                                            subTabelle.repaint();
                                        });
                                if (openPopover[0] != null) {
                                    openPopover[0].setLocation(cellOnScreen.x + 8, cellOnScreen.y);
                                }
                            }
                            return;
                        }
                        // Klick auf restliche Aktionen-Spalte (z.B. Zwischenraum) ignorieren
                        e.consume();
                        return;
                    }
                    // A double click on any other cell triggers btnBearbeiten, including its
                    // no-selection warning and ID type checks.
                    if (e.getClickCount() == 2) {
                        // Doppelklick öffnet die Bearbeitung wie "Posten bearbeiten"
                        btnBearbeiten.doClick();
                    }
                }
            });

            // ESC schließt den Dialog
            dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeSubauftraege");
            // ESC uses the same closeDialog path as Schliessen, so the popover is disposed as
            // well.
            dialog.getRootPane().getActionMap().put("closeSubauftraege", new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) { closeDialog.run(); }
            });

            // Beim Schließen Popover aufräumen und Übersicht neu laden
            dialog.addWindowListener(new WindowAdapter() {
                // Closing through the window's close control runs windowClosing, and closeDialog's
                // dispose then fires windowClosed, so two reloads are queued; the version counter
                // in ladeHauptauftraege lets only the later one apply its result.
                @Override
                public void windowClosing(WindowEvent e) {
                    closeDialog.run();
                    SwingUtilities.invokeLater(() -> ladeHauptauftraege());
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    // Schliessen, ESC and both close callbacks reach only this method, which
                    // disposes any popover and reloads the overview once.
                    if (openPopover[0] != null) {
                        openPopover[0].dispose();
                        openPopover[0] = null;
                    }
                    SwingUtilities.invokeLater(() -> ladeHauptauftraege());
                }
            });

            // Dialog anzeigen (pack = moderate Größe, min/max begrenzen > Bildschirm)
            dialog.pack();
            // The packed size is clamped to at least 960×400 and at most 1200×640 or the screen
            // minus 40 px. Example: packed 700×300 on 1920×1080 becomes 960×400; packed 1100×500
            // stays as it is.
            Dimension packed = dialog.getSize();
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            int screenMargin = 40;
            // On a screen narrower than 1000 px the screen limit wins over the 960 px lower bound,
            // because Math.min is applied last.
            int maxW = Math.min(1200, screen.width - screenMargin);
            int maxH = Math.min(640, screen.height - screenMargin);
            int w = Math.min(Math.max(packed.width, 960), maxW);
            int h = Math.min(Math.max(packed.height, 400), maxH);
            dialog.setSize(w, h);
            // Installs the client modal dimmer for this dialog before it becomes visible.
            ClientModalDimmer.install(dialog);
            dialog.setLocationRelativeTo(this);
            // Blocks here until the dialog is closed; the return after it ends the method.
            dialog.setVisible(true);
            return;

        } catch (Exception ex) {
            // Any exception while building the dialog is logged and shown; a dialog that is
            // already visible is not affected by this handler.
            logger.logError("Fehler beim Anzeigen der Produktionspositionen", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this),
                "Fehler beim Laden der Produktionspositionen: " + ex.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Lädt alle Subaufträge für die übergebenen Hauptaufträge in einem einzigen Aufruf.
     * Nutzt {@link AuftragService#findByHauptauftraege(List)} für eine gemeinsame
     * Datenbankabfrage statt N Einzelabfragen (N+1-Problem vermeiden).
     *
     * @param hauptauftraege Liste von Hauptauftrag-Maps (mit "Hauptauftrag_ID" bzw. "HAUPTAUFTRAG_ID")
     * @return Map: Hauptauftrag-ID (int) → Liste der zugehörigen Subauftrag-Maps
     */
    private Map<Integer, List<Map<String, Object>>> ladeSubauftraegeBatch(List<Map<String, Object>> hauptauftraege) {
        Map<Integer, List<Map<String, Object>>> subauftraegeMap = new HashMap<>();
        if (hauptauftraege.isEmpty()) {
            return subauftraegeMap;
        }
        try {
            // Alle Hauptauftrag-IDs sammeln
            List<Long> hauptauftragIds = new ArrayList<>();
            for (Map<String, Object> hauptauftrag : hauptauftraege) {
                Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                if (hauptauftragIdObj == null) {
                    hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                }
                if (hauptauftragIdObj != null) {
                    hauptauftragIds.add(((Number) hauptauftragIdObj).longValue());
                }
            }

            // Alle Subaufträge in einem DB-Aufruf laden
            Map<Long, List<AuftragDTO>> alleDTOs = auftragService.findByHauptauftraege(hauptauftragIds);

            // DTOs in Maps umwandeln, gruppiert nach Hauptauftrag-ID
            for (Map.Entry<Long, List<AuftragDTO>> entry : alleDTOs.entrySet()) {
                int hId = entry.getKey().intValue();
                List<Map<String, Object>> subauftraege = new ArrayList<>();
                for (AuftragDTO auftrag : entry.getValue()) {
                    Map<String, Object> subauftrag = new HashMap<>();
                    subauftrag.put("Auftrag_ID", auftrag.getAuftragId());
                    subauftrag.put("Hauptauftrag_ID", auftrag.getHauptauftragId());
                    subauftrag.put("Knd_ID", auftrag.getKndId());
                    subauftrag.put("Datum", auftrag.getDatum());
                    subauftrag.put("Rohstoff", auftrag.getRohstoff());
                    subauftrag.put("Filtration", auftrag.getFiltration());
                    subauftrag.put("Verarbeitung", auftrag.getVerarbeitung());
                    subauftrag.put("Status", auftrag.getStatus());
                    subauftrag.put("Bemerkung", auftrag.getBemerkung());
                    subauftrag.put("DeleteStatus", auftrag.getDeleteStatus());
                    subauftraege.add(subauftrag);
                }
                if (!subauftraege.isEmpty()) {
                    subauftraegeMap.put(hId, subauftraege);
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Batch-Laden der Subaufträge", e);
        }
        return subauftraegeMap;
    }

    /**
     * Befüllt die Renderer-Caches (hatAuftragBemerkungCache, gesperrtCache) mit Daten,
     * die für die Anzeige der Icons in der Übersichts-Tabelle benötigt werden.
     *
     * @param hauptauftraege Liste der geladenen Hauptaufträge
     * @param subauftraegeMap Alle Subaufträge als Batch (aus {@link #ladeSubauftraegeBatch})
     */
    private void berechneRendererCaches(List<Map<String, Object>> hauptauftraege,
                                         Map<Integer, List<Map<String, Object>>> subauftraegeMap) {
        for (Map<String, Object> hauptauftrag : hauptauftraege) {
            Object idObj = hauptauftrag.get("Hauptauftrag_ID");
            if (idObj == null) idObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
            if (idObj == null) continue;
            int hauptauftragId = ((Number) idObj).intValue();

            // Auftrag-Bemerkungen (hatAuftragBemerkungCache)
            try {
                String auftragBemerkungen = loadAuftragBemerkungen(hauptauftragId);
                hatAuftragBemerkungCache.put(hauptauftragId, auftragBemerkungen != null && !auftragBemerkungen.trim().isEmpty());
            } catch (Exception e) {
                hatAuftragBemerkungCache.put(hauptauftragId, false);
            }

            // Freigabe-Status (gesperrtCache) – neueste Produktion je Subauftrag prüfen
            boolean istGesperrt = false;
            try {
                List<Map<String, Object>> subauftraege = subauftraegeMap.getOrDefault(hauptauftragId, new ArrayList<>());
                for (Map<String, Object> sub : subauftraege) {
                    Object auftragIdObj = sub.get("Auftrag_ID");
                    if (auftragIdObj == null) continue;
                    long auftragId = ((Number) auftragIdObj).longValue();
                    ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
                    if (produktion != null && produktionService.istBearbeitungGesperrtFuerProduktion(produktion.getProdId())) {
                        istGesperrt = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Fehler beim Freigabe-Status-Check ignorieren
            }
            gesperrtCache.put(hauptauftragId, istGesperrt);
        }
    }

    /**
     * Prüft, ob die Exception-Kette durch einen Thread-Interrupt verursacht wurde.
     */
    private static boolean isInterruptionRelated(Throwable t) {
        // Walks the cause chain from the outermost exception inward; an InterruptedException
        // anywhere in it counts, and null ends the walk.
        while (t != null) {
            if (t instanceof InterruptedException) return true;
            t = t.getCause();
        }
        return false;
    }

    private static Color[] uebersichtHeaderColors() {
        // Returns a pair of {background, foreground} header colors, chosen from the client or the
        // admin tokens according to the last theme context.
        if (GuiInitializer.getLastThemeContext() == UiThemeContext.CLIENT) {
            return new Color[]{DesignTokens.TABLE_HEADER_BG_CLIENT, DesignTokens.TABLE_HEADER_FG_CLIENT};
        }
        return new Color[]{DesignTokens.TABLE_HEADER_BG_ADMIN, DesignTokens.TABLE_HEADER_FG_ADMIN};
    }

    private static void applyUebersichtStatusRelativeChrome(JTable table) {
        if (table == null) {
            return;
        }
        // Raises the row height to at least 48 px and keeps any larger value set by the generic
        // chrome.
        table.setRowHeight(Math.max(table.getRowHeight(), 48));
        table.setShowGrid(false);
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);
        // With a vertical spacing of 1 and only horizontal lines shown, each row is separated by a
        // 1 px border-colored line.
        table.setIntercellSpacing(new Dimension(0, 1));
        table.setGridColor(DesignTokens.COLOR_BORDER);
    }

    private void applyUebersichtMockupColumnRenderers(JTable table) {
        if (table == null) {
            return;
        }
        // Auftrag Nr. is drawn bold and left-aligned with 8 px padding on each side.
        int nr = findColumnIndex("Auftrag Nr.");
        if (nr >= 0) {
            table.getColumnModel().getColumn(nr).setCellRenderer(new DefaultTableCellRenderer() {
                @Override
                public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                                                               boolean hasFocus, int row, int column) {
                    Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                    // The table font is used, falling back to the renderer's own font; it is
                    // bolded on every call.
                    Font f = t.getFont() != null ? t.getFont() : getFont();
                    setFont(f.deriveFont(Font.BOLD));
                    setHorizontalAlignment(SwingConstants.LEFT);
                    setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                    return c;
                }
            });
        }
        int kunde = findColumnIndex("Kunde");
        if (kunde >= 0) {
            // Kunde cells hold a KundeZweiZeilenCellValue, which this renderer draws.
            table.getColumnModel().getColumn(kunde).setCellRenderer(new KundeZweiZeilenCellRenderer());
        }
        int posten = findColumnIndex("Anzahl Posten");
        if (posten >= 0) {
            // The post count is centered to match the centered "POSTEN" header.
            DefaultTableCellRenderer center = new DefaultTableCellRenderer();
            center.setHorizontalAlignment(SwingConstants.CENTER);
            table.getColumnModel().getColumn(posten).setCellRenderer(center);
        }
        // findColumnIndex returns the first view column whose model name matches, and that column
        // gets 8 px padding.
        int haltbarkeit = findColumnIndex("Filtration");
        if (haltbarkeit >= 0) {
            DefaultTableCellRenderer haltbarkeitRenderer = new DefaultTableCellRenderer();
            haltbarkeitRenderer.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
            table.getColumnModel().getColumn(haltbarkeit).setCellRenderer(haltbarkeitRenderer);
        }
    }

    /** Kurzlabels im Kopf; getrennte Spaltennamen in Daten und Renderer bleiben erhalten. */
    private static String mockupHeaderLabel(String modelColumnName) {
        // Maps model names to header labels: "Anzahl Posten" becomes "Posten", "Aktionen" gets no
        // label, and every other name is kept.
        if (modelColumnName == null) {
            return "";
        }
        switch (modelColumnName) {
            case "Anzahl Posten":
                return "Posten";
            case "Aktionen":
                return "";
            default:
                return modelColumnName;
        }
    }

    private static void applyUebersichtMockupHeader(JTable table) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        // Header values are set only for the columns currently in the view, reading each column's
        // model name through its model index.
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            int modelIx = col.getModelIndex();
            String modelName = table.getModel().getColumnName(modelIx);
            col.setHeaderValue(mockupHeaderLabel(modelName));
        }
        JTableHeader header = table.getTableHeader();
        header.setDefaultRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                // The default renderer is reused for its JLabel; text, font, colors, alignment and
                // border are replaced on each call.
                JLabel lab = (JLabel) super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                String text = value != null ? value.toString() : "";
                // Upper-casing uses Locale.GERMAN, so labels become their German upper-case form,
                // for example "Auftragsdatum" becomes "AUFTRAGSDATUM".
                lab.setText(text.isEmpty() ? "" : text.toUpperCase(Locale.GERMAN));
                float stdSize = Config.getAppTextFont().getSize2D();
                Font base = (t != null && t.getTableHeader() != null && t.getTableHeader().getFont() != null)
                    ? t.getTableHeader().getFont()
                    : (t != null && t.getFont() != null ? t.getFont() : Config.getAppTextFont());
                // Bold, at the larger of the app text size and the header font size.
                lab.setFont(base.deriveFont(Font.BOLD, Math.max(stdSize, base.getSize2D())));
                Color[] headerColors = uebersichtHeaderColors();
                lab.setForeground(headerColors[1]);
                lab.setBackground(headerColors[0]);
                lab.setOpaque(true);
                // The comparison is made on the upper-cased text, so only "POSTEN" is centered.
                boolean center = "POSTEN".equals(lab.getText());
                lab.setHorizontalAlignment(center ? SwingConstants.CENTER : SwingConstants.LEFT);
                lab.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                    BorderFactory.createEmptyBorder(8, 12, 8, 12)));
                return lab;
            }
        });
        // The header component itself gets the same colors and font, so the area outside the
        // rendered cells matches.
        Color[] headerColors = uebersichtHeaderColors();
        header.setBackground(headerColors[0]);
        header.setForeground(headerColors[1]);
        float stdSize = Config.getAppTextFont().getSize2D();
        Font headerFont = header.getFont() != null ? header.getFont() : Config.getAppTextFont();
        header.setFont(headerFont.deriveFont(Font.BOLD, Math.max(stdSize, headerFont.getSize2D())));
        header.revalidate();
        header.repaint();
    }

    /** Kopfbreite an Kurzlabel + Renderer-Inhalt anpassen (Datum, Zahlen, Text). */
    private static void ensureUebersichtColumnWidthsForHeaders(JTable table) {
        if (table == null || table.getTableHeader() == null) {
            return;
        }
        JTableHeader header = table.getTableHeader();
        // Measures with the header font, or the app text font in bold when the header has none.
        Font hf = header.getFont() != null ? header.getFont() : Config.getAppTextFont().deriveFont(Font.BOLD);
        FontMetrics headerFm = header.getFontMetrics(hf);
        Font cellFont = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
        FontMetrics cellFm = table.getFontMetrics(cellFont);
        FontMetrics boldCellFm = table.getFontMetrics(cellFont.deriveFont(Font.BOLD));
        // 28 px padding is added to each measured width.
        int pad = 28;

        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            TableColumn col = table.getColumnModel().getColumn(i);
            Object hv = col.getHeaderValue();
            String headerText = hv != null ? hv.toString() : "";
            String displayHeader = headerText.isEmpty() ? "" : headerText.toUpperCase(Locale.GERMAN);
            // need is the width of the upper-cased header plus padding; for example, a label
            // measuring 90 px gives need 118, and a column with a minimum of 110 px then gets a
            // minimum of 118.
            int need = displayHeader.isEmpty() ? 0 : headerFm.stringWidth(displayHeader) + pad;
            int modelIx = col.getModelIndex();
            String modelName = table.getModel().getColumnName(modelIx);
            // Each sample string fixes a content width for the column: a date sample here, then
            // sample texts for ID, customer, Rohstoff and the other columns below.
            if ("Auftragsdatum".equals(modelName) || "Produktionsdatum".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("00.00.0000") + pad);
            } else if ("Auftrag Nr.".equals(modelName)) {
                need = Math.max(need, boldCellFm.stringWidth("99999") + pad);
            } else if ("Kunde".equals(modelName)) {
                // Kunde: the minimum is capped at kundePref, the preferred width is raised to at
                // least 170, the maximum is unlimited, and the generic step below is skipped.
                // Example: need 150 gives kundePref 170 and a minimum of min(max(old minimum,
                // 150), 170).
                need = Math.max(need, boldCellFm.stringWidth("WWWWWWWWWW") + pad);
                int kundePref = Math.max(need, 170);
                col.setMinWidth(Math.min(Math.max(col.getMinWidth(), need), kundePref));
                if (col.getPreferredWidth() < kundePref) {
                    col.setPreferredWidth(kundePref);
                }
                col.setMaxWidth(Integer.MAX_VALUE);
                continue;
            } else if ("Rohstoff".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Sonstiges: WWWWW") + pad);
            } else if ("Filtration".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Naturtrüb") + pad);
            } else if ("Filtration".equals(modelName)) {
                need = Math.max(need, cellFm.stringWidth("Frisch ab Presse") + pad);
            } else if ("Anzahl Posten".equals(modelName)) {
                need = Math.max(need, Math.max(headerFm.stringWidth("POSTEN"), cellFm.stringWidth("999")) + pad);
            } else if ("Aktionen".equals(modelName)) {
                need = Math.max(need, 80);
            }
            // Minimum and preferred widths are only raised, never lowered; the maximum is lifted
            // to unlimited only when it is below need.
            if (need > 0) {
                col.setMinWidth(Math.max(col.getMinWidth(), need));
                if (col.getPreferredWidth() < need) {
                    col.setPreferredWidth(need);
                }
                if (col.getMaxWidth() < need) {
                    col.setMaxWidth(Integer.MAX_VALUE);
                }
            }
        }
        // Makes the header pick up the new widths and repaint.
        header.resizeAndRepaint();
    }

    /**
     * Lädt die Hauptaufträge der aktuellen Seite asynchron (SwingWorker).
     * DB-Prüfung, verfügbare Jahre, Hauptaufträge, Bemerkungsflags und Gesperrt-Status
     * laden im Hintergrundthread; die Tabelle wird in {@code done()} auf dem EDT befüllt.
     */
    private boolean ladeHauptauftraege() {
        // The filter values are read on the EDT before the worker starts, so the background thread
        // does not touch Swing components and done() can select the same year again.
        String filter = filterDropdown.getSelectionAsConfigValue();
        String suchtext = suchFeld.getText() != null ? suchFeld.getText().trim() : "";
        String selectedJahr = (String) jahrDropdown.getSelectedItem();
        int pageIndex = Math.max(0, aktuelleUebersichtSeite);
        // A zero-based page times the page size gives the offset; page 2 with 100 rows per page
        // loads rows 200–299.
        int offset = pageIndex * UEBERSICHT_SEITEN_GROESSE;
        int limit = UEBERSICHT_SEITEN_GROESSE;

        // Neue Versions-Token erzeugen; laufenden Worker abbrechen
        // → alte done()-Aufrufe sehen thisVersion != loadVersion und verwerfen Ergebnisse
        final int thisVersion = ++loadVersion;
        // Every caller runs on the EDT (listeners, timers, invokeLater), and done() also runs
        // there, so claiming the version needs no lock. The worker is not interrupted: an interrupt
        // during H2 file IO closes the database file.
        if (currentLoadWorker != null && !currentLoadWorker.isDone()) {
            // cancel(false) only marks the worker as cancelled, so its done() returns early; a
            // query already running is not interrupted.
            currentLoadWorker.cancel(false);
        }

        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            // Results are kept in worker fields and copied into the panel state only in done(), so
            // a superseded load never writes to the shared caches.
            private boolean dbOk = false;
            private final List<Object[]> zeilen = new ArrayList<>();
            private int geladeneGesamtAnzahl = 0;
            private final Map<Integer, String> neueBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueHatAuftragBemerkungen = new HashMap<>();
            private Map<Integer, Boolean> neueGesperrtMap = new HashMap<>();
            private List<Integer> verfuegbareJahre = null;
            private String fehlerMeldung = null;

            @Override
            protected Void doInBackground() {
                // 1) DB-Verfügbarkeit prüfen
                try {
                    // Exceptions from the connection check leave dbOk false, which done() shows as
                    // "database unavailable".
                    dbOk = ProductConfigurationManager.getInstance().isConnectionAvailable();
                } catch (Exception e) {
                    logger.logDebug("DB-Prüfung fehlgeschlagen: " + e.getMessage());
                }

                // Without a connection, or when cancelled, the background work stops early; done()
                // then shows the unavailable message unless the load was superseded.
                if (!dbOk || isCancelled()) return null;

                try {
                    // 2) Verfügbare Jahre laden
                    try {
                        // A failed year query only leaves the year list empty; the page query
                        // still runs.
                        verfuegbareJahre = hauptauftragService.findeVerfuegbareJahre();
                    } catch (SQLException e) {
                        if (!isInterruptionRelated(e) && !isCancelled())
                            logger.logError("Fehler beim Laden der verfügbaren Jahre", e);
                    }

                    // One query returns the page rows and the total count without the LIMIT; the
                    // total drives the page count and the count label.
                    HauptauftragRepo.UebersichtPage page = hauptauftragService.findeAktiveMitKundenUndProduktionSummaryPage(selectedJahr, filter, suchtext, limit, offset);
                    List<Map<String, Object>> hauptauftraege = page.rows();
                    geladeneGesamtAnzahl = page.totalCount();

                    // Alle Haupt-IDs für Bulk-Queries sammeln (N+1 vermeiden)
                    List<Long> alleHauptauftragIds = new ArrayList<>();
                    // The ID key is tried in three spellings; rows without any of them are left
                    // out of the bulk queries.
                    for (Map<String, Object> ha : hauptauftraege) {
                        Object idObj = ha.get("Hauptauftrag_ID");
                        if (idObj == null) idObj = ha.get("HAUPTAUFTRAG_ID");
                        if (idObj == null) idObj = ha.get("hauptauftrag_id");
                        if (idObj != null) alleHauptauftragIds.add(((Number) idObj).longValue());
                    }

                    // 3) Bulk-Bemerkungsflags und Gesperrt-Status in je 1 DB-Aufruf laden (statt N×2)
                    try {
                        // A single bulk query gives each Hauptauftrag's comment flag; a failure
                        // only logs a warning and leaves the map empty, so every row shows as
                        // having no Auftrag comments.
                        Map<Long, Boolean> bemerkungsFlags = auftragService.hasBemerkungenByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : bemerkungsFlags.entrySet()) {
                            neueHatAuftragBemerkungen.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception e) {
                        if (!isInterruptionRelated(e) && !isCancelled())
                            logger.logWarning("Bulk-Laden der Auftrag-Bemerkungsflags fehlgeschlagen: " + e.getMessage());
                    }
                    try {
                        // A single bulk query gives each Hauptauftrag's lock flag; on failure the
                        // map stays empty and every row counts as unlocked.
                        Map<Long, Boolean> gesperrtFlags = produktionService.findeGesperrtStatusByHauptauftragIds(alleHauptauftragIds);
                        for (Map.Entry<Long, Boolean> entry : gesperrtFlags.entrySet()) {
                            neueGesperrtMap.put(entry.getKey().intValue(), Boolean.TRUE.equals(entry.getValue()));
                        }
                    } catch (Exception e) {
                        if (!isInterruptionRelated(e) && !isCancelled())
                            logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + e.getMessage());
                    }

                    // 4) Resultat-Zeilen aufbereiten
                    for (Map<String, Object> hauptauftrag : hauptauftraege) {
                        // Rows without a usable numeric ID are skipped, so they never reach the
                        // table.
                        Object hauptauftragIdObj = hauptauftrag.get("Hauptauftrag_ID");
                        if (hauptauftragIdObj == null) hauptauftragIdObj = hauptauftrag.get("HAUPTAUFTRAG_ID");
                        if (hauptauftragIdObj == null) hauptauftragIdObj = hauptauftrag.get("hauptauftrag_id");
                        if (hauptauftragIdObj == null) continue;

                        int hauptauftragId;
                        try {
                            // A non-Number ID throws ClassCastException here; the row is logged
                            // and skipped.
                            hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                        } catch (Exception e) {
                            logger.logError("Fehler beim Konvertieren der Hauptauftrag_ID: " + hauptauftragIdObj, e);
                            continue;
                        }

                        String kunde = (String) hauptauftrag.get("Kunde");
                        if (kunde == null) kunde = (String) hauptauftrag.get("KUNDE");
                        // A blank customer name becomes "Unbekannt". A blank Ort becomes the
                        // marker "N/A", which is turned back into an empty string for display
                        // further down.
                        if (kunde == null || kunde.trim().isEmpty()) kunde = "Unbekannt";

                        String ort = (String) hauptauftrag.get("Ort");
                        if (ort == null) ort = (String) hauptauftrag.get("ORT");
                        if (ort == null || ort.trim().isEmpty()) ort = "N/A";

                        String land = (String) hauptauftrag.get("Land");
                        if (land == null) land = (String) hauptauftrag.get("LAND");
                        // The country code is appended only for a non-blank Land that is not the
                        // literal text "null". Example: Ort "Bern" with code "XY" gives "Bern
                        // (XY)"; without an Ort it gives "(XY)".
                        if (land != null && !land.trim().isEmpty() && !land.equals("null")) {
                            String countryCode = Config.getDisplayCountryCode(land.trim());
                            if (countryCode != null && !countryCode.trim().isEmpty()) {
                                ort = ort.equals("N/A") || ort.trim().isEmpty()
                                    ? "(" + countryCode.trim() + ")"
                                    : ort + " (" + countryCode.trim() + ")";
                            }
                        }

                        String bemerkung = (String) hauptauftrag.get("Bemerkung");
                        if (bemerkung == null) bemerkung = (String) hauptauftrag.get("BEMERKUNG");
                        // Stored even when empty, so every row on the page has an entry in the new
                        // map.
                        neueBemerkungen.put(hauptauftragId, bemerkung != null ? bemerkung : "");

                        Object datumObj = hauptauftrag.get("Datum");
                        if (datumObj == null) datumObj = hauptauftrag.get("DATUM");
                        Object statusGeaendertAmObj = hauptauftrag.get("StatusGeaendertAm");
                        if (statusGeaendertAmObj == null) statusGeaendertAmObj = hauptauftrag.get("STATUSGEAENDERTAM");
                        // The badge date falls back to the order date when no status-change date
                        // is present.
                        if (statusGeaendertAmObj == null) statusGeaendertAmObj = datumObj;
                        String datum = formatDatumForAnzeige(datumObj);

                        String status = (String) hauptauftrag.get("Status");
                        if (status == null) status = (String) hauptauftrag.get("STATUS");

                        Object anzahlPostenObj = hauptauftrag.get("AnzahlPosten");
                        if (anzahlPostenObj == null) anzahlPostenObj = hauptauftrag.get("ANZAHLPOSTEN");
                        // A missing count shows as 0.
                        int anzahlPosten = anzahlPostenObj != null ? ((Number) anzahlPostenObj).intValue() : 0;

                        String ortAnzeige = ort;
                        // "N/A" and blank values are shown as an empty second line in the Kunde
                        // cell.
                        if (ortAnzeige != null && (ortAnzeige.equals("N/A") || ortAnzeige.trim().isEmpty())) ortAnzeige = "";

                        // FiltrationSummary feeds the first Filtration column (index 7) and
                        // VerarbeitungSummary the second (index 8); the variable names follow this
                        // order.
                        String art = getSummaryValue(hauptauftrag, "ArtSummary");
                        String verarbeitung = getSummaryValue(hauptauftrag, "FiltrationSummary");
                        String haltbarkeit = getSummaryValue(hauptauftrag, "VerarbeitungSummary");

                        Object produktionsdatumObj = hauptauftrag.get("Produktionsdatum");
                        if (produktionsdatumObj == null) produktionsdatumObj = hauptauftrag.get("PRODUKTIONSDATUM");
                        String produktionsdatum = formatDatumForAnzeige(produktionsdatumObj);

                        // Array order must match the ten model columns; Produktionsdatum is filled
                        // at index 3 even while that column is hidden.
                        zeilen.add(new Object[]{
                            hauptauftragId,
                            StatusBadgeTableValue.forProduktionStatus(status, statusGeaendertAmObj),
                            datum,
                            produktionsdatum,
                            new KundeZweiZeilenCellValue(kunde, ortAnzeige),
                            anzahlPosten,
                            art != null ? art : "",
                            verarbeitung != null ? verarbeitung : "",
                            haltbarkeit != null ? haltbarkeit : "",
                            ""  // Aktionen – Renderer liest die Caches
                        });
                    }
                } catch (Exception e) {
                    // Errors caused by interruption or cancellation are neither logged nor
                    // reported; any other error sets fehlerMeldung for done().
                    if (!isInterruptionRelated(e) && !isCancelled()) {
                        fehlerMeldung = ErrorHandler.toUserMessage(e);
                        logger.logError("Fehler beim Laden der Hauptaufträge", e);
                    }
                }
                return null;
            }

            @Override
            protected void done() {
                // A cancelled or superseded worker returns before touching any panel state.
                if (isCancelled() || thisVersion != loadVersion) return; // veraltet

                // Without a database, the DB-dependent controls are disabled and the unavailable
                // card is shown; the caches and rows from before stay as they were.
                if (!dbOk) {
                    dbUnavailable = true;
                    showDatabaseUnavailableMessage();
                    setDbDependentComponentsEnabled(false);
                    return;
                }
                dbUnavailable = false;
                setDbDependentComponentsEnabled(true);

                // initPhase kurz setzen damit jahrDropdown-Update keinen extra Reload auslöst
                initPhase = true;
                // initPhase is true during the rebuild, so the year listener fired by
                // removeAllItems, addItem and setSelectedItem neither saves nor reloads.
                jahrDropdown.removeAllItems();
                // When the year query failed or returned no years, the dropdown stays empty.
                if (verfuegbareJahre != null && !verfuegbareJahre.isEmpty()) {
                    jahrDropdown.addItem("Alle");
                    for (Integer jahr : verfuegbareJahre) {
                        jahrDropdown.addItem(String.valueOf(jahr));
                    }
                }
                if (selectedJahr != null) jahrDropdown.setSelectedItem(selectedJahr);
                initPhase = false;

                // On an error the caches and rows from the previous load stay in place while the
                // error card is shown.
                if (fehlerMeldung != null) {
                    showEmptyMessage("Fehler beim Laden der Daten: " + fehlerMeldung);
                    return;
                }

                // 5) Caches und Tabelle mit vorgeholten Daten befüllen (kein DB-Zugriff mehr)
                bemerkungenMap.clear();
                bemerkungenMap.putAll(neueBemerkungen);
                hatAuftragBemerkungCache.clear();
                hatAuftragBemerkungCache.putAll(neueHatAuftragBemerkungen);
                gesperrtCache.clear();
                gesperrtCache.putAll(neueGesperrtMap);

                // The total count and the page rows are taken over together, so paging and the
                // count label match the rows shown.
                uebersichtGesamtAnzahl = geladeneGesamtAnzahl;
                alleUebersichtZeilen.clear();
                alleUebersichtZeilen.addAll(zeilen);
                // maxPage is the last valid zero-based page; with 250 matches, 100 per page and a
                // tablePageCount of 3, maxPage is 2, and a stale index of 4 is clamped to 2.
                int maxPage = Math.max(0, UIUtils.tablePageCount(uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE) - 1);
                if (aktuelleUebersichtSeite > maxPage) {
                    aktuelleUebersichtSeite = maxPage;
                    // A reload is needed only when the requested page came back empty although
                    // matches exist; the new load uses the clamped index and bumps the version
                    // again.
                    if (uebersichtGesamtAnzahl > 0 && zeilen.isEmpty()) {
                        ladeHauptauftraege();
                        return;
                    }
                }
                // Fills the model from the new rows and updates paging, selection and focus.
                zeigeUebersichtSeite();
                logger.logDebug("Data loaded, table has " + tabelle.getRowCount() + " rows (Seite "
                    + (aktuelleUebersichtSeite + 1) + ", geladen " + alleUebersichtZeilen.size()
                    + ", gesamt " + uebersichtGesamtAnzahl + ")");
            }
        };

        // The worker is stored before execute(), so the next call can cancel it.
        currentLoadWorker = worker;
        // The loading indicator is bound to this worker's lifecycle by the helper.
        ClientButtonActionHelper.bindDelayedLoadingToWorker(worker, ProduktionPanel.this, LOAD_DIALOG_TEXT);
        worker.execute();
        // Returns true as soon as the worker has started; the result of the load arrives later in
        // done().
        return true;
    }

    private void zeigeUebersichtSeite() {
        // An empty page clears the model, updates the count label and buttons, and shows the "no
        // entries" card instead of the table.
        if (alleUebersichtZeilen.isEmpty()) {
            // getDataVector().clear() changes the data without firing an event; the
            // fireTableDataChanged call afterwards informs the table and the sorter.
            modell.getDataVector().clear();
            modell.fireTableDataChanged();
            if (eintragCountLabel != null) {
                eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(0, uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE));
            }
            aktualisiereUebersichtSeitenNavigation(UIUtils.tablePageCount(uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE));
            showEmptyMessage("Keine Einträge vorhanden");
            return;
        }

        int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE);
        // Clamps a page index that is too high or negative; done() has normally clamped it
        // already.
        if (aktuelleUebersichtSeite >= seitenAnzahl && seitenAnzahl > 0) {
            aktuelleUebersichtSeite = seitenAnzahl - 1;
        }
        if (aktuelleUebersichtSeite < 0) {
            aktuelleUebersichtSeite = 0;
        }

        modell.getDataVector().clear();
        for (Object[] zeile : alleUebersichtZeilen) {
            // Each row array is wrapped in a new Vector, the row type DefaultTableModel stores.
            modell.getDataVector().add(new Vector<>(Arrays.asList(zeile)));
        }
        modell.fireTableDataChanged();

        // Shows the page position within the total for the current page index.
        if (eintragCountLabel != null) {
            eintragCountLabel.setText(UIUtils.formatTablePageCountLabel(
                    aktuelleUebersichtSeite, uebersichtGesamtAnzahl, UEBERSICHT_SEITEN_GROESSE));
        }
        aktualisiereUebersichtSeitenNavigation(seitenAnzahl);
        
        // Tabelle anzeigen und sicherstellen, dass Daten sichtbar sind
        showTable();
        
        // Erste Zeile auswählen, wenn Zeilen vorhanden sind
        if (modell.getRowCount() > 0) {
            // Row 0 is selected, so Enter and the actions have a target after every load.
            tabelle.setRowSelectionInterval(0, 0);
        }
        // Scroll-Position am Anfang setzen, damit erste Zeile sichtbar ist
        if (tabelle != null) {
            // Scrolls to the top left, so a new page starts at its first row.
            tabelle.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
        
        // Fokus beim Suchfeld lassen, sonst auf die Tabelle setzen
        if (suchFeld != null && suchFeld.isFocusOwner()) {
            // A load started while typing in the search field leaves focus there, so the next key
            // still goes to the field.
            suchFeld.requestFocusInWindow();
        } else if (tabelle != null) {
            tabelle.requestFocusInWindow();
        }
    }

    private void aktualisiereUebersichtSeitenNavigation(int seitenAnzahl) {
        // A single page hides both buttons; each button is also disabled at its end of the range.
        boolean mehrereSeiten = seitenAnzahl > 1;
        if (btnSeiteZurueck != null) {
            btnSeiteZurueck.setVisible(mehrereSeiten);
            btnSeiteZurueck.setEnabled(aktuelleUebersichtSeite > 0);
        }
        if (btnSeiteWeiter != null) {
            btnSeiteWeiter.setVisible(mehrereSeiten);
            btnSeiteWeiter.setEnabled(aktuelleUebersichtSeite < seitenAnzahl - 1);
        }
    }

    private static String formatDatumForAnzeige(Object datumObj) {
        if (datumObj == null) return "";
        // Subclass checks come first because Timestamp and java.sql.Date both extend
        // java.util.Date; a plain java.util.Date is wrapped in java.sql.Date to reach toLocalDate,
        // and any other value is shown through toString.
        if (datumObj instanceof java.sql.Timestamp) {
            java.sql.Timestamp ts = (java.sql.Timestamp) datumObj;
            return Config.formatDateForDisplay(ts.toLocalDateTime().toLocalDate());
        } else if (datumObj instanceof java.sql.Date) {
            java.sql.Date d = (java.sql.Date) datumObj;
            return Config.formatDateForDisplay(d.toLocalDate());
        } else if (datumObj instanceof java.util.Date) {
            java.util.Date utilDate = (java.util.Date) datumObj;
            java.sql.Date sqlDate = new java.sql.Date(utilDate.getTime());
            return Config.formatDateForDisplay(sqlDate.toLocalDate());
        }
        return datumObj.toString();
    }

    private void showDatabaseUnavailableMessage() {
        // Icon path and short message come from Config; the 18 pt font is smaller than the 24 pt
        // of the empty and error states.
        Icon statusIcon = SvgLoader.loadSvgIcon(
            Config.getDatabaseUnavailableEmptyStateIconPath(),
            48,
            48);
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel, Config.getDatabaseUnavailableShortMessage(), statusIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 18f));
        showUebersichtCard(UEBERSICHT_CARD_EMPTY);
    }

    /**
     * Disables or enables the supported control types anywhere in this panel; labels and panels
     * stay as they are.
     */
    private void setDbDependentComponentsEnabled(boolean enabled) {
        // Alle Buttons und Tabelle deaktivieren/aktivieren
        setComponentsEnabledRecursive(this, enabled);
    }

    /**
     * Recurses through every Container child, so buttons nested in the filter bar, the footer and
     * the table area are all reached.
     */
    private void setComponentsEnabledRecursive(Component c, boolean enabled) {
        if (c instanceof JButton || c instanceof JTable || c instanceof JTextField || c instanceof JComboBox
            || c instanceof JScrollPane) {
            c.setEnabled(enabled);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setComponentsEnabledRecursive(child, enabled);
            }
        }
    }

    /**
     * Used for both "no entries" and load errors; the message text is the only difference.
     */
    private void showEmptyMessage(String message) {
        // LKW-Icon laden
        Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
        UIUtils.applyTableEmptyPlaceholderState(emptyMessageLabel, message, lkwIcon);
        emptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        showUebersichtCard(UEBERSICHT_CARD_EMPTY);
    }

    /**
     * Null-safe, because this can run before the card host exists.
     */
    private void showUebersichtCard(String card) {
        if (uebersichtCardHost != null) {
            ((CardLayout) uebersichtCardHost.getLayout()).show(uebersichtCardHost, card);
            uebersichtCardHost.revalidate();
            uebersichtCardHost.repaint();
        }
    }

    /**
     * Compares by object identity against the stored TableColumn, which stays the same object
     * across removals and re-inserts.
     */
    private boolean istUebersichtProduktionsdatumSpalteSichtbar() {
        if (uebersichtProduktionsdatumSpalte == null) {
            return false;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == uebersichtProduktionsdatumSpalte) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts the stored column at view index 3, between Auftragsdatum and Kunde; it does nothing
     * when there is no stored column or it is already shown.
     */
    private void fuegeUebersichtProduktionsdatumSpalteAmIndexEin() {
        if (uebersichtProduktionsdatumSpalte == null || istUebersichtProduktionsdatumSpalteSichtbar()) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        // Column models other than DefaultTableColumnModel just get the column appended at the
        // end.
        if (!(cm instanceof DefaultTableColumnModel)) {
            cm.addColumn(uebersichtProduktionsdatumSpalte);
            return;
        }
        DefaultTableColumnModel dcm = (DefaultTableColumnModel) cm;
        // The current view order is copied before rebuilding, so every other column keeps its
        // position relative to the rest.
        List<TableColumn> order = new ArrayList<>();
        for (int i = 0; i < dcm.getColumnCount(); i++) {
            order.add(dcm.getColumn(i));
        }
        // Index 3 is limited to the list size; for example, Auftrag Nr., Status, Auftragsdatum,
        // Kunde… becomes Auftrag Nr., Status, Auftragsdatum, Produktionsdatum, Kunde….
        int insertAt = Math.min(UEBERSICHT_VIEW_INDEX_PRODUKTIONSDATUM, order.size());
        order.add(insertAt, uebersichtProduktionsdatumSpalte);
        // All columns are removed and added again in the new order; renderers and widths stay
        // because they are held by the TableColumn objects themselves.
        while (dcm.getColumnCount() > 0) {
            dcm.removeColumn(dcm.getColumn(dcm.getColumnCount() - 1));
        }
        for (TableColumn c : order) {
            dcm.addColumn(c);
        }
    }

    /**
     * Spalte «Produktionsdatum» ein-/ausblenden und Status-Spalte an Badge-Breite bzw. Standardbreite anpassen.
     */
    private void applyProduktionsdatumUndStatusSpaltenBreiten(boolean produktionsdatumSichtbar) {
        // Does nothing when the constructor found no Produktionsdatum column to keep.
        if (uebersichtProduktionsdatumSpalte == null) {
            return;
        }
        TableColumnModel cm = tabelle.getColumnModel();
        if (produktionsdatumSichtbar) {
            // The column is inserted only when missing, so calling this again while visible only
            // sets the widths.
            if (!istUebersichtProduktionsdatumSpalteSichtbar()) {
                fuegeUebersichtProduktionsdatumSpalteAmIndexEin();
            }
            int prodIx = findColumnIndex("Produktionsdatum");
            if (prodIx < 0) {
                return;
            }
            TableColumn prodCol = cm.getColumn(prodIx);
            Component headerComp = tabelle.getTableHeader();
            Font hf = (headerComp != null && headerComp.getFont() != null)
                ? headerComp.getFont()
                : Config.getAppTextFont().deriveFont(Font.BOLD);
            FontMetrics fm = headerComp != null ? headerComp.getFontMetrics(hf) : tabelle.getFontMetrics(hf);
            // The width of the upper-case header plus 32 px, but at least 140 px; the maximum is
            // unlimited.
            int headerTextBreite = fm.stringWidth("PRODUKTIONSDATUM") + 32;
            int prodBreite = Math.max(140, headerTextBreite);
            prodCol.setMinWidth(prodBreite);
            prodCol.setPreferredWidth(prodBreite);
            prodCol.setMaxWidth(Integer.MAX_VALUE);

            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                Font tf = tabelle.getFont() != null ? tabelle.getFont() : Config.getAppTextFont();
                FontMetrics fmSt = tabelle.getFontMetrics(tf.deriveFont(Font.BOLD));
                // The Status width is sized for the bold text "abgeschlossen" plus 44 px and kept
                // within 140–260 px; the minimum is 18 px less but at least 130. Example: 100 px
                // of text gives 144 preferred and a minimum of 130.
                int statusBadgeBreite = fmSt.stringWidth("abgeschlossen") + 44;
                int statPref = Math.max(140, Math.min(statusBadgeBreite, 260));
                // The minimum is at least 130 px even when the preferred width is small.
                st.setMinWidth(Math.max(130, statPref - 18));
                st.setPreferredWidth(statPref);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        } else {
            // Hiding removes the column only from the view; its model data stays.
            if (istUebersichtProduktionsdatumSpalteSichtbar()) {
                tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
            }
            int statIx = findColumnIndex("Status");
            if (statIx >= 0) {
                TableColumn st = cm.getColumn(statIx);
                // Hiding resets Status to the fixed 140 px standard width.
                st.setMinWidth(UEBERSICHT_STATUS_SPALTE_STANDARD_BREITE);
                st.setPreferredWidth(UEBERSICHT_STATUS_SPALTE_STANDARD_BREITE);
                st.setMaxWidth(Integer.MAX_VALUE);
            }
        }
        // Runs the header-based width pass again, because the column set changed.
        ensureUebersichtColumnWidthsForHeaders(tabelle);
        if (tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().resizeAndRepaint();
        }
        if (scrollPane != null) {
            // Spreads the available viewport width over the columns according to the overview
            // weights.
            UIUtils.distributeTableViewportByColumnWeights(
                tabelle, scrollPane, UIUtils.produktionUebersichtColumnWeights());
        }
    }

    /**
     * Returns the view index of the first column whose model name matches exactly, or -1 when no
     * column in the view has that name, for example Produktionsdatum while it is hidden.
     */
    private int findColumnIndex(String columnName) {
        TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            int modelIx = cm.getColumn(i).getModelIndex();
            // The names come from the model's column identifiers, not from the header labels, so
            // "Anzahl Posten" is found even though the header shows "Posten".
            if (tabelle.getModel().getColumnName(modelIx).equals(columnName)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Zeigt die Tabelle an und stellt sicher, dass sie interagierbar ist.
     */
    private void showTable() {
        // Switches to the table card before the viewport check is queued.
        showUebersichtCard(UEBERSICHT_CARD_TABLE);
        
        // Nur wenn die ScrollPane-Viewport keine gültige Größe hat, Standard-Größe setzen
        SwingUtilities.invokeLater(() -> {
                // Runs after the layout pass, when the viewport has its real size; only a zero or
                // negative size gets the 800×600 fallback.
                if (scrollPane != null && scrollPane.getViewport() != null) {
                    Dimension viewportSize = scrollPane.getViewport().getSize();
                    if (viewportSize == null || viewportSize.width <= 0 || viewportSize.height <= 0) {
                        // Nur wenn Viewport-Größe ungültig ist, setze Standard-Größe
                        scrollPane.getViewport().setPreferredSize(DEFAULT_VIEWPORT_SIZE);
                    }
                }
            });
        
        revalidate();
        repaint();
    }

    /** Hauptauftrag_ID aus aktueller Tabellenzeile für den Lieferschein-Druckmenü-Eintrag. */
    private Integer leseSelektierteHauptauftragIdFuerLieferschein() {
        // No selection or no model gives the same warning as an unreadable ID, and null is
        // returned.
        int row = (tabelle != null) ? tabelle.getSelectedRow() : -1;
        if (row < 0 || modell == null) {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie zuerst eine Zeile in der Tabelle aus.",
                "Keine Zeile ausgewählt",
                JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        // The view row is converted, because the overview is sortable.
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object idObj = modell.getValueAt(modelRow, 0);
        if (idObj instanceof Number) {
            return ((Number) idObj).intValue();
        }
        // A non-Number ID is parsed from its text; a failure falls through to the warning.
        if (idObj != null) {
            try {
                return Integer.parseInt(idObj.toString());
            } catch (NumberFormatException ignored) {
                // Fallthrough
            }
        }
        // Same warning as for no selection; the caller treats the null result as "do nothing".
        JOptionPane.showMessageDialog(
            UIUtils.dialogParent(this),
            "Bitte wählen Sie zuerst eine Zeile in der Tabelle aus.",
            "Keine Zeile ausgewählt",
            JOptionPane.WARNING_MESSAGE
        );
        return null;
    }

    /**
     * Builds the Bearbeiten/Löschen menu for one overview row, shown at the click position.
     */
    private void showUebersichtAktionenMenu(int row, MouseEvent e) {
        if (row < 0 || row >= tabelle.getRowCount()) {
            return;
        }
        int modelRow = tabelle.convertRowIndexToModel(row);
        // Spalte "Auftrag Nr." enthält die Hauptauftrag_ID
        Object hauptauftragIdObj = modell.getValueAt(modelRow, 0);
        if (hauptauftragIdObj == null) {
            return;
        }
        // A Number ID is unboxed; any other value is parsed from its text and throws
        // NumberFormatException when it is not numeric.
        int hauptauftragId = hauptauftragIdObj instanceof Number
            ? ((Number) hauptauftragIdObj).intValue()
            : Integer.parseInt(hauptauftragIdObj.toString());

        // Uses the lock cache of the last load; handleProduktionLoeschen checks each position
        // against the database again before deleting.
        boolean istGesperrt = Boolean.TRUE.equals(gesperrtCache.get(hauptauftragId));

        ImageIcon bearbeitenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 16, 16);
        ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16, 16);

        JPopupMenu menu = new JPopupMenu();
        JMenuItem bearbeitenItem = new JMenuItem("Bearbeiten", bearbeitenIcon);
        bearbeitenItem.addActionListener(ev -> {
            // Selektion auf diese Zeile setzen und handleRowSelection() ausloesen
            tabelle.setRowSelectionInterval(row, row);
            handleRowSelection();
        });
        menu.add(bearbeitenItem);

        JMenuItem loeschenItem = new JMenuItem("Löschen", mullIcon);
        loeschenItem.setEnabled(!istGesperrt);
        if (istGesperrt) {
            loeschenItem.setToolTipText("Löschen nicht möglich – Produktion ist freigegeben");
        }
        // The view row captured when the menu opened is passed on; the handler checks its bounds
        // again.
        loeschenItem.addActionListener(ev -> handleProduktionLoeschen(row));
        menu.add(loeschenItem);

        // The menu appears at the click position inside the table.
        menu.show(tabelle, e.getX(), e.getY());
    }

    /**
     * Opens the Hauptauftrag comments dialog for a view row; out-of-range rows and null IDs are
     * ignored.
     */
    private void showBemerkungPopup(int row) {
        if (row < 0 || row >= tabelle.getRowCount()) return;
        // Hauptauftrag_ID aus Spalte 0 extrahieren
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object hauptauftragIdObj = modell.getValueAt(modelRow, 0);
        if (hauptauftragIdObj == null) return;
        // The ID is parsed from its text form, which also works for the Integer stored by the
        // worker.
        int hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
        gui.dialog.BemerkungenDialog.showForHauptauftrag(this, hauptauftragId);
    }

    /**
     * Lädt ein Raster-Icon aus dem Klassenpfad.
     * @param pngPath Pfad zur Bilddatei (Ressourcenpfad)
     * @param width Breite in Pixel
     * @param height Höhe in Pixel
     * @return ImageIcon oder null bei Fehler
     */
    private ImageIcon loadPNGIcon(String pngPath, int width, int height) {
        return UIUtils.loadClasspathRasterIcon(pngPath, width, height);
    }

    /**
     * Erstellt ein Auge-Icon als BufferedImage (fallback, nicht verwendet)
     * @param width Breite in Pixel
     * @param height Höhe in Pixel
     * @return Image mit dem gezeichneten Auge-Icon
     */
    private java.awt.Image createEyeIcon(int width, int height) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g2d = image.createGraphics();
            
            // Anti-Aliasing und Rendering-Qualität maximieren
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            
            // Hintergrund transparent
            g2d.setColor(new java.awt.Color(0, 0, 0, 0));
            g2d.fillRect(0, 0, width, height);
            
            // Auge zeichnen (blau) - größer und kontrastreicher
            g2d.setColor(new java.awt.Color(0, 102, 204)); // Blau
            int eyeWidth = width - 1;
            int eyeHeight = (int)(height * 0.7);
            int eyeX = 0;
            int eyeY = (height - eyeHeight) / 2;
            
            // Silhouette des Auges (oval) - dicke Linie
            g2d.setStroke(new java.awt.BasicStroke(1.5f));
            g2d.drawOval(eyeX, eyeY, eyeWidth, eyeHeight);
            
            // Pupille (dunkelblau/schwarz in der Mitte) - größer
            int pupilSize = Math.min(eyeWidth, eyeHeight) / 2;
            int pupilX = eyeX + (eyeWidth - pupilSize) / 2;
            int pupilY = eyeY + (eyeHeight - pupilSize) / 2;
            g2d.setColor(new java.awt.Color(0, 51, 102)); // Dunkelblau
            g2d.fillOval(pupilX, pupilY, pupilSize, pupilSize);
            
            // Weißer Highlight-Punkt in der Pupille für bessere Sichtbarkeit
            int highlightSize = Math.max(1, pupilSize / 4);
            g2d.setColor(new java.awt.Color(255, 255, 255, 200));
            g2d.fillOval(pupilX + pupilSize / 3, pupilY + pupilSize / 4, highlightSize, highlightSize);
            
            g2d.dispose();
            
            return image;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Erstellt ein graues Icon für deaktivierte Zustände.
     * @param originalIcon Das Original-Icon
     * @return Ein graues Icon, bei Fehler das Original-Icon
     */
    private ImageIcon createGrayIcon(ImageIcon originalIcon) {
        if (originalIcon == null) {
            return null;
        }
        try {
            java.awt.Image originalImage = originalIcon.getImage();
            java.awt.image.BufferedImage grayImage = new java.awt.image.BufferedImage(
                originalImage.getWidth(null),
                originalImage.getHeight(null),
                java.awt.image.BufferedImage.TYPE_INT_ARGB
            );

            java.awt.Graphics2D g2d = grayImage.createGraphics();
            g2d.drawImage(originalImage, 0, 0, null);

            // Graueffekt durch Transparenz und Farbüberlagerung
            g2d.setComposite(java.awt.AlphaComposite.getInstance(
                java.awt.AlphaComposite.SRC_ATOP, 0.5f));
            g2d.setColor(java.awt.Color.GRAY);
            g2d.fillRect(0, 0, grayImage.getWidth(), grayImage.getHeight());
            g2d.dispose();
            
            return new ImageIcon(grayImage);
        } catch (Exception e) {
            return originalIcon;
        }
    }
    
    /**
     * Behandelt das Löschen bzw. Wiederherstellen einer Produktion innerhalb des Dialogs.
     * @param row Die Zeile in der Tabelle
     * @param subModel Das Tabellenmodell
     * @param dialog Der Dialog für die Bestätigungsmeldung
     * @param finalSubModel Finales Tabellenmodell
     * @param finalCenterPanel Finales Center-Panel
     * @param geloeschteProduktionenSichtbar Flag für sichtbare gelöschte Produktionen
     * @param subTabelle Die Tabelle
     */
    private void handleProduktionLoeschenInDialog(int row, DefaultTableModel subModel, JDialog dialog,
                                                  DefaultTableModel finalSubModel, JPanel finalCenterPanel,
                                                  boolean[] geloeschteProduktionenSichtbar, JTable subTabelle) {
        // Works on a row index of the unsorted positions table. Rows outside the model are
        // ignored, and the current delete status is read from the database before choosing between
        // restore and delete.
        if (row < 0 || row >= subModel.getRowCount()) {
            return;
        }
        
        // Auftrag ID aus der befuellten Zeile lesen
        Object auftragIdObj = subModel.getValueAt(row, SUBAUF_DIALOG_COL_ID);
        int auftragId;
        // Accepts a Number or a parsable String ID; any other type is logged and nothing happens.
        if (auftragIdObj instanceof Number) {
            auftragId = ((Number) auftragIdObj).intValue();
        } else if (auftragIdObj instanceof String) {
            auftragId = Integer.parseInt((String) auftragIdObj);
        } else {
            logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(), 
                new Exception("Invalid Auftrag_ID type"));
            return;
        }
        
        // autoritative Freigabe-Pruefung
        try {
            // The newest production of the position decides; a non-null reason from
            // begruendungLoeschenGesperrt blocks the action and is shown to the user as it is.
            ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
            if (produktion != null) {
                long prodId = produktion.getProdId();
                String sperre = produktionService.begruendungLoeschenGesperrt(prodId);
                if (sperre != null) {
                    JOptionPane.showMessageDialog(dialog, sperre, "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        } catch (Exception ex) {
            // If the lock check itself fails, only a warning is logged and the restore or delete
            // flow continues.
            logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
        }
        
        // Prüfen, ob der Auftrag gelöscht ist
        try {
            // The database status decides restore versus delete, not the dialog's map, so both
            // menu items lead here.
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag == null) {
                JOptionPane.showMessageDialog(dialog, "Produktion konnte nicht gefunden werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            String deleteStatus = auftrag.getDeleteStatus();
            // "deleted" and "archived" both count as deleted, and selecting the row offers a
            // restore.
            boolean istGeloescht = deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus));
            
            if (istGeloescht) {
                // Wiederherstellen - Nachfrage-Dialog mit "Ja"/"Nein"
                int confirm = JOptionPane.showConfirmDialog(dialog,
                     "Möchten Sie die Produktion " + auftragId + " wirklich wiederherstellen?",
                     "Produktion wiederherstellen",
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.QUESTION_MESSAGE);
                
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // The Auftrag is restored first, then each of its productions that
                        // IdFilterUtils reports as soft-deleted or archived.
                        auftragService.wiederherstelleAuftrag(auftragId);
                        
                        // Alle Produktionen für diesen Auftrag wiederherstellen
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            // Only soft-deleted or archived productions are restored; the others
                            // stay as they are.
                            if (IdFilterUtils.isSoftDeletedOrArchived(prod.getDeleteStatus(), prod.getArchiviertAm())) {
                                produktionService.wiederherstelleProduktion(prod.getProdId());
                            }
                        }
                        
                        // Status-Label aktualisieren
                        auftrag = auftragService.findById(auftragId);
                        if (auftrag != null) {
                            // The status cell is refreshed from the reloaded Auftrag; the row
                            // stays where it is.
                            subModel.setValueAt(auftrag.getStatus(), row, SUBAUF_DIALOG_COL_STATUS);
                        }
                        
                        // Erfolgsmeldung
                        JOptionPane.showMessageDialog(dialog,
                            "Produktion " + auftragId + " wurde erfolgreich wiederhergestellt.",
                            "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);
                        
                        // Dialog aktualisieren, ohne ein neues Fenster zu oeffnen
                        SwingUtilities.invokeLater(() -> {
                            // Revalidate and repaint are queued, so they run after the message
                            // dialog has closed.
                            dialog.revalidate();
                            dialog.repaint();
                        });
                        
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Wiederherstellen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog,
                            "Fehler beim Wiederherstellen: " + e.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                // Bestätigungsdialog anzeigen
                int confirm = JOptionPane.showConfirmDialog(dialog,
                    "Möchten Sie die Produktion " + auftragId + " wirklich löschen?",
                    "Produktion löschen bestätigen",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                
                if (confirm == JOptionPane.YES_OPTION) {
                    // Every production of the Auftrag is marked "deleted" and saved, then the
                    // Auftrag itself is marked.
                    try {
                        // Alle Produktionen für den Auftrag weich löschen
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            // Soft delete: the DTO is changed and saved through
                            // aktualisiereProduktion, so the record stays in the database.
                            prod.setDeleteStatus("deleted");
                            produktionService.aktualisiereProduktion(prod);
                        }
                        
                        // Auftrag als geloescht markieren
                        auftragService.setzeDeleteStatus(auftragId, "deleted");
                        // Logged at info level for each position deleted through this menu.
                        logger.logInfo("Subauftrag " + auftragId + " wurde als gelöscht markiert (über Mülleimer-Icon)");
                        
                        // Status-Label aktualisieren
                        auftrag = auftragService.findById(auftragId);
                        // The reloaded Auftrag also gives the Hauptauftrag ID used below.
                        if (auftrag != null) {
                            subModel.setValueAt(auftrag.getStatus(), row, SUBAUF_DIALOG_COL_STATUS);
                        }
                        
                        // Pruefen, ob der Hauptauftrag ebenfalls auf "geloescht" gesetzt werden muss
                        if (auftrag != null && auftrag.getHauptauftragId() != null) {
                            // The Hauptauftrag status is corrected first, then it is checked
                            // whether the Hauptauftrag itself must now be marked as deleted.
                            long hauptauftragId = auftrag.getHauptauftragId();
                            hauptauftragService.korrigiereStatus(hauptauftragId);
                            hauptauftragService.pruefeUndMarkiereHauptauftragAlsGeloescht(hauptauftragId);
                        }
                        
                        // Erfolgsmeldung
                        JOptionPane.showMessageDialog(dialog,
                            "Produktion " + auftragId + " wurde erfolgreich gelöscht.",
                            "Erfolg",
                            JOptionPane.INFORMATION_MESSAGE);
                        
                        // Dialog aktualisieren, ohne ein neues Fenster zu oeffnen
                        SwingUtilities.invokeLater(() -> {
                            // Wenn gelöschte Produktionen nicht angezeigt werden, aus Tabelle entfernen
                            if (!geloeschteProduktionenSichtbar[0] && row >= 0 && row < finalSubModel.getRowCount()) {
                                // While deleted positions are shown, the row stays in the table;
                                // otherwise it is removed by its index.
                                finalSubModel.removeRow(row);
                            }

                            // Prüfe ob Tabelle leer ist nach dem Löschen
                            if (finalSubModel.getRowCount() == 0 && !geloeschteProduktionenSichtbar[0]) {
                                // Tabelle ist leer - Placeholder anzeigen statt leerer Tabelle
                                finalCenterPanel.removeAll();
                                // The last remaining row was removed, so the truck placeholder
                                // replaces the table, as in the toggle handler.
                                finalCenterPanel.setBackground(Color.WHITE);

                                // LKW-Icon laden
                                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, SwingConstants.CENTER);
                                placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                                placeholderLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
                                placeholderLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                                finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);

                                finalCenterPanel.revalidate();
                                finalCenterPanel.repaint();
                            }

                            dialog.revalidate();
                            dialog.repaint();
                            subTabelle.repaint();
                        });
                        
                        // Übersicht nach dem Löschen einer Produktion neu laden
                        SwingUtilities.invokeLater(() -> {
                            // Queued separately, so the overview reload starts after the dialog
                            // has been updated.
                            ladeHauptauftraege();
                        });
                        
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Löschen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog,
                            "Fehler beim Löschen: " + e.getMessage(),
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen des DeleteStatus", e);
            JOptionPane.showMessageDialog(dialog,
                "Fehler beim Laden der Produktionsdaten: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Deletes a whole Hauptauftrag from the overview after checking every position's lock and
     * asking the user to confirm.
     */
    private void handleProduktionLoeschen(int viewRow) {
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) {
            return;
        }

        // The view row is converted, because the overview is sortable.
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        // Spalte "Auftrag Nr." enthält die Hauptauftrag_ID
        Object hauptauftragIdObj = modell.getValueAt(modelRow, 0);
        
        if (hauptauftragIdObj == null) {
            CommonUtils.showError(this, "Fehler: Auftrag-ID nicht gefunden.");
            return;
        }

        int hauptauftragId;
        try {
            // Parsed from the text form; a non-numeric value shows an error and nothing is
            // deleted.
            hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
        } catch (NumberFormatException e) {
            CommonUtils.showError(this, "Fehler: Ungültige Auftrag-ID.");
            return;
        }

        // Kundenname für die Bestätigungsnachricht abrufen (Spalte 4 = KUNDE)
        String kunde = "";
        // Model column 4 normally holds a KundeZweiZeilenCellValue; any other value is cut at the
        // first comma, for example "Name, Ort" becomes "Name".
        Object kundeObj = modell.getValueAt(modelRow, 4);
        if (kundeObj instanceof KundeZweiZeilenCellValue) {
            kunde = ((KundeZweiZeilenCellValue) kundeObj).getName();
        } else if (kundeObj != null) {
            String text = kundeObj.toString();
            int komma = text.indexOf(',');
            // A comma at index 0 or no comma keeps the whole text.
            kunde = komma > 0 ? text.substring(0, komma).trim() : text;
        }

        // autoritative Freigabe-Pruefung ueber alle Subauftraege dieses Hauptauftrags
        try {
            // Every position is checked against the database; the first lock reason found stops
            // the deletion.
            List<AuftragDTO> auftragDTOs = auftragService.findByHauptauftrag(hauptauftragId);
            for (AuftragDTO auftrag : auftragDTOs) {
                ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
                if (produktion != null) {
                    long prodId = produktion.getProdId();
                    String sperre = produktionService.begruendungLoeschenGesperrt(prodId);
                    if (sperre != null) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(ProduktionPanel.this), sperre, "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }
        } catch (Exception ex) {
            logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
        }

        // Bestätigungsnachricht
        String message = "Möchten Sie wirklich den Auftrag " + hauptauftragId;
        // The customer part is added only when known; for example, ID 42 with customer "X" gives
        // "…den Auftrag 42 (Kunde: X) und die damit verbundenen Produktionen löschen?".
        if (!kunde.isEmpty()) {
            message += " (Kunde: " + kunde + ")";
        }
        message += " und die damit verbundenen Produktionen löschen?";

        // Bestätigungsdialog anzeigen
        boolean bestaetigt = CommonUtils.showConfirm(this, message, "Produktion löschen");
        // Declining the confirmation leaves everything unchanged.
        if (!bestaetigt) {
            return;
        }

        // The productions are deleted first, then the Hauptauftrag is marked "deleted" so it no
        // longer appears in the overview; the returned count only chooses the success text.
        try {
            // Alle Produktionen für diesen Hauptauftrag löschen
            int geloeschtCount = produktionService.loescheProduktionenByHauptauftrag(hauptauftragId);
            
            // Hauptauftrag weich löschen (damit er nicht mehr in der Übersicht erscheint)
            hauptauftragService.setzeDeleteStatus(hauptauftragId, "deleted");
            
            // The count of productions deleted selects which success message is shown.
            if (geloeschtCount > 0) {
                CommonUtils.showSuccess(this, geloeschtCount + " Produktion(en) und Auftrag erfolgreich gelöscht.");
            } else {
                CommonUtils.showSuccess(this, "Auftrag erfolgreich gelöscht.");
            }
            
            // Tabelle nach dem Löschen der Produktionen aktualisieren
            SwingUtilities.invokeLater(() -> {
                // The reload is queued, so it runs after the success dialog has closed.
                ladeHauptauftraege();
            });
        } catch (SQLException e) {
            logger.logError("Fehler beim Löschen der Produktionen und des Hauptauftrags", e);
            CommonUtils.showError(this, "Fehler beim Löschen: " + e.getMessage());
        }
    }

    /**
     * Lädt ein Icon aus dem Resources-Verzeichnis.
     * 
     * @param resourcePath Pfad zur Ressource
     * @param size Größe des Icons in Pixel
     * @return Skaliertes Icon oder null bei Fehler
     */
    private ImageIcon loadIcon(String resourcePath, int size) {
        try {
            java.io.InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (is == null) {
                return null;
            }
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(is);
            if (image == null) {
                return null;
            }
            java.awt.image.BufferedImage scaled = util.ImageUtils.scaleImage(image, size, size);
            return scaled != null ? new ImageIcon(scaled) : null;
        } catch (Exception e) {
            logger.logWarning("Konnte Icon nicht laden: " + resourcePath + " - " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public void addNotify() {
        // Registers for global refresh events when the panel joins a displayable component tree;
        // super.addNotify() runs first.
        super.addNotify();
        DataRefreshManager.getInstance().addListener(this);
    }
    
    @Override
    public void removeNotify() {
        // Unregisters before super.removeNotify(), so a detached panel no longer gets refresh
        // events.
        DataRefreshManager.getInstance().removeListener(this);
        super.removeNotify();
    }
    
    @Override
    public void onDataRefresh() {
        // Refresh events arriving during initPhase are ignored, so they cannot start a load
        // alongside the first one.
        if (initPhase) {
            // Vor dem ersten User-Refresh nicht triggern, sonst entstehen zwei DB-Ladevorgaenge parallel.
            return;
        }
        // Only a visible panel reloads; a hidden one shows fresh data at its next filter change,
        // refresh or dialog close.
        if (isShowing()) {
            ladeHauptauftraege();
        }
    }
}
