/*
 * Builds a modal dialog that either creates a raw material, when no row map is passed, or edits
 * the one described by a row map. The constructor reads that map once to fill the name field, the
 * icon picker, the status combo, an optional default-category combo and, if the ERP transfer
 * license is active, an ERP master-data card. speichern checks the input and maps the displayed
 * status back to its stored value. It then calls addRohstoff or updateProduktArt on the
 * ProductConfigurationManager. After a successful write, ERP fields are stored through
 * RohstoffService in a second step, the callback gets the id and the dialog closes.
 */
package gui.dialog;

import core.Config;
import core.LicenseChecker;
import core.ProductConfigurationManager;

import dto.KategorieAuswahlEintrag;
import dto.RohstoffDTO;

import gui.component.ContainerIconPickerField;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.panel.erptansfer.ErpTransferStammdatenSummaryCard;
import gui.util.StammdatenBearbeitenDialogLayout;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import service.RohstoffService;

import util.ContainerIconCatalog;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog zum Bearbeiten oder Neuanlegen eines Rohstoffs (Icon | Felder: Bezeichnung, Status;
 * optional Standardzuordnung Rohstoff (Standard {@code true}), bei {@code false} ausgeblendet).
 */
public class RohstoffBearbeitenDialog extends JDialog {
    private static final LogManager logger = LogManager.getInstance();

    /**
     * STATUS_TEMPORAER is the stored value, which the combo shows as STATUS_BENUTZERDEFINIERT;
     * setzeStatusAusZeile and speichern convert between the two in opposite directions.
     */
    private static final String STATUS_AKTIV = "Aktiv";
    private static final String STATUS_TEMPORAER = "temporaer";
    private static final String STATUS_BENUTZERDEFINIERT = "Benutzerdefiniert";

    private final boolean neuanlage;
    /**
     * Stays 0 for a new entry and is only read on the update path.
     */
    private final int rohstoffId;
    /**
     * Receives the new or edited id; for a new entry whose id lookup by name fails it receives 0.
     */
    private final IntConsumer nachErfolgMitArtId;
    /**
     * When false, the category combo is never built, cbFruchtKategorie stays null and speichern
     * writes back unveraenderteRohstoffKategorieId instead.
     */
    private final boolean zeigeStandardProduktionskontierung;
    /** Bei Bearbeiten: ursprünglicher Wert; wird ohne angezeigte Standardzuordnung unverändert gespeichert. */
    private final Integer unveraenderteRohstoffKategorieId;

    private JTextField tfBezeichnung;
    private ContainerIconPickerField iconPicker;
    private JComboBox<Object> cbFruchtKategorie;
    private JComboBox<String> cbStatus;
    /** ERP-Transfer-Stammdaten (nur bei aktiver Lizenz) in der Summenkarte. */
    private ErpTransferStammdatenSummaryCard erpSummaryCard;
    /**
     * Stays null unless the license was active at construction; speichern relies on that null to
     * skip every ERP step.
     */
    private ErpTransferStammdatenPanel erpTransferPanel;

    /**
     * @param parent              Übergeordnetes Fenster
     * @param nachErfolgMitArtId  Callback nach erfolgreichem Speichern (bei Bearbeiten: gleiche ID)
     */
    public RohstoffBearbeitenDialog(Window parent, IntConsumer nachErfolgMitArtId) {
        this(parent, null, nachErfolgMitArtId, true);
    }

    public RohstoffBearbeitenDialog(Window parent, IntConsumer nachErfolgMitArtId,
            boolean zeigeStandardProduktionskontierung) {
        this(parent, null, nachErfolgMitArtId, zeigeStandardProduktionskontierung);
    }

    public RohstoffBearbeitenDialog(Window parent, Map<String, Object> artZeile, IntConsumer nachErfolgMitArtId) {
        this(parent, artZeile, nachErfolgMitArtId, true);
    }

    /**
     * @param artZeile bei null: Neuanlage; sonst Zeile mit id, bezeichnung, statusString, optional iconPfad und Kategorie-ID
     */
    public RohstoffBearbeitenDialog(Window parent, Map<String, Object> artZeile,
            IntConsumer nachErfolgMitArtId, boolean zeigeStandardProduktionskontierung) {
        super(parent, artZeile == null ? "Rohstoff hinzufügen" : "Rohstoff bearbeiten", Dialog.ModalityType.APPLICATION_MODAL);
        this.neuanlage = (artZeile == null);
        // The id must be an Integer; a missing id or another number type throws
        // IllegalArgumentException before any UI is built.
        if (!neuanlage) {
            Object idObj = artZeile.get("id");
            if (!(idObj instanceof Integer)) {
                throw new IllegalArgumentException("artZeile braucht gültige id");
            }
            this.rohstoffId = (Integer) idObj;
        } else {
            this.rohstoffId = 0;
        }
        this.nachErfolgMitArtId = nachErfolgMitArtId;
        this.zeigeStandardProduktionskontierung = zeigeStandardProduktionskontierung;
        // Keeps the stored category so that a dialog without the category combo saves the same
        // value rather than null; for a new entry it is null.
        this.unveraenderteRohstoffKategorieId = (!neuanlage && artZeile != null)
                ? toInteger(artZeile.get("produktionsKontoRohstoffKategorieId")) : null;

        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setFont(Config.getAppFont());

        String heading = neuanlage ? "Rohstoff hinzufügen" : "Rohstoff bearbeiten";
        JPanel body = StammdatenBearbeitenDialogLayout.createBody();

        tfBezeichnung = StammdatenBearbeitenDialogLayout.textField();
        if (!neuanlage) {
            Object bez = artZeile.get("bezeichnung");
            tfBezeichnung.setText(bez != null ? bez.toString() : "");
        }

        String initialIcon = null;
        // A missing or non-String iconPfad leaves the picker empty, so the user must pick an icon
        // before speichern accepts the form.
        if (!neuanlage && artZeile.get("iconPfad") instanceof String s) {
            initialIcon = s;
        }
        iconPicker = new ContainerIconPickerField(this::getOwner, initialIcon, true);
        JPanel iconStacked = StammdatenBearbeitenDialogLayout.stacked("Icon", iconPicker);
        // Caps the icon column at the picker width plus 8 pixels so the row gives any extra width
        // to the fields column.
        iconStacked.setMaximumSize(new Dimension(iconPicker.getPreferredSize().width + 8,
                iconStacked.getPreferredSize().height + 4));

        // Only two entries at first; setzeStatusAusZeile adds "Benutzerdefiniert" only when the
        // row is temporary.
        cbStatus = new JComboBox<>(new String[]{STATUS_AKTIV, "deaktiviert"});
        StammdatenBearbeitenDialogLayout.styleControl(cbStatus);
        if (!neuanlage) {
            setzeStatusAusZeile(artZeile);
        } else {
            cbStatus.setSelectedItem(STATUS_AKTIV);
        }

        JPanel fieldsCol = StammdatenBearbeitenDialogLayout.fieldsColumn(
                StammdatenBearbeitenDialogLayout.stacked("Bezeichnung", tfBezeichnung),
                StammdatenBearbeitenDialogLayout.stacked("Status", cbStatus));
        // Width may grow without limit, but height is capped at the preferred height plus 8 so the
        // column does not stretch vertically.
        fieldsCol.setMaximumSize(new Dimension(Integer.MAX_VALUE, fieldsCol.getPreferredSize().height + 8));

        body.add(StammdatenBearbeitenDialogLayout.iconAndFieldsRow(iconStacked, fieldsCol));

        if (zeigeStandardProduktionskontierung) {
            StammdatenBearbeitenDialogLayout.addGap(body);
            cbFruchtKategorie = new JComboBox<>();
            StammdatenBearbeitenDialogLayout.styleControl(cbFruchtKategorie);
            cbFruchtKategorie.setToolTipText("Standardzuordnung: vorgeschlagenes Rohstoffkonto im Produktionsdialog; optional.");
            fuelleFruchtCombo();
            if (!neuanlage) {
                // Must follow fuelleFruchtCombo, otherwise only "(Keine)" exists and no category
                // could be matched.
                waehleKategorieInCombo(cbFruchtKategorie, toInteger(artZeile.get("produktionsKontoRohstoffKategorieId")));
            }
            StammdatenBearbeitenDialogLayout.addStacked(body, "Standardzuordnung Rohstoff", cbFruchtKategorie);
        } else {
            cbFruchtKategorie = null;
        }

        if (LicenseChecker.istErpTransferAktiv(null)) {
            erpSummaryCard = new ErpTransferStammdatenSummaryCard();
            erpTransferPanel = erpSummaryCard.getEditorPanel();
            if (!neuanlage) {
                // The ERP card reads its values from the same row map; a new entry starts with
                // empty ERP fields.
                erpSummaryCard.loadFromMap(artZeile, null);
            }
            StammdatenBearbeitenDialogLayout.addErpSummarySection(body, erpSummaryCard);
        }

        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(this::dispose);
        JButton btnSpeichern = StammdatenBearbeitenDialogLayout.createSaveButton(this::speichern);

        boolean hasErp = (erpSummaryCard != null);
        StammdatenBearbeitenDialogLayout.installShell(this, heading, body, btnAbbrechen, btnSpeichern, parent, hasErp);
    }

    /**
     * Only real Integer values pass; null or any other type becomes null, which later means no
     * category.
     */
    private static Integer toInteger(Object o) {
        return (o instanceof Integer) ? (Integer) o : null;
    }

    /**
     * Maps the stored status to a combo entry: "temporaer" adds "Benutzerdefiniert" once and
     * selects it, "Inaktiv" or "ARCHIVIERT" (ignoring case) becomes "deaktiviert", a missing
     * status selects "Aktiv", and an unknown value such as "gesperrt" matches nothing and also
     * falls back to "Aktiv".
     */
    private void setzeStatusAusZeile(Map<String, Object> artZeile) {
        String st = artZeile.get("statusString") != null ? artZeile.get("statusString").toString() : STATUS_AKTIV;
        if (STATUS_TEMPORAER.equals(st)) {
            st = STATUS_BENUTZERDEFINIERT;
            boolean vorhanden = false;
            // Checks for an existing entry first so that a second call cannot add
            // "Benutzerdefiniert" twice.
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
        if ("inaktiv".equalsIgnoreCase(st) || "archiviert".equalsIgnoreCase(st)) {
            st = "deaktiviert";
        }
        boolean ok = false;
        for (int i = 0; i < cbStatus.getItemCount(); i++) {
            // This match is exact and case-sensitive, unlike the "inaktiv"/"archiviert" check
            // above.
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
     * "(Keine)" always sits at index 0, and because it is a String rather than a
     * KategorieAuswahlEintrag, reading it back yields null; a load error is only logged and leaves
     * just that entry.
     */
    private void fuelleFruchtCombo() {
        cbFruchtKategorie.removeAllItems();
        cbFruchtKategorie.addItem("(Keine)");
        try {
            for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance().getFruchtKategorienFuerAuswahl()) {
                cbFruchtKategorie.addItem(e);
            }
        } catch (Exception e) {
            logger.logWarning("Frucht-Kategorien laden: " + e.getMessage());
        }
    }

    private void waehleKategorieInCombo(JComboBox<Object> combo, Integer kategorieId) {
        // Resetting to index 0 first means an id missing from the list leaves "(Keine)" selected,
        // e.g. a stored id of 7 with no entry 7 saves as no category.
        combo.setSelectedIndex(0);
        if (kategorieId == null) {
            return;
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object o = combo.getItemAt(i);
            if (o instanceof KategorieAuswahlEintrag
                    && ((KategorieAuswahlEintrag) o).getKategorieId() == kategorieId.intValue()) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    private Integer getAusgewaehlteKategorieId(JComboBox<Object> combo) {
        Object s = combo.getSelectedItem();
        if (s instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) s).getKategorieId();
        }
        return null;
    }

    /**
     * Checks run in this order: connection, name, icon, then ERP account; the first failure shows
     * a message and returns with the dialog still open and nothing written.
     */
    private void speichern() {
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    Config.getDatabaseUnavailablePopupMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String bez = tfBezeichnung.getText().trim();
        if (bez.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Bezeichnung eingeben.",
                    "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A selection alone is not enough; the path must also be known to ContainerIconCatalog.
        if (!iconPicker.hasSelection() || !ContainerIconCatalog.isValidIconPath(iconPicker.getSelectedIconPath())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte ein Icon auswählen.", "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        String iconPfad = iconPicker.getSelectedIconPath();

        String status = (String) cbStatus.getSelectedItem();
        if (status == null) {
            status = STATUS_AKTIV;
        }
        // Reverses the mapping from setzeStatusAusZeile so the stored value stays "temporaer".
        if (STATUS_BENUTZERDEFINIERT.equals(status)) {
            status = STATUS_TEMPORAER;
        }

        if (erpTransferPanel != null && LicenseChecker.istErpTransferAktiv(null)) {
            // A false result aborts the save; the panel itself notifies the user.
            if (!erpTransferPanel.ensureErfolgskontoBeiZuordnungOrNotify(this)) {
                return;
            }
        }

        // Uses the combo selection when it is shown, otherwise the original value, so hiding the
        // combo never clears an existing category.
        Integer fk = zeigeStandardProduktionskontierung && cbFruchtKategorie != null
                ? getAusgewaehlteKategorieId(cbFruchtKategorie)
                : unveraenderteRohstoffKategorieId;
        try {
            if (neuanlage) {
                boolean ok = ProductConfigurationManager.getInstance().addRohstoff(bez, fk, status, iconPfad);
                if (ok) {
                    // addRohstoff reports only success, so the new id is looked up by the trimmed
                    // name; if the lookup returns null, ERP fields are skipped and the callback
                    // receives 0.
                    Integer nid = ProductConfigurationManager.getInstance().findProduktArtIdByName(bez);
                    if (erpTransferPanel != null && nid != null) {
                        speichereErpTransferFelder(nid);
                    }
                    nachErfolgMitArtId.accept(nid != null ? nid : 0);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Anlegen fehlgeschlagen.", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                boolean ok = ProductConfigurationManager.getInstance().updateProduktArt(rohstoffId, bez, status, fk, iconPfad);
                if (ok) {
                    if (erpTransferPanel != null) {
                        speichereErpTransferFelder(rohstoffId);
                    }
                    nachErfolgMitArtId.accept(rohstoffId);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Speichern fehlgeschlagen.", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException message is shown as a hint, any other exception as an
            // error; this also covers ERP save failures after the base record was already written,
            // in which case the dialog stays open.
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), e.getMessage(), "Hinweis", JOptionPane.WARNING_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + e.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reloads the saved record through RohstoffService, lets the ERP panel copy its fields onto
     * the DTO and writes it back; if no record is found for the id, nothing is written and
     * exceptions go to speichern.
     */
    private void speichereErpTransferFelder(int id) throws Exception {
        RohstoffService svc = new RohstoffService();
        RohstoffDTO dto = svc.findById(id);
        if (dto == null) {
            return;
        }
        erpTransferPanel.applyTo(dto);
        svc.aktualisiereRohstoff(dto);
        // Clears the manager's cache after the service write, which bypasses the manager.
        ProductConfigurationManager.getInstance().clearCache();
    }
}
