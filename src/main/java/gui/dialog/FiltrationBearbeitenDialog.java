/*
 * Modal Swing dialog that either creates a new filtration record (when the row map is null) or
 * edits the one described by the row map. The constructor fills the form from the map: name, icon,
 * an optional default category combo, status and, when licensed, an ERP transfer section. Save
 * runs speichern, which validates the input, turns the UI status back into the stored value and
 * writes through ProductConfigurationManager. It then optionally writes the ERP fields through
 * FiltrationService, passes the record id to the callback and disposes. The category id read at
 * construction is kept, so it is written back unchanged when the combo is hidden.
 */
package gui.dialog;

import core.Config;
import core.LicenseChecker;
import core.ProductConfigurationManager;

import dto.FiltrationDTO;
import dto.KategorieAuswahlEintrag;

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

import service.FiltrationService;

import util.ContainerIconCatalog;
import util.LogManager;
import util.UIUtils;

/**
 * Einheitlicher Dialog: Filtration anlegen oder bearbeiten (Icon, Status, optional Filtrationskategorie).
 */
public class FiltrationBearbeitenDialog extends JDialog {

    /**
     * Used only to log a failure while loading the category list.
     */
    private static final LogManager logger = LogManager.getInstance();

    /**
     * Stored status values and their labels in the combo: the stored "temporaer" appears as
     * "Benutzerdefiniert", and speichern maps that label back before writing.
     */
    private static final String STATUS_AKTIV = "Aktiv";
    private static final String STATUS_TEMPORAER = "temporaer";
    private static final String STATUS_BENUTZERDEFINIERT = "Benutzerdefiniert";

    /**
     * True when the row map was null; it selects the create path or the update path in speichern.
     */
    private final boolean neuanlage;
    /**
     * Stays 0 for new records; only the update path reads it.
     */
    private final int filtrationId;
    /**
     * Receives the saved record's id after success, or 0 when a new record's id cannot be found by
     * name.
     */
    private final IntConsumer nachErfolgMitVerarbeitungId;
    private final boolean zeigeStandardProduktionskontierung;
    /**
     * Category id taken from the edited row (null for new records or non-Integer values);
     * speichern writes it back as is when the combo is not shown.
     */
    private final Integer unveraenderteFiltrationKategorieId;

    private JTextField tfBezeichnung;
    private ContainerIconPickerField iconPicker;
    /**
     * Typed as Object because index 0 holds the "(Keine)" string and the other items are
     * KategorieAuswahlEintrag; null when the combo is not shown.
     */
    private JComboBox<Object> cbFiltrationKategorie;
    private JComboBox<String> cbStatus;
    /**
     * Stays null unless the ERP transfer license check passes; every later use checks for null.
     */
    private ErpTransferStammdatenPanel erpTransferPanel;

    /**
     * Create mode, with the category combo shown.
     */
    public FiltrationBearbeitenDialog(Window owner, IntConsumer nachErfolgMitVerarbeitungId) {
        this(owner, null, nachErfolgMitVerarbeitungId, true);
    }

    /**
     * @param zeigeStandardProduktionskontierung wenn {@code false}, ohne Standardzuordnung Filtrationskonto.
     */
    public FiltrationBearbeitenDialog(Window owner, IntConsumer nachErfolgMitVerarbeitungId,
                                      boolean zeigeStandardProduktionskontierung) {
        this(owner, null, nachErfolgMitVerarbeitungId, zeigeStandardProduktionskontierung);
    }

    /**
     * @param zeile Wenn {@code null}, wird eine neue Filtration angelegt; sonst bearbeitet.
     */
    public FiltrationBearbeitenDialog(Window owner, Map<String, Object> zeile,
                                      IntConsumer nachErfolgMitVerarbeitungId) {
        // Create or edit mode, with the category combo shown.
        this(owner, zeile, nachErfolgMitVerarbeitungId, true);
    }

    /**
     * @param zeile Wenn {@code null}, wird eine neue Filtration angelegt; sonst bearbeitet.
     */
    public FiltrationBearbeitenDialog(Window owner, Map<String, Object> zeile,
                                      IntConsumer nachErfolgMitVerarbeitungId,
                                      boolean zeigeStandardProduktionskontierung) {
        super(owner, zeile == null ? "Filtration hinzuf\u00fcgen" : "Filtration bearbeiten",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.neuanlage = zeile == null;
        // The id must be a boxed Integer; a Long or String id throws here, before any component is
        // built.
        if (!neuanlage) {
            Object idObj = zeile.get("id");
            if (!(idObj instanceof Integer)) {
                throw new IllegalArgumentException("zeile braucht g\u00fcltige id");
            }
            this.filtrationId = (Integer) idObj;
        } else {
            this.filtrationId = 0;
        }
        this.nachErfolgMitVerarbeitungId = nachErfolgMitVerarbeitungId;
        this.zeigeStandardProduktionskontierung = zeigeStandardProduktionskontierung;
        this.unveraenderteFiltrationKategorieId = !neuanlage && zeile != null
                ? toInteger(zeile.get("produktionsKontoFiltrationKategorieId")) : null;

        // Closing the window discards the input without calling the callback.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setFont(Config.getAppFont());

        String heading = neuanlage ? "Filtration hinzuf\u00fcgen" : "Filtration bearbeiten";
        JPanel body = StammdatenBearbeitenDialogLayout.createBody();

        tfBezeichnung = StammdatenBearbeitenDialogLayout.textField();
        if (!neuanlage) {
            Object bez = zeile.get("bezeichnung");
            tfBezeichnung.setText(bez != null ? bez.toString() : "");
        }
        StammdatenBearbeitenDialogLayout.addStacked(body, "Bezeichnung", tfBezeichnung);

        StammdatenBearbeitenDialogLayout.addGap(body);

        String initialIcon = null;
        // Only a String value is used, so the picker starts empty for a missing or non-String icon
        // path.
        if (!neuanlage && zeile.get("iconPfad") instanceof String) {
            initialIcon = (String) zeile.get("iconPfad");
        }
        iconPicker = new ContainerIconPickerField(this::getOwner, initialIcon);
        StammdatenBearbeitenDialogLayout.addStacked(body, "Icon", iconPicker);

        if (zeigeStandardProduktionskontierung) {
            StammdatenBearbeitenDialogLayout.addGap(body);
            cbFiltrationKategorie = new JComboBox<>();
            StammdatenBearbeitenDialogLayout.styleControl(cbFiltrationKategorie);
            cbFiltrationKategorie.setToolTipText(
                    "Standardzuordnung: vorgeschlagenes Filtrationskonto im Produktionsdialog; optional.");
            // The combo is filled before the selection is made, because waehleKategorieInCombo
            // searches the items that are already present.
            fuelleFiltrationCombo();
            if (!neuanlage) {
                waehleKategorieInCombo(cbFiltrationKategorie,
                        toInteger(zeile.get("produktionsKontoFiltrationKategorieId")));
            }
            StammdatenBearbeitenDialogLayout.addStacked(body, "Standardzuordnung Filtrationskonto",
                    cbFiltrationKategorie);
        } else {
            cbFiltrationKategorie = null;
        }

        StammdatenBearbeitenDialogLayout.addGap(body);

        // The "Benutzerdefiniert" entry is appended only when an edited row has the temporary
        // status.
        cbStatus = new JComboBox<>(new String[]{"Aktiv", "deaktiviert", "archiviert"});
        StammdatenBearbeitenDialogLayout.styleControl(cbStatus);
        if (!neuanlage) {
            setzeStatusAusZeile(zeile);
        } else {
            cbStatus.setSelectedItem(STATUS_AKTIV);
        }
        StammdatenBearbeitenDialogLayout.addStacked(body, "Status", cbStatus);

        // The ERP section depends on the license check; speichern repeats the check before
        // validating ERP input.
        if (LicenseChecker.istErpTransferAktiv(null)) {
            erpTransferPanel = new ErpTransferStammdatenPanel();
            if (!neuanlage) {
                erpTransferPanel.loadFromMap(zeile, null);
            }
            StammdatenBearbeitenDialogLayout.addErpSection(body, erpTransferPanel);
        }

        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(this::dispose);
        JButton btnSpeichern = StammdatenBearbeitenDialogLayout.createSaveButton(this::speichern);

        // The last argument tells the layout whether an ERP section was added.
        StammdatenBearbeitenDialogLayout.installShell(this, heading, body, btnAbbrechen, btnSpeichern,
                owner, erpTransferPanel != null);
    }

    /**
     * Accepts only Integer; a Long or a numeric String gives null, which counts as no value.
     */
    private static Integer toInteger(Object o) {
        return o instanceof Integer ? (Integer) o : null;
    }

    private void setzeStatusAusZeile(Map<String, Object> zeile) {
        // A missing status is treated as "Aktiv".
        String st = zeile.get("statusString") != null ? zeile.get("statusString").toString() : STATUS_AKTIV;
        if (STATUS_TEMPORAER.equals(st)) {
            st = STATUS_BENUTZERDEFINIERT;
            // Looks for the entry first, so the extra item is never added twice.
            boolean vorhanden = false;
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
        // „inaktiv“ → „deaktiviert“
        if ("inaktiv".equalsIgnoreCase(st)) {
            st = "deaktiviert";
        }
        boolean ok = false;
        for (int i = 0; i < cbStatus.getItemCount(); i++) {
            if (st != null && st.equals(cbStatus.getItemAt(i))) {
                cbStatus.setSelectedIndex(i);
                ok = true;
                break;
            }
        }
        // Any status not in the list, e.g. "gesperrt", falls back to "Aktiv".
        if (!ok) {
            cbStatus.setSelectedItem(STATUS_AKTIV);
        }
    }

    private void fuelleFiltrationCombo() {
        // Returns when the combo was not created because the category assignment is hidden.
        if (cbFiltrationKategorie == null) {
            return;
        }
        cbFiltrationKategorie.removeAllItems();
        // "(Keine)" always sits at index 0 and means no assignment; getAusgewaehlteKategorieId
        // returns null for it.
        cbFiltrationKategorie.addItem("(Keine)");
        try {
            for (KategorieAuswahlEintrag e : ProductConfigurationManager.getInstance()
                    .getFiltrationKategorienFuerAuswahl()) {
                cbFiltrationKategorie.addItem(e);
            }
        } catch (Exception e) {
            logger.logWarning("Filtrations-Kategorien laden: " + e.getMessage());
        }
    }

    private void waehleKategorieInCombo(JComboBox<Object> combo, Integer kategorieId) {
        // Resets to "(Keine)" first, so a null id or an id missing from the list, e.g. 7 when only
        // 3 and 5 exist, leaves no category selected.
        combo.setSelectedIndex(0);
        if (kategorieId == null) {
            return;
        }
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object o = combo.getItemAt(i);
            if (o instanceof KategorieAuswahlEintrag) {
                KategorieAuswahlEintrag ke = (KategorieAuswahlEintrag) o;
                if (ke.getKategorieId() == kategorieId.intValue()) {
                    combo.setSelectedIndex(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns null for "(Keine)" or an empty selection, which speichern stores as no category.
     */
    private Integer getAusgewaehlteKategorieId(JComboBox<Object> combo) {
        Object s = combo.getSelectedItem();
        if (s instanceof KategorieAuswahlEintrag) {
            return ((KategorieAuswahlEintrag) s).getKategorieId();
        }
        return null;
    }

    private void speichern() {
        // Checks the connection before any validation, so nothing else is checked while the
        // database is unreachable.
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), Config.getDatabaseUnavailablePopupMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The trimmed name is stored; a name of only spaces is rejected.
        String bez = tfBezeichnung.getText().trim();
        if (bez.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte eine Bezeichnung eingeben.", "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The icon must be selected and also pass the catalog check; a path that is no longer
        // valid, e.g. from an old record, blocks saving.
        if (!iconPicker.hasSelection() || !ContainerIconCatalog.isValidIconPath(iconPicker.getSelectedIconPath())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte ein Icon ausw\u00e4hlen.", "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        String iconPfad = iconPicker.getSelectedIconPath();
        String status = (String) cbStatus.getSelectedItem();
        if (status == null) {
            status = STATUS_AKTIV;
        }
        // Turns the label shown in the UI back into the stored value.
        if (STATUS_BENUTZERDEFINIERT.equals(status)) {
            status = STATUS_TEMPORAER;
        }

        // The ERP panel shows its own notice when the check fails; the dialog then stays open.
        if (erpTransferPanel != null && LicenseChecker.istErpTransferAktiv(null)
                && !erpTransferPanel.ensureErfolgskontoBeiZuordnungOrNotify(this)) {
            return;
        }

        // The combo value is used when the combo is shown; otherwise the category id from the row
        // is written back, which is null for new records.
        Integer fk = zeigeStandardProduktionskontierung && cbFiltrationKategorie != null
                ? getAusgewaehlteKategorieId(cbFiltrationKategorie)
                : unveraenderteFiltrationKategorieId;
        try {
            if (neuanlage) {
                boolean ok = ProductConfigurationManager.getInstance()
                        .erstelleFiltrationStammdaten(bez, status, fk, iconPfad);
                if (ok) {
                    // The create call returns only a boolean, so the new id is found again by
                    // name; if it is not found, the ERP fields are skipped and the callback gets
                    // 0.
                    Integer nid = ProductConfigurationManager.getInstance().findVerarbeitungIdByBezeichnung(bez);
                    if (erpTransferPanel != null && nid != null) {
                        speichereErpTransferFelder(nid);
                    }
                    nachErfolgMitVerarbeitungId.accept(nid != null ? nid : 0);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Anlegen fehlgeschlagen.", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                boolean ok = ProductConfigurationManager.getInstance()
                        .aktualisiereFiltrationStammdaten(filtrationId, bez, status, fk, iconPfad);
                if (ok) {
                    if (erpTransferPanel != null) {
                        speichereErpTransferFelder(filtrationId);
                    }
                    nachErfolgMitVerarbeitungId.accept(filtrationId);
                    dispose();
                } else {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Speichern fehlgeschlagen.", "Fehler",
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), e.getMessage(), "Hinweis",
                    JOptionPane.WARNING_MESSAGE);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Fehler: " + e.getMessage(), "Fehler",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Runs after the main save: it reloads the stored record, copies the panel's ERP values into
     * it, writes it back and then clears the ProductConfigurationManager cache.
     */
    private void speichereErpTransferFelder(int id) throws Exception {
        FiltrationService svc = new FiltrationService();
        FiltrationDTO dto = svc.findById(id);
        // If the record cannot be loaded, the ERP values are dropped without a message.
        if (dto == null) {
            return;
        }
        erpTransferPanel.applyTo(dto);
        svc.aktualisiereFiltration(dto);
        ProductConfigurationManager.getInstance().clearCache();
    }
}
