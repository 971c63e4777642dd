package gui.dialog;

import core.Config;

import gui.util.ProduktionDialogLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import model.Kunde;

import service.KundeService;
import service.ProduktionService;

import util.KundeDisplayStrings;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog für die Produktionssuche über ein ComboBox-Dropdown.
 * Die ComboBox wird direkt zu Beginn mit allen Produktionen aus der Datenbank befüllt.
 * Format: "Prod-ID: {Prod_ID} | Auftrag: {auftrag_ID} | {KundenName} | {Status}"
 * 
 * Bei Auswahl einer Produktion wird die Kunden-ID automatisch geladen und angezeigt.
 * 
 */
public class ProduktionsSuchDialog extends JDialog {
    
    private static final LogManager logger = LogManager.getInstance();
    
    // UI-Komponenten
    private JComboBox<String> produktionsDropdown;
    private JTextField kundenDisplayField;
    private JButton kundeSuchenButton;
    private JButton suchenButton;
    private JButton abbrechenButton;
    
    // Daten
    private List<Map<String, Object>> produktionsListe;
    private java.util.Map<String, Integer> produktionsMap; // Mapping: Anzeige-String -> Prod-ID
    private Integer selectedProdId;
    private String selectedKundenId; // Wird automatisch aus der ausgewählten Produktion geladen
    
    // Services
    private final ProduktionService produktionService = new ProduktionService();
    private final KundeService kundeService = new KundeService();
    
    /**
     * Konstruktor für den ProduktionsSuchDialog.
     * 
     * @param parent Das übergeordnete Frame
     */
    public ProduktionsSuchDialog(JFrame parent) {
        // Modal, so a later setVisible(true) blocks until dispose(); showDialog depends on this.
        super(parent, "Produktionssuche", true);
        
        // Order matters: components must exist before the list fills the combo box. Handlers are
        // attached only after loading, so the selection events fired by addItem during the fill
        // never reach the listener.
        initComponents();
        loadProduktionsListe();
        setupLayout();
        setupEventHandlers();
        
        setSize(760, 320);
        setMinimumSize(new Dimension(700, 300));
        setLocationRelativeTo(parent);
        setResizable(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        
        // Standard-Button setzen
        getRootPane().setDefaultButton(suchenButton);
    }
    
    /**
     * Initialisiert die UI-Komponenten.
     */
    private void initComponents() {
        // ComboBox für Produktionsauswahl
        produktionsDropdown = new JComboBox<>();
        produktionsDropdown.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        
        // Textfeld für Kundenanzeige (nicht editierbar, nur Anzeige)
        kundenDisplayField = new JTextField(20);
        kundenDisplayField.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        kundenDisplayField.setEditable(false);
        kundenDisplayField.setText("Bitte Kunde auswählen oder Produktion wählen");
        kundenDisplayField.setBackground(new Color(248, 248, 248));
        
        // Button zum Öffnen des Kundenauswahl-Dialogs
        kundeSuchenButton = new JButton("Kunde suchen...");
        UIUtils.applyStandardAdminButtonStyle(kundeSuchenButton);
        
        // Buttons
        suchenButton = new JButton("Suchen");
        UIUtils.applyStandardAdminButtonStyle(suchenButton);
        
        abbrechenButton = new JButton("Abbrechen");
        UIUtils.applyStandardAdminButtonStyle(abbrechenButton);
    }
    
    /**
     * Lädt die Liste aller Produktionen mit Kundeninformationen und befüllt die ComboBox.
     */
    private void loadProduktionsListe() {
        // Any exception, including a ClassCastException from an unexpected column type, stops the
        // fill where it is. The dialog still opens with the entries added so far.
        try {
            // Produktionsliste mit Kundeninformationen abrufen
            produktionsListe = produktionService.findeAlleMitKundenInfo();
            produktionsMap = new HashMap<>();
            
            // ComboBox leeren
            produktionsDropdown.removeAllItems();
            // Placeholder at index 0. Its text is compared literally in the combo listener and in
            // performSearch, so all three must stay identical.
            produktionsDropdown.addItem("-- Produktion auswählen --");
            
            if (produktionsListe != null && !produktionsListe.isEmpty()) {
                for (Map<String, Object> produktion : produktionsListe) {
                    // Values are cast directly, so the columns must hold Integer and String. A
                    // null ID is formatted as "null" instead of failing.
                    Integer prodId = (Integer) produktion.get("Prod_ID");
                    Integer auftragId = (Integer) produktion.get("Auftrag_ID");
                    String kundenName = (String) produktion.get("KundenName");
                    String status = (String) produktion.get("Status");
                    
                    // Anzeige-String im gewünschten Format erstellen
                    String displayName = String.format("Prod-ID: %d | Auftrag: %d | %s | %s",
                        prodId, auftragId, kundenName, status);
                    
                    produktionsDropdown.addItem(displayName);
                    // Mapping speichern: Anzeige-String -> Prod-ID
                    produktionsMap.put(displayName, prodId);
                }
                
                logger.logInfo("Produktionsliste geladen: " + produktionsListe.size() + " Einträge");
            } else {
                logger.logWarning("Keine Produktionen in der Datenbank gefunden");
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Produktionsliste", e);
            // Shown before the dialog itself is visible, so the error appears during construction.
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Fehler beim Laden der Produktionsliste: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE
            );
        }
    }
    
    /**
     * Richtet das Layout des Dialogs ein.
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        // Hauptpanel
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBackground(Color.WHITE);
        mainPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        
        // Suchpanel
        JPanel searchPanel = createSearchPanel();
        mainPanel.add(searchPanel, BorderLayout.CENTER);
        
        // Buttonpanel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.add(abbrechenButton);
        buttonPanel.add(suchenButton);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        add(mainPanel);
    }
    
    /**
     * Erstellt das Suchpanel mit GridBagLayout.
     */
    private JPanel createSearchPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.WHITE);
        panel.setBorder(BorderFactory.createTitledBorder("Suche"));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Feldbreiten (Labelspalte und ComboBox)
        final int LABEL_WIDTH = 130;
        final int FIELD_WIDTH = 430;
        
        // 1. Hinweiszeile
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 3;
        JLabel hintLabel = new JLabel("Produktion auswählen und/oder Kunde über \"Kunde suchen\" auswählen.");
        hintLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        hintLabel.setForeground(new Color(90, 90, 90));
        panel.add(hintLabel, gbc);
        
        // 2. Produktion (ComboBox)
        gbc.gridwidth = 1;
        gbc.gridx = 0; gbc.gridy = 1;
        JLabel prodLabel = new JLabel("Produktion:");
        prodLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        prodLabel.setPreferredSize(new Dimension(LABEL_WIDTH, 28));
        panel.add(prodLabel, gbc);
        
        gbc.gridx = 1; gbc.gridy = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // The preferred width fixes the starting size. weightx 1.0 lets the box grow with the
        // dialog.
        produktionsDropdown.setPreferredSize(new Dimension(FIELD_WIDTH, 36));
        panel.add(produktionsDropdown, gbc);
        
        // 3. Kunde (Anzeigefeld + Button zum Suchen)
        gbc.gridx = 0; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        JLabel kundenLabel = new JLabel("Kunde:");
        kundenLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        kundenLabel.setPreferredSize(new Dimension(LABEL_WIDTH, 28));
        panel.add(kundenLabel, gbc);
        
        gbc.gridx = 1; gbc.gridy = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        // Sets the heights of both the display field and its button so they line up in one row.
        ProduktionDialogLayout.applyFilterBarControlHeights(kundenDisplayField, kundeSuchenButton);
        panel.add(kundenDisplayField, gbc);
        
        gbc.gridx = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        panel.add(kundeSuchenButton, gbc);
        
        return panel;
    }
    
    /**
     * Richtet Event-Handler ein.
     */
    private void setupEventHandlers() {
        // ComboBox-Listener: reagiert auf die Auswahl einer Produktion
        produktionsDropdown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedItem = (String) produktionsDropdown.getSelectedItem();
                
                // Choosing the placeholder also clears a customer picked via "Kunde suchen" and
                // resets the display text.
                if (selectedItem != null && !selectedItem.equals("-- Produktion auswählen --")) {
                    // Prod-ID zum ausgewählten Eintrag aus der Map holen
                    selectedProdId = produktionsMap.get(selectedItem);
                    logger.logInfo("Produktion ausgewählt: " + selectedProdId);
                    // Kunden-ID automatisch aus der ausgewählten Produktion laden
                    loadKundenIdForProduktion(selectedProdId);
                    
                } else {
                    selectedProdId = null;
                    selectedKundenId = null;
                    kundenDisplayField.setText("Bitte Kunde auswählen oder Produktion wählen");
                }
            }
        });
        
        // Button zum Öffnen des Kundenauswahl-Dialogs
        kundeSuchenButton.addActionListener(e -> oeffneKundenSuchenDialog());
        
        // Suchen-Button
        suchenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performSearch();
            }
        });
        
        // Abbrechen-Button
        abbrechenButton.addActionListener(e -> {
            // Clearing both IDs makes showDialog return false after "Abbrechen".
            selectedProdId = null;
            selectedKundenId = null;
            dispose();
        });
        
        // Schliessen über das Fenster gilt wie "Abbrechen"
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                selectedProdId = null;
                selectedKundenId = null;
            }
        });
    }
    
    /**
     * Lädt die Kunden-ID für eine ausgewählte Produktion aus der Datenbank.
     * 
     * @param prodId Die Prod_ID der Produktion
     */
    private void loadKundenIdForProduktion(Integer prodId) {
        try {
            var customerId = produktionService.findeKundenIdFuerProduktion(prodId);
            // No customer for the production leaves the ID null and the display field empty. The
            // Prod-ID stays selected either way.
            selectedKundenId = customerId != null ? customerId.toString() : null;
            // Kundenanzeige aktualisieren
            if (customerId != null) {
                // If the customer row is gone, only the number is shown, but the ID is still kept.
                var kunde = kundeService.findById(customerId.longValue());
                if (kunde != null) {
                    kundenDisplayField.setText(buildKundenDisplayName(kunde));
                } else {
                    kundenDisplayField.setText("KundenNr: " + customerId);
                }
            } else {
                kundenDisplayField.setText("");
            }
            logger.logInfo("Kunde geladen für Produktion " + prodId + ": " + customerId);
            
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden des Kunden für Produktion " + prodId, e);
            kundenDisplayField.setText("");
            selectedKundenId = null;
        }
    }
    
    /**
     * Öffnet den Dialog zur Kundensuche und übernimmt den ausgewählten Kunden.
     */
    private void oeffneKundenSuchenDialog() {
        KundenSuchenProduktionDialog dialog = 
            new KundenSuchenProduktionDialog(this);
        dialog.setVisible(true); // Modaler Dialog wartet bis Auswahl getroffen ist

        // gibt jeweils die ausgewählte KundenID an den Dialog zurück, wenn ein
        // Kunde ausgewählt wurde. Bei Abbruch wird -1 zurückgegeben.
        int selectedKundeId = dialog.getSelectedKundeId();
        
        // A customer picked here replaces one loaded from a production, and the production
        // selection is left as it is.
        if (selectedKundeId != -1) {
            selectedKundenId = String.valueOf(selectedKundeId);
            
            // Kundendaten aus DB holen für Anzeige
            try {
                var kunde = kundeService.findById(selectedKundeId);
                if (kunde != null) {
                    kundenDisplayField.setText(buildKundenDisplayName(kunde));
                } else {
                    kundenDisplayField.setText("KundenNr: " + selectedKundeId);
                }
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der Kundendaten für ID " + selectedKundeId, e);
                kundenDisplayField.setText("KundenNr: " + selectedKundeId);
            }
        }
    }

    /**
     * Hilfsmethode zum Erstellen des Anzeigenamens für einen Kunden.
     * 
     * @param kunde Die Kunde-Entity
     * @return Der formatierte Anzeigename
     */
    private String buildKundenDisplayName(Kunde kunde) {
        // Builds "name (PLZ Ort code)", skipping blank parts and trimming each one. Example: first
        // name "A", last name "B", PLZ "12345", Ort "Ulm", no Land gives "A B (12345 Ulm)". The
        // bracket part always starts with a space, even with no name in front.
        StringBuilder sb = new StringBuilder();
        
        // Name basierend auf Typ (Organisation oder Person)
        if ( kunde.isIstOrganisation() ) {
            sb.append(KundeDisplayStrings.formatOrganisationMitZusatz(
                kunde.getOrganisationsname(),
                kunde.getOrganisationszusatz()));
        } else {
            // Person: Vorname und Nachname
            if (kunde.getVorname() != null && !kunde.getVorname().trim().isEmpty()) {
                sb.append(kunde.getVorname().trim());
            }
            if (kunde.getName() != null && !kunde.getName().trim().isEmpty()) {
                if (sb.length() > 0) sb.append(" ");
                sb.append(kunde.getName().trim());
            } 
        }
        
        // PLZ + Ort + Land-Kennzeichen
        boolean hatAdresse = false;
        // The brackets open as soon as any of PLZ, Ort or Land is non-blank.
        if ((kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) 
            || (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty())
            || (kunde.getLand() != null && !kunde.getLand().trim().isEmpty())) {
            sb.append(" (");
            hatAdresse = true;

            if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                sb.append(kunde.getPlz().trim());
            }
            if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                    sb.append(" ");
                }
                sb.append(kunde.getOrt().trim());
            }
            if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty()) {
                // Land-Kennzeichen für die Anzeige ermitteln
                String countryCode = Config.getDisplayCountryCode(kunde.getLand().trim());
                if (countryCode != null && !countryCode.trim().isEmpty()) {
                    // A space before the country code is needed only when PLZ or Ort was written
                    // before it.
                    if ((kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty())
                        || (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty())) {
                        sb.append(" ");
                    }
                    sb.append(countryCode.trim());
                }
            }
        }
        
        if ( hatAdresse ) {
            sb.append(")");
        }
        
        // With no name and no address parts, the customer number is shown instead.
        return sb.length() > 0 ? sb.toString() : "KundenNr: " + kunde.getId();
    }
    
    /**
     * Übernimmt die ausgewählte Produktion und schließt den Dialog.
     */
    private void performSearch() {
        // Falls eine Produktion im Dropdown ausgewählt wurde, wird Prod-ID gesetzt
        String selectedItem = (String) produktionsDropdown.getSelectedItem();
        // The selection is read again from the combo box instead of relying on the listener state.
        // Only a real production closes the dialog; the customer is optional.
        if ( selectedItem != null && !selectedItem.equals("-- Produktion auswählen --") ) {
            selectedProdId = produktionsMap.get(selectedItem);
            logger.logInfo("Suche ausgeführt - Prod-ID: " + selectedProdId 
                           + ", Kunden-ID: " + selectedKundenId);
            dispose();
        } else {
            JOptionPane.showMessageDialog(
                UIUtils.dialogParent(this),
                "Bitte wählen Sie eine Produktion aus.",
                "Keine Auswahl",
                JOptionPane.WARNING_MESSAGE
            );
        }
    }
    
    /**
     * Gibt die ausgewählte Produktions-ID zurück.
     * 
     * @return selectedProdId Die ausgewählte Produktions-ID oder null
     */
    public Integer getSelectedProdId() {
        return selectedProdId;
    }
    
    /**
     * Gibt die ausgewählte Kunden-ID zurück (wird automatisch aus der Produktion geladen).
     * 
     * @return selectedKundenId Die ausgewählte Kunden-ID oder null
     */
    public String getSelectedKundenId() {
        return selectedKundenId;
    }
    
    /**
     * Zeigt den Dialog an und wartet auf die Auswahl.
     * 
     * @return true wenn eine Produktion ausgewählt wurde, false wenn abgebrochen
     */
    public boolean showDialog() {
        setVisible(true);
        // True only if a production was accepted. "Abbrechen" and closing the window clear the
        // ID before this is reached.
        return selectedProdId != null;
    }
    
}
