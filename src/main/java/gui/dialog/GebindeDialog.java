/*
 * Modal dialog that creates or edits a container record (Gebinde) and writes it through
 * ProductConfigurationManager. The constructor flags pick one of three forms: the full master-data
 * form, a temporary variant with fixed sorting 9999 and status "temporaer", or a compact
 * undecorated prompt that asks only for a name. The constructor builds the UI first and only then
 * calls ladeDaten, because loading fills fields that initUI creates. speichern validates the
 * input, converts the entered volume to litres and maps the packaging name back to its ID. It then
 * adds or updates the record and writes the ERP transfer fields as a second step. The outcome is
 * left in gespeichert and gespeicherteGebindeId, which the public getters expose.
 */
package gui.dialog;

import core.Config;
import core.LicenseChecker;
import core.LizenzManager;
import core.ProductConfigurationManager;

import dto.GebindeDTO;
import dto.KategorieAuswahlEintrag;

import gui.ClientModalDimmer;
import gui.ClientWindowShape;
import gui.MainFrameAddIn;
import gui.MainFrameAdmin;
import gui.UIConstants;
import gui.component.ContainerIconPickerField;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.panel.erptansfer.ErpTransferStammdatenSummaryCard;
import gui.util.StammdatenBearbeitenDialogLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import service.GebindeService;

import util.ContainerIconCatalog;
import util.ErrorHandler;
import util.GebindeVolumen;
import util.LogManager;
import util.SonstigesGebindeSupport;
import util.UIUtils;

/**
 * Dialog zum Hinzufügen/Bearbeiten von Gebinden.
 */
public class GebindeDialog extends JDialog {

    /**
     * Shared logger; load and save failures are logged here and, in most paths, also shown to the
     * user in a message dialog.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * ID of the record being edited, or null for a new one. After a successful save, speichern
     * replaces it with the returned ID, so a second save in the same dialog updates that record
     * instead of adding another.
     */
    private Integer gebindeId;
    /**
     * Holds whatever the last add, edit or name-only call returned. It stays null if the dialog is
     * cancelled before any save. It can already be set while gespeichert is still false, when
     * writing the ERP fields fails after the record itself was stored.
     */
    private Integer gespeicherteGebindeId; // Speichert die ID des gespeicherten Gebinde-Objekts
    /**
     * True only after a save call succeeded and the dialog was disposed; both cancel buttons set
     * it back to false before closing.
     */
    private boolean gespeichert = false;
    /**
     * Selects the temporary variant: the name gets the "Sonstiges: " prefix, sorting is fixed to
     * 9999 and status to "temporaer", regardless of what the fields show.
     */
    private boolean istTemporaer = false;
    /** Minimal: Freitext-Bezeichnung im Auftragsdialog, keine Stammdaten-UI. */
    private boolean nurBezeichnungImAuftrag = false;

    /**
     * The only input created in both layouts; in the name-only form all other fields stay null,
     * which is why the public getters check for null.
     */
    private JTextField tfBezeichnung;
    /**
     * Created only in the full form; speichern refuses to save unless a path is selected that
     * ContainerIconCatalog accepts.
     */
    private ContainerIconPickerField iconPicker;
    /** Kategorie aus Tabelle_Kategorie; nur mit Produktionskontierung sichtbar. */
    private JComboBox<Object> cbKategorie;
    /**
     * Labelled wrapper around cbKategorie; its visibility is switched together with the combo so
     * the label disappears as well.
     */
    private JPanel panelKategorie;
    /**
     * Display unit for tfMenge. The amount is kept in litres, and GebindeVolumen converts between
     * litres and this unit text when loading and saving.
     */
    private JComboBox<String> cbEinheit;
    /**
     * Amount in the unit chosen in cbEinheit; a blank field is saved as null.
     */
    private JTextField tfMenge;
    /**
     * Parsed with Double.parseDouble on save, so a decimal comma such as "2,50" is rejected with a
     * warning.
     */
    private JTextField tfPreis;
    /**
     * Holds packaging unit names only, with "(Keine)" first as the "no unit" entry; the ID is
     * looked up by name again when saving.
     */
    private JComboBox<String> cbVerpackungseinheit;
    /**
     * Created in both variants. In the temporary variant it is not added to the layout and only
     * holds "9999", so that ladeDaten and getSortierung have a field to use.
     */
    private JTextField tfSortierung;
    /**
     * Display values; "Benutzerdefiniert" stands for the stored status "temporaer", and the
     * mapping is done in ladeDaten and speichern.
     */
    private JComboBox<String> cbStatus;
    /** ERP-Transfer: Zusammenfassungskarte mit Bearbeiten-Bereich. */
    private ErpTransferStammdatenSummaryCard erpSummaryCard;
    /**
     * Editor panel taken from erpSummaryCard; it is non-null only when ERP transfer was active
     * while the UI was built, and it gates both the account check and speichereErpTransferFelder.
     */
    private ErpTransferStammdatenPanel erpTransferPanel;

    /**
     * Konstruktor für normale Gebinde
     * @param parent Eltern-Frame
     * @param gebindeId ID des Gebindes (null für neues Gebinde)
     */
    public GebindeDialog(Frame parent, Integer gebindeId) {
        // Regular master-data dialog: not temporary, full form.
        this(parent, gebindeId, false);
    }

    /**
     * Konstruktor für temporäre Gebinde
     * @param parent Eltern-Frame
     * @param gebindeId ID des Gebindes (null für neues Gebinde)
     * @param istTemporaer true für ein benutzerdefiniertes (temporäres) Gebinde
     */
    public GebindeDialog(Frame parent, Integer gebindeId, boolean istTemporaer) {
        // Temporary dialog with the full form; name-only mode stays off.
        this(parent, gebindeId, istTemporaer, false);
    }

    /**
     * @param nurBezeichnungImAuftrag nur bei {@code istTemporaer == true}; Auftrag speichern mit Freitext (kein Volumen/Einheit).
     */
    public GebindeDialog(Frame parent, Integer gebindeId, boolean istTemporaer, boolean nurBezeichnungImAuftrag) {
        // The title is computed before the fields are assigned, which is why titelFuerDialog is
        // static and takes the raw flags.
        super(parent, titelFuerDialog(gebindeId, istTemporaer, nurBezeichnungImAuftrag), true);
        this.gebindeId = gebindeId;
        this.istTemporaer = istTemporaer;
        // Name-only mode is ignored unless the dialog is temporary. For example, (parent, 5,
        // false, true) builds the full edit form and loads record 5.
        this.nurBezeichnungImAuftrag = nurBezeichnungImAuftrag && istTemporaer;
        // initUI must run before ladeDaten because loading writes into the fields it creates. The
        // name-only form has no master-data fields, so nothing is loaded even when an ID is given.
        initUI();
        if (gebindeId != null && !this.nurBezeichnungImAuftrag) {
            ladeDaten();
        }
    }

    /**
     * Checks the combined temporary and name-only case first, then temporary alone, and only then
     * decides between add and edit by whether an ID was passed.
     */
    private static String titelFuerDialog(Integer gebindeId, boolean istTemporaer, boolean nurBezeichnungImAuftrag) {
        if (istTemporaer && nurBezeichnungImAuftrag) {
            return "Benutzerdefiniertes Gebinde – Bezeichnung";
        }
        if (istTemporaer) {
            return "Benutzerdefiniertes Gebinde - Details eingeben";
        }
        return gebindeId == null ? "Gebinde hinzufügen" : "Gebinde bearbeiten";
    }

    /**
     * Initialisiert die UI-Komponenten.
     */
    private void initUI() {
        // The compact form builds its own window and returns early; none of the master-data
        // fields, the icon picker or the ERP section are created.
        if (nurBezeichnungImAuftrag) {
            initClientUiNurBezeichnung();
            return;
        }
        
        setLayout(new BorderLayout());
        setFont(Config.getAppFont());

        // The same text as the window title, repeated as the heading inside the shell.
        String heading = titelFuerDialog(gebindeId, istTemporaer, nurBezeichnungImAuftrag);
        JPanel body = StammdatenBearbeitenDialogLayout.createBody();

        tfBezeichnung = StammdatenBearbeitenDialogLayout.textField();
        // The owner is handed over as a method reference rather than as a value.
        iconPicker = new ContainerIconPickerField(this::getOwner, null, true);
        JPanel iconStacked = StammdatenBearbeitenDialogLayout.stacked("Icon", iconPicker);
        // Caps the icon column at the picker's preferred width plus 8 pixels, so that the name
        // column takes the remaining width of the row.
        iconStacked.setMaximumSize(new Dimension(iconPicker.getPreferredSize().width + 8,
                iconStacked.getPreferredSize().height + 4));
        JPanel fieldsCol = StammdatenBearbeitenDialogLayout.fieldsColumn(
                StammdatenBearbeitenDialogLayout.stacked("Bezeichnung", tfBezeichnung));
        // The fields column may grow without limit horizontally, but only 8 pixels beyond its
        // preferred height.
        fieldsCol.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldsCol.getPreferredSize().height + 8));
        body.add(StammdatenBearbeitenDialogLayout.iconAndFieldsRow(iconStacked, fieldsCol));

        cbKategorie = new JComboBox<>();
        StammdatenBearbeitenDialogLayout.styleControl(cbKategorie);
        // Items are filled before the visibility is applied, because
        // applyKategorieComboKontierungState resets the selection to index 0 and needs "(Keine)"
        // to be present.
        fuelleKategorieComboBox();
        panelKategorie = StammdatenBearbeitenDialogLayout.stacked("Kategorie", cbKategorie);
        StammdatenBearbeitenDialogLayout.addGap(body);
        body.add(panelKategorie);
        applyKategorieComboKontierungState();

        // Index 0, "Liter", is also the fallback that ladeDaten selects when the stored unit is
        // blank or unknown.
        cbEinheit = new JComboBox<>(new String[]{
                "Liter", "Deziliter", "Centiliter", "Milliliter"
        });
        StammdatenBearbeitenDialogLayout.styleControl(cbEinheit);
        cbEinheit.setSelectedIndex(0); // Standard: Liter
        tfMenge = StammdatenBearbeitenDialogLayout.textField();
        tfPreis = StammdatenBearbeitenDialogLayout.textField();
        StammdatenBearbeitenDialogLayout.addGap(body);
        StammdatenBearbeitenDialogLayout.addRow(body,
                StammdatenBearbeitenDialogLayout.stacked("Einheit", cbEinheit),
                StammdatenBearbeitenDialogLayout.stacked("Menge", tfMenge));

        cbVerpackungseinheit = new JComboBox<>();
        // Sentinel entry: speichern maps it to a null packaging ID, and ladeDaten falls back to it
        // whenever the stored unit cannot be matched.
        cbVerpackungseinheit.addItem("(Keine)");
        try {
            // Entries with a null or blank "bezeichnung" are skipped. If loading throws, the error
            // is only logged and the combo offers just "(Keine)".
            List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheiten();
            for (Map<String, Object> ve : verpackungseinheiten) {
                String bezeichnung = (String) ve.get("bezeichnung");
                if (bezeichnung != null && !bezeichnung.trim().isEmpty()) {
                    cbVerpackungseinheit.addItem(bezeichnung);
                }
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Verpackungseinheiten", e);
        }
        cbVerpackungseinheit.setSelectedItem("(Keine)");
        StammdatenBearbeitenDialogLayout.styleControl(cbVerpackungseinheit);

        // Only regular records show the sorting and status inputs. A new record starts with
        // sorting "0" and status "Aktiv".
        if (!istTemporaer) {
            tfSortierung = StammdatenBearbeitenDialogLayout.textField();
            tfSortierung.setText("0");
            StammdatenBearbeitenDialogLayout.addGap(body);
            StammdatenBearbeitenDialogLayout.addRow(body,
                    StammdatenBearbeitenDialogLayout.stacked("Verpackung", cbVerpackungseinheit),
                    StammdatenBearbeitenDialogLayout.stacked("Sortierung", tfSortierung));
            // "Benutzerdefiniert" is offered here as well; speichern stores it as "temporaer".
            cbStatus = new JComboBox<>(new String[]{"Aktiv", "deaktiviert", "Benutzerdefiniert"});
            StammdatenBearbeitenDialogLayout.styleControl(cbStatus);
            cbStatus.setSelectedItem("Aktiv");
            StammdatenBearbeitenDialogLayout.addGap(body);
            StammdatenBearbeitenDialogLayout.addStacked(body, "Status", cbStatus);
        } else {
            StammdatenBearbeitenDialogLayout.addGap(body);
            StammdatenBearbeitenDialogLayout.addStacked(body, "Verpackung", cbVerpackungseinheit);
            // These two controls are never shown; they exist so that ladeDaten can write into
            // them. speichern ignores them for temporary records.
            tfSortierung = StammdatenBearbeitenDialogLayout.textField();
            tfSortierung.setText("9999");
            cbStatus = new JComboBox<>(new String[]{"Benutzerdefiniert"});
            cbStatus.setSelectedItem("Benutzerdefiniert");
        }

        // The ERP section is added only if the license allows it at construction time; it is not
        // re-checked while the dialog is open.
        if (LicenseChecker.istErpTransferAktiv(null)) {
            erpSummaryCard = new ErpTransferStammdatenSummaryCard(
                    ErpTransferStammdatenSummaryCard.ThirdMetric.ERFOLGSKONTO);
            erpTransferPanel = erpSummaryCard.getEditorPanel();
            StammdatenBearbeitenDialogLayout.addErpSummarySection(body, erpSummaryCard);
        }

        // Cancel clears the flag before closing, so callers see false even if an earlier save
        // attempt in this dialog had failed.
        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(() -> {
            gespeichert = false;
            dispose();
        });
        JButton btnSpeichern = StammdatenBearbeitenDialogLayout.createSaveButton(this::speichern);
        // The last argument tells the shell whether an ERP summary section is part of the body.
        StammdatenBearbeitenDialogLayout.installShell(this, heading, body, btnAbbrechen, btnSpeichern, getOwner(),
                erpSummaryCard != null);
    }

    /** Kompakter Client-Dialog: nur Bezeichnung für ein temporäres Gebinde. */
    private void initClientUiNurBezeichnung() {
        // Undecorated so that a custom title bar can be used instead; installTitleDrag provides
        // the window dragging that the missing system frame would otherwise offer.
        setUndecorated(true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        Container root = getContentPane();
        root.setLayout(new BorderLayout());
        root.setBackground(Config.getAppContentBgColor());

        JPanel column = new JPanel();
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        column.setBackground(Config.getAppContentBgColor());

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setBackground(Config.getAppContentBgColor());
        String titel = titelFuerDialog(gebindeId, istTemporaer, true);
        // The title bar is also the drag handle for moving the window.
        JPanel titleBar = UIUtils.createPanelTitlePanel(titel);
        headerPanel.add(titleBar);
        installTitleDrag(titleBar);

        JPanel hintPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        hintPanel.setBorder(BorderFactory.createEmptyBorder(10, 30, 0, 30));
        hintPanel.setBackground(Config.getAppContentBgColor());
        JLabel hintLabel = new JLabel("Bitte geben Sie eine Bezeichnung für das Gebinde ein.");
        hintLabel.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 17f));
        hintLabel.setForeground(Config.getAppTextColor());
        hintPanel.add(hintLabel);
        headerPanel.add(hintPanel);
        column.add(headerPanel);

        JPanel formPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        formPanel.setBorder(BorderFactory.createEmptyBorder(24, 30, 8, 30));
        formPanel.setBackground(Config.getAppContentBgColor());
        JLabel lblBezeichnung = new JLabel("Bezeichnung:");
        lblBezeichnung.setFont(Config.getAppFont().deriveFont(Font.BOLD, 17f));
        lblBezeichnung.setForeground(Config.getAppTextColor());
        // The field is created here rather than in initUI, since the early return there skips the
        // shared creation.
        tfBezeichnung = new JTextField(28);
        tfBezeichnung.setFont(Config.getAppFont().deriveFont(Font.PLAIN, 17f));
        tfBezeichnung.setPreferredSize(new Dimension(320, 40));
        formPanel.add(lblBezeichnung);
        formPanel.add(tfBezeichnung);
        column.add(formPanel);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(20, 30, 30, 30));
        buttonPanel.setBackground(Config.getAppContentBgColor());
        JButton btnAbbrechen = UIUtils.createInlineStyledButton("Abbrechen", false, UIConstants.CLIENT_BUTTON_DIALOG);
        btnAbbrechen.addActionListener(e -> {
            gespeichert = false;
            dispose();
        });
        JButton btnOk = UIUtils.createInlineStyledButton("OK", true, UIConstants.CLIENT_BUTTON_DIALOG);
        // OK runs the same speichern as the full form; with nurBezeichnungImAuftrag set, it only
        // checks for a non-empty name.
        btnOk.addActionListener(e -> speichern());
        buttonPanel.add(btnAbbrechen);
        buttonPanel.add(btnOk);
        column.add(buttonPanel);

        root.add(column, BorderLayout.NORTH);
        pack();
        // Keeps the packed height but makes the dialog at least 560 pixels wide.
        setSize(Math.max(560, getWidth()), getHeight());
        Window owner = getOwner();
        // Centres the dialog over the owner, or on the screen when there is no owner.
        setLocationRelativeTo(owner != null ? owner : null);
        // Enter in the name field triggers OK.
        getRootPane().setDefaultButton(btnOk);
        ClientWindowShape.applyRoundedFrame(this, 12);
        ClientModalDimmer.install(this);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Focus is requested only after the window is shown, via invokeLater, so that the
                // request is not lost while the window is still opening.
                SwingUtilities.invokeLater(() -> tfBezeichnung.requestFocusInWindow());
            }

            @Override
            public void windowClosed(WindowEvent e) {
                // After closing, the owner is brought to the front and focused again, so the
                // calling window becomes active once more.
                Window o = getOwner();
                if (o != null) {
                    SwingUtilities.invokeLater(() -> {
                        o.toFront();
                        o.requestFocusInWindow();
                    });
                }
            }
        });
    }

    /**
     * Moves the undecorated dialog by dragging its title bar. The press point is kept in a
     * one-element array so that both anonymous listeners can read and reset it.
     */
    private void installTitleDrag(JPanel titleBar) {
        final Point[] dragStart = new Point[1];
        titleBar.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    dragStart[0] = e.getPoint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragStart[0] = null;
            }
        });
        titleBar.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                // Drags that did not start with a left-button press on the bar are ignored,
                // because no anchor point was recorded for them.
                if (dragStart[0] == null || !SwingUtilities.isLeftMouseButton(e)) {
                    return;
                }
                Point loc = GebindeDialog.this.getLocation();
                // Event coordinates are relative to the title bar, which moves with the window, so
                // the press point stays the anchor. A press at (10,5) followed by a drag event at
                // (30,12) moves the window by (20,7).
                GebindeDialog.this.setLocation(loc.x + e.getX() - dragStart[0].x, loc.y + e.getY() - dragStart[0].y);
            }
        });
    }

    /**
     * Puts the string "(Keine)" first and then KategorieAuswahlEintrag objects, which is why the
     * combo is typed JComboBox<Object>. If loading fails, only a warning is logged and "(Keine)"
     * remains the only entry.
     */
    private void fuelleKategorieComboBox() {
        if (cbKategorie == null) {
            return;
        }
        cbKategorie.removeAllItems();
        cbKategorie.addItem("(Keine)");
        try {
            for (KategorieAuswahlEintrag eintrag : ProductConfigurationManager.getInstance()
                    .getGebindeKategorienFuerAuswahl()) {
                cbKategorie.addItem(eintrag);
            }
        } catch (Exception e) {
            logger.logWarning("Kategorien für Gebinde-Dropdown konnten nicht geladen werden: " + e.getMessage());
        }
    }

    /** Kategorie-Auswahl nur bei aktiver Produktionskontierung. */
    private void applyKategorieComboKontierungState() {
        if (cbKategorie == null) {
            return;
        }
        // The license is taken from the owner window; when the owner is neither frame type, null
        // is passed to the check.
        boolean aktiv = LicenseChecker.istProduktionskontierungAktiv(resolveLizenzManager());
        if (panelKategorie != null) {
            panelKategorie.setVisible(aktiv);
        }
        cbKategorie.setVisible(aktiv);
        cbKategorie.setEnabled(aktiv);
        if (aktiv) {
            cbKategorie.setToolTipText("Gebinde-Hierarchie aus Tabelle_Kategorie, z. B. Bag-in-Box (2200)");
        } else {
            cbKategorie.setToolTipText(null);
            // When inactive, the selection is reset to "(Keine)", so
            // ermittleAusgewaehlteKategorieId returns null and no category is saved unless
            // ladeDaten selects one afterwards.
            if (cbKategorie.getItemCount() > 0) {
                cbKategorie.setSelectedIndex(0);
            }
        }
        // Revalidates the surrounding container so that the layout closes or reopens the space of
        // the hidden panel.
        if (panelKategorie != null && panelKategorie.getParent() != null) {
            panelKategorie.getParent().revalidate();
            panelKategorie.getParent().repaint();
        } else if (cbKategorie.getParent() != null) {
            cbKategorie.getParent().revalidate();
            cbKategorie.getParent().repaint();
        }
    }

    /**
     * Only the admin and add-in main frames provide a LizenzManager; any other owner, or no owner
     * at all, yields null.
     */
    private LizenzManager resolveLizenzManager() {
        Window w = getOwner();
        if (w instanceof MainFrameAdmin) {
            return ((MainFrameAdmin) w).getLizenz();
        }
        if (w instanceof MainFrameAddIn) {
            return ((MainFrameAddIn) w).getLizenz();
        }
        return null;
    }

    /**
     * Selects "(Keine)" first, so a null ID or an ID without a matching entry leaves the category
     * empty. IDs are compared as int values; for kategorieId 7, the first entry whose
     * getKategorieId() is 7 is selected.
     */
    private void waehleKategorieNachId(Integer kategorieId) {
        if (cbKategorie == null) {
            return;
        }
        cbKategorie.setSelectedIndex(0);
        if (kategorieId == null) {
            return;
        }
        for (int i = 0; i < cbKategorie.getItemCount(); i++) {
            Object o = cbKategorie.getItemAt(i);
            // Skips the "(Keine)" string at index 0; only real entries carry an ID.
            if (o instanceof KategorieAuswahlEintrag
                    && ((KategorieAuswahlEintrag) o).getKategorieId() == kategorieId.intValue()) {
                cbKategorie.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Returns the ID only for a real entry, and null for "(Keine)". Because ladeDaten runs after
     * the visibility was applied, a loaded category is returned here even while the combo is
     * hidden.
     */
    private Integer ermittleAusgewaehlteKategorieId() {
        if (cbKategorie == null) {
            return null;
        }
        Object s = cbKategorie.getSelectedItem();
        if (s instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) s).getKategorieId();
        }
        return null;
    }

    /**
     * Lädt die Daten des Gebindes aus der Datenbank.
     */
    private void ladeDaten() {
        // Loads all records and searches for the one to edit. If none matches, the fields keep
        // their defaults and no message is shown.
        try {
            // Lade alle Gebinde mit ID
            List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance().getAlleGebindeMitID();
            
            for (Map<String, Object> gebinde : alleGebinde) {
                // Integer.equals matches only when the map value is also an Integer with the same
                // value.
                if (gebindeId.equals(gebinde.get("id"))) {
                    // Gebinde gefunden - fülle die Felder
                    tfBezeichnung.setText((String) gebinde.get("bezeichnung"));
                    // A missing or non-string path leaves the picker empty, so speichern will then
                    // require the user to choose an icon.
                    if (gebinde.get("iconPfad") instanceof String iconPath) {
                        iconPicker.setSelectedIconPath(iconPath);
                    }
                    Object kidObj = gebinde.get("kategorieId");
                    // Values that are not an Integer are treated as "no category".
                    Integer kid = (kidObj instanceof Integer) ? (Integer) kidObj : null;
                    waehleKategorieNachId(kid);
                    
                    // Einheit - aus der Datenbank lesen und im Dropdown auswählen
                    String einheit = gebinde.get("einheit") != null ? gebinde.get("einheit").toString() : "";
                    // Only an exact match with one of the four unit names is selected; blank or
                    // unknown units fall back to Liter.
                    if (!einheit.isEmpty()) {
                        // Suche nach exaktem Match in der ComboBox
                        boolean gefunden = false;
                        for (int i = 0; i < cbEinheit.getItemCount(); i++) {
                            if (einheit.equals(cbEinheit.getItemAt(i))) {
                                cbEinheit.setSelectedIndex(i);
                                gefunden = true;
                                break;
                            }
                        }
                        if (!gefunden) {
                            cbEinheit.setSelectedIndex(0); // Fallback: Liter
                        }
                    } else {
                        cbEinheit.setSelectedIndex(0); // Standard: Liter
                    }
                    
                    // Menge wird in Liter gespeichert und muss in Anzeige-Einheit umgerechnet werden
                    Object mengeObj = gebinde.get("menge");
                    if (mengeObj != null) {
                        try {
                            double mengeInLiter;
                            if (mengeObj instanceof Number) {
                                mengeInLiter = ((Number) mengeObj).doubleValue();
                            } else {
                                mengeInLiter = Double.parseDouble(mengeObj.toString());
                            }
                            
                            // Rechne Liter in Anzeige-Einheit um
                            double mengeAnzeige = GebindeVolumen.fromLiter(mengeInLiter, einheit);
                            tfMenge.setText(GebindeVolumen.formatNumber(mengeAnzeige));
                        } catch (NumberFormatException e) {
                            // A value that cannot be parsed is shown unchanged, so the user sees
                            // and can correct it.
                            tfMenge.setText(mengeObj.toString());
                        }
                    } else {
                        tfMenge.setText("");
                    }
                    tfPreis.setText(gebinde.get("preis") != null ? gebinde.get("preis").toString() : "");
                    // A missing sorting value shows "0", the same default used for new records.
                    tfSortierung.setText(gebinde.get("sortierung") != null ? gebinde.get("sortierung").toString() : "0");
                    
                    // Status - versuche verschiedene Quellen
                    String status = (String) gebinde.get("statusString");
                    if (status == null) {
                        // Status kann "temporaer" oder ein Boolean sein
                        Object statusFromDb = gebinde.get("status");
                        if ("temporaer".equals(statusFromDb)) {
                            status = "temporaer";
                        } else {
                            // Konvertiere Boolean-Status zu String
                            status = Boolean.TRUE.equals(statusFromDb) ? "Aktiv" : "deaktiviert";
                        }
                    }
                    
                    // Konvertiere "temporaer" zu "Benutzerdefiniert" für die UI
                    if ("temporaer".equals(status)) {
                        status = "Benutzerdefiniert";
                        // Stelle sicher, dass "Benutzerdefiniert" in der ComboBox verfügbar ist
                        if (cbStatus.getItemCount() > 0) {
                            boolean benutzerdefiniertVorhanden = false;
                            for (int i = 0; i < cbStatus.getItemCount(); i++) {
                                if ("Benutzerdefiniert".equals(cbStatus.getItemAt(i))) {
                                    benutzerdefiniertVorhanden = true;
                                    break;
                                }
                            }
                            if (!benutzerdefiniertVorhanden) {
                                cbStatus.addItem("Benutzerdefiniert");
                            }
                        }
                    }
                    
                    // Konvertiere "archiviert" zu "deaktiviert" für die UI
                    // (Archivierte Gebinde werden in der UI als "deaktiviert" angezeigt)
                    if ("archiviert".equalsIgnoreCase(status)) {
                        status = "deaktiviert";
                    }
                    
                    // In a non-editable JComboBox, a value that is not in the list does not change
                    // the selection, so an unknown status keeps the preselected entry.
                    cbStatus.setSelectedItem(status);
                    
                    // Verpackungseinheit bestimmen - lade Bezeichnung aus der Datenbank
                    String verpackungseinheit = null;
                    // The ID is resolved to a name with a second query, because the combo holds
                    // only names.
                    Integer veId = (Integer) gebinde.get("verpackungseinheitId");
                    if (veId != null) {
                        try {
                            // Lade alle Verpackungseinheiten mit IDs
                            List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheitenMitID();
                            for (Map<String, Object> ve : verpackungseinheiten) {
                                if (veId.equals(ve.get("id"))) {
                                    verpackungseinheit = (String) ve.get("bezeichnung");
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // A failed lookup only logs a warning; the combo then shows "(Keine)",
                            // and saving without changes stores no packaging unit.
                            logger.logWarning("Fehler beim Laden der Verpackungseinheit: " + e.getMessage());
                        }
                    }
                    
                    // Verpackungseinheit im Dropdown auswählen
                    if (verpackungseinheit != null && !verpackungseinheit.trim().isEmpty()) {
                        // Suche nach exakter Übereinstimmung
                        boolean gefunden = false;
                        for (int i = 0; i < cbVerpackungseinheit.getItemCount(); i++) {
                            String item = cbVerpackungseinheit.getItemAt(i);
                            if (verpackungseinheit.equals(item)) {
                                cbVerpackungseinheit.setSelectedItem(item);
                                gefunden = true;
                                break;
                            }
                        }
                        
                        // Falls nicht gefunden, versuche mit dem Standard-Text
                        if (!gefunden) {
                            // Versuche zuerst "Stück" oder "Stk." zu finden (Standard)
                            if ("Stück".equals(verpackungseinheit) || "Stk.".equals(verpackungseinheit) || "Stk".equals(verpackungseinheit)) {
                                for (int i = 0; i < cbVerpackungseinheit.getItemCount(); i++) {
                                    String item = cbVerpackungseinheit.getItemAt(i);
                                    if ("Stück".equals(item) || "Stk.".equals(item) || "Stk".equals(item)) {
                                        cbVerpackungseinheit.setSelectedItem(item);
                                        gefunden = true;
                                        break;
                                    }
                                }
                            }
                            
                            // Falls immer noch nicht gefunden, setze auf "(Keine)"
                            if (!gefunden) {
                                // An unmatched name ends up as "(Keine)", so saving without
                                // changes clears the record's packaging unit.
                                cbVerpackungseinheit.setSelectedItem("(Keine)");
                            }
                        }
                    } else {
                        // Keine Verpackungseinheit gesetzt, setze auf "(Keine)"
                        cbVerpackungseinheit.setSelectedItem("(Keine)");
                    }
                    
                    if (erpSummaryCard != null) {
                        // The card gets the whole record map plus the price separately.
                        erpSummaryCard.loadFromMap(gebinde, gebinde.get("preis"));
                    } else if (erpTransferPanel != null) {
                        erpTransferPanel.loadFromMap(gebinde, gebinde.get("preis"));
                    }
                    
                    // Stops at the first record with a matching ID.
                    break;
                }
            }
        } catch (Exception e) {
            // Any error while filling the fields is logged and shown; the dialog stays open with
            // whatever was filled up to that point.
            logger.logError("Fehler beim Laden der Gebinde-Daten", e);
            JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                "Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Speichert die Gebinde-Daten in der Datenbank.
     */
    private void speichern() {
        // Checks run in this order: name, then the name-only shortcut, icon, ERP account, amount,
        // price and sorting. Each failed check shows a warning and returns, leaving the dialog
        // open with the input intact.
        String bezeichnung = tfBezeichnung.getText().trim();
        if (bezeichnung.isEmpty()) {
            JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                "Bitte geben Sie eine Bezeichnung ein.",
                "Fehler",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Stelle sicher, dass "Sonstiges: " Präfix in der Bezeichnung vorhanden ist (nur bei temporären Gebinden)
        if (istTemporaer && !bezeichnung.startsWith("Sonstiges: ")) {
            bezeichnung = "Sonstiges: " + bezeichnung;
        }

        // The name-only form stores just the prefixed name through SonstigesGebindeSupport,
        // skipping the icon, ERP and number checks that follow.
        if (nurBezeichnungImAuftrag) {
            try {
                gespeicherteGebindeId = SonstigesGebindeSupport.erstelleTemporaerNurBezeichnung(bezeichnung);
                gespeichert = true;
                dispose();
            } catch (Exception e) {
                logger.logError("Fehler beim Anlegen des Sonstiges-Gebindes (Auftrag)", e);
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                        "Fehler beim Speichern: " + e.getMessage(),
                        "Fehler",
                        JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        if (!iconPicker.hasSelection() || !ContainerIconCatalog.isValidIconPath(iconPicker.getSelectedIconPath())) {
            JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this),
                "Bitte ein Icon auswählen.",
                "Hinweis",
                JOptionPane.WARNING_MESSAGE);
            return;
        }
        String iconPfad = iconPicker.getSelectedIconPath();

        // The panel reports a missing success account to the user itself; a false result only
        // aborts the save.
        if (erpTransferPanel != null && LicenseChecker.istErpTransferAktiv(null)) {
            if (!erpTransferPanel.ensureErfolgskontoBeiZuordnungOrNotify(this)) {
                return;
            }
        }

        try {
            String einheit = (String) cbEinheit.getSelectedItem();
            if (einheit == null || einheit.isEmpty()) {
                einheit = null;
            }

            Double menge = null;
            String mengeText = tfMenge.getText().trim();
            // A blank amount is saved as null. Otherwise the entered value is converted to litres
            // using the selected unit; input with a decimal comma such as "0,75" fails to parse
            // and shows a warning.
            if (!mengeText.isEmpty()) {
                try {
                    double mengeEingabe = Double.parseDouble(mengeText);
                    // Konvertiere eingegebene Menge in Liter (die Basis-Einheit)
                    menge = GebindeVolumen.toLiter(mengeEingabe, einheit);
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                        "Bitte geben Sie eine gültige Zahl für die Menge ein.",
                        "Fehler",
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }

            Double preis = null;
            // tfPreis is always set in the full form; the null check only guards the parse.
            if (tfPreis != null) {
                String preisText = tfPreis.getText().trim();
                if (!preisText.isEmpty()) {
                    try {
                        preis = Double.parseDouble(preisText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                            "Bitte geben Sie eine gültige Zahl für den Preis ein.",
                            "Fehler",
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }

            Integer verpackungseinheitId = null;
            String selectedVe = (String) cbVerpackungseinheit.getSelectedItem();
            // Resolves the selected name to its ID through a fresh query. Each entry is tested for
            // an exact match and then for the "Stück"/"Stk." alias, so an alias entry listed
            // before the exact entry wins. A failed query only logs a warning, and the record is
            // saved without a packaging unit.
            if (selectedVe != null && !selectedVe.equals("(Keine)")) {
                try {
                    // Lade alle Verpackungseinheiten und suche nach der Bezeichnung
                    List<Map<String, Object>> verpackungseinheiten = ProductConfigurationManager.getInstance().getAlleVerpackungseinheitenMitID();
                    for (Map<String, Object> ve : verpackungseinheiten) {
                        String veBezeichnung = (String) ve.get("bezeichnung");
                        if (selectedVe.equals(veBezeichnung)) {
                            verpackungseinheitId = (Integer) ve.get("id");
                            break;
                        }
                        // Wenn "Stück" ausgewählt wurde, suche auch nach "Stk." oder "Stk"
                        if (selectedVe.equals("Stück") && ("Stk.".equals(veBezeichnung) || "Stk".equals(veBezeichnung))) {
                            verpackungseinheitId = (Integer) ve.get("id");
                            break;
                        }
                    }
                } catch (Exception e) {
                    logger.logWarning("Fehler beim Laden der Verpackungseinheiten: " + e.getMessage());
                }
            }

            int sortierung;
            // Temporary records always get 9999. Otherwise a blank field gives 0, and non-integer
            // text such as "1.5" is rejected with a warning.
            if (istTemporaer) {
                // Verwende feste Sortierung 9999 für temporäre Gebinde
                sortierung = 9999;
            } else {
                // Lese Sortierung aus dem Textfeld
                sortierung = 0; // Standard-Sortierung für normale Gebinde
                String sortierungText = tfSortierung.getText().trim();
                if (!sortierungText.isEmpty()) {
                    try {
                        sortierung = Integer.parseInt(sortierungText);
                    } catch (NumberFormatException e) {
                        JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                            "Bitte geben Sie eine gültige Zahl für die Sortierung ein.",
                            "Fehler",
                            JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }

            String status;
            // Temporary records are always stored as "temporaer". Regular records fall back to
            // "Aktiv" when nothing is selected, and "Benutzerdefiniert" is stored as "temporaer".
            if (istTemporaer) {
                // Verwende immer 'temporaer' für temporäre Gebinde
                status = "temporaer";
            } else {
                // Lese Status aus der ComboBox
                status = (String) cbStatus.getSelectedItem();
                if (status == null) {
                    status = "Aktiv"; // Fallback für normale Gebinde
                }
                // Konvertiere "Benutzerdefiniert" zu "temporaer" für normale Gebinde
                if ("Benutzerdefiniert".equals(status)) {
                    status = "temporaer";
                }
            }

            Integer kategorieId = ermittleAusgewaehlteKategorieId();

            // Verwende addGebindeAndGetId für neue Gebinde, um die ID zu erhalten
            boolean success;
            // A null ID means add; otherwise the existing record is updated. In both cases,
            // success is judged by whether a non-null ID came back.
            if (gebindeId == null) {
                // Neues Gebinde hinzufügen - speichere die ID
                gespeicherteGebindeId = ProductConfigurationManager.getInstance()
                    .addGebindeAndGetId(bezeichnung, einheit, menge, preis, verpackungseinheitId,
                        kategorieId, sortierung, status, iconPfad);
                success = (gespeicherteGebindeId != null);
                // Later saves in this dialog update the stored record instead of adding another.
                gebindeId = gespeicherteGebindeId;
            } else {
                // Bestehendes Gebinde aktualisieren
                gespeicherteGebindeId = ProductConfigurationManager.getInstance()
                    .speichereGebindeBearbeitung(gebindeId, bezeichnung, einheit, menge, preis,
                        verpackungseinheitId, kategorieId, sortierung, status, iconPfad);
                success = (gespeicherteGebindeId != null);
                // A new version has a new ID; later saves in this dialog continue with it.
                if (success) {
                    gebindeId = gespeicherteGebindeId;
                }
            }

            if (success) {
                // The ERP fields are written after the main record exists. If this step throws,
                // the outer catch shows the error and the dialog stays open with gebindeId already
                // pointing to the saved record, so a retry updates that record.
                if (erpTransferPanel != null && gespeicherteGebindeId != null) {
                    speichereErpTransferFelder(gespeicherteGebindeId);
                }
                gespeichert = true;
                dispose();
            } else {
                JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                    "Fehler beim Speichern des Gebindes.",
                    "Fehler",
                    JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            // Any unexpected error keeps the dialog open and leaves gespeichert false.
            logger.logError("Fehler beim Speichern des Gebindes", e);
            JOptionPane.showMessageDialog(util.UIUtils.dialogParent(this), 
                "Fehler beim Speichern: " + e.getMessage(),
                "Fehler",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reloads the saved record as a DTO, lets the ERP panel write its fields into it and stores it
     * through GebindeService. It then clears the ProductConfigurationManager cache, because this
     * update bypassed that manager. A record that cannot be found is skipped silently. Other
     * failures are rethrown as IllegalStateException so that speichern reports them and keeps the
     * dialog open.
     */
    private void speichereErpTransferFelder(int id) {
        try {
            GebindeService svc = new GebindeService();
            GebindeDTO dto = svc.findById(id);
            if (dto == null) {
                return;
            }
            erpTransferPanel.applyTo(dto);
            svc.aktualisiereGebinde(dto);
            ProductConfigurationManager.getInstance().clearCache();
        } catch (Exception e) {
            logger.logError("ERPTransfer-Felder konnten nicht gespeichert werden", e);
            throw new IllegalStateException("ERPTransfer-Felder: " + e.getMessage(), e);
        }
    }

    /**
     * Gibt zurück, ob das Gebinde gespeichert wurde
     * @return true wenn gespeichert, false wenn abgebrochen
     */
    public boolean isGespeichert() {
        // Callers should check this before using the getters or the saved ID.
        return gespeichert;
    }

    /**
     * Gibt die eingegebenen Daten zurück.
     */
    public String getBezeichnung() {
        // The getters return raw field texts: the name without the "Sonstiges: " prefix, the
        // amount in the display unit, and the status as display text. When a control was not
        // created, they return fixed defaults.
        return tfBezeichnung != null ? tfBezeichnung.getText().trim() : "";
    }

    public String getEinheit() {
        return cbEinheit != null ? (String) cbEinheit.getSelectedItem() : "";
    }

    public String getMenge() {
        return tfMenge != null ? tfMenge.getText().trim() : "";
    }

    public String getPreis() {
        return tfPreis != null ? tfPreis.getText().trim() : "";
    }

    public String getVerpackungseinheit() {
        return cbVerpackungseinheit != null ? (String) cbVerpackungseinheit.getSelectedItem() : "";
    }

    public String getSortierung() {
        // "0" matches the default shown for new regular records.
        return tfSortierung != null ? tfSortierung.getText().trim() : "0";
    }

    public String getStatus() {
        // Returns the display text, so a temporary record yields "Benutzerdefiniert" rather than
        // the stored "temporaer".
        return cbStatus != null ? (String) cbStatus.getSelectedItem() : "Aktiv";
    }

    /**
     * Gibt die ID des gespeicherten Gebinde-Objekts zurück.
     *
     * @return ID des gespeicherten Gebindes oder null, wenn nicht gespeichert
     */
    public Integer getGespeicherteGebindeId() {
        // Can differ from the ID the dialog was opened with, because an edit may return a new ID.
        return gespeicherteGebindeId;
    }
}
