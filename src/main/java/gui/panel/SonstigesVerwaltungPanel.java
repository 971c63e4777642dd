/*
 * Swing panel that edits whether custom raw materials of the "Sonstiges" category are allowed, and
 * which of the two filtrations "Naturtrüb" and "Geklärt" are released for that category. The
 * constructor builds a fixed-width card and schedules loadSonstigesConfig on the event thread.
 * Loading reads ProductConfigurationManager into the checkboxes while isLoading is set and the
 * main checkbox's listener is detached, so user-change handling stays quiet during the load.
 * Clicking the main checkbox enables or disables the filtration boxes, clears the manager cache
 * and runs the optional callback. Saving validates the selection, finds or creates the "Sonstiges"
 * entry, writes its status and one release per known filtration, then reloads.
 */
package gui.panel;

import core.Config;
import core.ProductConfigurationManager;

import dto.RohstoffDTO;

import gui.DesignTokens;
import gui.component.verwaltung.VerwaltungCardStyles;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import service.RohstoffService;

import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Verwaltung der freigegebenen Filtrationen für benutzerdefinierte Produkte.
 */
public class SonstigesVerwaltungPanel extends JPanel {
    
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Category name used both to read the permitted filtrations and to find or create the
     * product-art entry on save.
     */
    private static final String KATEGORIE_SONSTIGES = "Sonstiges";
    /**
     * Status strings written to the entry on save: STATUS_AKTIV when the main checkbox is
     * selected, STATUS_INAKTIV otherwise.
     */
    private static final String STATUS_AKTIV = "Aktiv";
    private static final String STATUS_INAKTIV = "inaktiv";
    /**
     * Card width that every row width is derived from; 32 is subtracted elsewhere for the card
     * body's 16-pixel left and right padding.
     */
    private static final int CARD_MAX_WIDTH = 480;
    /**
     * Fixed width of the label column, so value columns line up across all rows.
     */
    private static final int LABEL_WIDTH = 180;

    /**
     * Optional callback, null when the no-argument constructor is used; it runs after each user
     * toggle of the main checkbox.
     */
    private final Runnable relatedPanelsRefresh;

    private JCheckBox erlaubeSonstigesCheckBox;
    private JCheckBox naturtruebCheckBox;
    private JCheckBox geklaertCheckBox;
    /**
     * Kept as a field so loading can detach and reattach exactly this listener instance.
     */
    private ActionListener erlaubeSonstigesActionListener;
    private JButton saveButton;

    /**
     * True while loadSonstigesConfig runs; the toggle handler, refreshData and a nested load all
     * return early while it is set.
     */
    private boolean isLoading = false;

    public SonstigesVerwaltungPanel() {
        this(null);
    }

    public SonstigesVerwaltungPanel(Runnable relatedPanelsRefresh) {
        this.relatedPanelsRefresh = relatedPanelsRefresh;
        setLayout(new BorderLayout());
        setBackground(DesignTokens.BG_PAGE_ADMIN);
        setOpaque(true);
        add(buildBody(), BorderLayout.CENTER);
        // Deferred so the first load runs on the event thread after construction; buildBody has
        // already created all checkboxes by then.
        SwingUtilities.invokeLater(this::loadSonstigesConfig);
    }

    private JPanel buildBody() {
        JPanel body = new JPanel(new BorderLayout());
        body.setBackground(DesignTokens.BG_PAGE_ADMIN);
        body.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel card = createCard();
        // The left-aligned FlowLayout wrapper lets the card keep its preferred 480-pixel width
        // instead of being stretched across BorderLayout.NORTH.
        JPanel cardAlign = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cardAlign.setOpaque(false);
        cardAlign.add(card);
        body.add(cardAlign, BorderLayout.NORTH);
        return body;
    }

    private JPanel createCard() {
        JPanel card = new JPanel(new BorderLayout());
        card.setBackground(DesignTokens.BG_SURFACE);
        card.setBorder(BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER, 1));

        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        header.setBackground(VerwaltungCardStyles.HEADER_BG);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, DesignTokens.COLOR_BORDER),
                BorderFactory.createEmptyBorder(11, 16, 11, 16)));
        JLabel title = new JLabel("Filtrations-Freigaben für benutzerdefinierte Produkte");
        title.setFont(Config.getAppFontH5());
        title.setForeground(DesignTokens.TEXT_PRIMARY);
        header.add(title);
        card.add(header, BorderLayout.NORTH);

        JPanel cardBody = new JPanel();
        cardBody.setLayout(new BoxLayout(cardBody, BoxLayout.Y_AXIS));
        cardBody.setBackground(DesignTokens.BG_SURFACE);
        cardBody.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        erlaubeSonstigesCheckBox = new JCheckBox("Benutzerdefinierte Rohstoffe erlauben");
        erlaubeSonstigesCheckBox.setFont(Config.getAppTextFont());
        erlaubeSonstigesCheckBox.setBackground(DesignTokens.BG_SURFACE);
        UIUtils.applyFlatLafThemedCheckBox(erlaubeSonstigesCheckBox);
        // Stored before it is added, because removeActionListenerSafely and
        // addActionListenerSafely compare against this same reference.
        erlaubeSonstigesActionListener = e -> onErlaubeSonstigesChanged();
        erlaubeSonstigesCheckBox.addActionListener(erlaubeSonstigesActionListener);
        cardBody.add(createFieldRow("Erlauben", erlaubeSonstigesCheckBox));
        cardBody.add(Box.createVerticalStrut(14));
        cardBody.add(createDividerRow());
        cardBody.add(Box.createVerticalStrut(14));

        naturtruebCheckBox = createInlineCheckBox("Naturtrüb");
        geklaertCheckBox = createInlineCheckBox("Geklärt");
        JPanel verarbeitungChecks = new JPanel(new FlowLayout(FlowLayout.LEFT, 14, 0));
        verarbeitungChecks.setOpaque(false);
        verarbeitungChecks.setAlignmentX(LEFT_ALIGNMENT);
        verarbeitungChecks.add(naturtruebCheckBox);
        verarbeitungChecks.add(geklaertCheckBox);
        cardBody.add(createFieldRow("Erlaubte Filtrationen", verarbeitungChecks));
        cardBody.add(Box.createVerticalStrut(14));
        cardBody.add(createDividerRow());
        cardBody.add(Box.createVerticalStrut(14));

        // Worked value: 480 - 32 - 180 - 10 = 258, that is, the card width minus body padding, the
        // label column and the 10-pixel gap of createFieldRow's BorderLayout.
        int valueColumnWidth = CARD_MAX_WIDTH - 32 - LABEL_WIDTH - 10;
        JPanel infoRow = createInfoRow(
                "Alle verfügbaren Gebinde sind automatisch erlaubt",
                valueColumnWidth);
        cardBody.add(createFieldRow("Gebinde", infoRow));
        card.add(cardBody, BorderLayout.CENTER);

        saveButton = VerwaltungCardStyles.createStandardSaveButton("Speichern");
        saveButton.addActionListener(e -> saveSonstiges());

        // Worked value: "Aktualisieren" has 13 characters, so 12 * 13 + 44 = 200, which exceeds
        // the 150 minimum and gives a 200-pixel button.
        int refreshWidth = Math.max(150, 12 * "Aktualisieren".length() + 44);
        JButton refreshButton = UIUtils.createStandardAdminButton("Aktualisieren", refreshWidth);
        Dimension refreshSize = new Dimension(refreshWidth, 36);
        refreshButton.setPreferredSize(refreshSize);
        refreshButton.setMinimumSize(refreshSize);
        refreshButton.setMaximumSize(refreshSize);
        // The icon is optional; if it cannot be loaded the button stays text-only.
        ImageIcon refreshIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/refresh.svg", 14, 14);
        if (refreshIcon != null) {
            refreshButton.setIcon(refreshIcon);
            refreshButton.setIconTextGap(6);
        }
        refreshButton.addActionListener(e -> refreshData());

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        footer.setBackground(DesignTokens.BG_SURFACE);
        footer.setBorder(BorderFactory.createEmptyBorder(12, 16, 12, 16));
        footer.add(saveButton);
        footer.add(refreshButton);
        card.add(footer, BorderLayout.SOUTH);

        // Called last, because it measures the natural height of the finished card before fixing
        // the width.
        constrainCardWidth(card);
        return card;
    }

    private static void constrainCardWidth(JPanel card) {
        // Validating first makes the preferred height reflect all added rows; only the width is
        // replaced with 480, and the maximum height stays unbounded.
        card.validate();
        Dimension natural = card.getPreferredSize();
        card.setPreferredSize(new Dimension(CARD_MAX_WIDTH, natural.height));
        card.setMaximumSize(new Dimension(CARD_MAX_WIDTH, Integer.MAX_VALUE));
    }

    private static JCheckBox createInlineCheckBox(String text) {
        JCheckBox checkBox = new JCheckBox(text);
        checkBox.setFont(Config.getAppTextFont());
        checkBox.setBackground(DesignTokens.BG_SURFACE);
        UIUtils.applyFlatLafThemedCheckBox(checkBox);
        return checkBox;
    }

    private JPanel createFieldRow(String labelText, JComponent value) {
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        JLabel label = new JLabel(labelText);
        label.setFont(Config.getAppTextFont());
        label.setForeground(DesignTokens.TEXT_SECONDARY);
        label.setPreferredSize(new Dimension(LABEL_WIDTH, label.getPreferredSize().height));
        row.add(label, BorderLayout.WEST);
        row.add(value, BorderLayout.CENTER);
        // Pins each row to the card's inner width so the vertical BoxLayout cannot size rows
        // differently.
        fixBoxRowHeight(row);
        return row;
    }

    private static void fixBoxRowHeight(JComponent row) {
        // Worked value: 480 - 32 = 448 pixels of inner width. The row is laid out at that width
        // with a tall height so its preferred height can be measured.
        int width = CARD_MAX_WIDTH - 32;
        row.setSize(new Dimension(width, Short.MAX_VALUE));
        row.doLayout();
        row.validate();
        Dimension pref = row.getPreferredSize();
        // Keeps the height at least 1 pixel even if the row measures as empty.
        int height = Math.max(pref.height, 1);
        row.setPreferredSize(new Dimension(width, height));
        row.setMinimumSize(new Dimension(width, height));
        row.setMaximumSize(new Dimension(width, Integer.MAX_VALUE));
    }

    private static JPanel createDividerRow() {
        JPanel divider = VerwaltungCardStyles.createDivider();
        divider.setAlignmentX(LEFT_ALIGNMENT);
        fixBoxRowHeight(divider);
        return divider;
    }

    private JPanel createInfoRow(String text, int containerWidth) {
        JPanel panel = new JPanel(new BorderLayout(5, 0));
        panel.setOpaque(false);
        panel.setAlignmentX(LEFT_ALIGNMENT);

        // When the info icon is missing, no WEST component is added and the text gets the whole
        // container width.
        ImageIcon infoIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", 13, 13);
        int iconBlockWidth = 0;
        int iconBlockHeight = 0;
        if (infoIcon != null) {
            JLabel iconLabel = new JLabel(infoIcon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            panel.add(iconLabel, BorderLayout.WEST);
            Dimension iconPref = iconLabel.getPreferredSize();
            iconBlockWidth = iconPref.width + 5;
            iconBlockHeight = iconPref.height;
        }

        // The icon block is the icon width plus the 5-pixel BorderLayout gap. For a 13-pixel icon
        // label inside the 258-pixel column this gives 258 - 18 = 240; the result never drops
        // below 120.
        int textWrap = Math.max(120, containerWidth - iconBlockWidth);
        JTextArea info = new JTextArea(text);
        info.setEditable(false);
        info.setFocusable(false);
        info.setOpaque(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setFont(Config.getAppTextFont());
        info.setForeground(DesignTokens.TEXT_SECONDARY);
        info.setBorder(null);
        info.setCursor(Cursor.getDefaultCursor());
        // A wrapping JTextArea computes its preferred height from its current width. Setting the
        // width first yields the wrapped line count for textWrap instead of a single long line.
        info.setSize(new Dimension(textWrap, Short.MAX_VALUE));
        Dimension measured = info.getPreferredSize();
        Dimension infoPref = new Dimension(textWrap, measured.height);
        info.setPreferredSize(infoPref);
        info.setMaximumSize(new Dimension(textWrap, Integer.MAX_VALUE));
        panel.add(info, BorderLayout.CENTER);

        // The row is as tall as the taller of the wrapped text and the icon.
        int panelHeight = Math.max(infoPref.height, iconBlockHeight);
        panel.setPreferredSize(new Dimension(containerWidth, panelHeight));
        panel.setMinimumSize(new Dimension(containerWidth, panelHeight));
        panel.setMaximumSize(new Dimension(containerWidth, Integer.MAX_VALUE));
        return panel;
    }

    /**
     * Wird aufgerufen, wenn sich der Haupt-Checkbox "Erlaube Sonstiges" ändert.
     */
    private void onErlaubeSonstigesChanged() {
        // Skips programmatic changes during loading, and calls that come before the checkbox
        // exists.
        if (isLoading || erlaubeSonstigesCheckBox == null) return;
        
        boolean sonstigesErlaubt = erlaubeSonstigesCheckBox.isSelected();
        
        // Setze die Verarbeitungs-Checkboxen entsprechend
        if (naturtruebCheckBox != null) {
            // Unchecking the main box disables and clears both filtrations. Re-checking only
            // re-enables them, so the user must pick again; nothing is stored until "Speichern".
            naturtruebCheckBox.setEnabled(sonstigesErlaubt);
            if (!sonstigesErlaubt) {
                naturtruebCheckBox.setSelected(false);
            }
        }
        
        if (geklaertCheckBox != null) {
            geklaertCheckBox.setEnabled(sonstigesErlaubt);
            if (!sonstigesErlaubt) {
                geklaertCheckBox.setSelected(false);
            }
        }
        
        // WICHTIG: Wenn sich "Erlaube Sonstiges" ändert, andere Panels sofort aktualisieren
        try {
            // Runs on every user toggle, before any save. Failures are only logged, so the
            // checkbox change itself stays in place.
            ProductConfigurationManager.getInstance().clearCache();
            if (relatedPanelsRefresh != null) {
                relatedPanelsRefresh.run();
            }
        } catch (Exception ex) {
            logger.logError("Fehler beim Aktualisieren der anderen Panels", ex);
        }
    }

    
    /**
     * Aktualisiert die Daten im Panel.
     */
    public void refreshData() {
        // Entry point for the refresh button and for the reload after a successful save; it does
        // nothing while a load is already running.
        if (isLoading) return;
        
        try {
            loadSonstigesConfig();
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Sonstiges-Konfiguration", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Laden der Konfiguration: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    /**
     * Lädt die Sonstiges-Konfiguration.
     */
    private void loadSonstigesConfig() {
        // Re-entrancy guard; the flag is reset in the finally block below, even when loading
        // fails.
        if (isLoading) return;
        isLoading = true;
        
        try {
            // 1. Lade den Status von "Sonstiges"
            boolean sonstigesAktiv = ProductConfigurationManager.getInstance().istSonstigesErlaubt();
            
            // 2. Entferne ActionListener während des Ladens
            removeActionListenerSafely();
            
            // 3. Lade die erlaubten Verarbeitungen für Sonstiges
            List<String> zulaessigeVerarbeitung = ProductConfigurationManager.getInstance().getZulaessigeFiltration(KATEGORIE_SONSTIGES);
            
            // 4. Setze die Verarbeitungs-Checkboxen basierend auf zulässigen Verarbeitungen
            boolean naturtruebZulaessig = zulaessigeVerarbeitung.contains("Naturtrüb");
            boolean geklaertZulaessig = zulaessigeVerarbeitung.contains("Geklärt");
            
            // 5. Aktualisiere die UI
            if (naturtruebCheckBox != null) {
                naturtruebCheckBox.setSelected(naturtruebZulaessig);
                // The enabled state follows the stored "Sonstiges" status, independently of which
                // filtrations are stored as allowed.
                naturtruebCheckBox.setEnabled(sonstigesAktiv);
            }
            
            if (geklaertCheckBox != null) {
                geklaertCheckBox.setSelected(geklaertZulaessig);
                geklaertCheckBox.setEnabled(sonstigesAktiv);
            }
            
            // 6. Setze den "Erlaube Sonstiges" Wert
            if (erlaubeSonstigesCheckBox != null) {
                // Set while the listener is detached and isLoading is true, so the toggle handler
                // cannot clear the filtrations just loaded or trigger the related-panel refresh.
                erlaubeSonstigesCheckBox.setSelected(sonstigesAktiv);
            }
            
            // 7. Füge ActionListener wieder hinzu
            addActionListenerSafely();
            
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Sonstiges-Konfiguration", e);
            // Stelle sicher, dass ActionListener wieder hinzugefügt wird
            addActionListenerSafely();
        } finally {
            isLoading = false;
        }
    }
    
    /**
     * Speichert die Sonstiges-Freigaben.
     */
    private void saveSonstiges() {
        // Validation happens before any write; a rejected selection stores nothing.
        if (!pruefeMindestensEineVerarbeitung()) {
            return;
        }
        try {
            // 1. Finde oder erstelle den globalen "Sonstiges"-Eintrag
            Integer sonstigesArtId = ProductConfigurationManager.getInstance().findProduktArtIdByName(KATEGORIE_SONSTIGES);
            if (sonstigesArtId == null) {
                // "Sonstiges" muss erstellt werden, wenn es nicht existiert
                ProductConfigurationManager.getInstance().addRohstoff(KATEGORIE_SONSTIGES);
                sonstigesArtId = ProductConfigurationManager.getInstance().findProduktArtIdByName(KATEGORIE_SONSTIGES);
                
                if (sonstigesArtId == null) {
                    throw new RuntimeException("'Sonstiges' Kategorie konnte nicht erstellt werden");
                }
            }
            
            // 2. Speichere den Haupt-Status
            saveSonstigesStatus(sonstigesArtId);
            
            // 3. Speichere die Verarbeitungsfreigaben
            saveVerarbeitungFreigaben(sonstigesArtId);
            
            // The success flash and the reload from the manager happen only after both writes
            // finished without an exception.
            VerwaltungCardStyles.flashSaveSuccess(saveButton, "Speichern");
            
            // 4. Aktualisiere die UI
            refreshData();
            
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Sonstiges-Freigaben", e);
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Speichern: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }

    private boolean pruefeMindestensEineVerarbeitung() {
        // No check is needed when custom raw materials are disallowed. Example: main box checked
        // with both filtrations unchecked shows the warning and returns false, so nothing is
        // saved.
        if (erlaubeSonstigesCheckBox == null || !erlaubeSonstigesCheckBox.isSelected()) {
            return true;
        }
        boolean naturtrueb = naturtruebCheckBox != null && naturtruebCheckBox.isSelected();
        boolean geklaert = geklaertCheckBox != null && geklaertCheckBox.isSelected();
        if (!naturtrueb && !geklaert) {
            JOptionPane.showMessageDialog(
                    UIUtils.dialogParent(this),
                    "Wenn \"Benutzerdefinierte Rohstoffe erlauben\" aktiv ist, muss mindestens eine erlaubte Filtration "
                            + "(z. B. Naturtrüb oder Geklärt) ausgewählt sein.",
                    "Mindestens eine Filtration nötig",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Speichert den Status von "Sonstiges".
     */
    private void saveSonstigesStatus(int sonstigesArtId) {
        // Validate input
        if (sonstigesArtId <= 0) {
            // The id must be positive; this method has no fallback for an invalid id.
            throw new IllegalArgumentException("Ungültige Art-ID: " + sonstigesArtId);
        }
        
        if (erlaubeSonstigesCheckBox == null) {
            throw new IllegalStateException("Checkbox 'Erlaube Sonstiges' ist nicht initialisiert");
        }
        
        try {
            // A new service instance is created on each save call.
            RohstoffService rohstoffService = new RohstoffService();
            RohstoffDTO artDTO = rohstoffService.findById(sonstigesArtId);
            if (artDTO == null) {
                throw new RuntimeException("Produktart mit ID " + sonstigesArtId + " nicht gefunden");
            }

            String neuerStatus = erlaubeSonstigesCheckBox.isSelected() ? STATUS_AKTIV : STATUS_INAKTIV;
            artDTO.setStatus(neuerStatus);
            rohstoffService.aktualisiereRohstoff(artDTO);
            
            // Cache invalidieren
            ProductConfigurationManager.getInstance().clearCache();
            logger.logInfo("Sonstiges-Status gespeichert: " + neuerStatus);
            
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern des Sonstiges-Status", e);
            // Wraps every failure, including the not-found case above, so saveSonstiges shows one
            // dialog carrying the original message.
            throw new RuntimeException("Fehler beim Speichern des Sonstiges-Status: " + e.getMessage(), e);
        }
    }
    
    /**
     * Speichert die Verarbeitungsfreigaben.
     */
    private void saveVerarbeitungFreigaben(int sonstigesArtId) {
        // Validate input
        if (sonstigesArtId <= 0) {
            throw new IllegalArgumentException("Ungültige Art-ID: " + sonstigesArtId);
        }
        
        if (naturtruebCheckBox == null || geklaertCheckBox == null) {
            throw new IllegalStateException("Verarbeitungs-Checkboxen sind nicht initialisiert");
        }
        
        // Lade alle Verarbeitungen für Mapping von Bezeichnung zu ID
        List<Map<String, Object>> verarbeitungen = 
            ProductConfigurationManager.getInstance().getAlleFiltrationenMitID();
        
        boolean allSuccess = true;
        
        // Für jede Verarbeitung die Checkbox-Auswahl speichern
        for (Map<String, Object> verarbeitung : verarbeitungen) {
            Object nameObj = verarbeitung.get("bezeichnung");
            Object idObj = verarbeitung.get("id");
            
            // Entries with a null name, or an id that is not an Integer (for example a Long), are
            // skipped without a write.
            if (nameObj != null && idObj instanceof Integer) {
                int filtrationId = (Integer) idObj;
                String verarbeitungName = nameObj.toString();
                
                // Ermittle den gewünschten Status
                boolean zulaessig = false;
                if ("Naturtrüb".equals(verarbeitungName)) {
                    zulaessig = naturtruebCheckBox.isSelected();
                } else if ("Geklärt".equals(verarbeitungName)) {
                    zulaessig = geklaertCheckBox.isSelected();
                }
                
                // A failed release is logged and the loop continues, so all remaining filtrations
                // are still attempted before the single exception below.
                if (!ProductConfigurationManager.getInstance().setFiltrationsFreigabe(sonstigesArtId, filtrationId, zulaessig)) {
                    logger.logWarning("Konnte Verarbeitungsfreigabe nicht setzen: " + verarbeitungName);
                    allSuccess = false;
                }
            }
        }
        
        if (!allSuccess) {
            // Thrown only after the loop ends; any releases that succeeded, and the status written
            // earlier, stay stored.
            throw new RuntimeException("Fehler beim Setzen einiger Verarbeitungsfreigaben");
        }
    }
    
    
    /**
     * Entfernt den ActionListener sicher, wenn die Checkbox existiert.
     */
    private void removeActionListenerSafely() {
        // Both null checks allow this to run before the checkbox or its listener exists.
        if (erlaubeSonstigesCheckBox != null && erlaubeSonstigesActionListener != null) {
            erlaubeSonstigesCheckBox.removeActionListener(erlaubeSonstigesActionListener);
        }
    }
    
    /**
     * Fügt den ActionListener wieder hinzu, wenn die Checkbox existiert.
     */
    private void addActionListenerSafely() {
        if (erlaubeSonstigesCheckBox == null || erlaubeSonstigesActionListener == null) {
            return;
        }
        // The identity check prevents a second copy of the listener, which would run
        // onErlaubeSonstigesChanged twice per click.
        for (java.awt.event.ActionListener l : erlaubeSonstigesCheckBox.getActionListeners()) {
            if (l == erlaubeSonstigesActionListener) {
                return;
            }
        }
        erlaubeSonstigesCheckBox.addActionListener(erlaubeSonstigesActionListener);
    }
}
