package gui.panel;
import core.Config;
import gui.component.StatusBadgeTableValue;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import service.AdminApiService;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.UIUtils;

/**
 * Panel für die Verwaltung der Admin-API: Produktionstag-Kapazitäten, Widget-Origins
 * und der Status von Online-Anmeldungen.
 * 
 * <p><b>Status-Werte:</b>
 * <ul>
 *   <li><b>OPEN:</b> Offen</li>
 *   <li><b>CLOSED:</b> Geschlossen</li>
 *   <li><b>OWN_ONLY:</b> Nur intern</li>
 *   <li><b>DELETED:</b> Gelöscht</li>
 * </ul>
 * 
 * @see service.AdminApiService
 */
public class PanelAdminApi extends JPanel {
    
    /**
     * Logger für das Admin-API-Panel.
     * 
     * @see util.LogManager
     */
    private static final LogManager logger = LogManager.getInstance();
    
    // GUI-Komponenten - API-Key
    /**
     * Passwortfeld für den API-Key zur Backend-Authentifizierung.
     * 
     * @see util.PasswordFieldWithToggle
     */
    private PasswordFieldWithToggle apiKeyField;
    
    /**
     * Tabelle für Produktionstag-Kapazitäten.
     * 
     * @see #loadCapacities()
     * @see #editSelectedCapacity()
     */
    private JTable capacityTable;
    
    /**
     * Table model for capacities.
     */
    private DefaultTableModel capacityTableModel;
    
    /**
     * Tabelle für Widget-Origins.
     *
     * Zeigt alle registrierten Domains/Origins mit ID und Domain/URL.
     *
     * @see #loadWidgetOrigins()
     * @see #widgetOriginsTableModel
     */
    private JTable widgetOriginsTable;
    
    /**
     * Widget origins table model.
     */
    private DefaultTableModel widgetOriginsTableModel;
    
    /**
     * Service for Admin API operations.
     */
    private final AdminApiService adminApiService;
    
    /** Tabelle der lokalen Kapazitäten (Datum in Spalte 1). */
    private JTable localCapacityTable;
    
    /**
     * Model behind localCapacityTable. Column 1 holds dates in the configured display pattern.
     */
    private DefaultTableModel localCapacityTableModel;
    
    /**
     * Unsichtbare Host-Komponente, auf der Icons in Raster gezeichnet werden.
     */
    private static final JPanel ADMIN_API_SIGNUP_CAL_PAINT_HOST = new JPanel();
    
    /**
     * Sidebar-Formular für Widget-Origins.
     */
    private JPanel widgetOriginsAddFormPanel;
    
    /** null = neuer Eintrag; sonst ID des bearbeiteten Widget-Origins */
    private Integer widgetOriginsEditingOriginId;
    
    /**
     * Holds the origin being added, or the one being edited when widgetOriginsEditingOriginId is
     * set.
     */
    private JTextField widgetOriginsNewOriginField;
    
    /**
     * Öffnet einen Dialog zum Bearbeiten der Kapazität des ausgewählten Produktionstags
     * und speichert die Änderung über die Admin-API.
     */
    private void editSelectedCapacity() {
        int selectedRow = capacityTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Produktionstag aus", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        String apiKey = apiKeyField.getText().trim();
        if (apiKey.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Hole aktuelle Werte
        String dayDateFormatted = (String) capacityTableModel.getValueAt(selectedRow, 0);
        // Columns read here: 0 is the date, 1 the max kg, 2 the locally reserved kg, and 5 the
        // status display text.
        String maxKgText = capacityTableModel.getValueAt(selectedRow, 1).toString();
        String reservedText = capacityTableModel.getValueAt(selectedRow, 2).toString();
        String statusDisplay = (String) capacityTableModel.getValueAt(selectedRow, 5);
        String status = getStatusValue(statusDisplay);
        
        // Konvertiere Datum von formatiertem String zu ISO-Format für API
        String dayDateApi = dayDateFormatted;
        // The table shows dates in the configured display pattern, but the API expects yyyy-MM-dd.
        // A value that is already ISO passes through unchanged. If neither format parses, only a
        // warning is logged and the raw text is still sent.
        try {
            LocalDate date = LocalDate.parse(dayDateFormatted, DateTimeFormatter.ofPattern(Config.getDateFormatPattern()));
            dayDateApi = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            // Wenn Parsing fehlschlägt, versuche es direkt als ISO-Datum
            try {
                LocalDate.parse(dayDateFormatted, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                // Datum ist bereits im ISO-Format
            } catch (Exception e2) {
                logger.logWarning("Fehler beim Parsen des Datums: " + dayDateFormatted);
            }
        }
        // Effectively final copy so the save listener below can capture it.
        String dayDate = dayDateApi;
        
        // Erstelle Dialog
        JDialog dialog = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), "Kapazität bearbeiten", true);
        dialog.setLayout(new BorderLayout());
        
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(Config.getAppContentBgColor());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 16, 20));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(10, 10, 10, 10);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Datum:"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JLabel dateLabel = new JLabel(dayDateFormatted);
        dateLabel.setFont(Config.getAppTextFont());
        contentPanel.add(dateLabel, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Max. Kapazität (kg):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JTextField maxKgField = new JTextField(maxKgText, 30);
        maxKgField.setFont(Config.getAppTextFont());
        contentPanel.add(maxKgField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0;
        contentPanel.add(new JLabel("Reserviert lokal (kg):"), gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        JTextField reservedField = new JTextField(reservedText, 30);
        reservedField.setFont(Config.getAppTextFont());
        reservedField.setToolTipText("Optional");
        contentPanel.add(reservedField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 3;
        contentPanel.add(new JLabel("Status:"), gbc);
        gbc.gridx = 1;
        JComboBox<String> statusCombo = new JComboBox<>(new String[]{"Offen", "Geschlossen", "Nur intern"});
        // A missing status preselects "Offen".
        statusCombo.setSelectedItem(getStatusDisplayText(status != null ? status : "OPEN"));
        statusCombo.setFont(Config.getAppTextFont());
        UIUtils.applyRoundedFilterFieldStyle(statusCombo);
        contentPanel.add(statusCombo, gbc);
        
        JButton cancelButton = new JButton("Abbrechen");
        cancelButton.addActionListener(e -> dialog.dispose());
        JButton okButton = new JButton("Speichern");
        okButton.addActionListener(e -> {
            String maxKgText2 = maxKgField.getText().trim();
            if (maxKgText2.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "Bitte geben Sie eine maximale Kapazität ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            try {
                // The maximum must be strictly positive. Either parse failing is caught below as
                // an invalid number entry.
                double maxKg = Double.parseDouble(maxKgText2);
                if (maxKg <= 0) {
                    JOptionPane.showMessageDialog(dialog, "Die maximale Produktionsmenge muss gr\u00f6sser als 0 sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The reserved amount is optional. An empty field is sent as null, and zero is
                // accepted while negatives are rejected.
                Double reservedLocalKg = null;
                String reservedText2 = reservedField.getText().trim();
                if (!reservedText2.isEmpty()) {
                    reservedLocalKg = Double.parseDouble(reservedText2);
                    if (reservedLocalKg < 0) {
                        JOptionPane.showMessageDialog(dialog, "Die reservierte Menge darf nicht negativ sein", "Fehler", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
                
                String statusDisplay2 = (String) statusCombo.getSelectedItem();
                String status2 = getStatusValue(statusDisplay2);
                
                // A null result counts as failure. The dialog then stays open so the input can be
                // corrected. On success the capacity table is reloaded.
                Map<String, Object> result = adminApiService.updateCapacity(dayDate, maxKg, reservedLocalKg, status2, apiKey);
                if (result != null) {
                    dialog.dispose();
                    loadCapacities();
                } else {
                    JOptionPane.showMessageDialog(dialog, "Fehler beim Aktualisieren der Kapazität. Bitte überprüfen Sie den API-Key und die Eingaben.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
                
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "Ungültige Zahleneingabe", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        });
        
        dialog.add(contentPanel, BorderLayout.CENTER);
        dialog.add(buildAdminApiDialogFooter(cancelButton, okButton), BorderLayout.SOUTH);
        // Enter in any field triggers Save.
        dialog.getRootPane().setDefaultButton(okButton);
        
        dialog.pack();
        // pack() may produce a smaller dialog than this. Width and height are raised to at least
        // 480 by 320.
        if (dialog.getWidth() < 480) {
            dialog.setSize(480, dialog.getHeight());
        }
        if (dialog.getHeight() < 320) {
            dialog.setSize(dialog.getWidth(), 320);
        }
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }
    
    private void loadSelectedWidgetOriginIntoSidebarForm() {
        // Returns silently when the sidebar form or table has not been built yet.
        if (widgetOriginsTable == null || widgetOriginsNewOriginField == null || widgetOriginsTableModel == null) {
            return;
        }
        
        int selectedRow = widgetOriginsTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte w\u00e4hlen Sie eine Zeile in der Tabelle aus.", "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // The selection is a view index. It is converted because the table may be sorted or
        // filtered.
        int modelRow = widgetOriginsTable.convertRowIndexToModel(selectedRow);
        Object idObj = widgetOriginsTableModel.getValueAt(modelRow, 0);
        // The ID column may hold a Number or its text form.
        int id = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
        String originStr = String.valueOf(widgetOriginsTableModel.getValueAt(modelRow, 1));
        
        // A non-null editing ID switches the sidebar form from adding to editing this origin.
        widgetOriginsEditingOriginId = id;
        widgetOriginsNewOriginField.setText(originStr);
        updateWidgetOriginFormTitle();
        
        widgetOriginsNewOriginField.requestFocusInWindow();
        widgetOriginsNewOriginField.selectAll();
        
        // Re-layouts the sidebar so the changed form title and text become visible.
        Container parent = widgetOriginsAddFormPanel != null ? widgetOriginsAddFormPanel.getParent() : null;
        if (parent != null) {
            parent.revalidate();
            parent.repaint();
        }
    }
    
    /**
     * Delete selected widget origin.
     */
    private void deleteSelectedWidgetOrigin() {
        int selectedRow = widgetOriginsTable.getSelectedRow();
        if (selectedRow < 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Widget-Origin aus", "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Convert view row to model row
        int modelRow = widgetOriginsTable.convertRowIndexToModel(selectedRow);
        Object idObj = widgetOriginsTableModel.getValueAt(modelRow, 0);
        int id = idObj instanceof Number ? ((Number) idObj).intValue() : Integer.parseInt(String.valueOf(idObj));
        String origin = (String) widgetOriginsTableModel.getValueAt(modelRow, 1);
        
        int confirm = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this), 
            "M\u00f6chten Sie den Widget-Origin '" + origin + "' wirklich l\u00f6schen?", 
            "L\u00f6schen best\u00e4tigen", 
            JOptionPane.YES_NO_OPTION);
        
        if (confirm == JOptionPane.YES_OPTION) {
            // The API key is checked only after the user has confirmed the deletion.
            String apiKey = apiKeyField.getText().trim();
            if (apiKey.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie einen API-Key ein", "Fehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            boolean success = adminApiService.deleteWidgetOrigin(id, apiKey);
            if (success) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Widget-Origin erfolgreich gelöscht", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                // The table is reloaded from the server after a successful delete.
                loadWidgetOrigins();
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen des Widget-Origins", "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /** Raster-Icons für den Anmeldestatus, werden nur einmal per SVG geladen. */
    private static ImageIcon onlineSignupSyncCloudIconRaster;
    private static ImageIcon onlineSignupServerOnlyCloudIconRaster;
    private static ImageIcon onlineSignupLocalOnlyCloudIconRaster;
    
    private static ImageIcon getOnlineSignupSynchronizedCloudIcon() {
        // The SVG is loaded on first use and the 14 px raster is cached in a static field for all
        // panels.
        if (onlineSignupSyncCloudIconRaster == null) {
            onlineSignupSyncCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud-back-up.svg", 14);
        }
        return onlineSignupSyncCloudIconRaster;
    }
    
    private static ImageIcon getOnlineSignupServerOnlyCloudIcon() {
        if (onlineSignupServerOnlyCloudIconRaster == null) {
            onlineSignupServerOnlyCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud.svg", 14);
        }
        return onlineSignupServerOnlyCloudIconRaster;
    }
    
    private static ImageIcon getOnlineSignupLocalOnlyCloudIcon() {
        if (onlineSignupLocalOnlyCloudIconRaster == null) {
            onlineSignupLocalOnlyCloudIconRaster = loadAdminApiViewModeSvgIconSingle("/rsc/Icon/svg/cloud-exclamation.svg", 14);
        }
        return onlineSignupLocalOnlyCloudIconRaster;
    }
    
    /** Beschriftung der Anmeldungsanzahl eines Kalendertags; abgekürzt, wenn der volle Text nicht passt. */
    private static String formatSignupCalendarDayCountLabel(int count, int maxTextWidthPx, FontMetrics fm) {
        // A count of zero or less, or missing font metrics, gives an empty label. Example: 1 gives
        // "1 Anmeldung", and 12 gives "12 Anmeldungen" or, if too wide, "12 Anm.". The short form
        // is used even if it also does not fit.
        if (count <= 0 || fm == null) {
            return "";
        }
        String full = count + (count == 1 ? " Anmeldung" : " Anmeldungen");
        String abbrev = count + " Anm.";
        return fm.stringWidth(full) <= maxTextWidthPx ? full : abbrev;
    }
    
    /**
     * Zeichnet ein Icon einfarbig in der Tönungsfarbe; die Transparenz bleibt erhalten.
     */
    private static void signupCalendarPaintTintedIcon(Graphics2D g2, ImageIcon icon, int x, int y, int size, Color tint) {
        // Does nothing for a null icon or tint, or for a size of zero or less.
        if (icon == null || tint == null || size <= 0) {
            return;
        }
        BufferedImage src = signupCalendarIconToArgb(icon, size, size);
        if (src == null) {
            return;
        }
        int tr = tint.getRed();
        int tg = tint.getGreen();
        int tb = tint.getBlue();
        for (int py = 0; py < src.getHeight(); py++) {
            for (int px = 0; px < src.getWidth(); px++) {
                int argb = src.getRGB(px, py);
                // Each pixel keeps its own alpha and takes the tint's RGB. Fully transparent
                // pixels are left untouched. Example: 0x80FF0000 tinted with (0, 0, 255) becomes
                // 0x800000FF.
                int alpha = (argb >>> 24) & 0xFF;
                if (alpha == 0) {
                    continue;
                }
                src.setRGB(px, py, (alpha << 24) | (tr << 16) | (tg << 8) | tb);
            }
        }
        g2.drawImage(src, x, y, null);
    }
    
    private static BufferedImage signupCalendarIconToArgb(ImageIcon icon, int w, int h) {
        if (icon == null || w <= 0 || h <= 0) {
            return null;
        }
        int iw = icon.getIconWidth();
        int ih = icon.getIconHeight();
        // Returns null for an icon without a positive size, and the tinting caller then draws
        // nothing.
        if (iw <= 0 || ih <= 0) {
            return null;
        }
        // An ARGB raster is required so the icon's transparency survives for the per-pixel
        // tinting.
        BufferedImage raster = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = raster.createGraphics();
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            // paintIcon needs a component. The shared host is sized to the icon, at least 1x1,
            // before painting.
            ADMIN_API_SIGNUP_CAL_PAINT_HOST.setSize(Math.max(1, iw), Math.max(1, ih));
            icon.paintIcon(ADMIN_API_SIGNUP_CAL_PAINT_HOST, ig, 0, 0);
        } finally {
            ig.dispose();
        }
        // If the requested size already matches, the raster is returned as is. Otherwise it is
        // scaled bilinearly into a new w x h image.
        if (w == iw && h == ih) {
            return raster;
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = scaled.createGraphics();
        try {
            sg.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            sg.drawImage(raster, 0, 0, w, h, null);
        } finally {
            sg.dispose();
        }
        return scaled;
    }
    
    /**
     * Erstellt das Status-Badge aus lokalem und serverseitigem Anmeldestatus.
     */
    private static StatusBadgeTableValue createSignupStatusBadge(String localStatus, String serverStatus) {
        String localStatusNorm = normalizeSignupStatusForBadge(localStatus);
        String serverStatusNorm = normalizeSignupStatusForBadge(serverStatus);
        String display;
        StatusBadgeTableValue.Semantic semantic;
        String tooltip;
        // The order of these branches decides the badge. A server status of IMPORTED wins over a
        // CONFIRMED or RECEIVED local status and shows "Synchronisiert". A local CONFIRMED or
        // RECEIVED with a server status outside the listed ones falls through to "Abweichung". For
        // example, server "DELETED" gives "Abweichung".
        if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && "IMPORTED".equals(serverStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.SUCCESS;
            display = "Synchronisiert";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && ("CONFIRMED".equals(serverStatusNorm) || "RECEIVED".equals(serverStatusNorm))) {
            semantic = StatusBadgeTableValue.Semantic.WARNING;
            display = "Bestätigt";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if ("IMPORTED".equals(localStatusNorm) && "IMPORTED".equals(serverStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.SUCCESS;
            display = "Synchronisiert";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else if (("CONFIRMED".equals(localStatusNorm) || "RECEIVED".equals(localStatusNorm))
                && ("Nicht auf Server".equals(serverStatus) || serverStatus == null || serverStatus.isEmpty())) {
            semantic = StatusBadgeTableValue.Semantic.DANGER;
            display = "Fehler";
            tooltip = "Status: " + localStatus + " | Server-Status: Nicht auf Server";
        } else if (!"CONFIRMED".equals(localStatusNorm) && !"RECEIVED".equals(localStatusNorm)) {
            semantic = StatusBadgeTableValue.Semantic.DANGER;
            display = "Unbekannt";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        } else {
            semantic = StatusBadgeTableValue.Semantic.WARNING;
            display = "Abweichung";
            tooltip = "Status: " + localStatus + " | Server-Status: " + serverStatus;
        }
        Icon lead = null;
        // Only a synchronized success gets the cloud-back-up icon. The three problem labels get
        // the cloud-exclamation icon. "Bestätigt" gets no leading icon.
        if (semantic == StatusBadgeTableValue.Semantic.SUCCESS && "Synchronisiert".equals(display)) {
            lead = getOnlineSignupSynchronizedCloudIcon();
        } else if (needsSignupLocalOnlyLeadingIcon(display)) {
            lead = getOnlineSignupLocalOnlyCloudIcon();
        }
        return new StatusBadgeTableValue(display, semantic, tooltip, lead);
    }
    
    /**
     * These three labels mark a local entry without a matching server state.
     */
    private static boolean needsSignupLocalOnlyLeadingIcon(String display) {
        return "Fehler".equals(display) || "Abweichung".equals(display) || "Unbekannt".equals(display);
    }
    
    /**
     * Maps the German table labels back to English status codes so both forms compare alike. Any
     * other value is only uppercased, for example "imported" becomes "IMPORTED". Null becomes "",
     * which matches no known status.
     */
    private static String normalizeSignupStatusForBadge(String status) {
        if (status == null) {
            return "";
        }
        if ("Importiert".equals(status)) {
            return "IMPORTED";
        }
        if ("Bestätigt".equals(status)) {
            return "CONFIRMED";
        }
        if ("Empfangen".equals(status)) {
            return "RECEIVED";
        }
        return status.toUpperCase();
    }
    
    /** Status in der Übersichtstabelle: Tage vor heute unabhängig vom DB-Eintrag als abgeschlossen. */
    private String getCapacityAvailabilityDisplayForRow(LocalDate rowDay, String rawStatusEn) {
        // Days before today always show as closed in the overview, whatever status the database
        // holds. Today and later use the stored status, or OPEN when none is stored.
        if (rowDay != null && rowDay.isBefore(LocalDate.now())) {
            return getStatusDisplayText("CLOSED");
        }
        return getStatusDisplayText(rawStatusEn != null ? rawStatusEn : "OPEN");
    }
    
    /**
     * Gibt den Anzeigetext für einen Status zurück.
     * 
     * <p>Konvertiert die englischen Status-Werte (OPEN, CLOSED, OWN_ONLY) in deutsche
     * Anzeigetexte (Offen, Geschlossen, Nur intern).
     * 
     * <p><b>Status-Mapping:</b>
     * <ul>
     *   <li>OPEN → "Offen"</li>
     *   <li>CLOSED → "Geschlossen"</li>
     *   <li>OWN_ONLY → "Nur intern"</li>
     *   <li>DELETED → "Gelöscht"</li>
     *   <li>Unbekannt → Wert unverändert</li>
     * </ul>
     * 
     * @param status Englischer Status (OPEN, CLOSED, OWN_ONLY)
     * @return Deutscher Anzeigetext
     */
    private String getStatusDisplayText(String status) {
        // Matching ignores case. Null gives "", and any unknown value is returned unchanged.
        if (status == null) return "";
        switch (status.toUpperCase()) {
            case "OPEN": return "Offen";
            case "CLOSED": return "Geschlossen";
            case "OWN_ONLY": return "Nur intern";
            case "DELETED": return "Gelöscht";
            default: return status;
        }
    }
    
    /**
     * Gibt den Status-Wert für einen Anzeigetext zurück.
     * 
     * <p>Konvertiert deutsche Anzeigetexte (Offen, Geschlossen, Nur intern) in
     * die entsprechenden englischen Status-Werte (OPEN, CLOSED, OWN_ONLY).
     * 
     * <p><b>Mapping:</b>
     * <ul>
     *   <li>"Offen" → "OPEN"</li>
     *   <li>"Geschlossen" → "CLOSED"</li>
     *   <li>"Nur intern" → "OWN_ONLY"</li>
     *   <li>Bereits englische Werte und DELETED → unverändert (in Grossbuchstaben)</li>
     *   <li>Unbekannte Werte → "OPEN"</li>
     * </ul>
     * 
     * <p>Diese Methode ist das Gegenstück zu {@link #getStatusDisplayText(String)}.
     * 
     * @param displayText Deutscher Anzeigetext
     * @return Englischer Status (OPEN, CLOSED, OWN_ONLY)
     */
    private String getStatusValue(String displayText) {
        // Only the three selectable labels and the exact uppercase codes map through. DELETED is
        // accepted in any case and uppercased. Null and everything else become OPEN.
        if (displayText == null) return "OPEN";
        switch (displayText) {
            case "Offen": return "OPEN";
            case "Geschlossen": return "CLOSED";
            case "Nur intern": return "OWN_ONLY";
            default:
                if ("OPEN".equals(displayText) || "CLOSED".equals(displayText) || "OWN_ONLY".equals(displayText)) {
                    return displayText;
                }
                if ("DELETED".equalsIgnoreCase(displayText)) {
                    return displayText.toUpperCase();
                }
                return "OPEN";
        }
    }
    
    /** Ordnet jedem sichtbaren Datum der lokalen Kapazitätstabelle die erste zugehörige Modellzeile zu. */
    private Map<LocalDate, Integer> buildVisibleCapacityDayMap() {
        // The LinkedHashMap keeps the visible row order. When several rows share a date,
        // putIfAbsent keeps the first visible one. Rows whose column 1 does not parse with the
        // configured pattern are skipped.
        Map<LocalDate, Integer> map = new LinkedHashMap<>();
        // Returns an empty map while the table is not yet built.
        if (localCapacityTable == null || localCapacityTableModel == null) return map;
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern(Config.getDateFormatPattern());
        for (int vr = 0; vr < localCapacityTable.getRowCount(); vr++) {
            int mr = localCapacityTable.convertRowIndexToModel(vr);
            try {
                LocalDate d = LocalDate.parse(String.valueOf(localCapacityTableModel.getValueAt(mr, 1)), fmt);
                map.putIfAbsent(d, mr);
            } catch (Exception ignored) { /* ungültiges Datum */ }
        }
        return map;
    }
    
}
