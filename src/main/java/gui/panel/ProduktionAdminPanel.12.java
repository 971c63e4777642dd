package gui.panel;
import core.DataRefreshManager;
import core.LicenseChecker;
import gui.DesignTokens;
import gui.dialog.BemerkungenDialog;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ToolTipManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import util.BasePanel;
import util.ErpTransferProduktionExportHelper;
import util.LogManager;
import util.ProduktionExportHelper;
import util.SvgLoader;
import util.UIUtils;

/**
 * Admin view of the main orders. Model column 0 holds the multi-select checkbox and model column 1
 * the main order id, and every handler here relies on that layout. All row indexes passed in are
 * view indexes and are converted to model rows before the model is read.
 */
public class ProduktionAdminPanel extends BasePanel implements DataRefreshManager.DataRefreshListener {
    private static final LogManager logger = LogManager.getInstance();

    private JTable tabelle;
    private DefaultTableModel modell;
    private JScrollPane scrollPane;
    private JButton btnExportieren;
    /** Mehrfachauswahl: Checkbox-Spalte + Export/Lieferschein für mehrere Aufträge. */
    private boolean uebersichtMultiSelectMode = false;
    /**
     * Insertion order is kept, so the list handed to the batch export and the single id read for
     * the delivery note follow the order in which ids were added.
     */
    private final LinkedHashSet<Long> uebersichtMultiSelectIds = new LinkedHashSet<>();
    private javax.swing.ImageIcon uebersichtAuswahlClearIcon;
    private boolean uebersichtAuswahlHeaderClickInstalled;
    /** Auswahl-Spalte (Modell-Index 0), wird beim Ausblenden aus dem Spaltenmodell entfernt. */
    private TableColumn uebersichtAuswahlSpalte;
    /**
     * Keyed by int id. An id with no entry is treated as not locked.
     */
    private Map<Integer, Boolean> gesperrtCache = new HashMap<>(); // Cache für Sperr-Status der Hauptaufträge
    /** Zentraler Export-Helper für Produktionsübersicht. */
    private ProduktionExportHelper exportHelper;
    /** AgroOffice / ERPTransfer-Export. */
    private util.ErpTransferProduktionExportHelper erpTransferExportHelper;

    /**
     * Returns the stored column if there is one. Otherwise it searches the visible columns, so it
     * finds nothing while the column is hidden and not yet stored.
     */
    private TableColumn findUebersichtAuswahlColumn() {
        if (uebersichtAuswahlSpalte != null) return uebersichtAuswahlSpalte;
        if (tabelle == null) return null;
        for (int i = 0; i < tabelle.getColumnModel().getColumnCount(); i++) {
            TableColumn c = tabelle.getColumnModel().getColumn(i);
            if (c.getModelIndex() == 0) return c;
        }
        return null;
    }

    private boolean istUebersichtAuswahlSpalteSichtbar() {
        if (uebersichtAuswahlSpalte == null || tabelle == null) return false;
        javax.swing.table.TableColumnModel cm = tabelle.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            if (cm.getColumn(i) == uebersichtAuswahlSpalte) return true;
        }
        return false;
    }

    /**
     * Only a DefaultTableColumnModel gets the column moved to the front. Any other column model
     * just appends it at the end and fixes the width here.
     */
    private void fuegeUebersichtAuswahlSpalteAmAnfangEin() {
        if (uebersichtAuswahlSpalte == null || istUebersichtAuswahlSpalteSichtbar()) return;
        javax.swing.table.TableColumnModel cm = tabelle.getColumnModel();
        if (!(cm instanceof javax.swing.table.DefaultTableColumnModel dcm)) {
            cm.addColumn(uebersichtAuswahlSpalte);
            final int w = 44;
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setWidth(w);
            return;
        }
        // Snapshot with the selection column first. Removing everything and re-adding in this
        // order is what puts it at view index 0.
        java.util.List<TableColumn> order = new java.util.ArrayList<>();
        order.add(uebersichtAuswahlSpalte);
        for (int i = 0; i < dcm.getColumnCount(); i++) {
            order.add(dcm.getColumn(i));
        }
        // Removes from the last index so the remaining indexes never shift during the loop.
        while (dcm.getColumnCount() > 0) {
            dcm.removeColumn(dcm.getColumn(dcm.getColumnCount() - 1));
        }
        for (TableColumn c : order) {
            dcm.addColumn(c);
        }
    }

    /**
     * Blendet die Auswahl-Spalte (Modell-Index 0) ein oder aus.
     * Eingeblendet wird sie links mit fester Breite 44 eingefügt, ausgeblendet wird sie aus dem Spaltenmodell entfernt.
     */
    private void applyUebersichtAuswahlSpaltenSichtbarkeit(boolean sichtbar) {
        // Captures the column the first time while it is still visible. After it is removed from
        // the column model it can only be reached through this field.
        if (uebersichtAuswahlSpalte == null && tabelle != null) {
            uebersichtAuswahlSpalte = findUebersichtAuswahlColumn();
        }
        if (uebersichtAuswahlSpalte == null || tabelle == null) return;
        if (sichtbar) {
            if (!istUebersichtAuswahlSpalteSichtbar()) {
                fuegeUebersichtAuswahlSpalteAmAnfangEin();
            }
            // Equal min, max and preferred width plus setResizable(false) pin the column at 44 px,
            // also when layout redistributes space.
            final int w = 44;
            uebersichtAuswahlSpalte.setMaxWidth(w);
            uebersichtAuswahlSpalte.setMinWidth(w);
            uebersichtAuswahlSpalte.setPreferredWidth(w);
            uebersichtAuswahlSpalte.setWidth(w);
            uebersichtAuswahlSpalte.setResizable(false);
            applyUebersichtAuswahlHeaderClearRenderer();
        } else if (istUebersichtAuswahlSpalteSichtbar()) {
            // Removes the column from the view only. The checkbox values in model column 0 stay.
            tabelle.removeColumn(uebersichtAuswahlSpalte);
        }
        // Without this the header keeps the old column widths until the next layout.
        if (tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().resizeAndRepaint();
        }
        tabelle.doLayout();
        tabelle.repaint();
    }

    /**
     * Header nur mit Icon (SVG Cross-Circle); Klick auf den Header schaltet die Mehrfachauswahl über
     * {@link #installUebersichtAuswahlHeaderClearClickListener()} aus.
     */
    private void applyUebersichtAuswahlHeaderClearRenderer() {
        if (uebersichtAuswahlSpalte == null) return;
        if (uebersichtAuswahlClearIcon == null) {
            // Loaded once and reused for every later call.
            uebersichtAuswahlClearIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/cross-circle.svg", 16, 16);
        }
        // Empty header text, so the renderer shows only the icon.
        uebersichtAuswahlSpalte.setHeaderValue("");
        final java.awt.Color headerBg = DesignTokens.TABLE_HEADER_BG_ADMIN;
        final java.awt.Color headerFg = DesignTokens.TABLE_HEADER_FG_ADMIN;
        final String tip = UIUtils.formatAdminIconButtonTooltip(
                "Auswahl aufheben\nBeendet die Mehrfachauswahl und entfernt alle Häkchen.");
        // The tooltip sits on the label the renderer returns. The header has to be registered with
        // the ToolTipManager so it asks for that tooltip.
        uebersichtAuswahlSpalte.setHeaderRenderer(
                (javax.swing.table.TableCellRenderer) (table, value, isSelected, hasFocus, row, column) -> {
                    javax.swing.JLabel lab = new javax.swing.JLabel(uebersichtAuswahlClearIcon);
                    lab.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
                    lab.setOpaque(true);
                    lab.setBackground(headerBg);
                    lab.setForeground(headerFg);
                    lab.setToolTipText(tip);
                    lab.setBorder(javax.swing.BorderFactory.createCompoundBorder(
                            javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                            javax.swing.BorderFactory.createEmptyBorder(6, 4, 6, 4)));
                    return lab;
                });
        if (tabelle != null && tabelle.getTableHeader() != null) {
            ToolTipManager.sharedInstance().registerComponent(tabelle.getTableHeader());
            tabelle.getTableHeader().repaint();
        }
    }

    /**
     * Klick auf den Header der Auswahl-Spalte beendet die Mehrfachauswahl; darüber erscheint ein Hand-Cursor.
     */
    private void installUebersichtAuswahlHeaderClearClickListener() {
        // The flag prevents stacked listeners. A second registration would run
        // exitUebersichtMultiSelectMode twice per click.
        if (uebersichtAuswahlHeaderClickInstalled || tabelle == null || tabelle.getTableHeader() == null) return;
        uebersichtAuswahlHeaderClickInstalled = true;
        final javax.swing.table.JTableHeader header = tabelle.getTableHeader();
        header.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (!uebersichtMultiSelectMode || !javax.swing.SwingUtilities.isLeftMouseButton(e)) return;
                int viewCol = header.columnAtPoint(e.getPoint());
                if (viewCol < 0) return;
                // Checks the model index, so the click still hits the selection column after
                // columns are reordered.
                if (tabelle.convertColumnIndexToModel(viewCol) == 0) {
                    exitUebersichtMultiSelectMode();
                }
            }
        });
        header.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            @Override
            public void mouseMoved(java.awt.event.MouseEvent e) {
                // Outside multi-select mode the header never shows the hand cursor.
                if (!uebersichtMultiSelectMode) {
                    header.setCursor(java.awt.Cursor.getDefaultCursor());
                    return;
                }
                int viewCol = header.columnAtPoint(e.getPoint());
                boolean overClear = viewCol >= 0 && tabelle.convertColumnIndexToModel(viewCol) == 0;
                header.setCursor(overClear
                        ? java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
                        : java.awt.Cursor.getDefaultCursor());
            }
        });
    }

    /**
     * Repeated calls only switch on the mode and column once. A viewRow of -1 or out of range
     * enters the mode without checking any row.
     */
    private void enterUebersichtMultiSelectMode(int viewRow) {
        if (!uebersichtMultiSelectMode) {
            uebersichtMultiSelectMode = true;
            applyUebersichtAuswahlSpaltenSichtbarkeit(true);
            if (btnExportieren != null) {
                btnExportieren.setToolTipText("Export der angehakten Aufträge");
            }
        }
        if (viewRow >= 0 && viewRow < tabelle.getRowCount()) {
            setUebersichtMultiSelectRow(viewRow, true);
            tabelle.setRowSelectionInterval(viewRow, viewRow);
        }
        tabelle.revalidate();
        tabelle.repaint();
        if (scrollPane != null) {
            scrollPane.revalidate();
            scrollPane.repaint();
        }
    }

    private void exitUebersichtMultiSelectMode() {
        // The ids are cleared before the sync, so the sync unchecks every row before the column is
        // hidden.
        uebersichtMultiSelectMode = false;
        uebersichtMultiSelectIds.clear();
        syncUebersichtCheckboxenAusAuswahl();
        applyUebersichtAuswahlSpaltenSichtbarkeit(false);
        if (tabelle != null && tabelle.getTableHeader() != null) {
            tabelle.getTableHeader().setCursor(java.awt.Cursor.getDefaultCursor());
        }
        if (btnExportieren != null) {
            btnExportieren.setToolTipText(LicenseChecker.istErpTransferAktiv(null)
                    ? "Export: Produktionsübersicht oder AgroOffice-XML"
                    : "Export: Produktionsübersicht");
        }
        tabelle.revalidate();
        tabelle.repaint();
    }

    /**
     * Toggles from the checkbox value stored in the model, not from the id set.
     */
    private void toggleUebersichtMultiSelectRow(int viewRow) {
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        boolean currently = Boolean.TRUE.equals(modell.getValueAt(modelRow, 0));
        setUebersichtMultiSelectRow(viewRow, !currently);
    }

    /** Setzt die Checkbox-Spalte konsistent für eine View-Zeile. */
    private void setUebersichtMultiSelectRow(int viewRow, boolean selected) {
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        modell.setValueAt(selected, modelRow, 0);
    }

    /**
     * Brings model column 0 in line with uebersichtMultiSelectIds. Only cells whose value differs
     * are written, so an unchanged table fires no events. Rows whose id does not give a positive
     * value stay unchecked.
     */
    private void syncUebersichtCheckboxenAusAuswahl() {
        if (modell == null) return;
        for (int r = 0; r < modell.getRowCount(); r++) {
            long id = toLongId(modell.getValueAt(r, 1));
            boolean checked = id > 0 && uebersichtMultiSelectIds.contains(id);
            Object cur = modell.getValueAt(r, 0);
            if (!Boolean.valueOf(checked).equals(cur)) {
                @SuppressWarnings("unchecked")
                java.util.Vector<Object> rowVec = (java.util.Vector<Object>) modell.getDataVector().get(r);
                rowVec.set(0, checked);
                modell.fireTableCellUpdated(r, 0);
            }
        }
    }

    private void showUebersichtDruckMenu(JComponent invoker) {
        JPopupMenu druckMenu = new JPopupMenu();
        JMenuItem miLieferschein = new JMenuItem("Lieferschein");
        miLieferschein.addActionListener(ev -> {
            Integer hauptauftragId = resolveExportHauptauftragIdFuerLieferschein();
            if (hauptauftragId == null) {
                return;
            }
            exportHelper.oeffneLieferscheinDruckDialog(hauptauftragId, this::ladeHauptauftraege);
        });
        druckMenu.add(miLieferschein);
        druckMenu.show(invoker, 0, invoker.getHeight());
    }

    private void showUebersichtExportMenu(JComponent invoker) {
        JPopupMenu exportMenu = new JPopupMenu();
        JMenuItem miProduktionsuebersicht = new JMenuItem("Produktionsübersicht");
        miProduktionsuebersicht.addActionListener(ev -> exportHelper.zeigeExportZeitraumDialog());
        exportMenu.add(miProduktionsuebersicht);
        // AgroOffice/ERPTransfer-Export nur bei aktivem ERPTransfer laut LicenseChecker
        if (LicenseChecker.istErpTransferAktiv(null)) {
            // The count appears in the label only when more than one order is ticked.
            String label = (uebersichtMultiSelectMode && uebersichtMultiSelectIds.size() > 1)
                    ? "AgroOffice (ERPTransfer)… (" + uebersichtMultiSelectIds.size() + " Aufträge)"
                    : "AgroOffice (ERPTransfer)…";
            JMenuItem miAgroOffice = new JMenuItem(label);
            miAgroOffice.addActionListener(ev -> {
                if (erpTransferExportHelper == null) {
                    erpTransferExportHelper = new ErpTransferProduktionExportHelper(this);
                }
                // Ticked orders take priority over the table selection. Without ticks the selected
                // id is passed on as returned, including null.
                if (uebersichtMultiSelectMode && !uebersichtMultiSelectIds.isEmpty()) {
                    erpTransferExportHelper.starteExportFuerAuswahl(new ArrayList<>(uebersichtMultiSelectIds),
                            this::aktualisiereExportierteHauptauftraege);
                } else {
                    Integer hauptauftragId = leseSelektierteHauptauftragId();
                    erpTransferExportHelper.starteExport(hauptauftragId, this::aktualisiereExportierteHauptauftraege);
                }
            });
            exportMenu.addSeparator();
            exportMenu.add(miAgroOffice);
        }
        // The end-selection entry is offered only when at least one id is ticked.
        if (uebersichtMultiSelectMode && !uebersichtMultiSelectIds.isEmpty()) {
            exportMenu.addSeparator();
            JMenuItem miAuswahlBeenden = new JMenuItem("Auswahl beenden (Esc)");
            miAuswahlBeenden.addActionListener(ev -> exitUebersichtMultiSelectMode());
            exportMenu.add(miAuswahlBeenden);
        }
        exportMenu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * In multi-select mode exactly one ticked order is required. Zero or several show an info
     * dialog and return null, and callers then do nothing.
     */
    private Integer resolveExportHauptauftragIdFuerLieferschein() {
        if (uebersichtMultiSelectMode) {
            if (uebersichtMultiSelectIds.size() != 1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Der Lieferschein ist nur für genau einen ausgewählten Auftrag möglich.",
                        "Drucken",
                        JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            // Unboxes the long and narrows it to int, which keeps only the low 32 bits.
            return (int) (long) uebersichtMultiSelectIds.iterator().next();
        }
        return leseSelektierteHauptauftragId();
    }

    private void showUebersichtAktionenMenu(int row, MouseEvent e) {
        if (row < 0 || row >= tabelle.getRowCount()) return;
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object hauptauftragIdObj = modell.getValueAt(modelRow, 1);
        if (hauptauftragIdObj == null) return;
        // Accepts a Number or its text form. Non-numeric text throws NumberFormatException.
        int hauptauftragId = (hauptauftragIdObj instanceof Number)
                ? ((Number) hauptauftragIdObj).intValue()
                : Integer.parseInt(hauptauftragIdObj.toString());
        boolean istGesperrt = Boolean.TRUE.equals(gesperrtCache.get(hauptauftragId));

        javax.swing.ImageIcon bearbeitenIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/file-edit.svg", 16, 16);
        javax.swing.ImageIcon mullIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/trash.svg", 16, 16);

        JPopupMenu menu = new JPopupMenu();
        JMenuItem bearbeitenItem = new JMenuItem("Bearbeiten", bearbeitenIcon);
        bearbeitenItem.addActionListener(ev -> {
            tabelle.setRowSelectionInterval(row, row);
            handleRowSelection();
        });
        menu.add(bearbeitenItem);

        final JMenuItem loeschenItem;
        // Bulk delete is offered only when several orders are ticked and the clicked row is one of
        // them. That branch does not consult the lock cache.
        if (uebersichtMultiSelectMode && uebersichtMultiSelectIds.size() > 1
                && uebersichtMultiSelectIds.contains((long) hauptauftragId)) {
            loeschenItem = new JMenuItem("Ausgewählte löschen (" + uebersichtMultiSelectIds.size() + ")", mullIcon);
            loeschenItem.addActionListener(ev -> handleProduktionenLoeschen(new ArrayList<>(uebersichtMultiSelectIds)));
        } else {
            loeschenItem = new JMenuItem("Löschen", mullIcon);
            // A locked order cannot be deleted from this menu.
            loeschenItem.setEnabled(!istGesperrt);
            if (istGesperrt) {
                loeschenItem.setToolTipText("Löschen nicht möglich – Produktion ist abgeschlossen");
            }
            loeschenItem.addActionListener(ev -> handleProduktionLoeschen(row));
        }
        menu.add(loeschenItem);

        menu.show(tabelle, e.getX(), e.getY());
    }

    /**
     * Zeigt Popup mit Bemerkungen für einen Hauptauftrag
     * Delegiert an BemerkungenDialog
     */
    private void showBemerkungPopup(int row) {
        if (row < 0 || row >= tabelle.getRowCount()) return;
        
        int modelRow = tabelle.convertRowIndexToModel(row);
        Object hauptauftragIdObj = modell.getValueAt(modelRow, 1);
        
        if (hauptauftragIdObj == null) return;
        
        // Parses only the text form of the id. A non-numeric value throws NumberFormatException.
        int hauptauftragId = Integer.parseInt(hauptauftragIdObj.toString());
        
        BemerkungenDialog.showForHauptauftrag(this, hauptauftragId);
    }

    /**
     * Lädt ein PNG-Icon über den Klassenpfad (Multi-Resolution)
     * 
     * @param pngPath Der Pfad zum Icon (z.B. "rsc/Logo/bearbeiten.png")
     * @param width Die logische Breite des Icons
     * @param height Die logische Höhe des Icons
     * @return ImageIcon oder null wenn nicht gefunden
     */
    private ImageIcon loadPNGIcon(String pngPath, int width, int height) {
        // resourcePath always ends up without a leading slash and is used only in log messages.
        // The loader receives pngPath unchanged.
        String resourcePath = pngPath;
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        if (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        logger.logDebug("Versuche Icon zu laden: " + resourcePath);
        ImageIcon icon = UIUtils.loadClasspathRasterIcon(pngPath, width, height);
        if (icon == null) {
            logger.logWarning("PNG-Datei nicht gefunden oder nicht lesbar: " + resourcePath + " (Pfad: " + pngPath + ")");
        } else {
            logger.logDebug("Icon geladen (Multi-Resolution): logisch " + width + "x" + height);
        }
        return icon;
    }

    /**
     * Erstellt ein Auge-Icon programmatisch
     * Zeichnet ein stilisiertes Auge mit Pupille und Glanzpunkt
     */
    private java.awt.Image createEyeIcon(int width, int height) {
        try {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(
                width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            
            java.awt.Graphics2D g2d = image.createGraphics();
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, 
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            
            // Transparenter Hintergrund
            g2d.setColor(new java.awt.Color(0, 0, 0, 0));
            g2d.fillRect(0, 0, width, height);
            
            // Blaue Farbe für das Auge
            g2d.setColor(new java.awt.Color(0, 102, 204));
            
            // One pixel narrower than the image so the right edge of the oval stays inside it.
            int eyeWidth = width - 1;
            int eyeHeight = (int)(height * 0.7);
            int eyeX = 0;
            int eyeY = (height - eyeHeight) / 2;
            
            // Zeichne Auge als Ellipse
            g2d.setStroke(new java.awt.BasicStroke(1.5f));
            g2d.drawOval(eyeX, eyeY, eyeWidth, eyeHeight);
            
            // Innere Pupille (dunkelblau)
            int pupilSize = Math.min(eyeWidth, eyeHeight) / 2;
            int pupilX = eyeX + (eyeWidth - pupilSize) / 2;
            int pupilY = eyeY + (eyeHeight - pupilSize) / 2;
            g2d.setColor(new java.awt.Color(0, 51, 102));
            g2d.fillOval(pupilX, pupilY, pupilSize, pupilSize);
            
            // Heller Glanzpunkt in der Pupille
            int highlightSize = Math.max(1, pupilSize / 4);
            g2d.setColor(new java.awt.Color(255, 255, 255, 200));
            g2d.fillOval(pupilX + pupilSize / 3, pupilY + pupilSize / 4, highlightSize, highlightSize);
            
            g2d.dispose();
            return image;
        } catch (Exception e) {
            return null;
        }
    }
}
