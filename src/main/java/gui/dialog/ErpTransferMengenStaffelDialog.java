/*
 * Collects one quantity tier in a modal dialog and returns it from the static show method, or null
 * when the user cancels. The private constructor picks the fields from the price mode.
 * NACH_GEBINDE shows a container combo plus the fixed-price fields, RABATT shows "Ab Menge" plus a
 * discount, and other modes such as FIX show "Ab Menge" plus the fixed-price fields. An initial
 * tier's values are copied into the fields. "Übernehmen" runs speichern, which validates the
 * input, builds a new tier into result and disposes. show reads result once the modal setVisible
 * call returns.
 */
package gui.dialog;

import core.Config;
import core.ErpTransferConfig;

import dto.ErpTransferMengenPreisModus;
import dto.ErpTransferMengenStaffel;
import dto.GebindeDTO;

import gui.DesignTokens;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import service.GebindeService;

import util.UIUtils;

/**
 * Kompakter Erfassungsdialog für eine Mengenstaffel (ab Menge + Preisfelder oder nur Rabatt %).
 */
public final class ErpTransferMengenStaffelDialog extends JDialog {

    /**
     * Never null: the constructor falls back to FIX. It decides both which fields are laid out and
     * which branch speichern takes.
     */
    private final ErpTransferMengenPreisModus modus;
    /**
     * Container ids that already have a tier. In NACH_GEBINDE mode speichern refuses these, so if
     * the set holds the edited tier's own id, saving it with the same selection is refused as
     * well.
     */
    private final Set<Integer> belegteGebindeIds;

    /**
     * Every field is created, even those not added to the layout. speichern reads only the fields
     * of the active mode, so hidden fields never reach the result.
     */
    private final JTextField tfAbMenge = new JTextField();
    private final JComboBox<GebindeItem> cbGebinde = new JComboBox<>();
    private final JTextField tfRabatt = new JTextField();
    private final JTextField tfArtikelNr = new JTextField();
    private final JTextField tfRechnungsbezeichnung = new JTextField();
    private final JTextField tfPreis = new JTextField();
    private final JTextField tfMwstId = new JTextField();
    private final JTextField tfMwstSatz = new JTextField();
    private final JTextField tfErfolgskonto = new JTextField();

    /**
     * Stays null until speichern succeeds. Cancel and closing the window both leave it null, which
     * show returns as "cancelled".
     */
    private ErpTransferMengenStaffel result;

    private ErpTransferMengenStaffelDialog(Window owner, ErpTransferMengenPreisModus modus,
            ErpTransferMengenStaffel initial, Set<Integer> belegteGebindeIds) {
        super(owner, initial == null ? "Staffel hinzufügen" : "Staffel bearbeiten",
                Dialog.ModalityType.APPLICATION_MODAL);
        this.modus = modus != null ? modus : ErpTransferMengenPreisModus.FIX;
        this.belegteGebindeIds = belegteGebindeIds != null ? belegteGebindeIds : Set.of();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setBorder(BorderFactory.createEmptyBorder(14, 16, 10, 16));
        body.setBackground(DesignTokens.BG_SURFACE);

        // A container tier has no "Ab Menge" field; the chosen container is its condition, and
        // speichern stores zero as the quantity.
        if (this.modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
            Integer selectedGebindeId = initial != null ? initial.getBedingungGebindeId() : null;
            loadGebindeCombo(selectedGebindeId);
            body.add(stackedCombo("Gebinde", cbGebinde));
            body.add(Box.createVerticalStrut(10));
            addFixFields(body);
        } else {
            body.add(stacked("Ab Menge", tfAbMenge));
            body.add(Box.createVerticalStrut(10));
            if (this.modus == ErpTransferMengenPreisModus.RABATT) {
                body.add(stacked("Rabatt %", tfRabatt));
            } else {
                addFixFields(body);
            }
        }

        // Copies every non-null value, including values for fields this mode does not show.
        // stripTrailingZeros plus toPlainString shows 10.500 as "10.5" and 1E+2 as "100".
        if (initial != null) {
            if (initial.getAbMenge() != null) {
                tfAbMenge.setText(initial.getAbMenge().stripTrailingZeros().toPlainString());
            }
            if (initial.getRabattPct() != null) {
                tfRabatt.setText(initial.getRabattPct().stripTrailingZeros().toPlainString());
            }
            if (initial.getArtikelNr() != null) {
                tfArtikelNr.setText(initial.getArtikelNr());
            }
            if (initial.getRechnungsbezeichnung() != null) {
                tfRechnungsbezeichnung.setText(initial.getRechnungsbezeichnung());
            }
            if (initial.getPreis() != null) {
                tfPreis.setText(initial.getPreis().stripTrailingZeros().toPlainString());
            }
            if (initial.getMwstId() != null) {
                tfMwstId.setText(initial.getMwstId());
            }
            if (initial.getMwstSatz() != null) {
                tfMwstSatz.setText(initial.getMwstSatz());
            }
            if (initial.getErfolgskonto() != null) {
                tfErfolgskonto.setText(initial.getErfolgskonto());
            }
        }

        JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        UIUtils.applyStandardAdminDialogFooterStyle(footer);
        JButton btnCancel = UIUtils.createCancelButton("Abbrechen", 120);
        JButton btnOk = UIUtils.createSaveButton("Übernehmen", 120);
        // Clears result explicitly; the frame's close button disposes without going through here,
        // and result is still null because only speichern assigns it.
        btnCancel.addActionListener(e -> {
            result = null;
            dispose();
        });
        btnOk.addActionListener(e -> speichern());
        footer.add(btnCancel);
        footer.add(btnOk);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(DesignTokens.BG_SURFACE);
        root.add(body, BorderLayout.CENTER);
        root.add(footer, BorderLayout.SOUTH);
        setContentPane(root);
        // pack comes first so that getHeight returns the content height; the minimum size then
        // widens the dialog to at least 360 without changing that height.
        pack();
        setMinimumSize(new Dimension(360, getHeight()));
        setResizable(false);
        UIUtils.fitAndCenterDialog(this, owner, 40);
    }

    private void addFixFields(JPanel body) {
        body.add(stacked("Artikel-Nr.", tfArtikelNr));
        body.add(Box.createVerticalStrut(10));
        body.add(stacked("Rechnungsbezeichnung", tfRechnungsbezeichnung));
        tfRechnungsbezeichnung.setToolTipText("Leer = Rechnungsbezeichnung vom Stammdatensatz behalten");
        body.add(Box.createVerticalStrut(10));
        body.add(stacked("Preis (exkl. MWST)", tfPreis));
        body.add(Box.createVerticalStrut(10));
        body.add(stacked("MWST-ID", tfMwstId));
        body.add(Box.createVerticalStrut(10));
        body.add(stacked("MWST-Satz %", tfMwstSatz));
        body.add(Box.createVerticalStrut(10));
        body.add(stacked("Erfolgskonto", tfErfolgskonto));
        // Called here because the MWST fields exist only in layouts that include the fixed-price
        // fields.
        applyGlobalOhneUi();
    }

    /**
     * Index 0 is always a placeholder with a null id, which speichern treats as "nothing chosen".
     * Entries that are null or have an id of 0 or below are skipped, and a blank name becomes
     * "Gebinde <id>". If loading fails, an error is shown and the model keeps only the
     * placeholder, so the dialog still opens.
     */
    private void loadGebindeCombo(Integer selectedId) {
        DefaultComboBoxModel<GebindeItem> model = new DefaultComboBoxModel<>();
        model.addElement(new GebindeItem(null, "— Bitte wählen —"));
        try {
            List<GebindeDTO> list = new GebindeService().findAll();
            for (GebindeDTO g : list) {
                if (g == null || g.getGebindeId() <= 0) {
                    continue;
                }
                String label = g.getBezeichnung() == null || g.getBezeichnung().isBlank()
                        ? ("Gebinde " + g.getGebindeId())
                        : g.getBezeichnung().trim();
                model.addElement(new GebindeItem(g.getGebindeId(), label));
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Gebinde konnten nicht geladen werden: " + e.getMessage(),
                    "Fehler", JOptionPane.ERROR_MESSAGE);
        }
        cbGebinde.setModel(model);
        cbGebinde.setFont(Config.getAppTextFont());
        cbGebinde.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        // Preselects the tier's container. If that id is not in the list, for example after a
        // failed load, the placeholder at index 0 is selected.
        if (selectedId != null && selectedId > 0) {
            for (int i = 0; i < model.getSize(); i++) {
                GebindeItem item = model.getElementAt(i);
                if (item != null && selectedId.equals(item.id)) {
                    cbGebinde.setSelectedIndex(i);
                    return;
                }
            }
        }
        cbGebinde.setSelectedIndex(0);
    }

    /**
     * With global "Ohne MWST" the MWST fields are disabled but keep their text, and applyFixTo
     * still copies that text into the tier; only the tooltip says it is ignored.
     */
    private void applyGlobalOhneUi() {
        boolean ohneMwst = ErpTransferConfig.isOhneMwst();
        tfMwstId.setEnabled(!ohneMwst);
        tfMwstSatz.setEnabled(!ohneMwst);
        tfErfolgskonto.setEnabled(true);
        if (ohneMwst) {
            tfMwstId.setToolTipText("Global «Ohne MWST» — Staffel-MWST wird ignoriert.");
            tfMwstSatz.setToolTipText("Global «Ohne MWST» — Staffel-MWST wird ignoriert.");
        } else {
            tfMwstId.setToolTipText("Leer = MWST vom Stammdatensatz behalten");
            tfMwstSatz.setToolTipText("Leer = Satz aus Codemap / Stammdaten");
        }
        tfErfolgskonto.setToolTipText("Leer = Erfolgskonto vom Stammdatensatz behalten");
    }

    /**
     * Every check that fails shows a warning and returns, so the dialog stays open and result is
     * unchanged. Number parse errors arrive as IllegalArgumentException and are caught at the end.
     */
    private void speichern() {
        try {
            ErpTransferMengenStaffel s = new ErpTransferMengenStaffel();
            if (modus == ErpTransferMengenPreisModus.NACH_GEBINDE) {
                GebindeItem item = (GebindeItem) cbGebinde.getSelectedItem();
                if (item == null || item.id == null || item.id <= 0) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte ein Gebinde wählen.", "Eingabe",
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                if (belegteGebindeIds.contains(item.id)) {
                    JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Für dieses Gebinde existiert bereits eine Staffel.",
                            "Eingabe", JOptionPane.WARNING_MESSAGE);
                    return;
                }
                s.setBedingungGebindeId(item.id);
                // Keeps the quantity non-null for container tiers, whose condition is the
                // container id rather than a minimum amount.
                s.setAbMenge(BigDecimal.ZERO);
                if (!applyFixTo(s)) {
                    return;
                }
            } else {
                // For example " 1,5 " parses to 1.5. A blank field throws "Ab Menge ist
                // erforderlich.", which the catch below shows.
                BigDecimal ab = parseRequiredDecimal(tfAbMenge.getText(), "Ab Menge");
                s.setAbMenge(ab);
                if (modus == ErpTransferMengenPreisModus.RABATT) {
                    // A blank field gives null and the warning below; text that is not a number
                    // throws and is caught further down.
                    s.setRabattPct(parseOptionalDecimal(tfRabatt.getText()));
                    if (s.getRabattPct() == null) {
                        JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte Rabatt % angeben.", "Eingabe",
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                } else {
                    if (!applyFixTo(s)) {
                        return;
                    }
                }
            }
            this.result = s;
            dispose();
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), ex.getMessage(), "Eingabe", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Returns false after warning when Artikel-Nr. is missing; the half-filled tier is then
     * dropped by the caller. Every other field may be empty and becomes null, which the tooltips
     * describe as "keep the master-data value". An invalid price throws out to speichern.
     */
    private boolean applyFixTo(ErpTransferMengenStaffel s) {
        s.setArtikelNr(emptyToNull(tfArtikelNr.getText()));
        if (s.getArtikelNr() == null) {
            JOptionPane.showMessageDialog(UIUtils.dialogParent(this), "Bitte Artikel-Nr. angeben.", "Eingabe",
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        s.setRechnungsbezeichnung(emptyToNull(tfRechnungsbezeichnung.getText()));
        s.setPreis(parseOptionalDecimal(tfPreis.getText()));
        s.setMwstId(emptyToNull(tfMwstId.getText()));
        s.setMwstSatz(emptyToNull(tfMwstSatz.getText()));
        s.setErfolgskonto(emptyToNull(tfErfolgskonto.getText()));
        return true;
    }

    /**
     * Stacks a label above a field that stretches to full width at a fixed maximum height of 32.
     * The field's font is set here too.
     */
    private static JPanel stacked(String label, JTextField field) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        JLabel lbl = new JLabel(label);
        lbl.setFont(Config.getAppTextFont());
        lbl.setForeground(DesignTokens.TEXT_SECONDARY);
        lbl.setAlignmentX(LEFT_ALIGNMENT);
        field.setFont(Config.getAppTextFont());
        field.setAlignmentX(LEFT_ALIGNMENT);
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        p.add(lbl);
        p.add(Box.createVerticalStrut(4));
        p.add(field);
        return p;
    }

    /**
     * Same layout as stacked; the combo's font is set in loadGebindeCombo instead.
     */
    private static JPanel stackedCombo(String label, JComboBox<?> combo) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setOpaque(false);
        p.setAlignmentX(LEFT_ALIGNMENT);
        JLabel lbl = new JLabel(label);
        lbl.setFont(Config.getAppTextFont());
        lbl.setForeground(DesignTokens.TEXT_SECONDARY);
        lbl.setAlignmentX(LEFT_ALIGNMENT);
        combo.setAlignmentX(LEFT_ALIGNMENT);
        combo.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        p.add(lbl);
        p.add(Box.createVerticalStrut(4));
        p.add(combo);
        return p;
    }

    /**
     * Like parseOptionalDecimal, but a blank entry throws with the field name, so speichern can
     * show which input is missing.
     */
    private static BigDecimal parseRequiredDecimal(String raw, String fieldName) {
        BigDecimal v = parseOptionalDecimal(raw);
        if (v == null) {
            throw new IllegalArgumentException(fieldName + " ist erforderlich.");
        }
        return v;
    }

    /**
     * Blank or null input means "not given" and returns null. A comma is accepted as the decimal
     * mark: " 12,50 " becomes "12.50" and parses to 12.50. "1.234,5" becomes "1.234.5" and is
     * rejected as an invalid number.
     */
    private static BigDecimal parseOptionalDecimal(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(raw.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Ungültige Zahl: " + raw);
        }
    }

    /**
     * Trims the text and turns whitespace-only input into null, so optional text fields are stored
     * either as content or as null.
     */
    private static String emptyToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }

    /**
     * @return neue/bearbeitete Staffel oder {@code null} bei Abbruch
     */
    public static ErpTransferMengenStaffel show(Window owner, ErpTransferMengenPreisModus modus,
            ErpTransferMengenStaffel initial) {
        // Passes no occupied container ids, so no container choice is refused as a duplicate.
        return show(owner, modus, initial, Collections.emptySet());
    }

    /**
     * @param belegteGebindeIds nur für {@link ErpTransferMengenPreisModus#NACH_GEBINDE}: bereits vergebene Gebinde-Ids
     * @return neue/bearbeitete Staffel oder {@code null} bei Abbruch
     */
    public static ErpTransferMengenStaffel show(Window owner, ErpTransferMengenPreisModus modus,
            ErpTransferMengenStaffel initial, java.util.Set<Integer> belegteGebindeIds) {
        // Null or AUS means tiers are switched off: no dialog is shown, and the caller gets the
        // same null as for a cancel.
        if (modus == null || modus == ErpTransferMengenPreisModus.AUS) {
            return null;
        }
        // Copies the caller's set, or makes an empty one, so later changes to the caller's set
        // cannot affect validation while the dialog is open.
        java.util.Set<Integer> belegt = belegteGebindeIds != null ? new HashSet<>(belegteGebindeIds) : new HashSet<>();
        ErpTransferMengenStaffelDialog dlg = new ErpTransferMengenStaffelDialog(owner, modus, initial, belegt);
        // Blocks until dispose because the dialog is application-modal; result is read only after
        // that.
        dlg.setVisible(true);
        return dlg.result;
    }

    /**
     * A combo entry pairing a container id with its display text; toString supplies the text, and
     * a null id marks the placeholder.
     */
    private static final class GebindeItem {
        final Integer id;
        final String label;

        GebindeItem(Integer id, String label) {
            this.id = id;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
