/*
 * Builds the master-data administration screen: a bold title, a tab pane and a footer whose
 * buttons either navigate back through the parent object or reload every tab. The tab pane always
 * holds three panels and gets a fourth only when the production-accounting license check passes,
 * and every tab selection change reloads all tabs silently after clearing the
 * ProductConfigurationManager cache. The inner panel classes share one pattern: a list or combo
 * filled from the manager singleton, plus a form whose actions call the manager and then
 * refreshData. List rows are tied to data rows only by position, so each action recomputes a
 * filtered list that must follow the same rule that filled the list. The flag kontierungAktiv is
 * set once during construction and decides whether the category fields of the inner form panels
 * are shown.
 */
package gui.panel;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;

import gui.component.UnderlineTabPane;
import gui.dialog.TemporaereItemsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import util.AdminPanelUtils;
import util.ContainerVerwaltungFormStyle;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für allgemeine Stammdatenverwaltung.
 * Enthält Bereiche für Verwaltung (Fruchtarten, Haltbarkeiten), Freigaben (Filtrationen, Gebinde)
 * und Sonstiges (benutzerdefinierte Gebinde & Fruchtarten).
 */
public class StammdatenverwaltungPanel extends JPanel {
    
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Status values are compared with equals, so matching is case-sensitive: "Aktiv" counts as
     * active and "aktiv" does not. The form combos offer "deaktiviert", while the lowercase
     * "inaktiv" is what editVerarbeitung and saveGebinde write for replaced rows and what the
     * Boolean fallbacks produce.
     */
    private static final String STATUS_AKTIV = "Aktiv";
    private static final String STATUS_INAKTIV = "inaktiv";
    /**
     * Marks user-defined rows. They are kept out of the normal lists and can only be reached
     * through the TemporaereItemsDialog buttons, which appear only when at least one such row
     * exists.
     */
    private static final String STATUS_TEMPORAER = "temporaer";
    /** Bezeichnung, die in den Rohstoff-Listen ausgeblendet wird. */
    private static final String KATEGORIE_SONSTIGES = "Sonstiges";

    /**
     * String.trim removes only characters up to U+0020, so a non-breaking space (U+00A0) is first
     * turned into a plain space so that trim removes it too. For example, "Sonstiges" followed by
     * U+00A0 matches, " sonstiges " also matches because case is ignored, and null returns false
     * instead of throwing.
     */
    private static boolean isSonstigesKategorie(String bezeichnung) {
        if (bezeichnung == null) {
            return false;
        }
        String n = bezeichnung.replace('\u00a0', ' ').trim();
        return KATEGORIE_SONSTIGES.equalsIgnoreCase(n);
    }

    /**
     * Typed as Object because navigateBack reaches it only through reflection. Any object with a
     * public no-argument method named zeigeConfigPanel works as the parent.
     */
    private final Object parentFrame;
    private UnderlineTabPane tabbedPane;
    private VerwaltungPanel verwaltungPanel;
    private FreigabenPanel freigabenPanel;
    private SonstigesVerwaltungPanel sonstigesPanel;
    /**
     * Stays null when the production-accounting tab is not created, and both refresh methods check
     * for null before calling it.
     */
    private KategorienVerwaltungPanel kategorienVerwaltungPanel;
    /** Kategorie-Felder nur bei aktiver Produktionskontierung sichtbar. */
    private boolean kontierungAktiv;

    /** Prüft, ob die Produktionskontierung lizenziert ist. */
    private static boolean istDatenauswertungFuerKontierungAktiv(LizenzManager lizenzManager) {
        // Called twice by initializeComponents: once to set kontierungAktiv and once to decide
        // whether the fourth tab is added.
        return LicenseChecker.istProduktionskontierungAktiv(lizenzManager);
    }
    
    /**
     * Konstruktor ohne Callback.
     * 
     * @param parent Das übergeordnete Frame oder Objekt für Navigation
     * @param lizenzManager Für die Prüfung der Produktionskontierung
     */
    public StammdatenverwaltungPanel(Object parent, LizenzManager lizenzManager) {
        // Passes null as the callback, so VerwaltungPanel receives null for onVerwaltungLoaded.
        this(parent, lizenzManager, null);
    }
    
    /**
     * Konstruktor mit Callback.
     * 
     * @param parent Das übergeordnete Frame oder Objekt für Navigation
     * @param lizenzManager Für die Prüfung der Produktionskontierung
     * @param onVerwaltungLoaded Optional: Callback, der an das Verwaltung-Panel übergeben wird
     */
    public StammdatenverwaltungPanel(Object parent, LizenzManager lizenzManager, Runnable onVerwaltungLoaded) {
        this.parentFrame = parent;
        // The BorderLayout must be in place before initializeComponents runs, because that method
        // adds the header, tabs and footer with NORTH, CENTER and SOUTH constraints.
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        
        initializeComponents(lizenzManager, onVerwaltungLoaded);
    }
    
    /**
     * Initialisiert alle UI-Komponenten der Container-Logik-Konfiguration
     */
    private void initializeComponents(LizenzManager lizenzManager, Runnable onVerwaltungLoaded) {
        // Set before any tab panel is constructed, because the inner form panels of this class
        // read kontierungAktiv while laying out their category fields. The flag is never updated
        // afterwards, so a license change only takes effect in a newly created
        // StammdatenverwaltungPanel.
        kontierungAktiv = istDatenauswertungFuerKontierungAktiv(lizenzManager);
        // Header
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        
        JLabel titleLabel = new JLabel("Stammdatenverwaltung");
        // Derives a 24 pt bold variant of the configured application font, so the title keeps the
        // app's font family and changes only style and size.
        titleLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 24f));
        titleLabel.setForeground(Config.getAppTextColor());
        headerPanel.add(titleLabel, BorderLayout.WEST);
        
        add(headerPanel, BorderLayout.NORTH);
        
        // Hauptbereich mit Tabs
        tabbedPane = new UnderlineTabPane();
        
        // 1. Verwaltung (Tab 1)
        verwaltungPanel = new VerwaltungPanel(lizenzManager, onVerwaltungLoaded);
        
        // 2. Freigaben (Tab 2)
        freigabenPanel = new FreigabenPanel();
        
        // 3. Sonstiges (Tab 3)
        sonstigesPanel = new SonstigesVerwaltungPanel(() -> {
            // Callback: Verwaltung und Freigaben aktualisieren
            verwaltungPanel.refreshData();
            // Freigaben reloads after Verwaltung within the same callback. Both fields are
            // assigned before sonstigesPanel is constructed, so neither is null, even if
            // SonstigesVerwaltungPanel runs this callback from inside its own constructor.
            freigabenPanel.refreshData();
        });
        
        // The order of addTab fixes the tab indices: Verwaltung 0, Freigaben 1, Benutzerdefiniert
        // 2 and, when licensed, Produktionskontierung 3.
        tabbedPane.addTab("1. Verwaltung", verwaltungPanel);
        tabbedPane.addTab("2. Freigaben", freigabenPanel);
        tabbedPane.addTab("3. Benutzerdefiniert", sonstigesPanel);
        // Produktionskontierung nur bei aktiver Kontierungs-Lizenz
        if (istDatenauswertungFuerKontierungAktiv(lizenzManager)) {
            // Created only inside this branch; otherwise the field stays null and no fourth tab
            // exists.
            kategorienVerwaltungPanel = new KategorienVerwaltungPanel();
            tabbedPane.addTab("4. Produktionskontierung", kategorienVerwaltungPanel);
        }
        
        // Tabwechsel lädt still neu, damit in "1. Verwaltung" angelegte Einträge in den anderen Tabs erscheinen
        tabbedPane.addChangeListener(e -> refreshAllDataSilent());
        // The change listener above is registered only after all addTab calls, so selection
        // changes caused by adding the tabs trigger no reload while the screen is being built.
        add(tabbedPane, BorderLayout.CENTER);
        
        // Footer mit Navigation-Buttonleiste
        JButton backButton = AdminPanelUtils.createConfigFooterButton("Zurück", e -> navigateBack());
        UIUtils.applyBackIcon(backButton);
        // The refresh button uses refreshAllData, which reports a failure in a dialog, unlike the
        // silent variant that runs on tab changes.
        JButton refreshButton = AdminPanelUtils.createConfigFooterButton("Daten aktualisieren", e -> refreshAllData());
        UIUtils.applyRefreshIcon(refreshButton);
        JPanel footerPanel = AdminPanelUtils.createFooter(backButton, refreshButton);
        add(footerPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Navigiert zurück zum ConfigPanel
     */
    private void navigateBack() {
        try {
            // Looks up a public no-argument method named zeigeConfigPanel on the runtime class of
            // parentFrame, inherited ones included, and calls it. Every failure lands in the catch
            // block below, whether the method is missing, inaccessible or throws; a null
            // parentFrame throws NullPointerException here and ends there too.
            parentFrame.getClass().getMethod("zeigeConfigPanel").invoke(parentFrame);
        } catch (Exception e) {
            // Wenn der Fehler 'NoSuchMethodException' ist, zeige benutzerfreundliche Nachricht
            if (e.getCause() instanceof InvocationTargetException) {
                InvocationTargetException ite = (InvocationTargetException) e.getCause();
                Throwable cause = ite.getCause();
                // The exception two levels down is tested by its simple class name. Only when that
                // name reads NoSuchMethodException does the user get the warning pointing to the
                // menu, and the return then skips the generic dialog.
                if (cause != null && cause.getClass().getSimpleName().equals("NoSuchMethodException")) {
                    logger.logError("Methode 'zeigeConfigPanel' nicht gefunden im Parent-Objekt", e);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                        "Fehler: Navigation nicht möglich. Bitte verwenden Sie das Menü.", 
                        "Navigationsfehler", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            // Every other failure takes this generic path: the exception is logged and its message
            // text is shown in an error dialog.
            logger.logError("Fehler beim Zurücknavigieren", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                "Fehler beim Zurücknavigieren: " + e.getMessage(), 
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Aktualisiert alle Daten im Container-Logik-Fenster
     */
    private void refreshAllData() {
        // All reloads share one try block, so if one panel's refreshData throws, the panels after
        // it are not reloaded and a single error dialog appears. The order is: cache clear,
        // Verwaltung, Freigaben, Sonstiges, then Produktionskontierung if it exists.
        try {
            // Konfigurationscache leeren
            ProductConfigurationManager.getInstance().clearCache();
            
            // Verwaltung aktualisieren
            verwaltungPanel.refreshData();
            
            // Freigaben aktualisieren
            freigabenPanel.refreshData();
            
            // Sonstiges aktualisieren
            sonstigesPanel.refreshData();
            
            // Produktionskontierung aktualisieren (falls vorhanden)
            if (kategorienVerwaltungPanel != null) {
                // Null when the license check failed at construction, in which case the fourth
                // panel is skipped.
                kategorienVerwaltungPanel.refreshData();
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren der Container-Logik-Daten", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                "Fehler beim Aktualisieren: " + e.getMessage(), 
                "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Aktualisiert alle Daten im Container-Logik-Fenster ohne Popup-Meldung
     */
    private void refreshAllDataSilent() {
        // Same sequence and same early stop as refreshAllData, but it runs on every tab selection
        // change. Failures are only logged, so switching tabs never opens an error dialog.
        try {
            // Konfigurationscache leeren
            ProductConfigurationManager.getInstance().clearCache();
            
            // Verwaltung aktualisieren
            verwaltungPanel.refreshData();
            
            // Freigaben aktualisieren
            freigabenPanel.refreshData();
            
            // Sonstiges aktualisieren
            sonstigesPanel.refreshData();
            
            // Produktionskontierung aktualisieren (falls vorhanden)
            if (kategorienVerwaltungPanel != null) {
                kategorienVerwaltungPanel.refreshData();
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim stillen Aktualisieren der Container-Logik-Daten", e);
            // Keine Popup-Meldung bei stillem Update
        }
    }
    
    /**
     * Filtert nur aktive Gebinde aus einer Liste
     * 
     * @param alleGebinde Liste aller Gebinde
     * @return Liste nur mit aktiven Gebinden
     */
    private static List<Map<String, Object>> filterAktiveGebinde(List<Map<String, Object>> alleGebinde) {
        // statusString takes precedence. Only when it is null does the Boolean "status" decide,
        // and a null or non-Boolean status counts as inactive. The comparison is exact after
        // trimming, and rows without bezeichnung are dropped. Example:
        // statusString "Aktiv" is kept, status true is kept, status false is dropped, "temporaer"
        // is dropped. A non-String statusString throws ClassCastException.
        // An empty input gives an empty list.
        List<Map<String, Object>> aktiveGebinde = new ArrayList<>();
        // Input order is kept, so positions in the result match the rows that
        // GebindeVerwaltungPanel.refreshData shows and the checkboxes that loadGebindeFreigaben
        // creates. saveGebinde and saveGebindeFreigaben index into this result by those positions.
        for (Map<String, Object> gebinde : alleGebinde) {
            String statusStr = (String) gebinde.get("statusString");
            if (statusStr == null) {
                Object status = gebinde.get("status");
                statusStr = (status instanceof Boolean && (Boolean) status) ? STATUS_AKTIV : STATUS_INAKTIV;
            }
            // Trimming applies only to the comparison. The map is added unchanged, so " Aktiv "
            // passes while callers still see the untrimmed value.
            if (STATUS_AKTIV.equals(statusStr.trim()) && gebinde.get("bezeichnung") != null) {
                aktiveGebinde.add(gebinde);
            }
        }
        return aktiveGebinde;
    }
    
    /**
     * Prüft, ob ein Gebinde aktiv ist
     * 
     * @param gebinde Gebinde-Map
     * @return true, wenn das Gebinde aktiv ist
     */
    private static boolean istGebindeAktiv(Map<String, Object> gebinde) {
        // Unlike filterAktiveGebinde, the status text is not trimmed here, so "Aktiv " counts as
        // inactive. The cast to Boolean throws ClassCastException when status holds another type,
        // whereas filterAktiveGebinde treats such a value as inactive.
        String statusStr = (String) gebinde.get("statusString");
        if (statusStr == null) {
            Boolean status = (Boolean) gebinde.get("status");
            statusStr = (status != null && status) ? STATUS_AKTIV : STATUS_INAKTIV;
        }
        return STATUS_AKTIV.equals(statusStr);
    }
    
    /**
     * Verwaltung von Produktarten (CRUD-Operationen).
     */
    private class ArtVerwaltungPanel extends JPanel {
        /**
         * Rows correspond by position to getAngezeigteProduktartenMaps(). The hint rows starting
         * with "--" are added only when that list is empty, when no connection exists, or after a
         * load error, and they have no data row behind them.
         */
        private JList<String> artList;
        private DefaultListModel<String> listModel;
        private JTextField bezeichnungField;
        /** Optional: Rohstoff-Kategorie für die Produktionskontierung. */
        private JComboBox<Object> fruchtKategorieComboBox;
        /**
         * Kept as a field so that applyFruchtKategorieKontierungSichtbarkeit can hide the label
         * together with the combo.
         */
        private JLabel fruchtKategorieLabel;
        private JComboBox<String> statusComboBox;
        /**
         * Hidden until refreshData finds at least one row whose trimmed statusString is
         * "temporaer".
         */
        private JButton showTemporaryButton;
        /**
         * True while editArt refreshes and reselects the list. During that time the selection
         * listener ignores events, so the form that clearArtFormular just emptied is not refilled
         * with the reselected row.
         */
        private boolean artListSelectionProgrammatic = false;

        public ArtVerwaltungPanel() {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            initializeComponents();
            // refreshData needs listModel, artList and showTemporaryButton, which
            // initializeComponents creates, so these two calls must stay in this order.
            refreshData();
        }

        private void initializeComponents() {
            // Linker Bereich: Liste
            JPanel listPanel = new JPanel(new BorderLayout());
            listPanel.setBackground(Color.WHITE);
            listPanel.setBorder(ContainerVerwaltungFormStyle.listPanelBorder("Verfügbare Rohstoffe"));
            listPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Wählen Sie einen Rohstoff aus der Liste — die Felder rechts werden automatisch befüllt."
            ), BorderLayout.NORTH);
            
            // Filter-Panel für temporäre Rohstoffe
            JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            filterPanel.setBackground(Color.WHITE);
            
            showTemporaryButton = new JButton("Benutzerdefinierte Rohstoffe anzeigen");
            showTemporaryButton.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            showTemporaryButton.setBackground(Color.WHITE);
            showTemporaryButton.setFocusPainted(false);
            
            // The null check keeps the button text-only when no icon is returned.
            ImageIcon customizeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/customize.svg", 14, 14);
            if (customizeIcon != null) {
                showTemporaryButton.setIcon(customizeIcon);
            }
            
            showTemporaryButton.addActionListener(e -> {
                // The full list is fetched again at click time instead of reusing the last
                // refresh, so the dialog also sees rows added since then. Only rows whose trimmed
                // statusString equals "temporaer" are passed on, and a null statusString is
                // skipped.
                List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
                List<Map<String, Object>> temporaereArten = new ArrayList<>();
                for (Map<String, Object> art : alleArten) {
                    String artStatus = (String) art.get("statusString");
                    if (artStatus != null && STATUS_TEMPORAER.equals(artStatus.trim())) {
                        temporaereArten.add(art);
                    }
                }
                
                Window parentWindow = SwingUtilities.getWindowAncestor(ArtVerwaltungPanel.this);
                TemporaereItemsDialog dialog = new TemporaereItemsDialog(parentWindow, temporaereArten);
                // Inside the lambda, this is the ArtVerwaltungPanel itself, so the dialog calls
                // back this panel's refreshData and not a method of the outer panel.
                dialog.setRefreshCallback(this::refreshData);
                dialog.setVisible(true);
            });
            
            showTemporaryButton.setVisible(false); // Initial ausgeblendet
            filterPanel.add(showTemporaryButton);
            
            listModel = new DefaultListModel<>();
            artList = new JList<>(listModel);
            artList.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            artList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            artList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            
            // Listener für Auswahl - Werte in Eingabefelder laden
            artList.addListSelectionListener(e -> {
                // Skips intermediate events while a selection is being dragged, as well as events
                // caused by editArt's own reselection.
                if (e.getValueIsAdjusting() || artListSelectionProgrammatic) {
                    return;
                }
                int idx = artList.getSelectedIndex();
                // A cleared selection gives -1, for example after listModel.clear() in
                // refreshData, and the form is then left as it is.
                if (idx < 0) {
                    return;
                }
                // Each selection fetches the Rohstoff list again and picks the row at the same
                // position. A hint row shown over an empty filtered list has no counterpart, so
                // null comes back and the form stays unchanged.
                Map<String, Object> art = getAngezeigteProduktartMapByListIndex(idx);
                if (art != null) {
                    formularAusArtMapFuellen(art);
                }
            });
            
            JScrollPane scrollPane = new JScrollPane(artList);
            // BorderLayout honours the preferred width in the WEST slot, so 300 by 400 px gives
            // the list a fixed width while the edit form takes the rest.
            scrollPane.setPreferredSize(new Dimension(300, 400));
            scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            
            JPanel listContainer = new JPanel(new BorderLayout());
            listContainer.setBackground(Color.WHITE);
            // The filter panel sits above the scroll pane, so the temporary-rows button stays
            // visible while the list scrolls.
            listContainer.add(filterPanel, BorderLayout.NORTH);
            listContainer.add(scrollPane, BorderLayout.CENTER);
            
            listPanel.add(listContainer, BorderLayout.CENTER);
            
            // Rechter Bereich: Eingabefelder und Buttons
            JPanel editPanel = new JPanel(new BorderLayout());
            editPanel.setBackground(Color.WHITE);
            editPanel.setBorder(ContainerVerwaltungFormStyle.editPanelBorder("Rohstoff bearbeiten"));
            editPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Bezeichnung, Kategorien (Stammbaum) und Status — dann Hinzufügen, Bearbeiten oder Löschen."
            ), BorderLayout.NORTH);
            
            JPanel formPanel = new JPanel(new GridBagLayout());
            formPanel.setBackground(Color.WHITE);
            formPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            
            GridBagConstraints gbc = new GridBagConstraints();
            // Starts from the constraints that initFormGridBag prepares. The rows below overwrite
            // only gridx, gridy, gridwidth and weightx, so every other setting carries over to all
            // cells.
            ContainerVerwaltungFormStyle.initFormGridBag(gbc);
            
            int row = 0;
            
            // Bezeichnung
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            // Column 0 holds labels with weight 0 and column 1 holds fields with weight 1, so
            // extra width goes to the input fields.
            gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Bezeichnung:"), gbc);
            
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            bezeichnungField = new JTextField(20);
            bezeichnungField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            bezeichnungField.setToolTipText("Bezeichnung des Rohstoffs");
            formPanel.add(bezeichnungField, gbc);
            row++;
            
            // Rohstoff-Kategorie — nur bei aktiver Kontierung sichtbar
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.weightx = 0.0;
            fruchtKategorieLabel = ContainerVerwaltungFormStyle.createFormLabel("Rohstoff:");
            formPanel.add(fruchtKategorieLabel, gbc);
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            fruchtKategorieComboBox = new JComboBox<>();
            fruchtKategorieComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            // Filled before the visibility is applied, so the reset to index 0 in the hidden case
            // has an item to select.
            loadFruchtKategorieCombo();
            formPanel.add(fruchtKategorieComboBox, gbc);
            // Applied after the combo is in formPanel, so getParent() is non-null and the form is
            // revalidated right away.
            applyFruchtKategorieKontierungSichtbarkeit();
            row++;
            
            // Status
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Status:"), gbc);
            
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            // Only three choices are offered. Stored values such as "temporaer" or "inaktiv" are
            // translated by formularAusArtMapFuellen before they reach this combo.
            statusComboBox = new JComboBox<>(new String[]{
                STATUS_AKTIV, "deaktiviert", "archiviert"
            });
            statusComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            statusComboBox.setSelectedItem(STATUS_AKTIV);
            formPanel.add(statusComboBox, gbc);
            
            // Buttons in einer Zeile
            JPanel buttonPanel = ContainerVerwaltungFormStyle.createAktionenPanel();
            
            JButton addButton = new JButton("Hinzufügen");
            addButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            addButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            addButton.addActionListener(e -> addArt());
            buttonPanel.add(addButton);
            
            JButton editButton = new JButton("Bearbeiten");
            editButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            editButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            editButton.addActionListener(e -> editArt());
            buttonPanel.add(editButton);
            
            JButton deleteButton = new JButton("Löschen");
            deleteButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            deleteButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            deleteButton.addActionListener(e -> deleteArt());
            buttonPanel.add(deleteButton);
            
            // The status row did not advance row, so this single increment puts the buttons
            // directly below it: Bezeichnung 0, Rohstoff 1, Status 2, buttons 3.
            row++;
            gbc.gridx = 0;
            gbc.gridy = row;
            // Spans both columns, so the action buttons sit under the labels and the fields alike.
            gbc.gridwidth = 2;
            gbc.weightx = 0.0;
            formPanel.add(buttonPanel, gbc);
            
            editPanel.add(formPanel, BorderLayout.CENTER);
            
            add(listPanel, BorderLayout.WEST);
            add(editPanel, BorderLayout.CENTER);
        }
        
        private void loadFruchtKategorieCombo() {
            // Index 0 is always the "(Keine)" string, which waehleKategorieInCombo,
            // clearArtFormular and the hidden-state reset rely on. Because removeAllItems runs on
            // every refreshData, any chosen category falls back to "(Keine)" after a reload.
            fruchtKategorieComboBox.removeAllItems();
            fruchtKategorieComboBox.addItem("(Keine)");
            // Entries are added as KategorieAuswahlEintrag objects rather than strings, so
            // getAusgewaehlteKategorieId can tell them apart from the placeholder by type.
            for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getFruchtKategorienFuerAuswahl()) {
                fruchtKategorieComboBox.addItem(e);
            }
        }
        
        /**
         * Label visibility, combo visibility and enabled state all follow kontierungAktiv, which
         * is fixed for the lifetime of the outer panel.
         */
        private void applyFruchtKategorieKontierungSichtbarkeit() {
            if (fruchtKategorieComboBox == null) return;
            if (fruchtKategorieLabel != null) {
                fruchtKategorieLabel.setVisible(kontierungAktiv);
            }
            fruchtKategorieComboBox.setVisible(kontierungAktiv);
            fruchtKategorieComboBox.setEnabled(kontierungAktiv);
            if (kontierungAktiv) {
                fruchtKategorieComboBox.setToolTipText("Optional: Standard Rohstoff-Konto (1xxx) für Produktionsdialog und Standard-Produktionskontierung");
            } else {
                fruchtKategorieComboBox.setToolTipText(null);
                // When the combo is hidden, the placeholder is selected, so
                // getAusgewaehlteKategorieId returns null and add or edit never send a category
                // the user cannot see.
                if (fruchtKategorieComboBox.getItemCount() > 0) {
                    fruchtKategorieComboBox.setSelectedIndex(0);
                }
            }
            // Revalidating the parent makes GridBagLayout recompute the form with or without the
            // category row. Before the combo is added its parent is null, and this step is
            // skipped.
            if (fruchtKategorieComboBox.getParent() != null) {
                fruchtKategorieComboBox.getParent().revalidate();
                fruchtKategorieComboBox.getParent().repaint();
            }
        }
        
        private void waehleKategorieInCombo(JComboBox<Object> combo, Integer kategorieId) {
            // Resets to the placeholder first, so a null or unknown id leaves "(Keine)" selected.
            // For example, with items [(Keine), id 3, id 7], kategorieId 7 selects index 2 and
            // kategorieId 9 keeps index 0.
            combo.setSelectedIndex(0);
            if (kategorieId == null) {
                return;
            }
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object o = combo.getItemAt(i);
                // The instanceof check skips the placeholder string at index 0.
                if (o instanceof KategorieAuswahlEintrag
                    && ((KategorieAuswahlEintrag) o).getKategorieId() == kategorieId) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
        
        private Integer getAusgewaehlteKategorieId(JComboBox<Object> combo) {
            // The placeholder string, an empty combo or no selection all give null, which add and
            // edit pass on as no category.
            Object s = combo.getSelectedItem();
            if (s instanceof KategorieAuswahlEintrag) {
                return ((KategorieAuswahlEintrag) s).getKategorieId();
            }
            return null;
        }
        
        private void formularAusArtMapFuellen(Map<String, Object> art) {
            // Called only from the selection listener, with a row taken from
            // getAngezeigteProduktartenMaps.
            Object bez = art.get("bezeichnung");
            bezeichnungField.setText(bez != null ? bez.toString() : "");
            Object fk = art.get("produktionsKontoRohstoffKategorieId");
            // Only an Integer value is used; a missing value or one of another numeric type
            // selects "(Keine)".
            waehleKategorieInCombo(fruchtKategorieComboBox, fk instanceof Integer ? (Integer) fk : null);
            // A missing statusString is shown as Aktiv. The value is not trimmed, so " archiviert"
            // matches no item and falls back to Aktiv further down.
            String st = art.get("statusString") != null ? art.get("statusString").toString() : STATUS_AKTIV;
            // "temporaer" is not among the combo items, so such a row is shown as Aktiv.
            if (STATUS_TEMPORAER.equals(st)) {
                st = STATUS_AKTIV;
            }
            // Ältere/DB-Werte: „inaktiv“ oder nicht passende Schreibweisen → UI-Standard
            if ("inaktiv".equalsIgnoreCase(st)) {
                st = "deaktiviert";
            }
            boolean statusOk = false;
            // Looks for an exact, case-sensitive match among the combo items. For example,
            // "deaktiviert" selects index 1, while "Archiviert" matches nothing and Aktiv is
            // chosen.
            for (int i = 0; i < statusComboBox.getItemCount(); i++) {
                if (st != null && st.equals(statusComboBox.getItemAt(i))) {
                    statusComboBox.setSelectedIndex(i);
                    statusOk = true;
                    break;
                }
            }
            if (!statusOk) {
                statusComboBox.setSelectedItem(STATUS_AKTIV);
            }
        }
        
        private void clearArtFormular() {
            bezeichnungField.setText("");
            // setSelectedIndex(0) on an empty combo throws IllegalArgumentException, hence the
            // item count check.
            if (fruchtKategorieComboBox.getItemCount() > 0) {
                fruchtKategorieComboBox.setSelectedIndex(0);
            }
            statusComboBox.setSelectedItem(STATUS_AKTIV);
        }
        
        /**
         * Liste wie in {@link #refreshData()} (ohne Datenbank-Hinweiszeilen); Zeilen = {@link #listModel}-Indizes.
         */
        private List<Map<String, Object>> getAngezeigteProduktartenMaps() {
            List<Map<String, Object>> out = new ArrayList<>();
            // Fetched fresh on every call, so the rows line up with listModel only as long as the
            // manager returns the same rows in the same order as at the last refreshData.
            List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
            for (Map<String, Object> art : alleArten) {
                Object bezeichnungObj = art.get("bezeichnung");
                if (bezeichnungObj == null) {
                    continue;
                }
                String bezeichnung = bezeichnungObj.toString();
                if (isSonstigesKategorie(bezeichnung)) {
                    continue;
                }
                Object statusObj = art.get("statusString");
                // A statusString of another type is treated as absent, and such a row stays
                // visible.
                String artStatus = statusObj instanceof String ? ((String) statusObj).trim() : null;
                if (artStatus != null && STATUS_TEMPORAER.equals(artStatus)) {
                    continue;
                }
                // Rows with no statusString stay visible, and any status other than Aktiv is
                // hidden. For example, {Apfel, null} is kept, {Birne, deaktiviert} is dropped, and
                // {Sonstiges, Aktiv} was already dropped above.
                if (artStatus != null && !STATUS_AKTIV.equals(artStatus)) {
                    continue;
                }
                out.add(art);
            }
            return out;
        }
        
        private Map<String, Object> getAngezeigteProduktartMapByListIndex(int listIndex) {
            List<Map<String, Object>> maps = getAngezeigteProduktartenMaps();
            // Out-of-range indices return null instead of throwing. This covers -1 and a hint row
            // shown over an empty result.
            if (listIndex < 0 || listIndex >= maps.size()) {
                return null;
            }
            return maps.get(listIndex);
        }
        
        public void refreshData() {
            logger.logInfo("=== PRODUKTARTEN refreshData() AUFGERUFEN ===");
            try {
                // Clearing removes the selection; the resulting selection event carries index -1
                // and the listener returns without touching the form.
                listModel.clear();
                // Reloaded together with the list, so categories added elsewhere appear here.
                loadFruchtKategorieCombo();
                
                // Without a connection the list gets three hint rows, the temporary button is
                // hidden, and the return skips all data queries.
                if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                    listModel.addElement("-- Keine Datenbankverbindung verfügbar --");
                    listModel.addElement("-- Entwicklungsmodus: config/Container_logic.accdb --");
                    listModel.addElement("-- Produktionsmodus: C:/Mostwerk/database/ --");
                    showTemporaryButton.setVisible(false);
                    return;
                } else {
                    // Prüfe ob temporäre Arten vorhanden sind
                    List<Map<String, Object>> alleArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
                    // A single temporary row is enough to show the button, so the loop stops at
                    // the first match.
                    boolean temporaereVorhanden = false;
                    for (Map<String, Object> art : alleArten) {
                        String artStatus = (String) art.get("statusString");
                        if (artStatus != null && STATUS_TEMPORAER.equals(artStatus.trim())) {
                            temporaereVorhanden = true;
                            break;
                        }
                    }
                    showTemporaryButton.setVisible(temporaereVorhanden);
                    
                    // Uses the same filter as the selection listener and the edit and delete
                    // actions, which keeps list positions and data rows aligned.
                    List<Map<String, Object>> angezeigt = getAngezeigteProduktartenMaps();
                    if (angezeigt.isEmpty()) {
                        listModel.addElement("-- Keine Rohstoffe vorhanden --");
                    } else {
                        for (Map<String, Object> art : angezeigt) {
                            // bezeichnung is non-null here because the filter drops rows without
                            // it.
                            listModel.addElement(art.get("bezeichnung").toString());
                        }
                    }
                }
                artList.revalidate();
                artList.repaint();
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Produktarten", e);
                // The error row is appended after any rows already added before the failure.
                listModel.addElement("-- Fehler beim Laden der Daten --");
                showTemporaryButton.setVisible(false);
            }
        }

        private void addArt() {
            // Checked before the form is read, so nothing is validated or sent when there is no
            // connection.
            if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                String message;
                // Server databases get their message from Config. Otherwise the text names the
                // expected database file and includes the working directory taken from user.dir.
                if (Config.isServerDatabase()) {
                    message = Config.getDatabaseUnavailablePopupMessage();
                } else {
                    message = "Keine Datenbankverbindung verfügbar!\n\n" +
                             "Bitte stellen Sie sicher, dass die Datei 'Container_logic.accdb' " +
                             "in einem der folgenden Verzeichnisse vorhanden ist:\n\n" +
                             "Entwicklungsmodus:\n" +
                             System.getProperty("user.dir") + "\\config\\\n\n" +
                             "Produktionsmodus:\n" +
                             "C:\\Mostwerk\\database\\";
                }
                
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), message, "Datenbankfehler", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Only surrounding whitespace is removed, so a name of blanks alone counts as empty.
            String bezeichnung = bezeichnungField.getText().trim();
            if (bezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String status = (String) statusComboBox.getSelectedItem();
            if (status == null) {
                status = STATUS_AKTIV;
            }
            
            // Null when "(Keine)" is chosen or when the category row is hidden.
            Integer fk = getAusgewaehlteKategorieId(fruchtKategorieComboBox);
            
            try {
                // A false result stands for rejected input, such as a duplicate name or an invalid
                // category, as the message below says; exceptions go to the catch block instead.
                boolean success = ProductConfigurationManager.getInstance().addRohstoff(bezeichnung, fk, status);
                if (success) {
                    // The form is cleared before refreshData, so the next entry starts empty, and
                    // the reload then brings the new row into the list.
                    clearArtFormular();
                    refreshData();
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff erfolgreich hinzugefügt!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                        "Fehler beim Hinzufügen (z. B. doppelte Bezeichnung oder ungültige Kategorie).", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Hinzufügen des Rohstoffs", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Hinzufügen: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }

        private void editArt() {
            // The list index identifies the row; getRohstoffIdByIndex maps it through the same
            // filter that refreshData uses.
            int selectedIndex = artList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String neueBezeichnung = bezeichnungField.getText().trim();
            if (neueBezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                // Null for a hint row or for a row without an Integer id, for example when the
                // list shows only "-- Keine Rohstoffe vorhanden --".
                Integer rohstoffId = getRohstoffIdByIndex(selectedIndex);
                if (rohstoffId == null) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String status = (String) statusComboBox.getSelectedItem();
                if (status == null) {
                    status = STATUS_AKTIV;
                }
                Integer fk = getAusgewaehlteKategorieId(fruchtKategorieComboBox);
                
                // Updates the row in place under its existing id, unlike the Verarbeitung and
                // Gebinde edits further down, which deactivate the old row and create a new one.
                boolean success = ProductConfigurationManager.getInstance().updateProduktArt(rohstoffId, neueBezeichnung, status, fk);
                if (success) {
                    clearArtFormular();
                    // The flag is raised before refreshData and the reselection, so neither
                    // selection change reaches the form, and finally lowers it again even if
                    // refreshData throws.
                    artListSelectionProgrammatic = true;
                    try {
                        refreshData();
                        // The list may have shrunk, because a row set to deaktiviert leaves it.
                        // For example, with five rows and index 4 selected, the refreshed list has
                        // four rows and nothing is reselected.
                        if (selectedIndex >= 0 && selectedIndex < listModel.getSize()) {
                            artList.setSelectedIndex(selectedIndex);
                        }
                    } finally {
                        artListSelectionProgrammatic = false;
                    }
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff erfolgreich bearbeitet!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                        "Fehler beim Bearbeiten (z. B. doppelte Bezeichnung oder ungültige Kategorie).", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Bearbeiten des Rohstoffs", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Bearbeiten: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }

        private void deleteArt() {
            int selectedIndex = artList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // The confirmation quotes the displayed text. For a hint row that is the hint itself;
            // the id lookup then returns null and "Rohstoff nicht gefunden" appears.
            String selected = artList.getSelectedValue();
            int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie den Rohstoff '" + selected + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                try {
                    Integer rohstoffId = getRohstoffIdByIndex(selectedIndex);
                    if (rohstoffId != null) {
                        // As the message below says, a false result may point to remaining
                        // Filtrationsfreigaben; the row then stays in place.
                        boolean success = ProductConfigurationManager.getInstance().deleteProduktArt(rohstoffId);
                        if (success) {
                            clearArtFormular();
                            refreshData();
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff erfolgreich gelöscht!", 
                                                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                                "Fehler beim Löschen des Rohstoffs. Möglicherweise sind noch Filtrationsfreigaben vorhanden.", 
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    logger.logError("Fehler beim Löschen des Rohstoffs", e);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen: " + e.getMessage(), 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Ermittelt die Rohstoff-ID anhand des Listenindex (inkl. Filter).
         */
        private Integer getRohstoffIdByIndex(int selectedIndex) {
            Map<String, Object> m = getAngezeigteProduktartMapByListIndex(selectedIndex);
            if (m == null) {
                return null;
            }
            Object idObj = m.get("id");
            // An id of any other type counts as not found.
            return (idObj instanceof Integer) ? (Integer) idObj : null;
        }
    }
    
    /**
     * Verwaltung von Haltbarkeiten (CRUD-Operationen).
     */
    private class HaltbarkeitVerwaltungPanel extends JPanel {
        /**
         * Holds plain names from getAlleVerarbeitungen. Edit and delete map the selected index
         * onto getAlleVerarbeitungenMitID, so both calls must return rows in the same order.
         */
        private JList<String> haltbarkeitList;
        private DefaultListModel<String> listModel;
        private JTextField bezeichnungField;

        public HaltbarkeitVerwaltungPanel() {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            initializeComponents();
            refreshData();
        }

        private void initializeComponents() {
            // Linkes Panel für Liste
            JPanel listPanel = new JPanel(new BorderLayout());
            listPanel.setBackground(Color.WHITE);
            listPanel.setBorder(ContainerVerwaltungFormStyle.listPanelBorder("Verfügbare Verarbeitungen"));
            listPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Wählen Sie eine Verarbeitung aus der Liste — die Bezeichnung wird rechts übernommen."
            ), BorderLayout.NORTH);
            
            listModel = new DefaultListModel<>();
            haltbarkeitList = new JList<>(listModel);
            haltbarkeitList.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            haltbarkeitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            haltbarkeitList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            
            // Listener für Auswahl - Wert in Eingabefeld laden
            haltbarkeitList.addListSelectionListener(e -> {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                int idx = haltbarkeitList.getSelectedIndex();
                if (idx < 0) {
                    return;
                }
                String v = haltbarkeitList.getSelectedValue();
                // Hint rows start with "--" and are not copied into the field, so they cannot be
                // submitted as a name by accident.
                if (v != null && !v.startsWith("--")) {
                    bezeichnungField.setText(v);
                }
            });
            
            JScrollPane scrollPane = new JScrollPane(haltbarkeitList);
            scrollPane.setPreferredSize(new Dimension(300, 400));
            scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            listPanel.add(scrollPane, BorderLayout.CENTER);
            
            // Rechtes Panel für Eingabefelder und Buttons
            JPanel buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.setBackground(Color.WHITE);
            buttonPanel.setBorder(ContainerVerwaltungFormStyle.editPanelBorder("Verarbeitung bearbeiten"));
            buttonPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Bezeichnung eingeben — Hinzufügen, Bearbeiten oder Löschen."
            ), BorderLayout.NORTH);
            
            JPanel fieldsPanel = new JPanel(new GridBagLayout());
            fieldsPanel.setBackground(Color.WHITE);
            fieldsPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            GridBagConstraints gbc = new GridBagConstraints();
            ContainerVerwaltungFormStyle.initFormGridBag(gbc);
            
            int row = 0;
            
            // Bezeichnung Feld
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1; gbc.weightx = 0.0;
            fieldsPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Bezeichnung:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1.0;
            bezeichnungField = new JTextField(20);
            bezeichnungField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            bezeichnungField.setToolTipText("Geben Sie die Bezeichnung der Verarbeitung ein");
            fieldsPanel.add(bezeichnungField, gbc);
            
            // Buttons in einer Zeile
            JPanel actionButtonPanel = ContainerVerwaltungFormStyle.createAktionenPanel();
            
            JButton addButton = new JButton("Hinzufügen");
            addButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            addButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            addButton.addActionListener(e -> addVerarbeitung());
            actionButtonPanel.add(addButton);
            
            JButton editButton = new JButton("Bearbeiten");
            editButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            editButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            editButton.addActionListener(e -> editVerarbeitung());
            actionButtonPanel.add(editButton);
            
            JButton deleteButton = new JButton("Löschen");
            deleteButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            deleteButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            deleteButton.addActionListener(e -> deleteVerarbeitung());
            actionButtonPanel.add(deleteButton);
            
            row++;
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 2; gbc.weightx = 0.0;
            fieldsPanel.add(actionButtonPanel, gbc);
            
            buttonPanel.add(fieldsPanel, BorderLayout.CENTER);
            
            add(listPanel, BorderLayout.WEST);
            add(buttonPanel, BorderLayout.CENTER);
        }
        
        public void refreshData() {
            try {
                listModel.clear();
                
                // Without a connection, three hint rows are shown and the data query is skipped.
                if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
                    listModel.addElement("-- Keine Datenbankverbindung verfügbar --");
                    listModel.addElement("-- Entwicklungsmodus: config/Container_logic.accdb --");
                    listModel.addElement("-- Produktionsmodus: C:/Mostwerk/database/ --");
                    haltbarkeitList.revalidate();
                    haltbarkeitList.repaint();
                    return;
                }
                
                List<String> haltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungen();
                if (haltbarkeiten.isEmpty()) {
                    listModel.addElement("-- Keine Verarbeitungen vorhanden --");
                } else {
                    for (String haltbarkeit : haltbarkeiten) {
                        listModel.addElement(haltbarkeit);
                    }
                }
                haltbarkeitList.revalidate();
                haltbarkeitList.repaint();
                
            } catch (Exception e) {
                // The error row follows any rows added before the failure.
                logger.logError("Fehler beim Laden der Haltbarkeiten", e);
                listModel.addElement("-- Fehler beim Laden der Daten --");
            }
        }
        
        private void addVerarbeitung() {
            String bezeichnung = bezeichnungField.getText().trim();
            if (bezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                // Adds by name only. On success, the field is cleared and the list reloaded before
                // the confirmation dialog appears.
                boolean success = ProductConfigurationManager.getInstance().addVerarbeitung(bezeichnung);
                if (success) {
                    bezeichnungField.setText("");
                    refreshData();
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Verarbeitung erfolgreich hinzugefügt!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Hinzufügen der Verarbeitung.", 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Hinzufügen der Haltbarkeit", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Hinzufügen: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
        
        private void editVerarbeitung() {
            int selectedIndex = haltbarkeitList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Verarbeitung aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String neueBezeichnung = bezeichnungField.getText().trim();
            if (neueBezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine neue Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                // Hole die Haltbarkeit-ID aus der Datenbank
                List<Map<String, Object>> haltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID();
                // An index past the end of the ID list does nothing and shows no dialog.
                if (selectedIndex >= 0 && selectedIndex < haltbarkeiten.size()) {
                    Object idObj = haltbarkeiten.get(selectedIndex).get("id");
                    if (idObj instanceof Integer) {
                        int alteHaltbarkeitId = (Integer) idObj;
                        String alteBezeichnung = (String) haltbarkeiten.get(selectedIndex).get("bezeichnung");
                        
                        // Prüfe ob sich die Bezeichnung geändert hat
                        if (neueBezeichnung.equals(alteBezeichnung)) {
                            // An unchanged name stops before any write, so no second row with the
                            // same name is created.
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Die Bezeichnung wurde nicht geändert.", 
                                                        "Hinweis", JOptionPane.INFORMATION_MESSAGE);
                            return;
                        }
                        
                        // Deaktiviere die alte Haltbarkeit
                        boolean deaktiviert = ProductConfigurationManager.getInstance().updateVerarbeitungStatus(alteHaltbarkeitId, "inaktiv");
                        // Renaming is done as deactivate-then-add: the old row is set to "inaktiv"
                        // and a new row with the new name is created under its own id, so after a
                        // rename the old name remains stored as an inactive row.
                        if (deaktiviert) {
                            // Erstelle neue Haltbarkeit mit neuer Bezeichnung
                            boolean success = ProductConfigurationManager.getInstance().addVerarbeitung(neueBezeichnung);
                            // If adding fails after the deactivation succeeded, the old entry
                            // gets its previous status again and the error message is shown.
                            if (success) {
                                bezeichnungField.setText("");
                                refreshData();
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Verarbeitung erfolgreich bearbeitet!", 
                                                            "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                ProductConfigurationManager.getInstance().updateVerarbeitungStatus(alteHaltbarkeitId,
                                        (String) haltbarkeiten.get(selectedIndex).get("statusString"));
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Erstellen der neuen Verarbeitung.", 
                                                            "Fehler", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Deaktivieren der alten Verarbeitung.", 
                                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültige Verarbeitung-ID.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Bearbeiten der Haltbarkeit", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Bearbeiten: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
        
        private void deleteVerarbeitung() {
            int selectedIndex = haltbarkeitList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Verarbeitung aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String selected = haltbarkeitList.getSelectedValue();
            int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie die Verarbeitung '" + selected + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                try {
                    // Hole die Haltbarkeit-ID aus der Datenbank
                    List<Map<String, Object>> haltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID();
                    // Only the upper bound is checked, since -1 was already rejected above; an
                    // index past the end does nothing and shows no dialog.
                    if (selectedIndex < haltbarkeiten.size()) {
                        // The cast throws ClassCastException for a non-Integer id and
                        // NullPointerException for a missing one, and both end in the error dialog
                        // below.
                        int verarbeitungId = (Integer) haltbarkeiten.get(selectedIndex).get("id");
                        // As the message below says, a false result may point to remaining
                        // Gebindefreigaben; the row then stays in place.
                        boolean success = ProductConfigurationManager.getInstance().deleteVerarbeitung(verarbeitungId);
                        if (success) {
                            bezeichnungField.setText("");
                            refreshData();
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Verarbeitung erfolgreich gelöscht!", 
                                                        "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                                "Fehler beim Löschen der Verarbeitung. Möglicherweise sind noch Gebindefreigaben vorhanden.", 
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception e) {
                    logger.logError("Fehler beim Löschen der Haltbarkeit", e);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen: " + e.getMessage(), 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * Verwaltung von Gebinden (CRUD-Operationen).
     */
    private class GebindeVerwaltungPanel extends JPanel {
        /**
         * Rows read "<name> (Aktiv)" and correspond by position to filterAktiveGebinde applied to
         * getAlleGebindeMitID. No selection listener is attached, so picking a row does not fill
         * the form, and Bearbeiten uses whatever the fields hold.
         */
        private JList<String> gebindeList;
        private DefaultListModel<String> listModel;
        private JTextField bezeichnungField;
        private JComboBox<Object> kategorieComboBox;
        private JLabel kategorieLabel;
        private JTextField einheitField;
        private JTextField mengeField;
        private JTextField preisField;
        /**
         * Holds names only; add and save resolve the chosen name back to an id with a fresh
         * lookup.
         */
        private JComboBox<String> verpackungseinheitComboBox;
        private JComboBox<String> statusComboBox;
        /**
         * Required field, parsed with Integer.parseInt; add and save reject empty or non-integer
         * text.
         */
        private JTextField sortierungField;
        private JButton showTemporaryGebindeButton;

        public GebindeVerwaltungPanel() {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            initializeComponents();
            refreshData();
        }

        private void initializeComponents() {
            // Linker Bereich: Liste
            JPanel listPanel = new JPanel(new BorderLayout());
            listPanel.setBackground(Color.WHITE);
            listPanel.setBorder(ContainerVerwaltungFormStyle.listPanelBorder("Verfügbare Gebinde"));
            listPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Gebinde auswählen zum Bearbeiten oder Löschen; in der Liste steht der Status in Klammern."
            ), BorderLayout.NORTH);
            
            // Filter-Panel für temporäre Gebinde
            JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            filterPanel.setBackground(Color.WHITE);
            
            showTemporaryGebindeButton = new JButton("Benutzerdefinierte Gebinde anzeigen");
            showTemporaryGebindeButton.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            showTemporaryGebindeButton.setBackground(Color.WHITE);
            showTemporaryGebindeButton.setFocusPainted(false);
            
            ImageIcon customizeGebindeIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/customize.svg", 14, 14);
            if (customizeGebindeIcon != null) {
                showTemporaryGebindeButton.setIcon(customizeGebindeIcon);
            }
            
            showTemporaryGebindeButton.addActionListener(e -> {
                // Same pattern as the Rohstoff button: rows are fetched again at click time, only
                // trimmed "temporaer" rows are passed on, and the dialog opens in GEBINDE mode.
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                List<Map<String, Object>> temporaereGebinde = new ArrayList<>();
                for (Map<String, Object> gebinde : alleGebinde) {
                    String statusStr = (String) gebinde.get("statusString");
                    if (statusStr != null && STATUS_TEMPORAER.equals(statusStr.trim())) {
                        temporaereGebinde.add(gebinde);
                    }
                }
                
                Window parentWindow = SwingUtilities.getWindowAncestor(GebindeVerwaltungPanel.this);
                TemporaereItemsDialog dialog = new TemporaereItemsDialog(parentWindow, temporaereGebinde, 
                        TemporaereItemsDialog.DialogMode.GEBINDE);
                // this is the GebindeVerwaltungPanel, so when the dialog runs its refresh
                // callback, it reloads this list.
                dialog.setRefreshCallback(this::refreshData);
                dialog.setVisible(true);
            });
            
            showTemporaryGebindeButton.setVisible(false); // Initial ausgeblendet
            filterPanel.add(showTemporaryGebindeButton);
            
            listModel = new DefaultListModel<>();
            gebindeList = new JList<>(listModel);
            gebindeList.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            gebindeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            gebindeList.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
            
            JScrollPane scrollPane = new JScrollPane(gebindeList);
            scrollPane.setPreferredSize(new Dimension(300, 400));
            scrollPane.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            
            JPanel listContainer = new JPanel(new BorderLayout());
            listContainer.setBackground(Color.WHITE);
            listContainer.add(filterPanel, BorderLayout.NORTH);
            listContainer.add(scrollPane, BorderLayout.CENTER);
            
            listPanel.add(listContainer, BorderLayout.CENTER);
            
            // Rechter Bereich: Eingabefelder und Buttons
            JPanel editPanel = new JPanel(new BorderLayout());
            editPanel.setBackground(Color.WHITE);
            editPanel.setBorder(ContainerVerwaltungFormStyle.editPanelBorder("Gebinde bearbeiten"));
            editPanel.add(ContainerVerwaltungFormStyle.createDescriptionLabel(
                "Bezeichnung, Kategorie, Einheit, Menge, Preis, Verpackung, Status, Sortierung — Hinzufügen, Bearbeiten oder Löschen."
            ), BorderLayout.NORTH);
            
            JPanel formPanel = new JPanel(new GridBagLayout());
            formPanel.setBackground(Color.WHITE);
            formPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            
            GridBagConstraints gbc = new GridBagConstraints();
            ContainerVerwaltungFormStyle.initFormGridBag(gbc);
            
            int row = 0;
            
            // Bezeichnung
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 1;
            gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Bezeichnung:"), gbc);
            
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            bezeichnungField = new JTextField(20);
            bezeichnungField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            bezeichnungField.setToolTipText("Geben Sie die Bezeichnung des Gebindes ein");
            formPanel.add(bezeichnungField, gbc);
            row++;
            
            // Kategorie (optional; nur die GUI-Sichtbarkeit hängt an der Kontierungs-Lizenz)
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.weightx = 0.0;
            kategorieLabel = ContainerVerwaltungFormStyle.createFormLabel("Kategorie:");
            formPanel.add(kategorieLabel, gbc);
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            kategorieComboBox = new JComboBox<>();
            kategorieComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            // Same order as in the Rohstoff form: the combo is filled, then added, and only then
            // is visibility applied so the parent can be revalidated.
            loadGebindeKategorienCombo();
            formPanel.add(kategorieComboBox, gbc);
            applyGebindeKategorieKontierungSichtbarkeit();
            row++;
            
            // Einheit Feld
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1; gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Einheit:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1.0;
            einheitField = new JTextField(20);
            einheitField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            einheitField.setToolTipText("Einheit (z.B. Liter, kg, Stück)");
            formPanel.add(einheitField, gbc);
            row++;
            
            // Menge-Feld
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1; gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Menge:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1.0;
            mengeField = new JTextField(20);
            mengeField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            mengeField.setToolTipText("Standard-Menge pro Gebinde (z.B. 5.0 für 5 Liter)");
            formPanel.add(mengeField, gbc);
            row++;
            
            // Preis-Feld
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1; gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Preis:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1.0;
            preisField = new JTextField(20);
            preisField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            preisField.setToolTipText("Standard-Preis pro Gebinde (optional)");
            formPanel.add(preisField, gbc);
            row++;
            
            // Verpackung-Dropdown
            gbc.gridx = 0; gbc.gridy = row; gbc.gridwidth = 1; gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Verpackung:"), gbc);
            gbc.gridx = 1; gbc.weightx = 1.0;
            verpackungseinheitComboBox = new JComboBox<>();
            verpackungseinheitComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            verpackungseinheitComboBox.setToolTipText("Standard-Verpackung für dieses Gebinde");
            // Filled once here; addGebinde reloads it after each successful insert.
            loadVerpackungseinheiten();
            formPanel.add(verpackungseinheitComboBox, gbc);
            row++;
            
            // Status-Dropdown
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Status:"), gbc);
            
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            // Offers only Aktiv and deaktiviert. saveGebinde passes the choice on as the new row's
            // status, so choosing deaktiviert there makes the edited Gebinde drop out of the list.
            statusComboBox = new JComboBox<>(new String[]{
                STATUS_AKTIV, "deaktiviert"
            });
            statusComboBox.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            statusComboBox.setSelectedItem(STATUS_AKTIV);
            statusComboBox.setToolTipText("Status des Gebindes (Aktiv, deaktiviert)");
            formPanel.add(statusComboBox, gbc);
            row++;
            
            // Sortierung
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.weightx = 0.0;
            formPanel.add(ContainerVerwaltungFormStyle.createFormLabel("Sortierung:"), gbc);
            
            gbc.gridx = 1;
            gbc.weightx = 1.0;
            sortierungField = new JTextField(10);
            sortierungField.setFont(ContainerVerwaltungFormStyle.formFieldFont());
            sortierungField.setToolTipText("Geben Sie die Sortierungsnummer ein (z.B. 1, 2, 3...)");
            formPanel.add(sortierungField, gbc);
            
            // Buttons in einer Zeile
            JPanel buttonPanel = ContainerVerwaltungFormStyle.createAktionenPanel();
            
            JButton addButton = new JButton("Hinzufügen");
            addButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            addButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            addButton.addActionListener(e -> addGebinde());
            buttonPanel.add(addButton);
            
            JButton saveButton = new JButton("Bearbeiten");
            saveButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            saveButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            saveButton.addActionListener(e -> saveGebinde());
            buttonPanel.add(saveButton);
            
            JButton deactivateButton = new JButton("Löschen");
            deactivateButton.setFont(ContainerVerwaltungFormStyle.aktionenButtonFont());
            deactivateButton.setPreferredSize(ContainerVerwaltungFormStyle.aktionenButtonSize());
            deactivateButton.addActionListener(e -> deactivateGebinde());
            buttonPanel.add(deactivateButton);
            
            // Rows so far: Bezeichnung 0, Kategorie 1, Einheit 2, Menge 3, Preis 4, Verpackung 5,
            // Status 6, Sortierung 7. The Sortierung row did not advance row, so this increment
            // puts the buttons at row 8.
            row++;
            gbc.gridx = 0;
            gbc.gridy = row;
            gbc.gridwidth = 2;
            gbc.weightx = 0.0;
            formPanel.add(buttonPanel, gbc);
            
            editPanel.add(formPanel, BorderLayout.CENTER);
            
            add(listPanel, BorderLayout.WEST);
            add(editPanel, BorderLayout.CENTER);
        }
        
        /**
         * Lädt die verfügbaren Verpackungseinheiten in die ComboBox.
         */
        private void loadVerpackungseinheiten() {
            verpackungseinheitComboBox.removeAllItems();
            // The "(Keine)" placeholder stays at index 0 and maps to a null id in add and save.
            verpackungseinheitComboBox.addItem("(Keine)");
            
            try {
                List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheiten();
                for (Map<String, Object> ve : verpackungseinheiten) {
                    // Only names are stored, and entries without bezeichnung are skipped and never
                    // selectable.
                    Object bezeichnungObj = ve.get("bezeichnung");
                    if (bezeichnungObj != null) {
                        verpackungseinheitComboBox.addItem(bezeichnungObj.toString());
                    }
                }
            } catch (Exception e) {
                // On failure, the combo keeps the placeholder plus any names added before the
                // error, and no dialog is shown.
                logger.logError("Fehler beim Laden der Verpackungseinheiten", e);
            }
        }
        
        private void loadGebindeKategorienCombo() {
            // Returns when the combo has not been created yet; in initializeComponents it is
            // created just before this method is called.
            if (kategorieComboBox == null) {
                return;
            }
            kategorieComboBox.removeAllItems();
            kategorieComboBox.addItem("(Keine)");
            try {
                for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getGebindeKategorienFuerAuswahl()) {
                    kategorieComboBox.addItem(e);
                }
            } catch (Exception e) {
                // Only a warning is logged. The combo then offers "(Keine)" plus any entries added
                // before the failure, and the form stays usable.
                logger.logWarning("Gebinde-Kategorien konnten nicht geladen werden: " + e.getMessage());
            }
        }
        
        private void applyGebindeKategorieKontierungSichtbarkeit() {
            if (kategorieComboBox == null) {
                return;
            }
            if (kategorieLabel != null) {
                kategorieLabel.setVisible(kontierungAktiv);
            }
            // Mirrors the Rohstoff version: when kontierungAktiv is false, the combo is hidden and
            // reset to "(Keine)", so no category id reaches addGebinde or addGebindeAndGetId.
            kategorieComboBox.setVisible(kontierungAktiv);
            kategorieComboBox.setEnabled(kontierungAktiv);
            if (kontierungAktiv) {
                kategorieComboBox.setToolTipText("Gebinde-Hierarchie aus Tabelle_Kategorie, z. B. Bag-in-Box (2200)");
            } else {
                kategorieComboBox.setToolTipText(null);
                if (kategorieComboBox.getItemCount() > 0) {
                    kategorieComboBox.setSelectedIndex(0);
                }
            }
            if (kategorieComboBox.getParent() != null) {
                kategorieComboBox.getParent().revalidate();
                kategorieComboBox.getParent().repaint();
            }
        }
        
        private Integer getAusgewaehlteGebindeKategorieId() {
            if (kategorieComboBox == null) {
                return null;
            }
            // Null for the placeholder, for no selection, and when the combo was never created.
            Object s = kategorieComboBox.getSelectedItem();
            if (s instanceof KategorieAuswahlEintrag) {
                return ((KategorieAuswahlEintrag) s).getKategorieId();
            }
            return null;
        }
        
        public void refreshData() {
            logger.logInfo("=== GEBINDE refreshData() AUFGERUFEN ===");
            try {
                listModel.clear();
                
                // ALLE Gebinde laden (für Anzeige aktiver Gebinde)
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                
                // An empty source shows one hint row and hides the temporary button.
                if (alleGebinde.isEmpty()) {
                    listModel.addElement("-- Keine Gebinde vorhanden --");
                    showTemporaryGebindeButton.setVisible(false);
                    return;
                } else {
                    // Prüfe ob temporäre Gebinde vorhanden sind
                    boolean temporaereVorhanden = false;
                    for (Map<String, Object> gebinde : alleGebinde) {
                        String statusStr = (String) gebinde.get("statusString");
                        if (statusStr != null && STATUS_TEMPORAER.equals(statusStr.trim())) {
                            temporaereVorhanden = true;
                            break;
                        }
                    }
                    showTemporaryGebindeButton.setVisible(temporaereVorhanden);
                    
                    // Filtere nur aktive Gebinde (Status = "Aktiv")
                    for (Map<String, Object> gebinde : alleGebinde) {
                        // This filter follows the same rule as filterAktiveGebinde, which
                        // saveGebinde and GebindeFreigabePanel use for index mapping. For example,
                        // rows [A Aktiv, B deaktiviert, C with null statusString and status true]
                        // show "A (Aktiv)" and "C (Aktiv)", and index 1 maps to C on both sides.
                        String statusStr = (String) gebinde.get("statusString");
                        if (statusStr == null) {
                            Object statusObj = gebinde.get("status");
                            if (statusObj instanceof Boolean) {
                                statusStr = ((Boolean)statusObj) ? STATUS_AKTIV : STATUS_INAKTIV;
                            } else {
                                statusStr = STATUS_INAKTIV;
                            }
                        }
                        if (statusStr != null) {
                            statusStr = statusStr.trim();
                        }
                        // temporaer rows are skipped explicitly, though they would fail the Aktiv
                        // test anyway.
                        if (statusStr != null && STATUS_TEMPORAER.equals(statusStr)) {
                            continue;
                        }
                        if (STATUS_AKTIV.equals(statusStr)) {
                            Object bezeichnungObj = gebinde.get("bezeichnung");
                            if (bezeichnungObj != null) {
                                String bezeichnung = bezeichnungObj.toString();
                                // Every row shown carries the same "(Aktiv)" suffix, since only
                                // active rows pass. The confirmation dialog in deactivateGebinde
                                // quotes this text.
                                String displayText = bezeichnung + " (Aktiv)";
                                listModel.addElement(displayText);
                            }
                        }
                    }
                    // If rows exist but none is active, a hint row is shown instead. It has no
                    // counterpart in filterAktiveGebinde, so edit and delete find index 0 out of
                    // range and do nothing.
                    if (listModel.isEmpty()) {
                        listModel.addElement("-- Keine Gebinde vorhanden --");
                    }
                }
                
                gebindeList.revalidate();
                gebindeList.repaint();
                
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Gebinde-Liste", e);
                // The error row is appended after any rows added before the failure.
                listModel.addElement("-- Fehler beim Laden der Daten --");
                showTemporaryGebindeButton.setVisible(false);
            }
        }
        
        private void addGebinde() {
            String bezeichnung = bezeichnungField.getText().trim();
            if (bezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // Sortierung is checked for emptiness here but parsed inside the try below, so a
            // non-integer value reaches the NumberFormatException catch with the Sortierung
            // message.
            String sortierungText = sortierungField.getText().trim();
            if (sortierungText.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Sortierung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                // Parsed first, so a bad Sortierung stops before the other fields are read; for
                // example, "2.0" and "abc" both show the Sortierung warning.
                int sortierung = Integer.parseInt(sortierungText);
                String einheit = einheitField.getText().trim();
                // A blank Einheit is sent as null rather than as an empty string.
                if (einheit.isEmpty()) {
                    einheit = null; // Optional
                }
                
                // Menge auslesen (optional, kann leer sein)
                Double menge = null;
                String mengeText = mengeField.getText().trim();
                if (!mengeText.isEmpty()) {
                    // Menge and Preis have their own try blocks, so a bad number shows that
                    // field's warning instead of the Sortierung one. Double.parseDouble expects a
                    // dot: "5.0" works, "5,0" is rejected.
                    try {
                        menge = Double.parseDouble(mengeText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für die Menge ein.", 
                                                    "Fehler", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                
                // Preis auslesen (optional, kann leer sein)
                Double preis = null;
                String preisText = preisField.getText().trim();
                if (!preisText.isEmpty()) {
                    try {
                        preis = Double.parseDouble(preisText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für den Preis ein.", 
                                                    "Fehler", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                
                // Verpackung-ID ermitteln (null, wenn "(Keine)" ausgewählt)
                Integer verpackungseinheitId = null;
                // The combo holds names, so the id is found by fetching the Verpackungseinheiten
                // again and matching the name. With duplicate names, the first entry with an
                // Integer id wins, and no match leaves the id null.
                String selectedVE = (String) verpackungseinheitComboBox.getSelectedItem();
                if (selectedVE != null && !selectedVE.equals("(Keine)")) {
                    List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheiten();
                    for (Map<String, Object> ve : verpackungseinheiten) {
                        Object bezeichnungObj = ve.get("bezeichnung");
                        if (bezeichnungObj != null && selectedVE.equals(bezeichnungObj.toString())) {
                            Object idObj = ve.get("id");
                            if (idObj instanceof Integer) {
                                verpackungseinheitId = (Integer) idObj;
                                break;
                            }
                        }
                    }
                }
                
                String status = (String) statusComboBox.getSelectedItem();
                if (status == null) {
                    status = STATUS_AKTIV; // Standard-Status
                }
                
                // Null when the category row is hidden or "(Keine)" is chosen.
                Integer kategorieId = getAusgewaehlteGebindeKategorieId();
                boolean success = ProductConfigurationManager.getInstance().addGebinde(bezeichnung, einheit, menge, preis, verpackungseinheitId, kategorieId, sortierung, status);
                if (success) {
                    clearFields();
                    refreshData();
                    // Reloads the Verpackung names after the insert; the first item added is the
                    // placeholder, so "(Keine)" stays selected.
                    loadVerpackungseinheiten(); // Aktualisiere Verpackung-Dropdown
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Gebinde erfolgreich hinzugefügt!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Hinzufügen des Gebindes.", 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (NumberFormatException e) {
                // Only Integer.parseInt of Sortierung can reach this catch; Menge and Preis parse
                // errors are caught and answered earlier.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für die Sortierung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
            } catch (Exception e) {
                logger.logError("Fehler beim Hinzufügen des Gebindes", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Hinzufügen: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
        
        private void saveGebinde() {
            int selectedIndex = gebindeList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie ein Gebinde aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // The same field checks and parsing as in addGebinde run before any database write, so
            // invalid input never deactivates the selected Gebinde.
            String bezeichnung = bezeichnungField.getText().trim();
            if (bezeichnung.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Bezeichnung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            String sortierungText = sortierungField.getText().trim();
            if (sortierungText.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Sortierung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                int sortierung = Integer.parseInt(sortierungText);
                String einheit = einheitField.getText().trim();
                if (einheit.isEmpty()) {
                    einheit = null; // Optional
                }
                
                // Menge auslesen (optional, kann leer sein)
                Double menge = null;
                String mengeText = mengeField.getText().trim();
                if (!mengeText.isEmpty()) {
                    try {
                        menge = Double.parseDouble(mengeText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für die Menge ein.", 
                                                    "Fehler", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                
                // Preis auslesen (optional, kann leer sein)
                Double preis = null;
                String preisText = preisField.getText().trim();
                if (!preisText.isEmpty()) {
                    try {
                        preis = Double.parseDouble(preisText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für den Preis ein.", 
                                                    "Fehler", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                
                // Verpackung-ID ermitteln (null, wenn "(Keine)" ausgewählt)
                Integer verpackungseinheitId = null;
                String selectedVE = (String) verpackungseinheitComboBox.getSelectedItem();
                if (selectedVE != null && !selectedVE.equals("(Keine)")) {
                    List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheiten();
                    for (Map<String, Object> ve : verpackungseinheiten) {
                        Object bezeichnungObj = ve.get("bezeichnung");
                        if (bezeichnungObj != null && selectedVE.equals(bezeichnungObj.toString())) {
                            Object idObj = ve.get("id");
                            if (idObj instanceof Integer) {
                                verpackungseinheitId = (Integer) idObj;
                                break;
                            }
                        }
                    }
                }
                
                String status = (String) statusComboBox.getSelectedItem();
                if (status == null) {
                    status = STATUS_AKTIV; // Standard-Status
                }
                
                // Hole die Gebinde-ID aus der Datenbank (nur aktive Gebinde)
                List<Map<String, Object>> gebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                // The selected index is mapped through filterAktiveGebinde over a fresh fetch,
                // which matches the rule refreshData used to build the rows.
                List<Map<String, Object>> aktiveGebinde = filterAktiveGebinde(gebinde);
                
                // An out-of-range index, such as the hint row when no active Gebinde exists, does
                // nothing and shows no dialog.
                if (selectedIndex >= 0 && selectedIndex < aktiveGebinde.size()) {
                    Object idObj = aktiveGebinde.get(selectedIndex).get("id");
                    if (idObj instanceof Integer) {
                        int alteGebindeId = (Integer) idObj;
                        
                        // Deaktiviere das alte Gebinde
                        boolean deaktiviert = ProductConfigurationManager.getInstance().updateGebindeStatus(alteGebindeId, STATUS_INAKTIV);
                        // Editing replaces the row: the old Gebinde is set to inaktiv, a new one
                        // is created from the form values, and uebertrageGebindeFreigaben receives
                        // the old and new ids. For example, editing id 12 that yields new id 30
                        // calls it with (12, 30).
                        if (deaktiviert) {
                            // Erstelle neues Gebinde mit den neuen Werten
                            Integer kategorieId = getAusgewaehlteGebindeKategorieId();
                            Integer neueGebindeId = ProductConfigurationManager.getInstance().addGebindeAndGetId(bezeichnung, einheit, menge, preis, verpackungseinheitId, kategorieId, sortierung, status);
                            if (neueGebindeId != null) {
                                // Übertrage alle Freigaben von der alten auf die neue Gebinde-ID
                                boolean freigabenUebertragen = ProductConfigurationManager.getInstance().uebertrageGebindeFreigaben(alteGebindeId, neueGebindeId);
                                // A failed transfer is only logged. The edit still counts as done,
                                // and no dialog appears either for success or for this failure.
                                if (!freigabenUebertragen) {
                                    logger.logWarning("Fehler beim Übertragen der Gebindefreigaben von " + alteGebindeId + " auf " + neueGebindeId);
                                }
                                clearFields();
                                refreshData();
                                // Keine Erfolgsmeldung
                            } else {
                                // Fehler beim Erstellen des neuen Gebindes - reaktiviere das alte
                                ProductConfigurationManager.getInstance().updateGebindeStatus(alteGebindeId, STATUS_AKTIV);
                                // The old row came from the active list, so setting it back to
                                // Aktiv restores its earlier status.
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Erstellen des neuen Gebindes. Das alte Gebinde wurde wieder aktiviert.", 
                                                            "Fehler", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Deaktivieren des alten Gebindes.", 
                                                        "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültige Gebinde-ID.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            } catch (NumberFormatException e) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine gültige Zahl für die Sortierung ein.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
            } catch (Exception e) {
                logger.logError("Fehler beim Bearbeiten des Gebindes", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Bearbeiten: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
        
        private void deactivateGebinde() {
            int selectedIndex = gebindeList.getSelectedIndex();
            if (selectedIndex == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie ein Gebinde aus der Liste aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // The confirmation quotes the displayed text, "(Aktiv)" suffix included.
            String selected = gebindeList.getSelectedValue();
            int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Möchten Sie das Gebinde '" + selected + "' wirklich löschen?",
                "Löschen bestätigen", JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                try {
                    // Hole die Gebinde-ID aus der Datenbank (basierend auf dem ausgewählten Eintrag)
                    List<Map<String, Object>> gebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                    List<Map<String, Object>> aktiveGebinde = new ArrayList<>();
                    
                    // Filtere nur aktive Gebinde
                    for (Map<String, Object> g : gebinde) {
                        // This is the filterAktiveGebinde rule written out inline. It must stay
                        // identical to the rule behind the list rows, or the selected index
                        // deactivates a different Gebinde. A non-String statusString throws
                        // ClassCastException, which ends in the error
                        // dialog below.
                        String statusStr = (String) g.get("statusString");
                        if (statusStr == null) {
                            Object statusBool = g.get("status");
                            statusStr = (statusBool instanceof Boolean && (Boolean) statusBool) ? STATUS_AKTIV : STATUS_INAKTIV;
                        }
                        if (STATUS_AKTIV.equals(statusStr.trim()) && g.get("bezeichnung") != null) {
                            aktiveGebinde.add(g);
                        }
                    }
                    
                    // Index mapping works as in saveGebinde; an index past the end does nothing
                    // and shows no dialog.
                    if (selectedIndex >= 0 && selectedIndex < aktiveGebinde.size()) {
                        Object idObj = aktiveGebinde.get(selectedIndex).get("id");
                        if (idObj instanceof Integer) {
                            int gebindeId = (Integer) idObj;
                            // Removal goes through deactivateGebinde in the manager, after which
                            // refreshData rebuilds the list from fresh data.
                            boolean success = ProductConfigurationManager.getInstance().deactivateGebinde(gebindeId);
                            if (success) {
                                clearFields();
                                refreshData();
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Gebinde erfolgreich gelöscht!", 
                                                            "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                            } else {
                                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen des Gebindes.", 
                                                            "Fehler", JOptionPane.ERROR_MESSAGE);
                            }
                        } else {
                            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ungültige Gebinde-ID.", "Fehler", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (Exception e) {
                    logger.logError("Fehler beim Löschen des Gebindes", e);
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Löschen: " + e.getMessage(), 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        
        private void clearFields() {
            bezeichnungField.setText("");
            // The null and item-count checks keep the reset from throwing when the combo is
            // missing or empty.
            if (kategorieComboBox != null && kategorieComboBox.getItemCount() > 0) {
                kategorieComboBox.setSelectedIndex(0);
            }
            einheitField.setText("");
            mengeField.setText("");
            preisField.setText("");
            // Selecting by the placeholder string works because the Verpackung combo holds plain
            // strings with "(Keine)" first.
            verpackungseinheitComboBox.setSelectedItem("(Keine)");
            statusComboBox.setSelectedItem(STATUS_AKTIV);
            sortierungField.setText("");
        }
    }
    
    /**
     * Filtrationeneinstellungen pro Rohstoff (Freigaben).
     */
    private class VerarbeitungFreigabePanel extends JPanel {
        /**
         * Holds Rohstoff names. Selecting one loads its Filtration Freigaben into the two
         * checkboxes.
         */
        private JComboBox<String> artComboBox;
        /**
         * Only the Filtrationen named exactly "Naturtrüb" and "Geklärt" get a checkbox;
         * saveVerarbeitungFreigaben writes every other Filtration as not allowed.
         */
        private JCheckBox naturtruebCheckBox;
        private JCheckBox geklaertCheckBox;

        public VerarbeitungFreigabePanel() {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            
            initializeComponents();
            refreshData();
        }

        private void initializeComponents() {

            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBackground(Color.WHITE);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            
            JPanel selectionPanel = new JPanel(new GridBagLayout());
            selectionPanel.setBackground(Color.WHITE);
            selectionPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    BorderFactory.createLineBorder(Color.GRAY, 2),
                    "Rohstoff auswählen",
                    TitledBorder.LEFT,
                    TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f),
                    Color.BLACK
                ),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
            ));
            selectionPanel.setToolTipText("Wählen Sie hier den Rohstoff aus, für den Sie die Filtrationen freigeben möchten. Nach der Auswahl werden die bereits gespeicherten Freigaben in den Checkboxen angezeigt.");
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.anchor = GridBagConstraints.WEST;
            
            gbc.gridx = 0; gbc.gridy = 0;
            JLabel artLabel = new JLabel("Rohstoff:");
            artLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 12f));
            selectionPanel.add(artLabel, gbc);
            
            gbc.gridx = 1;
            artComboBox = new JComboBox<>();
            artComboBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            artComboBox.setPreferredSize(new Dimension(200, 36));
            artComboBox.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
            // The listener also fires while refreshData empties and refills the combo, and the
            // null and "--" checks in loadFiltrationFreigaben make those calls return at once.
            artComboBox.addActionListener(e -> loadFiltrationFreigaben());
            selectionPanel.add(artComboBox, gbc);
            
            mainPanel.add(selectionPanel, BorderLayout.NORTH);
            
            JPanel optionsPanel = new JPanel(new BorderLayout());
            optionsPanel.setBackground(Color.WHITE);
            optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    BorderFactory.createLineBorder(Color.GRAY, 2),
                    "Filtrationen freigeben",
                    TitledBorder.LEFT,
                    TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f),
                    Color.BLACK
                ),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
            ));
            optionsPanel.setToolTipText("Aktivieren Sie hier die Filtrationen, die für den ausgewählten Rohstoff erlaubt sein sollen. Naturtrüb und Geklärt können unabhängig voneinander freigegeben werden.");
            
            JPanel checkBoxPanel = new JPanel(new GridLayout(2, 1, 10, 10));
            checkBoxPanel.setBackground(Color.WHITE);
            checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            naturtruebCheckBox = new JCheckBox("Naturtrüb");
            naturtruebCheckBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            naturtruebCheckBox.setToolTipText("Erlaubt Naturtrüb-Filtration für diesen Rohstoff");
            UIUtils.applyFlatLafThemedCheckBox(naturtruebCheckBox);
            
            geklaertCheckBox = new JCheckBox("Geklärt");
            geklaertCheckBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            geklaertCheckBox.setToolTipText("Erlaubt Geklärt-Filtration für diesen Rohstoff");
            UIUtils.applyFlatLafThemedCheckBox(geklaertCheckBox);
            
            checkBoxPanel.add(naturtruebCheckBox);
            checkBoxPanel.add(geklaertCheckBox);
            
            optionsPanel.add(checkBoxPanel, BorderLayout.CENTER);
            
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.setBackground(Color.WHITE);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
            
            JButton saveButton = UIUtils.createStandardAdminButton("Speichern", 150);
            saveButton.addActionListener(e -> saveVerarbeitungFreigaben());
            buttonPanel.add(saveButton);
            
            optionsPanel.add(buttonPanel, BorderLayout.SOUTH);
            
            mainPanel.add(optionsPanel, BorderLayout.CENTER);
            
            add(mainPanel, BorderLayout.CENTER);
        }
        
        public void refreshData() {
            try {
                // removeAllItems leaves no selection, and the first addItem selects the
                // placeholder. Both changes notify the listener, which ignores them.
                artComboBox.removeAllItems();
                artComboBox.addItem("-- Bitte Rohstoff auswählen --");
                
                // Only the Sonstiges entry is removed here; any other filtering is up to
                // getAlleRohstoffe. An empty result adds a second hint row, so the combo then
                // holds two "--" entries.
                List<String> arten = ProductConfigurationManager.getInstance().getAlleRohstoffe();
                if (arten.isEmpty()) {
                    artComboBox.addItem("-- Keine Rohstoffe vorhanden --");
                } else {
                    for (String art : arten) {
                        if (!isSonstigesKategorie(art)) {
                            artComboBox.addItem(art);
                        }
                    }
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Produktarten für Verarbeitungsfreigaben", e);
                artComboBox.addItem("-- Fehler beim Laden der Daten --");
            }
        }
        
        private void loadFiltrationFreigaben() {
            String selectedArt = (String) artComboBox.getSelectedItem();
            if (selectedArt == null || selectedArt.startsWith("--")) {
                return;
            }
            
            try {
                // Each load starts with clearCache and then asks for the allowed Filtrationen of
                // the chosen name.
                ProductConfigurationManager.getInstance().clearCache();
                List<String> zulaessigeVerarbeitung = ProductConfigurationManager.getInstance().getZulaessigeFiltration(selectedArt);
                logger.logInfo("Lade Verarbeitungsfreigaben für '" + selectedArt + "': " + zulaessigeVerarbeitung);
                
                // Matches by exact name, umlaut included, so a stored "Naturtrueb" or "naturtrüb"
                // leaves the box unchecked.
                boolean naturtruebZulaessig = zulaessigeVerarbeitung.contains("Naturtrüb");
                boolean geklaertZulaessig = zulaessigeVerarbeitung.contains("Geklärt");
                
                naturtruebCheckBox.setSelected(naturtruebZulaessig);
                geklaertCheckBox.setSelected(geklaertZulaessig);
                
                logger.logInfo("Checkboxen gesetzt - Naturtrüb: " + naturtruebZulaessig + ", Geklärt: " + geklaertZulaessig);
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Verarbeitungsfreigaben für " + selectedArt, e);
                // On failure, both boxes are cleared, so saving right afterwards would mark both
                // Filtrationen as not allowed.
                naturtruebCheckBox.setSelected(false);
                geklaertCheckBox.setSelected(false);
            }
        }
        
        private void saveVerarbeitungFreigaben() {
            String selectedArt = (String) artComboBox.getSelectedItem();
            // Only null is rejected here. The placeholder text passes, matches no Rohstoff below
            // and ends with "Rohstoff nicht gefunden".
            if (selectedArt == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                List<Map<String, Object>> produktArten = ProductConfigurationManager.getInstance().getAlleRohstoffeMitID();
                List<Map<String, Object>> gefilterteArten = new ArrayList<>();
                for (Map<String, Object> art : produktArten) {
                    Object b = art.get("bezeichnung");
                    // Applies the same Sonstiges exclusion as refreshData, so the lookup never
                    // picks that entry.
                    if (b != null && !isSonstigesKategorie(b.toString())) {
                        gefilterteArten.add(art);
                    }
                }
                List<Map<String, Object>> verarbeitungen = ProductConfigurationManager.getInstance().getAlleFiltrationenMitID();
                
                // -1 marks no match; the first row whose name equals the selection and has an
                // Integer id wins.
                int rohstoffId = -1;
                for (Map<String, Object> art : gefilterteArten) {
                    Object bezeichnungObj = art.get("bezeichnung");
                    if (bezeichnungObj != null && selectedArt.equals(bezeichnungObj.toString())) {
                        Object idObj = art.get("id");
                        if (idObj instanceof Integer) {
                            rohstoffId = (Integer) idObj;
                            break;
                        }
                    }
                }
                
                if (rohstoffId == -1) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Rohstoff nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The loop does not stop on a failed write. All Filtrationen are still written,
                // and a single failure anywhere turns the final message into an error.
                boolean success = true;
                for (Map<String, Object> verarbeitung : verarbeitungen) {
                    Object nameObj = verarbeitung.get("bezeichnung");
                    Object idObj = verarbeitung.get("id");
                    
                    if (nameObj != null && idObj instanceof Integer) {
                        String verarbeitungName = nameObj.toString();
                        int filtrationId = (Integer) idObj;
                        // Defaults to false, so each save writes every Filtration other than
                        // Naturtrüb and Geklärt as not allowed for this Rohstoff. For example,
                        // with Naturtrüb, Geklärt and a third Filtration, ticking both boxes
                        // writes true, true and false.
                        boolean zulaessig = false;
                        
                        if ("Naturtrüb".equals(verarbeitungName)) {
                            zulaessig = naturtruebCheckBox.isSelected();
                        } else if ("Geklärt".equals(verarbeitungName)) {
                            zulaessig = geklaertCheckBox.isSelected();
                        }
                        
                        boolean freigabeSuccess = ProductConfigurationManager.getInstance().setFiltrationsFreigabe(rohstoffId, filtrationId, zulaessig);
                        if (!freigabeSuccess) {
                            success = false;
                        }
                    }
                }
                
                if (success) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Filtrationsfreigaben erfolgreich gespeichert!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern einiger Filtrationsfreigaben.", 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Speichern der Verarbeitungsfreigaben", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    /**
     * Gebindefreigaben pro Verarbeitung.
     */
    private class GebindeFreigabePanel extends JPanel {
        /**
         * Holds Verarbeitung names. Selecting one rebuilds the checkbox list of active Gebinde.
         */
        private JComboBox<String> verarbeitungComboBox;
        private JPanel gebindeCheckBoxPanel;
        /**
         * Initialized in the declaration, so it exists before the constructor runs
         * initializeComponents and refreshData. Its order matches filterAktiveGebinde at the last
         * load, and saveGebindeFreigaben pairs it with a freshly filtered list by position.
         */
        private List<JCheckBox> gebindeCheckBoxes = new ArrayList<>();

        public GebindeFreigabePanel() {
            setLayout(new BorderLayout());
            setBackground(Color.WHITE);
            setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            
            initializeComponents();
            refreshData();
        }

        private void initializeComponents() {
            JPanel mainPanel = new JPanel(new BorderLayout());
            mainPanel.setBackground(Color.WHITE);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            
            JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            topPanel.setBackground(Color.WHITE);
            topPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    BorderFactory.createLineBorder(Color.GRAY, 2),
                    "Verarbeitung auswählen",
                    TitledBorder.LEFT,
                    TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f),
                    Color.BLACK
                ),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
            ));
            topPanel.setToolTipText("Wählen Sie hier die Verarbeitung aus, für die Sie die Gebinde freigeben möchten. Nach der Auswahl werden die bereits gespeicherten Freigaben in den Checkboxen angezeigt.");
            topPanel.add(new JLabel("Verarbeitung:"));
            verarbeitungComboBox = new JComboBox<>();
            verarbeitungComboBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
            // As in the Filtration panel, the listener also fires during refreshData and is
            // stopped by the null and "--" checks.
            verarbeitungComboBox.addActionListener(e -> loadGebindeFreigaben());
            topPanel.add(verarbeitungComboBox);
            mainPanel.add(topPanel, BorderLayout.NORTH);
            
            JPanel gebindePanel = new JPanel(new BorderLayout());
            gebindePanel.setBackground(Color.WHITE);
            gebindePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                    BorderFactory.createLineBorder(Color.GRAY, 2),
                    "Zulässige Gebinde",
                    TitledBorder.LEFT,
                    TitledBorder.TOP,
                    Config.getAppFont().deriveFont(Font.BOLD, 14f),
                    Color.BLACK
                ),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
            ));
            gebindePanel.setToolTipText("Aktivieren Sie hier die Gebinde, die für die ausgewählte Verarbeitung erlaubt sein sollen. Nur aktive Gebinde werden hier angezeigt.");
            
            gebindeCheckBoxPanel = new JPanel();
            // Y_AXIS stacks one checkbox per Gebinde, and the scroll pane around it handles long
            // lists.
            gebindeCheckBoxPanel.setLayout(new BoxLayout(gebindeCheckBoxPanel, BoxLayout.Y_AXIS));
            gebindeCheckBoxPanel.setBackground(Color.WHITE);
            
            JScrollPane scrollPane = new JScrollPane(gebindeCheckBoxPanel);
            scrollPane.setPreferredSize(new Dimension(400, 300));
            
            gebindePanel.add(scrollPane, BorderLayout.CENTER);
            mainPanel.add(gebindePanel, BorderLayout.CENTER);
            
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.setBackground(Color.WHITE);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
            
            JButton saveButton = UIUtils.createStandardAdminButton("Speichern", 150);
            saveButton.addActionListener(e -> saveGebindeFreigaben());
            buttonPanel.add(saveButton);
            
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);
            
            add(mainPanel, BorderLayout.CENTER);
        }
        
        public void refreshData() {
            try {
                verarbeitungComboBox.removeAllItems();
                verarbeitungComboBox.addItem("-- Bitte Verarbeitung auswählen --");
                
                // An empty result adds a second "--" entry after the placeholder.
                List<String> haltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungen();
                if (haltbarkeiten.isEmpty()) {
                    verarbeitungComboBox.addItem("-- Keine Verarbeitungen vorhanden --");
                } else {
                    for (String haltbarkeit : haltbarkeiten) {
                        verarbeitungComboBox.addItem(haltbarkeit);
                    }
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Haltbarkeiten für Gebinde-Freigaben", e);
                verarbeitungComboBox.addItem("-- Fehler beim Laden der Daten --");
            }
        }
        
        private void loadGebindeFreigaben() {
            String selectedHaltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
            if (selectedHaltbarkeit == null || selectedHaltbarkeit.startsWith("--")) {
                return;
            }
            
            try {
                // The panel and gebindeCheckBoxes are cleared together, so the list always holds
                // exactly the checkboxes on screen.
                gebindeCheckBoxPanel.removeAll();
                gebindeCheckBoxes.clear();
                
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                List<Map<String, Object>> aktiveGebinde = filterAktiveGebinde(alleGebinde);
                // Allowed Gebinde come back as names and are matched by exact bezeichnung, so two
                // active Gebinde with the same name are either both ticked or both unticked.
                List<String> zulaessigeGebinde = ProductConfigurationManager.getInstance().getZulaessigeGebinde(selectedHaltbarkeit);
                
                if (aktiveGebinde.isEmpty()) {
                    JLabel noDataLabel = new JLabel("-- Keine aktiven Gebinde vorhanden --");
                    noDataLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
                    noDataLabel.setForeground(Color.GRAY);
                    gebindeCheckBoxPanel.add(noDataLabel);
                } else {
                    for (Map<String, Object> gebinde : aktiveGebinde) {
                        // bezeichnung is non-null here because filterAktiveGebinde dropped rows
                        // without it.
                        String gebindeName = (String) gebinde.get("bezeichnung");
                        boolean zulaessig = zulaessigeGebinde.contains(gebindeName);
                        
                        // The checkbox starts ticked when its name is in the allowed list.
                        JCheckBox checkBox = new JCheckBox(gebindeName, zulaessig);
                        checkBox.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 12f));
                        checkBox.setBackground(Color.WHITE);
                        gebindeCheckBoxes.add(checkBox);
                        gebindeCheckBoxPanel.add(checkBox);
                    }
                }
                
                gebindeCheckBoxPanel.revalidate();
                gebindeCheckBoxPanel.repaint();
                
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Gebinde-Freigaben für " + selectedHaltbarkeit, e);
                JLabel errorLabel = new JLabel("-- Fehler beim Laden der Daten --");
                errorLabel.setFont(Config.getAppFont().deriveFont(Font.ITALIC, 12f));
                errorLabel.setForeground(Color.RED);
                // On failure, the error label is appended; checkboxes added before the failure
                // stay visible and stay in gebindeCheckBoxes.
                gebindeCheckBoxPanel.add(errorLabel);
                gebindeCheckBoxPanel.revalidate();
                gebindeCheckBoxPanel.repaint();
            }
        }
        
        private void saveGebindeFreigaben() {
            String selectedHaltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
            // Only null is rejected. The placeholder passes and ends with "Verarbeitung nicht
            // gefunden" below.
            if (selectedHaltbarkeit == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Verarbeitung aus.", 
                                            "Fehler", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            try {
                List<Map<String, Object>> haltbarkeiten = ProductConfigurationManager.getInstance().getAlleVerarbeitungenMitID();
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                
                // -1 marks no match; the first Verarbeitung whose name equals the selection and
                // has an Integer id is used.
                int verarbeitungId = -1;
                for (Map<String, Object> haltbarkeit : haltbarkeiten) {
                    Object bezeichnungObj = haltbarkeit.get("bezeichnung");
                    if (bezeichnungObj != null && selectedHaltbarkeit.equals(bezeichnungObj.toString())) {
                        Object idObj = haltbarkeit.get("id");
                        if (idObj instanceof Integer) {
                            verarbeitungId = (Integer) idObj;
                            break;
                        }
                    }
                }
                
                if (verarbeitungId == -1) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Verarbeitung nicht gefunden.", "Fehler", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // The active list is rebuilt from a fresh fetch and paired with the checkboxes by
                // index, stopping at the shorter list. For example, three checkboxes and four
                // active Gebinde write three Freigaben and leave the fourth untouched.
                List<Map<String, Object>> aktiveGebinde = filterAktiveGebinde(alleGebinde);
                boolean success = true;
                for (int i = 0; i < gebindeCheckBoxes.size() && i < aktiveGebinde.size(); i++) {
                    JCheckBox checkBox = gebindeCheckBoxes.get(i);
                    Map<String, Object> gebinde = aktiveGebinde.get(i);
                    
                    Object idObj = gebinde.get("id");
                    if (!(idObj instanceof Integer)) {
                        logger.logWarning("Ungültige Gebinde-ID in Index " + i);
                        // A row without an Integer id is skipped with a warning, and the next
                        // index still pairs checkbox i with Gebinde i.
                        continue;
                    }
                    int gebindeId = (Integer) idObj;
                    boolean zulaessig = checkBox.isSelected();
                    
                    // Unticked boxes pass false as well, so every Gebinde shown gets an explicit
                    // value for this Verarbeitung.
                    boolean freigabeSuccess = ProductConfigurationManager.getInstance().setGebindeFreigabe(verarbeitungId, gebindeId, zulaessig);
                    if (!freigabeSuccess) {
                        // Failures do not stop the loop, and a single failed write turns the final
                        // message into an error.
                        success = false;
                    }
                }
                
                if (success) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Gebindefreigaben erfolgreich gespeichert!", 
                                                "Erfolg", JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern einiger Gebindefreigaben.", 
                                                "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Speichern der Gebindefreigaben", e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Speichern: " + e.getMessage(), 
                                            "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
