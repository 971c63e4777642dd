/*
 * Builds the admin screen for general settings: a SidebarNav selects CardLayout cards, and most
 * pages are created lazily on first display. It also serves as the ConfigEditHost for the pages.
 * In that role it converts values between config.properties form and display text, tracks dirty
 * fields through one shared ConfigEditorDirtyState, collects one save Runnable per tab key, and
 * lends the pages a daemon thread pool. A click on the footer save button runs the action
 * registered for aktiveKarte. A successful save shows "Gespeichert" for two seconds and can sync
 * the tab's dirty state. Leaving through the back button asks for confirmation when fields are
 * dirty, and removing the panel from its hierarchy shuts the pool down.
 */
package gui.panel;

import gui.MainFrameAdmin;
import gui.component.SidebarNav;
import gui.panel.config.ConfigAllgemeinPage;
import gui.panel.config.ConfigBackupPage;
import gui.panel.config.ConfigDesignPage;
import gui.panel.config.ConfigDienstePage;
import gui.panel.config.ConfigEditHost;
import gui.panel.config.ConfigLizenzPage;
import gui.util.DatabaseBusyExempt;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.Timer;

import util.AdminPanelUtils;
import util.LogManager;
import util.PasswordFieldWithToggle;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für allgemeine Einstellungen mit Sidebar-Navigation.
 * Speichern-Buttons im Footer statt in jedem Tab.
 */
public class ConfigEditPanel extends JPanel implements DatabaseBusyExempt, ConfigEditHost {

	private final MainFrameAdmin parent;

    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = ConfigEditorLayoutSupport.createCardPanel(cardLayout);
    private static final LogManager logger = LogManager.getInstance();
    /**
     * Key of the visible card. It picks the save action the footer button runs and decides which
     * footer layout aktualisiereFooter builds.
     */
    private String aktiveKarte = "allgemein";
    private JButton globalSaveButton;
    private JButton footerBackButton;
    private JPanel footerPanel;
    /**
     * Set through the callback handed to the AGB & Datenschutz page. While it is null, that tab
     * falls back to the ordinary global-save footer.
     */
    private ConfigTabFooterActions agbDatenschutzFooterActions;
    /**
     * Label restored after the two-second "Gespeichert" feedback.
     */
    private String globalSaveButtonText = "Speichern";
    // Speichern-Aktionen pro Tab
    private final Map<String, Runnable> tabSpeichernAktionen = new HashMap<>();
    /**
     * A single instance is shared by every page, including the AGB & Datenschutz page, which
     * receives it directly.
     */
    private final ConfigEditorDirtyState dirtyState = new ConfigEditorDirtyState();
    
    
    /**
     * Konvertiert config.properties-Werte zu benutzerfreundlicher Darstellung in der UI.
     */
    @Override
    public String configToDisplay(String configValue, String type) {
        // A null value maps to an empty string for every type.
        if (configValue == null) return "";
        
        // Switching on a String requires type to be non-null. Unknown types return the value
        // unchanged.
        switch (type) {
            case "boolean":
                // Case-insensitive, so "TRUE" gives "Ja". Any other text, such as "yes" or "",
                // gives "Nein".
                return "true".equalsIgnoreCase(configValue) ? "Ja" : "Nein";
            case "modus":
                // Modus-Werte: Kleinschreibung → Anzeige (produktion → Produktion)
                switch (configValue.toLowerCase()) {
                    case "produktion": return "Produktion";
                    case "kunde": return "Kunde";
                    case "admin": return "Admin";
                    default: return configValue;
                }
            case "keyboard":
                // Tastatur-Modi: Kleinschreibung → Anzeige
                switch (configValue.toLowerCase()) {
                    case "system": return "System-Tastatur (Touch)";
                    case "auto": return "Eingebettet (bei Fokus)";
                    case "always": return "Eingebettet (immer)";
                    case "disabled": return "Deaktiviert";
                    default: return configValue;
                }
            default:
                return configValue;
        }
    }
    
    /**
     * Konvertiert UI-Anzeigewerte zurück zu config.properties-Werten.
     */
    @Override
    public String displayToConfig(String displayValue, String type) {
        // Mirrors configToDisplay: null becomes "" before type is inspected, and type must be
        // non-null.
        if (displayValue == null) return "";
        
        switch (type) {
            case "boolean":
                // Only the exact text "Ja" yields "true". "ja" or anything else is written as
                // "false".
                return "Ja".equals(displayValue) ? "true" : "false";
            case "modus":
                // Anzeige → config.properties (Produktion → produktion)
                switch (displayValue) {
                    case "Produktion": return "produktion";
                    case "Kunde": return "kunde";
                    case "Admin": return "admin";
                    // Unknown display values are lowercased. A config value "Test" therefore
                    // displays as "Test" and is saved back as "test".
                    default: return displayValue.toLowerCase();
                }
            case "keyboard":
                // Anzeige → Tastatur-Modus
                switch (displayValue) {
                    case "System-Tastatur (Touch)": return "system";
                    case "Eingebettet (bei Fokus)": return "auto";
                    case "Eingebettet (immer)": return "always";
                    case "Deaktiviert": return "disabled";
                    // Same lowercase fallback as modus: "Custom" is saved as "custom".
                    default: return displayValue.toLowerCase();
                }
            default:
                return displayValue;
        }
    }

    /**
     * Thread-Pool (Daemon-Threads) für Hintergrundaufgaben der Tabs.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ConfigEditPanel-Worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Panel cache for lazy loading - panels are created only when first accessed.
     */
    private final Map<String, JPanel> panelCache = new HashMap<>();

    /**
     * Zeigt den PDF-Dokumente-Tab.
     */
    public void showPdfDokumenteTab() {
        // Goes through zeigeKarte, so the page is created on first use and the footer is rebuilt
        // for this tab.
        zeigeKarte("pdfDokumente");
    }

    /**
     * Zeigt den Client-Einstellungen-Tab.
     */
    public void showClientEinstellungenTab() {
        zeigeKarte("clientEinstellungen");
    }

    /**
     * Konstruktor - Initialisiert lazy loading der Tabs
     */
    public ConfigEditPanel(MainFrameAdmin parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);

        // SidebarNav erstellen
        SidebarNav navPanel = new SidebarNav("Allgemeine Einstellungen");

        // Tabs hinzufügen
        navPanel.addTab("Allgemein", () -> zeigeKarte("allgemein"));
        navPanel.addTab("Design", () -> zeigeKarte("design"));
        navPanel.addTab("Lizenz", () -> zeigeKarte("lizenz"));
        navPanel.addTab("Dienste", () -> zeigeKarte("dienste"));
        navPanel.addTab("Backup", () -> zeigeKarte("backup"));
        navPanel.addTab("PDF-Dokumente", () -> zeigeKarte("pdfDokumente"));
        navPanel.addTab("Client-Einstellungen", () -> zeigeKarte("clientEinstellungen"));
        navPanel.addTab("AGB & Datenschutz", () -> zeigeKarte("agbDatenschutz"));
        
        // CardLayout-Panel erstellen mit Hellgrau-Hintergrund
        final Color contentAreaGray = new Color(245, 245, 245);
        cardPanel.setBackground(contentAreaGray);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // EAGER LOADING: Initialen Tab (Allgemein) sofort laden
        // Andere Tabs werden lazy geladen, wenn sie zum ersten Mal angezeigt werden
        JPanel initialPanel = getOrCreatePanel("allgemein");
        // The first tab is created eagerly and wrapped directly, so it never has a placeholder to
        // replace.
        cardPanel.add(wrapPanelForCardLayout(initialPanel), "allgemein");

        // PLACEHOLDER PANELS: Füge leere Panels für andere Tabs hinzu
        // Diese werden lazy geladen, wenn sie zum ersten Mal angezeigt werden
        String[] remainingPanels = {"design", "lizenz", "dienste", "backup", "pdfDokumente", "clientEinstellungen", "agbDatenschutz"};
        // Each placeholder is an empty JPanel with a white background. getOrCreatePanel recognizes
        // placeholders by exactly this shape, so giving them children or another color would stop
        // replacement.
        for (String panelName : remainingPanels) {
            JPanel placeholder = new JPanel(); // Leeres Placeholder-Panel
            placeholder.setBackground(Color.WHITE);
            cardPanel.add(wrapPanelForCardLayout(placeholder), panelName);
        }

        final JScrollPane mainScrollPane = ConfigEditorLayoutSupport.createCardEditorScrollPane(cardPanel, contentAreaGray);

        // Layout zusammenbauen
        add(navPanel, BorderLayout.WEST);  // Navigation links
        add(mainScrollPane, BorderLayout.CENTER);

        // Footer mit globalem Speichern-Button für den aktiven Tab
        globalSaveButton = AdminPanelUtils.createConfigFooterButton(globalSaveButtonText, e -> speichereAktivenTab());
        footerBackButton = createBackButton();
        footerPanel = AdminPanelUtils.createFooter(globalSaveButton, footerBackButton);
        add(footerPanel, BorderLayout.SOUTH);

        // CardLayout initialisieren - zeige ersten Tab
        cardLayout.show(cardPanel, "allgemein");
        // Set before aktualisiereFooter because the footer layout is chosen from aktiveKarte. The
        // footer fields assigned above let that call get past its null guard.
        aktiveKarte = "allgemein";
        aktualisiereFooter();

        // Ersten Eintrag in Navigation auswählen
        navPanel.selectFirst();
    }

    /**
     * Wrappert ein Panel für das CardLayout.
     * 
     * @param panel Das zu wrappende Panel
     * @param verticalFill Falls true, wird das Panel vertikal gefüllt
     * @return Wrapper-Panel mit hellgrauem Hintergrund
     */
    private JPanel wrapPanelForCardLayout(JPanel panel, boolean verticalFill) {
        // Same gray as contentAreaGray. Vertical fill is requested only for the AGB & Datenschutz
        // page.
        final Color bg = new Color(245, 245, 245);
        return verticalFill
            ? ConfigEditorLayoutSupport.wrapPanelForCardLayoutVerticalFill(panel, bg)
            : ConfigEditorLayoutSupport.wrapPanelForCardLayout(panel, bg);
    }
    
    /**
     * Wrappert ein Panel für CardLayout - Standard (ohne vertikales Füllen).
     */
    private JPanel wrapPanelForCardLayout(JPanel panel) {
        return wrapPanelForCardLayout(panel, false);
    }

    /**
     * Erstellt den Zurück-Button für den Footer.
     */
    private JButton createBackButton() {
        return ConfigEditorLayoutSupport.createBackButton(this::navigateBackToConfig);
    }

    /**
     * Navigiert zurück zur Konfigurationsansicht, nach Bestätigung, falls ungespeicherte Änderungen vorliegen.
     */
    private void navigateBackToConfig() {
        // A false result from the confirmation aborts the navigation and leaves the panel in
        // place.
        if (!ConfigEditorLayoutSupport.confirmDiscardUnsavedChanges(this, hatUngespeicherteAenderungen())) {
            return;
        }
        parent.zeigeConfigPanel();
    }

    /** Prüft auf ungespeicherte Änderungen und protokolliert die betroffenen Felder. */
    private boolean hatUngespeicherteAenderungen() {
        // Field ids are logged only when something is dirty, at debug level.
        boolean dirty = dirtyState.hasUnsavedChanges();
        if (dirty) {
            logger.logDebug("ConfigEditPanel: ungespeicherte Felder=" + dirtyState.getDirtyFieldIds());
        }
        return dirty;
    }

    @Override
    public MainFrameAdmin getParentFrame() {
        return parent;
    }

    @Override
    public ConfigEditorDirtyState dirtyState() {
        return dirtyState;
    }

    @Override
    public void registerTabSaveAction(String tabKey, Runnable saveAction) {
        // put replaces any earlier action for the same key, so the last registration for a tab
        // wins.
        tabSpeichernAktionen.put(tabKey, saveAction);
    }

    @Override
    public ExecutorService getExecutorService() {
        return executorService;
    }

    @Override
    public void registerComboField(String fieldId, String tab, JComboBox<String> comboBox) {
        // The snapshot reads a null selection as "", so an empty combo and an empty string compare
        // equal.
        dirtyState.register(fieldId, tab, () -> comboBox.getSelectedItem() != null ? String.valueOf(comboBox.getSelectedItem()) : "");
        comboBox.addItemListener(e -> {
            // Changing a combo fires both DESELECTED and SELECTED item events. Counting only
            // SELECTED gives one notification per change.
            if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                dirtyState.notifyUserEdit(fieldId);
            }
        });
    }

    @Override
    public void registerTextField(String fieldId, String tab, JTextField textField) {
        dirtyState.register(fieldId, tab, () -> textField.getText());
        textField.getDocument().addDocumentListener(dirtyState.trackDocument(fieldId));
    }

    @Override
    public void registerPasswordField(String fieldId, String tab, JPasswordField passwordField) {
        // The char array from getPassword is turned into a String so it can be compared like the
        // other snapshot values.
        dirtyState.register(fieldId, tab, () -> new String(passwordField.getPassword()));
        passwordField.getDocument().addDocumentListener(dirtyState.trackDocument(fieldId));
    }

    @Override
    public void registerPasswordToggleField(String fieldId, String tab, PasswordFieldWithToggle passwordField) {
        dirtyState.register(fieldId, tab, passwordField::getText);
        passwordField.getDocument().addDocumentListener(dirtyState.trackDocument(fieldId));
    }

    @Override
    public void registerSpinnerField(String fieldId, String tab, JSpinner spinner) {
        dirtyState.register(fieldId, tab, () -> String.valueOf(spinner.getValue()));
        spinner.addChangeListener(e -> dirtyState.notifyUserEdit(fieldId));
    }

    @Override
    public void registerCheckboxField(String fieldId, String tab, JCheckBox checkBox) {
        dirtyState.register(fieldId, tab, () -> String.valueOf(checkBox.isSelected()));
        // Every item event counts, and a checkbox toggle fires one event per change.
        checkBox.addItemListener(e -> dirtyState.notifyUserEdit(fieldId));
    }

    /**
     * Zeigt eine Karte im CardLayout an.
     * LAZY LOADING: Erstellt das Panel beim ersten Aufruf.
     */
    private void zeigeKarte(String action) {
        // LAZY LOADING: Sicherstellen, dass das Panel geladen ist
        getOrCreatePanel(action);
        
        // The card is shown only after getOrCreatePanel has put a real page under this name.
        cardLayout.show(cardPanel, action);
        // Updated before the footer rebuild, which reads it.
        aktiveKarte = action;
        aktualisiereFooter();
        ConfigEditorLayoutSupport.revalidateAfterCardSwitch(cardPanel);
    }

    private void aktualisiereFooter() {
        // Guards calls made before the constructor has built the footer.
        if (footerPanel == null || footerBackButton == null) {
            return;
        }

        // The footer is rebuilt from scratch on every call, and the back button is always added
        // last.
        footerPanel.removeAll();

        // The AGB layout is used only after the page has supplied its actions. Until then this tab
        // gets the global save path.
        if ("agbDatenschutz".equals(aktiveKarte) && agbDatenschutzFooterActions != null) {
            ConfigTabFooterActions footerActions = agbDatenschutzFooterActions;
            JButton previewBtn = AdminPanelUtils.createConfigFooterButton(footerActions.previewLabel, e -> footerActions.preview.run());
            JButton resetBtn = AdminPanelUtils.createConfigFooterButton(footerActions.resetLabel, e -> footerActions.reset.run());
            JButton saveBtn = AdminPanelUtils.createConfigFooterButton("Speichern", e -> footerActions.save.run());
            // When edits are disabled, reset and save are greyed out while preview stays usable.
            resetBtn.setEnabled(footerActions.editsEnabled);
            saveBtn.setEnabled(footerActions.editsEnabled);
            footerPanel.add(previewBtn);
            footerPanel.add(resetBtn);
            footerPanel.add(saveBtn);
        } else {
            aktualisiereGlobalSaveButton();
            // The global button is added only when visible, which aktualisiereGlobalSaveButton
            // ties to a registered save action for this tab.
            if (globalSaveButton != null && globalSaveButton.isVisible()) {
                footerPanel.add(globalSaveButton);
            }
        }
        footerPanel.add(footerBackButton);
        footerPanel.revalidate();
        footerPanel.repaint();
    }

    private void setAgbDatenschutzFooterActions(ConfigTabFooterActions actions) {
        this.agbDatenschutzFooterActions = actions;
        // On other tabs the new actions are picked up on the next switch to AGB & Datenschutz
        // through zeigeKarte.
        if ("agbDatenschutz".equals(aktiveKarte)) {
            aktualisiereFooter();
        }
    }

    /**
     * Ruft die Speichern-Methode des aktuellen Tabs auf.
     */
    private void speichereAktivenTab() {
        // With no registered action nothing happens. The button is hidden for such tabs anyway.
        Runnable aktion = tabSpeichernAktionen.get(aktiveKarte);
        if (aktion != null) {
            aktion.run();
        }
    }

    /**
     * Aktualisiert den globalen Speichern-Button je nach aktivem Tab.
     */
    private void aktualisiereGlobalSaveButton() {
        if (globalSaveButton == null) return;
        
        // PDF-Dokumente and Client-Einstellungen register their actions while being created.
        // zeigeKarte creates the page before rebuilding the footer, so the button is already
        // visible on the first visit.
        boolean verfuegbar = tabSpeichernAktionen.containsKey(aktiveKarte);
        globalSaveButton.setText(globalSaveButtonText);
        // Restores the save icon, which zeigeSpeichernErfolg may have replaced with the check
        // mark.
        UIUtils.applySaveIcon(globalSaveButton);
        globalSaveButton.setEnabled(verfuegbar);
        globalSaveButton.setVisible(verfuegbar);
        globalSaveButton.setToolTipText(verfuegbar ? 
            "Alle Einstellungen dieses Tabs speichern" : 
            "Dieser Tab hat eigene Speichern-Schaltflächen");
    }

    /**
     * Zeigt eine Erfolgsmeldung nach dem Speichern.
     */
    @Override
    public void showSaveSuccess() {
        zeigeSpeichernErfolg();
    }

    @Override
    public void showSaveSuccess(boolean syncAktivenTab) {
        zeigeSpeichernErfolg(syncAktivenTab);
    }

    private void zeigeSpeichernErfolg() {
        zeigeSpeichernErfolg(true);
    }

    private void zeigeSpeichernErfolg(boolean syncAktivenTab) {
        if (globalSaveButton == null) return;
        
        // Loads a 16×16 check-mark icon that stands in for the save icon until the timer fires.
        ImageIcon haken = SvgLoader.loadSvgIcon("/rsc/Icon/svg/check.svg", 16, 16);
        globalSaveButton.setIcon(haken);
        globalSaveButton.setText("Gespeichert");
        
        // Nach 2 Sekunden zurücksetzen
        Timer t = new Timer(2000, e -> {
            // The timer restores only the text and icon. Enabled state and visibility stay as they
            // are.
            globalSaveButton.setText(globalSaveButtonText);
            UIUtils.applySaveIcon(globalSaveButton);
        });
        // Runs once, two seconds (2000 ms) after the save.
        t.setRepeats(false);
        t.start();
        if (syncAktivenTab) {
            // Passes the key of the tab visible at save time to syncTab, which is the tab whose
            // save action ran when it was started from the footer.
            dirtyState.syncTab(aktiveKarte);
        }
    }

    /**
     * Gets or creates a panel on-demand (lazy loading).
     * Panels are cached after first creation.
     *
     * @param panelName Name of the panel to get or create
     * @return The requested panel
     */
    private JPanel getOrCreatePanel(String panelName) {
        // computeIfAbsent runs the factory once per name. Later calls return the cached page, and
        // the cache holds the page rather than its wrapper.
        return panelCache.computeIfAbsent(panelName, name -> {
            JPanel panel;
            switch (name) {
                case "allgemein":
                    panel = ConfigAllgemeinPage.create(this);
                    break;
                case "design":
                    panel = ConfigDesignPage.create(this);
                    break;
                case "lizenz":
                    panel = ConfigLizenzPage.create(this);
                    break;
                case "dienste":
                    panel = ConfigDienstePage.create(this);
                    break;
                case "backup":
                    panel = ConfigBackupPage.create(this);
                    break;
                case "pdfDokumente":
                    // PDF-Dokumente: Speichern über den globalen Footer-Button
                    PdfLayoutPanel pdfPanel = new PdfLayoutPanel(parent, true);
                    // Success feedback appears only when speichern() returns true.
                    // zeigeSpeichernErfolg() also syncs the active tab.
                    tabSpeichernAktionen.put("pdfDokumente", () -> {
                        if (pdfPanel.speichern()) {
                            zeigeSpeichernErfolg();
                        }
                    });
                    panel = pdfPanel;
                    break;
                case "clientEinstellungen":
                    ClientEinstellungenPanel clientPanel = new ClientEinstellungenPanel(parent, true);
                    tabSpeichernAktionen.put("clientEinstellungen", () -> {
                        if (clientPanel.speichern()) {
                            zeigeSpeichernErfolg();
                        }
                    });
                    panel = clientPanel;
                    break;
                case "agbDatenschutz":
                    // AGB & Datenschutz Kombi-Panel
                    panel = AgbDatenschutzKombiPanel.createTabsContent(this.parent, dirtyState, this::setAgbDatenschutzFooterActions);
                    break;
                default:
                    // Unknown names get an empty panel, which is still cached and added under that
                    // name.
                    panel = new JPanel(); // Fallback
                    break;
            }
            
            // Ersetze Placeholder-Panel im cardPanel
            Component[] components = cardPanel.getComponents();
            // A placeholder is recognized by shape alone: a wrapper whose first child is a
            // childless JPanel with a white background. The loop stops at the first such wrapper.
            boolean placeholderFound = false;
            for (Component comp : components) {
                if (comp instanceof JPanel) {
                    JPanel wrapperPanel = (JPanel) comp;
                    if (wrapperPanel.getComponentCount() > 0) {
                        Component innerComp = wrapperPanel.getComponent(0);
                        if (innerComp instanceof JPanel) {
                            JPanel innerPanel = (JPanel) innerComp;
                            // Prüfe ob es ein Placeholder ist (leeres Panel ohne Komponenten)
                            if (innerPanel.getComponentCount() == 0 && 
                                innerPanel.getBackground().equals(Color.WHITE)) {
                                // Ersetze Placeholder mit echtem Panel
                                cardPanel.remove(wrapperPanel);
                                // Only the AGB & Datenschutz page is wrapped with vertical fill.
                                boolean verticalFill = "agbDatenschutz".equals(name);
                                cardPanel.add(wrapPanelForCardLayout(panel, verticalFill), name);
                                placeholderFound = true;
                                break;
                            }
                        }
                    }
                }
            }
            
            // Wenn kein Placeholder gefunden wurde, füge normal hinzu
            if (!placeholderFound) {
                // If no placeholder matched, the page is still added under its name so the card
                // can be shown.
                boolean verticalFill = "agbDatenschutz".equals(name);
                cardPanel.add(wrapPanelForCardLayout(panel, verticalFill), name);
            }
            // The container changed, so layout and painting are refreshed before the page is
            // returned.
            cardPanel.revalidate();
            cardPanel.repaint();
            return panel;
        });
    }

    /**
     * Releases resources when the panel is removed from its container hierarchy.
     */
    @Override
    public void removeNotify() {
        // The superclass runs first. Afterwards the pool stays shut down, and any task submitted
        // later is rejected by the executor.
        super.removeNotify();
        cleanup();
    }
    
    /**
     * Cleanup all resources including executor service.
     */
    public void cleanup() {
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets running tasks finish, and awaitTermination blocks the calling thread
            // for up to 5 seconds.
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    // Tasks still running after the wait are interrupted through shutdownNow.
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                // If the wait is interrupted, the pool is stopped at once and the thread's
                // interrupt flag is set again for callers.
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }
}
