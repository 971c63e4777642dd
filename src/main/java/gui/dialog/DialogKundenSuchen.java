/*
 * Lets the user find one customer and hands back its id. After a customer type is picked in the
 * combo box, the Suchen button sends the name and PLZ fields, and optionally a phone/email value,
 * to KundeService, then fills a read-only table with at most five matches. The three search paths
 * share one table, one row-to-id map and one miss counter. The normal search counts its misses; on
 * the second miss a consent prompt sends the next button press to the phone/email-only search. A
 * card layout shows a placeholder label whenever the model has no rows. Double-click or Auswählen
 * stores the mapped id and closes the dialog, and getSelectedKundeId then returns it; Kunden
 * bearbeiten opens an edit dialog for the mapped id instead.
 */
package gui.dialog;

import core.Config;

import gui.MainFrameClient;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import model.Kunde;

import service.KundeService;

import util.BaseDialog;
import util.LogManager;
import util.UIUtils;

/**
 * Normale und ultimative Telefon/E-Mail-Suche.
 */
public class DialogKundenSuchen extends BaseDialog {
    /**
     * Shared logger instance, used only in the catch blocks of the three search methods to record
     * database and unexpected errors together with the exception.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Names under which the two children of ergebnisTableCardHost are registered;
     * refreshErgebnisTableCard picks one of them from the current model's row count.
     */
    private static final String CARD_ERG_TABLE = "dlgKsTable";
    private static final String CARD_ERG_EMPTY = "dlgKsEmpty";

    /**
     * Same background for the placeholder label, its wrapper, the card host and the outer table
     * panel, so switching cards shows no change of colour around the result area.
     */
    private static final Color DLG_TABLE_PANEL_BG = new Color(240, 240, 240);
    /**
     * Placeholder text for the state before any search has produced rows; set at construction and
     * again when ladeTabelle receives three blank fields.
     */
    private static final String HTML_DLG_KS_EMPTY_INITIAL =
            "<html><div style='text-align:center'>Noch keine Treffer.<br>Bitte Kundentyp wählen, alle Pflichtfelder ausfüllen und „Suchen“ wählen.</div></html>";
    /**
     * Placeholder text after a search that returned no customers; each search method sets it
     * before the card refresh, so the empty card explains the miss instead of the initial hint.
     */
    private static final String HTML_DLG_KS_EMPTY_NO_MATCH =
            "<html><div style='text-align:center'>Keine Kunden für die aktuelle Suche.<br>Bitte Kriterien prüfen oder Kundentyp wechseln.</div></html>";

    /**
     * tfVorname is placed right after lblFeld1 and is read as feld1; tfNachname follows lblFeld2
     * and is read as feld2. tfTelefonEmail sits in the blue panel and is read by both phone/email
     * search paths.
     */
    private JTextField tfVorname, tfNachname, tfPLZ, tfTelefonEmail;
    /**
     * Result table whose model is replaced by every search, so the column count (four or five)
     * depends on the customer type chosen at the moment of the search.
     */
    private JTable tabelle;
    /**
     * Stays -1 until handleSelection stores a mapped customer id just before dispose, so a caller
     * reading getSelectedKundeId after Abbrechen or a window close gets -1.
     */
    private int selectedKundeId = -1;
    private MainFrameClient mainFrameClient;

    /**
     * Index 0 is a prompt entry that the search handler and the combo listener both treat like
     * null; the other two strings are compared literally in several methods to choose columns.
     */
    private JComboBox<String> cbKundenTyp;

    // Dynamische Labels für verschiedene Suchtypen
    private JLabel lblFeld1; // Nachname oder Organisationsname
    /**
     * The combo listener rewrites both caption texts when the type changes; the text fields keep
     * their positions and contents, so only the captions differ between customer types.
     */
    private JLabel lblFeld2; // Vorname oder Ansprechpartner
    /**
     * Its text never changes; it is always visible because its panel is shown from construction
     * on.
     */
    private JLabel lblTelefonEmail; // Telefon/E-Mail für verifizierte Suche

    // Panel für verschiedene Suchtypen
    private JPanel suchPanel;
    /**
     * Unlike suchPanel this panel is never hidden, so the phone/email field can be filled before a
     * type is chosen, although the Suchen button only appears with suchPanel.
     */
    private JPanel verifizierteSuchePanel; // Für Telefon/E-Mail-Felder

    // Suchbutton
    private JButton btnSuchen;

    // Statemachine für Suchlogik
    private int keineKundenZaehler = 0; // Zählt wie oft keine Kunden gefunden wurden

    /**
     * One service instance per dialog, created in the constructor; all three search paths call it
     * directly from the button listener, that is on the Swing event thread.
     */
    private final KundeService kundeService;
    // Mapping von Tabellenzeilen zu KundenNr
    private final Map<Integer, Integer> rowToCustomerIdMap = new HashMap<>();

    /**
     * CardLayout container holding the placeholder wrapper and the table scroll pane; it is
     * created in initUI before its first refresh, and every refresh call depends on it being set.
     */
    private JPanel ergebnisTableCardHost;
    /**
     * Label whose HTML text each search path sets before it asks for the empty card.
     */
    private JLabel ergebnisEmptyPlaceholder;

    /**
     * Creates the service, sets size and position, then builds the component tree in initUI; no
     * search runs until the user presses Suchen.
     */
    public DialogKundenSuchen(MainFrameClient mainFrameClient) {
        super(mainFrameClient, "Kundensuche", true);
        this.kundeService = new KundeService();
        this.mainFrameClient = mainFrameClient;

        // Fixed 1500 x 700 size; the rows below use fixed preferred heights rather than a packed
        // layout.
        setSize(1500, 700);
        // Centres on the main frame. It comes after setSize, so the final size is used for
        // centring.
        setLocationRelativeTo(mainFrameClient);

        initUI();
    }

    /**
     * Builds four stacked rows (type, normal search, verified search, results) plus a button row,
     * wires every listener, and leaves suchPanel hidden until a type is chosen. Order matters: the
     * labels and text fields must exist before the combo listener can fire, and the table must
     * exist before the card host is first refreshed.
     */
    private void initUI() {
        // Beschreibungstext hinzufügen
        JPanel beschreibungPanel = new JPanel(new BorderLayout());
        beschreibungPanel.setBackground(Config.getAppContentBgColor());
        beschreibungPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 2, 20)); // Kleinere Abstände
        // Width 0 lets BorderLayout stretch the panel; only the 30-pixel height is meant to hold.
        beschreibungPanel.setPreferredSize(new Dimension(0, 30)); // Sehr kompakt
        JLabel beschreibungLabel = new JLabel("Geben Sie die Suchkriterien ein und wählen Sie ihren Namen aus der Liste aus:");
        beschreibungLabel.setFont(Config.getAppFont().deriveFont(Font.BOLD, 16f));
        // Theme colour on the instruction text, the same colour createStyledButton uses for
        // primary buttons.
        beschreibungLabel.setForeground(Config.getAppButtonThemeColor());
        beschreibungPanel.add(beschreibungLabel, BorderLayout.CENTER);
        // contentPanel comes from BaseDialog; the description goes NORTH here, and
        // mainContentPanel is later added CENTER, below it.
        contentPanel.add(beschreibungPanel, BorderLayout.NORTH);

        // Labels für Felder mit einheitlicher Größe
        JLabel lblTyp = new JLabel("Typ:");
        // 16 pt bold for the type caption, while the field captions below use 18 pt.
        Font labelFont = Config.getAppFont().deriveFont(Font.BOLD, 16f);
        lblTyp.setFont(labelFont);

        // Initial captions match the Privatkunden wording; the combo listener sets them again on
        // every real type selection.
        lblFeld1 = new JLabel("Nachname:");
        lblFeld2 = new JLabel("Vorname:");
        JLabel lblPLZ = new JLabel("PLZ:");
        lblTelefonEmail = new JLabel("Telefon (Tel1/Mobil):");

        // Alle Labels mit einheitlicher Schriftgröße für bessere Lesbarkeit
        Font labelFont18 = Config.getAppFont().deriveFont(Font.BOLD, 18f);
        lblFeld1.setFont(labelFont18);
        lblFeld2.setFont(labelFont18);
        lblPLZ.setFont(labelFont18);
        lblTelefonEmail.setFont(labelFont18);

        // Widths come from createStyledTextField: 12 columns give 12 x 8 + 20 = 116 pixels, and
        // the 8 columns of the PLZ field give 84 pixels.
        tfVorname = createStyledTextField(12);
        tfNachname = createStyledTextField(12);
        tfPLZ = createStyledTextField(8);
        tfTelefonEmail = createStyledTextField(12);

        // Suchen-Button initialisieren

        btnSuchen = createStyledButton("Suchen", true);
        // Replaces the 0 x 40 minimum set in createStyledButton with a fixed 120 x 35 for the
        // preferred, minimum and maximum size alike.
        btnSuchen.setPreferredSize(new Dimension(120, 35));
        btnSuchen.setMinimumSize(new Dimension(120, 35));
        btnSuchen.setMaximumSize(new Dimension(120, 35));

        // Order of checks: a customer type must be chosen, then at least one of the three text
        // fields must be filled. With an empty phone/email field the normal search runs. Once
        // keineKundenZaehler has reached 2, the phone/email field is required and
        // ultimativeTelefonSuche runs; before that a filled field gives the refined search.
        btnSuchen.addActionListener(e -> {
            // A null or prompt selection stops the handler before any field is read, so the
            // service is never called without a real type.
            String selectedTyp = (String) cbKundenTyp.getSelectedItem();
            if (selectedTyp == null || "-- Bitte wählen --".equals(selectedTyp)) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte wählen Sie zuerst aus, ob Sie nach Privatkunden oder Organisationskunden suchen möchten.",
                        "Kundentyp auswählen",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Prüfe dass mindestens ein Feld ausgefüllt sein muss
            String feld1 = tfVorname.getText().trim();
            String feld2 = tfNachname.getText().trim();
            String plz = tfPLZ.getText().trim();
            // hasInput ignores the phone/email field: even the phone/email-only path needs a name
            // or PLZ value to get past this check.
            boolean hasInput = !(feld1.isEmpty() && feld2.isEmpty() && plz.isEmpty());

            if (!hasInput) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Bitte geben Sie mindestens ein Suchkriterium ein (Name, PLZ, Ort, Telefon, E-Mail, …).",
                        "Suchkriterien",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Für Telefon/E-Mail-Suche muss auch das verifizierte Panel ausgefüllt sein
            if (!tfTelefonEmail.getText().trim().isEmpty() || keineKundenZaehler >= 2) {
                // The field is read again because the outer condition may have been true only
                // through the counter; with an empty field at counter 2 or more, the user is asked
                // for a value and the field gets focus.
                String telefonEmail = tfTelefonEmail.getText().trim();
                if (telefonEmail.isEmpty()) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte geben Sie eine Telefonnummer oder E-Mail-Adresse ein, um die Suche zu verfeinern.",
                            "Telefon/E-Mail erforderlich",
                            JOptionPane.WARNING_MESSAGE);
                    tfTelefonEmail.requestFocus();
                    return;
                }
                // ladeKundenInTabelle receives the names, the PLZ and the value together, while
                // ultimativeTelefonSuche reads only the field and the type, so the name and PLZ
                // values checked above do not reach it.
                if (keineKundenZaehler >= 2) {
                    // Ultimative Suche durchführen
                    ultimativeTelefonSuche();
                } else {
                    // Verfeinerte Suche mit Telefonnummer
                    ladeKundenInTabelle(feld1, feld2, plz, telefonEmail);
                }
            } else {
                // Normale Suche
                ladeTabelle(feld1, feld2, plz);
            }
        });

        // Erste Dialogzeile: Typ-Dropdown (kleiner)
        JPanel typPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)); // Kleinerer vertikaler Abstand
        typPanel.setBackground(Config.getAppContentBgColor());
        typPanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20)); // Kleinere vertikale Ränder
        typPanel.setPreferredSize(new Dimension(0, 35)); // Feste Höhe für bessere Ausrichtung
        // Type caption and combo box share a left-aligned flow row with 5-pixel gaps.
        typPanel.add(lblTyp);

        // JComboBox für Kundentyp-Auswahl
        cbKundenTyp = new JComboBox<>(new String[]{"-- Bitte wählen --", "Privatkunden", "Organisationskunden"});
        // 14 pt bold and 180 x 36, slightly taller than the text fields, so the selection stays
        // readable in the compact 35-pixel row.
        cbKundenTyp.setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        cbKundenTyp.setPreferredSize(new Dimension(180, 36));
        // Runs on each selection change. The prompt entry hides suchPanel and with it the Suchen
        // button; either real type shows it and sets the captions. Field contents survive type
        // changes, so the next search uses the old text under the new captions.
        cbKundenTyp.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String selectedTyp = (String) cbKundenTyp.getSelectedItem();
                if ("-- Bitte wählen --".equals(selectedTyp) || selectedTyp == null) {
                    // Suchfelder ausblenden
                    suchPanel.setVisible(false);
                } else {
                    // Privatkunden captions; any other non-prompt selection falls to the
                    // organisation captions below.
                    if ("Privatkunden".equals(selectedTyp)) {
                        lblFeld1.setText("Nachname:");
                        lblFeld2.setText("Vorname:");
                    } else {
                        lblFeld1.setText("Organisationsname:");
                        lblFeld2.setText("Ansprechpartner:");
                    }
                    // suchPanel changes from hidden to shown inside a vertical BoxLayout, so
                    // revalidate is needed to reserve its 90 pixels, and repaint makes the change
                    // visible at once.
                    suchPanel.setVisible(true);
                    suchPanel.revalidate();
                    suchPanel.repaint();

                    // Focus auf erstes Feld setzen
                    SwingUtilities.invokeLater(() -> {
                        // Deferred with invokeLater so the focus request runs after the pending
                        // visibility and layout change; tfVorname is the first field in the row.
                        tfVorname.requestFocus();
                    });
                }
            }
        });
        typPanel.add(cbKundenTyp);

        // Zweite Dialogzeile: Suchfelder (größer)
        suchPanel = new JPanel(new BorderLayout(10, 5)); // Kleinere vertikale Abstände
        suchPanel.setBackground(Color.WHITE);
        // Grey titled line border around inner padding of 10/15 pixels; the title font matches the
        // blue panel's title.
        suchPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.GRAY, 1), "Normale Suche",
                        TitledBorder.LEFT, TitledBorder.TOP,
                        Config.getAppFont().deriveFont(Font.BOLD, 14f)),
                BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
        // Preferred, minimum and maximum height are all 90, so the vertical BoxLayout of
        // mainContentPanel keeps this row at 90 pixels while its width may grow up to
        // Integer.MAX_VALUE.
        suchPanel.setPreferredSize(new Dimension(0, 90)); // Höhe für Suchpanel
        suchPanel.setMinimumSize(new Dimension(0, 90));
        suchPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 90));
        suchPanel.setOpaque(true);

        // Horizontales Panel für die Suchfelder
        JPanel fieldsPanel = new JPanel();
        // An X_AXIS BoxLayout honours the fixed maximum sizes set by createStyledTextField, so the
        // fields keep their widths instead of filling the row.
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.X_AXIS)); // Horizontal anordnen
        fieldsPanel.setBackground(Color.WHITE);
        fieldsPanel.setOpaque(true);
        fieldsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Felder horizontal anordnen
        fieldsPanel.add(lblFeld1);
        // Order in this row is caption, field, caption, field, PLZ caption, PLZ field, with
        // 5-pixel struts between them.
        fieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        fieldsPanel.add(tfVorname);
        fieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        fieldsPanel.add(lblFeld2);
        fieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        fieldsPanel.add(tfNachname);
        fieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        fieldsPanel.add(lblPLZ);
        fieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        fieldsPanel.add(tfPLZ);

        // Panel zum BorderLayout hinzufügen
        suchPanel.add(fieldsPanel, BorderLayout.CENTER);
        // Suchen sits EAST in suchPanel, so hiding suchPanel also hides the only control that
        // starts a search.
        suchPanel.add(btnSuchen, BorderLayout.EAST);

        // Verifizierte Suche Panel in Hellblau erstellen
        verifizierteSuchePanel = new JPanel(new BorderLayout(10, 5)); // Kleinere vertikale Abstände
        // The same light blue is set on telefonFieldsPanel, so the opaque inner panel blends into
        // this one.
        verifizierteSuchePanel.setBackground(new Color(173, 216, 230)); // Hellblau
        // Blue 2-pixel titled border, thicker than the grey 1-pixel border of suchPanel.
        verifizierteSuchePanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(100, 149, 237), 2), "Verifizierte Suche",
                        TitledBorder.LEFT, TitledBorder.TOP,
                        Config.getAppFont().deriveFont(Font.BOLD, 14f)),
                BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
        // Fixed 70-pixel height, 20 less than suchPanel, held by the same preferred, minimum and
        // maximum trio.
        verifizierteSuchePanel.setPreferredSize(new Dimension(0, 70)); // Höhe für Suchpanel
        verifizierteSuchePanel.setMinimumSize(new Dimension(0, 70));
        verifizierteSuchePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 70));
        verifizierteSuchePanel.setOpaque(true);

        // Telefon/E-Mail-Felder im verifizierten Panel
        JPanel telefonFieldsPanel = new JPanel();
        telefonFieldsPanel.setLayout(new BoxLayout(telefonFieldsPanel, BoxLayout.X_AXIS));
        telefonFieldsPanel.setBackground(new Color(173, 216, 230)); // Hellblau
        telefonFieldsPanel.setOpaque(true);
        telefonFieldsPanel.add(lblTelefonEmail);
        telefonFieldsPanel.add(Box.createHorizontalStrut(5)); // Kleiner Abstand
        telefonFieldsPanel.add(tfTelefonEmail);
        telefonFieldsPanel.add(Box.createHorizontalGlue()); // Schiebt Felder nach links

        // Panel zum verifizierten Suchpanel hinzufügen
        verifizierteSuchePanel.add(telefonFieldsPanel, BorderLayout.CENTER);
        // Visible from construction on, independent of the type combo box.
        verifizierteSuchePanel.setVisible(true); // Als einheitliches Panel

        // Suchpanel zunächst unsichtbar machen
        suchPanel.setVisible(false);

        // Created empty; styleTable sets single selection, so handleSelection and
        // bearbeiteAusgewaehltenKunden each deal with exactly one selected row.
        tabelle = new JTable();
        styleTable();

        // Wertelisten-Tabelle anfangs komplett leer (keine Dummy-Zeile)
        DefaultTableModel emptyModel = new DefaultTableModel(
                new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"}, 0) {
            // Every model in this class returns false here, so a double-click selects a row
            // instead of starting a cell editor, which the double-click listener below relies on.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Zero rows means the first card refresh shows the placeholder with the initial text.
        tabelle.setModel(emptyModel);
        // The map is kept in step with each model swap; an empty model needs an empty map, so no
        // stale id can be looked up.
        rowToCustomerIdMap.clear();

        // Tabellenhintergrund
        tabelle.setBackground(Color.WHITE);
        tabelle.setOpaque(true);
        tabelle.setBorder(null); // Entferne Border um sicher zu gehen
        // Called after every setModel in this class: the header font and border are set again
        // after the UIUtils styling.
        reapplyTableChrome();

        // Doppelklick-Listener hinzufügen
        tabelle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // Only the second click of a double-click acts; a single click just moves the
                // selection.
                if (evt.getClickCount() == 2) {
                    handleSelection();
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(tabelle);
        // Dezente Hintergrundfarbe, nicht weiß
        scrollPane.setBackground(new Color(245, 245, 245));
        scrollPane.setOpaque(true);
        // 15-pixel empty border around the viewport, inside the 10-pixel border of tablePanel.
        scrollPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Maximale Höhe für maximal 5 Zeilen + Header setzen
        int rowHeight = 26; // Standard-Höhe einer Zeile
        int headerHeight = 50;
        // Worked height: 5 x 26 + 50 + 30 = 210 pixels, used for both the scroll pane and the
        // placeholder wrapper, so the result area keeps its height when the cards switch.
        int maxTableHeight = (5 * rowHeight) + headerHeight + 30; // 5 Zeilen + Header + Padding

        // Width 0 leaves the width to the parent layout; only the 210-pixel height is meant to
        // hold.
        scrollPane.setPreferredSize(new Dimension(0, maxTableHeight));
        scrollPane.setMaximumSize(new Dimension(0, maxTableHeight)); // Max 5 Zeilen + Header

        // The label is built by UIUtils; its background is then set to the shared grey of the card
        // host.
        ergebnisEmptyPlaceholder = UIUtils.createTableEmptyPlaceholder(HTML_DLG_KS_EMPTY_INITIAL);
        ergebnisEmptyPlaceholder.setBackground(DLG_TABLE_PANEL_BG);
        JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(DLG_TABLE_PANEL_BG);
        emptyWrap.add(ergebnisEmptyPlaceholder, BorderLayout.CENTER);
        // Same 210-pixel height as the scroll pane, with unbounded width.
        emptyWrap.setPreferredSize(new Dimension(0, maxTableHeight));
        emptyWrap.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxTableHeight));

        // The empty wrapper is added first, and CardLayout shows the first added card by default,
        // so the placeholder is visible even before the refresh below.
        ergebnisTableCardHost = new JPanel(new CardLayout());
        ergebnisTableCardHost.setBackground(DLG_TABLE_PANEL_BG);
        ergebnisTableCardHost.add(emptyWrap, CARD_ERG_EMPTY);
        ergebnisTableCardHost.add(scrollPane, CARD_ERG_TABLE);
        // The model has 0 rows at this point, so the placeholder card with the initial text is
        // shown.
        refreshErgebnisTableCard();

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBackground(DLG_TABLE_PANEL_BG);
        tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The card host fills tablePanel, which in turn is one row of mainContentPanel.
        tablePanel.add(ergebnisTableCardHost, BorderLayout.CENTER);

        // Dritte Dialogzeile: Drei Buttons horizontal
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
        // Width 0 with a fixed 50-pixel height; the buttons inside keep their own 40-pixel
        // heights.
        buttonPanel.setPreferredSize(new Dimension(0, 50)); // Sehr kompakt

        // Auswählen-Button
        JButton btnAuswählen = createStyledButton("Auswählen", true);
        btnAuswählen.setPreferredSize(new Dimension(170, 40));
        btnAuswählen.setMinimumSize(new Dimension(170, 40));
        // Same path as a double-click on a row: stores the mapped id and closes.
        btnAuswählen.addActionListener(e -> handleSelection());

        // Kunden bearbeiten-Button
        JButton btnBearbeiten = createStyledButton("Kunden bearbeiten", false);
        btnBearbeiten.setPreferredSize(new Dimension(170, 40));
        btnBearbeiten.setMinimumSize(new Dimension(170, 40));
        // Opens the edit dialog for the mapped id without closing this dialog or changing
        // selectedKundeId.
        btnBearbeiten.addActionListener(e -> bearbeiteAusgewaehltenKunden());

        // Abbrechen-Button (kleiner)
        JButton btnAbbrechen = createStyledButton("Abbrechen", false);
        btnAbbrechen.setPreferredSize(new Dimension(150, 40));
        btnAbbrechen.setMinimumSize(new Dimension(150, 40));
        // Closes without setting selectedKundeId, so the caller reads -1.
        btnAbbrechen.addActionListener(e -> dispose());

        // Glue at both ends centres the three buttons with 10-pixel struts between them.
        buttonPanel.add(Box.createHorizontalGlue()); // Mittig ausrichten
        buttonPanel.add(btnAuswählen);
        buttonPanel.add(Box.createHorizontalStrut(10)); // Kleiner Abstand
        buttonPanel.add(btnBearbeiten);
        buttonPanel.add(Box.createHorizontalStrut(10)); // Kleiner Abstand
        buttonPanel.add(btnAbbrechen);
        buttonPanel.add(Box.createHorizontalGlue()); // Mittig ausrichten

        // Hauptpanel mit vertikalem Layout (BoxLayout.Y_AXIS)
        JPanel mainContentPanel = new JPanel();
        mainContentPanel.setLayout(new BoxLayout(mainContentPanel, BoxLayout.Y_AXIS));
        // Every row above sets its own background; this one shows only in the strut gaps between
        // them.
        mainContentPanel.setBackground(Config.getAppContentBgColor());

        // Alle Zeilen vertikal anordnen
        mainContentPanel.add(typPanel);
        // Vertical struts of 5, 5, 5 and 1 pixels separate the rows; their order here is the
        // visual order.
        mainContentPanel.add(Box.createVerticalStrut(5)); // Kleiner Abstand zwischen Typ und Suchpanel
        mainContentPanel.add(suchPanel);
        mainContentPanel.add(Box.createVerticalStrut(5)); // Kleiner Abstand zwischen Suche und verifizierter Suche
        mainContentPanel.add(verifizierteSuchePanel);
        mainContentPanel.add(Box.createVerticalStrut(5)); // Kleiner Abstand zwischen Suche und Tabelle
        mainContentPanel.add(tablePanel);
        mainContentPanel.add(Box.createVerticalStrut(1)); // Minimaler Abstand zwischen Tabelle und Buttons
        mainContentPanel.add(buttonPanel);

        // Alles zum Dialog hinzufügen
        contentPanel.add(mainContentPanel, BorderLayout.CENTER);
    }

    /**
     * Returns a single-line field whose preferred, minimum and maximum sizes are all width x 30,
     * with width = columns x 8 + 20. The equal sizes let the X_AXIS BoxLayouts keep each field at
     * its width.
     */
    private JTextField createStyledTextField(int columns) {
        JTextField textField = new JTextField(columns);
        textField.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 14f));

        // Einheitliche Höhe und Breite für gleich lange Eingabefelder
        int width = columns * 8 + 20; // Breite basierend auf Spaltenanzahl
        textField.setPreferredSize(new Dimension(width, 30));
        textField.setMinimumSize(new Dimension(width, 30));
        textField.setMaximumSize(new Dimension(width, 30));

        // A line border with 3/8 inner padding replaces the look-and-feel border of the field.
        textField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 1),
                BorderFactory.createEmptyBorder(3, 8, 3, 8)
        ));
        return textField;
    }

    /**
     * Builds a button whose colours depend on isPrimary: the theme colour with white text, or
     * light grey with dark grey text. The mouse listener below darkens the background on hover and
     * restores the start colour on exit, so the colours here and in both listener methods must
     * stay in step.
     */
    private JButton createStyledButton(String text, boolean isPrimary) {
        JButton button = new JButton(text);
        button.setFont(Config.getAppButtonFont().deriveFont(Font.BOLD, 16f));
        button.setFocusPainted(true);
        button.setMargin(new Insets(8, 20, 8, 20));
        // Minimum height 40 only; the callers override the whole minimum size for Suchen and the
        // three bottom buttons.
        button.setMinimumSize(new Dimension(0, 40));
        button.setHorizontalAlignment(SwingConstants.CENTER);

        if (isPrimary) {
            button.setBackground(Config.getAppButtonThemeColor());
            button.setForeground(Color.WHITE);
        } else {
            button.setBackground(new Color(240, 240, 240));
            button.setForeground(new Color(50, 50, 50));
        }

        // Größere und auffälligere Border
        button.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Config.getAppBorderColor(), 3), // Dickere Border
                BorderFactory.createEmptyBorder(12, 32, 12, 32) // Mehr Padding
        ));

        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                if (isPrimary) {
                    // darker() of the theme colour, computed again on each entry; mouseExited
                    // restores the plain theme colour.
                    button.setBackground(Config.getAppButtonThemeColor().darker());
                } else {
                    // Non-primary hover grey 220, one step darker than the resting 240 set above.
                    button.setBackground(new Color(220, 220, 220));
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                if (isPrimary) {
                    button.setBackground(Config.getAppButtonThemeColor());
                } else {
                    button.setBackground(new Color(240, 240, 240));
                }
            }
        });

        return button;
    }

    /**
     * Single selection makes getSelectedRow name the only selected row. The font set here is for
     * the cells; the header font is set in reapplyTableChrome.
     */
    private void styleTable() {
        tabelle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabelle.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 14f)); // Gleichmäßige Schriftgröße
    }

    /**
     * Runs after each setModel: UIUtils styles the table first, then the header font and padding
     * are set, so these later calls decide the final header look.
     */
    private void reapplyTableChrome() {
        UIUtils.applyCatalogTableChrome(tabelle);
        tabelle.getTableHeader().setFont(Config.getAppFont().deriveFont(Font.BOLD, 14f));
        tabelle.getTableHeader().setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
    }

    /**
     * Chooses the card only from the current model's row count, so callers must install the new
     * model and, for empty results, set the placeholder text before calling it.
     */
    private void refreshErgebnisTableCard() {
        CardLayout cl = (CardLayout) ergebnisTableCardHost.getLayout();
        if (tabelle.getModel().getRowCount() == 0) {
            cl.show(ergebnisTableCardHost, CARD_ERG_EMPTY);
        } else {
            cl.show(ergebnisTableCardHost, CARD_ERG_TABLE);
        }
        // revalidate and repaint make the card switch show at once.
        ergebnisTableCardHost.revalidate();
        ergebnisTableCardHost.repaint();
    }

    /**
     * Breite setzen, falls die Spalte im Modell vorhanden ist.
     */
    private static void setColumnWidthIfPresent(JTable table, int columnIndex, int width) {
        // Bounds check against the table's current column count; an index outside 0 to count - 1
        // is ignored instead of throwing.
        if (columnIndex >= 0 && columnIndex < table.getColumnCount()) {
            table.getColumnModel().getColumn(columnIndex).setPreferredWidth(width);
        }
    }

    /**
     * Normal search: asks the service for matches of the names and PLZ with an empty phone/email
     * argument, builds at most five rows and records each row's customer id. A hit resets
     * keineKundenZaehler; a miss increments it, empties the table and shows the plain no-result
     * dialog on the first miss or the consent prompt on the second.
     */
    private void ladeTabelle(String feld1, String feld2, String plz) {
        // Three blank inputs reset the table to an empty model with the initial placeholder and
        // never reach the service.
        if ((feld1 == null || feld1.trim().isEmpty()) &&
                (feld2 == null || feld2.trim().isEmpty()) &&
                (plz == null || plz.trim().isEmpty())) {
            DefaultTableModel emptyModel = new DefaultTableModel(
                    new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "Telefon"}, 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            tabelle.setModel(emptyModel);
            rowToCustomerIdMap.clear();
            reapplyTableChrome();
            ergebnisEmptyPlaceholder.setText(HTML_DLG_KS_EMPTY_INITIAL);
            refreshErgebnisTableCard();
            return;
        }

        // typ is read from the combo box again, so the column layout follows the selection at the
        // moment of the search.
        String typ = (String) cbKundenTyp.getSelectedItem();
        // Spalten abhängig vom Kundentyp (ohne Telefon, ohne Mail)
        String[] spalten;
        // Organisation results get five columns, private results four; the same choice is repeated
        // in the two other search methods.
        if ("Organisationskunden".equals(typ)) {
            spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land"};
        } else {
            spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"};
        }

        // Alte Mappings löschen
        rowToCustomerIdMap.clear();

        // Built off-screen and installed only if at least one customer row was added.
        DefaultTableModel tableModel = new DefaultTableModel(spalten, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        try {
            // Verwende den spezialisierten Methodenaufruf für den normalen Client-Dialog
            List<Kunde> kunden = kundeService.sucheKundenNormaleClientSuche(feld1, feld2, plz, typ, "");
            // Counts the customers added; the loop stops when the count reaches five, so a sixth
            // and any later match returned by the service are not shown.
            int gefundeneKunden = 0;
            final int maxEintraege = 5; // Nur 5 Einträge anzeigen

            for (Kunde kunde : kunden) {
                if (gefundeneKunden >= maxEintraege) break; // Stoppe bei 5 Einträgen
                // Per-customer try: if reading or joining one customer's fields throws, the catch
                // swallows it and the loop moves on; the counter is raised only after those steps,
                // so such a customer is not counted.
                try {
                    // Anrede
                    String anrede = kunde.getAnrede();

                    // Name bzw. Organisationsname und Zusatz
                    boolean isFirma = kunde.isIstOrganisation();
                    // Organisation fields are read only when the customer itself is an
                    // organisation, and name fields only when it is not; the others stay null,
                    // whichever type was searched.
                    String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                    String organisationszusatz = isFirma ? kunde.getOrganisationszusatz() : null;
                    String name = isFirma ? null : kunde.getName();
                    String vorname = isFirma ? null : kunde.getVorname();
                    // Bei Organisationskunden: Organisationszusatz kommt in die Spalte "Ansprechperson"
                    String ansprechperson = isFirma ? organisationszusatz : vorname;

                    // Adresse
                    String strasse = kunde.getStrasse();
                    String strassennummer = kunde.getStrassennummer();
                    String adresszusatz = kunde.getAdresszusatz();
                    String postfach = kunde.getPostfach();
                    // Street plus number if a street is set, otherwise "Postfach " plus the box; a
                    // suffix follows after ", " when anything came before. Example: street "Ring",
                    // number "7" and suffix "Hof" give "Ring 7, Hof"; only a box "12" gives
                    // "Postfach 12".
                    String adresse = "";
                    if (strasse != null && !strasse.trim().isEmpty()) {
                        adresse = strasse.trim();
                        if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                            adresse += " " + strassennummer.trim();
                        }
                    } else if (postfach != null && !postfach.trim().isEmpty()) {
                        adresse = "Postfach " + postfach.trim();
                    }
                    if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                        if (!adresse.isEmpty()) adresse += ", ";
                        adresse += adresszusatz.trim();
                    }

                    // PLZ/Ort/Land
                    String plzValue = kunde.getPlz();
                    String ort = kunde.getOrt();
                    String land = kunde.getLand();
                    // Parts are trimmed and joined with single spaces: PLZ "12345" and Ort
                    // "Musterstadt" give "12345 Musterstadt". The country is appended only if
                    // Config.shouldDisplayCountryCode accepts it.
                    String plzOrtLand = "";
                    if (plzValue != null && !plzValue.trim().isEmpty()) {
                        plzOrtLand = plzValue.trim();
                    }
                    if (ort != null && !ort.trim().isEmpty()) {
                        if (!plzOrtLand.isEmpty()) plzOrtLand += " ";
                        plzOrtLand += ort.trim();
                    }
                    if (land != null && !land.trim().isEmpty() && Config.shouldDisplayCountryCode(land.trim())) {
                        if (!plzOrtLand.isEmpty()) plzOrtLand += " ";
                        plzOrtLand += land.trim();
                    }

                    // KundenNr holen
                    int customerId = kunde.getId();

                    // Zähler inkrementieren
                    gefundeneKunden++;

                    // Taken right after addRow, so the index equals the row count minus one and
                    // matches the model index that convertRowIndexToModel returns later.
                    int rowIndex;
                    // JTABLE Zeilen im Model, abhängig von Kundentyp ohne Telefon, ohne Mail
                    if ("Organisationskunden".equals(typ)) {
                        // Organisationskunden: Anrede, Organisationsname, Ansprechperson, Adresse, PLZ/Ort/Land
                        String organisationsnameDisplay = organisationsname != null ? organisationsname : "";
                        // Null organisation values become empty strings; for organisations the
                        // Ansprechperson column shows the Organisationszusatz.
                        String ansprechpersonDisplay = ansprechperson != null ? ansprechperson : "";
                        tableModel.addRow(new Object[]{anrede, organisationsnameDisplay, ansprechpersonDisplay, adresse, plzOrtLand});
                        rowIndex = tableModel.getRowCount() - 1;
                    } else {
                        // Privatkunden: Anrede, Name, Adresse, PLZ/Ort/Land
                        String vollerName = (vorname != null ? vorname + " " : "") + (name != null ? name : "");
                        // First name, a space, then the surname, trimmed: only a surname "Muster"
                        // gives "Muster", and both null give an empty string.
                        tableModel.addRow(new Object[]{anrede, vollerName.trim(), adresse, plzOrtLand});
                        rowIndex = tableModel.getRowCount() - 1;
                    }

                    // Mapping von Zeilenindex zu KundenNr speichern
                    rowToCustomerIdMap.put(rowIndex, customerId);

                } catch (Exception ex) {
                    // Fehler beim Verarbeiten eines Kunden - überspringen und zum nächsten
                }
            }

            // Only when at least one row was added is the new model installed; the counter returns
            // to 0, so the next miss starts counting again.
            if (gefundeneKunden > 0) {
                // Kunden gefunden - Statemachine zurücksetzen
                keineKundenZaehler = 0;
                tabelle.setModel(tableModel);

                // Spaltenbreiten setzen - kompakte Darstellung ohne Telefon
                if ("Organisationskunden".equals(typ)) {
                    // Organisationskunden: Anrede, Organisationsname, Ansprechperson, Adresse, PLZ/Ort/Land
                    setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                    setColumnWidthIfPresent(tabelle, 1, 200); // Organisationsname
                    setColumnWidthIfPresent(tabelle, 2, 150); // Ansprechperson
                    setColumnWidthIfPresent(tabelle, 3, 300); // Adresse
                    setColumnWidthIfPresent(tabelle, 4, 200); // PLZ/Ort/Land
                } else {
                    // Privatkunden: Anrede, Name, Adresse, PLZ/Ort/Land
                    setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                    setColumnWidthIfPresent(tabelle, 1, 250); // Name
                    setColumnWidthIfPresent(tabelle, 2, 300); // Adresse
                    setColumnWidthIfPresent(tabelle, 3, 200); // PLZ/Ort/Land
                }

                // Styling is applied again after setModel; the card refresh then shows the table
                // card because rows exist.
                reapplyTableChrome();
                tabelle.revalidate();
                tabelle.repaint();
                refreshErgebnisTableCard();
            } else {
                // Keine Kunden gefunden - Statemachine Logik
                keineKundenZaehler++;

                // Tabelle komplett leer machen
                DefaultTableModel leeresModell = new DefaultTableModel(spalten, 0) {
                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                };
                // An empty model with the same columns replaces any earlier hits, so a stale
                // result cannot be selected after a miss.
                tabelle.setModel(leeresModell);
                rowToCustomerIdMap.clear();

                // Spaltenbreiten setzen - kompakte Darstellung ohne Telefon und Mail
                if ("Organisationskunden".equals(typ)) {
                    setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                    setColumnWidthIfPresent(tabelle, 1, 200); // Organisationsname
                    setColumnWidthIfPresent(tabelle, 2, 150); // Ansprechperson
                    setColumnWidthIfPresent(tabelle, 3, 300); // Adresse
                    setColumnWidthIfPresent(tabelle, 4, 200); // PLZ/Ort/Land
                } else {
                    setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                    setColumnWidthIfPresent(tabelle, 1, 250); // Name
                    setColumnWidthIfPresent(tabelle, 2, 300); // Adresse
                    setColumnWidthIfPresent(tabelle, 3, 200); // PLZ/Ort/Land
                }

                reapplyTableChrome();
                // The text is set before the refresh, which shows the empty card because the model
                // has zero rows.
                ergebnisEmptyPlaceholder.setText(HTML_DLG_KS_EMPTY_NO_MATCH);
                refreshErgebnisTableCard();

                // First miss: counter 1 and the plain dialog. Second miss: counter 2 and the
                // consent prompt; from then on the button handler routes to the phone/email-only
                // search.
                if (keineKundenZaehler >= 2) {
                    // Zweites Mal keine Kunden gefunden - Einwilligung für Telefonsuche einholen
                    zeigeZusaetzlicheAbfrage();
                } else {
                    // Erstes Mal keine Kunden gefunden - normale Meldung
                    zeigeKeineKundenGefundenDialog(feld1, feld2, plz);
                }
            }

        } catch (SQLException ex) {
            // Fehler beim Laden der Daten
            logger.logError("Fehler beim Laden der Kundendaten: " + ex.getMessage(), ex);
            // A database error shows its message in an error dialog; any other exception lands in
            // the next catch with a generic title.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Kundendaten: " + ex.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
        } catch (Exception ex) {
            logger.logError("Unerwarteter Fehler beim Laden der Kundendaten: " + ex.getMessage(), ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Unerwarteter Fehler: " + ex.getMessage(),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    private void zeigeKeineKundenGefundenDialog(String feld1, String feld2, String plz) {
        // Fixed warning text, shown by ladeTabelle on a first miss and by ladeKundenInTabelle on
        // any miss.
        JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                "Keine Kunden gefunden für die eingegebenen Suchkriterien.\n\n" +
                        "Bitte überprüfen Sie:\n" +
                        "• Schreibweise der Namen\n" +
                        "• PLZ\n" +
                        "• Kundentyp (Privat/Organisation)",
                "Keine Kunden gefunden",
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * On "yes" the counter stays at 2 or more, so the next press of "Suchen" runs
     * ultimativeTelefonSuche. On "no" the counter returns to 0 and the normal
     * search starts over.
     */
    private void zeigeZusaetzlicheAbfrage() {
        // Blocking yes/no prompt. Closing the window returns a value other than YES_OPTION, so it
        // takes the "no" branch and resets the counter.
        int consent = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Um die Suche zu verfeinern, benötigen wir Ihre Einwilligung zur Suche in Telefonnummern.\n\n" +
                        "• Ihre Telefonnummer wird nur für die Kundensuche verwendet\n" +
                        "• Sie können die Einwilligung jederzeit widerrufen\n" +
                        "• Die Daten werden sicher und verschlüsselt gespeichert\n\n" +
                        "Möchten Sie der Telefonnummer-Suche zustimmen?",
                "DSGVO-Einwilligung erforderlich",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);

        if (consent == JOptionPane.YES_OPTION) {
            // Das Suchfeld für Telefon/E-Mail ist bereits sichtbar (verifizierteSuchePanel)
            // Fokus auf das Telefon/E-Mail-Feld setzen
            tfTelefonEmail.requestFocus();

            // Das verifizierteSuchePanel neu zeichnen
            verifizierteSuchePanel.revalidate();
            verifizierteSuchePanel.repaint();
        } else {
            // Wenn abgelehnt, Zähler zurücksetzen und normale Suche fortsetzen
            keineKundenZaehler = 0;
            // After the reset, the next miss of the normal search shows the plain dialog again,
            // and a second miss shows this prompt again.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Suche ohne Telefonnummer fortgesetzt. Bitte überprüfen Sie Ihre Eingaben.",
                    "Suche ohne Telefonnummer",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Refined search: sends the names, the PLZ and the phone/email value together to the same
     * service method as the normal search, shows at most five matches and maps rows to ids. A hit
     * resets keineKundenZaehler; a miss leaves it unchanged and shows the plain no-result dialog.
     * The new model is installed in both cases.
     */
    private void ladeKundenInTabelle(String feld1, String feld2, String plz, String telefonEmail) {
        String typ = (String) cbKundenTyp.getSelectedItem();

        // Spaltenstruktur abhängig vom Kundentyp
        String[] spalten;
        if ("Organisationskunden".equals(typ)) {
            // Organisationskunden: Anrede, Organisationsname, Ansprechperson, Adresse, PLZ/Ort/Land (ohne Telefon, ohne Mail)
            spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land"};
        } else {
            // Privatkunden: Anrede, Name, Adresse, PLZ/Ort/Land (ohne Telefon, ohne Mail)
            spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"};
        }

        DefaultTableModel tableModel = new DefaultTableModel(spalten, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // Alte Mappings löschen
        rowToCustomerIdMap.clear();

        try {
            // Hole Kundendaten mit der spezialisierten Normale-Client-Suche-Methode
            List<Kunde> kunden = kundeService.sucheKundenNormaleClientSuche(feld1, feld2, plz, typ, telefonEmail);
            // Raised before the row is built; there is no per-customer try here, so an exception
            // from one customer ends the loop.
            int gefundeneKunden = 0;
            final int maxEintraege = 5; // Nur 5 Einträge anzeigen

            for (Kunde kunde : kunden) {
                if (gefundeneKunden >= maxEintraege) break; // Stoppe bei 5 Einträgen

                gefundeneKunden++;

                String anrede = kunde.getAnrede();
                // Same rule as the normal search: organisation fields only for organisation
                // customers, name fields only for the others.
                boolean isFirma = kunde.isIstOrganisation();
                String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                String organisationszusatz = isFirma ? kunde.getOrganisationszusatz() : null;
                String name = isFirma ? null : kunde.getName();
                String vorname = isFirma ? null : kunde.getVorname();

                // Adresse zusammenbauen
                StringBuilder adresseBuilder = new StringBuilder();
                String strasse = kunde.getStrasse();
                String strassennummer = kunde.getStrassennummer();
                String adresszusatz = kunde.getAdresszusatz();
                String postfach = kunde.getPostfach();

                // Same address rule as in ladeTabelle, built with a StringBuilder: street and
                // number, otherwise "Postfach " and the box, then ", " and the suffix.
                if (strasse != null && !strasse.trim().isEmpty()) {
                    adresseBuilder.append(strasse.trim());
                    if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                        adresseBuilder.append(" ").append(strassennummer.trim());
                    }
                } else if (postfach != null && !postfach.trim().isEmpty()) {
                    adresseBuilder.append("Postfach ").append(postfach.trim());
                }

                if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                    if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
                    adresseBuilder.append(adresszusatz.trim());
                }

                // PLZ/Ort/Land zusammenbauen (vollständig ohne Format-Änderungen)
                StringBuilder plzOrtLandBuilder = new StringBuilder();
                // Emptiness is tested on the trimmed value, but the untrimmed PLZ, Ort and Land
                // are appended, so spaces stored around them reach the table.
                if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                    plzOrtLandBuilder.append(kunde.getPlz());
                }
                if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                    if (plzOrtLandBuilder.length() > 0) plzOrtLandBuilder.append(" ");
                    plzOrtLandBuilder.append(kunde.getOrt());
                }
                if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty() && Config.shouldDisplayCountryCode(kunde.getLand().trim())) {
                    if (plzOrtLandBuilder.length() > 0) plzOrtLandBuilder.append(" ");
                    plzOrtLandBuilder.append(kunde.getLand());
                }

                // Telefon zusammenbauen
                StringBuilder telefonBuilder = new StringBuilder();
                if (kunde.getTel1() != null && !kunde.getTel1().trim().isEmpty()) {
                    telefonBuilder.append(kunde.getTel1());
                }
                if (kunde.getTel2() != null && !kunde.getTel2().trim().isEmpty()) {
                    if (telefonBuilder.length() > 0) telefonBuilder.append(" | ");
                    telefonBuilder.append(kunde.getTel2());
                }

                int customerId = kunde.getId();

                int rowIndex;
                if ("Organisationskunden".equals(typ)) {
                    // Organisation row: a null salutation, name or suffix becomes an empty string,
                    // so the cells never hold null.
                    tableModel.addRow(new Object[]{
                            anrede != null ? anrede : "",
                            organisationsname != null ? organisationsname : "",
                            organisationszusatz != null ? organisationszusatz : "",
                            adresseBuilder.toString(),
                            plzOrtLandBuilder.toString(),
                            customerId // wird vom Modell ohne eigene Spalte verworfen
                    });
                    rowIndex = tableModel.getRowCount() - 1;
                } else {
                    // Same name join as the normal search: first name and surname separated by a
                    // space, then trimmed.
                    String vollerName = (vorname != null ? vorname + " " : "") + (name != null ? name : "");
                    tableModel.addRow(new Object[]{
                            anrede != null ? anrede : "",
                            vollerName.trim(),
                            adresseBuilder.toString(),
                            plzOrtLandBuilder.toString(),
                            customerId // wird vom Modell ohne eigene Spalte verworfen
                    });
                    rowIndex = tableModel.getRowCount() - 1;
                }

                // Mapping von Zeilenindex zu KundenNr speichern
                rowToCustomerIdMap.put(rowIndex, customerId);
            }

            // Placeholder setzen falls keine Kunden gefunden wurden - tabelle bleibt leer
            if (gefundeneKunden == 0) {
                // A miss shows the placeholder text and the plain dialog but does not raise
                // keineKundenZaehler, so only misses of the normal search lead toward the consent
                // prompt.
                ergebnisEmptyPlaceholder.setText(HTML_DLG_KS_EMPTY_NO_MATCH);
                // The dialog is shown before setModel below, so while it is open the table still
                // shows the previous rows.
                zeigeKeineKundenGefundenDialog(feld1, feld2, plz);
            } else {
                // Kunden gefunden, Statemachine zurücksetzen
                keineKundenZaehler = 0;
            }

            // Installed for hits and misses alike; with no rows, the card refresh below shows the
            // placeholder.
            tabelle.setModel(tableModel);

            // Spaltenbreiten setzen
            if ("Organisationskunden".equals(typ)) {
                setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                setColumnWidthIfPresent(tabelle, 1, 200); // Organisationsname
                setColumnWidthIfPresent(tabelle, 2, 150); // Ansprechperson
                setColumnWidthIfPresent(tabelle, 3, 300); // Adresse
                setColumnWidthIfPresent(tabelle, 4, 200); // PLZ/Ort/Land
                setColumnWidthIfPresent(tabelle, 5, 200);
            } else {
                setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                setColumnWidthIfPresent(tabelle, 1, 250); // Name
                setColumnWidthIfPresent(tabelle, 2, 300); // Adresse
                setColumnWidthIfPresent(tabelle, 3, 200); // PLZ/Ort/Land
                setColumnWidthIfPresent(tabelle, 4, 200);
            }

            // Styling applied again after the model swap, then the table is revalidated and the
            // card chosen.
            reapplyTableChrome();

            tabelle.revalidate();
            tabelle.repaint();
            refreshErgebnisTableCard();

        } catch (SQLException ex) {
            // Only SQLException is caught here; it is logged with the exception and reported with
            // its message.
            logger.logError("Fehler beim Laden der Kundendaten: " + ex.getMessage(), ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Kundendaten: " + ex.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Phone/email-only search, reached once keineKundenZaehler is 2 or more: sends the field value
     * and the type to sucheKundenNachTelefonEmail, shows at most five matches and maps rows to
     * ids. A hit resets the counter to 0, sending the next button press back to the other paths; a
     * miss keeps the counter, so the following press runs this search again, and ends with a
     * warning to create a new customer.
     */
    private void ultimativeTelefonSuche() {
        String typ = (String) cbKundenTyp.getSelectedItem();

        // Spaltenstruktur abhängig vom Kundentyp
        String[] spalten;
        if ("Organisationskunden".equals(typ)) {
            // Organisationskunden: Anrede, Organisationsname, Ansprechperson, Adresse, PLZ/Ort/Land (ohne Telefon, ohne Mail)
            spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land"};
        } else {
            // Privatkunden: Anrede, Name, Adresse, PLZ/Ort/Land (ohne Telefon, ohne Mail)
            spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"};
        }

        DefaultTableModel tableModel = new DefaultTableModel(spalten, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // Alte Mappings löschen
        rowToCustomerIdMap.clear();

        try {
            // Hole die Telefonnummer/E-Mail aus dem Feld
            String telefonEmail = tfTelefonEmail.getText().trim();

            // Hole Kundendaten über Telefonnummer/E-Mail
            List<Kunde> kunden = kundeService.sucheKundenNachTelefonEmail(telefonEmail, typ);
            int gefundeneKunden = 0;
            // Same five-row cap as the other paths; later matches are dropped by the break below.
            final int maxEintraege = 5; // Nur 5 Einträge anzeigen

            for (Kunde kunde : kunden) {
                if (gefundeneKunden >= maxEintraege) break; // Stoppe bei 5 Einträgen

                gefundeneKunden++;

                String anrede = kunde.getAnrede();
                boolean isFirma = kunde.isIstOrganisation();
                String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                String organisationszusatz = isFirma ? kunde.getOrganisationszusatz() : null;
                String name = isFirma ? null : kunde.getName();
                String vorname = isFirma ? null : kunde.getVorname();

                // Adresse zusammenbauen
                StringBuilder adresseBuilder = new StringBuilder();
                String strasse = kunde.getStrasse();
                String strassennummer = kunde.getStrassennummer();
                String adresszusatz = kunde.getAdresszusatz();
                String postfach = kunde.getPostfach();

                // Same street, box and suffix rule as the other two search methods.
                if (strasse != null && !strasse.trim().isEmpty()) {
                    adresseBuilder.append(strasse.trim());
                    if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                        adresseBuilder.append(" ").append(strassennummer.trim());
                    }
                } else if (postfach != null && !postfach.trim().isEmpty()) {
                    adresseBuilder.append("Postfach ").append(postfach.trim());
                }

                if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
                    if (adresseBuilder.length() > 0) adresseBuilder.append(", ");
                    adresseBuilder.append(adresszusatz.trim());
                }

                // PLZ/Ort/Land zusammenbauen (vollständig ohne Format-Änderungen)
                StringBuilder plzOrtLandBuilder = new StringBuilder();
                // As in ladeKundenInTabelle, the trimmed values are tested and the untrimmed
                // values are appended.
                if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
                    plzOrtLandBuilder.append(kunde.getPlz());
                }
                if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
                    if (plzOrtLandBuilder.length() > 0) plzOrtLandBuilder.append(" ");
                    plzOrtLandBuilder.append(kunde.getOrt());
                }
                if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty() && Config.shouldDisplayCountryCode(kunde.getLand().trim())) {
                    if (plzOrtLandBuilder.length() > 0) plzOrtLandBuilder.append(" ");
                    plzOrtLandBuilder.append(kunde.getLand());
                }


                int customerId = kunde.getId();

                int rowIndex;
                if ("Organisationskunden".equals(typ)) {
                    // Five cells for the five organisation columns; the customer id is kept only
                    // in rowToCustomerIdMap.
                    tableModel.addRow(new Object[]{
                            anrede != null ? anrede : "",
                            organisationsname != null ? organisationsname : "",
                            organisationszusatz != null ? organisationszusatz : "",
                            adresseBuilder.toString(),
                            plzOrtLandBuilder.toString()
                    });
                    rowIndex = tableModel.getRowCount() - 1;
                } else {
                    String vollerName = (vorname != null ? vorname + " " : "") + (name != null ? name : "");
                    tableModel.addRow(new Object[]{
                            anrede != null ? anrede : "",
                            vollerName.trim(),
                            adresseBuilder.toString(),
                            plzOrtLandBuilder.toString()
                    });
                    rowIndex = tableModel.getRowCount() - 1;
                }

                // Mapping von Zeilenindex zu KundenNr speichern
                rowToCustomerIdMap.put(rowIndex, customerId);
            }

            // Bei Treffern Statemachine zurücksetzen
            if (gefundeneKunden == 0) {
                // Miss: the placeholder text is set now, and the warning follows after the table
                // and card are updated.
                ergebnisEmptyPlaceholder.setText(HTML_DLG_KS_EMPTY_NO_MATCH);
            } else {
                // A hit resets the counter, so the next button press with an empty phone/email
                // field runs the normal search again.
                keineKundenZaehler = 0;
            }

            // Installed for hits and misses alike, replacing whatever the earlier searches showed.
            tabelle.setModel(tableModel);

            // Spaltenbreiten setzen - kompakte Darstellung ohne Telefon und Mail
            if ("Organisationskunden".equals(typ)) {
                setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                setColumnWidthIfPresent(tabelle, 1, 200); // Organisationsname
                setColumnWidthIfPresent(tabelle, 2, 150); // Ansprechperson
                setColumnWidthIfPresent(tabelle, 3, 300); // Adresse
                setColumnWidthIfPresent(tabelle, 4, 200); // PLZ/Ort/Land
                setColumnWidthIfPresent(tabelle, 5, 200);
            } else {
                setColumnWidthIfPresent(tabelle, 0, 100); // Anrede
                setColumnWidthIfPresent(tabelle, 1, 250); // Name
                setColumnWidthIfPresent(tabelle, 2, 300); // Adresse
                setColumnWidthIfPresent(tabelle, 3, 200); // PLZ/Ort/Land
                setColumnWidthIfPresent(tabelle, 4, 200);
            }

            reapplyTableChrome();

            tabelle.revalidate();
            tabelle.repaint();
            refreshErgebnisTableCard();

            // Warning shown last, once the empty card is already visible behind it.
            if (gefundeneKunden == 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Auch mit der Telefonnummer/E-Mail wurden keine Kunden gefunden. Bitte erstellen Sie einen neuen Kunden.",
                        "Keine Kunden gefunden",
                        JOptionPane.WARNING_MESSAGE);
            }

        } catch (SQLException ex) {
            // The log text names this method, which tells its entries apart from those of the
            // other two search paths.
            logger.logError("Fehler beim Laden der Kundendaten (ultimativeTelefonSuche): " + ex.getMessage(), ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Kundendaten: " + ex.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Resolves the selected view row to a model row, looks it up in rowToCustomerIdMap and, if
     * found, stores the id and disposes the dialog. No selection, or a row without a mapping,
     * shows a message and keeps the dialog open.
     */
    private void handleSelection() {
        int viewRow = tabelle.getSelectedRow();
        if (viewRow != -1) {
            // The map is keyed by model row, so this conversion keeps the lookup right even if the
            // table view is sorted or filtered.
            int modelRow = tabelle.convertRowIndexToModel(viewRow);

            // KundenNr aus Mapping holen - robuster als aus der Tabelle zu lesen
            Integer customerId = rowToCustomerIdMap.get(modelRow);
            // Null when the model row has no entry in the map; the dialog stays open and
            // selectedKundeId keeps its value.
            if (customerId == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler: Keine gültige KundenNr gefunden. Bitte versuchen Sie es erneut.",
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            selectedKundeId = customerId;
            // dispose comes after the id is stored, so getSelectedKundeId already returns it once
            // the dialog has closed.
            dispose();
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie einen Kunden aus.",
                    "Auswahl erforderlich",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns -1 unless handleSelection succeeded; bearbeiteAusgewaehltenKunden never changes the
     * value.
     */
    public int getSelectedKundeId() {
        return selectedKundeId;
    }

    // Methode zum Bearbeiten des ausgewählten Kunden
    private void bearbeiteAusgewaehltenKunden() {
        // Same selection and mapping checks as handleSelection, with different message texts, but
        // without closing this dialog.
        int viewRow = tabelle.getSelectedRow();
        if (viewRow == -1) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie einen Kunden aus der Liste aus.",
                    "Auswahl erforderlich",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        int modelRow = tabelle.convertRowIndexToModel(viewRow);
        Integer customerId = rowToCustomerIdMap.get(modelRow);
        if (customerId == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: KundenNr konnte nicht ermittelt werden.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The edit dialog receives only the customer id. This dialog stays open and no search is
        // repeated, so the table keeps its current rows.
        DialogAdresseBearbeitenStructured bearbeitenDialog = new DialogAdresseBearbeitenStructured(customerId);
        bearbeitenDialog.setVisible(true);
    }
}
