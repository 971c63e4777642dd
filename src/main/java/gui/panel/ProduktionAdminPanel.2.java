package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.LicenseChecker;
import core.LizenzManager;
import gui.DesignTokens;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellValue;
import gui.component.StatusBadgeTableValue;
import gui.dialog.AuftragErfassenDialog;
import gui.dialog.GeloeschteProduktionenDialog;
import gui.dialog.ManuelleProduktionDialog;
import gui.util.ProduktionDialogLayout;
import gui.util.TableLongPressSupport;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import model.AuftragStatus;
import service.HauptauftragService;

import util.BasePanel;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

    private static final LogManager logger = LogManager.getInstance();
    private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240);
    // 0=Auswahl-Checkbox, 1+ Produktions-Spalten (ModelIndex: Produktionsdatum=4)
    private static final int[] UEBERSICHT_SPALTEN_BREITEN = {0, 110, 140, 130, 140, 170, 70, 140, 130, 150, 80};

    private JTable tabelle;
    private TableColumn uebersichtProduktionsdatumSpalte;
    private DefaultTableModel modell;

    private JTextField suchFeld;
    private CheckBoxMultiSelectCombo filterDropdown;
    private JComboBox<String> jahrDropdown;
    private JButton btnSeiteZurueck;
    private JButton btnSeiteWeiter;
    private JLabel eintragCountLabel;
    /**
     * The total count of matching entries drives the page count, and aktuelleUebersichtSeite is
     * the zero-based page index. Every filter change resets the page to 0.
     */
    private int uebersichtGesamtAnzahl = 0;
    private int aktuelleUebersichtSeite = 0;

    private final LizenzManager lizenz;

    // Flag to prevent event listeners from firing during initialization
    private boolean initPhase = true;

    private Timer searchTimer;

    private JScrollPane scrollPane;
    private JLabel emptyMessageLabel;
    private JPanel uebersichtCardHost;

    // Export button
    private JButton btnExportieren;

    /** Mehrfachauswahl in der Übersicht. */
    private boolean uebersichtMultiSelectMode = false;

    /** IDs der in der Mehrfachauswahl markierten Aufträge. */
    private final LinkedHashSet<Long> uebersichtMultiSelectIds = new LinkedHashSet<>();
    /** Auswahl-Spalte der Übersichtstabelle (nur Übersicht). */
    private TableColumn uebersichtAuswahlSpalte;
    private TableLongPressSupport.Handle uebersichtLongPressHandle;

    // Cache für Bemerkungen, Gesperrt-Status und Auftragsbemerkung
    private Map<Integer, String> bemerkungenMap = new HashMap<>();
    /**
     * Both maps are keyed by the int ID from model column 1 and read only by the Aktionen
     * renderer. A missing key means no remark or not locked.
     */
    private Map<Integer, Boolean> hatAuftragBemerkungCache = new HashMap<>();
    private Map<Integer, Boolean> gesperrtCache = new HashMap<>();

    private final HauptauftragService hauptauftragService;

    /** Status-Filter des Journals, wird mit dem Übersichts-Filter synchronisiert. */
    private CheckBoxMultiSelectCombo journalStatusFilter;

    /**
     * Builds the overview tab: a filter bar with search, status, year and paging; a sortable table
     * with a selection column and an Aktionen column; and a footer of entry buttons. All filter
     * listeners stay inactive until initPhase is cleared, and this method leaves it set.
     */
    private JPanel createUebersichtPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);

        // Use standardized filter bar panel
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Color.WHITE);

        // Search field with debouncing
        suchFeld = new JTextField(20);
        // Each key release restarts a 500 ms one-shot timer, so the reload runs once, 500 ms after
        // the last keystroke. The page resets to 0 because the filtered result count changes.
        searchTimer = new Timer(500, e -> {
            if (!initPhase) {
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });
        searchTimer.setRepeats(false);
        suchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                searchTimer.restart();
            }
        });

        // Status-Filter: Mehrfachauswahl
        String[] statusOptions = new String[AuftragStatus.filterLabels().length + 1];
        // Index 0 holds "Alle", followed by the status labels, so the array is one longer than
        // filterLabels().
        statusOptions[0] = "Alle";
        System.arraycopy(AuftragStatus.filterLabels(), 0, statusOptions, 1, AuftragStatus.filterLabels().length);
        filterDropdown = new CheckBoxMultiSelectCombo(statusOptions);
        String savedStatus = Config.getValue("produktionadmin.status.filter", "Alle");
        // The saved selection is applied before the listener is added, so restoring it neither
        // writes the config back nor reloads.
        filterDropdown.setSelectionFromConfigValue(savedStatus);
        // The new selection is persisted and copied to the journal's status filter, which may
        // still be null here. The list restarts at page 0.
        filterDropdown.addSelectionChangeListener(() -> {
            if (!initPhase) {
                Config.setValue("produktionadmin.status.filter", filterDropdown.getSelectionAsConfigValue());
                Config.saveProperties();
                if (journalStatusFilter != null) {
                    journalStatusFilter.setSelectionFromConfigValue(filterDropdown.getSelectionAsConfigValue());
                }
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });
        jahrDropdown = new JComboBox<>();
        // Jahr-Filter: verfügbare Jahre laden
        ladeVerfuegbareJahreFuerHauptFilter();
        
        String savedJahr = Config.getValue("produktionadmin.jahr.filter", "Alle");
        // For the non-editable combo box, setSelectedItem leaves the selection unchanged when the
        // saved year is not among the loaded years.
        jahrDropdown.setSelectedItem(savedJahr);
        jahrDropdown.addActionListener(e -> {
            if (!initPhase) {
                String selectedJahr = (String) jahrDropdown.getSelectedItem();
                // The selection can be null, for example when no years were loaded. In that case
                // the config is not written, but the list still reloads.
                if (selectedJahr != null) {
                    Config.setValue("produktionadmin.jahr.filter", selectedJahr);
                    Config.saveProperties();
                }
                aktuelleUebersichtSeite = 0;
                ladeHauptauftraege();
            }
        });

        // Create left panel for Label + Textfield groups (standardized layout)
        FlowLayout filterLeftLayout = UIUtils.createFilterBarFlowLayout(FlowLayout.LEFT);

        JPanel filterLeftPanel = new JPanel(filterLeftLayout);
        filterLeftPanel.setBackground(Color.WHITE);

        // Create right panel for buttons (Aktualisieren)
        FlowLayout filterRightLayout = UIUtils.createFilterBarFlowLayout(FlowLayout.RIGHT);

        JPanel filterRightPanel = new JPanel(filterRightLayout);
        filterRightPanel.setBackground(Color.WHITE);

        // Einheitliche Höhe und Stil der Filter-Controls
        ProduktionDialogLayout.applyFilterBarControlHeights(suchFeld, filterDropdown, jahrDropdown);
        UIUtils.applyRoundedFilterFieldStyle(suchFeld, filterDropdown, jahrDropdown);

        // Apply universal font to filter bar fields
        Font filterLabelFont = Config.getAppTextFont();
        suchFeld.setFont(filterLabelFont);
        filterDropdown.setFont(filterLabelFont);
        jahrDropdown.setFont(filterLabelFont);

        JLabel sucheLabel = UIUtils.createFilterBarLabel("Suche:");
        JLabel statusLabel = UIUtils.createFilterBarLabel("Status:");
        JLabel jahrLabel = UIUtils.createFilterBarLabel("Jahr:");

        filterLeftPanel.add(sucheLabel);
        filterLeftPanel.add(suchFeld);
        filterLeftPanel.add(statusLabel);
        filterLeftPanel.add(filterDropdown);
        filterLeftPanel.add(jahrLabel);
        filterLeftPanel.add(jahrDropdown);

        // Refresh button for overview
        ImageIcon uebersichtRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 20, 20);
        ImageIcon uebersichtPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 20, 20);
        ImageIcon uebersichtKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 20, 20);
        JButton uebersichtRefreshBtn = new JButton();
        uebersichtRefreshBtn.setToolTipText("Aktualisieren");
        if (uebersichtRefreshIcon != null) {
            uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
        }
        uebersichtRefreshBtn.setText("");
        UIUtils.applyFilterBarIconButtonStyle(uebersichtRefreshBtn);
        // All statuses are corrected in the database before reloading. If the correction fails,
        // nothing is reloaded. The cross icon stays visible while the modal error dialog is open
        // and is reset once the dialog is closed.
        uebersichtRefreshBtn.addActionListener(e -> {
            try {
                hauptauftragService.korrigiereAlleStatus();
            } catch (java.sql.SQLException ex) {
                logger.logError("Fehler bei Status-Aktualisierung", ex);
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon);
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Nicht erfolgreich.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
                return;
            }
            boolean ok = ladeHauptauftraege();
            if (ok) {
                if (uebersichtPrufenIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtPrufenIcon);
                }
                // After a successful reload, the check icon is shown for 3000 ms and then switched
                // back to the refresh icon by a one-shot timer.
                Timer restoreTimer = new Timer(3000, ev -> {
                    if (uebersichtRefreshIcon != null) uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                });
                restoreTimer.setRepeats(false);
                restoreTimer.start();
            } else {
                if (uebersichtKreuzIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtKreuzIcon);
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Aufträge.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                if (uebersichtRefreshIcon != null) {
                    uebersichtRefreshBtn.setIcon(uebersichtRefreshIcon);
                }
            }
        });

        // Export button in overview
        ImageIcon uebersichtExportIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 20, 20);
        btnExportieren = new JButton();
        // The tooltip mentions the XML export only while ERP transfer is active. It is evaluated
        // once, when the panel is built.
        btnExportieren.setToolTipText(LicenseChecker.istErpTransferAktiv(null)
                ? "Export: Produktionsübersicht oder AgroOffice-XML"
                : "Export: Produktionsübersicht");
        if (uebersichtExportIcon != null) {
            btnExportieren.setIcon(uebersichtExportIcon);
        }
        btnExportieren.setText("");
        UIUtils.applyFilterBarIconButtonStyle(btnExportieren);
        btnExportieren.addActionListener(e -> showUebersichtExportMenu(btnExportieren));

        JButton btnDrucken = UIUtils.createAdminIconButton(
                "Drucken\nLieferschein drucken (Druckdialog, ohne PDF-Viewer) oder als PDF speichern.",
                "/rsc/Icon/svg/print.svg", 20);
        btnDrucken.addActionListener(e -> showUebersichtDruckMenu(btnDrucken));

        JButton btnProduktionsdatum = UIUtils.createAdminIconButton(
                "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein oder aus.",
                "/rsc/Icon/svg/calendar.svg", 20);
        btnProduktionsdatum.addActionListener(e -> {
            // This does nothing if no Produktionsdatum column was found while the table was built.
            // The new state is always the opposite of the current visibility.
            if (uebersichtProduktionsdatumSpalte == null) return;
            boolean sichtbar = istUebersichtProduktionsdatumSpalteSichtbar();
            boolean neuSichtbar = !sichtbar;
            // The widths of the date column and the status column are applied together, because
            // showing the date column changes the space available to the status column.
            applyProduktionsdatumUndStatusSpaltenBreiten(neuSichtbar);
            int iconPx = 20;
            ImageIcon icon = SvgLoader.loadSvgIcon(
                    neuSichtbar ? "/rsc/Icon/svg/calendar-minus.svg" : "/rsc/Icon/svg/calendar.svg",
                    iconPx, iconPx);
            if (icon != null) {
                btnProduktionsdatum.setIcon(icon);
            }
            btnProduktionsdatum.setToolTipText(UIUtils.formatAdminIconButtonTooltip(
                    neuSichtbar
                            ? "Produktionsdatum ausblenden\nBlendet die Spalte Produktionsdatum in der Übersicht aus."
                            : "Produktionsdatum anzeigen\nBlendet die Spalte Produktionsdatum in der Übersicht ein."));
        });

        btnSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnSeiteZurueck);
        btnSeiteZurueck.addActionListener(e -> {
            // Page indices are zero-based, so page 0 cannot go back.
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
            // The page count is computed with 100 rows per page. Paging forward only happens while
            // a later page index exists.
            int seitenAnzahl = UIUtils.tablePageCount(uebersichtGesamtAnzahl, 100);
            if (aktuelleUebersichtSeite < seitenAnzahl - 1) {
                aktuelleUebersichtSeite++;
                ladeHauptauftraege();
            }
        });
        filterLeftPanel.add(Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnSeiteZurueck);
        filterLeftPanel.add(eintragCountLabel);
        filterLeftPanel.add(btnSeiteWeiter);

        filterRightPanel.add(btnDrucken);
        filterRightPanel.add(btnExportieren);
        filterRightPanel.add(btnProduktionsdatum);
        filterRightPanel.add(uebersichtRefreshBtn);

        // Add panels to main filter panel
        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        filterPanel.add(filterRightPanel, BorderLayout.EAST);
        filterPanel.setOpaque(true);
        filterPanel.setVisible(true);
        // Einheitliche Höhe der Filterleiste
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        panel.add(filterPanel, BorderLayout.NORTH);

        modell = new DefaultTableModel() {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                // These indices must match the column order set below: 0 checkbox, 2 status badge,
                // 5 two-line customer.
                if (columnIndex == 0) return Boolean.class;
                if (columnIndex == 5) return KundeZweiZeilenCellValue.class;
                if (columnIndex == 2) return StatusBadgeTableValue.class;
                return super.getColumnClass(columnIndex);
            }

            // Only the checkbox column is editable, and only in multi-select mode. Every other
            // cell stays read-only, and clicks on it go to the mouse listener.
            @Override
            public boolean isCellEditable(int row, int column) {
                return uebersichtMultiSelectMode && column == 0;
            }

            // Every write to column 0 is mirrored into uebersichtMultiSelectIds under the ID from
            // column 1 of the same model row. The value is stored first, so the checkbox changes
            // even when the ID is 0 or negative and is not tracked. DefaultTableModel.addRow does
            // not go through setValueAt, so filling rows leaves the ID set unchanged.
            @Override
            public void setValueAt(Object aValue, int row, int column) {
                super.setValueAt(aValue, row, column);
                if (column != 0) return;
                long id = toLongId(getValueAt(row, 1));
                if (id <= 0) return;
                if (Boolean.TRUE.equals(aValue)) {
                    uebersichtMultiSelectIds.add(id);
                } else {
                    uebersichtMultiSelectIds.remove(id);
                }
            }
        };
        // This order fixes the model indices the rest of the class relies on: 0 selection, 1 ID, 2
        // status, 4 Produktionsdatum, 5 Kunde and 10 Aktionen. Inserting or reordering a column
        // shifts all of them.
        modell.setColumnIdentifiers(new String[]{
                " ", "Auftrag Nr.", "Status", "Auftragsdatum",
                "Produktionsdatum", "Kunde", "Anzahl Posten", "Rohstoff", "Filtration", "Filtration", "Aktionen"
        });

        // Create table and ensure model is set correctly
        tabelle = new JTable(modell);
        // Ensure model is explicitly set
        tabelle.setModel(modell);
        // Sortierung per Spaltenkopf (außer Auswahl-Checkbox)
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<>(modell);
        // The selection checkbox column cannot be sorted.
        sorter.setSortable(0, false);
        tabelle.setRowSorter(sorter);
        // Table selection stays single-row. Multi-select works only through the checkbox column
        // and uebersichtMultiSelectIds.
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.setRowSelectionAllowed(true);
        tabelle.setColumnSelectionAllowed(false);
        tabelle.setFocusable(true);
        tabelle.setRequestFocusEnabled(true);
        tabelle.setDragEnabled(false);

        // Header styling
        JTableHeader uebersichtHeader = tabelle.getTableHeader();
        uebersichtHeader.setBackground(Color.WHITE);
        uebersichtHeader.setForeground(Config.getAppTextColor());
        uebersichtHeader.setOpaque(true);
        
        // === MODERN TABLE STYLING WITH MINIMUM WIDTHS ===
        
        // Set minimum widths at table level to prevent columns from becoming too narrow
        for (int i = 0; i < UEBERSICHT_SPALTEN_BREITEN.length && i < tabelle.getColumnModel().getColumnCount(); i++) {
            // At this point, view and model indices still match because no column has been removed
            // or moved yet. Index 0 gets width 0 here and is overridden to 44 px below.
            tabelle.getColumnModel().getColumn(i).setMinWidth(UEBERSICHT_SPALTEN_BREITEN[i]);
            tabelle.getColumnModel().getColumn(i).setPreferredWidth(UEBERSICHT_SPALTEN_BREITEN[i]);
            // Setze Max-Breite auf Integer.MAX_VALUE, damit Spalten erweitert werden können
            tabelle.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE);
        }
        
        // Set auto-resize mode to OFF to prevent automatic column distribution
        tabelle.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // The selection column is fixed at 44 px and cannot be resized. Boolean renderer and
        // editor are set explicitly so the cells show as checkboxes. It then starts hidden.
        uebersichtAuswahlSpalte = findUebersichtAuswahlColumn();
        if (uebersichtAuswahlSpalte != null) {
            int w = 44;
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setResizable(false);
            uebersichtAuswahlSpalte.setCellRenderer(tabelle.getDefaultRenderer(Boolean.class));
            uebersichtAuswahlSpalte.setCellEditor(tabelle.getDefaultEditor(Boolean.class));
        }
        applyUebersichtAuswahlSpaltenSichtbarkeit(false);
        
        // Aktionen-Spalte (ModelIndex 10): Breiten und Renderer
        TableColumn aktionenCol = findUebersichtColumnByModelIndex(10);
        // If model index 10 is not found in the view, the last view column is used instead.
        if (aktionenCol == null) {
            int aktionenSpalte = tabelle.getColumnCount() - 1;
            aktionenCol = tabelle.getColumnModel().getColumn(aktionenSpalte);
        }
        aktionenCol.setMinWidth(70);
        aktionenCol.setPreferredWidth(80);
        aktionenCol.setMaxWidth(100);
        // One renderer panel and one set of buttons are reused for every row of the Aktionen
        // column. Each call must therefore set the lock visibility, the remark icon and the
        // background again, or the state of the previously painted row would remain.
        aktionenCol.setCellRenderer(new DefaultTableCellRenderer() {
            private JPanel panel;
            private JButton sperrenButton;
            private JButton bemerkungButton;
            private JButton menuDotsButton;
            private ImageIcon sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
            private ImageIcon bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
            private ImageIcon bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);
            
            {
                JPanel iconsRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

                // Schloss-Icon für gesperrte Produktionen
                sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                sperrenButton.setToolTipText("Abgeschlossene Produktion");
                sperrenButton.setVisible(false); // Initial versteckt
                
                // Bemerkung-Icon für alle Zeilen
                bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);

                iconsRow.add(bemerkungButton);
                iconsRow.add(menuDotsButton);
                panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
            }
            
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                try {
                    // Prüfe, ob Bemerkung vorhanden ist und ob Aufträge gesperrt sind
                    boolean istGesperrt = false;
                    boolean hatBemerkung = false;
                    
                    if (table != null && table.getModel() != null) {
                        try {
                            if (row >= 0 && row < table.getRowCount()) {
                                // The view row is converted to a model row because the row sorter
                                // can reorder rows. The ID is then read from model column 1, not
                                // from the visible position.
                                int modelRow = table.convertRowIndexToModel(row);
                                Object hauptauftragIdObj = table.getModel().getValueAt(modelRow, 1);
                                if (hauptauftragIdObj != null) {
                                    // The caches are keyed by int, so the ID is narrowed to int
                                    // here. A non-numeric value makes parseInt throw, and the
                                    // inner catch then leaves the row shown with no remark and
                                    // unlocked.
                                    int hauptauftragId;
                                        if (hauptauftragIdObj instanceof Number) {
                                            hauptauftragId = ((Number) hauptauftragIdObj).intValue();
                                        } else {
                                            hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
                                        }
                                        
                                        // Prüfe Bemerkung
                                        String bemerkung = bemerkungenMap.get(hauptauftragId);
                                        hatBemerkung = bemerkung != null && !bemerkung.trim().isEmpty();
                                        // The active remark icon appears when the production
                                        // remark is non-blank, or, failing that, when the
                                        // order-remark cache holds TRUE for this ID.
                                        if (!hatBemerkung) hatBemerkung = Boolean.TRUE.equals(hatAuftragBemerkungCache.get(hauptauftragId));
                                        
                                        // Prüfe Gesperrt-Status
                                        istGesperrt = gesperrtCache.get(hauptauftragId) != null && gesperrtCache.get(hauptauftragId);
                                }
                            }
                        } catch (Exception e) {
                            // Ignoriere Fehler bei der Prüfung
                        }
                    }
                    
                    // Schloss-Icon nur anzeigen, wenn Aufträge gesperrt sind (nicht bei Bemerkung)
                    sperrenButton.setVisible(istGesperrt);
                    
                    // Bemerkung-Icon aktualisieren (aktives Icon bei vorhandener Bemerkung)
                    if (hatBemerkung && bemerkungAktivIcon != null) {
                        bemerkungButton.setIcon(bemerkungAktivIcon);
                        bemerkungButton.setText(null);
                    } else if (bemerkungIcon != null) {
                        bemerkungButton.setIcon(bemerkungIcon);
                        bemerkungButton.setText(null);
                    } else {
                        bemerkungButton.setIcon(null);
                        bemerkungButton.setText("💬");
                    }
                    
                    // Hintergrundfarbe basierend auf Selektion setzen
                    Color bg = isSelected && table != null 
                        ? table.getSelectionBackground() 
                        : (table != null ? table.getBackground() : Color.WHITE);
                    panel.setBackground(bg);
                    sperrenButton.setBackground(bg);
                    bemerkungButton.setBackground(bg);
                    menuDotsButton.setBackground(bg);
                    
                } catch (Exception e) {
                    // Bei Fehler: Standard-Hintergrundfarbe verwenden
                    try {
                        panel.setBackground(isSelected && table != null 
                            ? table.getSelectionBackground() 
                            : (table != null ? table.getBackground() : Color.WHITE));
                    } catch (Exception ex) {
                        panel.setBackground(Color.WHITE);
                    }
                    
                    // Log nur bei unerwarteten Fehlern
                    if (!(e instanceof IndexOutOfBoundsException) && !(e instanceof NullPointerException)) {
                        logger.logError("Fehler im CellRenderer für Aktionen-Spalte", e);
                    }
                }
                
                return panel;
            }
        });

        // Produktionsdatum-Spalte initial ausblenden
        int produktionsdatumSpalte = findColumnIndex("Produktionsdatum");
        if (produktionsdatumSpalte >= 0) {
            uebersichtProduktionsdatumSpalte = tabelle.getColumnModel().getColumn(produktionsdatumSpalte);
            tabelle.removeColumn(uebersichtProduktionsdatumSpalte);
        }

        UIUtils.applyCatalogTableChrome(tabelle);
        applyUebersichtStatusRelativeChrome(tabelle);
        applyUebersichtDataCellRenderers();
        applyProduktionAdminTabHeader(tabelle, true);
        ensureUebersichtColumnWidthsForHeaders(tabelle);

        installUebersichtAuswahlHeaderClearClickListener();
        
        // Enable enhanced scrolling
        scrollPane = new JScrollPane(tabelle);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Smooth scrolling
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        scrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);
        
        // Spaltenbreiten anteilig an die Viewport-Breite binden
        UIUtils.bindTableColumnWeightsToViewport(tabelle, scrollPane, UIUtils.produktionUebersichtColumnWeights());

        // While multi-select is active, the selection column's visibility is applied again after
        // every viewport resize.
        scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (uebersichtMultiSelectMode) {
                    applyUebersichtAuswahlSpaltenSichtbarkeit(true);
                }
            }
        });
        
        // The card names "table" and "empty" are the keys for switching between the list and the
        // placeholder.
        emptyMessageLabel = UIUtils.createTableEmptyPlaceholder("");
        uebersichtCardHost = new JPanel(new CardLayout());
        uebersichtCardHost.setOpaque(false);
        uebersichtCardHost.add(scrollPane, "table");
        uebersichtCardHost.add(emptyMessageLabel, "empty");
        panel.add(uebersichtCardHost, BorderLayout.CENTER);
        
        // Add focus listener to table to select first row when focused (only if no selection)
        tabelle.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Only select first row if no row is selected
                if (tabelle.getSelectedRow() == -1 && tabelle.getRowCount() > 0) {
                    tabelle.setRowSelectionInterval(0, 0);
                }
            }
        });
        
        // Add key binding for Space/Enter to handle the selected row
        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "selectRow");
        tabelle.getActionMap().put("selectRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleRowSelection();
            }
        });
        
        // Add mouse listener for table interactions
        tabelle.addMouseListener(new MouseAdapter() {
            private boolean bemerkungPopupGeoeffnet = false;
            
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click that ends a long press is dropped, so entering multi-select does not
                // also toggle the row or open details.
                if (uebersichtLongPressHandle != null && uebersichtLongPressHandle.wasLongPressFired()) {
                    return;
                }
                // Verhindere, dass das Popup geöffnet wird, falls das Bemerkung-Popup gerade geschlossen wurde
                if (bemerkungPopupGeoeffnet) {
                    bemerkungPopupGeoeffnet = false;
                    return;
                }
                
                int row = tabelle.rowAtPoint(e.getPoint());
                int col = tabelle.columnAtPoint(e.getPoint());
                
                if (row != -1 && col != -1) {
                    int modelCol = tabelle.convertColumnIndexToModel(col);
                    // In multi-select mode, clicks outside the Aktionen column never open details.
                    // A click on column 0 returns because the editable checkbox toggles itself;
                    // toggling here too would undo the change. A single left click on any other
                    // column toggles the row.
                    if (uebersichtMultiSelectMode && modelCol != 10) {
                        if (modelCol == 0) {
                            return;
                        }
                        if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                            toggleUebersichtMultiSelectRow(row);
                            return;
                        }
                        return;
                    }
                    // Prüfe, ob auf die Aktionen-Spalte geklickt wurde
                    if (modelCol == 10) { // ModelIndex 10 = Aktionen (fixer letzter Spalte)
                        // Prüfe genauer, in welchem Icon-Bereich geklickt wurde
                        Rectangle cellRect = tabelle.getCellRect(row, col, true);
                        Point clickPoint = e.getPoint();
                        int clickX = clickPoint.x - cellRect.x;
                        int cellWidth = cellRect.width;
                        // The Aktionen cell is split into two icon slots counted from the right: 0
                        // is the menu dots, the rightmost, and 1 is the remark icon. This must
                        // match the order in which the renderer adds bemerkungButton and
                        // menuDotsButton.
                        int iconIndex = UIUtils.tableActionIconIndexFromRight(clickX, cellWidth, 2);

                        if (iconIndex == 0) {
                            // Klick auf Menü-Icon (ganz rechts)
                            e.consume();
                            showUebersichtAktionenMenu(row, e);
                            return;
                        }
                        if (iconIndex == 1) {
                            // Klick auf Bemerkung-Icon
                            e.consume();
                            showBemerkungPopup(row);
                            return;
                        }
                        // Klick war woanders in der Zelle, konsumiere Event
                        e.consume();
                        return;
                    }
                    
                    // Auf alle anderen Spalten: Zeile auswählen
                    tabelle.setRowSelectionInterval(row, row);
                    
                    if (!SwingUtilities.isLeftMouseButton(e)) {
                        return;
                    }
                    
                    // A double click first cancels the detail timer scheduled by its own first
                    // click in the Kunde column, so only the full view opens.
                    if (e.getClickCount() == 2) {
                        // Doppelklick immer: Vollansicht
                        cancelUebersichtEinzelklickDetailsTimer();
                        handleRowSelection();
                        return;
                    }
                    if (e.getClickCount() == 1) {
                        // In the Kunde column, details open after a delay so that a following
                        // double click can cancel them. In every other column, any pending timer
                        // is cancelled.
                        if (modelCol == 5) {
                            // Kundenspalte: Details verzögert, damit Doppelklick = Vollansicht gewinnt
                            scheduleUebersichtEinzelklickOeffneDetails(row);
                        } else {
                            cancelUebersichtEinzelklickDetailsTimer();
                        }
                    }
                }
            }
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Stelle sicher, dass die Zeile auch bei mousePressed ausgewählt wird
                if (e.getButton() == MouseEvent.BUTTON1) {
                    int row = tabelle.rowAtPoint(e.getPoint());
                    if (row != -1) {
                        tabelle.setRowSelectionInterval(row, row);
                    }
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // Reset das Flag nach dem Event-Zyklus
                if (bemerkungPopupGeoeffnet) {
                    SwingUtilities.invokeLater(() -> bemerkungPopupGeoeffnet = false);
                }
            }
        });

        // Long press is allowed on every column except Aktionen. When it fires, any pending
        // single-click detail timer is cancelled and multi-select starts at that view row.
        uebersichtLongPressHandle = TableLongPressSupport.install(tabelle, 2000, 8,
                col -> tabelle.convertColumnIndexToModel(col) != 10,
                viewRow -> {
                    cancelUebersichtEinzelklickDetailsTimer();
                    enterUebersichtMultiSelectMode(viewRow);
                });

        tabelle.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "uebersichtExitMultiSelect");
        tabelle.getActionMap().put("uebersichtExitMultiSelect", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (uebersichtMultiSelectMode) {
                    exitUebersichtMultiSelectMode();
                }
            }
        });
        
        // Tooltips der Tabelle ausschalten
        tabelle.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Tooltips wurden entfernt
                tabelle.setToolTipText(null);
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                // Tooltips wurden entfernt
                tabelle.setToolTipText(null);
            }
        });
        
        // Ensure table is properly initialized and visible
        SwingUtilities.invokeLater(() -> {
            tabelle.revalidate();
            tabelle.repaint();
            if (tabelle.getRowCount() > 0) {
                tabelle.setRowSelectionInterval(0, 0);
                tabelle.requestFocusInWindow();
            }
            // Final check - ensure all components are enabled
            tabelle.setEnabled(true);
            tabelle.setVisible(true);
            scrollPane.setEnabled(true);
            scrollPane.setVisible(true);
            
            // Debug: Log table state
            logger.logDebug("Table initialized with " + tabelle.getRowCount() + " rows");
            logger.logDebug("Table is enabled: " + tabelle.isEnabled());
            logger.logDebug("Table is visible: " + tabelle.isVisible());
            logger.logDebug("Table is focusable: " + tabelle.isFocusable());
            
            // Add AncestorListener to ensure table is focused when panel becomes visible
            tabelle.addAncestorListener(new AncestorListener() {
                @Override
                public void ancestorAdded(AncestorEvent event) {
                    // The focus request is deferred until the hierarchy change has finished. An
                    // existing selection is kept.
                    SwingUtilities.invokeLater(() -> {
                        tabelle.requestFocusInWindow();
                        // Only select first row if no row is selected (preserve existing selection)
                        if (tabelle.getRowCount() > 0 && tabelle.getSelectedRow() == -1) {
                            tabelle.setRowSelectionInterval(0, 0);
                        }
                    });
                }
                
                @Override
                public void ancestorRemoved(AncestorEvent event) {
                    // Nothing to do
                }
                
                @Override
                public void ancestorMoved(AncestorEvent event) {
                    // Nothing to do
                }
            });
        });
        
        // Add footer panel with buttons
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(COLOR_BACKGROUND_LIGHT);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel leftPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 20, 10));
        leftPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // Button for manual production
        ImageIcon produktionErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/box-add.svg", 16);
        JButton btnManuelleProduktion = new JButton("Produktion erfassen");
        if (produktionErfassenIcon != null) {
            btnManuelleProduktion.setIcon(produktionErfassenIcon);
            btnManuelleProduktion.setIconTextGap(10);
        }
        // Math.max(220, 240) evaluates to 240, so this button is 20 px wider than "Auftrag
        // erfassen".
        UIUtils.applyStandardAdminButtonStyle(btnManuelleProduktion, Math.max(220, 240));
        btnManuelleProduktion.addActionListener(e -> {
            ManuelleProduktionDialog dialog = new ManuelleProduktionDialog(lizenz);
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            // The list is reloaded once the dialog reports that it has saved.
            dialog.setOnSpeichernCallback(() -> {
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        leftPanel.add(btnManuelleProduktion);

        // Button für manuelle Auftrag-Erfassung
        ImageIcon auftragErfassenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/add-document.svg", 16);
        JButton btnAuftragErfassen = new JButton("Auftrag erfassen");
        if (auftragErfassenIcon != null) {
            btnAuftragErfassen.setIcon(auftragErfassenIcon);
            btnAuftragErfassen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnAuftragErfassen, 220);
        btnAuftragErfassen.addActionListener(e -> {
            AuftragErfassenDialog dialog = new AuftragErfassenDialog();
            UIUtils.fitAndCenterDialog(dialog, this, 12);
            dialog.setOnSpeichernCallback(() -> {
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        leftPanel.add(btnAuftragErfassen);
        
        // Rechte Seite: Gelöschte Produktionen Button
        JPanel rightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        rightPanel.setBackground(COLOR_BACKGROUND_LIGHT);

        // Button für gelöschte Produktionen
        ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16);
        JButton btnGeloeschteProduktionen = new JButton("Gelöschte Produktionen");
        if (mullIcon != null) {
            btnGeloeschteProduktionen.setIcon(mullIcon);
            btnGeloeschteProduktionen.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnGeloeschteProduktionen, 280);
        btnGeloeschteProduktionen.addActionListener(e -> {
            GeloeschteProduktionenDialog dialog = new GeloeschteProduktionenDialog();
            // This dialog is only centred on the panel and is not sized by fitAndCenterDialog like
            // the two entry dialogs.
            dialog.setLocationRelativeTo(this);
            dialog.setOnWiederherstellenCallback(() -> {
                // Refresh produktionsliste nach Wiederherstellung
                ladeHauptauftraege();
            });
            dialog.setVisible(true);
        });
        rightPanel.add(btnGeloeschteProduktionen);
        
        footer.add(leftPanel, BorderLayout.WEST);
        footer.add(rightPanel, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);

        // initPhase bleibt hier gesetzt, damit die Listener nicht vor vollständiger Initialisierung reagieren

        return panel;
    }
}
