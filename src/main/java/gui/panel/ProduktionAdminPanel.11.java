package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.LizenzManager;

import dto.AuftragDTO;
import dto.ProduktionDTO;

import gui.DesignTokens;
import gui.component.ProduktionStatusBadgeCellRenderer;
import gui.dialog.ManuelleProduktionDialog;
import gui.dialog.PostenBemerkungenPopover;
import gui.dialog.ProduktionDialog;
import gui.dialog.ProduktionsDetailsDialog;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import service.AuftragService;
import service.HauptauftragService;
import service.ProduktionService;

import util.BasePanel;
import util.LogManager;
import util.SvgLoader;
import util.TaskbarIconManager;
import util.UIUtils;

public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {

    private static final LogManager logger = LogManager.getInstance();
    /**
     * This is the background for rows whose delete status is "deleted" or "archived".
     */
    private static final Color COLOR_DELETED_BACKGROUND = new Color(255, 230, 230);

    private final LizenzManager lizenz;

    private final HauptauftragService hauptauftragService;
    private final AuftragService auftragService;
    private final ProduktionService produktionService;
        // ==================== Subauftraege-Dialog (PRIVATE HELPERS) ====================

        private void zeigeSubauftraegeDialog(int hauptauftragId, boolean nurAnschauen) {
            final boolean nurAnschauenMode = nurAnschauen;
            try {
                // Status vor dem Laden korrigieren, damit der Dialog aktuelle Daten anzeigt
                try {
                    // The status is corrected before loading so the dialog shows current data. A
                    // failure here is only logged and the dialog still opens.
                    hauptauftragService.korrigiereStatus(hauptauftragId);
                } catch (java.sql.SQLException ex) {
                    logger.logError("Fehler beim Aktualisieren des Hauptauftrag-Status", ex);
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Aktualisieren des Hauptauftrag-Status: " + e.getMessage());
                }
                // Hole KundenNr aus dem Hauptauftrag
                int kundenId = -1;
                // -1 means "not found". A lookup that throws also leaves -1, and the dialog then
                // aborts with a message. The customer ID is needed later by the manual-create
                // dialog.
                try {
                    kundenId = hauptauftragService.getKundenId(hauptauftragId);
                } catch (java.sql.SQLException e) {
                    logger.logError("Fehler beim Laden der Kunden-ID", e);
                }
                // This final copy lets the create button's lambda capture the customer ID.
                final int finalKundenId = kundenId;
                if (finalKundenId == -1) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler: KundenNr für Auftrag " + hauptauftragId + " nicht gefunden.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                List<AuftragDTO> subauftraegeDTOs = auftragService.findByHauptauftrag(hauptauftragId);
                // The DTOs are copied into maps keyed by the names read below. The upper-case
                // fallback keys are consulted only when the mixed-case value is null.
                List<Map<String, Object>> subauftraege = new java.util.ArrayList<>();
                for (AuftragDTO sub : subauftraegeDTOs) {
                    java.util.Map<String, Object> subMap = new java.util.HashMap<>();
                    subMap.put("Auftrag_ID", sub.getAuftragId());
                    subMap.put("Rohstoff", sub.getRohstoff());
                    subMap.put("Status", sub.getStatus());
                    subMap.put("Verarbeitung", sub.getVerarbeitung());
                    subMap.put("Filtration", sub.getFiltration());
                    subMap.put("Datum", sub.getDatum());
                    subMap.put("DeleteStatus", sub.getDeleteStatus());
                    subauftraege.add(subMap);
                }

                // These maps are captured by the renderers, the mouse listener and the refresh
                // lambda. The refresh clears and refills them in place, so they must stay the same
                // instances for the whole life of the dialog.
                Map<Integer, String> subDeleteStatusMap = new java.util.HashMap<>();
                Map<Integer, String> subBemerkungMap = new java.util.HashMap<>();
                Map<Integer, String> subProduzentBemerkungMap = new java.util.HashMap<>();
                // Gesperrt-Status wird fuer alle Subs auf einmal ermittelt statt pro Sub
                Map<Integer, Boolean> subGesperrtMap = new java.util.HashMap<>();
                for (AuftragDTO sub : subauftraegeDTOs) {
                    int id = (int)sub.getAuftragId();
                    subDeleteStatusMap.put(id, sub.getDeleteStatus());
                    // A null customer note is stored as "", so the renderer can call trim without
                    // a null check.
                    subBemerkungMap.put(id, sub.getBemerkung() != null ? sub.getBemerkung() : "");
                    try {
                        String prodBem = produktionService.getProduzentenBemerkungByAuftrag(sub.getAuftragId());
                        subProduzentBemerkungMap.put(id, prodBem != null ? prodBem : "");
                    } catch (Exception e) {
                        subProduzentBemerkungMap.put(id, "");
                    }
                }
                try {
                    // The lock status is loaded in bulk for all subs. If that fails, putIfAbsent
                    // sets every sub still missing to false (not locked) and keeps any entries
                    // filled before the failure.
                    produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, subauftraegeDTOs);
                } catch (Exception e) {
                    logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + e.getMessage());
                    for (AuftragDTO sub : subauftraegeDTOs) {
                        subGesperrtMap.putIfAbsent((int) sub.getAuftragId(), false);
                    }
                }

                String dialogTitle = "Produktionspositionen für Auftrag " + hauptauftragId;
                // The dialog is modal, so code after setVisible runs only once it has closed.
                JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), dialogTitle, true);
                dialog.setMinimumSize(new java.awt.Dimension(960, 400));
                dialog.setResizable(true);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                if (UIUtils.ICON != null) dialog.setIconImage(UIUtils.getAppIconImage());
                TaskbarIconManager.setAppIcon(dialog);
                JPanel root = new JPanel(new BorderLayout(0, 0));
                root.setBackground(DesignTokens.BG_SURFACE);
                root.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

                // A single-element array lets the lambdas replace the reference. At most one
                // comments popover is open at a time.
                PostenBemerkungenPopover[] openPopover = { null };
                // The popover is disposed before the dialog so it does not outlive it. Every close
                // path (button, ESC, completion, manual create) runs this.
                final java.lang.Runnable closeDialog = () -> {
                    if (openPopover[0] != null) {
                        openPopover[0].dispose();
                        openPopover[0] = null;
                    }
                    dialog.setVisible(false);
                    dialog.dispose();
                };

                JPanel headerPanel = new JPanel(new BorderLayout(8, 0));
                headerPanel.setOpaque(true);
                headerPanel.setBackground(DesignTokens.BG_SURFACE);
                headerPanel.setBorder(BorderFactory.createEmptyBorder(12, 16, 8, 12));
                JLabel headerTitle = new JLabel(dialogTitle);
                headerTitle.setFont(Config.getAppTextFont().deriveFont(java.awt.Font.BOLD));
                headerPanel.add(headerTitle, BorderLayout.WEST);
                JPanel menuPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
                menuPanel.setOpaque(false);
                JButton menuButton = new JButton();
                ImageIcon menuIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/menu-dots.svg", 20, 20);
                if (menuIcon != null) {
                    menuButton.setIcon(menuIcon);
                } else {
                    menuButton.setText("\u22EE");
                }
                menuButton.setPreferredSize(new java.awt.Dimension(30, 30));
                menuButton.setFocusPainted(false);
                menuButton.setContentAreaFilled(false);
                menuButton.setBorderPainted(false);
                final JPopupMenu dropdownMenu = new JPopupMenu();
                final JMenuItem geloeschteProduktionenItem = new JMenuItem("Gelöschte Produktionen anzeigen");
                dropdownMenu.add(geloeschteProduktionenItem);
                // This flag is shared by the menu toggle and the cell renderer. The renderer
                // colours deleted or archived rows only while it is true.
                final boolean[] geloeschteProduktionenSichtbar = {false};
                menuButton.addActionListener(e -> {
                    dropdownMenu.show(menuButton, 0, menuButton.getHeight());
                });
                menuPanel.add(menuButton);
                // In view-only mode the menu is hidden, so deleted productions cannot be shown
                // there.
                menuButton.setVisible(nurAnschauenMode ? false : true);
                headerPanel.add(menuPanel, BorderLayout.EAST);
                root.add(headerPanel, BorderLayout.NORTH);
                dialog.setContentPane(root);

                javax.swing.table.DefaultTableModel subModel = new javax.swing.table.DefaultTableModel() {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        // Cells are never editable, so a double-click reaches the mouse listener
                        // and opens the edit dialog instead of a cell editor.
                        return false; // Alle Zellen sind nicht editierbar
                    }
                };
                // The column order is a contract: 0 ID, 1 status, 2 date, 3 Rohstoff, 4
                // Verarbeitung, 5 Filtration, 6 actions. The refresh lambda, the renderers and the
                // mouse listener address cells by these fixed indices.
                subModel.setColumnIdentifiers(new String[]{"Posten Nr.", "Status", "Datum", "Rohstoff", "Verarbeitung", "Filtration", "..."});
                JTable subTabelle = new JTable(subModel);
                subTabelle.getColumnModel().getColumn(1).setCellRenderer(new ProduktionStatusBadgeCellRenderer());
                subTabelle.getColumnModel().getColumn(1).setMinWidth(130);
                subTabelle.getColumnModel().getColumn(1).setPreferredWidth(140);
                subTabelle.getColumnModel().getColumn(4).setMinWidth(150);
                subTabelle.getColumnModel().getColumn(4).setPreferredWidth(170);

                Color geloeschtFarbe = COLOR_DELETED_BACKGROUND;
                // Renderer für farbliche Markierung gelöschter Zeilen (wird später gesetzt)
                // Renderer für die Aktionen-Spalte
                int aktionenSpalte = subTabelle.getColumnCount() - 1;
                // A single panel and set of buttons is reused for every row. Visibility, icon,
                // tooltip and background are therefore set on every call, so no state carries over
                // from the previously rendered row.
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setCellRenderer(new javax.swing.table.DefaultTableCellRenderer() {
                    private javax.swing.JPanel panel;
                    private javax.swing.JButton sperrenButton;
                    private javax.swing.JButton bemerkungButton;
                    private javax.swing.JButton menuDotsButton;
                    
                    // Icons: Sperren, Bemerkung (inaktiv/aktiv)
                    private ImageIcon sperrenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/lock.svg", 16, 16);
                    private ImageIcon bemerkungIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/comment-alt inactive.svg", 16, 16);
                    private ImageIcon bemerkungAktivIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/comment-alt.svg", 16, 16);
                    
                    {
                        // Only the comment button and the menu button go into the row, in this
                        // order. Counting from the right, index 0 is the menu dots and index 1 is
                        // the comment icon. The mouse listener's hit test with two icons depends
                        // on this order.
                        javax.swing.JPanel iconsRow = new javax.swing.JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
                        sperrenButton = UIUtils.createTableCellIconButton(sperrenIcon, "🔒", 20);
                        sperrenButton.setToolTipText("Abgeschlossene Produktion");
                        sperrenButton.setVisible(false);
                        
                        bemerkungButton = UIUtils.createTableCellIconButton(bemerkungIcon, "💬", 20);
                        menuDotsButton = UIUtils.createTableCellMenuDotsButton(20);
                        
                        iconsRow.add(bemerkungButton);
                        iconsRow.add(menuDotsButton);

                        panel = UIUtils.wrapTableActionIconsVerticallyCentered(iconsRow);
                    }
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        boolean istGeloescht = false;
                        boolean istGesperrt = false;
                        boolean hatBemerkung = false;
                        String bemerkung = "";
                        java.awt.Color hintergrundFarbe = table.getBackground();

                        // Hole Auftrag-ID nur wenn Zeile existiert (nicht bei Leertabellen)
                        try {
                            // The row must exist in the table before the model is read. Any error
                            // while reading it leaves the defaults: not deleted, not locked, no
                            // note.
                            if (row >= 0 && row < table.getRowCount()) {
                                // The view index is converted to a model index before the ID is
                                // read from column 0.
                                int modelRowSub = table.convertRowIndexToModel(row);
                                Object auftragIdObj = table.getModel().getValueAt(modelRowSub, 0);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    
                                    // Prüfe ob gelöscht
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    // Both "deleted" and "archived" count as removed here, in the
                                    // other renderer, in the filters and in the context menu.
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        istGeloescht = true;
                                        hintergrundFarbe = geloeschtFarbe;
                                    }
                                    
                                    // Prüfe ob gesperrt (aus Map)
                                    istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                                    
                                    // Prüfe ob Bemerkung vorhanden (Kunden- oder Produzentenbemerkung)
                                    bemerkung = subBemerkungMap.getOrDefault(auftragId, "");
                                    String produzentBem = subProduzentBemerkungMap.getOrDefault(auftragId, "");
                                    // Either a customer note or a producer note marks the comment
                                    // icon as active. The tooltip prefers the customer note and
                                    // falls back to the producer note.
                                    hatBemerkung = (bemerkung != null && !bemerkung.trim().isEmpty()) || 
                                                      (produzentBem != null && !produzentBem.trim().isEmpty());
                                    
                                    // Verwende Produzentenbemerkung für Tooltip falls keine Kundenbemerkung vorhanden
                                    if (hatBemerkung && (bemerkung == null || bemerkung.trim().isEmpty())) {
                                        bemerkung = produzentBem;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Ignoriere Fehler bei der Statusermittlung
                        }

                        // Setze Sichtbarkeit der Buttons
                        sperrenButton.setVisible(istGesperrt);
                        
                        // Setze Icon und Tooltip für Bemerkung (aktiv wenn Bemerkung vorhanden)
                        if (hatBemerkung && bemerkungAktivIcon != null) {
                            // The icon falls back in steps. The active icon is used if there is a
                            // note, then the inactive icon, then a text glyph if neither SVG
                            // loaded.
                            bemerkungButton.setIcon(bemerkungAktivIcon);
                            bemerkungButton.setText(null);
                            String tooltip = bemerkung;
                            bemerkungButton.setToolTipText(tooltip);
                        } else if (bemerkungIcon != null) {
                            bemerkungButton.setIcon(bemerkungIcon);
                            bemerkungButton.setText(null);
                            bemerkungButton.setToolTipText(null);
                        } else {
                            bemerkungButton.setIcon(null);
                            bemerkungButton.setText(hatBemerkung ? "💬" : "");
                            bemerkungButton.setToolTipText(hatBemerkung ? bemerkung : null);
                        }

                        // Selection colour takes precedence over the deleted tint, so a selected
                        // deleted row looks like any selected row.
                        java.awt.Color bg = isSelected ? table.getSelectionBackground() : hintergrundFarbe;
                        panel.setBackground(bg);
                        sperrenButton.setBackground(bg);
                        bemerkungButton.setBackground(bg);
                        menuDotsButton.setBackground(bg);
                        return panel;
                    }
                });
                // Setze Spaltenbreite für Aktionen
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setMinWidth(70);
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setPreferredWidth(80);
                subTabelle.getColumnModel().getColumn(aktionenSpalte).setMaxWidth(100);

                // Debug: Logge die verfügbaren Schlüssel mit Log-Level DEBUG
                if (!subauftraege.isEmpty()) {
                    logger.logDebug("Subauftrag verfügbare Schlüssel: " + subauftraege.get(0).keySet());
                }

                // The initial fill skips deleted and archived subs. They appear only after the
                // dropdown toggle appends them.
                for (Map<String, Object> subauftrag : subauftraege) {
                    // Prüfe ob der Auftrag gelöscht oder archiviert ist - wenn ja, nicht anzeigen
                    Object deleteStatusObj = subauftrag.get("DeleteStatus");
                    String deleteStatus = null;
                    if (deleteStatusObj != null) {
                        deleteStatus = deleteStatusObj.toString();
                    }
                    // Nur nicht-gelöschte/nicht-archivierte Aufträge anzeigen
                    // (Gelöschte Produktionen können über das Dropdown-Menü angezeigt werden)
                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                        continue;
                    }
                    
                    // Versuche verschiedene Namenskonventionen
                    Object auftragId = subauftrag.get("Auftrag_ID");
                    if (auftragId == null) auftragId = subauftrag.get("AUFTRAG_ID");

                    Object art = subauftrag.get("Rohstoff");
                    if (art == null) art = subauftrag.get("ART");

                    Object haltbarkeit = subauftrag.get("Verarbeitung");
                    if (haltbarkeit == null) haltbarkeit = subauftrag.get("VERARBEITUNG");

                    Object verarbeitung = subauftrag.get("Filtration");
                    if (verarbeitung == null) verarbeitung = subauftrag.get("FILTRATION");

                    Object datumObj = subauftrag.get("Datum");
                    if (datumObj == null) datumObj = subauftrag.get("DATUM");
                    
                    // Timestamp and java.sql.Date values are shown as a formatted local date. Any
                    // other type falls back to toString, and a missing date shows as "".
                    String datum = "";
                    if (datumObj != null) {
                        if (datumObj instanceof java.sql.Timestamp) {
                            datum = Config.formatDateForDisplay(((java.sql.Timestamp)datumObj).toLocalDateTime().toLocalDate());
                        } else if (datumObj instanceof java.sql.Date) {
                            datum = Config.formatDateForDisplay(((java.sql.Date)datumObj).toLocalDate());
                        } else {
                            datum = datumObj.toString();
                        }
                    }

                    Object status = subauftrag.get("Status");
                    if (status == null) status = subauftrag.get("STATUS");

                    // The values follow the column order. The variables haltbarkeit and
                    // verarbeitung carry the Verarbeitung and Filtration values for columns 4 and
                    // 5.
                    subModel.addRow(new Object[]{
                            auftragId,
                            status != null ? status : "",
                            datum,
                            art != null ? art : "",
                        haltbarkeit != null ? haltbarkeit : "",
                            verarbeitung != null ? verarbeitung : "",
                            ""
                    });
                }

                // Konsistente Container für Tabelle/Placeholder
                JPanel centerPanel = new JPanel(new BorderLayout());
                centerPanel.setOpaque(true);
                centerPanel.setBackground(DesignTokens.BG_SURFACE);
                
                // Wenn keine Daten vorhanden sind, zeige Placeholder-Label mit Lkw-Icon
                if (subauftraege.isEmpty()) {
                    Icon lkwIcon = loadLkwIcon(48, 48);
                    JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                    placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                    placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                    placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                    placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                    centerPanel.add(placeholderLabel, BorderLayout.CENTER);
                    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                    root.add(centerPanel, BorderLayout.CENTER);
                } else {
                    // Tabelle mit ScrollPane hinzufügen
                    UIUtils.applyCatalogTableChrome(subTabelle);
                    // Höhe sichtbarer Zeilen begrenzen: maximal 5 Datenreihen
                    int rh = Math.max(subTabelle.getRowHeight(), 26);
                    int vpH = rh * 5 + 8;
                    subTabelle.setPreferredScrollableViewportSize(new java.awt.Dimension(900, vpH));
                    JScrollPane scroll = new JScrollPane(subTabelle);
                    scroll.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
                    centerPanel.add(scroll, BorderLayout.CENTER);
                    centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 8, 16));
                    root.add(centerPanel, BorderLayout.CENTER);
                }
                
                // Hilfsvariable für Tabellen-Model-Zugriff in Action-Listenern
                javax.swing.table.DefaultTableModel finalSubModel = subModel;
                // Hilfsvariable für Dialog-Zugriff in Action-Listenern
                JDialog finalDialog = dialog;
                // Zugriff für Umschalten zwischen Tabelle und Platzhalter
                JPanel finalCenterPanel = centerPanel;

                // DB-Werte der Subaufträge in die Tabelle übernehmen (Statusänderungen ohne Voll-Rebuild)
                java.lang.Runnable aktualisiereSubauftraegeAusDb = () -> {
                    try {
                        List<AuftragDTO> subs = auftragService.findByHauptauftrag(hauptauftragId);
                        subDeleteStatusMap.clear();
                        subBemerkungMap.clear();
                        subProduzentBemerkungMap.clear();
                        subGesperrtMap.clear();
                        java.util.Map<Integer, AuftragDTO> byId = new java.util.HashMap<>();
                        for (AuftragDTO sub : subs) {
                            int id = (int) sub.getAuftragId();
                            byId.put(id, sub);
                            subDeleteStatusMap.put(id, sub.getDeleteStatus());
                            subBemerkungMap.put(id, sub.getBemerkung() != null ? sub.getBemerkung() : "");
                            try {
                                String pb = produktionService.getProduzentenBemerkungByAuftrag(sub.getAuftragId());
                                subProduzentBemerkungMap.put(id, pb != null ? pb : "");
                            } catch (Exception ignore) {
                                subProduzentBemerkungMap.put(id, "");
                            }
                        }
                        try {
                            produktionService.fuelleSubGesperrtMap(subGesperrtMap, hauptauftragId, subs);
                        } catch (Exception ex) {
                            logger.logWarning("Bulk-Laden des Gesperrt-Status fehlgeschlagen: " + ex.getMessage());
                            for (AuftragDTO sub : subs) {
                                subGesperrtMap.putIfAbsent((int) sub.getAuftragId(), false);
                            }
                        }
                        for (int r = 0; r < finalSubModel.getRowCount(); r++) {
                            Object idObj = finalSubModel.getValueAt(r, 0);
                            if (idObj == null) continue;
                            int aid;
                            if (idObj instanceof Number) {
                                aid = ((Number) idObj).intValue();
                            } else if (idObj instanceof String) {
                                // A non-numeric String ID throws here and is caught by the outer
                                // catch, which stops updating the remaining rows.
                                aid = Integer.parseInt((String) idObj);
                            } else {
                                continue;
                            }
                            AuftragDTO sub = byId.get(aid);
                            if (sub == null) continue;
                            finalSubModel.setValueAt(sub.getStatus() != null ? sub.getStatus() : "", r, 1);
                            finalSubModel.setValueAt(sub.getRohstoff() != null ? sub.getRohstoff() : "", r, 3);
                            finalSubModel.setValueAt(sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "", r, 4);
                            finalSubModel.setValueAt(sub.getFiltration() != null ? sub.getFiltration() : "", r, 5);
                            if (finalSubModel.getColumnCount() > 2) {
                                String datum = "";
                                if (sub.getDatum() != null) {
                                    // getDatum is read as a Timestamp and reduced to its local
                                    // date for display.
                                    datum = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                                }
                                finalSubModel.setValueAt(datum, r, 2);
                            }
                        }
                        subTabelle.repaint();
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Aktualisieren der Produktionspositions-Übersicht", ex);
                    }
                };

                // Renderer für Subauftraege-Tabelle
                subTabelle.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        
                        // Wenn gelöschte Produktionen sichtbar sind, färbe gelöschte Zeilen
                        if (geloeschteProduktionenSichtbar[0]) {
                            try {
                                Object auftragIdObj = table.getModel().getValueAt(row, 0);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        c.setBackground(geloeschtFarbe);
                                        c.setForeground(java.awt.Color.BLACK);
                                        return c;
                                    }
                                }
                            } catch (Exception e) {
                                // Ignoriere Fehler
                            }
                        }
                        
                        // Standard-Farben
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
                
                // Lambda für das Laden gelöschter Produktionen
                java.lang.Runnable ladeGeloeschteProduktionenAction = () -> {
                    try {
                        // Lade alle Subaufträge inkl. gelöschte
                        List<AuftragDTO> alleSubauftraege = auftragService.findByHauptauftrag(hauptauftragId);
                        List<AuftragDTO> geloeschteSubauftraege = new java.util.ArrayList<>();
                        
                        for (AuftragDTO sub : alleSubauftraege) {
                            String deleteStatus = sub.getDeleteStatus();
                            if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                geloeschteSubauftraege.add(sub);
                            }
                        }
                        
                        // Füge gelöschte Subaufträge zur Tabelle hinzu
                        for (AuftragDTO sub : geloeschteSubauftraege) {
                            // Prüfe ob bereits eine Zeile mit dieser Auftrag-ID existiert
                            boolean bereitsVorhanden = false;
                            for (int i = 0; i < finalSubModel.getRowCount(); i++) {
                                Object auftragIdObj = finalSubModel.getValueAt(i, 0);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    if (auftragId == sub.getAuftragId()) {
                                        bereitsVorhanden = true;
                                        break;
                                    }
                                }
                            }
                            
                            if (!bereitsVorhanden) {
                                String datum = "";
                                if (sub.getDatum() != null) {
                                    datum = Config.formatDateForDisplay(sub.getDatum().toLocalDateTime().toLocalDate());
                                }
                                
                                finalSubModel.addRow(new Object[]{
                                    sub.getAuftragId(),
                                    sub.getStatus() != null ? sub.getStatus() : "",
                                    datum,
                                    sub.getRohstoff() != null ? sub.getRohstoff() : "",
                                    sub.getVerarbeitung() != null ? sub.getVerarbeitung() : "",
                                    sub.getFiltration() != null ? sub.getFiltration() : "",
                                    ""
                                });
                            }
                        }
                        
                    } catch (java.sql.SQLException e) {
                        logger.logError("Fehler beim Laden der gelöschten Produktionen", e);
                        JOptionPane.showMessageDialog(finalDialog, 
                            "Fehler beim Laden der gelöschten Produktionen: " + e.getMessage(), 
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                };
                
                // Lambda zum Entfernen gelöschter Produktionen
                java.lang.Runnable entferneGeloeschteProduktionenAction = () -> {
                    try {
                        // This walks the rows backwards so that removeRow does not shift rows not
                        // yet visited. Each row's delete status is read fresh from the database,
                        // one lookup per row. A row whose lookup returns null stays in the table.
                        for (int i = finalSubModel.getRowCount() - 1; i >= 0; i--) {
                            Object auftragIdObj = finalSubModel.getValueAt(i, 0);
                            if (auftragIdObj != null) {
                                int auftragId = ((Number) auftragIdObj).intValue();
                                // Prüfe Status aus DB
                                AuftragDTO auftrag = auftragService.findById(auftragId);
                                if (auftrag != null) {
                                    String deleteStatus = auftrag.getDeleteStatus();
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        finalSubModel.removeRow(i);
                                    }
                                }
                            }
                        }
                    } catch (java.sql.SQLException e) {
                        logger.logError("Fehler beim Entfernen gelöschter Produktionen", e);
                    }
                };
                
                // Renderer für gelöschte Zeilen (wird von Dropdown-Menü verwendet)
                subTabelle.setDefaultRenderer(Object.class, new javax.swing.table.DefaultTableCellRenderer() {
                    @Override
                    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                        java.awt.Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                        
                        // Wenn gelöschte Produktionen sichtbar sind, färbe gelöschte Zeilen
                        if (geloeschteProduktionenSichtbar[0]) {
                            try {
                                // Hole Auftrag-ID aus der ersten Spalte (für Subauftraege-Tabelle)
                                Object auftragIdObj = table.getModel().getValueAt(row, 0);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    if (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus))) {
                                        c.setBackground(geloeschtFarbe);
                                        c.setForeground(java.awt.Color.BLACK);
                                        return c;
                                    }
                                }
                            } catch (Exception e) {
                                // Ignoriere Fehler
                            }
                        }
                        
                        // Standard-Farben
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
                
                // Action-Listener für das Dropdown-Menü (entferne zuerst alle vorherigen)
                for (java.awt.event.ActionListener listener : geloeschteProduktionenItem.getActionListeners()) {
                    geloeschteProduktionenItem.removeActionListener(listener);
                }
                geloeschteProduktionenItem.addActionListener(e -> {
                    if (geloeschteProduktionenSichtbar[0]) {
                        // Ausblenden
                        geloeschteProduktionenSichtbar[0] = false;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen anzeigen");
                        // Hiding removes rows by their current database status. If nothing is
                        // left, the placeholder is rebuilt in the centre panel.
                        entferneGeloeschteProduktionenAction.run();
                        
                        // Wenn Tabelle jetzt leer ist, zeige Placeholder
                        if (finalSubModel.getRowCount() == 0) {
                            finalCenterPanel.removeAll();
                            finalCenterPanel.setBackground(Color.WHITE);
                            Icon lkwIcon = loadLkwIcon(48, 48);
                            JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                            placeholderLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));
                            placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                            placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                            placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                            finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }
                    } else {
                        // Einblenden
                        geloeschteProduktionenSichtbar[0] = true;
                        geloeschteProduktionenItem.setText("Gelöschte Produktionen ausblenden");
                        
                        // Wenn Tabelle leer war, zeige jetzt die Tabelle
                        if (subauftraege.isEmpty()) {
                            finalCenterPanel.removeAll();
                            JScrollPane scroll = new JScrollPane(subTabelle);
                            finalCenterPanel.add(scroll, BorderLayout.CENTER);
                            finalCenterPanel.revalidate();
                            finalCenterPanel.repaint();
                        }
                        
                        // Lade data
                        ladeGeloeschteProduktionenAction.run();
                        subTabelle.repaint();
                    }
                });

                // Einheitliche Footer-Aktionen
                JPanel footer = new JPanel(new BorderLayout(8, 0));
                UIUtils.applyStandardAdminDialogFooterStyle(footer);
                JPanel leftBtns = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
                leftBtns.setOpaque(false);

                JButton btnErstellen = UIUtils.createAddButton("Posten erstellen", 160);
                // Saving a manually created production closes this dialog entirely and reloads the
                // main table, instead of adding a row in place.
                btnErstellen.addActionListener(e -> {
                    ManuelleProduktionDialog dialogManuell = new ManuelleProduktionDialog(lizenz);
                    UIUtils.fitAndCenterDialog(dialogManuell, dialog, 12);
                    dialogManuell.setKundenIdUndHauptauftragId(finalKundenId, hauptauftragId);
                    dialogManuell.setOnSpeichernCallback(() -> {
                        try {
                            closeDialog.run();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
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
                btnBearbeiten.addActionListener(e -> {
                    int selectedRow = subTabelle.getSelectedRow();
                    if (selectedRow == -1) {
                        JOptionPane.showMessageDialog(dialog, "Bitte wählen Sie zuerst einen Posten aus.", "Keine Auswahl", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    Object auftragIdObj = subModel.getValueAt(selectedRow, 0);
                    // Typprüfung für Auftrag_ID
                    int auftragId;
                    // The ID may arrive as a Number or as a String. Any other type is logged and
                    // the edit is abandoned.
                    if (auftragIdObj instanceof Number) {
                        auftragId = ((Number) auftragIdObj).intValue();
                    } else if (auftragIdObj instanceof String) {
                        auftragId = Integer.parseInt((String) auftragIdObj);
                    } else {
                        logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(), new Exception("Invalid Auftrag_ID type"));
                        return;
                    }
                    ProduktionDialog prodDialog = new ProduktionDialog(auftragId, lizenz, dialog);
                    // After saving, the rows are refreshed in place and the dialog stays open. The
                    // work is deferred to the event thread so it runs after the editing dialog's
                    // own handling.
                    prodDialog.setOnSpeichernCallback(() -> SwingUtilities.invokeLater(() -> {
                        try {
                            aktualisiereSubauftraegeAusDb.run();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Neuladen der Haupttabelle nach Produktionsänderung", ex);
                        }
                    }));
                    // Completing a production closes this dialog. The main table reload is
                    // deferred until the close has been processed.
                    prodDialog.setOnAbschliessenCallback(() -> {
                        try {
                            // Schließe den Positionen-Dialog und lade die Haupttabelle neu
                            closeDialog.run();
                            SwingUtilities.invokeLater(() -> {
                                try {
                                    ladeHauptauftraege();
                                    aktualisiereJournalNachProduktionsaenderung();
                                } catch (Exception ex) {
                                    logger.logError("Fehler beim Neuladen der Haupttabelle nach Produktionsänderung", ex);
                                }
                            });
                        } catch (Exception ex) {
                            logger.logError("Fehler beim Abschliessen des ProduktionDialogs", ex);
                        }
                    });
                    prodDialog.setModal(true);
                    prodDialog.setVisible(true);
                });

                JButton btnDetails = UIUtils.createStandardAdminButton("Produktionsdetails", 170);
                ImageIcon detailsIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/document.svg", 14, 14);
                if (detailsIcon != null) {
                    btnDetails.setIcon(detailsIcon);
                    btnDetails.setHorizontalTextPosition(SwingConstants.RIGHT);
                    btnDetails.setIconTextGap(6);
                }
                btnDetails.addActionListener(e -> {
                    try {
                        // Details are refused while the table has no rows, including when only
                        // hidden deleted subs exist.
                        if (subModel.getRowCount() == 0) {
                            JOptionPane.showMessageDialog(dialog, "Keine Produktionspositionen für diesen Auftrag gefunden.", "Keine Daten", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        ProduktionsDetailsDialog prodDetailsDialog = new ProduktionsDetailsDialog(hauptauftragId, lizenz);
                        util.TaskbarIconManager.setAppIcon(prodDetailsDialog);
                        prodDetailsDialog.setLocationRelativeTo(dialog);
                        prodDetailsDialog.setVisible(true);
                    } catch (Exception ex) {
                        logger.logError("Fehler beim Öffnen der Produktionsdetails", ex);
                        JOptionPane.showMessageDialog(dialog,
                            "Fehler beim Öffnen der Produktionsdetails: " + ex.getMessage(),
                            "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                });

                leftBtns.add(btnErstellen);
                leftBtns.add(btnBearbeiten);
                leftBtns.add(btnDetails);
                // View-only mode hides create and edit. Details and close stay available.
                if (nurAnschauenMode) {
                    btnErstellen.setVisible(false);
                    btnBearbeiten.setVisible(false);
                }
                footer.add(leftBtns, BorderLayout.WEST);

                JButton btnSchliessen = UIUtils.createCloseButton("Schliessen", 130);
                // The dialog is closed first, and the main table and journal are refreshed
                // afterwards on the event thread.
                btnSchliessen.addActionListener(e -> {
                    closeDialog.run();
                    SwingUtilities.invokeLater(() -> {
                        ladeHauptauftraege();
                        aktualisiereJournalNachProduktionsaenderung();
                    });
                });
                footer.add(btnSchliessen, BorderLayout.EAST);
                root.add(footer, BorderLayout.SOUTH);

                // Enter triggers Schliessen.
                dialog.getRootPane().setDefaultButton(btnSchliessen);

                // Prüfen, ob die Bearbeitung einer Produktion dieses Auftrags gesperrt ist
                boolean[] istGesperrt = new boolean[]{false};
                try {
                    for (AuftragDTO auftrag : subauftraegeDTOs) {
                        ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
                        if (produktion != null) {
                            long prodId = produktion.getProdId();
                            if (produktionService.istBearbeitungGesperrtFuerProduktion(prodId)) {
                                istGesperrt[0] = true;
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
                }
                if (istGesperrt[0]) {
                    btnErstellen.setEnabled(false);
                    btnErstellen.setToolTipText("Auftrag ist abgeschlossen/verrechnet – vor Änderungen geschützt");
                    btnBearbeiten.setToolTipText("Bei abgeschlossenem/verrechnetem Auftrag nur Ansicht (keine Änderungen möglich)");
                }

                // Klick auf Aktions-Icons (Menü, Bemerkung); Doppelklick auf Zeile = Produktion bearbeiten (nur wenn nicht Anschauen-Modus)
                subTabelle.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        int row = subTabelle.rowAtPoint(e.getPoint());
                        int col = subTabelle.columnAtPoint(e.getPoint());
                        // Only clicks in the last column are treated as icon clicks. Clicks in
                        // other columns fall through to the double-click check.
                        if (row != -1 && col != -1 && col == subTabelle.getColumnCount() - 1) {
                            Rectangle cellRect = subTabelle.getCellRect(row, col, false);
                            int xInCell = e.getX() - cellRect.x;
                            int cellWidth = cellRect.width;
                            // The hit test counts the icons from the right edge of the cell: 0 is
                            // the menu dots and 1 is the comment icon, matching the order the
                            // renderer adds them. Any other value is a click beside the icons.
                            int iconIndex = UIUtils.tableActionIconIndexFromRight(xInCell, cellWidth, 2);
                            if (iconIndex == 0) {
                                // In view-only mode the menu icon is swallowed without opening
                                // anything.
                                if (nurAnschauenMode) {
                                    e.consume();
                                    return;
                                }
                                e.consume();
                                int modelRowSub = subTabelle.convertRowIndexToModel(row);
                                Object auftragIdObj = subModel.getValueAt(modelRowSub, 0);
                                boolean istGeloescht = false;
                                boolean istGesperrt = false;

                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    String deleteStatus = subDeleteStatusMap.get(auftragId);
                                    istGeloescht = (deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus)));
                                    istGesperrt = Boolean.TRUE.equals(subGesperrtMap.get(auftragId));
                                }

                                ImageIcon mullIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/trash.svg", 16, 16);
                                ImageIcon recycleIcon = SvgLoader.loadSvgIconSingle("/rsc/Icon/svg/recyceln.svg", 16, 16);
                                JPopupMenu menu = new JPopupMenu();

                                // Deleted rows offer restore and others offer delete, both through
                                // the same handler. For locked productions the delete item is
                                // disabled and carries a tooltip.
                                if (istGeloescht) {
                                    JMenuItem wiederherstellen = new JMenuItem("Wiederherstellen", recycleIcon);
                                    wiederherstellen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog,
                                            finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                    menu.add(wiederherstellen);
                                } else {
                                    JMenuItem loeschen = new JMenuItem("Löschen", mullIcon);
                                    loeschen.setEnabled(!istGesperrt);
                                    if (istGesperrt) {
                                        loeschen.setToolTipText("Produktion ist abgeschlossen – vor Änderungen geschützt");
                                    }
                                    loeschen.addActionListener(ev -> handleProduktionLoeschenInDialog(row, subModel, dialog,
                                            finalSubModel, finalCenterPanel, geloeschteProduktionenSichtbar, subTabelle));
                                    menu.add(loeschen);
                                }
                                menu.show(subTabelle, e.getX(), e.getY());
                                return;
                            }
                            if (iconIndex == 1) {
                                e.consume();
                                int modelRow = subTabelle.convertRowIndexToModel(row);
                                Object auftragIdObj = subModel.getValueAt(modelRow, 0);
                                if (auftragIdObj != null) {
                                    int auftragId = ((Number) auftragIdObj).intValue();
                                    // A previous popover is closed first, so only one is open at a
                                    // time.
                                    if (openPopover[0] != null) {
                                        openPopover[0].dispose();
                                        openPopover[0] = null;
                                    }
                                    // The popover is anchored at the cell's top-right corner,
                                    // converted to screen coordinates and shifted 8 px to the
                                    // right.
                                    Rectangle cellRectScreen = subTabelle.getCellRect(row, col, true);
                                    Point cellOnScreen = new Point(
                                            cellRectScreen.x + cellRectScreen.width,
                                            cellRectScreen.y);
                                    SwingUtilities.convertPointToScreen(cellOnScreen, subTabelle);
                                    openPopover[0] = PostenBemerkungenPopover.showForPosten(
                                            dialog, subTabelle, auftragId,
                                            !nurAnschauenMode,
                                            (rolle, text) -> {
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
                            // Clicks in the actions column outside the icons are swallowed and
                            // never trigger editing.
                            e.consume();
                            return;
                        }
                        // Double-click goes through the edit button, so its selection and type
                        // checks apply here as well.
                        if (!nurAnschauenMode && e.getClickCount() == 2) {
                            btnBearbeiten.doClick();
                        }
                    }
                });

                // ESC = Dialog schliessen
                dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "closeSubauftraege");
                // ESC disposes the dialog. The windowClosed handler then performs the main table
                // reload.
                dialog.getRootPane().getActionMap().put("closeSubauftraege", new AbstractAction() {
                    public void actionPerformed(ActionEvent e) { closeDialog.run(); }
                });

                dialog.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        // Closing from the title bar runs the same close path as the button, then
                        // reloads the main table.
                        closeDialog.run();
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    }
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // This covers every path that disposes the dialog: the popover is removed
                        // and the main table reloaded.
                        if (openPopover[0] != null) {
                            openPopover[0].dispose();
                            openPopover[0] = null;
                        }
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    }
                });

                dialog.pack();
                // Angepasste Dialog-Größe: Breite mindestens 960px, Höhe mindestens 400px
                java.awt.Dimension packed = dialog.getSize();
                java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                int screenMargin = 40;
                int maxW = Math.min(1200, screen.width - screenMargin);
                int maxH = Math.min(640, screen.height - screenMargin);
                // The size is clamped between the minimum and the screen or cap limits. On a
                // 1920x1080 screen, maxW = min(1200, 1880) = 1200 and maxH = min(640, 1040) = 640.
                // A packed size of 1000x300 becomes 1000x400.
                int w = Math.min(Math.max(packed.width, 960), maxW);
                int h = Math.min(Math.max(packed.height, 400), maxH);
                dialog.setSize(w, h);
                gui.ClientModalDimmer.install(dialog);
                dialog.setLocationRelativeTo(this);
                // The dialog is modal, so this call blocks until it is closed.
                dialog.setVisible(true);

            } catch (Exception ex) {
                // Any failure while building the dialog is logged and reported, and no dialog is
                // shown.
                logger.logError("Fehler beim Anzeigen der Produktionspositionen", ex);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Produktionspositionen: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            }
        }

    }
