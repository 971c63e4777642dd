/*
 * Builds a modal form for creating or editing one Verarbeitung record. The constructor picks the
 * mode by whether a row map is passed, pre-fills the fields from that map and wires the save
 * button to speichern. speichern checks the connection, name, icon, status, ERP mapping and
 * shelf-life days in that order. It then writes the main record through
 * ProductConfigurationManager and patches shelf-life and ERP fields in separate
 * VerarbeitungService load-modify-update passes, clearing the cache after each. On success the
 * callback gets the record id and the dialog closes; on any failure it stays open with a message.
 */
package gui.dialog;

import core.Config;
import core.LicenseChecker;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;
import dto.VerarbeitungDTO;

import gui.component.ContainerIconPickerField;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.util.StammdatenBearbeitenDialogLayout;

import java.awt.Dialog;
import java.awt.Window;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import service.VerarbeitungService;

import util.ContainerIconCatalog;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog zum Anlegen und Bearbeiten einer Verarbeitung.
 */
public class VerarbeitungBearbeitenDialog extends JDialog {

    private static final LogManager logger = LogManager.getInstance();
    private static final String STATUS_AKTIV = "Aktiv";
    /**
     * Stored status value that the combo shows as "Benutzerdefiniert"; setzeStatusAusZeile maps
     * stored to displayed and speichern maps it back.
     */
    private static final String STATUS_TEMPORAER = "temporaer";
    private static final String STATUS_BENUTZERDEFINIERT = "Benutzerdefiniert";

    /**
     * True when no row map was passed; decides title, pre-filling, and whether speichern creates
     * or updates.
     */
    private final boolean neuanlage;
    /**
     * 0 in creation mode; in edit mode taken from the row key "id", which must hold an Integer or
     * the constructor throws.
     */
    private final int verarbeitungId;
    /**
     * Called once after a successful save with the record id, or 0 when a new record's id could
     * not be looked up.
     */
    private final IntConsumer nachErfolgMitHaltbarkeitId;
    /**
     * When false, no category combo is built and speichern writes
     * unveraenderteVerarbeitungKategorieId back unchanged.
     */
    private final boolean zeigeStandardProduktionskontierung;
    /** Bei Bearbeiten: Wert aus der Zeile; wird ohne Auswahlfeld unverändert gespeichert. */
    private final Integer unveraenderteVerarbeitungKategorieId;

    private JTextField tfBezeichnung;
    private JTextField tfHaltbarkeitTage;
    private ContainerIconPickerField iconPicker;
    /** Wenn {@link #zeigeStandardProduktionskontierung} true: Standardzuordnung Verarbeitungskonto */
    private JComboBox<Object> cbVerarbeitungKategorie;
    private JComboBox<String> cbStatus;
    /**
     * Only created when the ERP transfer licence check passes; stays null otherwise, and every
     * later use checks for null.
     */
    private ErpTransferStammdatenPanel erpTransferPanel;

    /**
     * Creation mode with the category combo shown.
     */
    public VerarbeitungBearbeitenDialog(Window owner, IntConsumer nachErfolgMitHaltbarkeitId) {
        this(owner, null, nachErfolgMitHaltbarkeitId, true);
    }

    /**
     * Creation mode where the caller decides whether the category combo appears.
     */
    public VerarbeitungBearbeitenDialog(Window owner, IntConsumer nachErfolgMitHaltbarkeitId,
                                        boolean zeigeStandardProduktionskontierung) {
        this(owner, null, nachErfolgMitHaltbarkeitId, zeigeStandardProduktionskontierung);
    }

    /**
     * Edit mode with the category combo shown; the row must carry an Integer "id".
     */
    public VerarbeitungBearbeitenDialog(Window owner, Map<String, Object> zeile,
                                        IntConsumer nachErfolgMitHaltbarkeitId) {
        this(owner, zeile, nachErfolgMitHaltbarkeitId, true);
    }

    public VerarbeitungBearbeitenDialog(Window owner, Map<String, Object> zeile,
                                        IntConsumer nachErfolgMitHaltbarkeitId,
                                        boolean zeigeStandardProduktionskontierung) {
        // The title must be chosen inline because the super call has to come before any field
        // assignment.
        super(owner, zeile == null ? "Verarbeitung hinzufügen" : "Verarbeitung bearbeiten", Dialog.ModalityType.APPLICATION_MODAL);
        this.neuanlage = (zeile == null);
        if (!neuanlage) {
            Object idObj = zeile.get("id");
            // Rejects a missing key as well as a non-Integer value such as a Long, before any
            // field is built.
            if (!(idObj instanceof Integer)) {
                throw new IllegalArgumentException("zeile braucht gültige id");
            }
            this.verarbeitungId = (Integer) idObj;
        } else {
            this.verarbeitungId = 0;
        }
        this.nachErfolgMitHaltbarkeitId = nachErfolgMitHaltbarkeitId;
        this.zeigeStandardProduktionskontierung = zeigeStandardProduktionskontierung;
        // Captured whether or not the combo is shown, but only used on save when the combo is
        // hidden; non-Integer values become null via toInteger.
        this.unveraenderteVerarbeitungKategorieId = (!neuanlage && zeile != null) ? toInteger(zeile.get("produktionsKontoVerarbeitungKategorieId")) : null;

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setFont(Config.getAppFont());

        String heading = neuanlage ? "Verarbeitung hinzufügen" : "Verarbeitung bearbeiten";

        JPanel body = StammdatenBearbeitenDialogLayout.createBody();

        tfBezeichnung = StammdatenBearbeitenDialogLayout.textField();
        if (!neuanlage) {
            Object bez = zeile.get("bezeichnung");
            tfBezeichnung.setText(bez != null ? bez.toString() : "");
        }
        StammdatenBearbeitenDialogLayout.addStacked(body, "Bezeichnung", tfBezeichnung);
        StammdatenBearbeitenDialogLayout.addGap(body);

        tfHaltbarkeitTage = StammdatenBearbeitenDialogLayout.textField();
        // Left empty when the row has no value; an empty field is saved as null by
        // parseHaltbarkeitTage.
        if (!neuanlage && zeile.get("haltbarkeitTage") != null) {
            tfHaltbarkeitTage.setText(zeile.get("haltbarkeitTage").toString());
        }
        tfHaltbarkeitTage.setToolTipText("Kalendertage bis MHD bei Freigabe (leer = Warnung, kein Block).");
        StammdatenBearbeitenDialogLayout.addStacked(body, "Haltbarkeit (Tage)", tfHaltbarkeitTage);
        StammdatenBearbeitenDialogLayout.addGap(body);

        String initialIcon = null;
        // A missing or non-String icon path leaves the picker empty, so saving will ask for an
        // icon first.
        if (!neuanlage && zeile.get("iconPfad") instanceof String pfad) {
            initialIcon = pfad;
        }
        // The owner is handed over as a method reference, so the picker gets it when it needs it
        // rather than at construction.
        iconPicker = new ContainerIconPickerField(this::getOwner, initialIcon);
        StammdatenBearbeitenDialogLayout.addStacked(body, "Icon", iconPicker);

        if (zeigeStandardProduktionskontierung) {
            StammdatenBearbeitenDialogLayout.addGap(body);
            cbVerarbeitungKategorie = new JComboBox<>();
            StammdatenBearbeitenDialogLayout.styleControl(cbVerarbeitungKategorie);
            cbVerarbeitungKategorie.setToolTipText("Standardzuordnung: vorgeschlagenes Verarbeitungskonto im Produktionsdialog; optional.");
            // Filled before selecting, because waehleKategorieInCombo only searches the items
            // already in the combo.
            fuelleVerarbeitungCombo();
            if (!neuanlage) {
                waehleKategorieInCombo(cbVerarbeitungKategorie, toInteger(zeile.get("produktionsKontoVerarbeitungKategorieId")));
            }
            StammdatenBearbeitenDialogLayout.addStacked(body, "Standardzuordnung Verarbeitungskonto", cbVerarbeitungKategorie);
        } else {
            cbVerarbeitungKategorie = null;
        }

        StammdatenBearbeitenDialogLayout.addGap(body);
        // Three fixed entries; setzeStatusAusZeile may append "Benutzerdefiniert" as a fourth.
        cbStatus = new JComboBox<>(new String[]{"Aktiv", "deaktiviert", "archiviert"});
        StammdatenBearbeitenDialogLayout.styleControl(cbStatus);
        if (!neuanlage) {
            setzeStatusAusZeile(zeile);
        } else {
            cbStatus.setSelectedItem(STATUS_AKTIV);
        }
        StammdatenBearbeitenDialogLayout.addStacked(body, "Status", cbStatus);

        // The same licence check is repeated in speichern before the ERP mapping is validated.
        if (LicenseChecker.istErpTransferAktiv(null)) {
            erpTransferPanel = new ErpTransferStammdatenPanel();
            if (!neuanlage) {
                erpTransferPanel.loadFromMap(zeile, null);
            }
            StammdatenBearbeitenDialogLayout.addErpSection(body, erpTransferPanel);
        }

        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(this::dispose);
        JButton btnSpeichern = StammdatenBearbeitenDialogLayout.createSaveButton(this::speichern);

        // The last flag tells the shell whether an ERP section was added to the body.
        StammdatenBearbeitenDialogLayout.installShell(this, heading, body, btnAbbrechen, btnSpeichern, owner, erpTransferPanel != null);
    }

    /**
     * Only real Integer instances pass; a Long 5L or a String "5" yields null.
     */
    private static Integer toInteger(Object o) {
        return o instanceof Integer ? (Integer) o : null;
    }

    /**
     * Maps the stored status to a combo entry: null becomes "Aktiv", "temporaer" adds and selects
     * "Benutzerdefiniert", "inaktiv" in any case becomes "deaktiviert", and an unknown value such
     * as "gesperrt" falls back to "Aktiv".
     */
    private void setzeStatusAusZeile(Map<String, Object> zeile) {
        String st = zeile.get("statusString") != null ? zeile.get("statusString").toString() : STATUS_AKTIV;
        if (STATUS_TEMPORAER.equals(st)) {
            st = STATUS_BENUTZERDEFINIERT;
            boolean vorhanden = false;
            // Guards against appending "Benutzerdefiniert" twice if this runs more than once on
            // the same combo.
            for (int i = 0; i < cbStatus.getItemCount(); i++) {
                if (STATUS_BENUTZERDEFINIERT.equals(cbStatus.getItemAt(i))) {
                    vorhanden = true;
                    break;
                }
            }
            if (!vorhanden) {
                cbStatus.addItem(STATUS_BENUTZERDEFINIERT);
            }
        }
        if ("inaktiv".equalsIgnoreCase(st)) {
            st = "deaktiviert";
        }
        boolean ok = false;
        // Exact, case-sensitive match against the combo entries after the two mappings above.
        for (int i = 0; i < cbStatus.getItemCount(); i++) {
            if (st != null && st.equals(cbStatus.getItemAt(i))) {
                cbStatus.setSelectedIndex(i);
                ok = true;
                break;
            }
        }
        if (!ok) {
            cbStatus.setSelectedItem(STATUS_AKTIV);
        }
    }

    /**
     * Index 0 is the "(Keine)" placeholder, which getAusgewaehlteKategorieId maps to null; if
     * loading fails, the warning is logged and only the placeholder remains, so the dialog still
     * opens.
     */
    private void fuelleVerarbeitungCombo() {
        if (cbVerarbeitungKategorie == null) {
            return;
        }
        cbVerarbeitungKategorie.removeAllItems();
        cbVerarbeitungKategorie.addItem("(Keine)");
        try {
            for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance()
                    .getVerarbeitungKategorienFuerAuswahl()) {
                cbVerarbeitungKategorie.addItem(e);
            }
        } catch (Exception e) {
            logger.logWarning("Verarbeitungs-Kategorien laden: " + e.getMessage());
        }
    }

    private void waehleKategorieInCombo(JComboBox<Object> combo, Integer kategorieId) {
        // Resets to "(Keine)" first, so a null id or an id without a matching entry (for example 7
        // when only 3 and 5 exist) leaves the placeholder selected.
        combo.setSelectedIndex(0);
        if (kategorieId == null) {
            return;
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object o = combo.getItemAt(i);
            if (o instanceof KategorieAuswahlEintrag && ((KategorieAuswahlEintrag) o).getKategorieId() == kategorieId) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Returns null for the "(Keine)" string or an empty selection, which means no standard
     * category.
     */
    private Integer getAusgewaehlteKategorieId(JComboBox<Object> combo) {
        Object s = combo.getSelectedItem();
        if (s instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) s).getKategorieId();
        }
        return null;
    }

    /**
     * Each check shows its own message and returns at the first failure, leaving the dialog open;
     * nothing is written until every check has passed.
     */
    private void speichern() {
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    Config.getDatabaseUnavailablePopupMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String bez = tfBezeichnung.getText().trim();
        if (bez.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte eine Bezeichnung eingeben.", "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (!iconPicker.hasSelection() || !ContainerIconCatalog.isValidIconPath(iconPicker.getSelectedIconPath())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte ein Icon auswählen.", "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String iconPfad = iconPicker.getSelectedIconPath();
        // The combo only holds Strings, so the cast holds; a null selection falls back to "Aktiv".
        String status = (String) cbStatus.getSelectedItem();
        if (status == null) {
            status = STATUS_AKTIV;
        }
        // Reverses the display mapping from setzeStatusAusZeile before saving.
        if (STATUS_BENUTZERDEFINIERT.equals(status)) {
            status = STATUS_TEMPORAER;
        }
        // A false result from the panel aborts saving with no further message here.
        if (erpTransferPanel != null && LicenseChecker.istErpTransferAktiv(null)
                && !erpTransferPanel.ensureErfolgskontoBeiZuordnungOrNotify(this)) {
            return;
        }
        // Uses the combo value when it is shown; otherwise the category id from the row, or null
        // when creating.
        Integer vk = zeigeStandardProduktionskontierung && cbVerarbeitungKategorie != null
                ? getAusgewaehlteKategorieId(cbVerarbeitungKategorie)
                : unveraenderteVerarbeitungKategorieId;

        // Parse errors are shown as a hint before any database write happens.
        Integer haltbarkeitTage;
        try {
            haltbarkeitTage = parseHaltbarkeitTage();
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    e.getMessage(), "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            if (neuanlage) {
                // The create call only reports success, so the new id is looked up afterwards by
                // the same Bezeichnung.
                boolean ok = ProductConfigurationManager.getInstance().erstelleVerarbeitungStammdaten(
                        bez, status, vk, iconPfad);
                if (ok) {
                    Integer nid = ProductConfigurationManager.getInstance().findHaltbarkeitIdByBezeichnung(bez);
                    if (nid != null) {
                        speichereHaltbarkeitTage(nid, haltbarkeitTage);
                    }
                    // Shelf-life and ERP fields are written in separate passes, so they need the
                    // id and are skipped when the lookup returns null.
                    if (erpTransferPanel != null && nid != null) {
                        speichereErpTransferFelder(nid);
                    }
                    nachErfolgMitHaltbarkeitId.accept(nid != null ? nid : 0);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Anlegen fehlgeschlagen.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // Update path uses the id fixed in the constructor.
                boolean ok = ProductConfigurationManager.getInstance().aktualisiereVerarbeitungStammdaten(
                        verarbeitungId, bez, status, vk, iconPfad);
                if (ok) {
                    // Runs after the main update; an exception here lands in the catch below while
                    // the main record is already saved, and the dialog stays open.
                    speichereHaltbarkeitTage(verarbeitungId, haltbarkeitTage);
                    if (erpTransferPanel != null) {
                        speichereErpTransferFelder(verarbeitungId);
                    }
                    nachErfolgMitHaltbarkeitId.accept(verarbeitungId);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Speichern fehlgeschlagen.", "Fehler", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    e.getMessage(), "Hinweis", JOptionPane.WARNING_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns null for blank input, the number for "14", and throws IllegalArgumentException for
     * "0", "-3" or "abc"; the positive-check exception is not caught by the NumberFormatException
     * handler, so its own message reaches the user.
     */
    private Integer parseHaltbarkeitTage() {
        String raw = tfHaltbarkeitTage.getText() != null ? tfHaltbarkeitTage.getText().trim() : "";
        if (raw.isEmpty()) {
            return null;
        }
        try {
            int t = Integer.parseInt(raw);
            if (t <= 0) {
                throw new IllegalArgumentException("Haltbarkeit in Tagen muss leer oder eine positive Zahl sein.");
            }
            return t;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Haltbarkeit in Tagen muss eine ganze Zahl sein.");
        }
    }

    /**
     * Load-modify-update on the stored record; a missing record is silently skipped, and the cache
     * is cleared afterwards so later reads see the new value.
     */
    private void speichereHaltbarkeitTage(int id, Integer tage) throws Exception {
        VerarbeitungService svc = new VerarbeitungService();
        VerarbeitungDTO d = svc.findById(id);
        if (d == null) {
            return;
        }
        d.setHaltbarkeitTage(tage);
        svc.aktualisiereVerarbeitung(d);
        ProductConfigurationManager.getInstance().clearCache();
    }

    /**
     * Same load-modify-update pattern for the ERP fields, which the panel writes into the DTO
     * before the update.
     */
    private void speichereErpTransferFelder(int id) throws Exception {
        VerarbeitungService svc = new VerarbeitungService();
        VerarbeitungDTO d = svc.findById(id);
        if (d == null) {
            return;
        }
        erpTransferPanel.applyTo(d);
        svc.aktualisiereVerarbeitung(d);
        ProductConfigurationManager.getInstance().clearCache();
    }
}
