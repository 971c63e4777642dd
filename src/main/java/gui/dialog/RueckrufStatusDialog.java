/*
 * Collects the data for recalling one or more lots in a modal dialog: a reason, a two-level cause,
 * a date and time, and an optional remark. The constructor builds the whole form. Picking a cause
 * category refills the detail list. The confirm button checks the inputs in order, stores them in
 * fields and closes the dialog. Callers show the dialog, then check wasCancelled and read the
 * getters, which stay null until a confirmation succeeds. The status is fixed, so getNeuerStatus
 * always returns the same text.
 */
package gui.dialog;

import core.Config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;

import util.LosUrsacheKategorien;
import util.UIUtils;

/**
 * Dialog für Rückruf – immer mit Brief.
 */
public class RueckrufStatusDialog extends JDialog {

    /**
     * Lot ids shown in the header and returned by getChargeIds; the constructor stores a copy, or
     * an empty immutable list when given null.
     */
    private final List<String> chargeIds;

    /**
     * Starts true, so closing the window any way other than a successful confirm reads as a
     * cancel.
     */
    private boolean cancelled = true;
    /**
     * These result fields are written only by onConfirm after every check passes, so they stay
     * null while the dialog counts as cancelled.
     */
    private String grund;
    private String ursache;
    private String begruendung;
    private Timestamp datum;

    private JComboBox<String> grundComboBox;
    private JComboBox<String> ursacheKategorieComboBox;
    private JComboBox<String> ursacheUnterkategorieComboBox;
    private JTextArea begruendungArea;
    private JSpinner datumSpinner;

    /**
     * The third super argument makes the dialog modal, so setVisible(true) blocks the caller until
     * dispose runs in the cancel handler or in onConfirm.
     */
    public RueckrufStatusDialog(Frame parent, List<String> chargeIds) {
        super(parent, "Rückruf erfassen", true);
        this.chargeIds = chargeIds != null ? new ArrayList<>(chargeIds) : List.of();

        setSize(620, 520);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout());

        buildUi();
    }

    private void buildUi() {
        JPanel header = new JPanel(new BorderLayout());
        header.setBorder(BorderFactory.createEmptyBorder(12, 20, 6, 20));
        header.setBackground(Config.getAppContentBgColor());
        JLabel title = new JLabel("Rückruf erfassen & Anschreiben erstellen");
        title.setFont(Config.getAppHeaderFont().deriveFont(Font.BOLD, 17f));
        header.add(title, BorderLayout.NORTH);
        // One lot gives "Los: A". Several give the count and the list, e.g. ids A and B yield "2
        // Lose: A, B". An empty list yields "0 Lose: ".
        String chargeLabelText = chargeIds.size() == 1
                ? "Los: " + chargeIds.get(0)
                : chargeIds.size() + " Lose: " + String.join(", ", chargeIds);
        JLabel chargeLabel = new JLabel(chargeLabelText);
        chargeLabel.setFont(Config.getAppTextFont().deriveFont(Font.PLAIN, 12f));
        header.add(chargeLabel, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 20, 12, 20));
        content.setBackground(Config.getAppContentBgColor());
        // One constraints object is reused for every row, so each row resets gridx, gridy and
        // weightx, and any field not reset carries over from the row before.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(6, 8, 6, 8);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        int row = 0;

        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        content.add(label("Status:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        JLabel statusValue = new JLabel("Rückruf");
        statusValue.setFont(Config.getAppTextFont().deriveFont(Font.BOLD));
        content.add(statusValue, gbc);
        row++;

        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        content.add(label("Grund:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // Index 0 is a placeholder that onConfirm rejects by its exact text.
        grundComboBox = new JComboBox<>(new String[]{"Bitte wählen", "Verdorben", "Fehlerhaft"});
        grundComboBox.setFont(Config.getAppTextFont());
        content.add(grundComboBox, gbc);
        row++;

        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        content.add(label("Ursache:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        ursacheKategorieComboBox = new JComboBox<>();
        ursacheKategorieComboBox.setFont(Config.getAppTextFont());
        ursacheKategorieComboBox.addItem("Bitte auswählen");
        for (String k : LosUrsacheKategorien.kategorien()) {
            ursacheKategorieComboBox.addItem(k);
        }
        // Every selection action on the category box rebuilds the detail box through
        // updateUrsacheUnterkategorien.
        ursacheKategorieComboBox.addActionListener(e -> updateUrsacheUnterkategorien());
        content.add(ursacheKategorieComboBox, gbc);
        row++;

        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        content.add(label("Ursache Detail:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        ursacheUnterkategorieComboBox = new JComboBox<>();
        ursacheUnterkategorieComboBox.setFont(Config.getAppTextFont());
        // Stays disabled until a category the helper accepts is chosen.
        ursacheUnterkategorieComboBox.setEnabled(false);
        content.add(ursacheUnterkategorieComboBox, gbc);
        row++;

        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0;
        content.add(label("Datum/Uhrzeit:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        // No lower or upper bound; the arrows step by one minute, and the start value is the
        // moment the dialog is built.
        datumSpinner = new JSpinner(new SpinnerDateModel(new Date(), null, null, java.util.Calendar.MINUTE));
        datumSpinner.setEditor(new JSpinner.DateEditor(datumSpinner, "dd.MM.yyyy HH:mm"));
        datumSpinner.setFont(Config.getAppTextFont());
        content.add(datumSpinner, gbc);
        row++;

        // The label row turns fill off so the label keeps its natural size. The remark row fills
        // both ways and gets weighty 1, so it takes the leftover height. It is the last row, so
        // nothing needs resetting afterwards.
        gbc.gridx = 0; gbc.gridy = row; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        content.add(label("Bemerkung (optional):"), gbc);
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 1;
        begruendungArea = UIUtils.createBemerkungTextArea(3, 40);
        begruendungArea.setFont(Config.getAppTextFont());
        JScrollPane scroll = new JScrollPane(begruendungArea);
        scroll.setBorder(BorderFactory.createLineBorder(Config.getAppBorderColor(), 1));
        // A width of 0 leaves the width to the horizontal fill, while 72 sets the starting height.
        scroll.setPreferredSize(new Dimension(0, 72));
        content.add(scroll, gbc);

        add(content, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(buttons);
        JButton cancel = UIUtils.createStandardAdminButton("Abbrechen", 120);
        // Leaves every result field untouched, so callers must check wasCancelled before reading
        // the getters.
        cancel.addActionListener(e -> {
            cancelled = true;
            dispose();
        });
        JButton ok = UIUtils.createStandardAdminButton("Status setzen & Brief erstellen", 240);
        ok.addActionListener(e -> onConfirm());
        buttons.add(cancel);
        buttons.add(ok);
        add(buttons, BorderLayout.SOUTH);
    }

    private static JLabel label(String text) {
        JLabel l = new JLabel(text);
        l.setFont(Config.getAppTextFont());
        return l;
    }

    /**
     * Clears the old entries first, so details of the previous category never remain. For a
     * category the helper accepts, the box gets a placeholder followed by that category's details.
     * Otherwise it is disabled and left empty, so its selected item becomes null.
     */
    private void updateUrsacheUnterkategorien() {
        ursacheUnterkategorieComboBox.removeAllItems();
        String kat = (String) ursacheKategorieComboBox.getSelectedItem();
        if (LosUrsacheKategorien.istGueltigeKategorie(kat)) {
            ursacheUnterkategorieComboBox.setEnabled(true);
            ursacheUnterkategorieComboBox.addItem("Bitte wählen");
            for (String u : LosUrsacheKategorien.unterkategorien(kat)) {
                ursacheUnterkategorieComboBox.addItem(u);
            }
        } else {
            ursacheUnterkategorieComboBox.setEnabled(false);
        }
    }

    /**
     * Checks run in the order reason, category, detail. The first failure shows a warning and
     * returns, which leaves the dialog open and no result field set.
     */
    private void onConfirm() {
        String selectedGrund = (String) grundComboBox.getSelectedItem();
        if (selectedGrund == null || "Bitte wählen".equals(selectedGrund)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie einen Grund aus.", "Grund erforderlich", JOptionPane.WARNING_MESSAGE);
            return;
        }
        String kategorie = (String) ursacheKategorieComboBox.getSelectedItem();
        String unterkategorie = (String) ursacheUnterkategorieComboBox.getSelectedItem();
        if (!LosUrsacheKategorien.istGueltigeKategorie(kategorie)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie eine Ursache-Kategorie aus.", "Ursache erforderlich", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // A null detail comes from an empty detail box; the placeholder is matched by its exact
        // text.
        if (unterkategorie == null || "Bitte wählen".equals(unterkategorie)) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte wählen Sie ein Ursache-Detail aus.", "Ursache-Detail erforderlich", JOptionPane.WARNING_MESSAGE);
            return;
        }

        grund = selectedGrund;
        // Joins both levels into one string, e.g. category K and detail U give "K - U".
        ursache = kategorie + " - " + unterkategorie;
        // Stored trimmed; an empty area gives an empty string, not null.
        begruendung = begruendungArea.getText().trim();
        Date d = (Date) datumSpinner.getValue();
        // Falls back to the current time if the spinner returns no value.
        datum = d != null ? new Timestamp(d.getTime()) : new Timestamp(System.currentTimeMillis());
        cancelled = false;
        dispose();
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    public List<String> getChargeIds() {
        return chargeIds;
    }

    public String getGrund() {
        return grund;
    }

    public String getUrsache() {
        return ursache;
    }

    public String getBegruendung() {
        return begruendung;
    }

    public Timestamp getDatum() {
        return datum;
    }

    public String getNeuerStatus() {
        return "Rückruf";
    }
}
