package gui.panel;

import core.Config;
import core.DataRefreshManager;
import core.IdFilterUtils;

import dto.AuftragDTO;
import dto.ProduktionDTO;
import gui.component.KundeZweiZeilenCellValue;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import service.AuftragService;
import service.HauptauftragService;
import service.ProduktionService;

import util.BasePanel;
import util.CommonUtils;
import util.ImageUtils;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für Produktionsverwaltung und Abrechnung.
 * Administrative Ansicht zur Produktionsverwaltung.
 */
public class ProduktionAdminPanel extends BasePanel
        implements DataRefreshManager.DataRefreshListener {

    // ==================== Konstanten ====================
    
    /** Logger für Protokollierung */
    private static final LogManager logger = LogManager.getInstance();

    /** Tabelle */
    private JTable tabelle;
    
    /** Table-Model */
    private DefaultTableModel modell;
    
    /** Cache für Sperr-Status der Produktionen */
    private Map<Integer, Boolean> gesperrtCache = new HashMap<>();
    
    // ==================== Services ====================
    
    /** Service für Hauptauftrag-Operationen */
    private final HauptauftragService hauptauftragService;
    
    /** Service für Auftrag-Operationen */
    private final AuftragService auftragService;
    
    /** Service für Produktion-Operationen */
    private final ProduktionService produktionService;
    
    /**
     * Handhabt das Löschen einer Produktion (mit Bestätigung)
     */
    private void handleProduktionLoeschen(int viewRow) {
        // A row index outside the current view is ignored.
        if (viewRow < 0 || viewRow >= tabelle.getRowCount()) {
            return;
        }

        // The view row must be mapped to the model row because the table can be sorted or
        // filtered. Column 1 of the model holds the Hauptauftrag ID.
        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        long hauptauftragId = toLongId(modell.getValueAt(modelRow, 1));

        // A non-positive ID is treated as not found.
        if (hauptauftragId <= 0) {
            CommonUtils.showError(this, "Fehler: Auftrag-ID nicht gefunden.");
            return;
        }

        // In Liste wrappen für einheitliche Verarbeitung mit Multi-Delete
        handleProduktionenLoeschen(List.of(hauptauftragId));
    }

    /**
     * Löscht mehrere Aufträge mit einer einzigen Bestätigung.
     * Wird auch vom Einzel-Löschen aufgerufen.
     */
    private void handleProduktionenLoeschen(List<Long> hauptauftragIds) {
        // A null or empty list does nothing and shows no dialog.
        if (hauptauftragIds == null || hauptauftragIds.isEmpty()) {
            return;
        }

        // Schreibgeschützte Aufträge (abgeschlossen/verrechnet) herausfiltern
        List<Long> zuLoeschen = new ArrayList<>();
        List<Long> gesperrt = new ArrayList<>();
        for (Long haId : hauptauftragIds) {
            // Null or non-positive IDs are dropped silently and land in neither list. If every ID
            // is dropped, the user sees "Keine Aufträge zum Löschen."
            if (haId == null || haId <= 0) continue;
            // Gecachtes Ergebnis nutzen wenn vorhanden
            if (Boolean.TRUE.equals(gesperrtCache.get(haId.intValue()))) {
                gesperrt.add(haId);
                continue;
            }
            try {
                List<AuftragDTO> auftragDTOs = auftragService.findByHauptauftrag(haId.intValue());
                boolean blocked = false;
                // One blocked Auftrag locks the whole Hauptauftrag. For each Auftrag only its
                // newest production is checked, and an Auftrag without any production never
                // blocks.
                for (AuftragDTO auftrag : auftragDTOs) {
                    ProduktionDTO produktion =
                            produktionService.findNeuesteByAuftrag(auftrag.getAuftragId());
                    if (produktion != null && produktionService.istLoeschenGesperrtFuerProduktion(
                            produktion.getProdId())) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) {
                    gesperrt.add(haId);
                } else {
                    zuLoeschen.add(haId);
                }
            } catch (Exception ex) {
                logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
                // Im Zweifel sperren
                gesperrt.add(haId);
            }
        }

        // The message tells apart nothing valid being selected from everything selected being
        // write-protected.
        if (zuLoeschen.isEmpty()) {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    gesperrt.isEmpty()
                            ? "Keine Aufträge zum Löschen."
                            : "Die ausgewählten Aufträge sind schreibgeschützt (abgeschlossen oder verrechnet)\n"
                                    + "und können nicht gelöscht werden.",
                    "Löschen nicht möglich",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Bestätigungsdialog – ein Dialog für ALLE ausgewählten Aufträge
        String message;
        // With a single Auftrag the customer name is taken from the overview. An empty name leaves
        // out the "(Kunde: …)" part.
        if (zuLoeschen.size() == 1) {
            long haId = zuLoeschen.get(0);
            String kunde = findeKundennameInUebersicht(haId);
            message = "Möchten Sie wirklich den Auftrag " + haId;
            if (!kunde.isEmpty()) {
                message += " (Kunde: " + kunde + ")";
            }
            message += " und die damit verbundenen Produktionen löschen?";
        } else {
            message = "Möchten Sie wirklich " + zuLoeschen.size()
                    + " Aufträge und die damit verbundenen Produktionen löschen?";
        }
        // Skipped locked Aufträge are counted in the same confirmation, so the user confirms only
        // once.
        if (!gesperrt.isEmpty()) {
            message += "\n\n" + gesperrt.size()
                    + " Auftrag/Aufträge werden übersprungen (schreibgeschützt).";
        }
        if (!CommonUtils.showConfirm(this, message, "Produktion löschen")) {
            return;
        }

        // Alle bestätigten Aufträge löschen (Produktionen + Hauptauftrag)
        int geloeschtCountTotal = 0;
        int auftraegeOk = 0;
        List<String> fehler = new ArrayList<>();
        // Each ID has its own SQLException handler, so one failed Auftrag does not stop the
        // others. Productions are deleted before the Hauptauftrag is marked "deleted". If only the
        // status update fails, the deleted productions still count toward the total but
        // auftraegeOk is not raised.
        try {
            for (Long haId : zuLoeschen) {
                try {
                    geloeschtCountTotal +=
                            produktionService.loescheProduktionenByHauptauftrag(haId);
                    hauptauftragService.setzeDeleteStatus(haId, "deleted");
                    auftraegeOk++;
                } catch (SQLException e) {
                    logger.logError("Fehler beim Löschen von Hauptauftrag " + haId, e);
                    fehler.add("Auftrag " + haId + ": " + e.getMessage());
                }
            }
        } finally {
            // Multi-Select-Modus verlassen
            exitUebersichtMultiSelectMode();
            SwingUtilities.invokeLater(this::ladeHauptauftraege);
        }

        // Errors take precedence: the partial success count is reported together with every failed
        // ID. The production count is mentioned only when it is above zero.
        if (!fehler.isEmpty()) {
            CommonUtils.showError(this,
                    auftraegeOk + " Auftrag/Aufträge gelöscht, Fehler bei:\n• "
                            + String.join("\n• ", fehler));
        } else if (geloeschtCountTotal > 0) {
            CommonUtils.showSuccess(
                    this,
                    geloeschtCountTotal + " Produktion(en) und " + auftraegeOk
                            + " Auftrag/Aufträge erfolgreich gelöscht.");
        } else {
            CommonUtils.showSuccess(this, auftraegeOk + " Auftrag/Aufträge erfolgreich gelöscht.");
        }
    }
    
    /**
     * Findet den Kundennamen (nur Name, ohne Adresse) in der Übersichtstabelle für eine Hauptauftrag-ID.
     * @param hauptauftragId Die Hauptauftrag-ID
     * @return Der Kundenname (nur Name) oder leerer String, wenn nicht gefunden
     */
    private String findeKundennameInUebersicht(long hauptauftragId) {
        if (modell == null) {
            return "";
        }
        for (int r = 0; r < modell.getRowCount(); r++) {
            // Column 1 holds the Hauptauftrag ID and column 5 holds the customer. The first
            // matching row wins.
            if (toLongId(modell.getValueAt(r, 1)) == hauptauftragId) {
                Object kundeObj = modell.getValueAt(r, 5);
                if (kundeObj instanceof KundeZweiZeilenCellValue) {
                    return ((KundeZweiZeilenCellValue) kundeObj).getName();
                } else if (kundeObj != null) {
                    // Fallback: String-Anzeige, Name ist der Teil vor dem Komma
                    String kundeMitOrt = kundeObj.toString();
                    // Example: "Müller, Berlin" gives "Müller". With no comma, or a comma at index
                    // 0, the whole string is returned untrimmed.
                    int kommaIndex = kundeMitOrt.indexOf(",");
                    return kommaIndex > 0
                            ? kundeMitOrt.substring(0, kommaIndex).trim()
                            : kundeMitOrt;
                }
            }
        }
        return "";
    }
    
    
    /**
     * Löscht eine Produktion im Dialog oder stellt eine gelöschte wieder her
     */
    private void handleProduktionLoeschenInDialog(int row, DefaultTableModel subModel, JDialog dialog, DefaultTableModel finalSubModel, JPanel finalCenterPanel, boolean[] geloeschteProduktionenSichtbar, JTable subTabelle) {
        if (row < 0 || row >= subModel.getRowCount()) {
            return;
        }
        
        Object auftragIdObj = subModel.getValueAt(row, 0);
        int auftragId;
        // Column 0 may hold the ID as a Number or as a String; a Number is narrowed with intValue.
        if (auftragIdObj instanceof Number) {
            auftragId = ((Number) auftragIdObj).intValue();
        } else if (auftragIdObj instanceof String) {
            auftragId = Integer.parseInt((String) auftragIdObj);
        } else {
            // Any other type is logged and the action is aborted without a dialog.
            logger.logError("Unerwarteter Typ für Auftrag_ID: " + auftragIdObj.getClass().getName(), new Exception("Invalid Auftrag_ID type"));
            return;
        }
        
        // Prüfen ob Löschen gesperrt ist
        try {
            ProduktionDTO produktion = produktionService.findNeuesteByAuftrag(auftragId);
            if (produktion != null) {
                long prodId = produktion.getProdId();
                // A non-null reason means deletion is locked, and that reason is shown to the user
                // as the message.
                String sperre = produktionService.begruendungLoeschenGesperrt(prodId);
                if (sperre != null) {
                    JOptionPane.showMessageDialog(dialog, sperre,
                        "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        } catch (Exception ex) {
            logger.logWarning("Fehler beim Prüfen der Freigabe-Status: " + ex.getMessage());
            JOptionPane.showMessageDialog(dialog, "Der Freigabe-Status konnte nicht geprüft werden: " + ex.getMessage(),
                "Löschen nicht möglich", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            AuftragDTO auftrag = auftragService.findById(auftragId);
            if (auftrag == null) {
                JOptionPane.showMessageDialog(dialog, "Produktion konnte nicht gefunden werden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            String deleteStatus = auftrag.getDeleteStatus();
            // Both "deleted" and "archived" count as deleted, so for those rows this method
            // restores instead of deleting.
            boolean istGeloescht = deleteStatus != null && ("deleted".equals(deleteStatus) || "archived".equals(deleteStatus));
            
            if (istGeloescht) {
                int confirm = JOptionPane.showConfirmDialog(dialog, "Möchten Sie die Produktion " + auftragId + " wirklich wiederherstellen?", "Produktion wiederherstellen", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // The Auftrag is restored first. Then only those of its productions that
                        // are soft-deleted or archived are restored; the others stay untouched.
                        auftragService.wiederherstelleAuftrag(auftragId);
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            if (IdFilterUtils.isSoftDeletedOrArchived(prod.getDeleteStatus(), prod.getArchiviertAm())) {
                                produktionService.wiederherstelleProduktion(prod.getProdId());
                            }
                        }
                        // The Auftrag is reloaded so column 1 shows the status stored after the
                        // change, not a value computed here.
                        auftrag = auftragService.findById(auftragId);
                        if (auftrag != null) {
                            subModel.setValueAt(auftrag.getStatus(), row, 1);
                        }
                        JOptionPane.showMessageDialog(dialog, "Produktion " + auftragId + " wurde erfolgreich wiederhergestellt.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        SwingUtilities.invokeLater(() -> {
                            // After a restore the row is removed unconditionally, unlike the
                            // delete branch. The flag is a one-element array, so the value read
                            // here is the one current when the task runs.
                            finalSubModel.removeRow(row);
                            // The placeholder replaces the table only when no rows remain and
                            // deleted productions are hidden.
                            if (finalSubModel.getRowCount() == 0 && !geloeschteProduktionenSichtbar[0]) {
                                finalCenterPanel.removeAll();
                                finalCenterPanel.setBackground(Color.WHITE);
                                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                                placeholderLabel.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 14f));
                                placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                                placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                                finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                                finalCenterPanel.revalidate();
                                finalCenterPanel.repaint();
                            }
                            dialog.revalidate();
                            dialog.repaint();
                            subTabelle.repaint();
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Wiederherstellen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog, "Fehler beim Wiederherstellen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                int confirm = JOptionPane.showConfirmDialog(dialog, "Möchten Sie die Produktion " + auftragId + " wirklich löschen?", "Produktion löschen bestätigen", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (confirm == JOptionPane.YES_OPTION) {
                    try {
                        // Soft-Delete für Auftrag und Produktionen
                        List<ProduktionDTO> produktionen = produktionService.findByAuftrag(auftragId);
                        for (ProduktionDTO prod : produktionen) {
                            prod.setDeleteStatus("deleted");
                            produktionService.aktualisiereProduktion(prod);
                        }
                        auftragService.setzeDeleteStatus(auftragId, "deleted");
                        logger.logInfo("Subauftrag " + auftragId + " wurde als gelöscht markiert (über Mülleimer-Icon)");
                        auftrag = auftragService.findById(auftragId);
                        if (auftrag != null) {
                            subModel.setValueAt(auftrag.getStatus(), row, 1);
                        }
                        // Status des Hauptauftrags korrigieren und ggf. als gelöscht markieren
                        if (auftrag != null && auftrag.getHauptauftragId() != null) {
                            long hauptauftragId = auftrag.getHauptauftragId();
                            hauptauftragService.korrigiereStatus(hauptauftragId);
                            hauptauftragService.pruefeUndMarkiereHauptauftragAlsGeloescht(hauptauftragId);
                        }
                        JOptionPane.showMessageDialog(dialog, "Produktion " + auftragId + " wurde erfolgreich gelöscht.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        SwingUtilities.invokeLater(() -> {
                            // The index was taken before the deferred task runs, so it is checked
                            // against the current row count. The row is removed only while deleted
                            // productions are hidden.
                            if (!geloeschteProduktionenSichtbar[0] && row >= 0 && row < finalSubModel.getRowCount()) {
                                finalSubModel.removeRow(row);
                            }
                            if (finalSubModel.getRowCount() == 0 && !geloeschteProduktionenSichtbar[0]) {
                                finalCenterPanel.removeAll();
                                finalCenterPanel.setBackground(Color.WHITE);
                                Icon lkwIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/truck-side.svg", 48, 48);
                                JLabel placeholderLabel = new JLabel("Keine Produktionspositionen für diesen Auftrag gefunden.", lkwIcon, JLabel.CENTER);
                                placeholderLabel.setFont(Config.getAppFont().deriveFont(java.awt.Font.PLAIN, 14f));
                                placeholderLabel.setVerticalTextPosition(JLabel.BOTTOM);
                                placeholderLabel.setHorizontalTextPosition(JLabel.CENTER);
                                placeholderLabel.setBorder(BorderFactory.createEmptyBorder(50, 20, 50, 20));
                                finalCenterPanel.add(placeholderLabel, BorderLayout.CENTER);
                                finalCenterPanel.revalidate();
                                finalCenterPanel.repaint();
                            }
                            dialog.revalidate();
                            dialog.repaint();
                            subTabelle.repaint();
                        });
                        // Reloading the overview and refreshing the journal are queued as a
                        // separate task after the dialog update.
                        SwingUtilities.invokeLater(() -> {
                            ladeHauptauftraege();
                            aktualisiereJournalNachProduktionsaenderung();
                        });
                    } catch (SQLException e) {
                        logger.logError("Fehler beim Löschen der Produktion", e);
                        JOptionPane.showMessageDialog(dialog, "Fehler beim Löschen: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen des DeleteStatus", e);
            JOptionPane.showMessageDialog(dialog, "Fehler beim Laden der Produktionsdaten: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    /**
     * Returns null if the resource is missing, cannot be decoded, scaling yields null, or any
     * exception occurs. The image is scaled to a size×size square. The path is resolved by the
     * class loader, so it has no leading slash.
     */
    private ImageIcon loadIcon(String resourcePath, int size) {
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath);
            if (is == null) {
                return null;
            }
            BufferedImage image = ImageIO.read(is);
            if (image == null) {
                return null;
            }
            image = ImageUtils.scaleImage(image, size, size);
            return image != null ? new ImageIcon(image) : null;
        } catch (Exception e) {
            logger.logWarning("Konnte Icon nicht laden: " + resourcePath + " - " + e.getMessage());
            return null;
        }
    }
    
}
