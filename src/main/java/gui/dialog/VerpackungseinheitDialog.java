/*
 * Modal dialog that creates a packaging unit when given a null id, or edits an existing one
 * otherwise. The constructor builds the form in initUI and, for an existing id, fills it in
 * ladeDaten from the list returned by ProductConfigurationManager. speichern validates the fields
 * and calls add or update on the manager. When the ERP panel exists and an id is known, it then
 * writes the ERP fields through VerpackungseinheitService. Callers read isGespeichert after the
 * modal dialog returns to learn whether a save succeeded.
 */
package gui.dialog;

import core.LicenseChecker;
import core.ProductConfigurationManager;

import dto.VerpackungseinheitDTO;

import gui.component.ContainerIconPickerField;
import gui.panel.erptansfer.ErpTransferStammdatenPanel;
import gui.util.StammdatenBearbeitenDialogLayout;

import java.awt.Frame;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import service.VerpackungseinheitService;

import util.ContainerIconCatalog;
import util.ErrorHandler;
import util.LogManager;
import util.UIUtils;

/**
 * Dialog zum Hinzufügen oder Bearbeiten einer Verpackungseinheit.
 */
public class VerpackungseinheitDialog extends JDialog {
    private static final LogManager logger = LogManager.getInstance();
    
    /**
     * Null selects create mode, which decides the title, the heading and whether ladeDaten runs;
     * it is set once in the constructor.
     */
    private Integer verpackungseinheitId; // null für neue Verpackung
    /**
     * Becomes true only after a successful save in speichern; the cancel button sets it to false
     * explicitly before closing.
     */
    private boolean gespeichert = false;
    
    // UI-Komponenten
    private JTextField tfBezeichnung;
    private ContainerIconPickerField iconPicker;
    private JTextField tfEinheit;
    private JTextField tfMenge;
    private JTextField tfSortierung;
    private JComboBox<String> cbStatus;
    /**
     * Created only when the ERP transfer license check passes in initUI, so every later use checks
     * it for null first.
     */
    private ErpTransferStammdatenPanel erpTransferPanel;

    /**
     * Erstellt einen neuen Verpackungseinheit-Dialog
     * @param parent Das Parent-Frame (kann null sein)
     * @param verpackungseinheitId Die ID der zu bearbeitenden Verpackung oder null für neue Verpackung
     */
    public VerpackungseinheitDialog(Frame parent, Integer verpackungseinheitId) {
        // The third argument makes the dialog modal, so the caller's setVisible blocks until
        // dispose is called.
        super(parent, verpackungseinheitId == null ? "Verpackung hinzufügen" : "Verpackung bearbeiten", true);
        this.verpackungseinheitId = verpackungseinheitId;
        // initUI must run before ladeDaten, because loading writes into the fields that initUI
        // creates.
        initUI();
        if (verpackungseinheitId != null) {
            ladeDaten();
        }
    }

    /**
     * Initialisiert die Benutzeroberfläche
     */
    private void initUI() {
        String heading = verpackungseinheitId == null ? "Verpackung hinzufügen" : "Verpackung bearbeiten";

        JPanel body = StammdatenBearbeitenDialogLayout.createBody();

        tfBezeichnung = StammdatenBearbeitenDialogLayout.textField();
        StammdatenBearbeitenDialogLayout.addStacked(body, "Bezeichnung", tfBezeichnung);
        StammdatenBearbeitenDialogLayout.addGap(body);

        // The lambda hands this dialog to the picker on demand; the second argument is passed as
        // null.
        iconPicker = new ContainerIconPickerField(() -> this, null);
        StammdatenBearbeitenDialogLayout.addStacked(body, "Icon", iconPicker);
        StammdatenBearbeitenDialogLayout.addGap(body);

        tfEinheit = StammdatenBearbeitenDialogLayout.textField();
        tfMenge = StammdatenBearbeitenDialogLayout.textField();
        tfSortierung = StammdatenBearbeitenDialogLayout.textField();
        // Sortierung defaults to 0, the same fallback that ladeDaten and speichern use for a
        // missing or blank value.
        tfSortierung.setText("0");

        StammdatenBearbeitenDialogLayout.addRow(body,
            StammdatenBearbeitenDialogLayout.stacked("Einheit", tfEinheit),
            StammdatenBearbeitenDialogLayout.stacked("Menge", tfMenge),
            StammdatenBearbeitenDialogLayout.stacked("Sortierung", tfSortierung));
        StammdatenBearbeitenDialogLayout.addGap(body);

        // The items are the raw status strings that are loaded and saved. In this non-editable
        // combo, setSelectedItem with a string not in the list leaves the current selection
        // unchanged.
        cbStatus = new JComboBox<>(new String[]{"Aktiv", "deaktiviert", "archiviert"});
        StammdatenBearbeitenDialogLayout.styleControl(cbStatus);
        cbStatus.setSelectedItem("Aktiv");
        StammdatenBearbeitenDialogLayout.addStacked(body, "Status", cbStatus);

        // If the check fails, erpTransferPanel stays null, and both loading and saving skip the
        // ERP data.
        if (LicenseChecker.istErpTransferAktiv(null)) {
            erpTransferPanel = new ErpTransferStammdatenPanel();
            StammdatenBearbeitenDialogLayout.addErpSection(body, erpTransferPanel);
        }

        // Cancel closes the dialog without persisting anything.
        JButton btnAbbrechen = StammdatenBearbeitenDialogLayout.createCancelButton(() -> {
            gespeichert = false;
            dispose();
        });
        JButton btnSpeichern = StammdatenBearbeitenDialogLayout.createSaveButton(this::speichern);

        // The last argument tells the layout whether an ERP section was added to the body.
        StammdatenBearbeitenDialogLayout.installShell(this, heading, body, btnAbbrechen, btnSpeichern, getOwner(),
            erpTransferPanel != null);
    }

    /**
     * Lädt die Daten der Verpackung in die UI-Komponenten.
     * Basis-Felder: Bezeichnung, Einheit, Menge, Sortierung (Status und ERP kommen ebenfalls hier, nicht separat).
     */
    private void ladeDaten() {
        // Any exception while loading is logged and shown, and the dialog stays open with whatever
        // fields were already filled.
        try {
            // Verwende ProductConfigurationManager, um ID zu erhalten
            List<Map<String, Object>> alleVerpackungseinheiten =
                    ProductConfigurationManager.getInstance().getAlleVerpackungseinheitenMitID();
            
            // Linear scan over all units, comparing ids with equals, so the map's id must be an
            // Integer equal to verpackungseinheitId. If nothing matches, the form keeps its
            // defaults and no message is shown.
            for (Map<String, Object> ve : alleVerpackungseinheiten) {
                if (verpackungseinheitId.equals(ve.get("id"))) {
                    tfBezeichnung.setText((String) ve.get("bezeichnung"));
                    Object iconObj = ve.get("iconPfad");
                    // Only a String value is applied; a missing or non-string icon path leaves the
                    // picker as initialized.
                    if (iconObj instanceof String) {
                        iconPicker.setSelectedIconPath((String) iconObj);
                    }
                    // Null values become empty text, except Sortierung, which falls back to "0".
                    // For example, a null menge gives an empty Menge field.
                    tfEinheit.setText(ve.get("einheit") != null ? ve.get("einheit").toString() : "");
                    tfMenge.setText(ve.get("menge") != null ? ve.get("menge").toString() : "");
                    tfSortierung.setText(ve.get("sortierung") != null ? ve.get("sortierung").toString() : "0");
                    
                    // A null status falls back to Aktiv, matching the fallback in speichern.
                    String status = (String) ve.get("status");
                    if (status == null) {
                        status = "Aktiv";
                    }
                    cbStatus.setSelectedItem(status);
                    if (erpTransferPanel != null) {
                        erpTransferPanel.loadFromMap(ve, null);
                    }
                    // Stops at the first entry with a matching id.
                    break;
                }
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Laden der Verpackungseinheit-Daten", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Laden der Daten: " + ErrorHandler.toUserMessage(e),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Speichert die Daten des Dialogs.
     * Basis: Bezeichnung, Einheit, Menge, Sortierung, Status. Bei neuer Verpackung: Anlegen und ID finden.
     * Dann ERP-Zusatzdaten speichern.
     */
    private void speichern() {
        // Checks run in this order: Bezeichnung, icon, ERP check, Menge, Sortierung. Each failure
        // shows a message and returns, leaving the dialog open with nothing saved.
        String bezeichnung = tfBezeichnung.getText().trim();
        if (bezeichnung.isEmpty()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte geben Sie eine Bezeichnung ein.",
                    "Fehler", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // An icon must be selected, and ContainerIconCatalog must accept its path.
        if (!iconPicker.hasSelection()
                || !ContainerIconCatalog.isValidIconPath(iconPicker.getSelectedIconPath())) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Bitte ein Icon auswählen.",
                    "Hinweis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String iconPfad = iconPicker.getSelectedIconPath();

        // The license is checked again at save time, not only when the panel was built. A false
        // result from the panel's check stops the save.
        if (erpTransferPanel != null && LicenseChecker.istErpTransferAktiv(null)) {
            if (!erpTransferPanel.ensureErfolgskontoBeiZuordnungOrNotify(this)) {
                return;
            }
        }

        try {
            String einheit = tfEinheit.getText().trim();
            // A blank Einheit is passed on as null rather than as an empty string.
            if (einheit.isEmpty()) {
                einheit = null;
            }
            
            // A blank Menge stays null. Other text must parse as an int: " 12 " trims to 12, while
            // "1,5" shows a warning and aborts.
            Integer menge = null;
            String mengeText = tfMenge.getText().trim();
            if (!mengeText.isEmpty()) {
                try {
                    menge = Integer.parseInt(mengeText);
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte geben Sie eine gültige Zahl für die Menge ein.",
                            "Fehler", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            
            // A blank Sortierung saves as 0; any other text must parse as an int or the save
            // aborts.
            int sortierung = 0;
            String sortierungText = tfSortierung.getText().trim();
            if (!sortierungText.isEmpty()) {
                try {
                    sortierung = Integer.parseInt(sortierungText);
                } catch (NumberFormatException e) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                            "Bitte geben Sie eine gültige Zahl für die Sortierung ein.",
                            "Fehler", JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
            
            String status = (String) cbStatus.getSelectedItem();
            if (status == null) {
                status = "Aktiv";
            }
            
            // For an edit this keeps the existing id; for a new entry it is looked up after the
            // insert succeeds.
            Integer gespeicherteId = verpackungseinheitId;
            
            boolean success;
            if (verpackungseinheitId == null) {
                // Neue Verpackung hinzufügen
                success = ProductConfigurationManager.getInstance().addVerpackungseinheit(
                        bezeichnung, einheit, menge, sortierung, status, iconPfad);
                if (success) {
                    // addVerpackungseinheit returns only a success flag, so the new id is found
                    // again by exact Bezeichnung. A null result skips the ERP step below.
                    gespeicherteId = findeVerpackungseinheitIdNachBezeichnung(bezeichnung);
                }
            } else {
                // Bestehende Verpackung aktualisieren
                success = ProductConfigurationManager.getInstance().updateVerpackungseinheit(
                        verpackungseinheitId, bezeichnung, einheit, menge, sortierung, status, iconPfad);
            }
            
            if (success) {
                // ERP fields are written only after the base record was saved. An exception there
                // goes to the catch below before gespeichert is set, so the dialog stays open.
                if (erpTransferPanel != null && gespeicherteId != null) {
                    speichereErpTransferFelder(gespeicherteId);
                }
                gespeichert = true;
                dispose();
            } else {
                // Reached when add or update reports false; the dialog stays open so the user can
                // retry.
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Fehler beim Speichern der Verpackung.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Exception e) {
            logger.logError("Fehler beim Speichern der Verpackungseinheit", e);
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Fehler beim Speichern: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns the id of the first unit, in list order, whose bezeichnung equals the given text
     * exactly. A match with a non-Integer id, or no match at all, gives null.
     */
    private Integer findeVerpackungseinheitIdNachBezeichnung(String bezeichnung) throws Exception {
        for (Map<String, Object> ve : ProductConfigurationManager.getInstance().getAlleVerpackungseinheitenMitID()) {
            if (bezeichnung.equals(ve.get("bezeichnung"))) {
                Object id = ve.get("id");
                return id instanceof Integer ? (Integer) id : null;
            }
        }
        return null;
    }

    /**
     * Reloads the saved unit as a DTO, lets the ERP panel copy its fields into it, writes it back,
     * and then clears the manager's cache. A DTO that cannot be found ends the method without an
     * error.
     */
    private void speichereErpTransferFelder(int id) throws Exception {
        VerpackungseinheitService svc = new VerpackungseinheitService();
        VerpackungseinheitDTO dto = svc.findById(id);
        if (dto == null) {
            return;
        }
        erpTransferPanel.applyTo(dto);
        svc.aktualisiereVerpackungseinheit(dto);
        ProductConfigurationManager.getInstance().clearCache();
    }

    /**
     * Gibt zurück, ob die Verpackung gespeichert wurde
     * @return true, wenn die Verpackung gespeichert wurde
     */
    public boolean isGespeichert() {
        return gespeichert;
    }
}
