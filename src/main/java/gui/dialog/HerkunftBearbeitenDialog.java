/*
 * Shows a modal form for one origin record (Herkunft) of a production batch, in three modes: add
 * for a given charge ID, edit by Herkunft ID, or view only. Each constructor first builds the
 * widgets in initUI. The edit and view constructors then fill them from HerkunftService via
 * ladeDaten. The add constructor instead pre-fills them in initAddMode, from the batch's first
 * existing origin or from configured defaults and a computed quantity. The Kunde ID lives in the
 * name property of the display field, written by ladeKundenDaten and read back when saving.
 * speichern checks the form and then calls speichernNeu or speichernAktualisieren, which write the
 * record and audit entries, close the dialog and run the optional callback.
 */
package gui.dialog;

import core.Config;
import core.CountryComboUi;
import core.DBManager;
import core.ProductConfigurationManager;
import core.TraceabilityConfig;
import core.traceability.LegalComplianceManager;
import core.traceability.LosManager;

import dto.HerkunftDTO;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import model.Kunde;

import service.HerkunftService;
import service.KundeService;
import service.ProduktionService;

import util.AuditLogUtil;
import util.ErrorHandler;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog zum Bearbeiten und Hinzufügen von Herkunft-Daten
 */
public class HerkunftBearbeitenDialog extends JDialog {
    
    /**
     * One logger is shared by all dialogs; the three services below are created fresh for each
     * dialog instance.
     */
    private static final LogManager logger = LogManager.getInstance();
    private final HerkunftService herkunftService = new HerkunftService();
    private final KundeService kundeService = new KundeService();
    private final ProduktionService produktionService = new ProduktionService();
    
    /**
     * Set only in edit and view mode; null in add mode, where the record does not exist yet.
     */
    private Integer herkunftId;
    /**
     * Set only in add mode; in edit mode it stays null, and methods that need the batch look it up
     * from herkunftId each time.
     */
    private String chargeId; // Für Hinzufügen-Modus
    /**
     * Decides, in speichern, whether saving inserts a new record and links it to chargeId, or
     * updates herkunftId.
     */
    private boolean isAddMode;
    
    // GUI-Komponenten
    private JComboBox<String> herkunftsartComboBox;
    /**
     * Index 0 holds a placeholder entry, and speichern refuses to save while it is selected; the
     * same holds for the Herkunftsart combo.
     */
    private JComboBox<String> produktionsmethodeComboBox;
    /**
     * Read-only display of the chosen customer; the chosen ID itself is kept in this field's
     * component name as "selectedKundeId:<id>", not in its text.
     */
    private JTextField kundeDisplayField;
    private JButton kundeSuchenButton;
    private JTextField sorteField;
    /**
     * Accepts only digits and at most one dot, enforced by the DocumentFilter installed in initUI;
     * values are stored as whole kilograms.
     */
    private JTextField mengeField;
    private JTextField parzelleField;
    private JTextField eingangsdatumField;
    private JComboBox<String> herkunftslandComboBox;
    private JTextArea bemerkungArea;
    /**
     * Shows total litres and still-open kilograms for the batch, recomputed by
     * aktualisiereMengeInfo.
     */
    private JLabel mengeInfoLabel; // Label für Mengeninformation (totale Litermenge)
    
    /** Optionaler Callback nach erfolgreichem Speichern/Hinzufügen (z. B. Herkunft-Tabelle neu laden). */
    private Runnable onSpeichernCallback;

    /** Ansichtsmodus: Produktionsdaten nicht änderbar. */
    private final boolean readOnly;
    /**
     * Kept as a field so applyReadOnlyMode can hide and disable it after initUI has created it.
     */
    private JButton saveButton;
    
    /**
     * Konstruktor für das Bearbeiten einer bestehenden Herkunft
     */
    public HerkunftBearbeitenDialog(Frame parent, Integer herkunftId) {
        // Edit mode is view mode with readOnly false.
        this(parent, herkunftId, false);
    }

    /**
     * Konstruktor für das Bearbeiten oder Ansehen einer bestehenden Herkunft
     */
    public HerkunftBearbeitenDialog(Frame parent, Integer herkunftId, boolean readOnly) {
        // The window title repeats the ID so several open dialogs can be told apart; initUI builds
        // the same text again for the heading label.
        super(parent,
                readOnly ? "Herkunft – Ansicht (ID: " + herkunftId + ")"
                         : "Herkunft bearbeiten (ID: " + herkunftId + ")",
                true);
        this.herkunftId = herkunftId;
        this.isAddMode = false;
        this.chargeId = null;
        this.readOnly = readOnly;

        // The widgets must exist before ladeDaten writes values into them.
        initUI();
        ladeDaten(); // Daten nach Initialisierung laden
        if (readOnly) {
            // Locking runs after loading, so the fields already show the stored values;
            // setEditable only blocks the user, not setText.
            applyReadOnlyMode();
        }
    }
    
    /**
     * Konstruktor für das Hinzufügen einer neuen Herkunft zu einer Charge
     */
    public HerkunftBearbeitenDialog(Frame parent, String chargeId) {
        // Add mode never reads a stored record; readOnly is always false here, so the save button
        // is shown.
        super(parent, "Herkunft hinzufügen für Charge " + chargeId, true);
        this.herkunftId = null;
        this.isAddMode = true;
        this.chargeId = chargeId;
        this.readOnly = false;

        initUI();
        // Im Hinzufügen-Modus: Daten NICHT aus DB laden, nur Dialog initialisieren
        initAddMode();
    }
    
    /**
     * Setzt einen Callback, der nach erfolgreichem Speichern (Bearbeiten oder Neu) ausgeführt wird.
     */
    public void setOnSpeichernCallback(Runnable callback) {
        // The callback runs after the dialog has been disposed, and only on a successful save, not
        // on cancel.
        this.onSpeichernCallback = callback;
    }
    
    /**
     * Erzeugt ein einheitlich formatiertes Formular-Label.
     */
    private static JLabel formLabel(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Config.getAppTextFont());
        l.setForeground(Config.getAppTextColor());
        return l;
    }

    /** Wie {@link #formLabel(String)}, fügt rote Stern-Markierung (Pflicht) an. */
    private static JLabel formLabelRequired(String text) {
        // A trailing colon is stripped before ": *" is appended, so "Herkunftsland:" and
        // "Herkunftsland" both give the label "Herkunftsland: *" with a red star.
        String plain = text.endsWith(":") ? text.substring(0, text.length() - 1) : text;
        JLabel l = new JLabel("<html>" + plain + ": <font color='#FF0000'>*</font></html>");
        l.setFont(Config.getAppTextFont());
        l.setForeground(Config.getAppTextColor());
        return l;
    }

    private void styleTextField(JTextField field) {
        field.setFont(Config.getAppTextFont());
    }

    private void styleCombo(JComboBox<String> combo) {
        combo.setFont(Config.getAppTextFont());
    }

    /** Ansichtsmodus: alle Produktionsdaten gesperrt, kein Speichern-Button. */
    private void applyReadOnlyMode() {
        // Combos and the search button are disabled, while text fields are only made non-editable,
        // so their text can still be selected and copied.
        String tip = "Nur Ansicht – Produktion ist geschützt";
        if (herkunftsartComboBox != null) { herkunftsartComboBox.setEnabled(false); herkunftsartComboBox.setToolTipText(tip); }
        if (produktionsmethodeComboBox != null) { produktionsmethodeComboBox.setEnabled(false); produktionsmethodeComboBox.setToolTipText(tip); }
        if (kundeSuchenButton != null) { kundeSuchenButton.setEnabled(false); kundeSuchenButton.setToolTipText(tip); }
        if (sorteField != null) { sorteField.setEditable(false); sorteField.setToolTipText(tip); }
        if (mengeField != null) { mengeField.setEditable(false); mengeField.setToolTipText(tip); }
        if (parzelleField != null) { parzelleField.setEditable(false); parzelleField.setToolTipText(tip); }
        if (eingangsdatumField != null) { eingangsdatumField.setEditable(false); eingangsdatumField.setToolTipText(tip); }
        if (herkunftslandComboBox != null) { herkunftslandComboBox.setEnabled(false); herkunftslandComboBox.setToolTipText(tip); }
        if (bemerkungArea != null) { bemerkungArea.setEditable(false); bemerkungArea.setToolTipText(tip); }
        // The button is also disabled, so a default-button key press cannot reach speichern;
        // speichern itself returns at once when readOnly is set.
        if (saveButton != null) { saveButton.setVisible(false); saveButton.setEnabled(false); }
    }

    /** Aktualisiert den „Kunde suchen“-Button je nach Herkunftsart. */
    private void aktualisiereKundeSucheButtonZustand() {
        // In view mode the search stays disabled whatever Herkunftsart is selected, even when the
        // combo listener calls this method again.
        if (readOnly) {
            if (kundeSuchenButton != null) {
                kundeSuchenButton.setEnabled(false);
            }
            return;
        }
        // Called once from initUI before both widgets exist in some paths, and later from the
        // combo listener, so missing widgets are tolerated.
        if (kundeSuchenButton == null || herkunftsartComboBox == null) {
            return;
        }
        // Only the exact item "Eigenbetrieb" locks the search, because for it the customer is
        // fixed to ID 1 by the combo listener.
        boolean eigenbetrieb = "Eigenbetrieb".equals(herkunftsartComboBox.getSelectedItem());
        kundeSuchenButton.setEnabled(!eigenbetrieb);
        if (eigenbetrieb) {
            kundeSuchenButton.setToolTipText("Bei Eigenbetrieb ist der Kunde fest vorgegeben; die Suche ist nicht verfügbar.");
        } else {
            kundeSuchenButton.setToolTipText(null);
        }
    }
    /**
     * Initialisiert die Benutzeroberfläche
     */
    private void initUI() {
        // The icon is set only when UIUtils provides one; otherwise the platform default stays.
        if (UIUtils.getAppIconImage() != null) {
            setIconImage(UIUtils.getAppIconImage());
        }
        setLayout(new BorderLayout());
        // Skalieren: Nutzt den verfügbaren Platz
        setResizable(true);
        setLocationRelativeTo(getParent());
        
        // Hauptpanel erstellen
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(15, 25, 15, 25));
        mainPanel.setBackground(Config.getAppContentBgColor());
        
        // Titel-Label
        String titleText;
        if (isAddMode) {
            titleText = "Neue Herkunft für Charge " + chargeId;
        } else if (readOnly) {
            titleText = "Herkunft – Ansicht (ID: " + herkunftId + ")";
        } else {
            titleText = "Herkunft bearbeiten (ID: " + herkunftId + ")";
        }
        JLabel titleLabel = new JLabel(titleText);
        titleLabel.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        titleLabel.setForeground(Config.getAppTextColor());
        mainPanel.add(titleLabel, BorderLayout.NORTH);
        
        // Formular-Panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(Config.getAppContentBgColor());
        formPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder("Herkunftsdaten"),
            BorderFactory.createEmptyBorder(8, 10, 12, 10)));
        // One constraints object is reused for every row, so any property changed for one row
        // (fill, anchor, insets) stays in force for all later rows until reset.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 6, 5, 6);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 0.0;
        
        // Herkunftsart
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0.0;
        formPanel.add(formLabel("Herkunftsart:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        herkunftsartComboBox = new JComboBox<>();
        herkunftsartComboBox.addItem("-- Herkunftsart auswählen --");
        // The options come from TraceabilityConfig; items are added after the placeholder, so
        // option n sits at combo index n+1.
        List<String> herkunftsarten = TraceabilityConfig.getHerkunftsartOptions();
        for (String herkunftsart : herkunftsarten) {
            herkunftsartComboBox.addItem(herkunftsart);
        }
        styleCombo(herkunftsartComboBox);
        // Listener: Bei Eigenbetrieb Kunde automatisch setzen
        herkunftsartComboBox.addActionListener(e -> {
            // JComboBox also fires this listener on programmatic selection, so filling the form or
            // choosing a default of "Eigenbetrieb" also loads customer 1, and with it that
            // customer's country.
            if ("Eigenbetrieb".equals(herkunftsartComboBox.getSelectedItem())) {
                // Kunden-ID 1 fest vorgeben
                ladeKundenDaten(1);
            }
            aktualisiereKundeSucheButtonZustand();
        });

        formPanel.add(herkunftsartComboBox, gbc);

        // Produktionsmethode
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0;
        formPanel.add(formLabel("Produktionsmethode:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        produktionsmethodeComboBox = new JComboBox<>();
        produktionsmethodeComboBox.addItem("-- Produktionsmethode auswählen --");
        List<String> produktionsmethoden = TraceabilityConfig.getProduktionsmethodeOptions();
        for (String produktionsmethode : produktionsmethoden) {
            produktionsmethodeComboBox.addItem(produktionsmethode);
        }
        styleCombo(produktionsmethodeComboBox);
        formPanel.add(produktionsmethodeComboBox, gbc);

        // Kunde
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0.0;
        formPanel.add(formLabel("Kunde/Lieferant:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        kundeDisplayField = new JTextField(20);
        kundeDisplayField.setEditable(false);
        styleTextField(kundeDisplayField);
        Dimension textFieldSize = kundeDisplayField.getPreferredSize();
        // Text fields get at least 28 px height; a taller preferred height from the font is kept
        // as is.
        int tfH = Math.max(28, textFieldSize.height);
        kundeDisplayField.setPreferredSize(new Dimension(textFieldSize.width, tfH));
        kundeDisplayField.setMinimumSize(new Dimension(120, tfH));
        kundeSuchenButton = UIUtils.createStandardAdminButton("Kunde suchen", 132);
        kundeSuchenButton.addActionListener(e -> {
            try {
                // The search dialog is shown with setVisible before the result is read, so the ID
                // is fetched only after the dialog is closed.
                KundenSuchenProduktionDialog searchDialog = new KundenSuchenProduktionDialog(this);
                searchDialog.setVisible(true);
                
                int selectedKundeId = searchDialog.getSelectedKundeId();
                // -1 means nothing was chosen, and the current customer is then left as it is.
                if (selectedKundeId != -1) {
                    ladeKundenDaten(selectedKundeId);
                }
            } catch (Exception ex) {
                // Failures are only logged; the user sees no message and the form keeps its
                // values.
                logger.logError("Fehler beim Öffnen des Kunden-Such-Dialogs: " + ex.getMessage(), ex);
            }
        });
        JPanel kundePanel = new JPanel(new BorderLayout(8, 0));
        kundePanel.setOpaque(false);
        kundePanel.setBackground(Config.getAppContentBgColor());
        kundePanel.add(kundeDisplayField, BorderLayout.CENTER);
        kundePanel.add(kundeSuchenButton, BorderLayout.EAST);
        formPanel.add(kundePanel, gbc);

        // Sorte
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0.0;
        formPanel.add(formLabel("Sorte:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        sorteField = new JTextField(20);
        styleTextField(sorteField);
        Dimension sorteSize = sorteField.getPreferredSize();
        sorteField.setPreferredSize(new Dimension(sorteSize.width, Math.max(28, sorteSize.height)));
        sorteField.setMinimumSize(new Dimension(sorteSize.width, 28));
        formPanel.add(sorteField, gbc);

        // Menge
        gbc.gridx = 0; gbc.gridy = 4; gbc.weightx = 0.0;
        formPanel.add(formLabel("Menge (kg):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Panel für Eingabefeld und Mengeninformation
        JPanel mengePanel = new JPanel(new BorderLayout(0, 3));
        mengeField = new JTextField(20);
        styleTextField(mengeField);
        Dimension mengeSize = mengeField.getPreferredSize();
        mengeField.setPreferredSize(new Dimension(mengeSize.width, Math.max(28, mengeSize.height)));
        mengeField.setMinimumSize(new Dimension(mengeSize.width, 28));
        // The filter checks the whole resulting text, not just the inserted piece, so the one-dot
        // rule holds wherever the dot is inserted.
        AbstractDocument doc = (AbstractDocument) mengeField.getDocument();
        doc.setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
                // A null insert is dropped; an insert that contains no digit or dot after
                // filtering changes nothing.
                if (string == null) return;
                // Erlaubt nur Ziffern und höchstens einen Dezimalpunkt
                String filtered = string.replaceAll("[^0-9.]", "");
                if (!filtered.isEmpty()) {
                    String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                    String newText = currentText.substring(0, offset) + filtered + currentText.substring(offset);
                    long decimalPointCount = newText.chars().filter(ch -> ch == '.').count();
                    // With "12.5" in the field, inserting "." gives "12.5." with two dots, so the
                    // insert is rejected as a whole.
                    if (decimalPointCount <= 1) {
                        super.insertString(fb, offset, filtered, attr);
                    }
                }
            }
            @Override
            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // A null replacement only removes the given range and needs no check.
                if (text == null) {
                    super.replace(fb, offset, length, text, attrs);
                    return;
                }
                // Typed and pasted text reaches the filter through replace. A replacement that
                // filters to nothing still removes the selected range, so typing "x" over a
                // selected "3" deletes the "3".
                String filtered = text.replaceAll("[^0-9.]", "");
                String currentText = fb.getDocument().getText(0, fb.getDocument().getLength());
                // Unlike insertString, the replaced range is cut out first, so selecting "1.5" in
                // full and typing "2.0" gives "2.0" with one dot and is allowed.
                String newText = currentText.substring(0, offset) + filtered + currentText.substring(offset + length);
                long decimalPointCount = newText.chars().filter(ch -> ch == '.').count();
                if (decimalPointCount <= 1) {
                    super.replace(fb, offset, length, filtered, attrs);
                }
            }
        });
        mengePanel.add(mengeField, BorderLayout.NORTH);
        
        // Label für Mengeninformation (totale Litermenge) - kursive Schrift
        mengeInfoLabel = new JLabel(" ");
        mengeInfoLabel.setFont(Config.getAppTextFont().deriveFont(Font.ITALIC)); // Kursiv
        mengeInfoLabel.setForeground(DesignTokens.TEXT_SECONDARY);
        mengeInfoLabel.setHorizontalAlignment(SwingConstants.LEFT);
        mengePanel.add(mengeInfoLabel, BorderLayout.SOUTH);
        
        formPanel.add(mengePanel, gbc);
        
        // KeyListener hinzufügen, um Mengeninformation bei Änderungen zu aktualisieren
        mengeField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Every key release recomputes the info line, which involves service calls for the
                // batch and its assigned quantity.
                aktualisiereMengeInfo();
            }
        });

        // Parzelle
        gbc.gridx = 0; gbc.gridy = 5; gbc.weightx = 0.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        formPanel.add(formLabel("Parzelle:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        parzelleField = new JTextField(20);
        styleTextField(parzelleField);
        Dimension parzelleSize = parzelleField.getPreferredSize();
        parzelleField.setPreferredSize(new Dimension(parzelleSize.width, Math.max(28, parzelleSize.height)));
        parzelleField.setMinimumSize(new Dimension(parzelleSize.width, 28));
        parzelleField.setToolTipText("Flurstück/Parzellennummer für Rückverfolgbarkeit (optional)");
        formPanel.add(parzelleField, gbc);

        // Eingangsdatum
        gbc.gridx = 0; gbc.gridy = 6; gbc.weightx = 0.0;
        formPanel.add(formLabel("Eingangsdatum:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        eingangsdatumField = new JTextField(12);
        eingangsdatumField.setToolTipText("Datum der Warenannahme (Format: TT.MM.JJJJ)");
        styleTextField(eingangsdatumField);
        Dimension eingangsdatumSize = eingangsdatumField.getPreferredSize();
        eingangsdatumField.setPreferredSize(new Dimension(eingangsdatumSize.width, Math.max(28, eingangsdatumSize.height)));
        formPanel.add(eingangsdatumField, gbc);

        // Herkunftsland (Pflicht, VO (EG) 178/2002 Art. 18 Abs. 2)
        gbc.gridx = 0; gbc.gridy = 7; gbc.weightx = 0.0;
        formPanel.add(formLabelRequired("Herkunftsland"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        herkunftslandComboBox = new JComboBox<>();
        // The combo shows country display names; values are read back as codes through
        // getSelectedHerkunftsland and set through selectCountryInComboByStoredValue.
        CountryComboUi.fillCountryComboBoxWithDisplayNames(herkunftslandComboBox);
        styleCombo(herkunftslandComboBox);
        herkunftslandComboBox.setToolTipText("Herkunftsland des Rohstoffs (Pflicht, VO (EG) 178/2002 Art. 18 Abs. 2)");
        formPanel.add(herkunftslandComboBox, gbc);

        // Bemerkung
        gbc.gridx = 0; gbc.gridy = 8; gbc.weightx = 0.0; gbc.anchor = GridBagConstraints.NORTHWEST;
        // Label and text area share a zero bottom inset; as the last row, these settings affect
        // nothing after it.
        gbc.insets = new Insets(5, 6, 0, 6); // Kein unterer Abstand - Label direkt über Textfeld
        formPanel.add(formLabel("Bemerkung:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(5, 6, 0, 6); // Kein unterer Abstand - Textfeld direkt unter Label

        // Bemerkungsfeld - mehrzeilig, 5 Zeilen
        // Nutzung der UIUtils-Methode für standardisiertes Bemerkungsfeld
        bemerkungArea = UIUtils.createBemerkungTextArea(5, 30); // 5 Zeilen, 30 Spalten
        bemerkungArea.setToolTipText("Notizen; optional auch Lieferschein-Nr. oder Chargen-Referenz des Lieferanten");

        // Innenabstand des Textfelds
        bemerkungArea.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JScrollPane bemerkungScroll = new JScrollPane(bemerkungArea);
        bemerkungScroll.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(DesignTokens.COLOR_BORDER_STRONG, 1),
            BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));

        // Höhe für 5 Zeilen setzen
        int lineHeight = bemerkungArea.getFontMetrics(bemerkungArea.getFont()).getHeight();
        // For example, a line height of 16 px gives 16 * 5 + 10 = 90 px for the scroll pane.
        int preferredHeight = lineHeight * 5 + 10; // 5 Zeilen + Padding
        bemerkungScroll.setPreferredSize(new Dimension(bemerkungScroll.getPreferredSize().width, preferredHeight));
        // The minimum height equals the preferred one, so the GridBag layout never shrinks the
        // remark below five lines.
        bemerkungScroll.setMinimumSize(new Dimension(bemerkungScroll.getPreferredSize().width, preferredHeight));

        formPanel.add(bemerkungScroll, gbc);

        // Container hält das Formular oben
        JPanel formContainer = new JPanel(new BorderLayout());
        formContainer.setBackground(Config.getAppContentBgColor());
        formContainer.add(formPanel, BorderLayout.NORTH);
        mainPanel.add(formContainer, BorderLayout.CENTER);
        
        // Button-Panel
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttonPanel);
        // In view mode the same button reads "Schliessen", becomes the default button and is the
        // only one shown.
        JButton cancelButton = UIUtils.createCancelButton(readOnly ? "Schliessen" : "Abbrechen", 120);
        cancelButton.addActionListener(e -> dispose());
        saveButton = UIUtils.createSaveButton("Speichern", 120);
        saveButton.addActionListener(e -> speichern());
        buttonPanel.add(cancelButton);
        // The save button is still created in view mode, so applyReadOnlyMode can address it, but
        // it is added to the panel only when editing is allowed.
        if (!readOnly) buttonPanel.add(saveButton);
        else getRootPane().setDefaultButton(cancelButton);
        
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(Config.getAppContentBgColor());
        wrapper.add(mainPanel, BorderLayout.CENTER);
        wrapper.add(buttonPanel, BorderLayout.SOUTH);
        add(wrapper);

        // Sets the search button state for the initial placeholder selection; later changes come
        // from the combo listener.
        aktualisiereKundeSucheButtonZustand();

        pack();
        // Mindestgröße: Alles muss sichtbar sein
        setMinimumSize(new Dimension(Math.max(640, getWidth()), Math.max(400, getHeight())));
        UIUtils.fitDialogToUsableScreen(this, 12);
    }
    
    /**
     * Prüft, ob die Spalte Produktionsmethode in Tabelle_Herkunft existiert
     * 
     * @return true wenn die Spalte existiert, false sonst
     */
    private boolean hatProduktionsmethodeSpalte() {
        // The column and table names are compared in upper case, so the check does not depend on
        // how the database stores identifier case.
        try {
            String checkColumnSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS " +
                                  "WHERE UPPER(TABLE_NAME) = UPPER('Tabelle_Herkunft') AND UPPER(COLUMN_NAME) = UPPER('Produktionsmethode')";
            Integer count = DBManager.executePreparedStatement(checkColumnSql, stmt -> {
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            });
            // A null count, or a count of 0, means the column is absent.
            return count != null && count.intValue() > 0;
        } catch (Exception e) {
            // On any failure the column is assumed to exist, so a stored production method is
            // still shown and not silently dropped.
            return true; // Im Zweifel annehmen, dass die Spalte existiert
        }
    }

    /**
     * Schreibt Werte aus einem {@link HerkunftDTO} in das Formular (ComboBoxen, Texte, Kunde, …).
     *
     * @param herkunftDTO Daten der Herkunft (nicht {@code null})
     * @param hasProduktionsmethode Ob die DB die Spalte {@code Produktionsmethode} hat
     */
    private void wendeHerkunftDtoAufFormular(HerkunftDTO herkunftDTO, boolean hasProduktionsmethode) {
        // Used only to tag log lines with the record ID.
        long hid = herkunftDTO.getHerkunftId();

        // Herkunftsart is set first, and through the combo listener it may load customer 1; the
        // customer and country written further down then overwrite what that load put in.
        String currentHerkunftsart = herkunftDTO.getHerkunftsart();
        if (currentHerkunftsart != null && !currentHerkunftsart.trim().isEmpty()) {
            // Only an exact, case-sensitive match is selected; an unknown value leaves the
            // placeholder, and speichern will then ask for a choice.
            for (int i = 0; i < herkunftsartComboBox.getItemCount(); i++) {
                if (herkunftsartComboBox.getItemAt(i).equals(currentHerkunftsart)) {
                    herkunftsartComboBox.setSelectedIndex(i);
                    break;
                }
            }
        }

        if (hasProduktionsmethode) {
            String currentProduktionsmethode = herkunftDTO.getProduktionsmethode();
            logger.logInfo("Lade Produktionsmethode: '" + currentProduktionsmethode + "' für Herkunft_ID " + hid);

            if (currentProduktionsmethode != null && !currentProduktionsmethode.trim().isEmpty()) {
                boolean found = false;
                for (int i = 0; i < produktionsmethodeComboBox.getItemCount(); i++) {
                    String item = produktionsmethodeComboBox.getItemAt(i);
                    if (item != null && item.equals(currentProduktionsmethode)) {
                        produktionsmethodeComboBox.setSelectedIndex(i);
                        found = true;
                        logger.logInfo("Produktionsmethode gefunden und gesetzt: Index " + i + ", Wert: '" + item + "'");
                        break;
                    }
                }
                // A stored method missing from the configured options is appended and selected, so
                // opening and saving an old record keeps its value instead of failing validation.
                if (!found) {
                    logger.logWarning("Produktionsmethode '" + currentProduktionsmethode + "' nicht in ComboBox gefunden!");
                    produktionsmethodeComboBox.addItem(currentProduktionsmethode);
                    produktionsmethodeComboBox.setSelectedItem(currentProduktionsmethode);
                    logger.logInfo("Produktionsmethode zur ComboBox hinzugefügt: '" + currentProduktionsmethode + "'");
                }
            } else {
                logger.logInfo("Produktionsmethode ist null oder leer, setze auf ersten Eintrag (Index 0)");
            }
        }

        int currentKndId = herkunftDTO.getKndId();
        // IDs of 0 or less mean no customer, so the placeholder text is shown instead.
        if (currentKndId > 0) {
            ladeKundenDaten(currentKndId);
        } else {
            kundeDisplayField.setText("-- Kunde auswählen --");
        }

        sorteField.setText(herkunftDTO.getSorte() != null ? herkunftDTO.getSorte() : "");

        Double mengeKg = herkunftDTO.getMengeKg();
        if (mengeKg == null) {
            mengeField.setText("");
        } else {
            // A stored quantity is shown rounded to whole kilograms, for example 1200.4 shows as
            // "1200".
            setzeMengeFieldGanz(mengeKg.doubleValue());
        }

        parzelleField.setText(herkunftDTO.getParzelle() != null ? herkunftDTO.getParzelle() : "");

        if (herkunftDTO.getEingangsdatum() != null) {
            // The date is rendered in the application's display format, which parseEingangsdatum
            // accepts again on save.
            eingangsdatumField.setText(Config.formatDateForDisplay(herkunftDTO.getEingangsdatum().toLocalDate()));
        } else {
            eingangsdatumField.setText("");
        }

        // Herkunftsland (Pflicht)
        String herkunftsland = herkunftDTO.getHerkunftsland();
        // A blank stored country leaves whatever the combo already shows; for a record with
        // customer 1, that can be the country the listener took from that customer.
        if (herkunftsland != null && !herkunftsland.trim().isEmpty()) {
            CountryComboUi.selectCountryInComboByStoredValue(herkunftslandComboBox, herkunftsland.trim());
        }

        bemerkungArea.setText(herkunftDTO.getBemerkung() != null ? herkunftDTO.getBemerkung() : "");
    }
    
    /**
     * Lädt die Daten für die Herkunft
     */
    private void ladeDaten() {
        // Both constructors that call this method set isAddMode to false, so the add branch here
        // is reached only through initAddMode.
        if (isAddMode) {
            initAddMode();
            return;
        }

        try {
            HerkunftDTO herkunftDTO = herkunftService.findById(herkunftId);

            // A missing record closes the dialog at once; the constructor still goes on with the
            // disposed dialog.
            if (herkunftDTO == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Herkunft mit ID " + herkunftId + " nicht gefunden!",
                        "Nicht gefunden",
                        JOptionPane.ERROR_MESSAGE);
                dispose();
                return;
            }

            // The column check runs on every load, before the form is filled, so the production
            // method is skipped on databases without it.
            wendeHerkunftDtoAufFormular(herkunftDTO, hatProduktionsmethodeSpalte());

            // effektive Menge [kg] aus Litermenge/Ausbeute, wenn das Feld leer ist.
            // chargeId kann fehlen (Bearbeiten ausgehend vom Aufruf mit nur herkunftId): nachladen.
            String mengeStr = (mengeField.getText() != null) ? mengeField.getText().trim() : "";
            // The derived quantity is used only when no quantity is stored, so a saved value is
            // never replaced on opening.
            if (mengeStr.isEmpty()) {
                String cid = chargeId;
                if (cid == null || cid.isBlank()) {
                    try {
                        cid = herkunftService.getChargeIdByHerkunftId(herkunftId);
                    } catch (Exception ex) {
                        logger.logWarning("Charge_ID für effektive Menge nicht ladbar: " + ex.getMessage());
                    }
                }
                if (cid != null && !cid.isBlank()) {
                    try {
                        Double effektiv = herkunftService.findeEffektiveMengeKgFuerHerkunft(cid.trim(), herkunftId);
                        // Zero, negative and null results leave the field empty.
                        if (effektiv != null && effektiv > 0) {
                            setzeMengeFieldGanz(effektiv);
                            // The tooltip marks the value as derived and not yet stored; only
                            // pressing save writes it.
                            mengeField.setToolTipText("Vorbelegt aus Liter/Ausbeute (noch nicht in der Herkunft gespeichert). Speichern übernimmt den Wert dauerhaft.");
                        }
                    } catch (Exception ex) {
                        logger.logWarning("Effektive Menge konnte nicht vorbelegt werden: " + ex.getMessage());
                    }
                }
            }

            // Queued on the event dispatch thread rather than run inline, so the info line is
            // computed after the constructor has finished.
            SwingUtilities.invokeLater(() -> aktualisiereMengeInfo());

        } catch (Exception e) {
            // A load failure is reported but the dialog stays open with whatever was filled in so
            // far.
            logger.logError("Fehler beim Laden der Herkunft-Daten: " + e.getMessage(), e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e),
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
        
    }
    
    /**
     * Initialisiert den Dialog im Hinzufügen-Modus.
     * Gibt es bereits eine Herkunft zur Charge, wird das Formular daraus vorbefüllt; sonst Vorbelegung mit
     * Eingangsdatum, Standard-Herkunftsland, Herkunftsart (Lohnanlieferung bei Lohn-Produktion, sonst
     * konfigurierter Standard), berechneter Menge und konfigurierter Produktionsmethode.
     */
    private void initAddMode() {
        try {
            // The fields are reset first, so a template or default only adds values and nothing is
            // left over from an earlier state.
            kundeDisplayField.setText("-- Kunde auswählen --");
            sorteField.setText("");
            mengeField.setText("");
            parzelleField.setText("");
            bemerkungArea.setText("");

            HerkunftDTO vorlage = null;
            try {
                // Only SQLException is caught here, so a missing template falls back to the
                // defaults; other exceptions end the whole method in the outer handler.
                vorlage = herkunftService.findFirstHerkunftByChargeId(chargeId);
            } catch (SQLException ex) {
                logger.logWarning("Vorlage-Herkunft für Charge " + chargeId + " nicht ladbar: " + ex.getMessage());
            }
            boolean hasPm = hatProduktionsmethodeSpalte();
            // With a template, every field is copied, quantity included, and then only empty gaps
            // are filled: quantity from the batch, country from config, date from today.
            if (vorlage != null) {
                wendeHerkunftDtoAufFormular(vorlage, hasPm);
                String mengeStr = (mengeField.getText() != null) ? mengeField.getText().trim() : "";
                if (mengeStr.isEmpty()) {
                    berechneAutomatischeMenge(chargeId, mengeField);
                }
                // A null code means no country is selected; the config key falls back to "CH" when
                // no value is set.
                if (getSelectedHerkunftsland() == null) {
                    String defaultLand = TraceabilityConfig.getTraceabilityValue(
                            "traceability.herkunftsland.default", "CH");
                    CountryComboUi.selectCountryInComboByStoredValue(herkunftslandComboBox, defaultLand);
                }
                if (eingangsdatumField.getText() == null || eingangsdatumField.getText().trim().isEmpty()) {
                    eingangsdatumField.setText(Config.formatDateForDisplay(LocalDate.now()));
                }
                logger.logInfo("Herkunft hinzufügen: Formular aus bestehender Herkunft_ID "
                        + vorlage.getHerkunftId() + " vorbefüllt");
            } else {
                // Without a template, the date is today, and the country is set before
                // Herkunftsart; a default Herkunftsart of "Eigenbetrieb" then loads customer 1
                // through the combo listener, whose stored country replaces this default.
                eingangsdatumField.setText(Config.formatDateForDisplay(LocalDate.now()));
                String defaultLand = TraceabilityConfig.getTraceabilityValue(
                        "traceability.herkunftsland.default", "CH");
                CountryComboUi.selectCountryInComboByStoredValue(herkunftslandComboBox, defaultLand);
                berechneAutomatischeMenge(chargeId, mengeField);

                // Spezielle Regel: Bei Lohn-Produktion automatisch "Lohnanlieferung" als Herkunftsart setzen
                String produktionstyp = holeProduktionstypFuerCharge(chargeId);
                // Only the exact type "Lohn" triggers the rule, and only if "Lohnanlieferung" is
                // among the configured options; otherwise the placeholder stays.
                if ("Lohn".equals(produktionstyp)) {
                    for (int i = 0; i < herkunftsartComboBox.getItemCount(); i++) {
                        if ("Lohnanlieferung".equals(herkunftsartComboBox.getItemAt(i))) {
                            herkunftsartComboBox.setSelectedIndex(i);
                            break;
                        }
                    }
                    logger.logInfo("Automatisch 'Lohnanlieferung' gesetzt für Lohn-Produktion");
                } else {
                    // Standardwert: konfigurierte automatische Herkunftsart (traceability.auto.menge.default.herkunftsart)
                    String defHerkunft = Config.getTraceabilityValue(
                            "traceability.auto.menge.default.herkunftsart", "Eigenbetrieb");
                    // A blank value or "Keine", in any case, means no default Herkunftsart is
                    // preselected.
                    if (defHerkunft != null && !defHerkunft.trim().isEmpty()
                            && !"Keine".equalsIgnoreCase(defHerkunft.trim())) {
                        waehleComboItemPassend(herkunftsartComboBox, defHerkunft.trim());
                    }
                }

                // The standard method comes from LosManager and is matched loosely, so a small
                // spelling difference from the combo items still finds the item.
                String stdPm = LosManager.resolveStandardProduktionsmethodeAusKonfiguration();
                if (stdPm != null && !stdPm.isEmpty()) {
                    waehleComboItemPassend(produktionsmethodeComboBox, stdPm);
                }
            }

            // Both updates are queued so they run after the constructor, and the button state
            // reflects whatever Herkunftsart was chosen above.
            SwingUtilities.invokeLater(this::aktualisiereMengeInfo);
            SwingUtilities.invokeLater(this::aktualisiereKundeSucheButtonZustand);
        } catch (Exception e) {
            // Errors are only logged; the dialog opens with whatever defaults were set before the
            // failure.
            logger.logError("Fehler bei der Initialisierung im Hinzufügen-Modus: " + e.getMessage(), e);
        }
    }

    /**
     * Wählt in der ComboBox den Eintrag, der zum konfigurierten String passt (exakt, ignoriert Groß/Kleinschreibung,
     * sonst Teil-Match).
     */
    private void waehleComboItemPassend(JComboBox<String> combo, String gewuenscht) {
        // Null or blank input leaves the current selection unchanged.
        if (combo == null || gewuenscht == null || gewuenscht.trim().isEmpty()) {
            return;
        }
        String t = gewuenscht.trim();
        // Three passes, each stopping at the first hit: exact, then ignoring case, then
        // containment in either direction; placeholders starting with "--" are never chosen.
        for (int i = 0; i < combo.getItemCount(); i++) {
            String item = combo.getItemAt(i);
            if (item != null && !item.startsWith("--") && t.equals(item)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            String item = combo.getItemAt(i);
            if (item != null && !item.startsWith("--") && t.equalsIgnoreCase(item)) {
                combo.setSelectedIndex(i);
                return;
            }
        }
        String tLower = t.toLowerCase();
        for (int i = 0; i < combo.getItemCount(); i++) {
            String item = combo.getItemAt(i);
            if (item != null && !item.startsWith("--")) {
                String il = item.toLowerCase();
                // For example, wanted "bio" matches an item "Bio X" in this pass because the
                // lower-cased item contains it; with several candidates the earliest item wins.
                if (il.contains(tLower) || tLower.contains(il)) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Berechnet die automatische Menge für einen Rohstoffeinsatz.
     * 
     * @param chargeId Charge ID
     * @param mengeField Menge-Feld zum Setzen
     */
    private void berechneAutomatischeMenge(String chargeId, JTextField mengeField) {
        try {
            // Berechne Gesamtmenge aller Liter
            Double gesamtMenge = 0.0;
            
            try (Connection conn = DBManager.getConnection()) {
                // Hole alle Gebinde mit ihrem Volumen
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
                Map<Integer, Double> gebindeIdToVolumen = new HashMap<>();
                // Builds a map from container ID to litres per container; entries with a missing
                // ID, an unparseable value or a volume of 0 or less are left out.
                for (Map<String, Object> gebindeItem : alleGebinde) {
                    Integer id = (Integer) gebindeItem.get("id");
                    Object mengeObj = gebindeItem.get("menge");
                    if (id != null && mengeObj != null) {
                        try {
                            // A volume given as text such as "0.75" is parsed; anything else is
                            // converted through toString before parsing.
                            Double volumen = (mengeObj instanceof Double) ? (Double) mengeObj : Double.parseDouble(mengeObj.toString());
                            if (volumen != null && volumen > 0) {
                                gebindeIdToVolumen.put(id, volumen);
                            }
                        } catch (Exception e) {
                            // Ignoriere Fehler beim Parsen
                        }
                    }
                }
                
                // Hole alle Produktionspositionen für diese Charge
                String prodSql = "SELECT pp.Gebinde_ID, pp.Menge as anzahlGebinde " +
                                "FROM Tabelle_Produktion p " +
                                "JOIN Tabelle_Los c ON p.Prod_ID = c.Prod_ID " +
                                "JOIN Tabelle_Produktionsposition pp ON p.Prod_ID = pp.Prod_ID " +
                                "WHERE c.Los_ID = ? AND pp.Status = 'Aktiv'";
                
                // Only positions with status 'Aktiv' of the production behind this Los_ID are
                // summed.
                try (PreparedStatement stmt = conn.prepareStatement(prodSql)) {
                    stmt.setString(1, chargeId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            Integer gebindeId = rs.getInt("Gebinde_ID");
                            Integer anzahl = rs.getInt("anzahlGebinde");
                            // wasNull refers to the last column read, the count, so rows with a
                            // NULL count are skipped; positions whose container has no mapped
                            // volume add nothing.
                            if (!rs.wasNull() && gebindeId != null && anzahl != null) {
                                Double volumen = gebindeIdToVolumen.get(gebindeId);
                                if (volumen != null && volumen > 0) {
                                    // For example, 10 containers of 5.0 L and 4 of 0.75 L give 50
                                    // + 3 = 53 L.
                                    gesamtMenge += anzahl * volumen;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and the sum collected so far is still used.
                logger.logError("Fehler beim Berechnen der Gesamtmenge für Charge " + chargeId, e);
            }
            
            // Rechne Liter in Rohstoff-kg um (Saftausbeute)
            double automatischeMenge = TraceabilityConfig.rohstoffKgAusSaftLitern(gesamtMenge);
            // A result of 0 or less, such as a batch without active positions, leaves the field as
            // it was.
            if (automatischeMenge > 0) {
                setzeMengeFieldGanz(automatischeMenge);
                logger.logInfo("Automatische Menge für Charge " + chargeId + ": " + Math.round(automatischeMenge)
                        + " kg (aus " + gesamtMenge + " L / Ausbeute)");
            }
        } catch (Exception e) {
            logger.logError("Fehler bei der automatischen Mengenberechnung: " + e.getMessage(), e);
        }
    }

    /** Menge in kg {@code 1200.0} → {@code "1200"} (keine Kommastellen) im Mengenfeld. */
    private void setzeMengeFieldGanz(double kg) {
        // Math.round rounds half up, so 1234.5 gives "1235" and 1234.4 gives "1234".
        mengeField.setText(String.valueOf(Math.round(kg)));
    }

    /** Liest die Menge im Feld als ganze kg; Feld wird auf gerundete Ganzzahl normalisiert. Leer → {@code null}. */
    private Double parseMengeKgGanz() {
        String mengeTrim = mengeField.getText() != null ? mengeField.getText().trim() : "";
        if (mengeTrim.isEmpty()) {
            return null;
        }
        try {
            // A comma is read as a decimal point, and the value is rounded: "1200.5" gives 1201,
            // which is also written back to the field.
            long ganz = Math.round(Double.parseDouble(mengeTrim.replace(',', '.')));
            setzeMengeFieldGanz(ganz);
            return Double.valueOf(ganz);
        } catch (NumberFormatException e) {
            // Text that still fails to parse, such as a lone ".", is saved as no quantity instead
            // of raising an error.
            return null;
        }
    }
    
    /**
     * Aktualisiert die Mengeninformation (totale Litermenge)
     */
    private void aktualisiereMengeInfo() {
        try {
            // Charge ID aus verschiedenen Quellen holen
            String chargeIdValue = chargeId;
            // In edit mode the batch is looked up from the record on every call, including every
            // key release in the quantity field.
            if (chargeIdValue == null && herkunftId != null) {
                // Im Bearbeiten-Modus: Charge ID über die Herkunft holen
                try {
                    chargeIdValue = herkunftService.getChargeIdByHerkunftId(herkunftId);
                } catch (Exception e) {
                    logger.logError("Fehler beim Laden der Charge_ID für Herkunft " + herkunftId, e);
                }
            }
            
            final String chargeId = chargeIdValue;
            
            // Without a batch there is nothing to compare against, so the info line is cleared.
            if (chargeId == null) {
                if (mengeInfoLabel != null) {
                    mengeInfoLabel.setText("");
                }
                return;
            }
            
            // Berechne totale Litermenge aus der Produktion der Charge
            Double totaleLitermenge = 0.0;
            try {
                // A failed total leaves 0.0, so the line then shows 0 litres and no open quantity.
                totaleLitermenge = produktionService.berechneTotaleLitermenge(chargeId);
            } catch (Exception e) {
                logger.logError("Fehler beim Berechnen der totalen Litermenge für Charge " + chargeId, e);
            }
            
            // Berechne bereits zugewiesene Menge (von anderen Herkünften)
            Double bereitsZugewiesen = 0.0;
            try {
                // The record being edited is excluded, so its stored quantity is not counted twice
                // next to the value in the field.
                Long excludeHerkunftId = herkunftId != null ? Long.valueOf(herkunftId) : null;
                bereitsZugewiesen = herkunftService.getBereitsZugewieseneMenge(chargeId, excludeHerkunftId);
            } catch (Exception e) {
                logger.logError("Fehler beim Berechnen der bereits zugewiesenen Menge für Charge " + chargeId, e);
            }
            
            // Menge im aktuellen Feld (falls vorhanden)
            double aktuelleMenge = 0;
            try {
                String mengeText = mengeField.getText().trim();
                if (!mengeText.isEmpty()) {
                    // Text that does not parse, such as ".", counts as 0.
                    aktuelleMenge = Double.parseDouble(mengeText);
                }
            } catch (NumberFormatException e) {
                // Ignorieren
            }
            
            // Berechne offene Menge (Liter→kg mit Ausbeute)
            double totaleMengeKg = TraceabilityConfig.rohstoffKgAusSaftLitern(totaleLitermenge);
            double gesamtZugewiesen = bereitsZugewiesen + aktuelleMenge;
            // For example, if the conversion gives 1000 kg, 300 kg are already assigned and the
            // field holds 200, then 500 kg are open.
            double offeneMenge = totaleMengeKg - gesamtZugewiesen;
            
            // Stelle sicher, dass offene Menge nicht negativ ist
            if (offeneMenge < 0) {
                // If the field held 800 in that example, 1000 - 1100 = -100, so the line shows 0
                // rather than a negative amount.
                offeneMenge = 0;
            }
            
            // Aktualisiere Label
            if (mengeInfoLabel != null) {
                // Litres are shown as read from the batch, while the open amount is in kilograms
                // after the yield conversion.
                String infoText = String.format("Totale Litermenge: %.2f L | Offen: %.2f kg", totaleLitermenge, offeneMenge);
                mengeInfoLabel.setText(infoText);
                mengeInfoLabel.setVisible(true);
                logger.logInfo("Menge-Info aktualisiert: " + infoText + " (Charge: " + chargeId + ")");
            } else {
                logger.logWarning("mengeInfoLabel ist null beim Aktualisieren!");
            }
            
        } catch (Exception e) {
            logger.logError("Fehler beim Aktualisieren der Mengen-Info: " + e.getMessage(), e);
            if (mengeInfoLabel != null) {
                mengeInfoLabel.setText("Fehler beim Berechnen");
                mengeInfoLabel.setVisible(true);
            }
        }
    }
    
    /**
     * Holt den Produktionstyp einer Charge
     * @param chargeId Charge ID
     * @return Produktionstyp (z. B. "Lohn"), oder null wenn nicht gefunden
     */
    private String holeProduktionstypFuerCharge(String chargeId) {
        try {
            // The type string is returned as the service gives it; initAddMode compares it exactly
            // with "Lohn".
            String produktionstyp = produktionService.getProduktionstypByChargeId(chargeId);
            logger.logInfo("Produktionstyp für Charge " + chargeId + ": " + (produktionstyp != null ? produktionstyp : "nicht gefunden"));
            return produktionstyp;
        } catch (Exception e) {
            logger.logError("Fehler beim Laden des Produktionstyps: " + e.getMessage(), e);
            // Any failure gives null, which initAddMode treats like any type other than "Lohn".
            return null;
        }
    }
    
    /**
     * Lädt die Kunden-Daten in das Textfeld
     */
    private void ladeKundenDaten(int kundeId) {
        try {
            Kunde kunde = kundeService.findById(kundeId);
            if (kunde != null) {
                // Name zusammensetzen
                String kundenName;
                // Organisations show their name plus an optional suffix, separated by a space.
                if (kunde.isIstOrganisation()) {
                    String organisationsname = kunde.getOrganisationsname();
                    String organisationszusatz = kunde.getOrganisationszusatz();
                    if (organisationszusatz != null && !organisationszusatz.trim().isEmpty()) {
                        kundenName = organisationsname + " " + organisationszusatz;
                    } else {
                        kundenName = organisationsname;
                    }
                } else {
                    String vorname = kunde.getVorname();
                    String name = kunde.getName();
                    // Persons show first name and surname; if either is missing the other is shown
                    // alone, and if both are missing the name part stays empty.
                    if (vorname != null && name != null) {
                        kundenName = vorname + " " + name;
                    } else if (name != null) {
                        kundenName = name;
                    } else {
                        kundenName = vorname;
                    }
                }
                
                // Anzeige: Name (PLZ Ort) ohne ID; ID in versteckter Property
                String plz = kunde.getPlz();
                String ort = kunde.getOrt();
                // The postcode and town are appended in parentheses only when both are present.
                String displayText = (kundenName != null ? kundenName : "")
                        + (plz != null && ort != null ? (" (" + plz + " " + ort + ")") : "");
                kundeDisplayField.setText(displayText);
                // speichernNeu and speichernAktualisieren parse the ID back out of this name; if
                // no customer was ever loaded, the name holds no ID and 0 is saved.
                kundeDisplayField.setName("selectedKundeId:" + kundeId); // Versteckte Speicherung der ID
                
                // Bei Eigenbetrieb (Kunde ID 1): Herkunftsland auf Kunden-Land setzen (aus DB)
                if (kundeId == 1 && herkunftslandComboBox != null) {
                    String land = kunde.getLand();
                    if (land != null && !land.trim().isEmpty()) {
                        CountryComboUi.selectCountryInComboByStoredValue(herkunftslandComboBox, land.trim());
                    }
                }
            } else {
                // A missing customer shows the placeholder text but leaves the component name as
                // it was.
                kundeDisplayField.setText("-- Kunde auswählen --");
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Kunden-Daten: " + e.getMessage(), e);
            kundeDisplayField.setText("-- Kunde auswählen --");
        }
    }
    
    /**
     * Speichert die Änderungen oder fügt neue Herkunft hinzu
     */
    private void speichern() {
        // A second guard next to the hidden button, so view mode can never write.
        if (readOnly) return;
        try {
            // Basis-Validierung
            if (herkunftsartComboBox.getSelectedIndex() == 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                    "Bitte wählen Sie eine Herkunftsart aus!", 
                    "Validierungsfehler", 
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            if (produktionsmethodeComboBox.getSelectedIndex() == 0) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this), 
                    "Bitte wählen Sie eine Produktionsmethode aus!", 
                    "Validierungsfehler", 
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // A null code means no valid country is selected; focus is moved to the combo so the
            // user can fix it at once.
            if (getSelectedHerkunftsland() == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte wählen Sie ein Herkunftsland aus!",
                    "Validierungsfehler",
                    JOptionPane.ERROR_MESSAGE);
                herkunftslandComboBox.requestFocusInWindow();
                return;
            }
            
            String datumText = eingangsdatumField.getText() != null ? eingangsdatumField.getText().trim() : "";
            // An empty date is allowed and saved as null; only text that cannot be parsed is
            // refused.
            if (!datumText.isEmpty() && parseEingangsdatum(datumText) == null) {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie ein gültiges Eingangsdatum ein (Format: TT.MM.JJJJ)!",
                    "Validierungsfehler",
                    JOptionPane.ERROR_MESSAGE);
                eingangsdatumField.requestFocusInWindow();
                return;
            }
            
            // Each save method wraps its own failures in a RuntimeException, which the handler
            // below reports; that message is the cause's class name and message.
            if (isAddMode) {
                speichernNeu();
            } else {
                speichernAktualisieren();
            }
            
        } catch (Exception ex) {
            logger.logError("Fehler beim Speichern der Herkunft: " + ex.getMessage(), ex);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + ex.getMessage(),
                    "Datenbankfehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Speichert eine neue Herkunft und verknüpft sie mit der Charge
     */
    private void speichernNeu() {
        try {
            // HerkunftDTO erstellen
            HerkunftDTO herkunftDTO = new HerkunftDTO();
            herkunftDTO.setHerkunftsart((String) herkunftsartComboBox.getSelectedItem());
            // The production method is saved as displayed, including a value appended by
            // wendeHerkunftDtoAufFormular because it was not among the configured options.
            herkunftDTO.setProduktionsmethode((String) produktionsmethodeComboBox.getSelectedItem());
            
            // Kunden-ID aus versteckter Property extrahieren
            Integer kundenIdValue = null;
            String kundeName = kundeDisplayField.getName();
            if (kundeName != null && kundeName.startsWith("selectedKundeId:")) {
                try {
                    kundenIdValue = Integer.parseInt(kundeName.substring("selectedKundeId:".length()));
                } catch (NumberFormatException ex) {
                    logger.logWarning("Fehler beim Extrahieren der Kunden-ID: " + ex.getMessage());
                }
            }
            // 0 stands for no customer when the name property holds no valid ID.
            herkunftDTO.setKndId(kundenIdValue != null ? kundenIdValue.intValue() : 0);
            
            herkunftDTO.setSorte(sorteField.getText().trim());
            // Quantity and date may be null: an empty quantity field and an empty date are both
            // saved as missing values.
            herkunftDTO.setMengeKg(parseMengeKgGanz());
            herkunftDTO.setParzelle(parzelleField.getText().trim());
            herkunftDTO.setEingangsdatum(parseEingangsdatum(eingangsdatumField.getText().trim()));
            herkunftDTO.setHerkunftsland(getSelectedHerkunftsland());
            herkunftDTO.setBemerkung(bemerkungArea.getText().trim());
            
            // Gewählte Produktionsmethode protokollieren
            String selectedProduktionsmethode = (String) produktionsmethodeComboBox.getSelectedItem();
            logger.logInfo("Setze Produktionsmethode: '" + selectedProduktionsmethode + "' (Index: " + produktionsmethodeComboBox.getSelectedIndex() + ")");
            
            // Herkunft speichern
            long neueHerkunftId = herkunftService.erstelleHerkunft(herkunftDTO);
            
            // Only a positive new ID counts as success; only then is the record linked to the
            // batch and the audit entry written.
            if (neueHerkunftId > 0) {
                // Verknüpfung mit Charge erstellen
                herkunftService.erstelleEinsatzVerknuepfung(chargeId, neueHerkunftId);
                
                // Audit-Eintrag: Herkunft hinzugefügt
                String herkunftsart = (String) herkunftsartComboBox.getSelectedItem();
                String produktionsmethode = (String) produktionsmethodeComboBox.getSelectedItem();
                String details = String.format("Herkunft hinzugefügt: Herkunftsart=%s, Produktionsmethode=%s, Herkunft_ID=%d",
                        herkunftsart, produktionsmethode, neueHerkunftId);
                LegalComplianceManager.addAuditEntry("HERKUNFT_ADDED", chargeId, details, 
                        "EU-Verordnung (EG) 178/2002 Art. 18 - Rückverfolgbarkeit");
                
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Herkunft erfolgreich hinzugefügt!");
                // The dialog closes before the callback runs, so the callback can refresh other
                // views without this modal dialog in the way.
                dispose();
                
                // Callback ausführen
                if (onSpeichernCallback != null) {
                    onSpeichernCallback.run();
                }
            } else {
                // A non-positive ID leaves the dialog open with its values, so the user can try
                // again.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Speichern der Herkunft!",
                        "Datenbankfehler",
                        JOptionPane.ERROR_MESSAGE);
            }
            
        } catch (Exception ex) {
            logger.logError("Fehler beim Hinzufügen der Herkunft: " + ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
        
    }
    
    /**
     * Aktualisiert eine bestehende Herkunft
     */
    private void speichernAktualisieren() {
        try {
            // Charge ID für Audit-Log holen (für Rückverfolgbarkeit)
            String chargeIdForAudit = null;
            try {
                // The batch ID is read before the update; if it cannot be found, the general audit
                // entry is written with a null batch and the traceability entry is skipped.
                chargeIdForAudit = herkunftService.getChargeIdByHerkunftId(herkunftId);
            } catch (Exception ex) {
                logger.logWarning("Fehler beim Laden der Charge_ID für Audit: " + ex.getMessage());
            }
            
            HerkunftDTO herkunftDTO = new HerkunftDTO();
            // The DTO is built from scratch from the form, so every field shown here replaces the
            // stored value on update.
            herkunftDTO.setHerkunftId(herkunftId);
            herkunftDTO.setHerkunftsart((String) herkunftsartComboBox.getSelectedItem());
            herkunftDTO.setProduktionsmethode((String) produktionsmethodeComboBox.getSelectedItem());
            
            // Kunden-ID aus versteckter Property extrahieren
            Integer kundenId = null;
            String kundeName = kundeDisplayField.getName();
            if (kundeName != null && kundeName.startsWith("selectedKundeId:")) {
                try {
                    kundenId = Integer.parseInt(kundeName.substring("selectedKundeId:".length()));
                } catch (NumberFormatException ex) {
                    logger.logWarning("Fehler beim Extrahieren der Kunden-ID: " + ex.getMessage());
                }
            }
            // As in speichernNeu, no parsable ID in the name property saves 0.
            herkunftDTO.setKndId(kundenId != null ? kundenId.intValue() : 0);
            
            herkunftDTO.setSorte(sorteField.getText().trim());
            herkunftDTO.setMengeKg(parseMengeKgGanz());
            herkunftDTO.setParzelle(parzelleField.getText().trim());
            herkunftDTO.setEingangsdatum(parseEingangsdatum(eingangsdatumField.getText().trim()));
            herkunftDTO.setHerkunftsland(getSelectedHerkunftsland());
            herkunftDTO.setBemerkung(bemerkungArea.getText().trim());
            
            // Gewählte Produktionsmethode protokollieren
            String selectedProduktionsmethode = (String) produktionsmethodeComboBox.getSelectedItem();
            logger.logInfo("Speichere Produktionsmethode: '" + selectedProduktionsmethode + "' (Index: " + produktionsmethodeComboBox.getSelectedIndex() + ")");
            
            // The update runs before either audit entry, so a failed update throws before anything
            // is written to the audit log.
            herkunftService.aktualisiereHerkunft(herkunftDTO);
            
            // Audit-Eintrag: Herkunft aktualisiert
            AuditLogUtil.logUpdate("Tabelle_Herkunft", String.valueOf(herkunftId), 
                null, null, null, "Herkunft bearbeitet", chargeIdForAudit,
                "EU-Verordnung (EG) 178/2002 Art. 18");
            
            // Zusätzlicher Rückverfolgbarkeit-Eintrag, falls Charge ID vorhanden
            if (chargeIdForAudit != null) {
                String herkunftsart = (String) herkunftsartComboBox.getSelectedItem();
                String produktionsmethode = (String) produktionsmethodeComboBox.getSelectedItem();
                String details = String.format("Herkunft bearbeitet: Herkunftsart=%s, Produktionsmethode=%s, Herkunft_ID=%d",
                        herkunftsart, produktionsmethode, herkunftId);
                LegalComplianceManager.addAuditEntry("HERKUNFT_UPDATED", chargeIdForAudit, details, 
                        "EU-Verordnung (EG) 178/2002 Art. 18 - Rückverfolgbarkeit");
            }
            
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Herkunft erfolgreich aktualisiert!");
            // Closing and the callback happen only after the update and the audit entries have
            // succeeded.
            dispose();
            
            // Callback ausführen
            if (onSpeichernCallback != null) {
                onSpeichernCallback.run();
            }
            
        } catch (Exception ex) {
            logger.logError("Fehler beim Aktualisieren der Herkunft: " + ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
        
    }
    
    /**
     * Parst das Eingangsdatum aus dem Eingangsdatum-Feld (dd.MM.yyyy → java.sql.Date).
     */
    private Date parseEingangsdatum(String text) {
        // Blank text, or text that parses neither as dd.MM.yyyy nor in the display format that
        // the form fills in, gives null. speichern refuses to save when non-blank text gives null.
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // The German date parser from Config is tried first; if it returns null, the
            // configured display pattern is used as a fallback.
            Timestamp ts = Config.parseGermanDateToTimestamp(text.trim());
            if (ts == null) {
                return Date.valueOf(LocalDate.parse(text.trim(),
                        java.time.format.DateTimeFormatter.ofPattern(Config.getDateFormatPattern())));
            }
            // The timestamp's time in milliseconds is turned into a java.sql.Date, which keeps the
            // calendar day for the database.
            return new Date(ts.getTime());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts the selected display entry into the stored country code; speichern and initAddMode
     * treat a null result as no country chosen.
     */
    private String getSelectedHerkunftsland() {
        return CountryComboUi.countryComboSelectionToIsoCode(herkunftslandComboBox.getSelectedItem());
    }
}
