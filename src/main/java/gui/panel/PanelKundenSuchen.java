/*
 * Builds the customer search screen and drives three search paths that all fill one result table.
 * The first is a free-text search on two name fields and a postal code. The second searches by
 * phone or e-mail and can take over after two empty normal searches. The third is a quick search
 * that first confirms a contact through a code dialog. The hidden type combo box holds the chosen
 * customer type, and every search reads it to pick its column layout and query filter. Each search
 * runs in a SwingWorker kept in aktuellerSuchWorker, and starting a new search cancels the
 * previous one so only the latest result reaches the table. Choosing a row reads its KundenNr cell
 * and passes that id to the main frame's order panel.
 */
package gui.panel;

import core.Config;
import core.ConnectionManager;
import core.ExternalServicesConfig;

import gui.ClientWorkflowBarContributor;
import gui.MainFrameClient;
import gui.UIConstants;
import gui.component.CustomDialog;
import gui.component.GuidedTourManager;
import gui.dialog.DialogKundenTypAuswahl;
import gui.dialog.VerificationDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

import model.Kunde;

import service.KundeService;

import util.BasePanel;
import util.ErrorHandler;
import util.LogManager;
import util.SvgLoader;
import util.UIUtils;

/**
 * Panel für Kundensuche.
 * Zwei-Phasen-Suche: normale Suche (Name, PLZ) und optional Identifikation
 * per Telefon/E-Mail mit Code (SMS/E-Mail), wenn konfiguriert.
 * Tabelle mit Treffern; Auswahl öffnet das Auftrags-Panel des Kunden.
 * Ohne konfigurierte verifizierte Suche wird die rechte Karte ausgeblendet und die normale Suche breit dargestellt.
 * <p>
 * Hauptfunktionen:
 * <ul>
 *   <li>Suche nach Name und PLZ</li>
 *   <li>Zeigt bis zu 5 Ergebnisse an</li>
 *   <li>Option zum Anlegen eines neuen Kunden</li>
 * </ul>
 * </p>
 *
 * @see KundeService
 */
public class PanelKundenSuchen extends BasePanel implements ClientWorkflowBarContributor {
    private static final LogManager logger = LogManager.getInstance();
    // Konstanten
    private static final int MAX_SUCHERGEBNISSE = 5;
    /**
     * Default customer type. The constructor accepts only this value or TYP_PRIVATKUNDEN as a
     * preselection. Every search compares the selected type against this string to choose the
     * organisation column set, labels and tour texts; any other type gets the private-customer
     * layout.
     */
    private static final String TYP_GESCHAEFTSKUNDEN = "Organisationskunden";

    /** Goldener Akzent für die Kundentyp-Anzeige. */
    private static final Color KUNDENSUCHE_HEADER_GOLD = new Color(196, 154, 16);
    /**
     * Background of the page area behind the cards, shared by the search area, the table area and
     * the panel itself.
     */
    private static final Color KUNDENSUCHE_PAGE_STRIP_BG = new Color(242, 243, 245);
    /**
     * Shared outline colour for the cards, the one-pixel text field borders and the border
     * restored two seconds after a validation error.
     */
    private static final Color KUNDENSUCHE_CARD_BORDER = new Color(220, 220, 220);
    /**
     * Muted caption colour. createAdresseHinweisBanner also turns it into a six-digit hex string
     * for the banner HTML.
     */
    private static final Color KUNDENSUCHE_CAPTION_MUTED = new Color(102, 102, 102);
    /**
     * Row selection background in the result table. The selection foreground comes from Config so
     * text stays readable on it.
     */
    private static final Color KUNDENSUCHE_SELECTION_BG = new Color(250, 238, 218);
    /** Leicht hellgrauer Kartenkopf (z. B. rechte Kundensuche-Karte). */
    private static final Color KUNDENSUCHE_CARD_HEADER_STRIP = new Color(238, 239, 242);
    
    // Konstanten für JTextField-Dimensionen (Modern UI Design)
    private static final int TEXT_FIELD_WIDTH = 150;
    /**
     * Every styled text field keeps a fixed 35 px height with a 100 px minimum width. The PLZ
     * field overrides its own widths after creation.
     */
    private static final int TEXT_FIELD_MIN_WIDTH = 100;
    private static final int TEXT_FIELD_HEIGHT = 35; // Moderne Eingabefelder mit größerer Höhe

    /** Anteil der inneren Breite für die rechte Spalte (schnelle Suche mit Code). */
    private static final double KUNDENSUCHE_VERIF_BREITE_ANTEIL = 0.25;
    /**
     * Horizontal gap between the normal search card and the code search card. It is subtracted
     * once from the inner width before the right column is sized.
     */
    private static final int KUNDENSUCHE_SUCHE_SPALTEN_H_GAP = 12;
    /**
     * Lower bound for the right column. Together with the 220 px minimum of the left column, it
     * sets the 380 px inner width below which no resizing is applied.
     */
    private static final int KUNDENSUCHE_VERIF_MIN_BREITE = 160;
    private static final int KUNDENSUCHE_NORMAL_SUCHE_MIN_BREITE = 220;

    // Konstanten für Tabellenspaltenbreiten
    private static final int COL_ID = 100;
    /**
     * The column widths are passed in column order to UIUtils.setTableColumnWidths, one value per
     * column of the model that is currently set.
     */
    private static final int COL_FIRMA = 200;
    private static final int COL_NAME = 250;
    private static final int COL_PLZ = 150;
    private static final int COL_ORT = 300;
    private static final int COL_ADRESSE = 200;
    private static final int COL_TEL = 150;
    
    // Konstanten für Kundentypen
    private static final String TYP_PRIVATKUNDEN = "Privatkunden";
    /**
     * Placeholder type that is never put into the combo box. Every check treats it like a null
     * selection and hides or blocks the search.
     */
    private static final String TYP_BITTE_WAEHLEN = "-- Bitte wählen --";

    /** Kartennamen im Ergebnisbereich: Tabelle bzw. leerer Platzhalter. */
    private static final String CARD_ERGEBNIS_TABLE = "ergTable";
    /**
     * Card keys for ergebnisTableCardHost. refreshErgebnisTableEmptyState switches between them by
     * the row count of the current table model.
     */
    private static final String CARD_ERGEBNIS_EMPTY = "ergEmpty";

    /** Basis-Schrift für Client-Kundensuche (UIManager, sonst Config). */
    private static Font clientUiBaseFont() {
        // Takes the look-and-feel label font when one is registered, so captions match other Swing
        // labels. Config supplies the font only when UIManager has none.
        Font f = UIManager.getFont("Label.font");
        return f != null ? f : Config.getAppFont();
    }

    private static int clientUiBaseFontSizePx() {
        // Rounds the float point size and clamps it to at least 1. For example, 12.5f becomes 13
        // and 0.2f becomes 1. The result is used as a CSS pixel size in the HTML placeholders.
        return Math.max(1, Math.round(clientUiBaseFont().getSize2D()));
    }

    private static String htmlErgebnisEmptyInitial() {
        // Locale.ROOT keeps the formatted number in plain ASCII digits so the CSS stays valid.
        // %1$d reuses the single size argument for both the div and the second span.
        int s = clientUiBaseFontSizePx();
        // Abstand zwischen den beiden Zeilen nur über <br/> (kein zusätzlicher font-size-Sprung am Zeilenumbruch).
        return String.format(Locale.ROOT,
                "<html><div style='text-align:center;font-size:%1$dpx;'>"
                + "<span style='font-weight:600;color:#333333'>Noch keine Treffer</span><br/>"
                + "<span style='font-size:%1$dpx;color:#666666'>Bitte Kriterien eingeben und „Suchen“ wählen.</span>"
                + "</div></html>", Integer.valueOf(s));
    }

    private static String htmlErgebnisEmptyNoMatch() {
        // Placeholder text for an empty result after a normal search or a phone/e-mail search. It
        // is swapped into the same label as the initial text.
        int s = clientUiBaseFontSizePx();
        return String.format(Locale.ROOT,
                "<html><div style='text-align:center;font-size:%1$dpx;'>"
                + "<span style='font-weight:600;color:#333333'>Keine Treffer</span><br/>"
                + "<span style='font-size:%1$dpx;color:#666666'>Bitte passen Sie Ihre Suchkriterien an.</span>"
                + "</div></html>", Integer.valueOf(s));
    }

    private static String htmlErgebnisEmptyVerif() {
        // Placeholder text used only when the code-confirmed search finds no verified customers.
        // It points the user back to the normal search.
        int s = clientUiBaseFontSizePx();
        return String.format(Locale.ROOT,
                "<html><div style='text-align:center;font-size:%1$dpx;'>"
                + "<span style='font-weight:600;color:#333333'>Keine Treffer</span><br/>"
                + "<span style='font-size:%1$dpx;color:#666666'>Keine verifizierten Kunden für diese Kontaktdaten. "
                + "Bitte Eingabe prüfen oder die normale Suche nutzen.</span>"
                + "</div></html>", Integer.valueOf(s));
    }

    /**
     * Written with Unicode escapes for the umlauts. It is used both as visible banner text and,
     * with a prefix, as the banner's accessible name.
     */
    private static final String TXT_HINWEIS_ADRESSE_AENDERBAR = "\u00c4nderungen an der Adresse k\u00f6nnen Sie am Ende des Auftrags noch vornehmen.";

    /** Abgerundeter Hinweis-Kasten über der Tabelle mit Info-Icon. */
    private static JPanel createAdresseHinweisBanner() {
        // Rounded card with corner value 4 in the light header colour. The BorderLayout is set
        // here so the row below can fill it.
        JPanel shell = UIUtils.createRoundedOutlineCard(KUNDENSUCHE_CARD_HEADER_STRIP, KUNDENSUCHE_CARD_BORDER, 4);
        shell.setLayout(new BorderLayout());

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(9, 14, 9, 14));

        int textPx = clientUiBaseFontSizePx();
        // The icon grows with the text size but never below 16 px. At 13 px text it is
        // round(15.86) = 16, clamped to 16; at 20 px text it is round(24.4) = 24.
        int iconPx = Math.max(16, (int) Math.round(textPx * 1.22));
        ImageIcon infoIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/info.svg", iconPx, iconPx);
        // If the SVG cannot be loaded, the look-and-feel information icon is used, so the banner
        // always shows some icon.
        JLabel lblIcon = new JLabel(infoIcon != null ? infoIcon : UIManager.getIcon("OptionPane.informationIcon"));
        lblIcon.setVerticalAlignment(SwingConstants.CENTER);

        // Masking getRGB() with 0xFFFFFF drops the alpha byte, so %06x prints exactly six hex
        // digits for the CSS colour. For the grey 102,102,102 this yields 666666.
        String html = String.format(Locale.ROOT,
                "<html><div style='color:#%06x;font-size:%dpx'>%s</div></html>",
                Integer.valueOf(KUNDENSUCHE_CAPTION_MUTED.getRGB() & 0xFFFFFF),
                Integer.valueOf(clientUiBaseFontSizePx()),
                TXT_HINWEIS_ADRESSE_AENDERBAR);
        JLabel lblText = new JLabel(html);
        lblText.setVerticalAlignment(SwingConstants.CENTER);

        row.add(lblIcon, BorderLayout.WEST);
        row.add(lblText, BorderLayout.CENTER);
        shell.add(row, BorderLayout.CENTER);
        // Screen readers get the full hint as one name instead of reading the icon and the HTML
        // label separately.
        shell.getAccessibleContext().setAccessibleName("Hinweis: " + TXT_HINWEIS_ADRESSE_AENDERBAR);
        return shell;
    }

    /** Feldbeschriftung klein, grau; darunter das Textfeld (moderne Formular-Hierarchie). */
    private static JPanel buildLabeledFieldColumn(JLabel caption, JComponent field) {
        // Stacks the caption above the field with a 3 px vertical gap. CENTER lets the field take
        // the column's remaining width.
        JPanel col = new JPanel(new BorderLayout(0, 3));
        col.setOpaque(false);
        col.add(caption, BorderLayout.NORTH);
        col.add(field, BorderLayout.CENTER);
        return col;
    }

    // UI Komponenten
    private JTextField tfVorname, tfNachname, tfPLZ, tfTelefonEmail;
    /**
     * Result table. Its model is replaced wholesale by each search, so column counts and names
     * change between searches.
     */
    private JTable tabelle;
    /**
     * -1 means no customer chosen. It is reset whenever a search replaces the model and set only
     * when handleSelection parses a KundenNr.
     */
    private int selectedKundeId = -1;
    private MainFrameClient mainFrameClient;
    /**
     * Never shown. It only stores the current customer type, which the buttons, the searches and
     * the type dialog read and write.
     */
    private JComboBox<String> cbKundenTyp; // ComboBox für Auswahl zwischen Organisationskunden und Privatkunden
    private JLabel lblSelectedTypAnzeige; // Anzeige des aktuell gewählten Kundentyps
    private JLabel lblFeld1, lblFeld2; // Labels für die ersten beiden Felder
    private JLabel lblTelefonEmail; // Label für das Telefon/E-Mail Feld
    private JPanel suchPanel; // Panel für normale Suchfelder
    private JPanel verifizierteSuchePanel; // Panel für verifizierte Suche (optional)
    /**
     * Counts consecutive normal searches without hits. It is incremented in
     * zeigeKeineKundenGefundenDialog and reset to 0 by any search with hits or by choosing a new
     * customer at the second miss. At 2 or more, the Suchen button switches to the phone/e-mail
     * path when that field is showing.
     */
    private int keineKundenZaehler = 0; // Zählt, wie oft keine Kunden gefunden wurden
    /** Laufender Such-Worker; wird bei neuem Suchauftrag abgebrochen. */
    private SwingWorker<DefaultTableModel, Void> aktuellerSuchWorker;

    // Ergebnistabelle: leerer Startzustand mittig
    private JPanel ergebnisTableCardHost;
    /**
     * Single label whose HTML text is replaced depending on why the table is empty: before any
     * search, no match, or no verified match.
     */
    private JLabel ergebnisEmptyPlaceholder;

    // Für verifizierte Suche: Referenzen zum Umschalten zwischen Erklärung und Eingabefeld
    private JPanel schnellsucheInfoContainer;
    /**
     * Kept as fields so zeigeZusaetzlicheAbfrage and updateFieldsForTyp can switch the
     * quick-search card and button text from outside the constructor.
     */
    private JButton btnSchnellsucheVerif;
    /**
     * False while the explanation card is shown. The first click on the quick-search button only
     * flips it to true and reveals the contact field; the search itself starts on the next click.
     */
    private boolean schnellsucheEingabeModus;

    // Services
    private final KundeService kundeService;
    /**
     * Fixed at construction from internet availability and the SMS and e-mail verification flags.
     * It decides whether the right column is ever added to the layout.
     */
    private final boolean verifizierteSucheAktiv;

    public PanelKundenSuchen(MainFrameClient mainFrameClient) {
        // Without a preselection the type falls back to Organisationskunden, and no phone number
        // is prefilled.
        this(mainFrameClient, null, null);
    }
    
    /**
     * Konstruktor mit optionalem Kundentyp und Telefonnummer
     * @param mainFrameClient MainFrame Referenz
     * @param kundenTypVorwahl Optional: "Organisationskunden" oder "Privatkunden" - wenn gesetzt, wird dieser Typ vorausgewählt
     * @param telefonVorlage Optional: Telefonnummer, die direkt in das Telefon/E-Mail-Feld übernommen wird
     */
    public PanelKundenSuchen(MainFrameClient mainFrameClient, String kundenTypVorwahl, String telefonVorlage) {
        super(false);
        // May be null. Most uses check it, and navigation through erstelleNeuenKunden is skipped
        // when it is null.
        this.mainFrameClient = mainFrameClient;
        
        // Kundentyp-Vorwahl prüfen
        String effectiveTyp = (kundenTypVorwahl != null && 
            (TYP_GESCHAEFTSKUNDEN.equals(kundenTypVorwahl) || TYP_PRIVATKUNDEN.equals(kundenTypVorwahl))) 
            ? kundenTypVorwahl 
            : TYP_GESCHAEFTSKUNDEN;
        
        // Any string other than the two known types falls back to Organisationskunden. For
        // example, "Firma" or null gives Organisationskunden.
        this.kundeService = new KundeService();
        // Needs internet access and at least one of the SMS or e-mail verification flags. A later
        // check in zeigeKeineKundenGefundenDialog repeats this test instead of reading this field.
        this.verifizierteSucheAktiv = ConnectionManager.isInternetAvailable()
                && (ExternalServicesConfig.isSMSVerificationAvailable()
                || ExternalServicesConfig.isEmailVerificationEnabled());
        setBackground(KUNDENSUCHE_PAGE_STRIP_BG);

        // 0. Titel-Panel
        JPanel titlePanel = UIUtils.createPanelTitlePanel("Kundensuche");
        contentPanel.add(titlePanel, BorderLayout.NORTH);

        // Suchfelder initialisieren
        JLabel lblTyp = new JLabel("Typ:");
        lblTyp.setFont(clientUiBaseFont());
        lblTyp.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        // Start texts fit Organisationskunden. updateFieldsForTyp rewrites both labels once the
        // effective type is applied.
        lblFeld1 = new JLabel("Organisationsname");
        lblFeld2 = new JLabel("Ansprechpartner");
        JLabel lblPLZ = new JLabel("PLZ");

        // The caption depends on which of SMS and e-mail are enabled; see
        // getVerificationContactLabel.
        lblTelefonEmail = new JLabel(getVerificationContactLabel());
        Font captionFont = clientUiBaseFont();
        lblFeld1.setFont(captionFont);
        lblFeld2.setFont(captionFont);
        lblPLZ.setFont(captionFont);
        lblFeld1.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        lblFeld2.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        lblPLZ.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        lblTelefonEmail.setFont(clientUiBaseFont());

        // The component names match the step keys used in updateGuidedTourTextsForTyp and the tour
        // started for "kundenSuchen". Renaming a field would detach it from its tour step.
        tfVorname = createStyledTextField(15);
        tfVorname.setName("tfVorname");
        tfNachname = createStyledTextField(15);
        tfNachname.setName("tfNachname");
        tfPLZ = createStyledTextField(10);
        tfPLZ.setName("tfPLZ");
        tfTelefonEmail = createStyledTextField(15);
        tfTelefonEmail.setName("tfTelefonEmail");
        tfTelefonEmail.setToolTipText("Telefonnummer oder E-Mail-Adresse eingeben");

        // Preferred, minimum and maximum are all set to the same size, so FlowLayout and BoxLayout
        // cannot stretch or squeeze the button.
        Dimension workflowSuchBtnSize = UIUtils.getClientWorkflowEdgeButtonSize();
        JButton btnSuchen = UIUtils.createClientFooterPrimaryButton("Suchen");
        btnSuchen.setName("btnSuchen");
        btnSuchen.setPreferredSize(workflowSuchBtnSize);
        btnSuchen.setMinimumSize(workflowSuchBtnSize);
        btnSuchen.setMaximumSize(workflowSuchBtnSize);
        
        // Such-Icon für "Suchen"-Buttons nutzen (moderne SVG, monochrom)
        int suchIconPx = Math.min(22, 20);
        // The icon size always evaluates to 20 px. The same icon instance is reused on the
        // quick-search button further down.
        ImageIcon searchIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", suchIconPx, suchIconPx);
        // When the SVG is missing, the button simply shows text without an icon.
        if (searchIcon != null) {
            btnSuchen.setIcon(searchIcon);
            btnSuchen.setHorizontalTextPosition(SwingConstants.RIGHT);
            btnSuchen.setIconTextGap(10);
        }

        // Kundentyp-ComboBox (versteckt, wird durch Button gesteuert)
        // WICHTIG: ComboBox muss initialisiert werden, bevor Listener hinzugefügt werden
        cbKundenTyp = new JComboBox<>(new String[]{TYP_GESCHAEFTSKUNDEN, TYP_PRIVATKUNDEN});
        cbKundenTyp.setName("cbKundenTyp");
        // Hidden because the type is changed through the "Ändern" dialog. Only getSelectedItem and
        // setSelectedItem are used.
        cbKundenTyp.setVisible(false); // Versteckt, da über Button gesteuert
        // Standardmäßig Organisationskunden setzen, damit Panel direkt funktioniert
        cbKundenTyp.setSelectedItem(TYP_GESCHAEFTSKUNDEN);
        
        // ComboBox-ActionListener wird nicht benötigt, da ComboBox nur versteckt ist
        // Der Kundentyp wird durch den Button "Ändern" gesteuert

        btnSuchen.addActionListener(e -> {
            // Checks run in order: type set, at least one criterion, then a valid PLZ. Only after
            // that does the miss counter decide between the normal search and the phone/e-mail
            // search.
            String selectedTyp = (String) cbKundenTyp.getSelectedItem();
            if (selectedTyp == null || TYP_BITTE_WAEHLEN.equals(selectedTyp)) {
                CustomDialog.showWarning(this, "Kundentyp", "Interner Fehler: Kundentyp nicht gesetzt. Bitte zum Kundenbereich zurück und erneut öffnen.");
                return;
            }
            // Inputs are cleaned before the emptiness test. A field holding only removed
            // characters, such as "';", counts as empty.
            String feld1 = sanitizeSearchInput(tfVorname.getText().trim());
            String feld2 = sanitizeSearchInput(tfNachname.getText().trim());
            String plz = sanitizeSearchInput(tfPLZ.getText().trim());
            
            // Mindestens ein Suchkriterium muss ausgefüllt sein
            if (feld1.isEmpty() && feld2.isEmpty() && plz.isEmpty()) {
                CustomDialog.showWarning(this, "Suchkriterien",
                    "Bitte geben Sie mindestens ein Suchkriterium ein (z. B. Name, PLZ, Ort, Telefon oder E-Mail).");
                return;
            }
            // A postal code that passed cleaning can still be rejected here. For example, "3400/1"
            // keeps its slash in sanitizeSearchInput but fails the PLZ pattern.
            if (!plz.isEmpty() && !isValidPLZInput(plz)) {
                CustomDialog.showWarning(this, "Ungültige PLZ",
                    "Bitte geben Sie eine gültige PLZ ein (max. 10 Zeichen, nur Buchstaben und Ziffern).");
                return;
            }

            // Nach zwei erfolglosen normalen Suchen wird per Telefon/E-Mail gesucht
            if (keineKundenZaehler >= 2 && tfTelefonEmail.isShowing()) {
                ultimativeTelefonSuche();
                return;
            }

            ladeTabelle(feld1, feld2, plz);            
        });
        // Shows the active type in bold gold next to the "Ändern" button. Every path that changes
        // the type updates this text.
        lblSelectedTypAnzeige = new JLabel(TYP_GESCHAEFTSKUNDEN);
        lblSelectedTypAnzeige.setFont(clientUiBaseFont().deriveFont(Font.BOLD));
        lblSelectedTypAnzeige.setForeground(KUNDENSUCHE_HEADER_GOLD);

        // Styled as a text link: no fill, no border, no focus ring, hand cursor and zero margin.
        JButton btnTypAendern = new JButton("Ändern");
        btnTypAendern.setFont(clientUiBaseFont());
        btnTypAendern.setForeground(KUNDENSUCHE_HEADER_GOLD);
        btnTypAendern.setContentAreaFilled(false);
        btnTypAendern.setBorderPainted(false);
        btnTypAendern.setFocusPainted(false);
        btnTypAendern.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        btnTypAendern.setMargin(new Insets(0, 0, 0, 0));
        btnTypAendern.setVisible(true); // Sichtbar lassen, aber über Dialog steuern

        btnTypAendern.addActionListener(ev -> {
            // The cast assumes the panel sits inside a JFrame, because the dialog constructor
            // takes a JFrame.
            JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
            String cur = (String) cbKundenTyp.getSelectedItem();
            boolean guided = (mainFrameClient != null && mainFrameClient.isGuidedModeActive());
            DialogKundenTypAuswahl dlg = new DialogKundenTypAuswahl(parentFrame, cur, guided);
            dlg.setVisible(true);
            // The choice is read right after setVisible returns. Null leaves the type, labels and
            // tour texts unchanged.
            String neu = dlg.getSelectedTyp();
            if (neu == null) {
                return;
            }
            cbKundenTyp.setSelectedItem(neu);
            lblSelectedTypAnzeige.setText(neu);
            // Re-applying the type resets the quick-search card to its explanation and relabels
            // the two name fields.
            updateFieldsForTyp(neu);
            if (guided && mainFrameClient != null && mainFrameClient.getGuidedTourManager() != null) {
                updateGuidedTourTextsForTyp(neu);
            }
        });

        // Initialer Kundentyp setzen (Organisationskunden als Standard, ggf. überschrieben durch Vorwahl)
        // WICHTIG: Muss nach allen UI-Komponenten initialisiert sein
        SwingUtilities.invokeLater(() -> {
            // Standardmäßig Organisationskunden oder übergebenen Typ setzen
            String selectedTyp = effectiveTyp;
            
            // Felder aktualisieren (ComboBox bleibt versteckt)
            cbKundenTyp.setSelectedItem(selectedTyp);
            // Queued with invokeLater, so it runs after the constructor has finished and all
            // components and fields it touches exist.
            lblSelectedTypAnzeige.setText(selectedTyp);
            updateFieldsForTyp(selectedTyp);
            
            boolean guided = (mainFrameClient != null && mainFrameClient.isGuidedModeActive());
            // In guided mode the step texts are updated first. The tour start is queued behind
            // them so its first bubble already shows the type-specific wording.
            if (guided && mainFrameClient.getGuidedTourManager() != null) {
                // Im Guided Mode Texte für den aktuellen Kundentyp aktualisieren
                // und dann die Tour starten, damit die Texte korrekt angezeigt werden
                updateGuidedTourTextsForTyp(selectedTyp);
                // Tour mit aktualisierten Texten starten
                SwingUtilities.invokeLater(() -> {
                    mainFrameClient.getGuidedTourManager().startTourForPanel("kundenSuchen", PanelKundenSuchen.this);
                });
            }
            // Runs after updateFieldsForTyp has hidden the contact field, so setTelefonNummer can
            // make it visible again with the number filled in.
            if (telefonVorlage != null && !telefonVorlage.trim().isEmpty()) {
                setTelefonNummer(telefonVorlage);
            }
        });

        // 1. Panel für normale Suchfelder (linker Bereich)
        suchPanel = new JPanel(new BorderLayout());
        suchPanel.setName("suchPanel");
        suchPanel.setOpaque(false);

        // Corner value 8 in white with the shared border. Made non-opaque so the rounded shape is
        // not covered by a square background.
        JPanel suchKarte = UIUtils.createRoundedOutlineCard(Color.WHITE, KUNDENSUCHE_CARD_BORDER, 8);
        suchKarte.setLayout(new BorderLayout());
        suchKarte.setOpaque(false);

        JPanel suchKopf = new JPanel(new BorderLayout());
        suchKopf.setOpaque(true);
        suchKopf.setBackground(KUNDENSUCHE_CARD_HEADER_STRIP);
        suchKopf.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, KUNDENSUCHE_CARD_BORDER),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));
        JLabel lblNormaleSuche = new JLabel("NORMALE SUCHE");
        lblNormaleSuche.setFont(clientUiBaseFont().deriveFont(Font.BOLD));
        lblNormaleSuche.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        // Right-aligned row with the caption, the current type and the "Ändern" link, placed at
        // the east end of the card header.
        JPanel typZeile = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        typZeile.setOpaque(false);
        typZeile.add(lblTyp);
        typZeile.add(lblSelectedTypAnzeige);
        typZeile.add(btnTypAendern);
        suchKopf.add(lblNormaleSuche, BorderLayout.WEST);
        suchKopf.add(typZeile, BorderLayout.EAST);

        JPanel suchBody = new JPanel(new BorderLayout(0, 10));
        suchBody.setOpaque(true);
        suchBody.setBackground(Color.WHITE);
        suchBody.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));

        // Fields 1 and 2 both have weightx 1 and share extra width equally. The PLZ column has
        // weight 0 and keeps its own width.
        JPanel felderRaster = new JPanel(new GridBagLayout());
        felderRaster.setOpaque(false);
        GridBagConstraints gf = new GridBagConstraints();
        gf.fill = GridBagConstraints.HORIZONTAL;
        gf.weighty = 0;
        // A 10 px right inset separates the first two columns. The PLZ column resets it to zero so
        // the grid ends flush with the card padding.
        gf.insets = new Insets(0, 0, 0, 10);
        gf.gridy = 0;
        gf.gridx = 0;
        gf.weightx = 1;
        felderRaster.add(buildLabeledFieldColumn(lblFeld1, tfVorname), gf);
        gf.gridx = 1;
        gf.weightx = 1;
        felderRaster.add(buildLabeledFieldColumn(lblFeld2, tfNachname), gf);
        gf.gridx = 2;
        gf.weightx = 0;
        gf.insets = new Insets(0, 0, 0, 0);
        // Only the width is overridden: 110 preferred and 96 minimum. The height stays at the
        // styled 35 px.
        tfPLZ.setPreferredSize(new Dimension(110, tfPLZ.getPreferredSize().height));
        tfPLZ.setMinimumSize(new Dimension(96, tfPLZ.getMinimumSize().height));
        felderRaster.add(buildLabeledFieldColumn(lblPLZ, tfPLZ), gf);

        JPanel suchenZeile = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        suchenZeile.setOpaque(false);
        suchenZeile.add(btnSuchen);

        suchBody.add(felderRaster, BorderLayout.NORTH);
        suchBody.add(suchenZeile, BorderLayout.SOUTH);

        suchKarte.add(suchKopf, BorderLayout.NORTH);
        suchKarte.add(suchBody, BorderLayout.CENTER);
        suchPanel.add(suchKarte, BorderLayout.NORTH);
        
        // Enter-Taste für normale Suchfelder
        tfVorname.addActionListener(e -> btnSuchen.doClick());
        // Enter in any of the three search fields goes through doClick, so it passes the same
        // checks as a mouse click.
        tfNachname.addActionListener(e -> btnSuchen.doClick());
        tfPLZ.addActionListener(e -> btnSuchen.doClick());
        
        // Panel für die verifizierte Suche mit Code (rechter Bereich)
        verifizierteSuchePanel = new JPanel(new BorderLayout());
        verifizierteSuchePanel.setName("verifizierteSuchePanel");
        verifizierteSuchePanel.setOpaque(false);

        JPanel verifKarte = UIUtils.createRoundedOutlineCard(Color.WHITE, KUNDENSUCHE_CARD_BORDER, 8);
        // Vertical BoxLayout so the header strip and the content stack and stretch to the card
        // width.
        verifKarte.setLayout(new BoxLayout(verifKarte, BoxLayout.Y_AXIS));
        verifKarte.setOpaque(false);

        JPanel verifKopf = new JPanel(new BorderLayout());
        verifKopf.setOpaque(true);
        verifKopf.setBackground(KUNDENSUCHE_CARD_HEADER_STRIP);
        verifKopf.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, KUNDENSUCHE_CARD_BORDER),
                BorderFactory.createEmptyBorder(8, 14, 8, 14)));
        JLabel lblSchnellTitel = new JLabel("SCHNELLE SUCHE MIT CODE");
        lblSchnellTitel.setFont(clientUiBaseFont().deriveFont(Font.BOLD));
        lblSchnellTitel.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        verifKopf.add(lblSchnellTitel, BorderLayout.WEST);
        verifKopf.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Unlimited maximum width with a capped height, so BoxLayout widens the header but does
        // not make it taller.
        verifKopf.setMaximumSize(new Dimension(Integer.MAX_VALUE, verifKopf.getPreferredSize().height));

        JPanel verifizierteSucheContentPanel = new JPanel();
        verifizierteSucheContentPanel.setLayout(new BoxLayout(verifizierteSucheContentPanel, BoxLayout.Y_AXIS));
        verifizierteSucheContentPanel.setBackground(Color.WHITE);
        verifizierteSucheContentPanel.setBorder(BorderFactory.createEmptyBorder(12, 14, 10, 14));

        String erlPlain = "Sie erhalten einen Bestätigungscode "
                + getVerificationContactDescription()
                + ". So finden wir Ihre Daten schnell und sicher.";
        // The text area only wraps the explanation: not editable, not focusable, transparent.
        // Setting 22 columns gives it a sensible preferred width before wrapping.
        JTextArea erlaeuterungText = new JTextArea(erlPlain);
        erlaeuterungText.setName("erlaeuterungSchnellsuche");
        erlaeuterungText.setLineWrap(true);
        erlaeuterungText.setWrapStyleWord(true);
        erlaeuterungText.setEditable(false);
        erlaeuterungText.setFocusable(false);
        erlaeuterungText.setOpaque(false);
        erlaeuterungText.setBackground(Color.WHITE);
        erlaeuterungText.setFont(clientUiBaseFont());
        erlaeuterungText.setForeground(KUNDENSUCHE_CAPTION_MUTED);
        erlaeuterungText.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        erlaeuterungText.setRows(0);
        erlaeuterungText.setColumns(22);
        erlaeuterungText.setAlignmentX(Component.CENTER_ALIGNMENT);

        // The GridBag wrapper with horizontal fill makes the text area take the full card width,
        // so word wrapping follows the card's actual size.
        JPanel erlaeuterungWrap = new JPanel(new GridBagLayout());
        erlaeuterungWrap.setOpaque(false);
        erlaeuterungWrap.setBackground(Color.WHITE);
        GridBagConstraints erlGbc = new GridBagConstraints();
        erlGbc.gridx = 0;
        erlGbc.gridy = 0;
        erlGbc.weightx = 1.0;
        erlGbc.weighty = 0;
        erlGbc.anchor = GridBagConstraints.CENTER;
        erlGbc.fill = GridBagConstraints.HORIZONTAL;
        erlGbc.insets = new Insets(0, 0, 0, 0);
        erlaeuterungWrap.add(erlaeuterungText, erlGbc);
        
        JPanel telefonEmailPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        telefonEmailPanel.setBackground(Color.WHITE);
        telefonEmailPanel.add(lblTelefonEmail);
        telefonEmailPanel.add(tfTelefonEmail);
        
        // Two cards share one slot: "erlaeuterung" before the first click and "telefonEmail"
        // afterwards. zeigeZusaetzlicheAbfrage and updateFieldsForTyp also switch them by these
        // names.
        JPanel infoContainer = new JPanel(new CardLayout());
        infoContainer.setBackground(Color.WHITE);
        infoContainer.setOpaque(true);
        infoContainer.add(erlaeuterungWrap, "erlaeuterung");
        infoContainer.add(telefonEmailPanel, "telefonEmail");
        ((CardLayout) infoContainer.getLayout()).show(infoContainer, "erlaeuterung");

        JPanel verifMitte = new JPanel();
        verifMitte.setLayout(new BoxLayout(verifMitte, BoxLayout.Y_AXIS));
        verifMitte.setOpaque(false);
        int mobileIconPx = 40;
        // The phone icon and its 4 px gap are added only if the SVG loads. Without it, the
        // explanation moves up.
        ImageIcon mobileIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/mobile-button.svg", mobileIconPx, mobileIconPx);
        if (mobileIcon != null) {
            JLabel iconLbl = new JLabel(mobileIcon, SwingConstants.CENTER);
            iconLbl.setAlignmentX(Component.CENTER_ALIGNMENT);
            verifMitte.add(iconLbl);
            verifMitte.add(Box.createVerticalStrut(4));
        }
        infoContainer.setAlignmentX(Component.CENTER_ALIGNMENT);
        verifMitte.add(infoContainer);
        verifMitte.setAlignmentX(Component.CENTER_ALIGNMENT);
        verifizierteSucheContentPanel.add(verifMitte);
        verifizierteSucheContentPanel.add(Box.createVerticalStrut(6));
        
        JButton btnVerifizierteSuche = UIUtils.createClientFooterPrimaryButton("Suche starten");
        btnVerifizierteSuche.setName("btnVerifizierteSuche");
        btnVerifizierteSuche.setPreferredSize(workflowSuchBtnSize);
        btnVerifizierteSuche.setMinimumSize(workflowSuchBtnSize);
        btnVerifizierteSuche.setMaximumSize(workflowSuchBtnSize);
        
        if (searchIcon != null) {
            btnVerifizierteSuche.setIcon(searchIcon);
            btnVerifizierteSuche.setHorizontalTextPosition(SwingConstants.RIGHT);
            btnVerifizierteSuche.setIconTextGap(10);
        }
        
        // Stored only after both components exist, because the two methods that switch the card
        // from outside check these fields for null.
        this.schnellsucheInfoContainer = infoContainer;
        this.btnSchnellsucheVerif = btnVerifizierteSuche;
        
        // Two-step button: the first click reveals the input, later clicks search. The type check
        // comes first in both steps.
        btnVerifizierteSuche.addActionListener(e -> {
            String selectedTyp = (String) cbKundenTyp.getSelectedItem();
            if (selectedTyp == null || TYP_BITTE_WAEHLEN.equals(selectedTyp)) {
                CustomDialog.showWarning(this, "Kundentyp", "Interner Fehler: Kundentyp nicht gesetzt. Bitte zum Kundenbereich zurück und erneut öffnen.");
                return;
            }

            // Switching to the input step returns early without any lookup. The label changes to
            // "Suchen" to mark the second step.
            if (!schnellsucheEingabeModus) {
                CardLayout cardLayout = (CardLayout) infoContainer.getLayout();
                cardLayout.show(infoContainer, "telefonEmail");
                telefonEmailPanel.setVisible(true);
                lblTelefonEmail.setVisible(true);
                tfTelefonEmail.setVisible(true);
                tfTelefonEmail.requestFocus();
                btnVerifizierteSuche.setText("Suchen");
                schnellsucheEingabeModus = true;
                verifizierteSucheContentPanel.revalidate();
                verifizierteSucheContentPanel.repaint();
                return;
            }

            // An empty contact only focuses the field and flashes a red border for two seconds; no
            // dialog is shown.
            String telefonEmail = tfTelefonEmail.getText().trim();
            if (telefonEmail.isEmpty()) {
                tfTelefonEmail.requestFocus();
                // See markFieldValidationError for the two-second border reset.
                markFieldValidationError(tfTelefonEmail);
                return;
            }

            String selectedTypForVerification = (String) cbKundenTyp.getSelectedItem();
            try {
                // The existence check happens before the code dialog. A contact with no verified
                // customer never opens the dialog, and a database failure is logged and shown as
                // an error.
                List<Kunde> vorhandeneKunden = kundeService.sucheVerifizierteKunden(telefonEmail, selectedTypForVerification);
                if (vorhandeneKunden == null || vorhandeneKunden.isEmpty()) {
                    CustomDialog.showWarning(this, "Kontakt nicht gefunden",
                        "Es wurde kein Kunde mit dieser E-Mail-Adresse bzw. Telefonnummer gefunden.\n" +
                        "Bitte überprüfen Sie Ihre Eingabe.");
                    tfTelefonEmail.requestFocus();
                    return;
                }
            } catch (SQLException ex) {
                logger.logError("Fehler bei der Prüfung der E-Mail/Telefonnummer in der Datenbank", ex);
                CustomDialog.showError(this, "Datenbankfehler",
                    "Fehler bei der Datenbankabfrage: " + ex.getMessage());
                return;
            }

            JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
            boolean guided = (mainFrameClient != null && mainFrameClient.isGuidedModeActive());
            VerificationDialog dialog = new VerificationDialog(
                parentFrame,
                telefonEmail,
                true,
                false,
                guided,
                true
            );
            dialog.setVisible(true);
            // The customer load uses the contact returned by the dialog, not the typed text. An
            // unverified or empty result leaves the table as it is.
            if (dialog.isVerified()) {
                String verifiedContact = dialog.getContact();
                if (verifiedContact != null && !verifiedContact.trim().isEmpty()) {
                    ladeVerifizierteKunden(verifiedContact);
                }
            }
        });
        
        // Right-aligned so the button lines up with the Suchen button in the left card.
        JPanel verifizierteSucheButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        verifizierteSucheButtonPanel.setOpaque(false);
        verifizierteSucheButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        verifizierteSucheButtonPanel.add(btnVerifizierteSuche);
        verifizierteSucheButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Allows full width but caps the height at the button height plus 4, so BoxLayout does not
        // stretch the button row vertically.
        verifizierteSucheButtonPanel.setMaximumSize(
            new Dimension(Integer.MAX_VALUE, workflowSuchBtnSize.height + 4));
        verifizierteSucheContentPanel.add(verifizierteSucheButtonPanel);
        verifizierteSucheContentPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        verifKarte.add(verifKopf);
        verifKarte.add(verifizierteSucheContentPanel);
        verifizierteSuchePanel.add(verifKarte, BorderLayout.NORTH);

        // Both cards start hidden. They become visible only when updateFieldsForTyp runs with a
        // real type in the queued initialisation.
        suchPanel.setVisible(false);
        verifizierteSuchePanel.setVisible(false);
        lblTelefonEmail.setVisible(false);
        tfTelefonEmail.setVisible(false);

        // 2. Ergebnistabelle erstellen (unten, zentriert)
        tabelle = new JTable();
        // The name lets tour or test code find the table by component name.
        tabelle.setName("ergebnisTabelle");
        styleTable();
        // Leerer Startzustand: Spaltennamen wie Tabellenkopf (mehrspaltig); KundenNr-Spalte erst nach Suche
        DefaultTableModel emptyModel = new DefaultTableModel(
                new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"}, 0) {
            // Cells are read-only. Every later model from UIUtils.createReadOnlyTableModel is
            // likewise described as read-only.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // Start model with four headers and no rows. It has no KundenNr column, but its row count
        // of 0 makes handleSelection stop before looking for one.
        tabelle.setModel(emptyModel);
        // Weißer Hintergrund ohne Rahmen
        tabelle.setBackground(Color.WHITE);
        tabelle.setOpaque(true);
        tabelle.setBorder(null);
        tabelle.getTableHeader().setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));

        // The empty border removes the scroll pane frame so the rounded result card provides the
        // only outline.
        JScrollPane scrollPane = new JScrollPane(tabelle);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.setOpaque(true);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        ImageIcon leerIcon = SvgLoader.loadSvgIcon("/rsc/Icon/svg/search.svg", 28, 28);
        // Uses the icon variant only if the SVG loads. Both variants start with the "Noch keine
        // Treffer" text.
        ergebnisEmptyPlaceholder = leerIcon != null
                ? UIUtils.createTableEmptyPlaceholder(htmlErgebnisEmptyInitial(), leerIcon)
                : UIUtils.createTableEmptyPlaceholder(htmlErgebnisEmptyInitial());
        ergebnisEmptyPlaceholder.setBackground(Color.WHITE);
        JPanel emptyWrap = new JPanel(new BorderLayout());
        emptyWrap.setBackground(Color.WHITE);
        emptyWrap.add(ergebnisEmptyPlaceholder, BorderLayout.CENTER);
        // Card host that shows either the placeholder or the scroll pane in the same space,
        // switched by refreshErgebnisTableEmptyState.
        ergebnisTableCardHost = new JPanel(new CardLayout());
        ergebnisTableCardHost.setBackground(Color.WHITE);
        ergebnisTableCardHost.add(emptyWrap, CARD_ERGEBNIS_EMPTY);
        ergebnisTableCardHost.add(scrollPane, CARD_ERGEBNIS_TABLE);
        // The start model has zero rows, so the placeholder card is shown first.
        refreshErgebnisTableEmptyState();

        JPanel ergebnisKarte = UIUtils.createRoundedOutlineCard(Color.WHITE, KUNDENSUCHE_CARD_BORDER, 8);
        ergebnisKarte.setLayout(new BorderLayout());
        ergebnisKarte.setOpaque(false);
        ergebnisKarte.add(ergebnisTableCardHost, BorderLayout.CENTER);

        JPanel tablePanel = new JPanel(new BorderLayout(0, 12));
        tablePanel.setBackground(KUNDENSUCHE_PAGE_STRIP_BG);
        tablePanel.setOpaque(true);
        tablePanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 12, 16));
        // Hinweis über der Ergebnistabelle
        tablePanel.add(createAdresseHinweisBanner(), BorderLayout.NORTH);
        // The banner sits above the result card with a 12 px gap from the BorderLayout.
        tablePanel.add(ergebnisKarte, BorderLayout.CENTER);

        JPanel sucheBereichePanel = new JPanel(new BorderLayout(0, 0));
        sucheBereichePanel.setBackground(KUNDENSUCHE_PAGE_STRIP_BG);
        sucheBereichePanel.setOpaque(true);
        sucheBereichePanel.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));

        // Only with verification does the right column exist. Its width is maintained by the
        // runnable below on every resize.
        if (verifizierteSucheAktiv) {
            // Zwei Spalten mit festem Abstand; die rechte Spalte erhält KUNDENSUCHE_VERIF_BREITE_ANTEIL der Breite
            sucheBereichePanel.setLayout(new BorderLayout(KUNDENSUCHE_SUCHE_SPALTEN_H_GAP, 0));
            verifizierteSuchePanel.setMinimumSize(new Dimension(KUNDENSUCHE_VERIF_MIN_BREITE, 0));
            sucheBereichePanel.add(suchPanel, BorderLayout.CENTER);
            sucheBereichePanel.add(verifizierteSuchePanel, BorderLayout.EAST);

            // Computes the right column width from the panel width. Example: a width of 1000 minus
            // insets 16+16 and gap 12 gives innerW 956, and round(956 * 0.25) = 239 stays between
            // 160 and 736. A width of 500 gives innerW 456, 114 is raised to 160, and 160 is below
            // the cap of 236.
            final Runnable applySucheSpaltenBreite = () -> {
                Insets ins = sucheBereichePanel.getInsets();
                int innerW = sucheBereichePanel.getWidth() - ins.left - ins.right - KUNDENSUCHE_SUCHE_SPALTEN_H_GAP;
                // Below 380 px of inner width, meaning 220 for the left plus 160 for the right,
                // the last applied size is kept unchanged. This also covers the width of 0 before
                // the first layout.
                if (innerW < KUNDENSUCHE_NORMAL_SUCHE_MIN_BREITE + KUNDENSUCHE_VERIF_MIN_BREITE) {
                    return;
                }
                // The order matters: rounding first, then the minimum, then the cap that keeps 220
                // px for the left column. The cap wins if both limits conflict.
                int rightW = (int) Math.round(innerW * KUNDENSUCHE_VERIF_BREITE_ANTEIL);
                rightW = Math.max(KUNDENSUCHE_VERIF_MIN_BREITE, rightW);
                rightW = Math.min(rightW, innerW - KUNDENSUCHE_NORMAL_SUCHE_MIN_BREITE);
                // A preferred size was just set, so getPreferredSize returns it and ph is 0. The
                // stored height therefore becomes 80. In the EAST slot of a BorderLayout, the
                // visible height comes from the container anyway.
                verifizierteSuchePanel.setPreferredSize(new Dimension(rightW, 0));
                verifizierteSuchePanel.invalidate();
                int ph = verifizierteSuchePanel.getPreferredSize().height;
                verifizierteSuchePanel.setPreferredSize(new Dimension(rightW, Math.max(ph, 80)));
                sucheBereichePanel.revalidate();
            };
            // Applies the width on every resize of the search area so the right column stays at
            // its share.
            sucheBereichePanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    applySucheSpaltenBreite.run();
                }
            });
            // Also queued once after construction, so the width is set as soon as the panel has a
            // real size.
            SwingUtilities.invokeLater(applySucheSpaltenBreite);
        } else {
            // Without verification only the normal search card is added, and it spans the whole
            // width.
            sucheBereichePanel.add(suchPanel, BorderLayout.CENTER);
        }

        // Search area on top at its preferred height, with the hint and result table taking the
        // remaining space in CENTER.
        JPanel mainContentPanel = new JPanel(new BorderLayout());
        mainContentPanel.setBackground(KUNDENSUCHE_PAGE_STRIP_BG);
        mainContentPanel.setOpaque(true);
        mainContentPanel.add(sucheBereichePanel, BorderLayout.NORTH);
        mainContentPanel.add(tablePanel, BorderLayout.CENTER);

        contentPanel.add(mainContentPanel, BorderLayout.CENTER);
    }

    /**
     * Klick-Ziel „Auswählen“ in der Navigationsleiste.
     */
    @Override
    public void contributeWorkflowBar(MainFrameClient frame) {
        // The navigation bar's next action is labelled "Auswählen" and calls handleSelection, the
        // same method bound to Enter in the table.
        frame.setWorkflowBarNextAction("Auswählen", this::handleSelection, true, this, false);
        // Registers "btnAuswaehlen" as the tour target name for that next action.
        frame.setWorkflowBarTourTargetNames(null, "btnAuswaehlen");
    }

    // Helfermethode für einheitliches JTextField-Styling
    private JTextField createStyledTextField(int columns) {
        // The column count only matters until the fixed preferred and minimum sizes below take
        // over.
        JTextField textField = new JTextField(columns);
        textField.setFont(clientUiBaseFont());
        textField.setPreferredSize(new Dimension(TEXT_FIELD_WIDTH, TEXT_FIELD_HEIGHT));
        textField.setMinimumSize(new Dimension(TEXT_FIELD_MIN_WIDTH, TEXT_FIELD_HEIGHT));
        // Rahmen mit Innenabstand
        textField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(KUNDENSUCHE_CARD_BORDER, 1),
            BorderFactory.createEmptyBorder(7, 10, 7, 10) // Internes Padding für bessere Lesbarkeit
        ));
        return textField;
    }
    
    
    /**
     * Markiert ein Feld mit Validierungsfehler (rote Umrandung)
     * @param field Das zu markierende Feld
     */
    private void markFieldValidationError(JTextField field) {
        // A 2 px error-coloured line replaces the 1 px grey line. The inner padding stays the
        // same, so the text does not shift.
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Config.getAppErrorColor(), 2), // Fehlerfarbe, dickere Linie
            BorderFactory.createEmptyBorder(7, 10, 7, 10) // Internes Padding
        ));
        // Reset Border nach 2 Sekunden
        Timer timer = new Timer(2000, e -> {
            // Restores exactly the border built in createStyledTextField. A single-shot timer
            // fires once on the event thread.
            field.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(KUNDENSUCHE_CARD_BORDER, 1), // Grau
                BorderFactory.createEmptyBorder(7, 10, 7, 10) // Internes Padding
            ));
        });
        timer.setRepeats(false);
        timer.start();
    }
    
    /**
     * Bestimmt das Label-Text für das Kontaktfeld (E-Mail oder Telefonnummer)
     * basierend auf der Verfügbarkeit von SMS und E-Mail
     */
    private String getVerificationContactLabel() {
        // SMS counts only when both SMS flags are true, and e-mail only when SMTP and e-mail
        // verification are both on.
        boolean smsAvailable = ExternalServicesConfig.isASPSMSEnabled() &&
                               ExternalServicesConfig.isSMSVerificationAvailable();
        boolean emailAvailable = ExternalServicesConfig.isSMTPEnabled() &&
                                 ExternalServicesConfig.isEmailVerificationEnabled();
        
        // Neither channel available also ends in "Telefon:", because that is the final else
        // branch.
        if (smsAvailable && emailAvailable) {
            return "Telefon/E-Mail:";
        } else if (emailAvailable) {
            return "E-Mail:";
        } else {
            return "Telefon:";
        }
    }
    
    /**
     * Bestimmt den Beschreibungstext für die verifizierte Suche
     * basierend auf der Verfügbarkeit von SMS und E-Mail
     */
    private String getVerificationContactDescription() {
        // Same flag logic as getVerificationContactLabel, so the label and the explanation text
        // always name the same channels.
        boolean smsAvailable = ExternalServicesConfig.isASPSMSEnabled() &&
                               ExternalServicesConfig.isSMSVerificationAvailable();
        boolean emailAvailable = ExternalServicesConfig.isSMTPEnabled() &&
                                 ExternalServicesConfig.isEmailVerificationEnabled();
        
        if (smsAvailable && emailAvailable) {
            return "per SMS oder E-Mail";
        } else if (emailAvailable) {
            return "per E-Mail";
        } else {
            return "per SMS";
        }
    }
    
    // Styling für die Tabelle
    private void styleTable() {
        // The shared table chrome is applied first. The font, selection colours and row height set
        // afterwards override it for this screen.
        UIUtils.applyCatalogTableChrome(tabelle);

        Font tabellenSchrift = clientUiBaseFont();
        tabelle.setFont(tabellenSchrift);
        tabelle.getTableHeader().setFont(tabellenSchrift.deriveFont(Font.BOLD));
        tabelle.setSelectionBackground(KUNDENSUCHE_SELECTION_BG);
        tabelle.setSelectionForeground(Config.getAppTextColor());
        // Row height follows the header, which has just received its bold font.
        syncErgebnisZeilenhoeheMitKopfzeile();
        // Only one row can be selected, so getSelectedRow in handleSelection identifies the single
        // chosen customer.
        tabelle.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Enter-Taste für Tabellenauswahl
        tabelle.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "selectRow");
        // Enter in the table's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map replaces JTable's default
        // Enter action, so Enter opens the selected customer instead of moving to the next row.
        tabelle.getActionMap().put("selectRow", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleSelection();
            }
        });
    }

    /**
     * Zeilenhöhe passend zur natürlichen Headerhöhe, damit Schrift und Icons vollständig sichtbar bleiben.
     * Verhindert Quetschen und abgeschnittene Icons bei größeren Schriftarten (z.B. 20px).
     */
    private void syncErgebnisZeilenhoeheMitKopfzeile() {
        // Guards allow the call before the table or header exists.
        if (tabelle == null) {
            return;
        }
        JTableHeader hdr = tabelle.getTableHeader();
        if (hdr == null) {
            return;
        }
        // Uses the header height with a floor of 32. A header height of 28 gives rows of 32; if
        // the header reports 0, a font height of 19 plus 16 gives 35.
        int h = hdr.getPreferredSize().height;
        if (h <= 0) {
            FontMetrics fm = hdr.getFontMetrics(hdr.getFont());
            h = fm.getHeight() + 16;
        }
        tabelle.setRowHeight(Math.max(32, h));
    }

    private DefaultTableModel createEmptyErgebnisModelForTyp(String typ, boolean mitTelefon) {
        // Builds the zero-row model used when a search finds nothing. Its headers match the
        // successful search of the same kind, so the column widths still line up.
        if (mitTelefon) {
            String[] spalten = TYP_GESCHAEFTSKUNDEN.equals(typ)
                    ? new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land", "Telefon", "KundenNr"}
                    : new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "Telefon", "KundenNr"};
            // Seven headers for organisations with phone, six for private customers with phone.
            return UIUtils.createReadOnlyTableModel(spalten);
        }
        String[] spalten = TYP_GESCHAEFTSKUNDEN.equals(typ)
                ? new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land", "KundenNr"}
                : new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "KundenNr"};
        return UIUtils.createReadOnlyTableModel(spalten);
    }

    /** Nach jeder Modell-Änderung: leer → Platzhalter zentriert, sonst Tabelle. */
    private void refreshErgebnisTableEmptyState() {
        // Must run after every model swap, because the card choice depends only on the row count
        // of the current model.
        CardLayout cl = (CardLayout) ergebnisTableCardHost.getLayout();
        if (tabelle.getModel().getRowCount() == 0) {
            cl.show(ergebnisTableCardHost, CARD_ERGEBNIS_EMPTY);
        } else {
            cl.show(ergebnisTableCardHost, CARD_ERGEBNIS_TABLE);
        }
        ergebnisTableCardHost.revalidate();
        ergebnisTableCardHost.repaint();
    }

    /**
     * Sanity Check: Bereinigt Benutzereingaben zur Vermeidung von Border Cases
     * @param input Die zu bereinigende Eingabe
     * @return Bereinigte Eingabe
     */
    private String sanitizeSearchInput(String input) {
        // Null becomes an empty string, so callers can test isEmpty without a null check.
        if (input == null) {
            return "";
        }
        // Auf maximale Länge kürzen
        String sanitized = input.length() > 255 ? input.substring(0, 255) : input;
        // Entferne SQL-Injection-typische Zeichen
        sanitized = sanitized.replace("'", "").replace("\"", "").replace(";", "").replace("--", "");
        // Nur Buchstaben, Ziffern, Leerzeichen und . - , / zulassen
        sanitized = sanitized.replaceAll("[^\\p{L}\\p{N}\\s.\\-,/]", "");
        // Cuts to 255 characters, deletes quotes, semicolons and double dashes, then every
        // character that is not a letter, digit, whitespace or . - , /. Example: "O'Brien; --x"
        // becomes "OBrien x", and "Müller & Söhne" keeps a double space in the middle because trim
        // only touches the ends.
        return sanitized.trim();
    }
    
    /**
     * Sanity Check: Validiert PLZ-Eingabe
     * @param plz Die zu validierende PLZ
     * @return true wenn gültig, false sonst
     */
    private boolean isValidPLZInput(String plz) {
        // Only called with a non-empty code from the Suchen handler; the null and empty guard
        // returns false.
        if (plz == null || plz.isEmpty()) {
            return false;
        }
        // PLZ darf nur Buchstaben, Ziffern, Bindestriche und Leerzeichen enthalten
        // Maximal 10 Zeichen (für z.B. "3400" oder "CH-3400")
        return plz.length() <= 10 && plz.matches("[\\p{L}\\p{N}\\-\\s]+");
    }

    /**
     * Richtet die Tabellenspalten je nach Kundentyp ein
     * @param typ Der Kundentyp
     * @param mitTelefon Ob die Telefon-Spalte angezeigt werden soll
     */
    private void konfiguriereTabellenspalten(String typ, boolean mitTelefon) {
        // Six values for the organisation model without phone, and seven with phone. The private
        // variants pass five and six values, one per column in header order, with 0 for the final
        // KundenNr column.
        if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
            if (mitTelefon) {
                // Mit Telefon-Spalte
                UIUtils.setTableColumnWidths(tabelle,
                        COL_ID, COL_FIRMA, COL_PLZ, COL_ORT, COL_ADRESSE, COL_TEL, 0);
            } else {
                // Ohne Telefon-Spalte
                UIUtils.setTableColumnWidths(tabelle,
                        COL_ID, COL_FIRMA, COL_PLZ, COL_ORT, COL_ADRESSE, 0);
            }
        } else {
            if (mitTelefon) {
                // Mit Telefon-Spalte
                UIUtils.setTableColumnWidths(tabelle,
                        COL_ID, COL_NAME, COL_ORT, COL_ADRESSE, COL_TEL, 0);
            } else {
                // Ohne Telefon-Spalte
                UIUtils.setTableColumnWidths(tabelle,
                        COL_ID, COL_NAME, COL_ORT, COL_ADRESSE, 0);
            }
        }
        // Revalidates the header so its height can follow the new columns before the row height is
        // recomputed from it.
        JTableHeader hdr = tabelle.getTableHeader();
        if (hdr != null) {
            hdr.revalidate();
        }
        // Keeps the row height tied to the header after each column change.
        syncErgebnisZeilenhoeheMitKopfzeile();
    }
    
    /**
     * Richtet die Tabellenspalten je nach Kundentyp ein (ohne Telefon)
     */
    private void konfiguriereTabellenspalten(String typ) {
        // Shortcut for result sets without a phone column.
        konfiguriereTabellenspalten(typ, false);
    }

    /**
     * Baut die Adresse aus den Kundenfeldern zusammen
     * Format: straßenname straßennummer, adresszusatz oder bei fehlender Strasse "Postfach nummer"
     */
    private static String buildAdresse(Kunde kunde) {
        String strasse = kunde.getStrasse();
        String strassennummer = kunde.getStrassennummer();
        String adresszusatz = kunde.getAdresszusatz();
        String postfach = kunde.getPostfach();
        
        // Street plus number, otherwise "Postfach" plus number, then the additional address line
        // after a comma. Example: "Hauptweg", "5", "c/o X" gives "Hauptweg 5, c/o X". A house
        // number without a street is dropped, and only an additional line gives just that line.
        StringBuilder sb = new StringBuilder();
        if (strasse != null && !strasse.trim().isEmpty()) {
            sb.append(strasse.trim());
            if (strassennummer != null && !strassennummer.trim().isEmpty()) {
                sb.append(" ").append(strassennummer.trim());
            }
        } else if (postfach != null && !postfach.trim().isEmpty()) {
            // Wenn keine Strasse vorhanden ist, aber Postfach: "Postfach nummer"
            sb.append("Postfach ").append(postfach.trim());
        }
        
        // The comma is added only when something is already in front, so an additional line alone
        // has no leading comma.
        if (adresszusatz != null && !adresszusatz.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(adresszusatz.trim());
        }
        return sb.toString();
    }
    
    /**
     * Baut PLZ/Ort/Land aus den Kundenfeldern zusammen
     * Format: plz Ort land
     */
    private static String buildPlzOrtLand(Kunde kunde) {
        // Joins the code, place and country with single spaces, skipping empty parts. For example,
        // "3400" and "Musterort" give "3400 Musterort".
        StringBuilder sb = new StringBuilder();
        if (kunde.getPlz() != null && !kunde.getPlz().trim().isEmpty()) {
            sb.append(kunde.getPlz());
        }
        // The emptiness checks use the trimmed value, but the untrimmed value is appended.
        if (kunde.getOrt() != null && !kunde.getOrt().trim().isEmpty()) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(kunde.getOrt());
        }
        // Land nur anzeigen, wenn es gesetzt ist und laut Config angezeigt werden soll
        if (kunde.getLand() != null && !kunde.getLand().trim().isEmpty()
                && Config.shouldDisplayCountryCode(kunde.getLand().trim())) {
            // The country is added only when Config.shouldDisplayCountryCode accepts its trimmed
            // value.
            if (sb.length() > 0) sb.append(" ");
            sb.append(kunde.getLand());
        }
        return sb.toString();
    }
    
    /**
     * Baut Telefon aus den Kundenfeldern zusammen
     * Format: tel1 oder tel1 | tel2 wenn beide vorhanden sind
     */
    private static String buildTelefon(Kunde kunde) {
        // Example: "031 111" and "079 222" become "031 111 | 079 222". If only the second number
        // is set, it appears without a separator.
        StringBuilder sb = new StringBuilder();
        if (kunde.getTel1() != null && !kunde.getTel1().trim().isEmpty()) {
            sb.append(kunde.getTel1());
        }
        if (kunde.getTel2() != null && !kunde.getTel2().trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(kunde.getTel2());
        }
        return sb.toString();
    }
    
    // Logik zum Befüllen der Tabelle
    private void ladeTabelle(String feld1, String feld2, String plz) {
        // Wenn keine Suchkriterien vorhanden sind, zeige leere Tabelle
        if (feld1.isEmpty() && feld2.isEmpty() && plz.isEmpty()) {
            // Resets to the four-column start model with the initial placeholder, so the empty
            // card reads "Noch keine Treffer" again.
            tabelle.setModel(UIUtils.createReadOnlyTableModel(new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land"}));
            ergebnisEmptyPlaceholder.setText(htmlErgebnisEmptyInitial());
            refreshErgebnisTableEmptyState();
            return;
        }
        
        // Captured before the worker starts, so changing the type during a running search does not
        // change this result's columns or filter.
        final String typ = (String) cbKundenTyp.getSelectedItem(); // Kundentyp explizit finalisieren
        // Cancels and forgets any earlier search, so its done() returns early and cannot overwrite
        // this result.
        cancelAktuellenWorker();

        // The query runs in doInBackground off the event thread. done() runs on the event thread
        // and is the only place that touches the table.
        aktuellerSuchWorker = new SwingWorker<DefaultTableModel, Void>() {
            // Per-worker hit counter. It is written in doInBackground and read in done() after
            // get() has returned, and it decides between the result and no-match branches.
            private int gefundeneKunden = 0;
            
            @Override
            protected DefaultTableModel doInBackground() throws Exception {
                // Dynamische Spaltennamen basierend auf Kundentyp
                // KundenNr wird immer angezeigt
                String[] spalten;
                if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                    spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land", "KundenNr"};
                } else {
                    spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "KundenNr"};
                }
                
                DefaultTableModel model = UIUtils.createReadOnlyTableModel(spalten);
                
                // Normale Suche über den KundeService
                List<Kunde> kunden = kundeService.sucheKundenNormaleClientSuche(feld1, feld2, plz, typ, null);

                // Edge Cases: Verarbeiten von Situationen, in denen Strasse leer ist, aber Ort/PLZ vorhanden
                for (Kunde kunde : kunden) {
                    // Caps the table at MAX_SUCHERGEBNISSE rows. With 8 matches the loop adds 5
                    // rows and stops at the sixth customer.
                    if (gefundeneKunden >= MAX_SUCHERGEBNISSE) {
                        break;
                    }

                    // Row-level failures are logged and skipped, so one bad record does not
                    // discard the other hits.
                    try {
                        // Edge Cases: Post-processing für fehlende Adressdaten
                        String adresse = buildAdresse(kunde);
                        // Wenn keine Strasse vorhanden, aber Postfach, zeige das Postfach an
                        // Wenn weder Strasse noch Postfach vorhanden, bleibt Adresse leer
                        
                        String plzOrtLand = buildPlzOrtLand(kunde);
                        
                        // Anrede (aus Kunde-Objekt)
                        String anrede = kunde.getAnrede();
                        
                        // A record of another kind can appear in the organisation search.
                        // Non-organisations get an empty organisation name and show their first
                        // name as the contact person.
                        boolean isFirma = kunde.isIstOrganisation();
                        // Kundennummer aus Kunde-Objekt
                        String customerIdStr = String.valueOf(kunde.getId());
                        
                        // Counted before the row is added.
                        gefundeneKunden++;

                        if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                            // Bei Firmenkunden: Organisationsname, Organisationszusatz (als "Ansprechperson"), Adresse
                            // Bei Privatkundenobjekt: Vorname
                            String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                            String ansprechperson = isFirma ? kunde.getOrganisationszusatz() : kunde.getVorname(); // Zeige Vorname wenn es ein Privatkundenobjekt ist
                            // Every displayed text goes through UIConstants.stripHtml. The
                            // KundenNr stays a plain decimal string that handleSelection parses
                            // back.
                            model.addRow(new Object[]{UIConstants.stripHtml(anrede), UIConstants.stripHtml(organisationsname != null ? organisationsname : ""), UIConstants.stripHtml(ansprechperson != null ? ansprechperson : ""), UIConstants.stripHtml(adresse), UIConstants.stripHtml(plzOrtLand), customerIdStr});
                        } else {
                            // Bei Privatkunden: Vorname + Name
                            String vollerName = (kunde.getVorname() != null ? kunde.getVorname() + " " : "") +
                                              (kunde.getName() != null ? kunde.getName() : "");
                            model.addRow(new Object[]{UIConstants.stripHtml(anrede), UIConstants.stripHtml(vollerName.trim()), UIConstants.stripHtml(adresse), UIConstants.stripHtml(plzOrtLand), customerIdStr});
                        }
                    } catch (Exception rowEx) {
                        // Only the message is logged at warning level, and the loop continues with
                        // the next customer.
                        logger.logWarning("Fehler beim Verarbeiten einer Kundenzeile: " + rowEx.getMessage());
                        // Weiter mit nächster Zeile
                    }
                }
                
                return model;
            }
            
            @Override
            protected void done() {
                // A cancelled worker ends here without touching the table, because a newer search
                // owns it.
                if (isCancelled()) {
                    return;
                }
                try {
                    // get() rethrows a failure from doInBackground wrapped in an
                    // ExecutionException, which the catch below unwraps.
                    DefaultTableModel model = get();
                    
                    // Hits reset the miss counter, replace the model, clear the old selection and
                    // id, and then show the table card.
                    if (gefundeneKunden > 0) {
                        // Kunden gefunden - normal weitermachen
                        keineKundenZaehler = 0;
                        tabelle.setModel(model);
                        // Called after setModel, because the widths apply to the columns of the
                        // newly installed model.
                        konfiguriereTabellenspalten(typ);
                        tabelle.clearSelection();
                        selectedKundeId = -1;
                        tabelle.revalidate();
                        tabelle.repaint();
                        refreshErgebnisTableEmptyState();
                    } else {
                        // A miss installs an empty model with the same headers, shows the no-match
                        // placeholder, and then opens the dialog that counts the miss.
                        tabelle.setModel(createEmptyErgebnisModelForTyp(typ, false));
                        konfiguriereTabellenspalten(typ, false);
                        tabelle.clearSelection();
                        selectedKundeId = -1;
                        ergebnisEmptyPlaceholder.setText(htmlErgebnisEmptyNoMatch());
                        refreshErgebnisTableEmptyState();
                        // Only misses from the normal search reach this dialog. The other two
                        // searches show their own warnings.
                        zeigeKeineKundenGefundenDialog(feld1, feld2, plz);
                    }
                } catch (Exception e) {
                    // A cancellation that surfaces while calling get() is ignored, like a
                    // cancelled done().
                    if (isCancelled()) {
                        return;
                    }
                    // Uses the wrapped cause when present. An SQLException gets the title
                    // "Datenbankfehler", every other failure the generic title.
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    logger.logError("Fehler beim Laden der Kundendaten: " + cause.getMessage(), e);
                    CustomDialog.showError(PanelKundenSuchen.this, 
                        cause instanceof SQLException ? "Datenbankfehler" : "Fehler",
                        "Fehler beim Laden der Kundendaten: " + cause.getMessage());
                }
            }
        };
        
        // Queued on the SwingWorker executor; the call returns at once.
        aktuellerSuchWorker.execute();
    }

    /**
     * cancel(false) leaves the background thread uninterrupted. The field is cleared in every case, so a
     * finished worker is never cancelled a second time.
     */
    private void cancelAktuellenWorker() {
        // Only an unfinished worker is cancelled.
        if (aktuellerSuchWorker != null && !aktuellerSuchWorker.isDone()) {
            aktuellerSuchWorker.cancel(false);
        }
        aktuellerSuchWorker = null;
    }
    
    
    /**
     * Zeigt eine zusätzliche Abfrage für die weitere Suche an
     */
    private void zeigeZusaetzlicheAbfrage() {
        // Opens the code search directly on its input step: contact card, "Suchen" label and
        // focused field, skipping the first explanation click.
        verifizierteSuchePanel.setVisible(true);
        if (schnellsucheInfoContainer != null) {
            ((CardLayout) schnellsucheInfoContainer.getLayout()).show(schnellsucheInfoContainer, "telefonEmail");
        }
        if (btnSchnellsucheVerif != null) {
            btnSchnellsucheVerif.setText("Suchen");
        }
        // Must match the visible card, otherwise the next quick-search click would flip the card
        // back instead of searching.
        schnellsucheEingabeModus = true;
        lblTelefonEmail.setVisible(true);
        tfTelefonEmail.setVisible(true);
        tfTelefonEmail.requestFocus();
        verifizierteSuchePanel.revalidate();
        verifizierteSuchePanel.repaint();
    }
    
    /**
     * Setzt die Telefonnummer in das Telefon/E-Mail-Feld und blendet die verifizierte Suche ein.
     * Die Verifizierung startet erst auf Benutzeraktion.
     * @param telefonNummer Die Telefonnummer, die eingetragen werden soll
     */
    public void setTelefonNummer(String telefonNummer) {
        // Null or blank input leaves the panel unchanged.
        if (telefonNummer == null || telefonNummer.trim().isEmpty()) return;
        
        // Verifizierte Suche anzeigen
        verifizierteSuchePanel.setVisible(true);
        lblTelefonEmail.setVisible(true);
        tfTelefonEmail.setVisible(true);
        // The card and schnellsucheEingabeModus are not touched. The next quick-search click
        // therefore still reveals the contact card, which already holds this number.
        tfTelefonEmail.setText(telefonNummer.trim());
        tfTelefonEmail.requestFocus();
        
        verifizierteSuchePanel.revalidate();
        verifizierteSuchePanel.repaint();
    }
    
    /**
     * Zeigt einen Dialog an, wenn keine Kunden mit den Suchbegriffen gefunden wurden
     * @param feld1 Suchbegriff für Feld 1 (Nachname/Organisationsname)
     * @param feld2 Suchbegriff für Feld 2 (Vorname/Ansprechpartner)
     * @param plz Suchbegriff für ein PLZ
     */
    private void zeigeKeineKundenGefundenDialog(String feld1, String feld2, String plz) {
        // Counted before the decision, so the second consecutive miss reaches the branch below.
        keineKundenZaehler++;
        
        // Re-evaluated here on each miss, so a lost internet connection since construction falls
        // back to the plain dialog.
        boolean verifSucheMoeglich = ConnectionManager.isInternetAvailable()
            && (ExternalServicesConfig.isSMSVerificationAvailable()
            || ExternalServicesConfig.isEmailVerificationEnabled());
        // At the second miss with verification possible, the user chooses between the contact
        // search and a new customer. The search texts are not cleared in this branch.
        if (keineKundenZaehler >= 2 && verifSucheMoeglich) {
            boolean telefonOderEmail = CustomDialog.showConfirmInfo(this,
                "Weitere Suchmöglichkeit",
                "Sie haben zweimal hintereinander mit den Feldern für die normale Suche keinen Treffer erhalten.\n\n" +
                "Sie können jetzt optional per Telefonnummer oder E-Mail-Adresse weitersuchen " +
                "(Identifikation mit Code per SMS oder E-Mail, sofern im Betrieb eingerichtet).\n\n" +
                "Oder Sie legen einen neuen Kunden an.",
                "Neu anlegen", "Telefon / E-Mail");
            // True opens the contact field. The next Suchen click then takes the phone/e-mail
            // path, because the counter is still 2 or more and the field is showing.
            if (telefonOderEmail) {
                zeigeZusaetzlicheAbfrage();
            } else {
                // Choosing a new customer resets the counter, so a later return starts the
                // two-miss sequence again.
                keineKundenZaehler = 0;
                erstelleNeuenKunden();
            }
            return;
        }

        // Baue Suchkriterien-String für die Anzeige
        String suchkriterien = "";
        // The summary lists only the filled criteria. Field 1 is captioned "Nachname" and field 2
        // "Vorname", whichever customer type is active.
        if (!feld1.trim().isEmpty()) {
            suchkriterien += "Nachname: " + feld1 + " ";
        }
        if (!feld2.trim().isEmpty()) {
            suchkriterien += "Vorname: " + feld2 + " ";
        }
        if (!plz.trim().isEmpty()) {
            suchkriterien += "PLZ: " + plz;
        }
        
        String message = "Keine Kunden mit den angegebenen Suchkriterien gefunden:\n\n" + suchkriterien;
        
        // A true result opens the new-customer panel. Otherwise all three search fields are
        // cleared for another attempt.
        boolean neuanlegen = CustomDialog.showConfirm(this,
            "Keine Kunden gefunden",
            message,
            "Nochmals suchen",
            "Neuanlegen"
        );
        
        if (neuanlegen) {
            erstelleNeuenKunden();
        } else {
            // Zurück zur Suche - Suchfelder leeren
            tfVorname.setText("");
            // Focus returns to the first field so the user can type immediately.
            tfNachname.setText("");
            tfPLZ.setText("");
            tfVorname.requestFocus();
        }
    }
    
    /**
     * Öffnet das Panel zum Anlegen eines neuen Kunden
     */
    private void erstelleNeuenKunden() {
        // Opening is skipped entirely when no main frame is set.
        if (mainFrameClient != null) {
            mainFrameClient.zeigeKundenNeuPanel(true);
        }
    }

    private void handleSelection() {
        // Empty results and unselected rows get different messages, checked in that order.
        if (tabelle.getModel().getRowCount() == 0) {
            CustomDialog.showInfo(this, "Keine Suchergebnisse", "Bitte führen Sie zuerst eine Suche durch.");
            return;
        }
        
        // getSelectedRow returns a view index, which convertRowIndexToModel maps to the model row
        // that holds the data.
        int row = tabelle.getSelectedRow();
        if (row == -1) {
            CustomDialog.showWarning(this, "Auswahl erforderlich", "Bitte wählen Sie einen Kunden aus der Liste aus.");
            return;
        }
        
        // Hole Model und konvertiere Zeilenindex (falls Tabelle sortiert/gefiltert ist)
        TableModel model = tabelle.getModel();
        int modelRow = tabelle.convertRowIndexToModel(row);
        
        // Finde die Spalte "KundenNr" im Model
        int customerIdModelCol = -1;
        // Looks for the KundenNr column by header name, because its index changes with the layout:
        // 6 for organisations without phone, 7 with phone, 5 or 6 for private customers.
        for (int i = 0; i < model.getColumnCount(); i++) {
            if ("KundenNr".equals(model.getColumnName(i))) {
                customerIdModelCol = i;
                break;
            }
        }

        logger.logDebug("PanelKundenSuchen.handleSelection: Zeile " + row + " (Model-Zeile " + modelRow + ") ausgewählt");
        logger.logDebug("PanelKundenSuchen.handleSelection: Model hat " + model.getColumnCount() + " Spalten, CustomerID-Spalte: " + customerIdModelCol);
        
        // If no header matches, the last column is used, since every search model shown here ends
        // with KundenNr.
        if (customerIdModelCol == -1) {
            // Fallback: Letzte Spalte verwenden (sollte KundenNr sein)
            customerIdModelCol = model.getColumnCount() - 1;
            logger.logDebug("PanelKundenSuchen.handleSelection: CustomerID-Spalte nicht per Name gefunden, verwende letzte Spalte: " + customerIdModelCol);
        }

        // The value was stored as a string, so toString and trim give back the digits of
        // Kunde.getId.
        Object customerIdObj = model.getValueAt(modelRow, customerIdModelCol);
        String customerIdStr = customerIdObj != null ? customerIdObj.toString().trim() : null;

        logger.logDebug("PanelKundenSuchen.handleSelection: CustomerID aus Model-Spalte " + customerIdModelCol + ": '" + customerIdStr + "'");
        
        // A missing id dumps every cell of the row at info level before the error dialog, which
        // helps find column mix-ups.
        if (customerIdStr == null || customerIdStr.trim().isEmpty()) {
            logger.logWarning("PanelKundenSuchen.handleSelection: CustomerID ist null oder leer. Alle Model-Werte:");
            for (int i = 0; i < model.getColumnCount(); i++) {
                Object value = model.getValueAt(modelRow, i);
                logger.logInfo("  Model-Spalte " + i + " (" + model.getColumnName(i) + "): '" + value + "'");
            }
            CustomDialog.showError(this, "Fehler", "Fehler: Keine gültige KundenNr gefunden. Bitte versuchen Sie es erneut.");
            return;
        }
        
        try {
            // Only a parsed id is stored in selectedKundeId before navigating. A non-numeric value
            // keeps the previous id and shows the raw value in the error text.
            selectedKundeId = Integer.parseInt(customerIdStr.trim());
            logger.logDebug("PanelKundenSuchen.handleSelection: Ausgewählte Kunden-ID: " + selectedKundeId);

            // Direkt ins Auftrags-Panel navigieren
            mainFrameClient.zeigeKundenAuftragPanel(selectedKundeId);
        } catch (NumberFormatException e) {
            logger.logWarning("PanelKundenSuchen.handleSelection: CustomerID kein gültiger Integer: '" + customerIdStr + "'");
            CustomDialog.showError(this, "Fehler", "Fehler beim Lesen der KundenNr: " + e.getMessage() + "\n\nGefundener Wert: '" + customerIdStr + "'");
        }
    }
    
    /**
     * Returns -1 until a row has been chosen through handleSelection since the last model change.
     */
    public int getSelectedKundeId() {
        return selectedKundeId;
    }
    
    /**
     * Aktualisiert die Guided Tour Texte basierend auf dem Kundentyp
     * @param selectedTyp Der ausgewählte Kundentyp (Privatkunden oder Organisationskunden)
     */
    private void updateGuidedTourTextsForTyp(String selectedTyp) {
        // Rewrites the two steps keyed by the text field names within the "kundenSuchen" tour.
        // Other steps keep their text.
        if (mainFrameClient != null && mainFrameClient.getGuidedTourManager() != null) {
            GuidedTourManager mgr = mainFrameClient.getGuidedTourManager();
            
            // Aktualisiere die Texte für die Schritte tfVorname und tfNachname
            if (TYP_GESCHAEFTSKUNDEN.equals(selectedTyp)) {
                // Texte für Organisationskunden: "Organisation" statt "Kunde" verwenden
                mgr.updateStepText("kundenSuchen", "tfVorname", 
                    "Wie heisst Ihre Organisation?", 
                    "Bitte geben Sie den Organisationsnamen ein, unter dem Sie bei uns registriert sind.");
                // For organisations, the second field asks for the contact person, matching the
                // "Ansprechpartner" caption.
                mgr.updateStepText("kundenSuchen", "tfNachname", 
                    "Wer ist der Ansprechpartner?", 
                    "Falls vorhanden, geben Sie hier den Namen der Ansprechperson in Ihrer Organisation ein.");
            } else {
                // Texte für Privatkunden
                mgr.updateStepText("kundenSuchen", "tfVorname", 
                    "Wie ist Ihr Nachname?", 
                    "Bitte geben Sie Ihren Nachnamen (Familiennamen) ein, damit wir Sie im System finden können.");
                mgr.updateStepText("kundenSuchen", "tfNachname", 
                    "Wie ist Ihr Vorname?", 
                    "Falls vorhanden, geben Sie hier Ihren Vornamen ein. Das hilft uns, Sie eindeutig zu identifizieren.");
            }
        }
    }
    
    /**
     * Aktualisiert die sichtbaren Felder basierend auf dem ausgewählten Kundentyp
     */
    private void updateFieldsForTyp(String selectedTyp) {
        // Null or the placeholder type hides every search card and the contact input.
        if (TYP_BITTE_WAEHLEN.equals(selectedTyp) || selectedTyp == null) {
            suchPanel.setVisible(false);
            verifizierteSuchePanel.setVisible(false);
            lblTelefonEmail.setVisible(false);
            tfTelefonEmail.setVisible(false);
        } else {
            // A real type shows the normal search. The code card appears only when verification
            // was available at construction.
            suchPanel.setVisible(true);
            verifizierteSuchePanel.setVisible(verifizierteSucheAktiv);
            // Every type change resets the quick search to its first step: explanation card,
            // "Suche starten" and hidden contact field.
            schnellsucheEingabeModus = false;
            if (schnellsucheInfoContainer != null) {
                ((CardLayout) schnellsucheInfoContainer.getLayout()).show(schnellsucheInfoContainer, "erlaeuterung");
            }
            if (btnSchnellsucheVerif != null) {
                btnSchnellsucheVerif.setText("Suche starten");
            }
            lblTelefonEmail.setVisible(false);
            tfTelefonEmail.setVisible(false);
            
            // Only the captions change. The fields keep their names, so field 1 holds the last
            // name or organisation name and field 2 the first name or contact person.
            if (TYP_PRIVATKUNDEN.equals(selectedTyp)) {
                // Privatkunde: Nachname, Vorname
                lblFeld1.setText("Nachname");
                lblFeld2.setText("Vorname");
            } else {
                // Organisationskunden: Organisationsname (Nachname), Ansprechpartner (Vorname)
                lblFeld1.setText("Organisationsname");
                lblFeld2.setText("Ansprechpartner");
            }
            
            // Both cards are laid out again, because their visibility and captions may have
            // changed.
            suchPanel.revalidate();
            suchPanel.repaint();
            verifizierteSuchePanel.revalidate();
            verifizierteSuchePanel.repaint();
            
            // Fokus auf erstes Feld setzen
            SwingUtilities.invokeLater(() -> tfVorname.requestFocus());
        }
    }
    
    /**
     * SICHERHEIT: Ultimative Suche nach Telefonnummer/E-Mail.
     * Wird nur nach zweimal keine Kunden bei der normalen Suche durchgeführt.
     * Die Telefonnummer/E-Mail wird vor der Suche per Code bestätigt.
     */
    private void ultimativeTelefonSuche() {
        // Reached only from the Suchen button after two misses. It uses the contact field, not the
        // name fields.
        String telefonEmailEingabe = tfTelefonEmail.getText().trim();

        if (telefonEmailEingabe.isEmpty()) {
            tfTelefonEmail.requestFocus();
            markFieldValidationError(tfTelefonEmail);
            return;
        }

        // Same dialog arguments as the quick search. The customer lookup starts only after the
        // contact is confirmed.
        JFrame parentFrame = (JFrame) SwingUtilities.getWindowAncestor(this);
        boolean guided = (mainFrameClient != null && mainFrameClient.isGuidedModeActive());
        VerificationDialog dialog = new VerificationDialog(
            parentFrame,
            telefonEmailEingabe,
            true,
            false,
            guided,
            true
        );
        dialog.setVisible(true);
        // A closed or failed dialog ends the method without touching the table or the counter.
        if (!dialog.isVerified()) {
            return;
        }
        String verifiedContact = dialog.getContact();
        if (verifiedContact == null || verifiedContact.trim().isEmpty()) {
            return;
        }
        // The search uses the contact returned by the dialog, trimmed.
        final String telefonEmail = verifiedContact.trim();

        // Captured before the worker starts, for the same reason as in ladeTabelle.
        final String typ = (String) cbKundenTyp.getSelectedItem(); // Finaler Kundentyp
        cancelAktuellenWorker();

        // Unlike the other searches, this one adds a Telefon column and keeps the current
        // selection and id when hits are found.
        aktuellerSuchWorker = new SwingWorker<DefaultTableModel, Void>() {
            private int gefundeneKunden = 0;
            
            @Override
            protected DefaultTableModel doInBackground() throws Exception {
                // Spaltennamen basierend auf Kundentyp
                String[] spalten;
                if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                    spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land", "Telefon", "KundenNr"};
                } else {
                    spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "Telefon", "KundenNr"};
                }
                
                DefaultTableModel model = UIUtils.createReadOnlyTableModel(spalten);
                // Sucht nach Telefon/E-Mail
                List<Kunde> kunden = kundeService.sucheKundenNachTelefonEmail(telefonEmail, typ);

                // No per-row try here. An exception while building a row ends doInBackground, and
                // done() shows it as a database error.
                for (Kunde kunde : kunden) {
                    if (gefundeneKunden >= MAX_SUCHERGEBNISSE) {
                        break;
                    }

                    String adresse = buildAdresse(kunde);
                    String plzOrtLand = buildPlzOrtLand(kunde);
                    String telefon = buildTelefon(kunde);
                    // A null salutation becomes an empty string. No HTML stripping is applied in
                    // this path.
                    String anrede = kunde.getAnrede() != null ? kunde.getAnrede() : "";
                    
                    boolean isFirma = kunde.isIstOrganisation();
                    gefundeneKunden++;
                    
                    // Organisations fill the name and additional-line columns only for
                    // organisation records; other records leave both empty.
                    if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                        String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                        String organisationszusatz = isFirma ? kunde.getOrganisationszusatz() : null;
                        model.addRow(new Object[]{
                            anrede,
                            organisationsname != null ? organisationsname : "",
                            organisationszusatz != null ? organisationszusatz : "",
                            adresse,
                            plzOrtLand,
                            telefon,
                            String.valueOf(kunde.getId())
                        });
                    } else {
                        String vollerName = (kunde.getVorname() != null ? kunde.getVorname() + " " : "") +
                                          (kunde.getName() != null ? kunde.getName() : "");
                        model.addRow(new Object[]{
                            anrede,
                            vollerName.trim(),
                            adresse,
                            plzOrtLand,
                            telefon,
                            String.valueOf(kunde.getId())
                        });
                    }
                }
                return model;
            }
            
            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    DefaultTableModel model = get();
                    
                    // No hits leave an empty table with phone headers, warn, and then open the
                    // new-customer panel directly.
                    if (gefundeneKunden == 0) {
                        tabelle.setModel(createEmptyErgebnisModelForTyp(typ, true));
                        konfiguriereTabellenspalten(typ, true);
                        ergebnisEmptyPlaceholder.setText(htmlErgebnisEmptyNoMatch());
                        refreshErgebnisTableEmptyState();
                        CustomDialog.showWarning(PanelKundenSuchen.this, "Keine Kunden gefunden",
                            "Auch mit der Telefonnummer/E-Mail wurden keine Kunden gefunden. " +
                            "Bitte erstellen Sie einen neuen Kunden.");
                        // The counter is not reset here, so a return to this panel keeps it at 2
                        // or more.
                        erstelleNeuenKunden();
                    } else {
                        // A hit resets the miss counter, so the next failed normal search starts
                        // counting from zero again.
                        keineKundenZaehler = 0;
                        tabelle.setModel(model);
                        konfiguriereTabellenspalten(typ, true);
                        tabelle.revalidate();
                        tabelle.repaint();
                        refreshErgebnisTableEmptyState();
                    }
                    
                } catch (Exception e) {
                    if (isCancelled()) {
                        return;
                    }
                    // The user message comes from ErrorHandler, while the log keeps the raw
                    // exception text.
                    logger.logError("Fehler beim Laden der Kundendaten: " + e.getMessage(), e);
                    CustomDialog.showError(PanelKundenSuchen.this, "Datenbankfehler",
                        "Fehler beim Laden der Kundendaten: " + ErrorHandler.toUserMessage(e));
                }
            }
        };
        
        aktuellerSuchWorker.execute();
    }
    
    /**
     * SICHERHEIT: Lädt verifizierte Kunden (nach erfolgreicher Code-Verifizierung)
     */
    private void ladeVerifizierteKunden(String suchtext) {
        // Loads customers for a contact confirmed by the code dialog. The type is captured so a
        // later type change cannot mix column layouts.
        final String typ = (String) cbKundenTyp.getSelectedItem(); // Finaler Kundentyp
        cancelAktuellenWorker();

        aktuellerSuchWorker = new SwingWorker<DefaultTableModel, Void>() {
            private int gefundeneKunden = 0;
            
            @Override
            protected DefaultTableModel doInBackground() throws Exception {
                // Spaltennamen basierend auf Kundentyp
                String[] spalten;
                if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                    spalten = new String[]{"Anrede", "Organisationsname", "Ansprechperson", "Adresse", "PLZ/Ort/Land", "KundenNr"};
                } else {
                    spalten = new String[]{"Anrede", "Name", "Adresse", "PLZ/Ort/Land", "KundenNr"};
                }
                
                DefaultTableModel model = UIUtils.createReadOnlyTableModel(spalten);
                // Nur verifizierte Kunden
                List<Kunde> kunden = kundeService.sucheVerifizierteKunden(suchtext, typ);
                
                // Same five-row cap and row layout as the normal search, without the per-row try
                // and HTML stripping.
                for (Kunde kunde : kunden) {
                    if (gefundeneKunden >= MAX_SUCHERGEBNISSE) {
                        break;
                    }
                    
                    String adresse = buildAdresse(kunde);
                    String plzOrtLand = buildPlzOrtLand(kunde);
                    String anrede = kunde.getAnrede() != null ? kunde.getAnrede() : "";
                    
                    boolean isFirma = kunde.isIstOrganisation();
                    gefundeneKunden++;
                    
                    if (TYP_GESCHAEFTSKUNDEN.equals(typ)) {
                        String organisationsname = isFirma ? kunde.getOrganisationsname() : null;
                        String organisationszusatz = isFirma ? kunde.getOrganisationszusatz() : null;
                        model.addRow(new Object[]{
                            anrede,
                            organisationsname != null ? organisationsname : "",
                            organisationszusatz != null ? organisationszusatz : "",
                            adresse,
                            plzOrtLand,
                            String.valueOf(kunde.getId())
                        });
                    } else {
                        String vollerName = (kunde.getVorname() != null ? kunde.getVorname() + " " : "") +
                                          (kunde.getName() != null ? kunde.getName() : "");
                        model.addRow(new Object[]{
                            anrede,
                            vollerName.trim(),
                            adresse,
                            plzOrtLand,
                            String.valueOf(kunde.getId())
                        });
                    }
                }
                return model;
            }
            
            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                try {
                    DefaultTableModel model = get();
                    
                    // No hits show the verification-specific placeholder and a warning but, unlike
                    // the phone search, do not open the new-customer panel.
                    if (gefundeneKunden == 0) {
                        tabelle.setModel(createEmptyErgebnisModelForTyp(typ, false));
                        konfiguriereTabellenspalten(typ, false);
                        tabelle.clearSelection();
                        selectedKundeId = -1;
                        ergebnisEmptyPlaceholder.setText(htmlErgebnisEmptyVerif());
                        refreshErgebnisTableEmptyState();
                        CustomDialog.showWarning(PanelKundenSuchen.this, "Keine Kunden gefunden",
                            "Keine verifizierten Kunden mit der angegebenen E-Mail-Adresse oder Telefonnummer gefunden.\n\n" +
                            "Bitte überprüfen Sie Ihre Eingabe oder verwenden Sie die normale Suche.");
                    } else {
                        // Hits reset the miss counter and the selection, just like the normal
                        // search.
                        keineKundenZaehler = 0;
                        tabelle.setModel(model);
                        // The no-phone overload matches the six or five columns built above.
                        konfiguriereTabellenspalten(typ);
                        tabelle.clearSelection();
                        selectedKundeId = -1;
                        tabelle.revalidate();
                        tabelle.repaint();
                        refreshErgebnisTableEmptyState();
                    }
                    
                } catch (Exception e) {
                    if (isCancelled()) {
                        return;
                    }
                    logger.logError("Fehler beim Laden der Kundendaten: " + e.getMessage(), e);
                    CustomDialog.showError(PanelKundenSuchen.this, "Datenbankfehler",
                        "Fehler beim Laden der Kundendaten: " + ErrorHandler.toUserMessage(e));
                }
            }
        };
        
        aktuellerSuchWorker.execute();
    }
}
