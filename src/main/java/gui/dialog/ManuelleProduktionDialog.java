/*
 * A modal two-step wizard records a manual production run. Step one collects the customer or the
 * own-business flag, the Rohstoff, Verarbeitung and Filtration, optional production accounts and
 * the date. Step two collects container rows, quantities and a remark. Saving validates
 * everything, writes the main order, order, production and positions through the services on a
 * background phase, then runs charge/lot post-processing and an optional label print. Opening the
 * origin link before saving can create a provisional production so a charge exists, and dispose
 * deletes it again unless a save finished. A debounced background worker pre-selects the account
 * combos from master data until the user picks one by hand.
 */
package gui.dialog;

import core.Config;
import core.LizenzManager;
import core.ProductConfigurationManager;

import dto.HauptauftragDTO;
import dto.RohstoffDTO;

import gui.component.AuftragspositionKarte;
import gui.component.ProduktionAngabenSection;
import gui.component.ProduktionEreignisSection;
import gui.component.ProduktionGebindeFormRow;
import gui.component.ProduktionGebindeGrid;
import gui.component.ProduktionskontoAuswahl;
import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;
import gui.util.ProduktionLabelPrintAbschluss;
import gui.util.ProduktionSonstigesGebindeUi;
import gui.util.ProduktionSpeichernLoadingSupport;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import model.AuftragStatus;
import model.Kunde;

import service.AuftragService;
import service.FiltrationService;
import service.HauptauftragService;
import service.KategorieService;
import service.KundeService;
import service.LosService;
import service.ProduktionService;
import service.ProduktionspositionService;
import service.RohstoffService;
import service.VerarbeitungService;

import util.KundeDisplayStrings;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.UIUtils;

/**
 * Schrittweise Erfassung einer manuellen Produktion inkl. Chargenverwaltung.
 */
public class ManuelleProduktionDialog extends JDialog {
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Shows the chosen customer as read-only text; it cannot take focus, and a click opens the
     * customer search only while kundenId is still negative and the field is enabled, so once a
     * customer is set only the search button changes it.
     */
    private JTextField kundenComboBox; // TextField statt ComboBox für Suche (anklickbar);
    private JButton btnKundeSuchen; // Button für moderne Suche;
    /**
     * Ticking it moves kundenId to 1 and disables the customer search; the box is forced off for
     * good once setKundenIdUndHauptauftragId has bound the dialog to an existing main order.
     */
    private JCheckBox checkEigenproduktion; // Flag für Eigenbetrieb (Lohn an 1);
    private JComboBox<String> artComboBox;
    private JComboBox<String> verarbeitungComboBox;
    private JComboBox<String> filtrationComboBox;
    /**
     * Made visible only while the Rohstoff combo holds its placeholder item; Enter and focus loss
     * both register the typed text as a Rohstoff via erstelleTemporaereProduktArt.
     */
    private JTextField tfSonstigesArt; // Textfeld für benutzerdefinierten Produktart;
    private JSpinner dateSpinner;
    private JTextArea bemerkungArea;
    private ProduktionGebindeGrid gebindeGrid;
    private JScrollPane contentScrollPane;

    /**
     * Cards "1" and "2" inside schrittHost hold the two step panes; the names must match
     * String.valueOf(schritt) in zeigeSchritt.
     */
    private CardLayout schrittLayout;
    private JPanel schrittHost;
    private JScrollPane scrollSchritt1;
    private JScrollPane scrollSchritt2;
    /**
     * Emptied and refilled with a fresh customer header every time step two is entered, so it
     * always reflects the current customer.
     */
    private JPanel schritt2KundeHost;
    private ProduktionAngabenSection.AchsenBadgeRow achsenBadges;
    private JLabel kachelDatum;

    /**
     * Footer of the wizard; the root pane's default button switches between its Weiter button on
     * step one and its Speichern button on step two.
     */
    private ProduktionErfassenVorlage.Footer wizardFooter;
    private int aktuellerSchritt = 1;
    /**
     * Base title used for step one; step two appends a suffix, and setKundenIdUndHauptauftragId
     * replaces it with a title naming the main order.
     */
    private String dialogBasisTitel = "Produktion erfassen";

    /**
     * Run once after a successful save, just before the dialog disposes itself; exceptions it
     * throws are logged and do not stop the close.
     */
    private Runnable onSpeichernCallback = null;
    
    /**
     * -1 means no customer chosen, and 1 means the own business; it is set by the search dialog,
     * by setKundenIdUndHauptauftragId or by the own-production toggle.
     */
    private int kundenId = -1;
    /**
     * Both stay -1 until a regular save stores the ids returned by the service; hauptauftragId
     * also becomes positive through setKundenIdUndHauptauftragId, which makes new orders attach to
     * that main order.
     */
    private int auftragId = -1;
    private int hauptauftragId = -1;
    /**
     * Hold the customer id and display text that were active before own production was ticked, so
     * unticking restores them; the start values equal the nothing-chosen state.
     */
    private int lohnKundenIdBackup = -1;
    private String lohnKundenTextBackup = "Bitte Kunde auswählen...";
    /**
     * Set only by setKundenIdUndHauptauftragId; afterwards setzeEigenproduktionModus unticks the
     * box instead of switching modes.
     */
    private boolean eigenproduktionUiGesperrt = false;

    /** Vorab-Produktion beim Klick auf Herkunft (vor Etikett/Abschluss). */
    private Integer vorabHauptauftragId = null;
    /**
     * The three provisional ids are filled together by erstelleVorabManuelleProduktionInDb; while
     * order and production ids are set, every save updates those rows instead of creating new
     * ones.
     */
    private Integer vorabAuftragId = null;
    private Long vorabProdId = null;
    /**
     * True from provisional creation until a save completes; dispose deletes the provisional rows
     * only when this is true and the completion flag below is still false.
     */
    private boolean vorabAktiv = false;
    /** true = Vorab an bestehendem Hauptauftrag (beim Abbruch nur den Auftrag löschen). */
    private boolean vorabAnBestehendemHauptauftrag = false;
    private boolean vorabMitErfolgreichemSpeichernAbgeschlossen = false;

    /**
     * Passed to the loading support on each save; when starteMitTraceabilityPhase returns false
     * the attempt is logged as a save already in progress.
     */
    private final ProduktionSpeichernLoadingSupport.SpeicherSchutz speicherSchutz =
            new ProduktionSpeichernLoadingSupport.SpeicherSchutz();

    // Services
    private final AuftragService auftragService;
    private final ProduktionService produktionService;
    private final KundeService kundeService;
    private final HauptauftragService hauptauftragService;
    /**
     * chargeService is a LosService used to look up charges by order and for post-save charge
     * processing; btnHerkunftBearbeiten is the origin link on step one.
     */
    private final ProduktionspositionService produktionspositionService;    private final LosService chargeService = new LosService();    private JButton btnHerkunftBearbeiten;
    /**
     * Fixed at construction from the license; when false the three account combos stay null and
     * every account-assignment method returns at once.
     */
    private final boolean produktionskontenUiAktiv;
    private final boolean labelPrintModulAktiv;
    private final LizenzManager lizenzManager;
    
    // Services für Stammdatendaten-Kontierung
    private final KategorieService kategorieService = new KategorieService();
    private final RohstoffService rohstoffService = new RohstoffService();
    private final VerarbeitungService verarbeitungService = new VerarbeitungService();
    private final FiltrationService filtrationService = new FiltrationService();
    /**
     * While true, scheduling, starting workers and marking manual account choices are all skipped.
     */
    private boolean stammdatenKontierungBeimLadenUnterdruecken = false;
    /**
     * Each worker start increments this counter and keeps its own value; a result is used only if
     * its value is still current, and dispose increments it to orphan any running worker.
     */
    private final AtomicInteger stammdatenKontierungSeq = new AtomicInteger();
    private SwingWorker<?, ?> stammdatenKontierungWorker;
    /**
     * Single-shot timer created on first use and restarted on each axis change, so a burst of
     * changes leads to one worker start 180 ms after the last change.
     */
    private javax.swing.Timer stammdatenKontierungDebounce;
    /**
     * True while the filtration list is rebuilt, so the Verarbeitung and Filtration listeners do
     * not schedule an account lookup for every item added or removed.
     */
    private boolean achsenProgrammatisch = false;
    
    // Flag: true wenn Nutzer Rohstoff/Verarbeitungskategorie manuell geändert hat - dann nicht mehr automatisch überschreiben
    private boolean produktionskontenManuellGesetzt = false;
    // Flag: true wenn Kategorie programmatisch gesetzt wird (kein manueller Override)
    private boolean produktionskontenProgrammatisch = false;
    
    /**
     * Built only when produktionskontenUiAktiv; each item carries a category id that
     * getGewaehlteId returns, or null when nothing is chosen.
     */
    private JComboBox<ProduktionskontoAuswahl.Item> comboRohstoffKategorie;
    private JComboBox<ProduktionskontoAuswahl.Item> comboVerarbeitungKategorie;
    private JComboBox<ProduktionskontoAuswahl.Item> comboFiltrationKategorie;

    /**
     * Setzt einen Callback, der nach erfolgreichem Speichern ausgeführt wird.
     */
    public void setOnSpeichernCallback(Runnable callback) {
        // Replaces any earlier callback; passing null means nothing extra runs after saving.
        this.onSpeichernCallback = callback;
    }

    /**
     * Immutable snapshot of validated form values: art is the Rohstoff label (with "Sonstiges: "
     * prefix for custom text), haltbarkeit is the Verarbeitung combo value, verarbeitung is the
     * Filtration combo value, and datum includes the time; the three category ids are null when
     * the account UI is off.
     */
    private static final class ManuelleFormDaten {
        final String art;
        final String haltbarkeit;
        final String verarbeitung;
        final java.sql.Timestamp datum;
        final Integer artKategorieId;
        final Integer verarbeitungKategorieId;
        final Integer filtrationKategorieId;

        ManuelleFormDaten(String art, String haltbarkeit, String verarbeitung, java.sql.Timestamp datum,
                Integer artKategorieId, Integer verarbeitungKategorieId, Integer filtrationKategorieId) {
            this.art = art;
            this.haltbarkeit = haltbarkeit;
            this.verarbeitung = verarbeitung;
            this.datum = datum;
            this.artKategorieId = artKategorieId;
            this.verarbeitungKategorieId = verarbeitungKategorieId;
            this.filtrationKategorieId = filtrationKategorieId;
        }
    }

    /**
     * Reads the license flags first because the account combos and footer variant depend on them.
     * When no Gebinde are configured it shows an error, disposes and returns before any component
     * is built, so fields such as kundenComboBox stay null.
     */
    public ManuelleProduktionDialog(LizenzManager lizenzManager) {
        super((JFrame) null, "Produktion erfassen", true);
        this.lizenzManager = lizenzManager;
        this.produktionskontenUiAktiv = istDatenauswertungFuerKontierungAktiv(lizenzManager);
        this.labelPrintModulAktiv = ProduktionLabelPrintAbschluss.istModulAktiv(lizenzManager);
        // Services initialisieren
        auftragService = new AuftragService();
        produktionService = new ProduktionService();
        kundeService = new KundeService();
        hauptauftragService = new HauptauftragService();
        produktionspositionService = new ProduktionspositionService();
        
        // Prüfe ob Gebinde initialisiert sind
        if (!ProductConfigurationManager.getInstance().areGebindeInitialized()) {
            JOptionPane.showMessageDialog(null,
                "Produktionseingabe ist nicht möglich.\n\n" +
                "Bitte erstellen Sie zuerst Gebinde mit allen Abhängigkeiten\n" +
                "(Verarbeitungen, Filtrationen)\n" +
                "im Admin-Bereich.",
                "Gebinde nicht initialisiert",
                JOptionPane.ERROR_MESSAGE);
            dispose();
            return;
        }
        setTitle("Produktion erfassen");
        setModal(true);
        setLayout(new BorderLayout());

        kundenComboBox = new JTextField();
        kundenComboBox.setEditable(false);
        kundenComboBox.setFocusable(false);
        kundenComboBox.setBackground(Color.WHITE);
        // kundenId is still -1 here, so setKundenAnzeigeText gives the field a hand cursor,
        // signalling that a click opens the search.
        setKundenAnzeigeText("Bitte Kunde auswählen...");
        kundenComboBox.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                if (kundenId < 0 && kundenComboBox.isEnabled()) {
                    oeffneKundenSuchenDialog();
                }
            }
        });
        btnKundeSuchen = new JButton("Kunde suchen...");
        UIUtils.applyStandardAdminButtonStyle(btnKundeSuchen);
        btnKundeSuchen.addActionListener(e -> oeffneKundenSuchenDialog());
        checkEigenproduktion = new JCheckBox("Eigenproduktion");
        // The listener reads the checkbox after the click has toggled it, so the argument is the
        // new state.
        checkEigenproduktion.addActionListener(e -> setzeEigenproduktionModus(checkEigenproduktion.isSelected()));

        ProduktionDialogLayout.applyFilterBarControlHeights(kundenComboBox, btnKundeSuchen);
        JPanel kundenPanel = ProduktionErfassenVorlage.createKundeSuchKarte(kundenComboBox, btnKundeSuchen, checkEigenproduktion);

        bemerkungArea = ProduktionErfassenVorlage.createBemerkungArea();
        
        // Rohstoff-Auswahl
        artComboBox = new JComboBox<String>();
        // Index 0 is the placeholder; validiereSchritt1 rejects a selection at index 0.
        artComboBox.addItem("Bitte auswählen");
        
        // Lade Produktarten aus Stammdatendaten (konfigurierte Rohstoffe)
        try {
            // Entries that SonstigesGebindeSupport treats as a combo placeholder are skipped here,
            // so the only custom-entry item is the one appended below when allowed.
            List<String> produktArten = ProductConfigurationManager.getInstance().getAlleRohstoffe();
            for (String art : produktArten) {
                // Filtere Platzhalter heraus
                if (!SonstigesGebindeSupport.istComboPlatzhalter(art)) {
                    artComboBox.addItem(art);
                }
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Produktarten aus der Datenbank", e);
            // Fallback: Verwende Standard-Produktarten aus Config (nur falls absolut notwendig)
            try {
                // Fallback reads a comma-separated config value and trims each part, so "A, B"
                // yields items "A" and "B".
                String defaultProduktArten = core.Config.getValue("container.default.produktarten");
                if (defaultProduktArten != null && !defaultProduktArten.trim().isEmpty()) {
                    String[] arten = defaultProduktArten.split(",");
                    for (String art : arten) {
                        String trimmedArt = art.trim();
                        if (!SonstigesGebindeSupport.istComboPlatzhalter(trimmedArt)) {
                            artComboBox.addItem(trimmedArt);
                        }
                    }
                } else {
                    // Keine Standard-Rohstoffe bei Ladefehler anzeigen
                    artComboBox.addItem("Keine Standard-Rohstoffe konfiguriert");
                    artComboBox.setEnabled(false); // Verhindere Auswahl
                }
            } catch (Exception fallbackException) {
                logger.logError("Auch Fallback-Laden fehlgeschlagen - keine Produktarten verfügbar", fallbackException);
                // Here the combo stays enabled; validiereSchritt1 still rejects this message item
                // by its text.
                artComboBox.addItem("Keine Rohstoffe verfügbar");
            }
        }
        
        // Füge "Sonstiges" Option hinzu (falls konfiguriert)
        if (core.ProductConfigurationManager.getInstance().istSonstigesErlaubt()) {
            // Appended last, after the loaded Rohstoffe, and only when the configuration allows
            // custom entries.
            artComboBox.addItem("Benutzerdefiniert...");
        }
        
        // Textfeld für benutzerdefinierten Produktart (wird sichtbar wenn "Sonstiges" gewählt wird)
        tfSonstigesArt = new JTextField();
        ProduktionDialogLayout.applyGebindeFormFieldHeight(tfSonstigesArt);
        tfSonstigesArt.setVisible(false);
        // Enter and focus loss both register the text, but only while the placeholder is still
        // selected; registering the same text twice adds the combo item once because
        // erstelleTemporaereProduktArt checks for an existing entry.
        tfSonstigesArt.addActionListener(e -> {
            String text = tfSonstigesArt.getText().trim();
            if (!text.isEmpty()) {
                String selectedItem = (String) artComboBox.getSelectedItem();
                if (SonstigesGebindeSupport.istComboPlatzhalter(selectedItem)) {
                    erstelleTemporaereProduktArt(text);
                }
            }
        });
        tfSonstigesArt.addFocusListener(new java.awt.event.FocusAdapter() {
            @Override
            public void focusLost(java.awt.event.FocusEvent e) {
                String text = tfSonstigesArt.getText().trim();
                if (!text.isEmpty()) {
                    String selectedItem = (String) artComboBox.getSelectedItem();
                    if (SonstigesGebindeSupport.istComboPlatzhalter(selectedItem)) {
                        erstelleTemporaereProduktArt(text);
                    }
                }
            }
        });
        // Selected before the listener below is attached, so startup does not trigger a filtration
        // rebuild or an account lookup.
        artComboBox.setSelectedIndex(0);
        
        // Unlike the other two axes this listener has no achsenProgrammatisch guard: a Rohstoff
        // change rebuilds the filtration list through aktualisiereVerarbeitung and then schedules
        // the account lookup.
        artComboBox.addActionListener(e -> {
            String selectedItem = (String) artComboBox.getSelectedItem();
            if (SonstigesGebindeSupport.istComboPlatzhalter(selectedItem)) {
                tfSonstigesArt.setVisible(true);
                tfSonstigesArt.requestFocus();
            } else {
                tfSonstigesArt.setVisible(false);
            }
            aktualisiereVerarbeitung();
            // Aktualisiere Produktionskonten basierend auf Rohstoffzuordnung
            planeStammdatenKontierungImHintergrund();
        });

        verarbeitungComboBox = new JComboBox<String>();
        verarbeitungComboBox.addItem("Bitte auswählen");
        
        // Lade Haltbarkeiten aus der Datenbank über die ProductConfigurationManager
        try {
            // The Verarbeitung list does not depend on the Rohstoff; its selected value later
            // decides which Gebinde options the rows offer.
            List<String> haltbarkeiten = core.ProductConfigurationManager.getInstance().getAlleVerarbeitungen();
            for (String haltbarkeit : haltbarkeiten) {
                verarbeitungComboBox.addItem(haltbarkeit);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Haltbarkeiten aus der Datenbank", e);
            // Fallback: Verwende Standard-Haltbarkeiten aus Config
            try {
                String defaultHaltbarkeiten = core.Config.getValue("container.default.haltbarkeiten");
                if (defaultHaltbarkeiten != null && !defaultHaltbarkeiten.trim().isEmpty()) {
                    String[] haltbarkeiten = defaultHaltbarkeiten.split(",");
                    for (String haltbarkeit : haltbarkeiten) {
                        verarbeitungComboBox.addItem(haltbarkeit.trim());
                    }
                } else {
                    // Keine Standard-Verarbeitungen bei Ladefehler anzeigen
                    verarbeitungComboBox.addItem("Keine Standard-Verarbeitungen konfiguriert");
                    verarbeitungComboBox.setEnabled(false); // Verhindere Auswahl
                }
            } catch (Exception fallbackException) {
                logger.logError("Auch Fallback-Laden fehlgeschlagen - keine Haltbarkeiten verfügbar", fallbackException);
                verarbeitungComboBox.addItem("Keine Verarbeitungen verfügbar");
            }
        }
        
        verarbeitungComboBox.setSelectedIndex(0);
        verarbeitungComboBox.addActionListener(e -> {
            // Ignored while the filtration list is rebuilt programmatically, so only real user
            // changes schedule an account lookup.
            if (achsenProgrammatisch) return;
            planeStammdatenKontierungImHintergrund();});

        // Holds only the placeholder until a Rohstoff is chosen; aktualisiereFiltrationIntern then
        // fills it with the filtrations allowed for that Rohstoff.
        filtrationComboBox = new JComboBox<String>();
        filtrationComboBox.addItem("Bitte auswählen");
        filtrationComboBox.setSelectedIndex(0);
        filtrationComboBox.addActionListener(e -> {
            if (achsenProgrammatisch) return;
            planeStammdatenKontierungImHintergrund();});

        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(artComboBox);
        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(verarbeitungComboBox);
        ProduktionDialogLayout.applyProduktionsAchsenComboStyle(filtrationComboBox);

        // The Rohstoff combo sits in row 0 and the custom-text field below it in row 1 with a 4 px
        // top gap, both stretched to the full width.
        JPanel artStack = new JPanel(new GridBagLayout());
        artStack.setOpaque(false);
        GridBagConstraints asc = new GridBagConstraints();
        asc.gridx = 0;
        asc.gridy = 0;
        asc.weightx = 1.0;
        asc.fill = GridBagConstraints.HORIZONTAL;
        asc.anchor = GridBagConstraints.WEST;
        artStack.add(artComboBox, asc);
        asc.gridy = 1;
        asc.insets = new Insets(4, 0, 0, 0);
        artStack.add(tfSonstigesArt, asc);

        dateSpinner = ProduktionErfassenVorlage.createProduktionsdatumSpinner();

        // The link calls oeffneHerkunftManuelleProduktion, which may write a provisional
        // production to the database before the user has saved.
        btnHerkunftBearbeiten = ProduktionErfassenVorlage.createHerkunftLink(this::oeffneHerkunftManuelleProduktion);

        // Builds the three account combos from category lists; any user selection marks the
        // accounts as manual, and the first scheduling runs with the Rohstoff still at its
        // placeholder, which gives an all-empty result.
        if (produktionskontenUiAktiv) {
            comboRohstoffKategorie = ProduktionskontoAuswahl.buildCombo(
                    ProductConfigurationManager.getInstance().getFruchtKategorienFuerAuswahl());
            comboVerarbeitungKategorie = ProduktionskontoAuswahl.buildCombo(
                    ProductConfigurationManager.getInstance().getVerarbeitungKategorienFuerAuswahl());
            comboFiltrationKategorie = ProduktionskontoAuswahl.buildCombo(
                    ProductConfigurationManager.getInstance().getFiltrationKategorienFuerAuswahl());
            comboRohstoffKategorie.addActionListener(e -> markiereProduktionskontenManuell());
            comboVerarbeitungKategorie.addActionListener(e -> markiereProduktionskontenManuell());
            comboFiltrationKategorie.addActionListener(e -> markiereProduktionskontenManuell());
            planeStammdatenKontierungImHintergrund();
        }

        // New rows are added through addGebindeZeile so they get options for the current
        // Verarbeitung; ensureMindestZeilen gets null because no Verarbeitung is chosen yet.
        gebindeGrid = new ProduktionGebindeGrid(this, false, false,
                "Ohne Auftrag gibt es keine Soll-Werte zum Abgleich.", null, this::addGebindeZeile);
        gebindeGrid.ensureMindestZeilen(null);

        JPanel schritt1Content = ProduktionErfassenVorlage.createFormContent();
        ProduktionErfassenVorlage.addFormBlock(schritt1Content, kundenPanel);
        // The account combos are null when the account UI is off, and the section receives them as
        // they are.
        ProduktionErfassenVorlage.addFormBlock(schritt1Content,
                ProduktionAngabenSection.createAchsenCombos(artStack, verarbeitungComboBox, filtrationComboBox,
                        comboRohstoffKategorie, comboVerarbeitungKategorie, comboFiltrationKategorie));
        ProduktionErfassenVorlage.addFormBlock(schritt1Content,
                new ProduktionEreignisSection(dateSpinner, btnHerkunftBearbeiten, null));

        // Step two shows read-only summaries filled by aktualisiereSchritt2Zusammenfassung, then
        // the Gebinde grid and the remark.
        schritt2KundeHost = new JPanel(new BorderLayout());
        schritt2KundeHost.setOpaque(false);
        achsenBadges = ProduktionAngabenSection.createAchsenBadgeRow();
        kachelDatum = ProduktionErfassenVorlage.createKachelValueLabel();

        JPanel schritt2Content = ProduktionErfassenVorlage.createFormContent();
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, schritt2KundeHost);
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, achsenBadges);
        ProduktionErfassenVorlage.addFormBlock(schritt2Content,
                AuftragspositionKarte.createMetaField("Produktionsdatum", kachelDatum));
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, gebindeGrid.getRoot());
        ProduktionErfassenVorlage.addFormBlock(schritt2Content, ProduktionErfassenVorlage.createBemerkungBlock(bemerkungArea));

        scrollSchritt1 = ProduktionErfassenVorlage.createContentScrollPane(schritt1Content);
        scrollSchritt2 = ProduktionErfassenVorlage.createContentScrollPane(schritt2Content);
        // contentScrollPane tracks the visible step's pane and is used for sizing the dialog.
        contentScrollPane = scrollSchritt1;

        schrittLayout = new CardLayout();
        schrittHost = new JPanel(schrittLayout);
        schrittHost.setOpaque(true);
        schrittHost.setBackground(ProduktionErfassenVorlage.SURFACE);
        schrittHost.add(scrollSchritt1, "1");
        schrittHost.add(scrollSchritt2, "2");

        // Cancel disposes, which also rolls back a provisional production; the save button stores
        // with status "begonnen" and no label print; finishing goes through
        // handhabeAbschliessenKlick.
        wizardFooter = ProduktionErfassenVorlage.createWizardFooter(labelPrintModulAktiv,
                this::dispose,
                this::zeigeSchritt1,
                this::geheZuSchritt2,
                () -> speichereProduktion("begonnen", false),
                this::handhabeAbschliessenKlick);
        wizardFooter.schrittLeiste = ProduktionErfassenVorlage.createSchrittLeiste("Kunde & Produkt", "Gebinde & Mengen");

        add(ProduktionErfassenVorlage.createWizardMainPanel(
                wizardFooter.schrittLeiste.panel, schrittHost, wizardFooter.panel), BorderLayout.CENTER);

        ProduktionErfassenVorlage.applyStandardDialogChrome(this, contentScrollPane);
        getRootPane().setDefaultButton(wizardFooter.btnWeiter);
    }

    /**
     * Validation runs before the summary, so step two is only shown for a complete step one; the
     * summary also reloads Gebinde options for the chosen Verarbeitung.
     */
    private void geheZuSchritt2() {
        if (!validiereSchritt1()) {
            return;
        }
        aktualisiereSchritt2Zusammenfassung();
        zeigeSchritt(2);
    }

    private void zeigeSchritt1() {
        zeigeSchritt(1);
    }

    /**
     * Shows the requested card, swaps the pane used for sizing and moves the default button, so
     * Enter advances on step one and saves on step two.
     */
    private void zeigeSchritt(int schritt) {
        aktuellerSchritt = schritt;
        if (schrittLayout != null && schrittHost != null) {
            schrittLayout.show(schrittHost, String.valueOf(schritt));
        }
        contentScrollPane = (schritt == 2) ? scrollSchritt2 : scrollSchritt1;
        ProduktionErfassenVorlage.setWizardSchritt(wizardFooter, schritt);
        if (schritt == 2) {
            setTitle(dialogBasisTitel + " – Gebinde und Mengen");
            if (wizardFooter != null && wizardFooter.btnSpeichern != null) {
                getRootPane().setDefaultButton(wizardFooter.btnSpeichern);
            }
        } else {
            setTitle(dialogBasisTitel);
            if (wizardFooter != null && wizardFooter.btnWeiter != null) {
                getRootPane().setDefaultButton(wizardFooter.btnWeiter);
            }
        }
        if (contentScrollPane != null) {
            ProduktionDialogLayout.applyStandardDialogSize(this, contentScrollPane, 12);
        }
        revalidate();
        repaint();
    }

    private boolean validiereSchritt1() {
        java.util.Date produktionsdatum = (java.util.Date) dateSpinner.getValue();
        // The spinner date is converted to a local date in the system zone; only later days fail,
        // so any time today passes.
        if (produktionsdatum != null) {
            LocalDate prodDate = produktionsdatum.toInstant()
                .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            LocalDate heute = LocalDate.now();
            if (prodDate.isAfter(heute)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Das Produktionsdatum darf nicht in der Zukunft liegen.\n\n" +
                    "Gewähltes Datum: " + prodDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "\n" +
                    "Heutiges Datum: " + heute.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "\n\n" +
                    "Bitte wählen Sie ein gültiges Produktionsdatum.",
                    "Ungültiges Produktionsdatum", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // Prüfe Kunde (außer bei Eigenproduktion)
        if (!istEigenproduktionAktiv()) {
            // The display-text check catches the initial state and a restored placeholder after
            // unticking own production; the id check covers a customer whose text was set without
            // an id.
            if ("Bitte Kunde auswählen...".equals(kundenComboBox.getText())) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Kunden aus.");
                return false;
            }
            if (kundenId == -1) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: KundenNr nicht verfügbar. Bitte wählen Sie einen Kunden aus.");
                return false;
            }
        } else {
            if (!stelleEigenbetriebSicher()) {
                return false;
            }
        }
        if (artComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus.");
            return false;
        }
        if (verarbeitungComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Verarbeitung aus.");
            return false;
        }
        if (filtrationComboBox.getSelectedIndex() == 0) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Filtration aus.");
            return false;
        }
        
        String selectedArt = (String) artComboBox.getSelectedItem();
        String selectedHaltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
        // Message items added on load failures sit at indices above 0, so they are recognised by
        // their text.
        if (selectedArt != null && (selectedArt.contains("Keine Standard-Rohstoffe") || selectedArt.contains("Keine Rohstoffe verfügbar"))) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine gültigen Rohstoff aus.", "Ungültige Auswahl", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (selectedHaltbarkeit != null && (selectedHaltbarkeit.contains("Keine Standard-Verarbeitungen") || selectedHaltbarkeit.contains("Keine Verarbeitungen verfügbar"))) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine gültige Verarbeitung aus.", "Ungültige Auswahl", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // For custom text the Rohstoff is registered during validation, so the combo gains a
        // "Sonstiges: text" item before anything is saved.
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            String sonstigesText = tfSonstigesArt.getText().trim();
            if (sonstigesText.isEmpty()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte geben Sie eine Beschreibung für 'Sonstiges' ein.", "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            erstelleTemporaereProduktArt(sonstigesText);
        }
        
        // All three accounts are required when the account UI is on; a null id from getGewaehlteId
        // means that combo has no selection.
        if (produktionskontenUiAktiv) {
            Integer rohIst = ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie);
            Integer verIst = ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie);
            Integer filIst = ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie);
            if (rohIst == null || verIst == null || filIst == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte wählen Sie für die Produktion alle drei Produktionskonten aus:\n"
                                + "Rohstoff, Verarbeitung und Filtration.\n\n"
                                + "Ohne diese Angaben kann nicht gespeichert werden.",
                        "Pflichtfelder",
                        JOptionPane.WARNING_MESSAGE);
                return false;
            }
        }
        
        return true;
    }

    /**
     * Customer data is reloaded from the service so the header shows current name and address; the
     * name stays "—" unless kundenId is positive, and on an SQL error the search field's text is
     * used instead.
     */
    private void aktualisiereSchritt2Zusammenfassung() {
        String name = "—";
        String adresse = "";
        Boolean organisation = null;

        if (kundenId > 0) {
            try {
                Kunde kunde = kundeService.findById(kundenId);
                if (kunde != null) {
                    name = formatKundeNameFuerUebersicht(kunde);
                    adresse = formatKundeAdresseFuerUebersicht(kunde);
                    organisation = kunde.isIstOrganisation();
                }
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der Kundendaten für die Übersicht", e);
                name = kundenComboBox != null ? kundenComboBox.getText() : name;
            }
        }
        // In own-production mode an empty address line is replaced by the word "Eigenproduktion".
        if (istEigenproduktionAktiv() && (adresse == null || adresse.isBlank())) {
            adresse = "Eigenproduktion";
        }

        if (schritt2KundeHost != null) {
            schritt2KundeHost.removeAll();
            schritt2KundeHost.add(ProduktionErfassenVorlage.createKundeKopf(name, adresse, organisation), BorderLayout.CENTER);
            schritt2KundeHost.revalidate();
            schritt2KundeHost.repaint();
        }

        // The badge shows "Sonstiges: text" for custom input; with empty text it falls back to the
        // placeholder label.
        String selectedArt = (String) artComboBox.getSelectedItem();
        String artAnzeige = selectedArt;
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            String sonstigesText = tfSonstigesArt.getText().trim();
            artAnzeige = sonstigesText.isEmpty() ? selectedArt : ("Sonstiges: " + sonstigesText);
        }

        achsenBadges.setze(
                artAnzeige,
                (String) verarbeitungComboBox.getSelectedItem(),
                (String) filtrationComboBox.getSelectedItem());
        if (produktionskontenUiAktiv) {
            achsenBadges.setzeKonten(
                    ProduktionskontoAuswahl.getGewaehlteLabel(comboRohstoffKategorie),
                    ProduktionskontoAuswahl.getGewaehlteLabel(comboVerarbeitungKategorie),
                    ProduktionskontoAuswahl.getGewaehlteLabel(comboFiltrationKategorie));
        }

        // Formatted as day.month.year with two-digit day and month.
        java.util.Date datum = (java.util.Date) dateSpinner.getValue();
        if (datum != null) {
            LocalDate ld = datum.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
            ProduktionErfassenVorlage.setKachelWert(kachelDatum,
                    ld.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        }

        String haltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
        // Rows are reloaded only for a real Verarbeitung, not for the placeholder.
        if (haltbarkeit != null && !"Bitte auswählen".equals(haltbarkeit)) {
            aktualisiereGebindeOptionen(haltbarkeit);
        }
    }

    /**
     * Organisations use the shared name-with-suffix format; for persons, first name and surname
     * are joined with one space, an empty part is skipped, and neither part is trimmed.
     */
    private static String formatKundeNameFuerUebersicht(Kunde kunde) {
        if (kunde.isIstOrganisation()) {
            return KundeDisplayStrings.formatOrganisationMitZusatz(
                    kunde.getOrganisationsname(),
                    kunde.getOrganisationszusatz());
        }
        StringBuilder name = new StringBuilder();
        if (kunde.getVorname() != null && !kunde.getVorname().isEmpty()) {
            name.append(kunde.getVorname());
        }
        if (kunde.getName() != null && !kunde.getName().isEmpty()) {
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(kunde.getName());
        }
        return name.toString();
    }

    /**
     * Builds street plus house number, the address addition, then postcode and town, joining
     * non-empty groups with ", "; the house number is only used when a street exists, so street S,
     * number 5 and postcode P, town O give "S 5, P O".
     */
    private static String formatKundeAdresseFuerUebersicht(Kunde kunde) {
        StringBuilder sb = new StringBuilder();
        if (kunde.getStrasse() != null && !kunde.getStrasse().isEmpty()) {
            sb.append(kunde.getStrasse());
            if (kunde.getStrassennummer() != null && !kunde.getStrassennummer().isEmpty()) {
                sb.append(" ").append(kunde.getStrassennummer());
            }
        }
        if (kunde.getAdresszusatz() != null && !kunde.getAdresszusatz().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(kunde.getAdresszusatz());
        }
        boolean hatOrt = (kunde.getPlz() != null && !kunde.getPlz().isEmpty())
                || (kunde.getOrt() != null && !kunde.getOrt().isEmpty());
        if (hatOrt) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (kunde.getPlz() != null && !kunde.getPlz().isEmpty()) {
                sb.append(kunde.getPlz()).append(" ");
            }
            if (kunde.getOrt() != null && !kunde.getOrt().isEmpty()) {
                sb.append(kunde.getOrt());
            }
        }
        return sb.toString();
    }
    
    /**
     * Setzt den Kundenanzeigetext im TextField und Cursor
     * @param text Anzeigetext
     */
    private void setKundenAnzeigeText(String text) {
        // The caret goes to position 0 so long texts show their start; the hand cursor appears
        // only when a click would open the search under the current kundenId and enabled state.
        kundenComboBox.setText(text);
        kundenComboBox.setCaretPosition(0);
        boolean klickOeffnetSuche = kundenId < 0 && kundenComboBox.isEnabled();
        kundenComboBox.setCursor(java.awt.Cursor.getPredefinedCursor(
                klickOeffnetSuche ? java.awt.Cursor.HAND_CURSOR : java.awt.Cursor.DEFAULT_CURSOR));
        // Parent and window are revalidated because a different text can change the preferred size
        // of the row.
        Container p = kundenComboBox.getParent();
        if (p != null) {
            p.revalidate();
            p.repaint();
        }
        java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(kundenComboBox);
        if (w != null) {
            w.revalidate();
            w.repaint();
        }
    }
    
    /**
     * Öffnet den Kunden-Suchen-Dialog
     */
    private void oeffneKundenSuchenDialog() {
        // The search dialog blocks until closed; -1 means nothing was chosen, which leaves the
        // current customer and text unchanged.
        if (checkEigenproduktion != null && checkEigenproduktion.isSelected()) {
            return;
        }
        KundenSuchenProduktionDialog dialog = new KundenSuchenProduktionDialog(this);
        dialog.setVisible(true);
        
        int selectedKundeId = dialog.getSelectedKundeId();
        if (selectedKundeId != -1) {
            kundenId = selectedKundeId;
            
            // Lade Kundendaten für Anzeige
            try {
                Kunde kunde = kundeService.findById(selectedKundeId);
                if (kunde != null) {
                    setKundenAnzeigeText(formatiereKundenAnzeige(kunde));
                }
            } catch (SQLException e) {
                logger.logError("Fehler beim Laden der Kundendaten für Kunde ID: " + selectedKundeId, e);
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Kundendaten: " + e.getMessage());
            }
        }
    }

    /**
     * Aktualisiert die Verarbeitungsoptionen basierend auf dem ausgewählten Produktart.
     * Lädt die erlaubten Verarbeitungsarten aus der Datenbank über die ProductConfigurationManager.
     */
    private void aktualisiereVerarbeitung() {
        // Despite its name this toggles the custom-text field and rebuilds the Filtration list for
        // the selected Rohstoff, then checks again that the earlier Filtration choice still
        // exists.
        String selectedArt = (String) artComboBox.getSelectedItem();

        // Wenn "Benutzerdefiniert..." gewählt wird, zeige Textfeld
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            tfSonstigesArt.setVisible(true);
        } else {
            tfSonstigesArt.setVisible(false);
        }

        // Speichere aktuelle Auswahl
        String currentVerarbeitung = (String) filtrationComboBox.getSelectedItem();
        
        // Aktualisiere Filtration basierend auf Rohstoff
        aktualisiereFiltration();
        
        // WICHTIG: Validiere Verarbeitung gegen neue Rohstoff-Zuordnungen
        if (currentVerarbeitung != null && !"Bitte auswählen".equals(currentVerarbeitung)) {
            // This second check runs outside the achsenProgrammatisch guard, so reselecting the
            // kept value can fire the Filtration listener; its scheduling merges with the Rohstoff
            // listener's through the shared debounce timer.
            boolean verarbeitungNochErlaubt = false;
            
            // Prüfe, ob die aktuelle Verarbeitung noch für die neue Art erlaubt ist
            for (int i = 0; i < filtrationComboBox.getItemCount(); i++) {
                String verarbeitung = filtrationComboBox.getItemAt(i);
                if (currentVerarbeitung.equals(verarbeitung)) {
                    verarbeitungNochErlaubt = true;
                    break;
                }
            }
            
            // Falls nicht mehr erlaubt, setze auf "Bitte auswählen" zurück
            if (!verarbeitungNochErlaubt) {
                filtrationComboBox.setSelectedIndex(0); // Setze auf "Bitte auswählen"
                logger.logInfo("Verarbeitung '" + currentVerarbeitung + "' ist für Art '" + selectedArt + "' nicht mehr erlaubt, setze auf 'Bitte auswählen' zurück");
            } else {
                // Verarbeitung ist noch erlaubt, setze sie wieder
                filtrationComboBox.setSelectedItem(currentVerarbeitung);
            }
        }

        revalidate();
        repaint();
    }

    private void addGebindeZeile() {
        // A new row gets the Gebinde options for the current Verarbeitung, or null options while
        // the placeholder is selected.
        String currentHaltbarkeit = verarbeitungComboBox != null ? (String) verarbeitungComboBox.getSelectedItem() : null;
        List<String> optionen = currentHaltbarkeit != null && !"Bitte auswählen".equals(currentHaltbarkeit)
                ? ProduktionGebindeFormRow.baueGebindeOptionenListe(currentHaltbarkeit)
                : null;
        gebindeGrid.addZeile(optionen);
    }

    /**
     * Looks for the first non-empty row with a chosen Gebinde whose packaging count exceeds its
     * quantity per the UIUtils check, then returns whatever the confirmation helper returns for
     * that flag, so saving stops only when the helper returns false.
     */
    private boolean bestaetigeSpeichernBeiVerpackungUeberMenge() {
        boolean konflikt = false;
        for (ProduktionGebindeFormRow row : gebindeGrid.getRows()) {
            if (row.istLeer()) {
                continue;
            }
            String gebinde = (String) row.gebindeCombo.getSelectedItem();
            if (gebinde != null && !"Bitte Auswählen".equals(gebinde)
                    && UIUtils.istVerpackungIstGroesserAlsMengeIst(row.istMengeField.getText(),
                    row.kartonIstField.getText(), row.kartonIstField.isEnabled())) {
                konflikt = true;
                break;
            }
        }
        return UIUtils.bestaetigeSpeichernWennVerpackungGroesserAlsMenge(this, konflikt);
    }

    /**
     * Aktualisiert die Gebinde-Optionen in allen Gebinde-ComboBoxen basierend auf der ausgewählten Haltbarkeit
     */
    private void aktualisiereGebindeOptionen(String haltbarkeit) {
        // Reloads every row, empty ones included, and marks each combo with the
        // "isProgrammaticChange" client property only while its options are replaced.
        for (ProduktionGebindeFormRow row : gebindeGrid.getRows()) {
            row.gebindeCombo.putClientProperty("isProgrammaticChange", true);
            row.ladeGebindeOptionen(haltbarkeit);
            row.gebindeCombo.putClientProperty("isProgrammaticChange", false);
        }
    }

    /**
     * Aktualisiert die Verarbeitungsoptionen basierend auf dem ausgewählten Produktart
     */
    private void aktualisiereFiltration() {
        // Restores the previous flag value rather than false, so a nested call cannot clear an
        // outer guard, and finally restores it even if the rebuild throws.
        boolean vorher = achsenProgrammatisch;
        achsenProgrammatisch = true;
        try {
            aktualisiereFiltrationIntern();
        } finally {
            achsenProgrammatisch = vorher;
        }
    }

    /**
     * Rebuilds the list from scratch: custom input maps to the key "Sonstiges", so both the
     * placeholder and "Sonstiges: X" ask for the filtrations of "Sonstiges".
     */
    private void aktualisiereFiltrationIntern() {
        String selectedArt = (String) artComboBox.getSelectedItem();
        String currentVerarbeitung = (String) filtrationComboBox.getSelectedItem();

        // Entferne alle bestehenden Verarbeitungsoptionen außer der ersten
        filtrationComboBox.removeAllItems();
        filtrationComboBox.addItem("Bitte auswählen");
        
        // Nur aktualisieren, wenn ein Produktart ausgewählt wurde
        if (!"Bitte auswählen".equals(selectedArt)) {
            String artFuerVerarbeitung = selectedArt;
            if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)
                    || (selectedArt != null && selectedArt.startsWith("Sonstiges: "))) {
                artFuerVerarbeitung = "Sonstiges";
            }
            try {
                List<String> zulaessigeVerarbeitung =
                        core.ProductConfigurationManager.getInstance().getZulaessigeFiltration(artFuerVerarbeitung);
                
                // An empty allow-list means no restriction, so all configured filtrations are
                // offered.
                if (zulaessigeVerarbeitung.isEmpty()) {
                    // Wenn keine spezifischen Freigaben definiert sind, lade ALLE verfügbaren Verarbeitungsarten
                    // Das ermöglicht dem Nutzer, die Verarbeitung selbst zu definieren
                    logger.logInfo("Keine spezifischen Verarbeitungsfreigaben für '" + artFuerVerarbeitung + "' gefunden, lade alle verfügbaren Verarbeitungsarten");
                    List<String> alleVerarbeitungen = core.ProductConfigurationManager.getInstance().getAlleFiltrationen();
                    for (String verarbeitung : alleVerarbeitungen) {
                        filtrationComboBox.addItem(verarbeitung);
                    }
                } else {
                    // Fülle nur die erlaubten Verarbeitungsarten
                    for (String verarbeitung : zulaessigeVerarbeitung) {
                        filtrationComboBox.addItem(verarbeitung);
                    }
                }
                
                // Falls immer noch nur "Bitte auswählen" vorhanden ist, logge eine Warnung
                if (filtrationComboBox.getItemCount() <= 1) {
                    logger.logWarning("Keine Verarbeitungsarten in der Datenbank gefunden für '" + artFuerVerarbeitung + "'");
                }
            } catch (Exception e) {
                logger.logError("Fehler beim Laden der Verarbeitungsarten für '" + artFuerVerarbeitung + "'", e);
            }
        }

        // Versuche, die vorherige Verarbeitungsauswahl wiederherzustellen, falls möglich
        if (currentVerarbeitung != null &&
                !"Bitte auswählen".equals(currentVerarbeitung)) {
            // Prüfe, ob die vorherige Verarbeitung noch verfügbar ist
            boolean verarbeitungNochVerfuegbar = false;
            for (int i = 0; i < filtrationComboBox.getItemCount(); i++) {
                if (currentVerarbeitung.equals(filtrationComboBox.getItemAt(i))) {
                    filtrationComboBox.setSelectedIndex(i);
                    verarbeitungNochVerfuegbar = true;
                    break;
                }
            }
            
            // Falls nicht mehr verfügbar, setze auf "Bitte auswählen" zurück
            if (!verarbeitungNochVerfuegbar) {
                filtrationComboBox.setSelectedIndex(0); // Setze auf "Bitte auswählen"
            }
        } else {
            // Wenn keine vorherige Auswahl vorhanden ist, setze auf "Bitte auswählen"
            filtrationComboBox.setSelectedIndex(0);
        }

        revalidate();
        repaint();
    }
    
    /**
     * Zeigt einen Dialog zur Eingabe der Produktionsuhrzeit.
     * Wird aufgerufen, wenn das Datum nicht mit dem heutigen Tag übereinstimmt.
     * 
     * @param datum Das ausgewählte Datum
     * @return LocalTime mit der eingegebenen Uhrzeit oder null bei Abbruch
     */
    private LocalTime zeigeZeitEingabeDialog(LocalDate datum) {
        JTextField stundenFeld = new JTextField(2);
        JTextField minutenFeld = new JTextField(2);
        stundenFeld.setHorizontalAlignment(JTextField.CENTER);
        minutenFeld.setHorizontalAlignment(JTextField.CENTER);
        stundenFeld.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16));
        minutenFeld.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16));
        
        // Nur Zahlen erlauben
        stundenFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (!Character.isDigit(e.getKeyChar()) || stundenFeld.getText().length() >= 2) {
                    e.consume();
                } else if (stundenFeld.getText().length() == 1) {
                    SwingUtilities.invokeLater(() -> minutenFeld.requestFocusInWindow());
                }
            }
        });
        minutenFeld.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (!Character.isDigit(e.getKeyChar()) || minutenFeld.getText().length() >= 2) {
                    e.consume();
                }
            }
        });
        
        JPanel zeitPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        zeitPanel.add(stundenFeld);
        zeitPanel.add(new JLabel("h  :"));
        zeitPanel.add(minutenFeld);
        zeitPanel.add(new JLabel("m"));
        
        JPanel panel = new JPanel(new BorderLayout(0, 10));
        panel.add(new JLabel("<html>Das Produktionsdatum weicht vom heutigen Datum ab.<br>" +
            "Gewähltes Datum: <b>" + datum.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + "</b><br><br>" +
            "Bitte geben Sie die Produktionsuhrzeit ein:</html>"), BorderLayout.NORTH);
        panel.add(zeitPanel, BorderLayout.CENTER);
        
        // Any answer other than OK, including closing the window, returns null, which makes the
        // caller abort the save.
        int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this), panel,
            "Produktionsuhrzeit eingeben", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        
        if (result != JOptionPane.OK_OPTION) {
            return null;
        }
        
        // Empty minutes count as 0 and empty hours fail parsing, so "7" and "" give 07:00 while
        // "25" is rejected; the range check also covers pasted input that bypasses the key filter.
        try {
            int h = Integer.parseInt(stundenFeld.getText().trim());
            int m = minutenFeld.getText().trim().isEmpty() ? 0 : Integer.parseInt(minutenFeld.getText().trim());
            if (h < 0 || h > 23 || m < 0 || m > 59) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                    "Ungültige Uhrzeit. Stunden: 0-23, Minuten: 0-59.", 
                    "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            return LocalTime.of(h, m);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                "Bitte geben Sie gültige Zahlen ein.", 
                "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Re-runs step-one validation, then checks the rows, then builds the snapshot; every failure
     * shows its own message and returns null, and each caller treats null as abort.
     */
    private ManuelleFormDaten liesValidierteManuelleFormdatenOderNull() {
        if (!validiereSchritt1()) {
            return null;
        }
        for (ProduktionGebindeFormRow row : gebindeGrid.getRows()) {
            // Empty rows are ignored; a row with any input must have a Gebinde other than "Bitte
            // Auswählen".
            if (row.istLeer()) {
                continue;
            }
            String gebinde = (String) row.gebindeCombo.getSelectedItem();
            if (gebinde == null || "Bitte Auswählen".equals(gebinde)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte wählen Sie für alle Zeilen mit Eingaben ein gültiges Gebinde aus.\n"
                        + "Zeilen mit 'Bitte Auswählen' und ausgefüllten Mengenfeldern sind ungültig.",
                        "Ungültige Eingabe", JOptionPane.WARNING_MESSAGE);
                return null;
            }
        }
        String selectedArt = (String) artComboBox.getSelectedItem();
        String selectedHaltbarkeit = (String) verarbeitungComboBox.getSelectedItem();
        String artLokal;
        // Custom input is registered again and stored as "Sonstiges: text", matching the combo
        // item added on registration.
        if (SonstigesGebindeSupport.istComboPlatzhalter(selectedArt)) {
            String sonstigesText = tfSonstigesArt.getText().trim();
            erstelleTemporaereProduktArt(sonstigesText);
            artLokal = "Sonstiges: " + sonstigesText;
        } else {
            artLokal = selectedArt;
        }
        if (artLokal == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Rohstoff aus.", "Ungültige Eingabe", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        String art = artLokal;
        String haltbarkeit = selectedHaltbarkeit;
        String verarbeitung = (String) filtrationComboBox.getSelectedItem();
        Integer artKategorieId = null;
        Integer verarbeitungKategorieId = null;
        Integer filtrationKategorieId = null;
        if (produktionskontenUiAktiv) {
            artKategorieId = ProduktionskontoAuswahl.getGewaehlteId(comboRohstoffKategorie);
            verarbeitungKategorieId = ProduktionskontoAuswahl.getGewaehlteId(comboVerarbeitungKategorie);
            filtrationKategorieId = ProduktionskontoAuswahl.getGewaehlteId(comboFiltrationKategorie);
        }
        java.util.Date gewaehltesDatum = (java.util.Date) dateSpinner.getValue();
        LocalDate datumTeil = gewaehltesDatum.toInstant()
            .atZone(java.time.ZoneId.systemDefault()).toLocalDate();
        LocalDateTime datumMitZeit;
        // A date of today takes the current clock time; any other date asks for a time, for
        // example 14 and 30 give that day at 14:30:00, and cancelling returns null.
        if (datumTeil.equals(LocalDate.now())) {
            datumMitZeit = LocalDateTime.now();
        } else {
            LocalTime zeit = zeigeZeitEingabeDialog(datumTeil);
            if (zeit == null) {
                return null;
            }
            datumMitZeit = datumTeil.atTime(zeit);
        }
        java.sql.Timestamp ts = java.sql.Timestamp.valueOf(datumMitZeit);
        return new ManuelleFormDaten(art, haltbarkeit, verarbeitung, ts, artKategorieId,
                verarbeitungKategorieId, filtrationKategorieId);
    }
    
    /**
     * Every row with a real Gebinde becomes a map with gebindeName, menge and karton; quantities
     * stay unparsed strings and empty fields become null.
     */
    private List<Map<String, Object>> bauePositionslisteAusGebindeZeilen() {
        List<Map<String, Object>> positions = new ArrayList<>();
        for (ProduktionGebindeFormRow row : gebindeGrid.getRows()) {
            String gebindeName = (String) row.gebindeCombo.getSelectedItem();
            String istMenge = row.istMengeField.getText().trim();
            String kartonIst = row.kartonIstField.getText().trim();
            if (gebindeName != null && !"Bitte Auswählen".equals(gebindeName) && !gebindeName.trim().isEmpty()) {
                Map<String, Object> position = new HashMap<>();
                position.put("gebindeName", gebindeName);
                position.put("menge", istMenge.isEmpty() ? null : istMenge);
                position.put("karton", kartonIst.isEmpty() ? null : kartonIst);
                positions.add(position);
            }
        }
        return positions;
    }

    /**
     * Hands the saved ids to the LosService together with whether the production was newly created
     * and the auto-quantity setting.
     */
    private void fuehreNachbearbeitungChargeUndHerkunftManuelle(long prodId, long auftragIdParam, boolean neuErstellt) {
        chargeService.nachProduktionSpeichern(prodId, (int) auftragIdParam, neuErstellt,
                ProduktionErfassenVorlage.istAutoMengeEnabled());
    }

    /**
     * Updates the three provisional rows in place: date and remark on the main order, date, axes
     * and status on the order, date, status and accounts on the production; the three ids must all
     * be set or it throws.
     */
    private void aktualisiereVorabManuelleProduktionInDb(String status, ManuelleFormDaten form) throws SQLException {
        if (vorabHauptauftragId == null || vorabAuftragId == null || vorabProdId == null) {
            throw new IllegalStateException("Kein Vorab-Eintrag für Update");
        }
        String bemerkung = bemerkungArea != null ? bemerkungArea.getText().trim() : "";

        HauptauftragDTO ha = hauptauftragService.findById(vorabHauptauftragId.longValue());
        if (ha == null) throw new IllegalStateException("Hauptauftrag nicht gefunden");
        ha.setDatum(form.datum);
        ha.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);

        dto.AuftragDTO auf = auftragService.findById(vorabAuftragId.longValue());
        if (auf == null) throw new IllegalStateException("Auftrag nicht gefunden");
        // The order only knows BEENDET or BEGONNEN: any status other than BEENDET's value, such as
        // "begonnen" from the save button, becomes BEGONNEN, while the production receives the raw
        // status.
        String auftragStatus = AuftragStatus.BEENDET.dbValue().equals(status)
                ? AuftragStatus.BEENDET.dbValue()
                : AuftragStatus.BEGONNEN.dbValue();
        auf.setDatum(form.datum);
        auf.setRohstoff(form.art);
        auf.setVerarbeitung(form.haltbarkeit);
        auf.setFiltration(form.verarbeitung);
        auf.setStatus(auftragStatus);

        dto.ProduktionDTO prod = produktionService.findById(vorabProdId);
        if (prod == null) throw new IllegalStateException("Produktion nicht gefunden");
        prod.setProduktionsdatum(form.datum);
        prod.setStatus(status);
        // Accounts are written only when a Rohstoff account id exists, which holds only when the
        // account UI is on and validation required all three.
        if (form.artKategorieId != null) {
            prod.setArtKategorieId(form.artKategorieId);
            prod.setVerarbeitungKategorieId(form.verarbeitungKategorieId);
            prod.setFiltrationKategorieId(form.filtrationKategorieId);
        }

        List<Map<String, Object>> positions = bauePositionslisteAusGebindeZeilen();
        produktionService.speichereVorabProduktionAktualisierung(ha, auf, prod, positions, auftragStatus,
                vorabHauptauftragId > 0);
    }

    /**
     * Writes a started order and production early so a charge exists before the user saves; it
     * returns the charge id, or null after showing an error.
     */
    private String erstelleVorabManuelleProduktionInDb(ManuelleFormDaten form) throws SQLException {
        // Captured before haId changes: true when the dialog was bound to an existing main order,
        // which later limits rollback to deleting just the order.
        boolean vorabMitBestehendemHauptauftrag = hauptauftragId != -1;
        // Charge existiert bereits
        if (vorabAuftragId != null) {
            String existing = chargeService.findChargeIdByAuftrag(vorabAuftragId);
            if (existing != null && !existing.trim().isEmpty()) {
                return existing;
            }
        }
        String bemerkung = bemerkungArea != null ? bemerkungArea.getText().trim() : "";

        // Hauptauftrag (nur bei Neuanlage ohne bestehenden Hauptauftrag)
        int haId = hauptauftragId;
        // A main order is created only when the dialog is not bound to one; it starts as "offen"
        // with the remark, or null for an empty remark.
        if (haId == -1) {
            dto.HauptauftragDTO hauptauftragDTO = new dto.HauptauftragDTO();
            hauptauftragDTO.setKndId(kundenId);
            hauptauftragDTO.setDatum(form.datum);
            hauptauftragDTO.setStatus("offen");
            hauptauftragDTO.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);
            hauptauftragDTO.setDeleteStatus("active");
            haId = (int) hauptauftragService.erstelleHauptauftrag(hauptauftragDTO);
        }

        // Auftrag (immer neu für manuelle Produktion)
        dto.AuftragDTO auftragDTO = new dto.AuftragDTO();
        auftragDTO.setHauptauftragId((long) haId);
        auftragDTO.setKndId(kundenId);
        auftragDTO.setDatum(form.datum);
        auftragDTO.setRohstoff(form.art);
        auftragDTO.setVerarbeitung(form.haltbarkeit);
        auftragDTO.setFiltration(form.verarbeitung);
        auftragDTO.setStatus("begonnen");
        auftragDTO.setDeleteStatus("active");
        int newAuftragId = (int) auftragService.erstelleAuftrag(auftragDTO);

        // Produktion
        dto.ProduktionDTO produktionDTO = new dto.ProduktionDTO();
        produktionDTO.setAuftragId(newAuftragId);
        produktionDTO.setProduktionsdatum(form.datum);
        produktionDTO.setProduktionstyp(istEigenproduktionAktiv() ? "Eigenproduktion" : "Lohn");
        produktionDTO.setStatus("begonnen");
        if (form.artKategorieId != null) {
            produktionDTO.setArtKategorieId(form.artKategorieId);
            produktionDTO.setVerarbeitungKategorieId(form.verarbeitungKategorieId);
            produktionDTO.setFiltrationKategorieId(form.filtrationKategorieId);
        }
        long prodId = produktionService.erstelleProduktion(produktionDTO);

        List<Map<String, Object>> positions = bauePositionslisteAusGebindeZeilen();
        produktionspositionService.speicherePositionenMitGebindeNamen(prodId, positions);

        // Zustand für spätere endgültige Speicherung (UPDATE oder Rollback beim Schließen)
        vorabHauptauftragId = haId;
        vorabAuftragId = newAuftragId;
        vorabProdId = prodId;
        vorabAnBestehendemHauptauftrag = vorabMitBestehendemHauptauftrag;
        vorabAktiv = true;
        vorabMitErfolgreichemSpeichernAbgeschlossen = false;

        // Sets the main order and its sub-orders to active after the inserts.
        if (haId > 0) {
            hauptauftragService.setzeHauptauftragUndSubauftraegeAufActive(haId);
        }

        String chargeId = null;
        // A charge is generated only with auto-generation on; the lot number is tried regardless,
        // and its failure is only logged.
        if (core.TraceabilityConfig.isChargeAutoGenerateEnabled()) {
            chargeId = core.traceability.LosManager.generateChargeIdForMainDatabase((int) prodId);
            if (chargeId != null) {
                core.traceability.LosManager.ensureCreationDateSet(chargeId);
            }
        }
        try {
            core.traceability.LosManager.generateLosnummerForNewProduktion((int) prodId);
        } catch (Exception e) {
            logger.logWarning("ManuelleProduktionDialog: Losnummer bei Vorab-Anlage: " + e.getMessage());
        }

        if (chargeId != null && !chargeId.trim().isEmpty()) {
            logger.logInfo("ManuelleProduktionDialog: Vorab-Produktion angelegt, Charge " + chargeId);
            return chargeId;
        }
        // Reached without a charge: the provisional rows stay recorded, so dispose still rolls
        // them back if the user abandons the dialog.
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Die Charge konnte nicht erzeugt werden. Herkunft kann ohne Charge nicht gespeichert werden.\n"
                        + "Bitte prüfen Sie die Rückverfolgbarkeits-Einstellungen.",
                "Keine Charge", JOptionPane.ERROR_MESSAGE);
        return null;
    }

    /**
     * Finds or creates the charge the origin dialogs need, checking in order: a provisional order,
     * then an existing order id, then creating a provisional production from the current form.
     */
    private String stelleChargeFuerManuelleProduktionHerkunft() {
        if (!core.TraceabilityConfig.isTraceabilityEnabled()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Die Rückverfolgbarkeit ist deaktiviert.\nHerkunft kann nicht erfasst werden.",
                    "Rückverfolgbarkeit", JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        try {
            // Vorab-Produktion bereits angelegt
            if (vorabAuftragId != null) {
                // A charge already stored for the provisional order is reused, so repeated clicks
                // on the origin link do not create new rows.
                String chargeId = chargeService.findChargeIdByAuftrag(vorabAuftragId);
                if (chargeId != null && !chargeId.trim().isEmpty()) {
                    return chargeId;
                }
                if (!core.TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Es ist noch keine Charge hinterlegt und die automatische Charge-Erzeugung ist deaktiviert.",
                            "Keine Charge", JOptionPane.INFORMATION_MESSAGE);
                    return null;
                }
                if (vorabProdId != null) {
                    chargeId = core.traceability.LosManager.generateChargeIdForMainDatabase(vorabProdId.intValue());
                    if (chargeId != null && !chargeId.trim().isEmpty()) {
                        return chargeId;
                    }
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Die Charge konnte nicht erzeugt werden.",
                        "Charge", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // For an existing order the newest production's id is used to generate the charge,
            // whose creation date is then ensured.
            if (auftragId > 0) {
                String chargeId = chargeService.findChargeIdByAuftrag(auftragId);
                if (chargeId != null && !chargeId.trim().isEmpty()) {
                    return chargeId;
                }
                if (!core.TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Es ist noch keine Charge hinterlegt und die automatische Charge-Erzeugung ist deaktiviert.",
                            "Keine Charge", JOptionPane.INFORMATION_MESSAGE);
                    return null;
                }
                dto.ProduktionDTO prod = produktionService.findNeuesteByAuftrag(auftragId);
                if (prod == null) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Für diesen Auftrag liegt noch keine Produktion vor.\n"
                                    + "Bitte speichern Sie zuerst die Produktion.",
                            "Keine Produktion", JOptionPane.INFORMATION_MESSAGE);
                    return null;
                }
                chargeId = core.traceability.LosManager.generateChargeIdForMainDatabase((int) prod.getProdId());
                if (chargeId != null && !chargeId.trim().isEmpty()) {
                    core.traceability.LosManager.ensureCreationDateSet(chargeId);
                    return chargeId;
                }
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Die Charge konnte nicht erzeugt werden.",
                        "Charge", JOptionPane.ERROR_MESSAGE);
                return null;
            }

            // Parameterlos geöffnet: Herkunft soll zuerst, Etikett/Abschluss erst danach.
            // Deshalb wird vorab eine Produktion angelegt, damit eine Charge vorhanden ist.
            warteAufLaufendeStammdatenKontierung();
            ManuelleFormDaten form = liesValidierteManuelleFormdatenOderNull();
            if (form == null) return null;

            if (!core.TraceabilityConfig.isChargeAutoGenerateEnabled()) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Um die Herkunft zu erfassen, wird eine Charge benötigt.\n"
                                + "Bitte aktivieren Sie die automatische Charge-Erzeugung oder speichern Sie die Produktion zuerst.",
                        "Keine Charge", JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            // The packaging confirmation runs before any insert, so declining leaves the database
            // untouched.
            if (!bestaetigeSpeichernBeiVerpackungUeberMenge()) {
                return null;
            }
            return erstelleVorabManuelleProduktionInDb(form);
        } catch (Exception ex) {
            logger.logError("ManuelleProduktionDialog: Charge für Herkunft", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Prefers the saved order id, then the provisional one; 0 means no order exists yet.
     */
    private long aktuelleAuftragIdFuerSonstigesUndDruck() {
        if (auftragId > 0) {
            return auftragId;
        }
        if (vorabAuftragId != null && vorabAuftragId > 0) {
            return vorabAuftragId;
        }
        return 0;
    }

    private List<JComboBox<String>> gebindeCombosAusZeilen() {
        return gebindeGrid.combos();
    }

    private void zeigeHinweisUnvollstaendigeSonstigesGebinde() {
        // The predicate maps combo index i to the grid row at the same index so empty rows can be
        // skipped.
        ProduktionSonstigesGebindeUi.zeigeHinweisBeimLaden(this,
                aktuelleAuftragIdFuerSonstigesUndDruck(), gebindeCombosAusZeilen(),
                i -> gebindeGrid.getRows().get(i).istLeer());
    }

    private boolean istAbschlussWegenSonstigesGebindeBlockiert() {
        return ProduktionSonstigesGebindeUi.istAbschlussWegenSonstigesGebindeBlockiert(this,
                aktuelleAuftragIdFuerSonstigesUndDruck(), gebindeCombosAusZeilen(),
                i -> gebindeGrid.getRows().get(i).istLeer());
    }

    /**
     * Checks the grid before delegating to the label-print helper, which decides whether to print
     * and then saves with BEENDET; speichereProduktion repeats the grid and Sonstiges checks
     * itself.
     */
    private void handhabeAbschliessenKlick() {
        if (!gebindeGrid.validiereFuerBeenden(this)) {
            return;
        }
        ProduktionLabelPrintAbschluss.handhabeAbschliessenKlick(
                this,
                ProduktionLabelPrintAbschluss.istModulAktiv(lizenzManager),
                (int) aktuelleAuftragIdFuerSonstigesUndDruck(),
                this::istAbschlussWegenSonstigesGebindeBlockiert,
                drucke -> speichereProduktion(AuftragStatus.BEENDET.dbValue(), drucke));
    }

    /**
     * Receives the order id from the save context, so it prints for the order that was just
     * written.
     */
    private void druckeProduktionsetikettNachAbschluss(long aid) {
        ProduktionLabelPrintAbschluss.druckeProduktionsetikett(
                this, aid, dateSpinner, auftragService, kundeService, produktionService, chargeService);
    }

    /**
     * Stops silently when no charge is available, since the lookup has already shown the reason;
     * with no recorded origins the edit dialog opens, otherwise the overview.
     */
    private void oeffneHerkunftManuelleProduktion() {
        String chargeId = stelleChargeFuerManuelleProduktionHerkunft();
        if (chargeId == null || chargeId.trim().isEmpty()) return;
        try {
            Frame parent = SwingUtilities.getWindowAncestor(this) instanceof Frame
                    ? (Frame) SwingUtilities.getWindowAncestor(this)
                    : null;
            int anzahl = new service.HerkunftService().zaehleHerkunfteFuerCharge(chargeId);
            if (anzahl == 0) {
                new HerkunftBearbeitenDialog(parent, chargeId).setVisible(true);
            } else {
                new HerkunftUebersichtDialog(parent, chargeId, null).setVisible(true);
            }
        } catch (Exception ex) {
            logger.logError("ManuelleProduktionDialog: Herkunft-Dialog", ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Herkunft kann nicht geöffnet werden: " + ex.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Carries ids from the database phase to the post-processing and print phases of a save.
     */
    private static final class SpeicherKontext {
        final long prodId;
        final int auftragId;
        final boolean neuErstellt;

        SpeicherKontext(long prodId, int auftragId, boolean neuErstellt) {
            this.prodId = prodId;
            this.auftragId = auftragId;
            this.neuErstellt = neuErstellt;
        }
    }

    /**
     * With a provisional production it only updates those rows and reports them as not newly
     * created; otherwise it builds one request that creates or updates main order, order,
     * production and positions together.
     */
    private SpeicherKontext speichereManuelleProduktionInDb(String status, ManuelleFormDaten form)
            throws SQLException {
        if (vorabAuftragId != null && vorabProdId != null) {
            aktualisiereVorabManuelleProduktionInDb(status, form);
            return new SpeicherKontext(vorabProdId, vorabAuftragId, false);
        }

        String art = form.art;
        String haltbarkeit = form.haltbarkeit;
        String verarbeitung = form.verarbeitung;
        java.sql.Timestamp datum = form.datum;

        boolean istBeendet = AuftragStatus.BEENDET.dbValue().equals(status);
        String auftragStatus = istBeendet ? AuftragStatus.BEENDET.dbValue() : AuftragStatus.BEGONNEN.dbValue();
        List<Map<String, Object>> positions = bauePositionslisteAusGebindeZeilen();

        ProduktionService.KompletteProduktionAnlageAnfrage anfrage =
                new ProduktionService.KompletteProduktionAnlageAnfrage();
        anfrage.auftragStatus = auftragStatus;
        anfrage.positionen = positions;
        anfrage.produktionstypFuerNeuanlage = istEigenproduktionAktiv() ? "Eigenproduktion" : "Lohn";

        // With no order yet, a new one is created under either a new main order (built here with
        // status "offen") or the bound main order.
        if (auftragId == -1) {
            if (hauptauftragId == -1) {
                String bemerkung = bemerkungArea != null ? bemerkungArea.getText().trim() : "";
                dto.HauptauftragDTO hauptauftragDTO = new dto.HauptauftragDTO();
                hauptauftragDTO.setKndId(kundenId);
                hauptauftragDTO.setDatum(datum);
                hauptauftragDTO.setStatus("offen");
                hauptauftragDTO.setBemerkung(bemerkung.isEmpty() ? null : bemerkung);
                hauptauftragDTO.setDeleteStatus("active");
                anfrage.neuerHauptauftrag = hauptauftragDTO;
            } else {
                anfrage.bestehendeHauptauftragId = hauptauftragId;
            }

            dto.AuftragDTO auftragDTO = new dto.AuftragDTO();
            auftragDTO.setKndId(kundenId);
            auftragDTO.setDatum(datum);
            auftragDTO.setRohstoff(art);
            auftragDTO.setVerarbeitung(haltbarkeit);
            auftragDTO.setFiltration(verarbeitung);
            auftragDTO.setStatus(auftragStatus);
            auftragDTO.setDeleteStatus("active");
            anfrage.auftrag = auftragDTO;
            anfrage.auftragIstUpdate = false;
        } else {
            // An existing order is loaded and only its three axes are overwritten; its main order
            // comes from the bound id, else from the order itself.
            dto.AuftragDTO auftragDTO = auftragService.findById(auftragId);
            if (auftragDTO == null) {
                throw new SQLException("Auftrag mit ID " + auftragId + " nicht gefunden");
            }
            if (hauptauftragId > 0) {
                anfrage.bestehendeHauptauftragId = hauptauftragId;
            } else if (auftragDTO.getHauptauftragId() != null && auftragDTO.getHauptauftragId() > 0) {
                anfrage.bestehendeHauptauftragId = auftragDTO.getHauptauftragId();
            }
            auftragDTO.setRohstoff(art);
            auftragDTO.setVerarbeitung(haltbarkeit);
            auftragDTO.setFiltration(verarbeitung);
            anfrage.auftrag = auftragDTO;
            anfrage.auftragIstUpdate = true;
        }

        dto.ProduktionDTO produktionDTO = new dto.ProduktionDTO();
        produktionDTO.setProduktionsdatum(datum);
        produktionDTO.setStatus(status);
        if (form.artKategorieId != null) {
            produktionDTO.setArtKategorieId(form.artKategorieId);
            produktionDTO.setVerarbeitungKategorieId(form.verarbeitungKategorieId);
            produktionDTO.setFiltrationKategorieId(form.filtrationKategorieId);
        }
        anfrage.produktion = produktionDTO;

        // The returned ids are stored, so a later call updates the same order instead of creating
        // another.
        ProduktionService.KompletteProduktionAnlageErgebnis ergebnis =
                produktionService.speichereKompletteProduktionAnlage(anfrage);
        hauptauftragId = (int) ergebnis.getHauptauftragId();
        auftragId = (int) ergebnis.getAuftragId();
        if (ergebnis.isNeuErstellt()) {
            logger.logInfo("ManuelleProduktionDialog: Neue Produktion mit Prod_ID " + ergebnis.getProdId() + " erstellt");
        } else {
            logger.logInfo("ManuelleProduktionDialog: Bestehende Produktion mit Prod_ID " + ergebnis.getProdId() + " aktualisiert");
        }
        return new SpeicherKontext(ergebnis.getProdId(), auftragId, ergebnis.isNeuErstellt());
    }

    /**
     * The flags are set before dispose, otherwise dispose would treat the provisional rows as
     * abandoned and delete them.
     */
    private void schliesseSpeichernErfolgreichAb() {
        if (onSpeichernCallback != null) {
            try {
                onSpeichernCallback.run();
            } catch (Exception callbackException) {
                logger.logError("ManuelleProduktionDialog: Fehler im Callback", callbackException);
            }
        }
        vorabMitErfolgreichemSpeichernAbgeschlossen = true;
        vorabAktiv = false;
        dispose();
    }

    /**
     * Returns true once the background save has started, not when it has finished. Finishing needs
     * a valid grid and no blocked Sonstiges Gebinde; pending account lookups are awaited before
     * the form is read.
     */
    private boolean speichereProduktion(String status, boolean druckeEtikett) {
        if (AuftragStatus.BEENDET.dbValue().equals(status)
                && !gebindeGrid.validiereFuerBeenden(this)) {
            return false;
        }
        if (AuftragStatus.BEENDET.dbValue().equals(status)
                && istAbschlussWegenSonstigesGebindeBlockiert()) {
            return false;
        }

        warteAufLaufendeStammdatenKontierung();

        final ManuelleFormDaten form = liesValidierteManuelleFormdatenOderNull();
        if (form == null) return false;
        if (!bestaetigeSpeichernBeiVerpackungUeberMenge()) return false;

        final ManuelleProduktionDialog self = this;
        final ManuelleFormDaten formFinal = form;
        final boolean abschliessenFinal = AuftragStatus.BEENDET.dbValue().equals(status);
        final boolean druckeEtikettFinal = druckeEtikett;
        final String statusFinal = status;
        // A one-element array because lambdas only capture effectively final locals: the database
        // phase writes it, and post-processing and printing read it afterwards.
        final SpeicherKontext[] kontextHolder = new SpeicherKontext[1];

        // The traceability phase runs when finishing or printing; printing gets a task only when
        // requested, and success closes the dialog through schliesseSpeichernErfolgreichAb.
        if (!ProduktionSpeichernLoadingSupport.starteMitTraceabilityPhase(
                ProduktionSpeichernLoadingSupport.ladeTitel(abschliessenFinal, "Produktion erfassen"),
                ProduktionSpeichernLoadingSupport.threadName("ProduktionErfassen", abschliessenFinal),
                speicherSchutz,
                () -> kontextHolder[0] = speichereManuelleProduktionInDb(statusFinal, formFinal),
                () -> fuehreNachbearbeitungChargeUndHerkunftManuelle(
                        kontextHolder[0].prodId, kontextHolder[0].auftragId, kontextHolder[0].neuErstellt),
                abschliessenFinal || druckeEtikettFinal,
                null,
                druckeEtikettFinal ? (() -> druckeProduktionsetikettNachAbschluss(kontextHolder[0].auftragId)) : null,
                self::schliesseSpeichernErfolgreichAb,
                t -> {
                    // Non-SQL throwables are wrapped in an SQLException for the logger; the user
                    // sees the original message.
                    logger.logError("Fehler beim Speichern",
                            t instanceof SQLException ? (SQLException) t : new SQLException(t));
                    JOptionPane.showMessageDialog(self,
                            "Fehler beim Speichern: " + t.getMessage());
                })) {
            logger.logWarning("ManuelleProduktionDialog: Speichern bereits in Bearbeitung");
            return false;
        }
        return true;
    }

    /**
     * Setzt die Kunden-ID und Hauptauftrag-ID für die Erstellung eines neuen Postens für einen existierenden Hauptauftrag
     */
    public void setKundenIdUndHauptauftragId(int kundenId, int hauptauftragId) {
        // Binds the dialog to an existing customer and main order: own production and customer
        // search are locked, and the title names the main order. Because hauptauftragId is no
        // longer -1, a provisional production later rolls back only its order.
        this.kundenId = kundenId;
        this.hauptauftragId = hauptauftragId;
        
        // Eigenproduktion nicht erlaubt bei Auftragsbezug
        eigenproduktionUiGesperrt = true;
        if (checkEigenproduktion != null) {
            checkEigenproduktion.setSelected(false);
            checkEigenproduktion.setEnabled(false);
        }
        if (btnKundeSuchen != null) {
            btnKundeSuchen.setEnabled(false);
        }
        
        // Bei Auftragsbezug ist die Kundenauswahl gesperrt
        kundenComboBox.setEnabled(false);
        
        // Setze Dialog-Titel
        dialogBasisTitel = "Neuen Posten zu Auftrag " + hauptauftragId + " hinzufügen";
        setTitle(dialogBasisTitel);
        
        // Lade Kundendaten für Anzeige
        try {
            Kunde kunde = kundeService.findById(kundenId);
            if (kunde != null) {
                setKundenAnzeigeText(formatiereKundenAnzeige(kunde));
            }
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden der Kundendaten", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler beim Laden der Kundendaten: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Hilfsmethode zum Formatieren der Kundenanzeige
     */
    private static String formatiereKundenAnzeige(Kunde kunde) {
        // Builds the name as in the overview header, but trimmed, then adds "(postcode town code)"
        // with the display country code; for example postcode P, town O and a land mapped to code
        // C give "Name (P O C)", and null gives an empty string.
        if (kunde == null) return "";
        
        StringBuilder kundenName = new StringBuilder();
        if (kunde.isIstOrganisation()) {
            kundenName.append(KundeDisplayStrings.formatOrganisationMitZusatz(
                    kunde.getOrganisationsname(),
                    kunde.getOrganisationszusatz()));
        } else {
            String vorname = kunde.getVorname();
            String name = kunde.getName();
            if (vorname != null && !vorname.trim().isEmpty()) {
                kundenName.append(vorname.trim());
            }
            if (name != null && !name.trim().isEmpty()) {
                if (kundenName.length() > 0) {
                    kundenName.append(" ");
                }
                kundenName.append(name.trim());
            }
        }
        
        // Adresse hinzufügen (für ComboBox-Anzeige)
        String plz = kunde.getPlz();
        String ort = kunde.getOrt();
        String land = kunde.getLand();
        
        boolean hatAdresse = (plz != null && !plz.trim().isEmpty()) || (ort != null && !ort.trim().isEmpty()) || (land != null && !land.trim().isEmpty());
        if (hatAdresse) {
            kundenName.append(" (");
            if (plz != null && !plz.trim().isEmpty()) {
                kundenName.append(plz.trim());
            }
            if (ort != null && !ort.trim().isEmpty()) {
                if (plz != null && !plz.trim().isEmpty()) kundenName.append(" ");
                kundenName.append(ort.trim());
            }
            if (land != null && !land.trim().isEmpty()) {
                String countryCode = core.Config.getDisplayCountryCode(land.trim());
                if (countryCode != null && !countryCode.trim().isEmpty()) {
                    // A space precedes the country code only when postcode or town was written.
                    if (plz != null && !plz.trim().isEmpty() || ort != null && !ort.trim().isEmpty()) {
                        kundenName.append(" ");
                    }
                    kundenName.append(countryCode.trim());
                }
            }
            kundenName.append(")");
        }

        return kundenName.toString();
    }

    // --- Eigenproduktion (DB-Kunde id=1) ---

    private boolean istEigenproduktionAktiv() {
        // The checkbox is the only source of the own-production state.
        return checkEigenproduktion != null && checkEigenproduktion.isSelected();
    }

    /**
     * Switches between a chosen customer and the own business: activating stores the previous
     * customer and locks the search, deactivating restores both; a failed own-business check
     * unticks the box again.
     */
    private void setzeEigenproduktionModus(boolean aktiv) {
        if (eigenproduktionUiGesperrt) {
            if (checkEigenproduktion != null) {
                checkEigenproduktion.setSelected(false);
            }
            return;
        }
        if (aktiv) {
            // stelleEigenbetriebSicher setzt kundenId auf 1, daher vorher sichern
            int bisherigeKundenId = kundenId;
            if (!stelleEigenbetriebSicher()) {
                checkEigenproduktion.setSelected(false);
                return;
            }
            lohnKundenIdBackup = bisherigeKundenId;
            lohnKundenTextBackup = kundenComboBox.getText();
            kundenId = 1;
            setKundenAnzeigeText(baueEigenbetriebAnzeigeText());
            kundenComboBox.setEnabled(false);
            if (btnKundeSuchen != null) {
                btnKundeSuchen.setEnabled(false);
            }
        } else {
            kundenId = lohnKundenIdBackup;
            setKundenAnzeigeText(lohnKundenTextBackup != null ? lohnKundenTextBackup : "Bitte Kunde auswählen...");
            kundenComboBox.setEnabled(true);
            if (btnKundeSuchen != null) {
                btnKundeSuchen.setEnabled(true);
            }
        }
    }

    /**
     * Falls back to "Eigenbetrieb" when customer 1 is missing, formats to a blank text, or cannot
     * be loaded.
     */
    private String baueEigenbetriebAnzeigeText() {
        try {
            Kunde kunde = kundeService.findById(1L);
            if (kunde == null) {
                return "Eigenbetrieb";
            }
            String anzeige = formatiereKundenAnzeige(kunde);
            if (anzeige == null || anzeige.isBlank()) {
                return "Eigenbetrieb";
            }
            return anzeige;
        } catch (SQLException e) {
            logger.logError("Fehler beim Laden des Eigenbetriebs", e);
            return "Eigenbetrieb";
        }
    }

    /**
     * Makes sure customer 1 exists, offering the setup dialog and checking again once it closes;
     * on success it sets kundenId to 1 as a side effect, and any refusal or database error returns
     * false.
     */
    private boolean stelleEigenbetriebSicher() {
        try {
            Kunde kunde = kundeService.findById(1L);
            if (kunde == null) {
                int result = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                        "Der Eigenbetrieb ist nicht in der Datenbank vorhanden.\n\n"
                                + "Dies ist erforderlich für die Eigenproduktion.\n\n"
                                + "Möchten Sie den Eigenbetrieb jetzt einrichten?",
                        "Eigenbetrieb fehlt",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (result != JOptionPane.YES_OPTION) {
                    return false;
                }
                java.awt.Window setupOwner = SwingUtilities.getWindowAncestor(this);
                new FirstTimeSetupDialog(setupOwner instanceof JFrame ? (JFrame) setupOwner : null).setVisible(true);
                kunde = kundeService.findById(1L);
                if (kunde == null) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Der Eigenbetrieb konnte nicht eingerichtet werden.\n"
                                    + "Eigenproduktion ist nicht möglich.",
                            "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            kundenId = 1;
            return true;
        } catch (SQLException e) {
            logger.logError("Fehler beim Prüfen des Eigenbetriebs", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Prüfen des Eigenbetriebs: " + e.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    // --- Stammdatendaten-Kontierung ---
    
    /** Planung der Stammdatendaten-Auswahl (Rohstoff/Verarbeitung/Filtration) mit Debounce. */
    private void planeStammdatenKontierungImHintergrund() {
        // Each axis change clears the manual flag, so the automatic account assignment may
        // overwrite earlier choices again.
        if (!produktionskontenUiAktiv || comboRohstoffKategorie == null
                || stammdatenKontierungBeimLadenUnterdruecken) {
            return;
        }
        produktionskontenManuellGesetzt = false;
        if (stammdatenKontierungDebounce == null) {
            stammdatenKontierungDebounce = new javax.swing.Timer(180, e -> starteStammdatenKontierungWorker());
            stammdatenKontierungDebounce.setRepeats(false);
        }
        // Restarting the 180 ms timer means three changes 100 ms apart start one worker 180 ms
        // after the last change.
        stammdatenKontierungDebounce.restart();
    }
    
    /**
     * Stößt die Zuordnung der Produktionskonten (Rohstoff/Verarbeitung/Filtration)
     * aus den Stammdaten nach Änderung der Achsen erneut an.
     */
    private void aktualisiereProduktionskontenAusStammdatenNachAchsen() {
        // Called through invokeLater after a custom Rohstoff is registered, so it runs after the
        // current event has finished.
        planeStammdatenKontierungImHintergrund();
    }
    
    private void starteStammdatenKontierungWorker() {
        if (!produktionskontenUiAktiv || comboRohstoffKategorie == null
                || stammdatenKontierungBeimLadenUnterdruecken) {
            return;
        }
        // Combo values are read here on the event thread because Swing components must not be read
        // from the worker thread.
        final String artLabel = (String) artComboBox.getSelectedItem();
        final String haltb = (String) verarbeitungComboBox.getSelectedItem();
        final String verb = (String) filtrationComboBox.getSelectedItem();
        final int requestId = stammdatenKontierungSeq.incrementAndGet();
        // cancel(false) leaves the older worker running; the request id check keeps its result
        // from being applied.
        if (stammdatenKontierungWorker != null && !stammdatenKontierungWorker.isDone()) {
            // cancel(false) leaves the previous worker uninterrupted; the sequence check covers any
            // result it still returns.
            stammdatenKontierungWorker.cancel(false);
        }
        SwingWorker<StammdatenKontierungErgebnis, Void> worker = new SwingWorker<>() {
            @Override
            protected StammdatenKontierungErgebnis doInBackground() throws Exception {
                // Checked again after the queries, because a newer request may have started while
                // this one was reading the database.
                if (isCancelled() || requestId != stammdatenKontierungSeq.get()) {
                    return null;
                }
                // A blank or placeholder Rohstoff gives an all-null result.
                if (!istProduktartFuerStammdatenKontierung(artLabel)) {
                    return StammdatenKontierungErgebnis.leer();
                }
                // Each axis is looked up by its exact label and keeps its category id only when
                // nullIfUngueltig accepts it; a missing row or an invalid id leaves that account
                // null.
                Integer roh = ermittleRohstoffKategorieIdFuerProduktart(artLabel.trim());
                Integer verKat = null;
                if (haltb != null && !"Bitte auswählen".equals(haltb)) {
                    dto.VerarbeitungDTO hRow = verarbeitungService.findByBezeichnung(haltb.trim());
                    if (hRow != null) {
                        verKat = ProduktionskontoAuswahl.nullIfUngueltig(
                                hRow.getProdIstVerarbeitungKategorieId());
                    }
                }
                Integer filKat = null;
                if (verb != null && !"Bitte auswählen".equals(verb)) {
                    dto.FiltrationDTO vRow = filtrationService.findByBezeichnung(verb.trim());
                    if (vRow != null) {
                        filKat = ProduktionskontoAuswahl.nullIfUngueltig(
                                vRow.getProdIstFiltrationKategorieId());
                    }
                }
                if (isCancelled() || requestId != stammdatenKontierungSeq.get()) {
                    return null;
                }
                // Labels are formatted with their account here, off the event thread, so applying
                // the result needs no further queries.
                return new StammdatenKontierungErgebnis(
                        roh,
                        labelFuerKategorieFallsNoetig(roh),
                        verKat,
                        labelFuerKategorieFallsNoetig(verKat),
                        filKat,
                        labelFuerKategorieFallsNoetig(filKat));
            }

            @Override
            protected void done() {
                // Runs on the event thread and drops results that are cancelled, stale, or arrive
                // after the dialog stopped being displayable.
                if (isCancelled() || requestId != stammdatenKontierungSeq.get()
                        || !isDisplayable()) {
                    return;
                }
                try {
                    StammdatenKontierungErgebnis ergebnis = get();
                    if (ergebnis == null) {
                        return;
                    }
                    wendeStammdatenKontierungAn(ergebnis);
                } catch (java.util.concurrent.CancellationException ignored) {
                } catch (Exception e) {
                    // Failures are only logged as a warning; the combos keep their current values.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    logger.logWarning("ManuelleProduktionDialog: Stammdaten-Kontierung: " + cause.getMessage());
                }
            }
        };
        stammdatenKontierungWorker = worker;
        worker.execute();
    }

    private String labelFuerKategorieFallsNoetig(Integer kategorieId) throws SQLException {
        if (kategorieId == null) {
            return null;
        }
        return kategorieService.formatKategorieAnzeigeMitKonto(kategorieId);
    }

    /**
     * Only user selections count as manual; changes made while the result is applied, or while
     * loading is suppressed, are ignored.
     */
    private void markiereProduktionskontenManuell() {
        if (produktionskontenProgrammatisch || stammdatenKontierungBeimLadenUnterdruecken) {
            return;
        }
        produktionskontenManuellGesetzt = true;
    }

    /**
     * A manual choice wins over master data; the programmatic flag keeps the combo listeners from
     * marking these selections as manual.
     */
    private void wendeStammdatenKontierungAn(StammdatenKontierungErgebnis ergebnis) {
        if (produktionskontenManuellGesetzt) {
            return;
        }
        produktionskontenProgrammatisch = true;
        try {
            waehleKontoFallsNoetig(comboRohstoffKategorie, ergebnis.rohstoffId, ergebnis.rohstoffLabel);
            waehleKontoFallsNoetig(comboVerarbeitungKategorie, ergebnis.verarbeitungId, ergebnis.verarbeitungLabel);
            waehleKontoFallsNoetig(comboFiltrationKategorie, ergebnis.filtrationId, ergebnis.filtrationLabel);
        } finally {
            produktionskontenProgrammatisch = false;
        }
    }

    private void waehleKontoFallsNoetig(JComboBox<ProduktionskontoAuswahl.Item> combo,
                                        Integer id, String label) {
        // Leaves the combo alone when both ids are null or already equal; a null id with a current
        // selection still goes to waehle.
        Integer aktuell = ProduktionskontoAuswahl.getGewaehlteId(combo);
        if (id == null && aktuell == null) {
            return;
        }
        if (id != null && id.equals(aktuell)) {
            return;
        }
        ProduktionskontoAuswahl.waehle(combo, id, label, kategorieService);
    }

    /**
     * Called before reading the form for a save or provisional creation: a pending timer fires at
     * once, then the event thread waits up to 3 seconds for the worker and applies its result
     * directly; after a timeout it logs a warning and the current combo values are used.
     */
    private void warteAufLaufendeStammdatenKontierung() {
        if (stammdatenKontierungDebounce != null && stammdatenKontierungDebounce.isRunning()) {
            stammdatenKontierungDebounce.stop();
            starteStammdatenKontierungWorker();
        }
        SwingWorker<?, ?> worker = stammdatenKontierungWorker;
        if (worker == null || worker.isDone()) {
            return;
        }
        try {
            Object result = worker.get(3L, java.util.concurrent.TimeUnit.SECONDS);
            if (result instanceof StammdatenKontierungErgebnis && isDisplayable()
                    && !produktionskontenManuellGesetzt) {
                // done() may apply the same result again later, which changes nothing because
                // waehleKontoFallsNoetig skips equal ids.
                wendeStammdatenKontierungAn((StammdatenKontierungErgebnis) result);
            }
        } catch (java.util.concurrent.CancellationException ignored) {
        } catch (Exception e) {
            logger.logWarning("ManuelleProduktionDialog: Warten auf Kontierung: " + e.getMessage());
        }
    }

    /**
     * Result of one lookup: an id and display label per account, with null meaning no account
     * found; leer() is the result for a missing Rohstoff.
     */
    private static final class StammdatenKontierungErgebnis {
        final Integer rohstoffId;
        final String rohstoffLabel;
        final Integer verarbeitungId;
        final String verarbeitungLabel;
        final Integer filtrationId;
        final String filtrationLabel;

        StammdatenKontierungErgebnis(Integer rohstoffId, String rohstoffLabel,
                                     Integer verarbeitungId, String verarbeitungLabel,
                                     Integer filtrationId, String filtrationLabel) {
            this.rohstoffId = rohstoffId;
            this.rohstoffLabel = rohstoffLabel;
            this.verarbeitungId = verarbeitungId;
            this.verarbeitungLabel = verarbeitungLabel;
            this.filtrationId = filtrationId;
            this.filtrationLabel = filtrationLabel;
        }

        static StammdatenKontierungErgebnis leer() {
            return new StammdatenKontierungErgebnis(null, null, null, null, null, null);
        }
    }
    
    /**
     * Any non-blank label except the placeholder qualifies for a lookup.
     */
    private static boolean istProduktartFuerStammdatenKontierung(String artLabel) {
        if (artLabel == null || artLabel.isBlank()) {
            return false;
        }
        if ("Bitte auswählen".equals(artLabel)) {
            return false;
        }
        return true;
    }
    
    /**
     * True for "Sonstiges...", "Sonstiges" or any label starting with "Sonstiges: ".
     */
    private static boolean istSonstigesProduktartKontext(String artLabel) {
        if (artLabel == null) {
            return false;
        }
        if ("Sonstiges...".equals(artLabel) || "Sonstiges".equals(artLabel)) {
            return true;
        }
        return artLabel.startsWith("Sonstiges: ");
    }
    
    /**
     * Looks up the exact label first; custom labels without a valid account of their own fall back
     * to the "Sonstiges" Rohstoff's account, so "Sonstiges: X" inherits that account.
     */
    private Integer ermittleRohstoffKategorieIdFuerProduktart(String artLabelTrimmed) throws SQLException {
        if (artLabelTrimmed == null || artLabelTrimmed.isEmpty()) {
            return null;
        }
        RohstoffDTO artRow = rohstoffService.findByBezeichnung(artLabelTrimmed);
        Integer roh = null;
        if (artRow != null) {
            roh = ProduktionskontoAuswahl.nullIfUngueltig(artRow.getProdIstRohstoffKategorieId());
        }
        if (roh == null && istSonstigesProduktartKontext(artLabelTrimmed)) {
            RohstoffDTO sonstigesStamm = rohstoffService.findByBezeichnung("Sonstiges");
            if (sonstigesStamm != null) {
                roh = ProduktionskontoAuswahl.nullIfUngueltig(sonstigesStamm.getProdIstRohstoffKategorieId());
            }
        }
        return roh;
    }

    /**
     * Decides once, at construction, whether the production-account UI exists.
     */
    private static boolean istDatenauswertungFuerKontierungAktiv(LizenzManager lizenzManager) {
        return core.LicenseChecker.istProduktionskontierungAktiv(lizenzManager);
    }
    /**
     * Strips a leading "Sonstiges: " so "X" and "Sonstiges: X" register the same Rohstoff, adds
     * the combo item once, and schedules a fresh account lookup; it does not change the selection,
     * and a null id from registration changes nothing.
     */
    private void erstelleTemporaereProduktArt(String beschreibung) {
        if (beschreibung == null || beschreibung.trim().isEmpty()) {
            return;
        }
        
        beschreibung = beschreibung.trim();
        
        // Prüfe ob die Beschreibung bereits "Sonstiges: " enthält (aus einem vorherigen Aufruf)
        // und entferne das Prefix, um die benutzerdefinierte Beschreibung zu extrahieren
        if (beschreibung.startsWith("Sonstiges: ")) {
            beschreibung = beschreibung.substring("Sonstiges: ".length()).trim();
        }
        
        if (beschreibung.isEmpty()) {
            return;
        }
        
        // Registriere den Rohstoff in der Datenbank
        Integer rohstoffId = core.ProductConfigurationManager
                .getInstance()
                .addRohstoffAndGetId(beschreibung);
        
        if (rohstoffId != null) {
            // Füge den Rohstoff zur ComboBox hinzu, falls er noch nicht vorhanden ist
            String vollstaendigeBezeichnung = "Sonstiges: " + beschreibung;
            boolean itemVorhanden = false;
            for (int i = 0; i < artComboBox.getItemCount(); i++) {
                if (vollstaendigeBezeichnung.equals(artComboBox.getItemAt(i))) {
                    itemVorhanden = true;
                    break;
                }
            }
            
            if (!itemVorhanden) {
                artComboBox.addItem(vollstaendigeBezeichnung);
            }
            
            logger.logInfo("ManuelleProduktionDialog: Sonstiges-Produktart angelegt oder wiederverwendet - " +
                         "ID: " + rohstoffId + ", Bezeichnung: " + vollstaendigeBezeichnung);

            SwingUtilities.invokeLater(this::aktualisiereProduktionskontenAusStammdatenNachAchsen);
        }
    }

    /**
     * Stops the timer, orphans and cancels the worker, then deletes an abandoned provisional
     * production before closing.
     */
    @Override
    public void dispose() {
        if (stammdatenKontierungDebounce != null) {
            stammdatenKontierungDebounce.stop();
            stammdatenKontierungDebounce = null;
        }
        stammdatenKontierungSeq.incrementAndGet();
        if (stammdatenKontierungWorker != null) {
            stammdatenKontierungWorker.cancel(false);
            stammdatenKontierungWorker = null;
        }
        // Rollback deletes only the provisional order when it hangs under an existing main order,
        // otherwise the whole provisional main order; a failure is logged and the dialog closes
        // anyway.
        if (vorabAktiv
                && !vorabMitErfolgreichemSpeichernAbgeschlossen
                && vorabHauptauftragId != null && vorabAuftragId != null && vorabProdId != null) {
            try {
                if (vorabAnBestehendemHauptauftrag) {
                    auftragService.loescheAuftragKomplett(vorabAuftragId.longValue());
                    logger.logInfo("ManuelleProduktionDialog: Vorab-Auftrag " + vorabAuftragId
                            + " nach Abbruch ohne Speichern entfernt (bestehender Hauptauftrag).");
                } else {
                    hauptauftragService.loescheHauptauftragKomplett(vorabHauptauftragId.longValue());
                    logger.logInfo("ManuelleProduktionDialog: Vorab-Hauptauftrag " + vorabHauptauftragId
                            + " nach Abbruch ohne Speichern entfernt.");
                }
            } catch (SQLException e) {
                logger.logError("ManuelleProduktionDialog: Rollback der Vorab-Anlage fehlgeschlagen: "
                        + e.getMessage(), e);
            }
        }
        // The provisional state is cleared unconditionally, so a second dispose call deletes
        // nothing.
        vorabAktiv = false;
        vorabHauptauftragId = null;
        vorabAuftragId = null;
        vorabProdId = null;
        super.dispose();
    }
}
