/*
 * Builds and runs one Swing form row for choosing a packaging unit (Gebinde): a combo with an edit
 * button, editable actual quantity and carton fields, optional read-only target fields, and a
 * delete button. The combo's action listener does most of the work. A regular entry updates the
 * carton field through aktualisiereKartonFelder, a "Sonstiges: " entry opens in-row editing, and a
 * placeholder entry opens a GebindeDialog whose result is added to the combo and stored as client
 * properties. Selection changes made by code are ignored through a local flag or the
 * "isProgrammaticChange" client property, so setGebindeOptionen can swap the model without side
 * effects. baueGebindeOptionenListe builds the option list that ladeGebindeOptionen feeds into the
 * row.
 */
package gui.component;

import core.ProductConfigurationManager;

import gui.dialog.GebindeDialog;
import gui.util.ProduktionDialogLayout;
import gui.util.ProduktionErfassenVorlage;
import gui.util.ProduktionSonstigesGebindeUi;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.LogManager;
import util.SonstigesGebindeSupport;
import util.UIUtils;

/**
 * Eine Formularzeile zur Gebinde-Auswahl.
 */
public final class ProduktionGebindeFormRow {
    private static final LogManager LOGGER = LogManager.getInstance();

    public final JComboBox<String> gebindeCombo;
    public final JButton editGebindeButton;
    public final JPanel gebindeAuswahlPanel;
    public final JTextField sollMengeField;
    public final JTextField istMengeField;
    public final JTextField kartonSollField;
    public final JTextField kartonIstField;
    public final JButton deleteButton;
    /**
     * When false, sollMengeField and kartonSollField are null, so any code that reads them must
     * check for null first.
     */
    public final boolean mitSoll;
    public String gebinde;

    public ProduktionGebindeFormRow(JDialog parent, boolean mitSoll,
            Consumer<ProduktionGebindeFormRow> onAuswahlGeaendert) {
        this.mitSoll = mitSoll;
        this.istMengeField = new JTextField(8);
        this.kartonIstField = new JTextField(8);
        this.deleteButton = ProduktionErfassenVorlage.createTrashIconButton();

        // Target fields are display-only, which is why they are made non-editable, get the
        // disabled background, and receive no numeric filter.
        if (mitSoll) {
            this.sollMengeField = new JTextField(8);
            this.kartonSollField = new JTextField(8);
            sollMengeField.setEditable(false);
            sollMengeField.setBackground(ProduktionErfassenVorlage.disabledInputBackground());
            kartonSollField.setEditable(false);
            kartonSollField.setBackground(ProduktionErfassenVorlage.disabledInputBackground());
        } else {
            this.sollMengeField = null;
            this.kartonSollField = null;
        }

        UIUtils.applyNumericFilter(istMengeField);
        UIUtils.applyNumericFilter(kartonIstField);

        // Until setGebindeOptionen replaces the model, the combo holds only the placeholder entry.
        gebindeCombo = new JComboBox<>();
        gebindeCombo.addItem("Bitte Auswählen");
        gebindeCombo.setSelectedIndex(0);

        // Only fields that exist are passed, so the null target fields of a row without Soll never
        // reach the layout helper.
        if (mitSoll) {
            ProduktionDialogLayout.applyGebindeFormRowFieldHeights(gebindeCombo, sollMengeField,
                    istMengeField, kartonSollField, kartonIstField);
        } else {
            ProduktionDialogLayout.applyGebindeFormRowFieldHeights(gebindeCombo, istMengeField,
                    kartonIstField);
        }

        editGebindeButton = ProduktionSonstigesGebindeUi.createBearbeitenButton();
        // Shared by both "Sonstiges" edit callbacks so that the button state is refreshed the same
        // way after each edit.
        Runnable refreshBearbeiten = () -> ProduktionSonstigesGebindeUi
                .aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);
        // After an in-row edit the order is: refresh the edit button, then the carton field, then
        // notify the owner, so the owner sees the updated state.
        editGebindeButton.addActionListener(ev ->
                ProduktionSonstigesGebindeUi.bearbeiteSonstigesInZeile(parent, gebindeCombo, () -> {
                    refreshBearbeiten.run();
                    aktualisiereKartonFelder();
                    if (onAuswahlGeaendert != null) {
                        onAuswahlGeaendert.accept(this);
                    }
                }));

        gebindeAuswahlPanel = new JPanel(new BorderLayout(4, 0));
        gebindeAuswahlPanel.setOpaque(false);
        gebindeAuswahlPanel.add(gebindeCombo, BorderLayout.CENTER);
        gebindeAuswahlPanel.add(editGebindeButton, BorderLayout.EAST);

        // Sets the initial button state for the placeholder selection, because no action event
        // fires during construction.
        ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);

        // Unterdrückt die Reaktion auf Auswahländerungen, die der Listener selbst auslöst
        final boolean[] isProgrammaticChange = {false};
        // Two guards are checked. The array flag covers selections this listener makes itself; a
        // one-element array is used because a lambda can only capture effectively final locals.
        // The client property covers changes made from outside, such as setGebindeOptionen.
        gebindeCombo.addActionListener(e -> {
            Boolean isProgChange = (Boolean) gebindeCombo.getClientProperty("isProgrammaticChange");
            if (isProgrammaticChange[0] || (isProgChange != null && isProgChange)) {
                return;
            }

            // A null or placeholder selection falls through to the else branch, which disables and
            // clears the carton field.
            String selectedGebinde = (String) gebindeCombo.getSelectedItem();
            if (selectedGebinde != null && !"Bitte Auswählen".equals(selectedGebinde)) {
                // The carton field is refreshed for every real selection before the special cases
                // are handled.
                aktualisiereKartonFelder();
                // Returns early, so the notification at the end is skipped; the owner is told only
                // through the callback passed to bearbeiteSonstigesInZeile.
                if (selectedGebinde.startsWith("Sonstiges: ")) {
                    ProduktionSonstigesGebindeUi.bearbeiteSonstigesInZeile(parent, gebindeCombo, () -> {
                        refreshBearbeiten.run();
                        aktualisiereKartonFelder();
                        if (onAuswahlGeaendert != null) {
                            onAuswahlGeaendert.accept(this);
                        }
                    });
                    return;
                }
                // The dialog's results are read as soon as setVisible returns.
                if (SonstigesGebindeSupport.istComboPlatzhalter(selectedGebinde)) {
                    Frame parentFrame = ProduktionSonstigesGebindeUi.resolveOwnerFrame(parent);
                    GebindeDialog gebindeDialog = new GebindeDialog(parentFrame, null, true);
                    gebindeDialog.setVisible(true);

                    Integer gebindeId = gebindeDialog.getGespeicherteGebindeId();

                    // A cancelled dialog may still have created an entry. If it did, that id is
                    // passed for deletion when unused, and a failure here is only logged. The
                    // selection is then reset to the placeholder under the flag, and the return
                    // skips the owner notification.
                    if (!gebindeDialog.isGespeichert()) {
                        if (gebindeId != null) {
                            try {
                                ProductConfigurationManager.getInstance()
                                        .deleteTemporaerGebindeIfUnused(gebindeId);
                            } catch (Exception ex) {
                                LOGGER.logWarning("Fehler beim Löschen des ungenutzten temporären Gebindes: " + ex.getMessage());
                            }
                        }
                        isProgrammaticChange[0] = true;
                        gebindeCombo.setSelectedIndex(0);
                        isProgrammaticChange[0] = false;
                        return;
                    }

                    // The dialog reports that it saved but returned no id: the user is shown an
                    // error and the row goes back to the placeholder.
                    if (gebindeId == null) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(parent),
                                "Fehler beim Erstellen des Gebindes.",
                                "Fehler", JOptionPane.ERROR_MESSAGE);
                        isProgrammaticChange[0] = true;
                        gebindeCombo.setSelectedIndex(0);
                        isProgrammaticChange[0] = false;
                        return;
                    }

                    String beschreibung = gebindeDialog.getBezeichnung();
                    String menge = gebindeDialog.getMenge();
                    String einheit = gebindeDialog.getEinheit();
                    // A missing or empty unit is stored as "Stueck".
                    if (einheit == null || einheit.isEmpty()) {
                        einheit = "Stueck";
                    }

                    // Before adding the canonical name, existing items are compared by equals, so
                    // creating the same description twice selects the existing entry instead of
                    // adding a duplicate.
                    String sonstigesMitBeschreibung = SonstigesGebindeSupport.kanonischeBezeichnung(beschreibung);

                    boolean exists = false;
                    for (int i = 0; i < gebindeCombo.getItemCount(); i++) {
                        if (sonstigesMitBeschreibung.equals(gebindeCombo.getItemAt(i))) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        gebindeCombo.addItem(sonstigesMitBeschreibung);
                    }

                    // Selecting under the flag makes the nested action event return at once
                    // instead of handling the new entry a second time.
                    isProgrammaticChange[0] = true;
                    gebindeCombo.setSelectedItem(sonstigesMitBeschreibung);
                    isProgrammaticChange[0] = false;
                    entferneStandardSonstiges();

                    // The id is stored twice: under a key per entry name, so several custom
                    // entries keep their own ids, and under "sonstigesGebindeId", together with
                    // unit and quantity, which always hold the values of the latest dialog.
                    gebindeCombo.putClientProperty("gebindeId_" + sonstigesMitBeschreibung, gebindeId);
                    gebindeCombo.putClientProperty("sonstigesGebindeId", gebindeId);
                    gebindeCombo.putClientProperty("sonstigesEinheit", einheit);
                    // No comma replacement is done here, unlike hatIstMenge: "2,5" throws, is
                    // logged, and leaves any earlier "sonstigesMenge" untouched.
                    try {
                        double mengeValue = Double.parseDouble(menge);
                        gebindeCombo.putClientProperty("sonstigesMenge", mengeValue);
                    } catch (NumberFormatException ex) {
                        LOGGER.logWarning("Fehler beim Parsen der Menge: " + ex.getMessage());
                    }
                    aktualisiereKartonFelder();
                }
            } else {
                // Does the same as the disabled case of aktualisiereKartonFelder, but without
                // asking the configuration.
                kartonIstField.setEnabled(false);
                kartonIstField.setBackground(ProduktionErfassenVorlage.disabledInputBackground());
                kartonIstField.setText("");
            }
            // Reached for regular entries and after a custom packaging unit has been created
            // successfully.
            ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);
            if (onAuswahlGeaendert != null) {
                onAuswahlGeaendert.accept(this);
            }
        });
    }

    /**
     * The carton field is enabled only for a real selection for which the configuration reports a
     * packaging unit. Disabling clears the text, while enabling keeps whatever was typed.
     */
    public void aktualisiereKartonFelder() {
        String selectedGebinde = (String) gebindeCombo.getSelectedItem();
        boolean kartonMoeglich = selectedGebinde != null
                && !"Bitte Auswählen".equals(selectedGebinde)
                && ProductConfigurationManager.getInstance().hatVerpackungseinheit(selectedGebinde);
        kartonIstField.setEnabled(kartonMoeglich);
        kartonIstField.setBackground(kartonMoeglich
                ? ProduktionErfassenVorlage.SURFACE
                : ProduktionErfassenVorlage.disabledInputBackground());
        if (!kartonMoeglich) {
            kartonIstField.setText("");
        }
    }

    public void entferneStandardSonstiges() {
        ProduktionSonstigesGebindeUi.entferneStandardSonstigesAusCombo(gebindeCombo);
    }

    /**
     * A null or empty list still leaves the combo with the placeholder. Index 0 is selected while
     * the client property is set, so the listener ignores the change and the carton field is not
     * refreshed by this method.
     */
    public void setGebindeOptionen(List<String> optionen) {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        if (optionen != null) {
            for (String item : optionen) {
                model.addElement(item);
            }
        }
        if (model.getSize() == 0) {
            model.addElement("Bitte Auswählen");
        }
        gebindeCombo.putClientProperty("isProgrammaticChange", true);
        gebindeCombo.setModel(model);
        gebindeCombo.setSelectedIndex(0);
        gebindeCombo.putClientProperty("isProgrammaticChange", false);
        ProduktionSonstigesGebindeUi.aktualisiereBearbeitenButton(gebindeCombo, editGebindeButton);
    }

    public void ladeGebindeOptionen(String haltbarkeit) {
        setGebindeOptionen(baueGebindeOptionenListe(haltbarkeit));
    }

    /**
     * A row counts as empty when nothing is selected and both actual fields are blank; the target
     * fields are ignored.
     */
    public boolean istLeer() {
        return !hatGebindeAuswahl() && istMengeField.getText().trim().isEmpty()
                && kartonIstField.getText().trim().isEmpty();
    }

    public boolean hatGebindeAuswahl() {
        String name = (String) gebindeCombo.getSelectedItem();
        return name != null && !name.trim().isEmpty() && !"Bitte Auswählen".equals(name);
    }

    /**
     * Commas are accepted as decimal separators. For example, "2,5" becomes 2.5 and returns true,
     * while "0", "-1" and "abc" return false.
     */
    public boolean hatIstMenge() {
        String text = istMengeField.getText().trim();
        if (text.isEmpty()) {
            return false;
        }
        try {
            return Double.parseDouble(text.replace(',', '.')) > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    public boolean istFuerBeendenVollstaendig() {
        return hatGebindeAuswahl() && hatIstMenge();
    }

    /**
     * Locks every input and the buttons, setting the tooltip on each of them; the target fields
     * are only disabled and get no tooltip.
     */
    public void deaktiviereBearbeitung(String tooltip) {
        gebindeCombo.setEnabled(false);
        gebindeCombo.setToolTipText(tooltip);
        istMengeField.setEditable(false);
        istMengeField.setEnabled(false);
        istMengeField.setToolTipText(tooltip);
        kartonIstField.setEditable(false);
        kartonIstField.setEnabled(false);
        kartonIstField.setToolTipText(tooltip);
        deleteButton.setEnabled(false);
        deleteButton.setToolTipText(tooltip);
        editGebindeButton.setEnabled(false);
        editGebindeButton.setToolTipText(tooltip);
        if (sollMengeField != null) {
            sollMengeField.setEditable(false);
            sollMengeField.setEnabled(false);
        }
        if (kartonSollField != null) {
            kartonSollField.setEditable(false);
            kartonSollField.setEnabled(false);
        }
    }

    /**
     * The list always starts with the placeholder. It takes the approved packaging units for the
     * given shelf life, or, when none are approved, every entry of the full list whose status is
     * true. In both cases names starting with "Sonstiges" are dropped.
     */
    public static List<String> baueGebindeOptionenListe(String haltbarkeit) {
        List<String> optionen = new ArrayList<>();
        optionen.add("Bitte Auswählen");

        try {
            List<String> zulaessigeGebinde = ProductConfigurationManager.getInstance()
                    .getZulaessigeGebinde(haltbarkeit);

            if (zulaessigeGebinde.isEmpty()) {
                LOGGER.logInfo("Keine spezifischen Gebinde-Freigaben für '"
                        + haltbarkeit + "' gefunden, lade alle verfügbaren Gebinde");
                List<Map<String, Object>> alleGebinde = ProductConfigurationManager.getInstance()
                        .getAlleGebindeMitID();
                for (Map<String, Object> gebindeItem : alleGebinde) {
                    String gebindeName = (String) gebindeItem.get("bezeichnung");
                    boolean status = (Boolean) gebindeItem.get("status");
                    if (status && gebindeName != null && !gebindeName.startsWith("Sonstiges")) {
                        optionen.add(gebindeName);
                    }
                }
            } else {
                for (String gebinde : zulaessigeGebinde) {
                    if (gebinde != null && !gebinde.startsWith("Sonstiges")) {
                        optionen.add(gebinde);
                    }
                }
            }

            boolean sonstigesMitBeschreibungVorhanden = false;
            for (String item : optionen) {
                if (item != null && item.startsWith("Sonstiges: ")) {
                    sonstigesMitBeschreibungVorhanden = true;
                    break;
                }
            }

            // A size of one means that only the placeholder was added.
            if (optionen.size() == 1) {
                LOGGER.logWarning("Keine Gebinde-Optionen gefunden für Haltbarkeit '" + haltbarkeit + "'");
            }

            // The custom entry is appended last, and only when the configuration allows it.
            if (ProductConfigurationManager.getInstance().istSonstigesErlaubt()
                    && !sonstigesMitBeschreibungVorhanden) {
                optionen.add("Benutzerdefiniert...");
            }
        } catch (Exception e) {
            // Options gathered before the failure are kept, so the caller receives the
            // placeholder, any names already added, and possibly the custom entry.
            LOGGER.logError("Fehler beim Laden der Gebinde-Optionen", e);
            if (ProductConfigurationManager.getInstance().istSonstigesErlaubt()) {
                optionen.add("Benutzerdefiniert...");
            }
        }
        return optionen;
    }
}
