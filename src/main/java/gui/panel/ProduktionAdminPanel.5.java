package gui.panel;

import core.Config;
import core.DataRefreshManager;
import gui.DesignTokens;
import gui.component.CheckBoxMultiSelectCombo;
import gui.component.KundeZweiZeilenCellRenderer;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.util.ProduktionDialogLayout;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import model.AuftragStatus;

import service.AuftragService;

import util.BasePanel;
import util.CommonUtils;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Listens for data refreshes. The journal tab is built in createJournalPanel, and its table model
 * field stays null until the end of that method.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
    
    private static final LogManager logger = LogManager.getInstance();

    private static final Color COLOR_BACKGROUND_LIGHT = new Color(240, 240, 240);

    /** Breiten Zeit, Nr., Status, Produktions-ID, Auftrag-ID, Kunde, Rohstoff, Filtration, Filtration, Bemerkung. */
    private static final int[] JOURNAL_SPALTEN_BREITEN = {56, 44, 140, 90, 90, 280, 120, 120, 130, 48};

    private CheckBoxMultiSelectCombo filterDropdown;
    
    private final AuftragService auftragService;
    private JTable journalTable;
    private DefaultTableModel journalModel;
    private JComboBox<String> journalDatumFilter;
    private CheckBoxMultiSelectCombo journalStatusFilter;
    private JComboBox<Integer> journalJahrFilter;
    private JLabel journalJahrLabel;
    
    /** Produktionspositionen-Bemerkungen im Journal (Produktions-ID → Bemerkung). */
    private Map<Long, String> journalProduktionspositionBemerkungen = new HashMap<>();
    private JPanel journalPanel;
    private JScrollPane journalScrollPane;
    private JLabel journalEmptyMessageLabel;
    private JTextField journalSuchFeld;
    private javax.swing.Timer journalSearchTimer;

    /**
     * Zero-based page index into the journal, 100 entries per page. Every filter change resets it
     * to 0.
     */
    private int aktuelleJournalSeite = 0;
    /**
     * Total number of entries across all pages. The forward button uses it to find the last page
     * index.
     */
    private int journalGesamtAnzahl = 0;
    private JButton btnJournalSeiteZurueck;
    private JButton btnJournalSeiteWeiter;
    private JLabel journalEintragCountLabel;

    /**
     * Erstellt das Journal-Tab
     */
    private JPanel createJournalPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        
        // Filterleiste oben
        JPanel filterPanel = UIUtils.createStandardFilterBarPanel(Color.WHITE);
        JPanel filterLeftPanel = new JPanel(UIUtils.createFilterBarFlowLayout(0));
        filterLeftPanel.setBackground(Color.WHITE);
        JPanel filterRightPanel = new JPanel(UIUtils.createFilterBarFlowLayout(2));
        filterRightPanel.setBackground(Color.WHITE);
        
        // Suchfeld mit verzögerter Suche
        journalSuchFeld = new JTextField(20);
        // Fires 500 ms after the last key release, and only once, because repeats are off. It
        // redraws from the cached data without reloading.
        journalSearchTimer = new javax.swing.Timer(500, ev -> {
            aktualisiereJournalAnzeigeAusCache();
        });
        journalSearchTimer.setRepeats(false);
        
        // KeyListener für Live-Update der Suche
        journalSuchFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Debounced Suche
                journalSearchTimer.restart();
            }
        });
        
        // Font für Filterleiste
        Font journalFilterFont = Config.getAppTextFont();
        
        JLabel journalSucheLabel = UIUtils.createFilterBarLabel("Suche:");
        filterLeftPanel.add(journalSucheLabel);
        filterLeftPanel.add(journalSuchFeld);

        // Status-Filter (alle Status inkl. „Alle“)
        String[] journalStatusOptions = new String[AuftragStatus.filterLabels().length + 1];
        // "Alle" is always option 0, and the filterLabels() entries follow it in their own order.
        // The array is sized to hold them plus this one entry.
        journalStatusOptions[0] = "Alle";
        System.arraycopy(AuftragStatus.filterLabels(), 0, journalStatusOptions, 1, AuftragStatus.filterLabels().length);
        journalStatusFilter = new CheckBoxMultiSelectCombo(journalStatusOptions);

        // Gespeicherte Auswahl wiederherstellen
        String savedJournalStatus = Config.getValue("produktionadmin.status.filter", "Alle");
        // Restored before the change listener is added, so restoring neither writes the config
        // back nor triggers a redraw.
        journalStatusFilter.setSelectionFromConfigValue(savedJournalStatus);

        // Each selection change is saved at once and copied into the overview filter when that
        // exists. Both tabs then use the same status selection.
        journalStatusFilter.addSelectionChangeListener(() -> {
            Config.setValue("produktionadmin.status.filter", journalStatusFilter.getSelectionAsConfigValue());
            Config.saveProperties();
            // Auch den Übersicht-Filter aktualisieren
            if (filterDropdown != null) {
                filterDropdown.setSelectionFromConfigValue(journalStatusFilter.getSelectionAsConfigValue());
            }
            aktualisiereJournalAnzeigeAusCache();
        });
        JLabel journalStatusLabel = UIUtils.createFilterBarLabel("Status:");
        filterLeftPanel.add(journalStatusLabel);
        filterLeftPanel.add(journalStatusFilter);
        
        // Datum-Filter
        JLabel datumLabel = UIUtils.createFilterBarLabel("Datum:");
        datumLabel.setVisible(true); // Explizit sichtbar setzen
        journalDatumFilter = new JComboBox<>();
        journalDatumFilter.addItem("Heute");
        journalDatumFilter.addItem("Diese Woche");
        journalDatumFilter.addItem("Dieser Monat");
        journalDatumFilter.addItem("Jahr");
        journalDatumFilter.addItem("Alle");
        
        // Gespeicherte Auswahl wiederherstellen
        String savedFilter = Config.getValue("produktionadmin.journal.datum.filter", "Alle");
        // Validiere, dass der gespeicherte Filter einer der gültigen Optionen entspricht
        if (savedFilter != null && 
            (savedFilter.equals("Heute") || savedFilter.equals("Diese Woche") || 
             savedFilter.equals("Dieser Monat") || savedFilter.equals("Jahr") || 
             savedFilter.equals("Alle"))) {
            // Only the five known labels are accepted, and anything else falls back to "Alle".
            // This call runs before the ActionListener is added, so it neither saves nor loads.
            journalDatumFilter.setSelectedItem(savedFilter);
        } else {
            // Ungültiger Filter gefunden, verwende Standard
            journalDatumFilter.setSelectedItem("Alle");
        }
        
        datumLabel.setVisible(true); // Explizit sichtbar setzen
        journalDatumFilter.setVisible(true); // Explizit sichtbar setzen
        filterLeftPanel.add(datumLabel);
        filterLeftPanel.add(journalDatumFilter);
        
        // Jahr-Filter (wird nur angezeigt, wenn "Jahr" ausgewählt ist)
        journalJahrLabel = UIUtils.createFilterBarLabel("Jahr:");
        journalJahrLabel.setVisible(false);
        
        journalJahrFilter = new JComboBox<>();
        // Filled before the year ActionListener is added, so adding the years triggers no load.
        ladeVerfuegbareJahre();
        journalJahrFilter.setVisible(false);
        
        // Feste Breite für Jahr-Filter setzen
        journalJahrFilter.setPreferredSize(new java.awt.Dimension(100, 36));
        
        filterLeftPanel.add(journalJahrLabel);
        filterLeftPanel.add(journalJahrFilter);
        ProduktionDialogLayout.applyFilterBarControlHeights(journalSuchFeld, journalStatusFilter, journalDatumFilter, journalJahrFilter);
        // The 100×36 size is set again after the height helper has been applied to this combo, so
        // this is the final preferred size.
        journalJahrFilter.setPreferredSize(new java.awt.Dimension(100, 36));
        UIUtils.applyRoundedFilterFieldStyle(journalSuchFeld, journalStatusFilter, journalDatumFilter, journalJahrFilter);
        journalSuchFeld.setFont(journalFilterFont);
        journalStatusFilter.setFont(journalFilterFont);
        journalDatumFilter.setFont(journalFilterFont);
        journalJahrFilter.setFont(journalFilterFont);
        
        // Listener für Datum-Filter
        journalDatumFilter.addActionListener(e -> {
            Object selected = journalDatumFilter.getSelectedItem();
            String selectedFilter = (selected != null) ? selected.toString() : null;
            
            // A null selection is treated as "Alle" and shown as such, so null is never written to
            // the config.
            if (selectedFilter == null) {
                selectedFilter = "Alle";
                journalDatumFilter.setSelectedItem("Alle");
            }
            Config.setValue("produktionadmin.journal.datum.filter", selectedFilter);
            Config.saveProperties();
            
            // The year label and combo are shown only for "Jahr". revalidate/repaint lets the
            // FlowLayout take back or give out their space.
            boolean showJahrFilter = "Jahr".equals(selectedFilter);
            // Alle Labels aktualisieren, bevor das Layout aktualisiert wird
            if (journalJahrLabel != null) {
                journalJahrLabel.setVisible(showJahrFilter);
            }
            journalJahrFilter.setVisible(showJahrFilter);
            
            // Layout aktualisieren, damit die Anzeige korrekt ist
            filterLeftPanel.revalidate();
            filterLeftPanel.repaint();
            
            if (journalModel != null) {
                aktuelleJournalSeite = 0;
                Integer jahr = null;
                // A year is passed only for "Jahr". For the other ranges it stays null, even if a
                // year is still selected.
                if ("Jahr".equals(selectedFilter) && journalJahrFilter.getSelectedItem() != null) {
                    jahr = (Integer) journalJahrFilter.getSelectedItem();
                }
                ladeJournalDaten(selectedFilter, jahr);
            }
        });
        
        // Listener für Jahr-Filter
        journalJahrFilter.addActionListener(e -> {
            // Year changes only cause a load while the date filter is on "Jahr". Otherwise the
            // hidden year combo has no effect.
            if (journalModel != null && "Jahr".equals(journalDatumFilter.getSelectedItem())) {
                aktuelleJournalSeite = 0;
                Integer jahr = (Integer) journalJahrFilter.getSelectedItem();
                ladeJournalDaten("Jahr", jahr);
            }
        });
        
        // Aktualisieren-Button (rechts)
        ImageIcon journalRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 20, 20);
        ImageIcon journalPrufenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 20, 20);
        ImageIcon journalKreuzIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 20, 20);
        JButton refreshButton = new JButton();
        refreshButton.setToolTipText("Aktualisieren");
        if (journalRefreshIcon != null) {
            refreshButton.setIcon(journalRefreshIcon);
        }
        refreshButton.setText("");
        UIUtils.applyFilterBarIconButtonStyle(refreshButton);
        // The top icon button and the footer button share one refresh routine. Each passes its own
        // icon set (20 px here, 16 px in the footer) for the idle, success and error states.
        refreshButton.addActionListener(e -> fuehreJournalAktualisierungAus(refreshButton, journalRefreshIcon, journalPrufenIcon, journalKreuzIcon));

        ImageIcon journalPdfIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-export.svg", 20, 20);
        JButton journalPdfButton = new JButton();
        journalPdfButton.setToolTipText("Journal als PDF exportieren …");
        if (journalPdfIcon != null) {
            journalPdfButton.setIcon(journalPdfIcon);
        }
        journalPdfButton.setText("");
        UIUtils.applyFilterBarIconButtonStyle(journalPdfButton);
        journalPdfButton.addActionListener(e -> exportiereJournalAlsPdf());

        btnJournalSeiteZurueck = UIUtils.createTablePageNavButton("‹", "Vorherige Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnJournalSeiteZurueck);
        // The filter is rebuilt from the combos on every page step, so paging always uses the
        // filter currently on screen. A null selection counts as "Alle".
        btnJournalSeiteZurueck.addActionListener(e -> {
            if (aktuelleJournalSeite > 0) {
                aktuelleJournalSeite--;
                Object sel = journalDatumFilter != null ? journalDatumFilter.getSelectedItem() : null;
                String f = sel != null ? sel.toString() : "Alle";
                Integer j = "Jahr".equals(f) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null
                        ? (Integer) journalJahrFilter.getSelectedItem() : null;
                ladeJournalDaten(f, j);
            }
        });
        journalEintragCountLabel = new JLabel(" ");
        journalEintragCountLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
        journalEintragCountLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        btnJournalSeiteWeiter = UIUtils.createTablePageNavButton("›", "Nächste Seite");
        UIUtils.applyFilterBarPageNavButtonStyle(btnJournalSeiteWeiter);
        btnJournalSeiteWeiter.addActionListener(e -> {
            // Page count for 100 entries per page. For example, 250 entries give 3 pages, indices
            // 0 to 2, so "forward" stops at index 2.
            int seitenAnzahl = UIUtils.tablePageCount(journalGesamtAnzahl, 100);
            if (aktuelleJournalSeite < seitenAnzahl - 1) {
                aktuelleJournalSeite++;
                Object sel = journalDatumFilter != null ? journalDatumFilter.getSelectedItem() : null;
                String f = sel != null ? sel.toString() : "Alle";
                Integer j = "Jahr".equals(f) && journalJahrFilter != null && journalJahrFilter.getSelectedItem() != null
                        ? (Integer) journalJahrFilter.getSelectedItem() : null;
                ladeJournalDaten(f, j);
            }
        });
        filterLeftPanel.add(javax.swing.Box.createHorizontalStrut(8));
        filterLeftPanel.add(btnJournalSeiteZurueck);
        filterLeftPanel.add(journalEintragCountLabel);
        filterLeftPanel.add(btnJournalSeiteWeiter);

        filterRightPanel.add(journalPdfButton);
        filterRightPanel.add(refreshButton);
        
        filterPanel.add(filterLeftPanel, BorderLayout.WEST);
        filterPanel.add(filterRightPanel, BorderLayout.EAST);
        filterPanel.setOpaque(true);
        UIUtils.lockStandardFilterBarHeight(filterPanel);
        
        panel.add(filterPanel, BorderLayout.NORTH);
        
        // Journal-Tabelle
        DefaultTableModel journalModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // The journal is read-only. Clicks are handled by the mouse listener, not by
                // editors.
                return false;
            }
            
            // Every column reports String. JTable has no String-specific default renderer, so it
            // uses the Object.class renderer set below, and no Boolean checkbox renderer is
            // picked.
            @Override
            public Class<?> getColumnClass(int column) {
                // Alle Spalten als String behandeln, keine Checkboxen
                return String.class;
            }
        };
        // Spaltenüberschriften
        journalModel.setColumnIdentifiers(new String[]{
            "Zeit", "Nr.", "Status", "Produktions-ID", "Auftrag-ID", "Kunde", "Rohstoff", "Filtration", "Filtration", "Bemerkung"
        });
        
        // JTable mit Overlay-Text für Tages-Trennzeilen
        journalTable = new JTable(journalModel) {
            private final ImageIcon daySepIcon = SvgLoader.loadSvgIconTinted(
                    "/rsc/Icon/svg/calendar-day.svg", 12, 12, DesignTokens.TEXT_SECONDARY);

            @Override
            protected void paintComponent(Graphics g) {
                // The day-separator text is drawn after the normal cell painting, so it lies over
                // the row. Because of this, the renderers blank the column 0 text of separator
                // rows so it is not drawn twice.
                super.paintComponent(g);
                TableModel m = getModel();
                // Works on a copy of the Graphics, which is disposed in finally. Font, hints and
                // clip changes therefore do not leak into Swing's own painting.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    Font sepFont = (getFont() != null ? getFont() : Config.getAppTextFont()).deriveFont(Font.BOLD);
                    g2.setFont(sepFont);
                    FontMetrics fm = g2.getFontMetrics(sepFont);
                    Rectangle visible = getVisibleRect();
                    // This walks all rows, not just the visible ones. The clip keeps each draw
                    // inside its own row.
                    for (int row = 0; row < getRowCount(); row++) {
                        if (isJournalDaySeparatorRow(m, row)) {
                            Object v = m.getValueAt(row, 0);
                            if (v != null) {
                                String text = v.toString().toUpperCase(Locale.GERMAN);
                                Rectangle cell0 = getCellRect(row, 0, false);
                                // Centres the text vertically in the row. For example, with a cell
                                // at y=100, height 24, font height 16 and ascent 12, the baseline
                                // is at 100 + 4 + 12 = 116.
                                int baselineY = cell0.y + (cell0.height - fm.getHeight()) / 2 + fm.getAscent();
                                int pad = 10;
                                int x = cell0.x + pad;
                                Shape oldClip = g2.getClip();
                                // The clip spans the visible width, so the text may run past
                                // column 0 into the neighbouring cells of the separator row. It
                                // cannot spill into other rows.
                                g2.clipRect(visible.x, cell0.y, visible.width, cell0.height);

                                if (daySepIcon != null) {
                                    int iconH = daySepIcon.getIconHeight();
                                    int iy = cell0.y + (cell0.height - iconH) / 2;
                                    daySepIcon.paintIcon(this, g2, x, iy);
                                    // Moves the text to the right of the icon. The icon is loaded
                                    // at 12×12, so x moves by 12 + 6 = 18.
                                    x += iconH + 6;
                                }
                                g2.setColor(DesignTokens.TEXT_SECONDARY);
                                g2.drawString(text, x, baselineY);
                                // The clip is restored per row, so the next separator starts from
                                // the clip Swing passed in.
                                g2.setClip(oldClip);
                            }
                        }
                    }
                } finally {
                    g2.dispose();
                }
            }
        };
        journalTable.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int row = journalTable.rowAtPoint(e.getPoint());
                int col = journalTable.columnAtPoint(e.getPoint());
                if (row >= 0 && col == 9 && isJournalDaySeparatorRow(journalModel, row)) {
                    journalTable.setToolTipText(null); // kein Tooltip auf Tages-Trennzeile
                    return;
                }
                journalTable.setToolTipText(null);
            }
        });
        // Single selection only. The click and double-click handlers read only the one row under
        // the pointer.
        journalTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        UIUtils.applyCatalogTableChrome(journalTable);
        applyProduktionAdminTabHeader(journalTable, true);
        applyJournalStatusRelativeChrome(journalTable);
        ensureUebersichtColumnWidthsForHeaders(journalTable);

        // Farben für Tages-Trennzeilen
        Color daySepBg = DesignTokens.BG_TABLE_ALT;
        Color daySepFg = DesignTokens.TEXT_SECONDARY;

        // Standard-Renderer mit Tages-Trennzeile
        // Bei Tages-Trennzeilen: Zeit-Zelle leer anzeigen, da der Text vom Overlay gezeichnet wird.
        journalTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Separator rows return early. They skip the selection colours, the grey ID
                // columns and the 8-px padding.
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    Font f = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
                    c.setFont(f.deriveFont(Font.BOLD));
                    // The label text in column 0 is cleared because paintComponent draws it as an
                    // overlay across the row.
                    if (column == 0 && c instanceof JLabel) {
                        ((JLabel) c).setText("");
                    }
                    return c;
                }
                if (isSelected) {
                    c.setBackground(table.getSelectionBackground());
                    c.setForeground(table.getSelectionForeground());
                } else {
                    c.setBackground(table.getBackground());
                    c.setForeground(table.getForeground());
                    // Spalten Zeit, Nr., Produktions-ID, Auftrag-ID in Grau
                    if (column == 0 || column == 1 || column == 3 || column == 4) {
                        c.setForeground(DesignTokens.TEXT_SECONDARY);
                    }
                }
                if (c instanceof JLabel) {
                    ((JLabel) c).setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
                }
                return c;
            }
        });
        
        // Status-Spalte mit Badge-Renderer
        ProduktionStatusBadgeCellRenderer journalStatusBadgeRenderer = new ProduktionStatusBadgeCellRenderer();
        DefaultTableCellRenderer journalStatusSeparatorRenderer = new DefaultTableCellRenderer();
        journalStatusSeparatorRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        journalTable.getColumnModel().getColumn(2).setCellRenderer(new TableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    // Separator rows get a plain, centred label instead of a status badge.
                    JLabel c = (JLabel) journalStatusSeparatorRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    Font f = table.getFont() != null ? table.getFont() : Config.getAppTextFont();
                    c.setFont(f.deriveFont(Font.BOLD));
                    return c;
                }
                return journalStatusBadgeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
        
        // Kunde (Spalte 5): zweizeiliger Renderer
        journalTable.getColumnModel().getColumn(5).setCellRenderer(new TableCellRenderer() {
            private final KundeZweiZeilenCellRenderer kundeRenderer = new KundeZweiZeilenCellRenderer();
            private final DefaultTableCellRenderer sepRenderer = new DefaultTableCellRenderer();
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    // The separator cell is rendered with an empty string, so the two-line
                    // customer layout never shows separator text.
                    JLabel c = (JLabel) sepRenderer.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
                    c.setBackground(daySepBg);
                    c.setForeground(daySepFg);
                    return c;
                }
                return kundeRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        });
        
        // Bemerkungen-Spalte mit Icon-Renderer
        journalTable.getColumnModel().getColumn(9).setCellRenderer(new TableCellRenderer() {
            private final ImageIcon bemerkungIcon;
            private final ImageIcon bemerkungAktivIcon;
            private final Dimension iconSize = new Dimension(16, 16);
            private final JPanel panel;
            private final JLabel commentLabel;

            {
                bemerkungIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                bemerkungAktivIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/comment-alt.svg", 16, 16);

                // One panel and one label are reused for every cell, as Swing renderers usually
                // are. Each call must therefore set the icon and both colours again.
                panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
                commentLabel = new JLabel();

                // Panel muss opaque sein für korrekte Hintergrundfarbe
                panel.setOpaque(true);
                commentLabel.setOpaque(false);

                commentLabel.setPreferredSize(iconSize);
                commentLabel.setMinimumSize(iconSize);
                commentLabel.setHorizontalAlignment(SwingConstants.CENTER);
                panel.add(commentLabel);
            }

            @Override
            public Component getTableCellRendererComponent(
                    JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column
            ) {
                if (isJournalDaySeparatorRow(table.getModel(), row)) {
                    panel.setBackground(daySepBg);
                    panel.setForeground(daySepFg);
                    commentLabel.setIcon(null);
                    return panel;
                }
                Object prodIdObj = table.getModel().getValueAt(row, 3);
                // A remark counts as present if the cell has non-blank text or, failing that, if
                // the map has a non-blank entry for this row's Produktions-ID. An ID that is not a
                // number just means "no remark".
                boolean hatBemerkung = value != null && !value.toString().trim().isEmpty();
                
                // Prüfe auch die Map, falls die Zelle leer ist
                if (!hatBemerkung && prodIdObj != null && !prodIdObj.toString().trim().isEmpty()) {
                    try {
                        long prodId = Long.parseLong(prodIdObj.toString());
                        String b = journalProduktionspositionBemerkungen.get(prodId);
                        hatBemerkung = b != null && !b.trim().isEmpty();
                    } catch (NumberFormatException ignored) {}
                }
                
                // Passendes Icon setzen
                if (hatBemerkung && bemerkungAktivIcon != null) {
                    commentLabel.setIcon(bemerkungAktivIcon);
                } else if (bemerkungIcon != null) {
                    commentLabel.setIcon(bemerkungIcon);
                } else {
                    commentLabel.setIcon(null);
                }

                // Selektion korrekt darstellen
                if (isSelected) {
                    panel.setBackground(table.getSelectionBackground());
                    panel.setForeground(table.getSelectionForeground());
                } else {
                    panel.setBackground(table.getBackground());
                    panel.setForeground(table.getForeground());
                }

                return panel;
            }
        });
        
        // Feste Spaltenbreiten
        journalTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Bounded by both lengths, so a column count that differs from the width array cannot
        // cause an index error.
        for (int i = 0; i < JOURNAL_SPALTEN_BREITEN.length && i < journalTable.getColumnModel().getColumnCount(); i++) {
            journalTable.getColumnModel().getColumn(i).setPreferredWidth(JOURNAL_SPALTEN_BREITEN[i]);
            if (i == 0) {
                // Zeit-Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(48);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(76);
            }
            if (i == 1) {
                // Nr.: schmale Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(30);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(50);
            }
            if (i == 2) {
                // Status-Spalte
                journalTable.getColumnModel().getColumn(i).setMinWidth(130);
                journalTable.getColumnModel().getColumn(i).setPreferredWidth(140);
            }
            // The Kunde column has a minimum of 200 and no upper limit, so it is the only column
            // that can grow without bound.
            if (i == 5) {
                // Kunde (Index 5): breit, ohne Obergrenze
                journalTable.getColumnModel().getColumn(i).setMinWidth(200);
                journalTable.getColumnModel().getColumn(i).setPreferredWidth(JOURNAL_SPALTEN_BREITEN[5]);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE);
            }
            if (i == 9) {
                // Bemerkung-Icon-Spalte: genug Breite für das Icon
                journalTable.getColumnModel().getColumn(i).setMinWidth(36);
                journalTable.getColumnModel().getColumn(i).setMaxWidth(48);
            }
        }
        
        // Klick-Handler für Bemerkungen-Icon und Doppelklick (Auftrag öffnen)
        journalTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = journalTable.rowAtPoint(e.getPoint());
                int col = journalTable.columnAtPoint(e.getPoint());

                // Clicks outside any cell, or on a separator row, are ignored.
                if (row < 0 || col < 0) return;
                if (isJournalDaySeparatorRow(journalModel, row)) return;

                // Klick auf Bemerkungen-Spalte (Index 9)
                if (col == 9) {
                    Object prodIdObj = journalModel.getValueAt(row, 3); // Produktions-ID
                    if (prodIdObj != null && !prodIdObj.toString().trim().isEmpty()) {
                        try {
                            long prodId = Long.parseLong(prodIdObj.toString());
                            // Nutze Text aus der Map, sonst Zellenwert
                            String bemerkung = journalProduktionspositionBemerkungen.get(prodId);
                            if (bemerkung == null || bemerkung.trim().isEmpty()) {
                                Object zellenText = journalModel.getValueAt(row, 9);
                                bemerkung = (zellenText != null) ? zellenText.toString() : null;
                            }
                            showJournalBemerkungDialog(prodId, bemerkung);
                        } catch (NumberFormatException ex) {
                            logger.logError("Ungültige Prod_ID im Journal: " + prodIdObj, ex);
                        }
                    }
                    return; // Bemerkungs-Spalte nicht für Doppelklick-Logik verwenden
                }

                // Doppelklick: Subaufträge des Hauptauftrags anzeigen
                if (e.getClickCount() == 2) {
                    Object auftragIdObj = journalModel.getValueAt(row, 4);
                    if (auftragIdObj != null && !auftragIdObj.toString().trim().isEmpty()) {
                        try {
                            long auftragId = Long.parseLong(auftragIdObj.toString());
                            // The Auftrag-ID in the row is mapped to its main order. If there is
                            // none, an error is shown instead of the dialog.
                            Long hauptauftragId = auftragService.getHauptauftragId(auftragId);
                            if (hauptauftragId != null) {
                                zeigeSubauftraegeDialog(hauptauftragId.intValue());
                            } else {
                                CommonUtils.showError(ProduktionAdminPanel.this, "Auftrag-ID für Position " + auftragId + " nicht gefunden.");
                            }
                        } catch (NumberFormatException ex) {
                            logger.logError("Ungültige Auftrag-ID im Journal: " + auftragIdObj, ex);
                            CommonUtils.showError(ProduktionAdminPanel.this, "Ungültige Auftrag-ID: " + auftragIdObj);
                        } catch (SQLException ex) {
                            logger.logError("Fehler beim Laden der Hauptauftrag-ID", ex);
                            CommonUtils.showError(ProduktionAdminPanel.this, "Fehler beim Laden der Auftrag-ID: " + ex.getMessage());
                        }
                    } else {
                        CommonUtils.showError(ProduktionAdminPanel.this, "Keine Auftrag-ID in dieser Zeile gefunden.");
                    }
                }
            }
        });
        
        journalScrollPane = new JScrollPane(journalTable);
        journalScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        journalScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        journalScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
        journalScrollPane.getViewport().setScrollMode(JViewport.BLIT_SCROLL_MODE);

        // Column weights are tied to the viewport size, on top of the fixed preferred widths set
        // above.
        UIUtils.bindTableColumnWeightsToViewport(journalTable, journalScrollPane, UIUtils.journalColumnWeights());
        
        // Leerzustand-Label
        journalEmptyMessageLabel = new JLabel();
        journalEmptyMessageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        journalEmptyMessageLabel.setVerticalAlignment(SwingConstants.CENTER);
        journalEmptyMessageLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 24f));
        journalEmptyMessageLabel.setIconTextGap(15);
        journalEmptyMessageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
        journalEmptyMessageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        
        panel.add(journalScrollPane, BorderLayout.CENTER);
        
        // Footer mit Aktualisieren-Button
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(COLOR_BACKGROUND_LIGHT);
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY));
        
        JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 20, 10));
        footerRight.setBackground(COLOR_BACKGROUND_LIGHT);
        
        ImageIcon journalFooterRefreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 16, 16);
        ImageIcon journalFooterOkIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        ImageIcon journalFooterErrIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        JButton btnJournalAktualisieren = new JButton("Aktualisieren");
        if (journalFooterRefreshIcon != null) {
            btnJournalAktualisieren.setIcon(journalFooterRefreshIcon);
            btnJournalAktualisieren.setIconTextGap(10);
        }
        UIUtils.applyStandardAdminButtonStyle(btnJournalAktualisieren, 180);
        btnJournalAktualisieren.addActionListener(e -> fuehreJournalAktualisierungAus(btnJournalAktualisieren, journalFooterRefreshIcon, journalFooterOkIcon, journalFooterErrIcon));
        footerRight.add(btnJournalAktualisieren);
        
        footer.add(footerRight, BorderLayout.EAST);
        panel.add(footer, BorderLayout.SOUTH);
        
        // Only from here on do the fields point at this table, model and panel. The model checks
        // in the filter listeners depend on this.
        this.journalTable = journalTable;
        this.journalModel = journalModel;
        this.journalPanel = panel;
        
        // Lade initiale Journal-Daten
        SwingUtilities.invokeLater(() -> {
            if (journalModel != null) {
                ladeJournalDaten("Alle", null);
            }
        });
        
        return panel;
    }
}
