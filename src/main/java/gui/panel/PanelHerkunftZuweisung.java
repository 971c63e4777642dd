/*
 * Lists self-produced production runs that have no origin assigned, lets the user pick an origin
 * plus an optional raw material and quantity, and saves that as a usage entry for the selected
 * run. The constructor builds every component before loading, because loading fills the table and
 * the combo box that initializeUI creates. After a manual or automatic assignment, loadData runs
 * again so both the table and the origin list are refreshed. Status messages go to the central UI
 * log under the HERKUNFT tag. The table area switches between the grid and an empty-state
 * placeholder through a CardLayout.
 */
package gui.panel;

import core.Config;
import core.traceability.EinsatzEintrag;
import core.traceability.EinsatzManager;

import gui.MainFrameAdmin;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import service.HerkunftService;
import service.ProduktionService;

import util.CentralUILogStore;
import util.ErrorHandler;
import util.LogManager;
import util.UIUtils;

/**
 * Panel zur manuellen Zuweisung von Herkunft für Eigenproduktionen
 */
public class PanelHerkunftZuweisung extends JPanel {
    
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * The admin frame is used only by the back button, which disposes it.
     */
    private final MainFrameAdmin mainFrameAdmin;
    /**
     * Both services are created per panel in the constructor: produktionService supplies the
     * unassigned runs and herkunftService the origin list.
     */
    private final ProduktionService produktionService;
    private final HerkunftService herkunftService;
    
    // UI-Komponenten
    private JTable produktionTable;
    private JScrollPane produktionScrollPane;
    /**
     * Card names under which the scroll pane and the empty placeholder are registered in
     * produktionTableCardHost; showProduktionTableCard must receive one of these exact strings.
     */
    private static final String PROD_CARD_TABLE = "table";
    private static final String PROD_CARD_EMPTY = "empty";
    /**
     * Holds both cards, so the table region can show a placeholder message instead of an empty
     * grid.
     */
    private JPanel produktionTableCardHost;
    private JComboBox<String> herkunftComboBox;
    private JTextField rohstoffField;
    private JTextField mengeField;
    private JButton zuweisenButton;
    private JButton automatischZuweisenButton;
    private JTextArea logArea;
    
    /**
     * initializeUI must run before loadData, since loadData writes into produktionTable and
     * herkunftComboBox, which are null until the UI is built.
     */
    public PanelHerkunftZuweisung(MainFrameAdmin mainFrameAdmin) {
        this.mainFrameAdmin = mainFrameAdmin;
        this.produktionService = new ProduktionService();
        this.herkunftService = new HerkunftService();
        
        initializeUI();
        loadData();
    }
    
    private void initializeUI() {
        setLayout(new BorderLayout());
        setBackground(Config.getAppContentBgColor());
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Header-Panel
        JPanel headerPanel = createHeaderPanel();
        add(headerPanel, BorderLayout.NORTH);
        
        // Hauptpanel mit SplitPane
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // The divider starts at 600 pixels, and a resize weight of 0.6 gives the left table 60
        // percent of any extra width. For example, 100 extra pixels add 60 to the table and 40 to
        // the form.
        splitPane.setDividerLocation(600);
        splitPane.setResizeWeight(0.6);
        
        // Linke Seite: Produktions-Tabelle
        JPanel produktionPanel = createProduktionPanel();
        splitPane.setLeftComponent(produktionPanel);
        
        // Rechte Seite: Zuweisungs-Panel
        JPanel zuweisungPanel = createZuweisungPanel();
        splitPane.setRightComponent(zuweisungPanel);
        
        add(splitPane, BorderLayout.CENTER);
        
        // Footer-Panel
        JPanel footerPanel = createFooterPanel();
        add(footerPanel, BorderLayout.SOUTH);
    }
    
    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        
        JLabel titleLabel = new JLabel("Herkunft-Zuweisung für Eigenproduktion");
        titleLabel.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        
        JLabel subtitleLabel = new JLabel("Manuelle Zuweisung von Rohstoffherkünften bei Eigenproduktionen");
        subtitleLabel.setFont(Config.getAppSubHeaderFont().deriveFont(Font.PLAIN, 14f));
        subtitleLabel.setForeground(Config.getAppTextColor());
        
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBackground(Config.getAppContentBgColor());
        titlePanel.add(titleLabel, BorderLayout.NORTH);
        titlePanel.add(subtitleLabel, BorderLayout.SOUTH);
        
        panel.add(titlePanel, BorderLayout.WEST);
        
        // Aktions-Buttons
        JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        actionPanel.setBackground(Config.getAppContentBgColor());
        
        JButton refreshButton = UIUtils.createStyledButton("Aktualisieren", true);
        // Refresh reloads both the table and the origin list, which also resets the combo box to
        // its placeholder entry.
        refreshButton.addActionListener(e -> loadData());
        
        JButton autoButton = UIUtils.createStyledButton("Automatisch zuweisen", true);
        autoButton.addActionListener(e -> automatischZuweisen());
        
        actionPanel.add(refreshButton);
        actionPanel.add(autoButton);
        
        panel.add(actionPanel, BorderLayout.EAST);
        
        return panel;
    }
    
    private JPanel createProduktionPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createTitledBorder("Eigenproduktionen ohne Herkunft-Zuweisung"));
        
        // Tabelle für Eigenproduktionen
        String[] columnNames = {"Prod-ID", "Auftrag-ID", "Produktionstyp", "Produktionsdatum", "Status", "Los-ID"};
        // Starts with a zero-row model; loadData later replaces it with a DefaultTableModel
        // holding the real rows.
        produktionTable = new JTable(new Object[0][6], columnNames);
        produktionTable.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        produktionTable.getTableHeader().setFont(Config.getAppTextFont().deriveFont(Font.BOLD, 12f));
        produktionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        produktionTable.setBackground(Color.WHITE);
        produktionTable.setForeground(Config.getAppTextColor());
        UIUtils.applyCatalogTableChrome(produktionTable);
        
        // Spaltenbreiten setzen
        setProduktionTableColumnWidths();
        
        produktionScrollPane = new JScrollPane(produktionTable);
        produktionTableCardHost = new JPanel(new CardLayout());
        produktionTableCardHost.setBackground(Config.getAppContentBgColor());
        produktionTableCardHost.add(produktionScrollPane, PROD_CARD_TABLE);
        JPanel prodEmptyWrap = new JPanel(new BorderLayout());
        prodEmptyWrap.setBackground(Config.getAppContentBgColor());
        prodEmptyWrap.add(UIUtils.createTableEmptyPlaceholder(
                "Keine Eigenproduktionen ohne Herkunft-Zuweisung."), BorderLayout.CENTER);
        produktionTableCardHost.add(prodEmptyWrap, PROD_CARD_EMPTY);
        panel.add(produktionTableCardHost, BorderLayout.CENTER);
        // The empty card stays visible until loadData finds rows, so a placeholder appears instead
        // of a blank grid before the first load or when loading fails.
        showProduktionTableCard(PROD_CARD_EMPTY);
        
        return panel;
    }
    
    /**
     * The guard skips this when the table is missing or has fewer than six columns, which avoids
     * an index error in getColumn. It has to run again after every setModel, because JTable by
     * default rebuilds its columns from a new model and the earlier preferred widths are lost.
     */
    private void setProduktionTableColumnWidths() {
        if (produktionTable == null || produktionTable.getColumnModel().getColumnCount() < 6) {
            return;
        }
        produktionTable.getColumnModel().getColumn(0).setPreferredWidth(60);  // Prod-ID
        produktionTable.getColumnModel().getColumn(1).setPreferredWidth(80);  // Auftrag-ID
        produktionTable.getColumnModel().getColumn(2).setPreferredWidth(120); // Produktionstyp
        produktionTable.getColumnModel().getColumn(3).setPreferredWidth(120); // Produktionsdatum
        produktionTable.getColumnModel().getColumn(4).setPreferredWidth(80);  // Status
        produktionTable.getColumnModel().getColumn(5).setPreferredWidth(120); // Los-ID
    }

    private void showProduktionTableCard(String card) {
        if (produktionTableCardHost != null) {
            ((CardLayout) produktionTableCardHost.getLayout()).show(produktionTableCardHost, card);
        }
    }

    /**
     * Runs after each model swap. It reapplies the shared table styling and column widths, then
     * picks the card from the row count: 0 rows shows the placeholder, and 3 rows show the table.
     */
    private void refreshProduktionTableEmptyState() {
        if (produktionTable == null) return;
        UIUtils.applyCatalogTableChrome(produktionTable);
        setProduktionTableColumnWidths();
        int rows = produktionTable.getModel().getRowCount();
        showProduktionTableCard(rows == 0 ? PROD_CARD_EMPTY : PROD_CARD_TABLE);
    }
    
    private JPanel createZuweisungPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Config.getAppContentBgColor());
        panel.setBorder(BorderFactory.createTitledBorder("Herkunft zuweisen"));
        
        // Formular für Herkunft-Zuweisung
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        
        // Herkunft-Auswahl
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Herkunft:"), gbc);
        gbc.gridx = 1; gbc.gridy = 0;
        // The fill is set once on the shared constraints object, so it also applies to the labels
        // and fields in later rows.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        herkunftComboBox = new JComboBox<>();
        herkunftComboBox.setPreferredSize(new Dimension(200, 36));
        formPanel.add(herkunftComboBox, gbc);
        
        // Rohstoff
        gbc.gridx = 0; gbc.gridy = 1;
        formPanel.add(new JLabel("Rohstoff:"), gbc);
        gbc.gridx = 1; gbc.gridy = 1;
        rohstoffField = new JTextField(20);
        rohstoffField.setPreferredSize(new Dimension(200, 30));
        formPanel.add(rohstoffField, gbc);
        
        // Menge
        gbc.gridx = 0; gbc.gridy = 2;
        formPanel.add(new JLabel("Menge (kg):"), gbc);
        gbc.gridx = 1; gbc.gridy = 2;
        mengeField = new JTextField(20);
        mengeField.setPreferredSize(new Dimension(200, 30));
        formPanel.add(mengeField, gbc);
        
        // Zuweisen-Button
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        
        zuweisenButton = UIUtils.createStyledButton("Herkunft zuweisen", true);
        // The listener runs on the Swing event thread, so validation, saving and the following
        // reload block the UI until they finish.
        zuweisenButton.addActionListener(e -> herkunftZuweisen());
        buttonPanel.add(zuweisenButton);
        
        gbc.gridx = 0; gbc.gridy = 3;
        // The button row spans both grid columns.
        gbc.gridwidth = 2;
        formPanel.add(buttonPanel, gbc);
        
        panel.add(formPanel, BorderLayout.NORTH);
        
        // Log-Bereich
        logArea = new JTextArea(10, 40);
        logArea.setEditable(false);
        logArea.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 11f));
        logArea.setBackground(new Color(240, 240, 240));
        JScrollPane logScrollPane = new JScrollPane(logArea);
        logScrollPane.setBorder(BorderFactory.createTitledBorder("Protokoll"));
        
        panel.add(logScrollPane, BorderLayout.CENTER);
        
        return panel;
    }
    
    private JPanel createFooterPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        panel.setBackground(Config.getAppFooterBgColor());
        panel.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, Color.LIGHT_GRAY));
        
        JButton backButton = UIUtils.createStyledButton("Zurück", true);
        UIUtils.applyBackIcon(backButton);
        // Back closes the whole admin frame by disposing it rather than switching to another
        // panel.
        backButton.addActionListener(e -> mainFrameAdmin.dispose());
        panel.add(backButton);
        
        return panel;
    }
    
    /**
     * Copies the keys Prod_ID, Auftrag_ID, Produktionstyp, Produktionsdatum, Status and Los_ID
     * into columns 0 to 5 in that order; a missing key leaves null in its cell. A null or empty
     * result gets an empty model with the same headers, so the placeholder card is shown. An
     * SQLException is only logged, and because it skips loadHerkunfte, the combo box keeps its
     * previous items.
     */
    private void loadData() {
        try {
            logMessage("Lade Eigenproduktionen ohne Herkunft-Zuweisung...");
            
            // Eigenproduktionen ohne Einsatz-Zuweisung laden
            List<Map<String, Object>> produktionen = produktionService.findEigenproduktionenOhneEinsatz();
            
            if (produktionen != null && !produktionen.isEmpty()) {
                Object[][] data = new Object[produktionen.size()][6];
                for (int i = 0; i < produktionen.size(); i++) {
                    Map<String, Object> row = produktionen.get(i);
                    data[i][0] = row.get("Prod_ID");
                    data[i][1] = row.get("Auftrag_ID");
                    data[i][2] = row.get("Produktionstyp");
                    data[i][3] = row.get("Produktionsdatum");
                    data[i][4] = row.get("Status");
                    data[i][5] = row.get("Los_ID");
                }
                
                // The headers must match those in createProduktionPanel, and replacing the model
                // discards the previous rows.
                produktionTable.setModel(new DefaultTableModel(data, new String[]{"Prod-ID", "Auftrag-ID", "Produktionstyp", "Produktionsdatum", "Status", "Los-ID"}));
                logMessage("Eigenproduktionen geladen: " + produktionen.size() + " Einträge");
            } else {
                produktionTable.setModel(new DefaultTableModel(new Object[0][6], new String[]{"Prod-ID", "Auftrag-ID", "Produktionstyp", "Produktionsdatum", "Status", "Los-ID"}));
                logMessage("Keine Eigenproduktionen ohne Herkunft-Zuweisung gefunden");
            }
            // Must follow the model swap, because the new model brings new columns that need
            // styling, widths and a fresh empty-state check.
            refreshProduktionTableEmptyState();
            
            // Herkünfte für ComboBox laden
            loadHerkunfte();
            
        } catch (SQLException e) {
            logMessage("Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e));
        }
    }
    
    /**
     * Lädt die verfügbaren Herkünfte in die ComboBox
     */
    private void loadHerkunfte() {
        try {
            // The list is cleared first so repeated loads do not duplicate entries. The
            // placeholder then goes in at index 0, and herkunftZuweisen rejects exactly this text,
            // so the two strings must stay identical.
            herkunftComboBox.removeAllItems();
            herkunftComboBox.addItem("Bitte auswählen...");
            
            // Alle verfügbaren Herkünfte laden
            List<Map<String, Object>> herkünfte = herkunftService.findAll();
            
            for (Map<String, Object> herkunft : herkünfte) {
                Integer herkunftId = (Integer) herkunft.get("Herkunft_ID");
                String herkunftName = (String) herkunft.get("Herkunft_Name");
                // Each entry reads "ID - name": ID 7 with name Nord becomes "7 - Nord", and a null
                // name becomes "7 - Unbekannt". herkunftZuweisen later reads the ID back from the
                // text before " - ".
                String displayText = herkunftId + " - " + (herkunftName != null ? herkunftName : "Unbekannt");
                herkunftComboBox.addItem(displayText);
            }
            
            logMessage("Herkünfte geladen: " + herkünfte.size() + " verfügbar");
            
        } catch (SQLException e) {
            // Unlike loadData, this logs the raw exception message instead of going through
            // ErrorHandler.toUserMessage.
            logMessage("Fehler beim Laden der Herkünfte: " + e.getMessage());
        }
    }
    
    private void herkunftZuweisen() {
        try {
            // The checks run in order: row, production ID, origin, then quantity. Each failed
            // check shows a warning dialog and returns before anything is saved.
            int selectedRow = produktionTable.getSelectedRow();
            if (selectedRow == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie eine Produktion aus der Tabelle aus.",
                    "Keine Auswahl",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Column 0 holds the Prod_ID value copied by loadData, and the cast expects an
            // Integer. A null cell stops here with a warning.
            Integer prodId = (Integer) produktionTable.getValueAt(selectedRow, 0);
            if (prodId == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Keine gültige Produktions-ID ausgewählt.",
                    "Ungültige Auswahl",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String selectedHerkunft = (String) herkunftComboBox.getSelectedItem();
            // A null item means the combo box has no entries. The ID is then parsed from the text
            // before the first " - ", so "12 - Nord" yields 12; a non-numeric prefix throws
            // NumberFormatException, which the outer catch turns into an error dialog.
            if (selectedHerkunft == null || "Bitte auswählen...".equals(selectedHerkunft)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie eine Herkunft aus.",
                    "Keine Herkunft ausgewählt",
                    JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Herkunft-ID extrahieren
            int herkunftId = Integer.parseInt(selectedHerkunft.split(" - ")[0]);
            
            // A blank raw-material field is replaced by the fixed text Standard-Rohstoff.
            String rohstoff = rohstoffField.getText().trim();
            if (rohstoff.isEmpty()) {
                rohstoff = "Standard-Rohstoff";
            }
            
            String mengeStr = mengeField.getText().trim();
            // An empty quantity is saved as 0.0. Text that Double.parseDouble rejects, such as
            // "12,5" with a comma, aborts with a warning, while negative numbers pass through
            // unchanged.
            double menge = 0.0;
            if (!mengeStr.isEmpty()) {
                try {
                    menge = Double.parseDouble(mengeStr);
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte geben Sie eine gültige Menge ein.",
                        "Ungültige Menge",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            
            // Einsatz-Eintrag erstellen
            EinsatzEintrag eintrag = new EinsatzEintrag(prodId, null, herkunftId, rohstoff, menge);
            
            // Einsatz speichern
            boolean success = EinsatzManager.speichereEinsatz(eintrag);
            
            // The entry carries the production ID, null as its second argument, the parsed origin
            // ID, the raw material and the quantity, and is saved by
            // EinsatzManager.speichereEinsatz. On true, loadData refreshes the table and resets
            // the combo box. On false, an error is shown with no reload, so the selection and form
            // input stay as they were.
            if (success) {
                logMessage("Herkunft " + herkunftId + " erfolgreich für Produktion " + prodId + " zugewiesen");
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Herkunft erfolgreich zugewiesen!",
                    "Erfolg",
                    JOptionPane.INFORMATION_MESSAGE);
                loadData(); // Daten neu laden
            } else {
                logMessage("Fehler bei der Herkunft-Zuweisung für Produktion " + prodId);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler bei der Herkunft-Zuweisung.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            }
            
        } catch (Exception e) {
            // Any other exception raised above, including a failed cast or a failed save, is
            // logged and shown in a dialog with its message.
            logMessage("Fehler bei der Herkunft-Zuweisung: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Delegates the whole assignment to EinsatzManager.weiseHerkunftFuerAlleProduktionenZu, which
     * returns the number of origins assigned. The count is logged and shown even when it is 0, and
     * the table is reloaded afterwards. If an exception is thrown, no reload happens and its
     * message is shown in an error dialog.
     */
    private void automatischZuweisen() {
        try {
            logMessage("Starte automatische Herkunft-Zuweisung...");
            
            // Automatische Zuweisung über EinsatzManager
            int assignedCount = EinsatzManager.weiseHerkunftFuerAlleProduktionenZu();
            
            logMessage("Automatische Zuweisung abgeschlossen: " + assignedCount + " Herkünfte zugewiesen");
            
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Automatische Zuweisung abgeschlossen!\n" + assignedCount + " Herkünfte zugewiesen.",
                "Automatische Zuweisung",
                JOptionPane.INFORMATION_MESSAGE);
            
            loadData(); // Daten neu laden
            
        } catch (Exception e) {
            logMessage("Fehler bei der automatischen Zuweisung: " + e.getMessage());
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Fehler bei der automatischen Zuweisung: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Every status message of this panel passes through here to the shared CentralUILogStore under
     * the HERKUNFT category.
     */
    private void logMessage(String message) {
        CentralUILogStore.getInstance().log("HERKUNFT", message);
    }
}
