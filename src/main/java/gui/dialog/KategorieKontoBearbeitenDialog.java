/*
 * A modal Swing dialog edits one account row, or creates it, from a map of column values. The
 * constructor reads the map's "platzhalter", "kategorieId", "konto", "bezeichnung" and "status"
 * entries to choose between creating and editing. It then builds a read-only account field, a name
 * field, an Aktiv/Inaktiv combo and three buttons. Save and switch-off both check the database
 * connection through ProductConfigurationManager before inserting or updating. On success they
 * pass the category id to the caller's IntConsumer, dispose the dialog and confirm on the owner;
 * on failure the dialog stays open with an error message.
 */
package gui.dialog;

import core.Config;
import core.ProductConfigurationManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import util.UIUtils;

/**
 * Bearbeitung eines einzelnen Kontos aus {@code Tabelle_Kategorie} (1000–4999).
 * Bei Platzhalter-Zeile ({@code platzhalter == true}): Anlage in der DB.
 */
public class KategorieKontoBearbeitenDialog extends JDialog {

    /**
     * Map key whose value Boolean.TRUE marks a row that is not yet stored, which puts the dialog
     * into creation mode.
     */
    private static final String KEY_PLATZHALTER = "platzhalter";

    private final boolean neuanlage;
    /**
     * Id used for updates. It is -1 in creation mode or when the map's "kategorieId" is not an
     * Integer, and then saving or switching off an existing row returns without doing anything.
     */
    private final int bestehendeKategorieId;
    private final JTextField kontoFeld;
    private final JTextField bezeichnungFeld;
    private final JComboBox<String> statusCombo;
    private final JButton ausschaltenButton;
    /**
     * Called with the new or existing category id only after a successful database write, just
     * before the dialog is disposed.
     */
    private final IntConsumer nachErfolgMitKategorieId;

    public KategorieKontoBearbeitenDialog(Window owner, Map<String, Object> zeile, IntConsumer nachErfolgMitKategorieId) {
        super(owner, Dialog.ModalityType.APPLICATION_MODAL);
        this.nachErfolgMitKategorieId = nachErfolgMitKategorieId;

        // Boolean.TRUE.equals treats a missing, null or non-Boolean value as false, so only an
        // explicit true starts creation.
        this.neuanlage = Boolean.TRUE.equals(zeile.get(KEY_PLATZHALTER));
        Object idObj = zeile.get("kategorieId");
        // The pattern match keeps the id only for stored rows holding an Integer; for example a
        // placeholder row, or a Long 7, both yield -1.
        this.bestehendeKategorieId = (!neuanlage && idObj instanceof Integer i) ? i : -1;

        Object kontoObj = zeile.get("konto");
        // A null account becomes an empty string, so the title then reads "Konto bearbeiten — "
        // with nothing after the dash.
        String kontoTxt = kontoObj != null ? kontoObj.toString() : "";
        setTitle(neuanlage ? "Konto anlegen — " + kontoTxt : "Konto bearbeiten — " + kontoTxt);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(0, 8));
        getContentPane().setBackground(Color.WHITE);
        setFont(Config.getAppFont());

        String hinweis = neuanlage
                ? "Dieses Konto ist noch nicht in der Datenbank. Bezeichnung eingeben und speichern — es wird in Tabelle_Kategorie angelegt."
                : "Kontonummer ist fest. Bezeichnung und Status anpassen.";
        JLabel hinweisLabel = new JLabel(hinweis);
        hinweisLabel.setFont(Config.getAppTextFont());
        hinweisLabel.setForeground(Config.getAppTextColor());
        hinweisLabel.setBorder(BorderFactory.createEmptyBorder(12, 16, 4, 16));
        add(hinweisLabel, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBackground(Color.WHITE);
        form.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 16));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int r = 0;
        gbc.gridx = 0; gbc.gridy = r; gbc.weightx = 0;
        form.add(createFormLabel("Konto:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        kontoFeld = new JTextField();
        kontoFeld.setFont(Config.getAppTextFont());
        // The account number cannot be changed here; on creation this text, trimmed, is what gets
        // inserted.
        kontoFeld.setEditable(false);
        kontoFeld.setBackground(new Color(245, 245, 245));
        kontoFeld.setText(kontoTxt);
        form.add(kontoFeld, gbc);

        r++;
        gbc.gridx = 0; gbc.gridy = r; gbc.weightx = 0;
        form.add(createFormLabel("Bezeichnung:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        bezeichnungFeld = new JTextField();
        bezeichnungFeld.setFont(Config.getAppTextFont());
        Object bezeichnungObj = zeile.get("bezeichnung");
        bezeichnungFeld.setText(bezeichnungObj != null ? bezeichnungObj.toString() : "");
        form.add(bezeichnungFeld, gbc);

        r++;
        gbc.gridx = 0; gbc.gridy = r; gbc.weightx = 0;
        form.add(createFormLabel("Status:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        statusCombo = new JComboBox<>(new String[]{"Aktiv", "Inaktiv"});
        statusCombo.setFont(Config.getAppTextFont());
        // A missing status defaults to Aktiv. Only "Inaktiv", trimmed and compared ignoring case,
        // selects Inaktiv: "inaktiv " selects Inaktiv, while "gesperrt" falls back to Aktiv.
        String st = zeile.get("status") != null ? zeile.get("status").toString().trim() : "Aktiv";
        if ("Inaktiv".equalsIgnoreCase(st)) {
            statusCombo.setSelectedItem("Inaktiv");
        } else {
            statusCombo.setSelectedItem("Aktiv");
        }
        form.add(statusCombo, gbc);

        add(form, BorderLayout.CENTER);

        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttonRow);

        ausschaltenButton = UIUtils.createStandardAdminButton("Ausschalten", 130);
        ausschaltenButton.setToolTipText("Setzt das Konto auf Inaktiv und speichert (nach Bestätigung).");
        // Switching off applies only to stored rows that are still active, so the button is
        // disabled for new rows and for rows already inactive.
        boolean schonInaktiv = !neuanlage && "Inaktiv".equalsIgnoreCase(st);
        ausschaltenButton.setEnabled(!neuanlage && !schonInaktiv);
        ausschaltenButton.addActionListener(e -> ausschaltenAusfuehren());
        buttonRow.add(ausschaltenButton);

        JButton abbrechenBtn = UIUtils.createStandardAdminButton("Abbrechen", 120);
        abbrechenBtn.addActionListener(e -> dispose());
        buttonRow.add(abbrechenBtn);

        JButton speichernBtn = UIUtils.createStandardAdminButton("Speichern", 120);
        speichernBtn.addActionListener(e -> speichern());
        buttonRow.add(speichernBtn);

        add(buttonRow, BorderLayout.SOUTH);

        // pack runs first so that the minimum size and the centring on the owner work from the
        // laid-out size.
        pack();
        setMinimumSize(new Dimension(420, 240));
        setLocationRelativeTo(owner);
        Image icon = UIUtils.getAppIconImage();
        if (icon != null) setIconImage(icon);
    }

    private void speichern() {
        // The connection is checked before anything is read or written; on failure the dialog
        // stays open so the user can retry.
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), Config.getDatabaseUnavailablePopupMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The name is passed untrimmed and unchecked; the insert error text below lists the rules
        // the insert may reject: unique number, range 1000–4999, non-empty name.
        String bez = bezeichnungFeld.getText();
        String status = (String) statusCombo.getSelectedItem();
        // The combo holds only two items, so this fallback covers the case where nothing is
        // selected.
        if (status == null) status = "Aktiv";
        String konto = kontoFeld.getText().trim();

        if (neuanlage) {
            // A null result means the insert failed and keeps the dialog open; a non-null id is
            // handed to the callback.
            Integer neueId = ProductConfigurationManager.getInstance().insertKategorieStammdaten(konto, bez, status);
            if (neueId != null) {
                nachErfolgMitKategorieId.accept(neueId);
                dispose();
                // The dialog is disposed before the message, so the confirmation appears over the
                // owner window rather than over the closing dialog.
                JOptionPane.showMessageDialog(getOwner(), "Konto wurde angelegt.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                        "Anlegen fehlgeschlagen. Prüfen Sie: eindeutige Kontonummer, Bereich 1000–4999, Bezeichnung nicht leer.",
                        "Fehler", JOptionPane.ERROR_MESSAGE);
            }
            return;
        }

        // An edit-mode row without a usable id cannot be updated, so saving returns here without
        // feedback.
        if (bestehendeKategorieId <= 0) {
            return;
        }
        boolean ok = ProductConfigurationManager.getInstance().updateKategorieStammdaten(bestehendeKategorieId, bez, status);
        if (ok) {
            nachErfolgMitKategorieId.accept(bestehendeKategorieId);
            dispose();
            JOptionPane.showMessageDialog(getOwner(), "Konto gespeichert.", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this),
                    "Speichern fehlgeschlagen (Status nur „Aktiv“/„Inaktiv“).", "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void ausschaltenAusfuehren() {
        if (neuanlage || bestehendeKategorieId <= 0) {
            return;
        }
        // The confirmation comes before the connection check, and only YES continues; No or
        // closing the prompt leaves everything unchanged.
        int r = JOptionPane.showConfirmDialog(UIUtils.dialogParent(this),
                "Konto „" + kontoFeld.getText() + "“ wirklich ausschalten (Status Inaktiv)?\n"
                        + "Es erscheint dann nicht mehr in aktiven Auswahllisten.",
                "Ausschalten", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (r != JOptionPane.YES_OPTION) {
            return;
        }
        if (!ProductConfigurationManager.getInstance().isConnectionAvailable()) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), Config.getDatabaseUnavailablePopupMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String bez = bezeichnungFeld.getText();
        // The current name text is written along with "Inaktiv", so unsaved name edits are stored
        // too, while the combo's selection is ignored.
        boolean ok = ProductConfigurationManager.getInstance().updateKategorieStammdaten(bestehendeKategorieId, bez, "Inaktiv");
        if (ok) {
            nachErfolgMitKategorieId.accept(bestehendeKategorieId);
            dispose();
            JOptionPane.showMessageDialog(getOwner(), "Konto wurde ausgeschaltet (Inaktiv).", "Erfolg", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Ausschalten fehlgeschlagen.", "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Gives form labels the same font and colour as the hint text at the top of the dialog.
     */
    private static JLabel createFormLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(Config.getAppTextFont());
        label.setForeground(Config.getAppTextColor());
        return label;
    }
}
